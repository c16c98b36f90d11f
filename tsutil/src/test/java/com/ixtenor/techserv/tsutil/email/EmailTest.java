/*
 * Sends messages through the SMTP server that MailTestCase starts and checks what arrives. The
 * tests cover templated BasicEmail text and HTML with copies and an attachment, ComplexEmail and
 * TextTemplate output built from sections, address validation and lookup, and the error mail sent
 * to the rule administrator. Within a test, messages pile up on the server, so each received(n)
 * waits for the running total and indexes past the earlier messages. NeverSection, Report and
 * Config are minimal subclasses of the kind a rule writes. Settings and properties are written
 * before startRule(), and mail is built after it.
 */
package com.ixtenor.techserv.tsutil.email;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import jakarta.mail.internet.MimeMessage;

public class EmailTest extends MailTestCase {

	/**
	 * Writes the text as UTF-8 into a file under the test's temporary folder and returns that
	 * file; it is used for templates and attachments alike.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(temp.getRoot(), name);
		FileUtils.writeStringToFile(f, text, "UTF-8");
		return f;
	}

	/**
	 * Builds a HashMap from alternating key and value arguments; keys must be Strings and the
	 * count must be even. Maps built this way compare by content, as at the end of the
	 * complex-email test.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void templatedEmailWithCcBccAttachmentPlainAndHtml() throws Exception {
		startRule();
		// A comment line, a subject between two @EmailSubject@ markers and a body between two
		// @EmailBody@ markers; the replacer below fills @Name@ in both.
		File template = write("t.txt", "# comment\n@EmailSubject@\nHello @Name@\n@EmailSubject@\n"
				+ "@EmailBody@\nDear @Name@,\nsee the file.\n@EmailBody@\n");
		assertTrue(BasicEmail.isValidEmailTemplate(template));
		// A body marker without its closing marker makes the template invalid.
		assertFalse(BasicEmail.isValidEmailTemplate(write("bad.txt", "@EmailSubject@Hi@EmailSubject@ @EmailBody@ no end")));
		BaseTokenReplacer tr = new BaseTokenReplacer(new String[] { "Name" });
		tr.putStringValue("Name", "Ann");

		BasicEmail html = new BasicEmail(template, tr, "rule@example.com", "to@example.com");
		// In HTML format the body's newline becomes <br/>, as the assertion shows.
		html.setUseHtmlFormat(true);
		html.send();
		MimeMessage h = received(1)[0];
		assertTrue(h.getContentType().startsWith("text/html"));
		assertEquals("Dear Ann,<br/>see the file.", text(h));

		BasicEmail mail = new BasicEmail(template, tr, "rule@example.com", "to@example.com");
		mail.addCcAddress("cc@example.com");
		mail.addBccAddress("bcc@example.com");
		mail.addFileAttachment(write("data.txt", "attached text"));
		mail.send();
		// received() returns every message so far, so mails[1] is the first message of this second
		// send.
		MimeMessage[] mails = received(4); // the HTML one, then to, cc and bcc
		assertEquals(4, mails.length);
		assertEquals("Hello Ann", mails[1].getSubject());
		assertEquals("cc@example.com", mails[1].getHeader("Cc", ","));
		// text() joins the parts, so the body runs straight into the attachment's bracketed name
		// and then its content; line ends can arrive as CRLF, hence the carriage returns are
		// stripped.
		assertEquals("Dear Ann,\nsee the file.[data.txt]attached text", text(mails[1]).replace("\r", ""));

		// a mail server that cannot be reached is a failed send, not a quiet one
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		// Binding port 0 and closing the socket yields a local port that nothing listens on, so a
		// connection to it is refused.
		closed.close();
		// Only the next send uses this address; MailTestCase sets the live server's address again
		// before each test.
		System.setProperty("tsutil.stub.smtpHost", "127.0.0.1:" + closed.getLocalPort());
		try {
			new BasicEmail(template, tr, "rule@example.com", "to@example.com").send();
			fail("the mail was not delivered, yet send() returned");
		} catch (RuleError expected) {
		}
	}

	/** A section whose condition fails, as a rule's subclass may decide. */
	static class NeverSection extends RepeatingTextSection {
		NeverSection(String tag) {
			super(tag);
		}

