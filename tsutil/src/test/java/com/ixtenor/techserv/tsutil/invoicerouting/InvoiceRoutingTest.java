/*
 * Runs the invoice approval router end to end against database rows and an in-process SMTP server,
 * then checks approval rows, invoice status and received mail. Each test first calls configure,
 * which writes an approvals file and a properties file, builds a RoutingConfigurationMgr and
 * validates it. The test then inserts matters, invoices and approver players and calls the
 * router's methods. The static GreenMail server starts once per class, and its port reaches the
 * code under test through a system property. Each instance takes a fresh suffix n from the shared
 * static counter and appends it to every login and to the matter type, so rows from different
 * tests do not meet.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.crypt.PgpUtils;
import com.ixtenor.techserv.tsutil.db.Sql;

/** Invoice approval routing as an invoice workflow rule runs it, on the stand-in's data and mail. */
public class InvoiceRoutingTest extends RuleTestCase {

	/**
	 * Shared by all tests of the class; startMail creates and starts it, and stopMail stops it.
	 */
	private static GreenMail mail;
	/**
	 * One sequence serves both the per-instance suffix and every inserted row id. For the first
	 * instance, n becomes 7_300_100, and its first row created through nextId++ also gets id
	 * 7_300_100.
	 */
	private static int nextId = 7_300_000;

	/**
	 * Assigned only in configure, so the helpers that call config.getDbMgr(), such as person and
	 * approval, throw NullPointerException if they run before it.
	 */
	private RoutingConfigurationMgr config;
	/**
	 * JUnit makes one instance per test method, so every test gets its own suffix, 100 above the
	 * counter's value at that moment.
	 */
	private final int n = nextId += 100;
	/**
	 * This is the only type listed in MatterTypesToRoute, and invoice gives it to every matter it
	 * creates, so isMatterTypeToRoute holds for them.
	 */
	private final String matterType = "Routed" + n;

	@BeforeClass
	public static void startMail() {
		// dynamicPort lets the server bind any free port instead of the fixed test port.
		mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		// The port is read after start, once the socket is bound, and is handed over as host:port.
		System.setProperty("tsutil.stub.smtpHost", "127.0.0.1:" + mail.getSmtp().getPort());
	}

	@AfterClass
	public static void stopMail() {
		mail.stop();
	}

	// ---- jobs

	@Test
	public void newInvoiceIsRoutedToMatterPlayerThenSupervisorAndPostedWhenApproved() throws Exception {
		// Fields follow the header approver|preapprovers|criteria|amount|supervisor: a may approve
		// up to 1000 and names boss as supervisor, while boss has UNLIMITED authority and no
		// supervisor.
		configure(approvals("a~|None|None|1000|boss~", "boss~|None|None|UNLIMITED|None"));
		// The amount of 5000 is above a's 1000 limit, so a's approval alone cannot finish the
		// routing.
		int mi = invoice(5000, "a");
		// The supervisor's login must resolve to a person before routing reaches it; person reuses
		// an existing row for the same login.
		person("boss", 1);
		RoutingInvoiceApprovalRouter router = config.createInvoiceRouter(matterInvoice(mi));
		assertTrue(router.isMatterTypeToRoute());
		assertTrue(router.addInitialApprovers());
		InvoiceApproval a = approval(mi, "a");
		// In this setup, the matter player's first approval carries no approve order.
		assertNull(a.getApproveOrder());
		assertEquals(1, config.getDbMgr().retrieveInvoiceApprovals(mi).size());

		assertTrue(approve(a).routeInvoiceForApproval());  // 1000 < 5000: on to the supervisor
		// "F" marks boss's newly added approval as pending.
		assertEquals("F", approval(mi, "boss").getApproved());
		assertEquals("In Process", status(mi));
		// boss's unlimited authority covers 5000, and PostFullyApprovedInvoices is "true", so this
		// approval posts the invoice.
		assertTrue(approve(approval(mi, "boss")).routeInvoiceForApproval());
		assertEquals("Posted", status(mi));
	}

