/*
 * Covers three utilities: document storage, alerts sent from an alert rule, and report generation
 * through a report server. Scanned files are copied into a folder named by a system property,
 * linked to invoices and matters, and found again with name and extension filters. Alerts go
 * through a real AlertEngine, set up with Util.ruleInit, and are read back from its sent list.
 * Reports are requested from a loopback HttpServer that answers from the request parameters, so
 * the generator's success path and its error messages can both be checked.
 */
package com.ixtenor.techserv.tsutil.suite;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import com.ixtenor.alerts.AlertEngine;
import com.ixtenor.common.RulesEngine;
import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.bsicommon.AlertProfile;
import com.ixtenor.dataclasses.bsicommon.Users;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Jobs 10, 12 and 15: documents and their files, alerts from an alert rule, the report server's PDF. */
public class DocumentAlertReportTest extends RuleTestCase {

	/**
	 * The start is 100000 plus three times nanoTime's remainder modulo 100000; a remainder of
	 * 12345 starts at 137035.
	 */
	static int nextId = 100000 + (int) (System.nanoTime() % 100000) * 3;
	private HttpServer server;

	static int id() {
		return nextId++;
	}

	/**
	 * Requires exactly one changed row, so an insert that affects no row fails at that statement.
	 */
	protected static void sql(String sql, Object... params) throws Exception {
		assertEquals(1, Sql.update(sql, params));
	}

	@After
	public void stopServer() {
		// Only the report test starts a server.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void createsDocumentsWithTheirFilesInStorage() throws Exception {
		File storage = temp.newFolder("documents");
		// The storage folder is set before startRule.
		System.setProperty("tsutil.stub.documentStorage", storage.getPath());
		startRule();
		int inv = id(), matter = id();
		// The name starts with "Bill", which the "BILL" prefix filter below matches.
		File scan = temp.newFile("Bill-" + inv + ".pdf");
		FileUtils.writeStringToFile(scan, "%PDF scan", "UTF-8");
		DocumentUtil du = new DocumentUtil();
		File stored = du.copyFileToDocumentStorage(scan);
		// The copy keeps its file name inside the storage folder.
		assertEquals(new File(storage, scan.getName()), stored);
		assertEquals("%PDF scan", FileUtils.readFileToString(stored, "UTF-8"));
		Invoice invoice = new Invoice();
		invoice.setInvoice_id(inv);
		assertNotNull(du.createInvoiceDocumentFile(invoice, stored, "Invoice", "Vendor bill"));
		Collection<File> files = DocumentUtil.retrieveDocumentFilePathsForInvoice(inv, new String[] { "BILL" }, new String[] { "pdf" });
		assertEquals(1, files.size());
		assertEquals(stored.getAbsoluteFile(), files.iterator().next());
		// No stored file ends in .txt.
		assertTrue(DocumentUtil.retrieveDocumentFilePathsForInvoice(inv, null, new String[] { ".txt" }).isEmpty());
		du.createInvoiceDocument(inv, "Letter", "Cover letter");
		// Null filters return every file; the letter has no file, so only the scan is listed.
		assertEquals(java.util.Arrays.asList(stored.getAbsoluteFile()), DocumentUtil.retrieveDocumentFilePathsForInvoice(inv, (String[]) null, null));
		// A null description is stored as an empty string, as the count query checks.
		Integer doc = du.createMatterDocument(matter, "Pleading", null);
		assertEquals(1, Sql.count("select count(*) from Document where Document_ID = ? and MatterNumber_ID = ? and Description = ''",
				new Object[] { doc, matter }));
		try {
			du.copyFileToDocumentStorage(new File(scan.getParentFile(), "missing.pdf"));
			fail("missing file");
		} catch (RuleError e) {
			assertTrue(e.getMessage().contains("does not exist"));
		}
	}