		/**
		 * Returning false for any input removes the section from the output, so the Skip text
		 * never appears even though fill() gives it two rows.
		 */
		@Override
		protected boolean checkConditions(Map<String, Object> all, Collection<Map<String, Object>> details) {
			return false;
		}
	}

	/**
	 * Calls buildStructure() in its constructor, so the sections exist before a template string is
	 * loaded into them.
	 */
	static class Report extends TextTemplate {
		Report() throws Exception {
			buildStructure();
		}

		@Override
		protected void buildStructure() throws Exception {
			// The same four sections in the same order as the email test, so a single sections
			// string serves both.
			setTextSections(new TextSection[] { new NonRepeatingTextSection("Header"),
					new RepeatingTextSection("Row"), new NeverSection("Skip"), new NonRepeatingTextSection("Footer") });
		}
	}

	/**
	 * Each section's text sits between a pair of its own tags: Row repeats once per detail map,
	 * NeverSection drops Skip, and Header and Footer appear once. The two rows from fill()
	 * therefore give the header, two "- A-n" lines and the footer.
	 */
	private static final String sections = "@Header@Invoices for @Client@:\n@Header@@Row@- @Number@\n@Row@"
			+ "@Skip@never @Number@\n@Skip@@Footer@@Count@ invoices@Footer@";