	@Test
	public void preapproverApprovalRemovesPeersAddsApproverAndFullApprovalNeedsAuthority() throws Exception {
		// p1 and p2 are a's preapprovers; configure sets PreapproverApprovalOrder to 1.
		configure(approvals("a~|p1~,p2~|None|10000|None"), "UsePreapprover", "true");
		// All three logins are approver players, and 8000 is within a's 10000 limit.
		int mi = invoice(8000, "a", "p1", "p2");
		assertTrue(config.createInvoiceRouter(matterInvoice(mi)).addInitialApprovers());
		// Both preapprovers get the configured preapprover order, 1.
		assertEquals(Integer.valueOf(1), approval(mi, "p1").getApproveOrder());
		assertEquals(Integer.valueOf(1), approval(mi, "p2").getApproveOrder());

		RoutingInvoiceApprovalRouter router = approve(approval(mi, "p1"));
		assertTrue(router.routeInvoiceForApproval());
		// Once p1 approves, its pending peer p2 is removed and a is added.
		assertNull(approval(mi, "p2"));
		assertNotNull(approval(mi, "a"));
		// a's approval is still pending, so the invoice is not yet fully approved.
		assertFalse(router.getApprovalsMgr().isFullyApproved(router.getInvoice(), ""));

		router = approve(approval(mi, "a"));
		// approve wrote 'T' through SQL, so the current approvals are reloaded for mi before
		// isFullyApproved is asked again.
		router.getApprovalsMgr().initCurrentApprovals(mi);
		assertTrue(router.getApprovalsMgr().isFullyApproved(router.getInvoice(), ""));
		assertTrue(router.routeInvoiceForApproval());
		assertEquals("Posted", status(mi));
		router.deletePendingPreapproverPeers("a" + n);  // a login in no preapprover group has no peers
	}

	@Test
	public void overdueApproverIsRoutedToSupervisorAndOverdueFinalApproverIsResetAndReported() throws Exception {
		// Both invoices are for 500, above a's 100 limit, so an overdue a routes up to boss.
		configure(approvals("a~|None|None|100|boss~", "boss~|None|None|UNLIMITED|None"));
		int mi1 = invoice(500, "a");
		int mi2 = invoice(500, "boss");
		// An approval received five days ago is past TimeoutDays 3; the one-day-old approval of a
		// on mi2 is within it.
		addApproval(mi1, "a", 5);
		addApproval(mi2, "boss", 5);
		addApproval(mi2, "a", 1);

		// This router is built without an invoice and scans pending approvals for timeouts.
		config.createInvoiceRouter().processApprovalTimeouts();
		// a's overdue approval on mi1 is flagged "T" and a pending approval for the supervisor
		// boss is added.
		assertEquals("T", approval(mi1, "a").getApproverTimedOut());
		assertNotNull(approval(mi1, "boss"));
		// boss has no supervisor, so as final approver it is not flagged; the invoice stays In
		// Process and a FinalApproverOverdue mail goes out.
		assertEquals("F", approval(mi2, "boss").getApproverTimedOut());
		assertEquals("F", approval(mi2, "a").getApproverTimedOut());
		assertEquals("In Process", status(mi2));
		assertMail("FinalApproverOverdue", "cannot be timed out");
	}

	@Test
	public void approverMissingFromTheConfigurationPutsInvoiceOnHoldAndMails() throws Exception {
		// Only boss is configured, so the matter player a has no record.
		configure(approvals("boss~|None|None|UNLIMITED|None"));
		int mi = invoice(500, "a");
		// addInitialApprovers returns false, puts the invoice On Hold and sends the NoRouting
		// mail.
		assertFalse(config.createInvoiceRouter(matterInvoice(mi)).addInitialApprovers());
		assertEquals("On Hold", status(mi));
		assertMail("NoRouting", "Unable to retrieve approver info for login name: a" + n);
	}