	@Test
	public void alertsSubscribedUsers() throws Exception {
		// cy is left out of the subscribers.
		int profileId = id(), ann = id(), bob = id(), cy = id();
		for (int u : new int[] { ann, bob, cy })
			sql("insert into Users(user_id, loginName, inactive) values (?, ?, 'F')", u, "user" + u);
		sql("insert into AlertProfile_Users(alertProfile_users_id, alertProfile_id, user_id) values (?, ?, ?)", id(), profileId, ann);
		sql("insert into AlertProfile_Users(alertProfile_users_id, alertProfile_id, user_id) values (?, ?, ?)", id(), profileId, bob);
		AlertProfile profile = new AlertProfile();
		profile.setAlertProfile_id(profileId);
		profile.setName("LateInvoice");
		profile.setAlertService("LateInvoice.bsi");
		// The engine is built directly from the profile rather than through startRule, so alerts
		// collect in its sent list.
		AlertEngine alerts = (AlertEngine) RulesEngine.create(profile, new UserData());
		new Util().ruleInit(profile, alerts, "LateInvoice.bsi", "LateInvoice", "TEST", "1.0");

		AlertRuleUtil.alertAllSubscribers("Invoice 42 is late", 1, 42);
		// cy is not subscribed, and the expected list below has no entry for it.
		AlertRuleUtil.alertUser(cy, "not subscribed", 1, 42);
		// A null id leaves the URL without &idValue.
		AlertRuleUtil.alertUser(bob, "Please approve", 1, null);
		List<String> sent = new ArrayList<String>();
		for (AlertEngine.SentAlert a : alerts.getSentAlerts())
			sent.add(a.getUserId() + ":" + a.getMessage() + ":" + a.getUrl());
		// The expected base URL is built the same way the alerts build theirs.
		String url = new com.ixtenor.control.ecounsel.eCounselControlHelper().getSummaryPageUrl(null, 1, null);
		assertEquals(java.util.Arrays.asList(ann + ":Invoice 42 is late:" + url + "&idValue=42", bob + ":Invoice 42 is late:" + url + "&idValue=42",
				bob + ":Please approve:" + url), sent);
		List<String> logins = new ArrayList<String>();
		for (Users u : AlertUtil.retrieveSubscribedUsers(profileId))
			logins.add(u.getLoginName());
		// Sorted because the order of retrieval is not relied on.
		java.util.Collections.sort(logins);
		assertEquals(java.util.Arrays.asList("user" + ann, "user" + bob), logins);
	}

	@Test
	public void alertHelpersNeedAnAlertRule() throws Exception {
		// startRule starts a workflow rule, so the alert helper refuses it.
		startRule();
		try {
			AlertRuleUtil.alertAllSubscribers("x", 1, 1);
			fail("workflow rule");
		} catch (RuleError e) {
			assertTrue(e.getMessage().contains("Not an Alert Rule"));
		}
	}

	/** A plain report server on loopback: answers from the request (version, field list, PDF echoing the request). */
	private void startReportServer() throws Exception {
		// Port 0 takes any free port, bound to loopback only.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// This handler answers every path under /bo/.
		server.createContext("/bo/", this::answer);
		server.start();
		System.setProperty("tsutil.stub.boReportUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/bo");
	}

