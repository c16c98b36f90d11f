/*
 * Writes a success log and an error log through SimpleLogFileManager and its underlying manager.
 * It checks the generated file names, headers and sections, appending, combining several logs into
 * one file, and mailing both logs through the mail test base. It also checks the format fields a
 * log shows while a nested rule writes to it. writeLogs must run first in the first two tests,
 * because it starts the rule and sets the fields they read.
 */
package com.ixtenor.techserv.tsutil;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.email.MailTestCase;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.logging.LogHandler;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import jakarta.mail.internet.MimeMessage;

public class LogFileManagerTest extends MailTestCase {

	/**
	 * Set by writeLogs and read by the tests afterwards.
	 */
	private SimpleLogFileManager logs;
	private File success, errors;

	/** A success and an error log with a file header, the success log in two sections. */
	private void writeLogs() throws Exception {
		startRule();
		logs = new SimpleLogFileManager();
		// The generated name gets a timestamp before the extension, as the test checks.
		success = logs.generateLogFilePath(logFolder, "Import.log");
		errors = new File(logFolder, "ImportErrors.log");
		logs.createSuccessLog(success);
		logs.createErrorLog(errors);
		// The plain format writes only the message text, which the exact-content assertions depend
		// on.
		logs.usePlainMessageFormat();
		logs.mgr.setLogHeader(SimpleLogFileManager.successLogAlias, "== Import ==");
		LogHandler handler = logs.mgr.getHandler(SimpleLogFileManager.successLogAlias);
		// Each section header appears in the file just before the first message of that section.
		handler.startLogSection("Invoices").setHeaderContent("-- Invoices --");
		logs.addInfo("invoice 1 loaded");
		handler.startLogSection("Payments").setHeaderContent("-- Payments --");
		logs.addInfo("payment 7 loaded");
		// Goes to the error log only; the success log text below does not contain it.
		logs.addError("invoice 2 rejected");
		// The success log is ended here, so its content is final before the tests read the file.
		logs.mgr.endLog(SimpleLogFileManager.successLogAlias);
	}

	@Test
	public void successAndErrorLogsWithHeaderAndSections() throws Exception {
		writeLogs();
		assertTrue(success.getName(), success.getName().matches("Import_\\d{8}_\\d{9}\\.log"));
		assertEquals("== Import ==\n-- Invoices --\ninvoice 1 loaded\n-- Payments --\npayment 7 loaded\n",
				FileUtils.readFileToString(success, "UTF-8").replace("\r", ""));
		assertEquals("invoice 2 rejected\n", FileUtils.readFileToString(errors, "UTF-8").replace("\r", ""));

		// The short wait lets the clock move, yet the next generated name repeats the first
		// timestamp with Other in place of Import, so the manager reuses one timestamp for its
		// names.
		Thread.sleep(5);
		assertEquals(success.getName().replace("Import", "Other"), logs.generateLogFilePath(logFolder, "Other.log").getName());
		logs.createSuccessLog(success, true, false);
		RuleErrorList failures = new RuleErrorList();
		failures.addError(new IllegalStateException("invoice 3 unreadable"));
		// Each exception in the list is written as its toString text, as the combined text shows.
		logs.mgr.appendToLog(SimpleLogFileManager.errorLogAlias, failures);
		logs.mgr.addLog("unwritten", new File(logFolder, "Unwritten.log"), false, false);
		File combined = new File(logFolder, "Combined.log");
		// The log that was never written contributes nothing, not even the separator, so the
		// combined file holds only the error log.
		logs.mgr.combineLogs(new String[] { "unwritten", SimpleLogFileManager.errorLogAlias }, combined, false, "--");
		assertEquals("invoice 2 rejected\njava.lang.IllegalStateException: invoice 3 unreadable\n",
				FileUtils.readFileToString(combined, "UTF-8").replace("\r", ""));
		// Creating the success log again with these flags leaves the existing file in place.
		assertTrue(success.exists());
	}

	@Test
	public void theLogsAreMailed() throws Exception {
		writeLogs();
		File template = new File(temp.getRoot(), "errors.txt");
		// Subject and body sit between paired @EmailSubject@ and @EmailBody@ tokens, and @Run@ is
		// filled in by the replacer.
		FileUtils.writeStringToFile(template, "@EmailSubject@Errors of @Run@@EmailSubject@@EmailBody@See the log.@EmailBody@", "UTF-8");
		BaseTokenReplacer tr = new BaseTokenReplacer(new String[] { "Run" });
		tr.putStringValue("Run", "import 12");
		logs.mailSuccessLog("ops@example.com", "rule@example.com", "Import done");
		logs.mailErrorLog("ops@example.com", "rule@example.com", template, tr, true);
		// The order of arrival is not fixed, so the mails are told apart by subject.
		MimeMessage[] mails = received(2);
		assertEquals(2, mails.length);
		MimeMessage errorMail = mails[0].getSubject().startsWith("Errors") ? mails[0] : mails[1];
		MimeMessage successMail = mails[0] == errorMail ? mails[1] : mails[0];
		assertEquals("Errors of import 12", errorMail.getSubject());
		// The error mail body is the template text followed by the log's file name in brackets and
		// then the log content.
		assertEquals("See the log.[ImportErrors.log]invoice 2 rejected\n", text(errorMail).replace("\r", ""));
		assertEquals("Import done", successMail.getSubject());
		// The success mail carries the log text without its final line break.
		assertEquals("== Import ==\n-- Invoices --\ninvoice 1 loaded\n-- Payments --\npayment 7 loaded",
				text(successMail).replace("\r", ""));
	}

	@Test
	public void aLogWrittenByANestedRuleShowsEachRuleAndKeepsItsFile() throws Exception {
		startRule();
		LogFileManagerBase mgr = new LogFileManagerBase();
		File log = new File(logFolder, "Nested.log");
		mgr.addLog("nested", log, false, false);
		// Judging by the expected text, %-6V is the rule version left-aligned in six characters
		// and %T the rule's code, OTHER or TEST. %R gave 1 in every line.
		mgr.setMessageFormat("nested", "%-6V|%T:%R|%m%n");
		new Util().ruleInit(profile, engine, "Other.bsi", "Other", "OTHER", "2.0");
		// The null element adds no line to the expected text.
		mgr.appendToLog("nested", Arrays.asList("inner", null));
		new Util().ruleEnd();
		// Once the nested rule has ended, messages carry the outer rule's TEST and 1.0 again.
		mgr.appendToLog("nested", "outer");
		new Util().ruleInit(profile, engine, "Other.bsi", "Other", "OTHER", "2.1");
		mgr.appendToLog("nested", "inner again");
		new Util().ruleEnd();
		// Adding the alias again with an archiver keeps the content already written, as the
		// combined text shows.
		mgr.addLog("nested", log, new FileArchiverStandard(), false);
		mgr.addLog("empty", new File(logFolder, "Empty.log"), false, true);
		File combined = new File(logFolder, "Combined.log");
		// nested is listed twice and its content appears twice. The empty log adds neither text
		// nor a separator.
		mgr.combineLogs(new String[] { "nested", "empty", "nested" }, combined, false, "--\n");
		String expected = "2.0   |OTHER:1|inner\n1.0   |TEST:1|outer\n2.1   |OTHER:1|inner again\n";
		assertEquals(expected + "--\n" + expected, FileUtils.readFileToString(combined, "UTF-8").replace("\r", ""));
	}
}