	@Test
	public void approvalsFileIsReadThroughPgpWithTheConfiguredKey() throws Exception {
		// keys[0] is the armoured secret key and keys[1] the armoured public key.
		File[] keys = keyPair("secret");
		File encrypted = new File(configFolder, "approvals.pgp");
		String text = "# approver|preapprovers|criteria|amount|supervisor\nx|None|None|250.50|None\n";
		// The file is encrypted with the public key, and configuration reads it back with the
		// private key file and passphrase given below.
		FileUtils.writeByteArrayToFile(encrypted, new PgpUtils().encrypt(new ByteArrayInputStream(text.getBytes("UTF-8")), keys[1]));
		configure(encrypted, "PgpPrivateKeyFile", keys[0].getPath(), "PgpPrivateKeyPassphrase", "secret");
		// The record is written as x and asked for as X.
		RoutingApproverInfo ai = config.getApprovalsConfigFile().getApprovalInfo("X", "");
		// compareTo is used because BigDecimal.equals also compares scale.
		assertEquals(0, ai.getAuthAmount().compareTo(new java.math.BigDecimal("250.50")));
	}

	// ---- faults

	@Test
	public void playersWithoutOneActiveUserAndMattersWithoutPlayersAreHeldAndReported() throws Exception {
		// These two template files are used only by this test's person faults.
		configure(approvals("a~|None|None|100|None"), "NoAssociatedUserEmailTemplate", template("NoAssociatedUser").getPath(),
				"MultipleAssociatedUsersEmailTemplate", template("MultipleAssociatedUsers").getPath());
		// noPlayers gets no approver players at all.
		int none = invoice(50), many = invoice(50), noPlayers = invoice(50);
		// The person has zero users.
		player(none, person("nouser", 0));
		// The person has two active users, a+n and a+n+"_1".
		player(many, person("a", 2));
		for (int mi : new int[] { none, many, noPlayers }) {
			assertFalse(config.createInvoiceRouter(matterInvoice(mi)).addInitialApprovers());
			assertEquals("On Hold", status(mi));
		}
		// Each held invoice sends one mail, so the test waits for all three before checking each
		// subject.
		assertTrue(mail.waitForIncomingEmail(5000, 3));
		assertMail("NoAssociatedUser", "no active user associated with Person nouser");
		assertMail("MultipleAssociatedUsers", "multiple active users associated with Person a");
		assertMail("NoApprover", "No Matter Player Approvers were found");
	}

	@Test
	public void badRecordsAreReportedWithTheirLines() throws Exception {
		configure(approvals("a~|None|None|100|None", "b~|None|None|100"));
		assertConfigurationError("Data Line: 3: Record has 4 fields");
		assertConfigurationError("Data Line: 3: Record has 4 fields");  // not the half-loaded file of the first call
		// Ends the current rule so the next configure can start a new one.
		new com.ixtenor.techserv.tsutil.Util().ruleEnd();
		configure(approvals("a~|None|None|100|None", "b~|None|None|100|nobody~"));
		// The message names the missing supervisor with its suffix.
		assertConfigurationError("Data Line: 2: An approval record for the Supervisor \"nobody" + n + "\" is missing");
	}

	@Test
	public void clashingApprovalOrdersAreRefused() throws Exception {
		try {
			// PreapproverApprovalOrder is 1 from configure and MatterPlayerApprovalOrder is 1
			// here, so validate inside configure throws RuleErrorList.
			configure(approvals("a~|None|None|100|None"), "UsePreapprover", "true", "MatterPlayerApprovalOrder", "1");
			fail("clashing approval orders were accepted");
		} catch (com.ixtenor.techserv.tsutil.error.RuleErrorList e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Approval orders for each approver type must be unique"));
		}
	}

	@Test
	public void aResetRouterTakesTheNextMattersPlayers() throws Exception {
		configure(approvals("a~|None|None|1000|None", "b~|None|None|1000|None"));
		int mi1 = invoice(500, "a"), mi2 = invoice(500, "b");
		RoutingInvoiceApprovalRouter router = config.createInvoiceRouter(matterInvoice(mi1));
		assertTrue(router.addInitialApprovers());
		// reset drops the first matter's state, so the second addInitialApprovers sees only mi2's
		// player b.
		router.reset();
		router.setMatterInvoice(matterInvoice(mi2));
		assertTrue(router.addInitialApprovers());
		assertNotNull(approval(mi2, "b"));
		assertNull(approval(mi2, "a"));
	}

	// ---- helpers

