/*
 * Runs a rule with different _lo log options and reads TestRule.log from the log folder
 * afterwards. It checks that ruleLogging is what makes the file appear, that an info exception is
 * left out when info is not among the options, and how objects and dates print.
 */
package com.ixtenor.techserv.tsutil;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.techserv.tsutil.error.RuleInfo;

public class RuleLogTest extends RuleTestCase {

	@Test
	public void theLogOptionsParameterSendsMessagesToTheRuleLogFile() throws Exception {
		// ruleLogging turns the file on, and debug lets the debug message through.
		startRule("_lo", "ruleLogging,debug");
		Log.info("first message");
		Log.debug("second message");
		new Util().ruleEnd();
		String log = FileUtils.readFileToString(new File(logFolder, "TestRule.log"));
		// The line shows TEST:1, the version 1.0 and INFO before the message.
		assertTrue(log, log.matches("(?s).*TEST:1 1\\.0 INFO .*first message.*"));
		assertTrue(log, log.contains("second message"));
	}

	@Test
	public void withoutRuleLoggingNoRuleLogFileIsWritten() throws Exception {
		startRule("_lo", "debug");
		Log.info("message");
		new Util().ruleEnd();
		// Without ruleLogging no file is written, even with debug on.
		assertFalse(new File(logFolder, "TestRule.log").exists());
	}

	@Test
	public void anInfoExceptionIsDroppedWhileInfoLoggingIsOff() throws Exception {
		startRule("_lo", "ruleLogging");
		// A RuleInfo passed as an exception is left out when the options do not include info.
		Log.exception(new RuleInfo("nothing to do"));
		Log.error("done");
		new Util().ruleEnd();
		String log = FileUtils.readFileToString(new File(logFolder, "TestRule.log"));
		assertFalse(log, log.contains("nothing to do"));
	}

	@Test
	public void loggedObjectsShowTheirDataClassAndTheGmtTime() throws Exception {
		startRule("_lo", "ruleLogging,trace");
		Matter matter = new Matter();
		matter.setMatterNumber_id(7);
		Log.trace("matter", matter);
		// Date(0) prints in GMT with milliseconds.
		Log.trace("when", new java.util.Date(0));
		new Util().ruleEnd();
		String log = FileUtils.readFileToString(new File(logFolder, "TestRule.log"));
		assertTrue(log, log.contains("matter [Matter{id=7}]"));
		assertTrue(log, log.contains("when [1970-01-01 00:00:00.000 GMT]"));
	}
}