	private void answer(HttpExchange x) throws java.io.IOException {
		// Parameters come from the query when there is one, otherwise from the body.
		String query = x.getRequestURI().getRawQuery();
		try (InputStream in = x.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> p = params(query != null ? query : body);
			String report = p.get("reportFile"), type = "text/plain", answer;
			// The web-service path answers only the version command. Report names starting with
			// Missing or Bare give the two exception answers, getCrystalReportInfo gives the field
			// list, and anything else gets a PDF echoing the report, Region and ECCommandResult.
			if (x.getRequestURI().getPath().endsWith("/BOWebService"))
				answer = "getBOReleaseVersion".equals(p.get("cmd")) ? "12.1" : "Exception:\nunknown command";
			else if (report != null && report.startsWith("Missing"))
				answer = "Exception:\nClass: ReportException: gone Message: No report file " + report;
			else if (report != null && report.startsWith("Bare"))
				answer = "Exception:";
			else if ("getCrystalReportInfo".equals(p.get("cmd")))
				answer = report + ".Amount;;;" + report + ".Matter";
			else {
				type = "application/pdf";
				answer = "%PDF-1.4 " + report + " " + p.get("Region") + " " + p.get("ECCommandResult");
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", type);
			// The length is known, so the response is sent with a fixed length rather than
			// chunked.
			x.sendResponseHeaders(200, out.length);
			try (OutputStream os = x.getResponseBody()) {
				os.write(out);
			}
		}
	}

	/**
	 * Each pair splits at its first '='; pieces without '=' are dropped, and a repeated name keeps
	 * its last value.
	 */
	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : s.split("&"))
			if (kv.contains("="))
				m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
		return m;
	}

	private BusinessObjectsReportGenerator generator(String report) throws Exception {
		int user = id();
		sql("insert into Users(user_id, loginName, inactive) values (?, ?, 'F')", user, "rpt" + user);
		// The Output row makes the report known; NotInstalled below has none and gets "Report not
		// found".
		sql("insert into Output(Output_ID, OutputName, OutputType_CD, OutputFileType) values (?, ?, 'Reports', 'Server Side Business Objects Report')", id(), report);
		BusinessObjectsReportGenerator gen = new BusinessObjectsReportGenerator();
		gen.setReportName(report);
		gen.setReportUser(user, "eCounsel");
		Map<String, Object> defs = new HashMap<String, Object>();
		defs.put("rptParameterName0", "Region");
		// The values are separated by "|"; the echoed PDF shows them as West&East&.
		defs.put("rptParameterValue0", "West|East");
		gen.setParameterDefinitions(defs);
		return gen;
	}

	@Test
	public void generatesAReportThroughTheReportServer() throws Exception {
		startReportServer();
		startRule();
		String report = "Spend" + id();
		File pdf = new File(temp.getRoot(), "spend.pdf");
		BusinessObjectsReportGenerator gen = generator(report);
		assertTrue(gen.getErrors().getSingleLineMessage(), gen.generateReport((com.ixtenor.techserv.tsutil.text.BaseTokenReplacer) null, pdf));
		assertEquals("%PDF-1.4 " + report + " West&East& T;;;T;;;", FileUtils.readFileToString(pdf, "UTF-8"));

		BusinessObjectsReportGenerator missing = generator("Missing" + id());
		assertFalse(missing.generateReport((com.ixtenor.techserv.tsutil.text.BaseTokenReplacer) null, new File(temp.getRoot(), "m.pdf")));
		assertTrue(missing.getErrors().getSingleLineMessage(), missing.getErrors().getSingleLineMessage().contains("No report file Missing"));
		BusinessObjectsReportGenerator bare = generator("Bare" + id());
		assertFalse(bare.generateReport((com.ixtenor.techserv.tsutil.text.BaseTokenReplacer) null, new File(temp.getRoot(), "b.pdf")));
		assertTrue(bare.getErrors().getSingleLineMessage(), bare.getErrors().getSingleLineMessage().contains("Unable to retrieve field list for report: Bare"));
		// This generator has no Output row and no report user.
		BusinessObjectsReportGenerator unknown = new BusinessObjectsReportGenerator();
		unknown.setReportName("NotInstalled" + id());
		assertFalse(unknown.generateReport((com.ixtenor.techserv.tsutil.text.BaseTokenReplacer) null, pdf));
		assertTrue(unknown.getErrors().getSingleLineMessage().contains("Report not found"));

		new com.ixtenor.techserv.tsutil.BaseConfigurationMgr() {};
		int idle = id();
		// The account is inserted as inactive, 'T'.
		sql("insert into Users(user_id, loginName, inactive) values (?, ?, 'T')", idle, "idle" + idle);
		BusinessObjectsReportGenerator inactive = new BusinessObjectsReportGenerator();
		// The inactive account is reported by setReportUser itself, before any report is
		// generated.
		inactive.setReportUser(idle, "eCounsel");
		assertTrue(inactive.getErrors().getSingleLineMessage(), inactive.getErrors().getSingleLineMessage().contains("User account is inactive"));
	}
}