	private RuleTestCase configure(File approvalsFile, String... extra) throws Exception {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("TimeoutDays", "3");
		p.put("ApprovalRoutingConfig", approvalsFile.getPath());
		p.put("UsePreapprover", "false");
		p.put("PreapproverApprovalOrder", "1");
		for (String t : new String[] { "NoApprover", "NoRouting", "FinalApproverOverdue" })
			p.put(t + "EmailTemplate", template(t).getPath());
		p.put("PostFullyApprovedInvoices", "true");
		p.put("MatterTypesToRoute", matterType);
		p.put("InvoiceStatusesToTimeout", "In Process");
		p.put("PgpPrivateKeyFile", "NONE");
		// extra is read as key and value pairs; put replaces a default with the same key, and an
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extra.length; i += 2)
			p.put(extra[i], extra[i + 1]);
		writeProperties(p);
		startRule("toAddresses", "ap@example.com", "fromAddress", "routing@example.com");
		config = new RoutingConfigurationMgr();
		config.loadParameters(profile, engine, false);
		config.loadDefaultProperties();
		config.validate();
		// This is an update-or-insert: when no row was updated, the setting is inserted with id n.
		if (Sql.update("UPDATE SystemSetting SET SettingValue = 'T' WHERE SettingName = ?", new Object[] { "Enable Server Side Emailing" }) == 0)
			Sql.update("INSERT INTO SystemSetting (SystemSetting_ID, SettingName, SettingValue) VALUES (?, ?, 'T')", new Object[] { n, "Enable Server Side Emailing" });
		mail.purgeEmailFromAllMailboxes();
		return this;
	}

	private File template(String name) throws Exception {
		File f = new File(configFolder, name + ".txt");
		// The text between the @EmailSubject@ markers begins with the template name, which is why
		// assertMail matches subjects by prefix.
		FileUtils.writeStringToFile(f, "@EmailSubject@" + name + " invoice @InvoiceId@@EmailSubject@\n@EmailBody@@Message@ (matter @MatterId@)@EmailBody@\n", "UTF-8");
		return f;
	}

	/** Writes the approvals file; "~" in a login makes it unique to this test. */
	private File approvals(String... lines) throws Exception {
		StringBuilder sb = new StringBuilder("# approver|preapprovers|criteria|amount|supervisor\n");
		for (String line : lines)
			sb.append(line.replace("~", String.valueOf(n))).append('\n');
		File f = new File(configFolder, "approvals.txt");
		FileUtils.writeStringToFile(f, sb.toString(), "UTF-8");
		return f;
	}

	/** A matter of the routed type with the given logins as approver players, its invoice and matter invoice. */
	private int invoice(int amount, String... players) throws Exception {
		// One id serves as matter, invoice and matter invoice key, so status and approval can take
		// the same number.
		int id = nextId++;
		Sql.update("INSERT INTO Matter (MatterNumber_ID, Matter_CD) VALUES (?, ?)", new Object[] { id, matterType });
		// The status 'In Process' matches InvoiceStatusesToTimeout from configure.
		Sql.update("INSERT INTO Invoice (Invoice_ID, InvoiceStatus_CD, InvoiceAmount) VALUES (?, 'In Process', ?)", new Object[] { id, amount });
		Sql.update("INSERT INTO MatterInvoice (MatterInvoiceNumber_ID, Invoice_ID, MatterNumber_ID) VALUES (?, ?, ?)", new Object[] { id, id, id });
		for (String login : players)
			player(id, person(login, 1));
		return id;
	}

	private void player(int matterId, int personId) throws Exception {
		Sql.update("INSERT INTO MatterPlayer (MatterPlayer_ID, MatterNumber_ID, Entity_EID, Role_CD) VALUES (?, ?, ?, 'Approver')",
				new Object[] { nextId++, matterId, personId });
	}

	/** The person with the login (created with that many active users, the first of them having the login). */
	private int person(String login, int users) throws Exception {
		// When the suffixed login already maps to a person, that id is returned and the users
		// count is ignored.
		Integer id = config.getDbMgr().getPersonIdForLoginName(login + n);
		if (id == null) {
			id = nextId++;
			Sql.update("INSERT INTO Entity (Entity_EID, Name) VALUES (?, ?)", new Object[] { id, "Person " + login });
			for (int i = 0; i < users; i++) {
				int user = nextId++;
				// The first user gets the exact login; the others get _1, _2 and so on after it.
				Sql.update("INSERT INTO Users (User_ID, LoginName, Inactive) VALUES (?, ?, 'F')", new Object[] { user, i == 0 ? login + n : login + n + "_" + i });
				Sql.update("INSERT INTO User_Entity (User_ID, Entity_EID) VALUES (?, ?)", new Object[] { user, id });
			}
		}
		return id;
	}

	private MatterInvoice matterInvoice(int id) throws Exception {
		return config.getDbMgr().retrieveMatterInvoice(id);
	}

	private InvoiceApproval approval(int matterInvoiceId, String login) throws Exception {
		// Returns the first approval whose employee is the login's person, or null when there is
		// none.
		Integer person = config.getDbMgr().getPersonIdForLoginName(login + n);
		for (InvoiceApproval ia : config.getDbMgr().retrieveInvoiceApprovals(matterInvoiceId))
			if (ia.getEmployee_eid().equals(person))
				return ia;
		return null;
	}

	/** A pending approval received that many days ago. */
	private InvoiceApproval addApproval(int matterInvoiceId, String login, int daysAgo) throws Exception {
		// 86400000L is milliseconds per day; the long literal keeps the product from overflowing
		// int, so 5 days gives 432,000,000 ms.
		return config.getDbMgr().saveInvoiceApproval(matterInvoiceId, person(login, 1), null,
				new Date(System.currentTimeMillis() - daysAgo * 86400000L));
	}

	/** The approver approves, as in the suite; returns the router the workflow rule makes for it. */
	private RoutingInvoiceApprovalRouter approve(InvoiceApproval ia) throws Exception {
		// The row and the object are both set to 'T', because the router is built from the object.
		Sql.update("UPDATE InvoiceApproval SET Approved = 'T' WHERE InvoiceApproval_ID = ?", new Object[] { ia.getInvoiceApproval_id() });
		ia.setApproved("T");
		return config.createInvoiceRouter(ia);
	}

	private void assertConfigurationError(String text) {
		try {
			// Loading the approvals file throws on a bad record; any exception is accepted if its
			// message contains the text.
			config.getApprovalsConfigFile();
			fail("bad approvals file was accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}

	private String status(int invoiceId) throws Exception {
		return config.getDbMgr().retrieveInvoice(invoiceId).getInvoiceStatus_cd();
	}

	private void assertMail(String subject, String text) throws Exception {
		// Waits up to five seconds for at least one message. It then checks only the first message
		// whose subject starts with the name, and its first recipient must be the toAddresses from
		// configure.
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		for (MimeMessage m : mail.getReceivedMessages())
			if (m.getSubject().startsWith(subject)) {
				assertEquals("ap@example.com", m.getAllRecipients()[0].toString());
				String body = com.icegreen.greenmail.util.GreenMailUtil.getBody(m);
				assertTrue(body, body.contains(text));
				return;
			}
		fail("no " + subject + " mail");
	}

	/** An RSA key pair: {armoured secret key file, armoured public key file}. */
	private File[] keyPair(String passphrase) throws Exception {
		// 2048-bit RSA, wrapped below as a general-purpose PGP key.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		PGPKeyPair pgp = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, kp, new Date());
		PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
		// The secret key uses the user id "routing", SHA-256 for its certification and AES-256
		// under the passphrase for its protection.
		PGPSecretKey secret = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, pgp, "routing", sha1, null, null,
				new JcaPGPContentSignerBuilder(pgp.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
				new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build(passphrase.toCharArray()));
		File[] files = { new File(configFolder, "secret.asc"), new File(configFolder, "public.asc") };
		// Closing the armoured stream writes its footer and closes the file.
		try (ArmoredOutputStream out = new ArmoredOutputStream(new FileOutputStream(files[0]))) {
			secret.encode(out);
		}
		try (ArmoredOutputStream out = new ArmoredOutputStream(new FileOutputStream(files[1]))) {
			secret.getPublicKey().encode(out);
		}
		return files;
	}
}
