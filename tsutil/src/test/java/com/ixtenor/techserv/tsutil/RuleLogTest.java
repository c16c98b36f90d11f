package com.ixtenor.techserv.tsutil;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class RuleLogTest extends RuleTestCase {

	@Test
	public void theLogOptionsParameterSendsMessagesToTheRuleLogFile() throws Exception {
		startRule("_lo", "ruleLogging,debug");
		Log.info("first message");
		Log.debug("second message");
		new Util().ruleEnd();
		String log = FileUtils.readFileToString(new File(logFolder, "TestRule.log"));
		assertTrue(log, log.matches("(?s).*TEST:1 1\\.0 INFO .*first message.*"));
		assertTrue(log, log.contains("second message"));
	}

	@Test
	public void withoutRuleLoggingNoRuleLogFileIsWritten() throws Exception {
		startRule("_lo", "debug");
		Log.info("message");
		new Util().ruleEnd();
		assertFalse(new File(logFolder, "TestRule.log").exists());
	}
}