	/**
	 * Loads the same values into either generator: Count is global, Client comes only through the
	 * Header section's map, and Row and Skip both get the two detail rows.
	 */
	private static void fill(ComplexEmail email, Map<String, Object> header) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(map("Number", "A-1"));
		rows.add(map("Number", "A-2"));
		// Count is set as a global value yet is used inside the Footer section, so global values
		// reach the sections.
		email.setGlobalVariableValues(map("Count", "2"));
		email.setSectionVariableValues("Header", header);
		email.setSectionDetails("Row", rows);
		email.setSectionDetails("Skip", rows);
	}

	@Test
	public void complexEmailWithRepeatingRowsAndTheSameTextToAFile() throws Exception {
		startRule();
		ComplexEmail email = new ComplexEmail();
		email.setBodySections(new TextSection[] { new NonRepeatingTextSection("Header"),
				new RepeatingTextSection("Row"), new NeverSection("Skip"), new NonRepeatingTextSection("Footer") });
		// The subject is plain text, and the body is the shared sections string between the two
		// body markers.
		email.loadEmailTemplateText("@EmailSubject@Invoices@EmailSubject@@EmailBody@" + sections + "@EmailBody@");
		Map<String, Object> header = map("Client", "Acme");
		fill(email, header);
		email.setFromAddress("rule@example.com");
		email.addToAddress("to@example.com");
		email.send();
		String expected = "Invoices for Acme:\n- A-1\n- A-2\n2 invoices";
		assertEquals(expected, text(received(1)[0]).replace("\r", ""));
		// generating again neither changes the caller's stored values nor the text
		assertEquals(expected, email.generateBody().replace("\r", ""));
		assertEquals(map("Client", "Acme"), header);

		Report report = new Report();
		// Wrapping the text in @Text@ tags and changing the footer word keeps the file output
		// apart from the email's.
		report.loadTextTemplateFromString("@Text@" + sections.replace("invoices", "invoices (Text)") + "@Text@");
		fill(report, map("Client", "Acme"));
		File out = new File(temp.getRoot(), "report.txt");
		// The file receives the same generated text as the email, checked after removing carriage
		// returns.
		report.generateToFile(out);
		assertEquals(expected + " (Text)", FileUtils.readFileToString(out, "UTF-8").replace("\r", ""));
	}

	@Test
	public void addressListsAndThePlayersAddressesInTheSuiteData() throws Exception {
		startRule();
		try {
			// The list is split on ';', and the error message must name the malformed address.
			MailUtil.validateAddressList("good@example.com; bad@@example.com");
			fail("bad address accepted");
		} catch (RuleError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("bad@@example.com"));
		}
		// A null template and replacer are accepted here because the template text is loaded
		// afterwards from a string.
		BasicEmail mail = new BasicEmail(null, null, "rule@example.com", "to@example.com, bad@@example.com");
		mail.loadEmailTemplateText("@EmailSubject@S@EmailSubject@@EmailBody@B@EmailBody@");
		try {
			// A single bad recipient stops the whole send with a RuleErrorList, and the server
			// count below shows the good address received nothing either.
			mail.send();
			fail("sent to a bad address");
		} catch (RuleErrorList e) {
			assertTrue(e.getMessage(), e.getMessage().contains("bad@@example.com"));
		}
		assertEquals(0, greenMail.getReceivedMessages().length);
		// Both ';' and '|' separate addresses, and a set comes back, so order does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("a@x.com", "b@x.com", "c@x.com")),
				MailUtil.parseAddressListString("a@x.com;b@x.com|c@x.com"));

		// Entity 5050 has email rows under two type spellings, 'Email' and 'E-mail', plus a phone
		// row; entity 5051 has one email row.
		sql("INSERT INTO Communication (communication_id, entity_eid, communicationType_cd, commNumber, isPrimary) "
				+ "VALUES (50501, 5050, 'Email', 'second@firm.com', 'F'), (50502, 5050, 'E-mail', 'first@firm.com', 'T'), "
				+ "(50503, 5050, 'Phone', '555', 'T'), (50504, 5051, 'Email', 'former@firm.com', 'T')");
		sql("INSERT INTO MatterPlayer (matterPlayer_id, matterNumber_id, entity_eid, role_cd, endDate) VALUES "
				+ "(50501, 5050, 5050, 'Attorney', NULL), (50502, 5050, 5051, 'Attorney', CURRENT_TIMESTAMP)");
		// Both email rows count whatever their type spelling, and the phone row does not.
		assertEquals(Arrays.asList("first@firm.com", "second@firm.com"),
				new ArrayList<String>(EmailUtil.retrieveEmailAddressesForEntity(5050, false)));
		assertEquals(Arrays.asList("first@firm.com"), new ArrayList<String>(EmailUtil
				.retrieveAllEmailsForActivePlayersWithRoles(5050, new HashSet<String>(Arrays.asList("Attorney")), true)));
		// The subject is percent-encoded, the space as %20 and & as %26, and the link's attributes
		// use single quotes.
		assertEquals("<a href='mailto:a@x.com?subject=A%20%26%20B'>Ann</a>",
				EmailUtil.formatMailToLink("a@x.com", "Ann", "A & B", true));
	}

	static class Config extends BaseConfigurationMgr {
		@Required
		public static final String limitProperty = "Limit";

		Config() throws Exception {
			super();
		}
	}

	@Test
	public void ruleErrorsReachTheRuleAdministrator() throws Exception {
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("RuleAdministratorEmail.ToAddress", "admin@example.com");
		// Moves the server address out of the system property into the properties file, clearing
		// the system property on the way.
		props.put("TestEmailServer.Host", System.clearProperty("tsutil.stub.smtpHost")); // the library's own setting
		writeProperties(props);
		startRule();
		Util.getUserData().setAppName("eCounsel"); // the suite's session always names its application
		Config config = new Config();
		config.loadDefaultProperties();
		try {
			config.validate();
			fail("validate() passed without the required property");
		} catch (RuleErrorList expected) {
		}
		// A second error, logged after the validation error, so ruleEnd() has more than one error
		// to report.
		Log.exception(new IllegalStateException("disk full"));
		// ruleEnd() is the step that mails the collected errors; two messages reach the
		// administrator, and their texts are joined before checking so the test does not depend on
		// which message holds which error.
		new Util().ruleEnd();
		MimeMessage[] mails = received(2);
		assertEquals(2, mails.length);
		for (MimeMessage m : mails) {
			assertEquals("admin@example.com", m.getAllRecipients()[0].toString());
			assertTrue(m.getSubject(), m.getSubject().startsWith("Rule errors: TestRule 1.0"));
		}
		String both = text(mails[0]) + text(mails[1]);
		assertTrue(both, both.contains("disk full") && both.contains("Limit"));

		// The new rule has no configuration manager, so no administrator address is known; the
		// total staying at two proves send() added no message.
		startRule(); // a rule without a configuration manager: no mail, no failure
		new RuleAdminErrorsEmail(Arrays.asList("disk full")).send();
		assertEquals(2, greenMail.getReceivedMessages().length);
	}
}
