/*
 * Configures ObjectLogger through ObjectLogger.properties in the config folder and checks the text
 * it builds for an object. Each configured field shows as name=value, a null as (null), and an
 * unknown field as a marker. Collections are logged into the rule log when LogCollections is on.
 * Each test clears the static cache first so that only its own file is read.
 */
package com.ixtenor.techserv.tsutil;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.dataclasses.peopleentity.Company;
import com.ixtenor.dataclasses.peopleentity.Person;

public class ObjectLoggerTest extends RuleTestCase {

	private static Person person(String first, String middle) {
		Person p = new Person();
		p.setFirstName(first);
		p.setMiddleName(middle);
		return p;
	}

	@Test
	public void eachObjectShowsItsOwnFieldsAndCollectionsAreLoggedWhenSet() throws Exception {
		FileUtils.writeStringToFile(new File(configFolder, "ObjectLogger.properties"),
				"Person.EnableLogger=true\nPerson.FieldsToLog=firstName,middleName,nickName\nLogCollections=true\n", "UTF-8");
		// the loggers are read once per server; this test's config folder stands for the server's
		ObjectLogger.loggerMap = null;
		// The modification time is cleared as well, so a matching timestamp cannot keep an earlier
		// test's loggers.
		ObjectLogger.propertiesFile = null;
		ObjectLogger.propertiesFileModificationTime = null;
		// ruleLogging makes the rule write TestRule.log, which the collection check reads.
		startRule("_lo", "ruleLogging,debug");
		Person ann = person("Ann", null), bo = person("Bo", "Lee");
		// Fields follow the order of FieldsToLog and are joined by the separator given.
		assertEquals("firstName=\"Ann\"|middleName=(null)|nickName=<<Unrecognized person Field>>", ObjectLogger.getLogString(ann, "|"));
		assertEquals("firstName=\"Bo\"|middleName=\"Lee\"|nickName=<<Unrecognized person Field>>", ObjectLogger.getLogString(bo, "|"));
		ObjectLogger.logObject("LIST", Arrays.asList(bo));
		new Util().ruleEnd();
		String log = FileUtils.readFileToString(new File(logFolder, "TestRule.log"), "UTF-8");
		// The collection's type and size come before its elements.
		assertTrue(log, log.contains("LIST|CollectionLogger|ArrayList[1]={Person(firstName=\"Bo\"|middleName=\"Lee\"|"));
	}

	@Test
	public void aLoggerWithoutFieldsToLogGivesAnEmptyString() throws Exception {
		// The logger is enabled but lists no fields.
		FileUtils.writeStringToFile(new File(configFolder, "ObjectLogger.properties"), "Company.EnableLogger=true\n", "UTF-8");
		ObjectLogger.loggerMap = null;
		ObjectLogger.propertiesFile = null;
		ObjectLogger.propertiesFileModificationTime = null;
		startRule("_lo", "ruleLogging,debug");
		assertEquals("", ObjectLogger.getLogString(new Company()));
	}
}
