/*
 * Follows a rule from startRule to ruleEnd. Parameters and properties are read through a
 * BaseConfigurationMgr subclass with one required property. Cached values are checked against
 * bounds and choices, and setters change them. A missing required property becomes a collected
 * configuration error. The tests also check that temporary files are deleted at ruleEnd and that a
 * rule is blocked from starting itself again.
 */
package com.ixtenor.techserv.tsutil;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;

public class RuleLifecycleTest extends RuleTestCase {

	static class Config extends BaseConfigurationMgr {
		@Required
		public static final String limitProperty = "Limit";

		Config() throws Exception {
			super();
		}
	}

	enum Scope {
		MATTER_OPEN, MATTER_CLOSED, MATTER
	}

	@Test
	public void settingsComeFromParametersAndThePropertiesFile() throws Exception {
		// A LinkedHashMap keeps the lines of the file in insertion order.
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("Limit", "12");
		props.put("Rate", "1.25");
		props.put("Enabled", "true");
		// Mode holds a value outside the choices tried below, and Format is left empty.
		props.put("Mode", "bogus");
		props.put("Format", "");
		// Two keys that differ only by brackets, for the literal pattern match below.
		props.put("Fee(USD)", "5");
		props.put("FeeUSD", "6");
		writeProperties(props);
		RuleContext rc = startRule("Greeting", "Hello", "Count", "3");
		assertSame(rc, Util.getRuleContext());
		assertEquals("TestRule", Util.getRuleName());

		Config config = new Config();
		// Parameters come from the engine's values and properties from the rule's properties file.
		// validate then checks the required ones.
		config.loadParameters(profile, engine, false);
		config.loadDefaultProperties();
		config.validate();
		assertEquals("Hello", config.getStringParameter("Greeting"));
		assertEquals(Integer.valueOf(3), config.getIntegerParameter("Count"));
		assertEquals(Integer.valueOf(12), config.getIntegerProperty("Limit"));
		assertEquals(new BigDecimal("1.25"), config.getDecimalProperty("Rate"));
		assertEquals(Boolean.TRUE, config.getBooleanProperty("Enabled"));
		// An absent property gives null rather than an error.
		assertNull(config.getBooleanProperty("Unset"));
		assertNull(config.propMgr().getYesNoProperty("Missing"));
		// The pattern is literal and matched without regard to case, so it finds Fee(USD) but not
		// FeeUSD, and its brackets form no group.
		assertEquals("[Fee(USD)]", config.getPropertyNamesByPattern(Pattern.compile("fee(usd)", Pattern.LITERAL)).toString());
		// Asked twice, so a refused value is refused again rather than served from a cache.
		for (int i = 0; i < 2; i++) {
			try {
				config.propMgr().getStringProperty("Mode", new String[] {"full", "delta"});
				fail("an invalid value was accepted");
			} catch (RuleConfigurationError expected) {
			}
		}
		// an optional choice left empty has no value
		assertNull(config.propMgr().getStringProperty("Format", new String[] {"csv", "xml"}));
		try {
			// Limit was already read as 12, so asking again with a maximum of 10 must fail.
			config.getIntegerProperty("Limit", 1, 10);
			fail("a cached value was not checked against its bounds");
		} catch (RuleConfigurationError expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("less than or equal to 10"));
		}
	}

	@Test
	public void changedBoundedAndLenientSettingsAreReadRight() throws Exception {
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("Limit", "12");
		props.put("Rate", "1.25");
		props.put("Scope", "matter");
		writeProperties(props);
		startRule("Greeting", "Hello");
		Config config = new Config();
		config.loadParameters(profile, engine, false);
		config.loadDefaultProperties();
		config.validate();
		assertEquals("Hello", config.getStringParameter("Greeting"));
		// The value set replaces the one loaded from the engine.
		config.paramMgr().setParameterValue("Greeting", "Hi");
		assertEquals("Hi", config.getStringParameter("Greeting"));
		assertEquals(new BigDecimal("1.25"), config.getDecimalProperty("Rate"));
		try {
			// The rate of 1.25 lies above the upper bound of one.
			config.propMgr().getDecimalProperty("Rate", BigDecimal.ZERO, BigDecimal.ONE);
			fail("a cached number was not checked against its bounds");
		} catch (RuleConfigurationError expected) {
		}
		// setProperty returns the previous value.
		assertEquals("12", config.propMgr().setProperty("Limit", "13"));
		config.propMgr().setRuleAdministratorEmailToAddress(Collections.singleton("admin@example.com"));
		// Only the key Limit matches, now with 13, and Rate is left out.
		assertEquals("{Limit=13}", config.getPropertiesByPattern(Pattern.compile("Limit")).toString());
		// With true as the last argument, the lower-case matter in the file resolves to MATTER.
		assertEquals(Scope.MATTER, config.getEnumProperty("Scope", Scope.class, true));
	}

	@Test
	public void aMissingRequiredSettingIsACollectedConfigurationError() throws Exception {
		startRule("Greeting", "Hello");
		Config config = new Config();
		config.loadParameters(profile, engine, false);
		config.loadDefaultProperties();
		try {
			// No properties file was written, so Limit is missing.
			config.validate();
			fail("validate() passed without the required property");
		} catch (RuleErrorList e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Limit"));
		}
		// The error is also recorded on the rule, not only thrown.
		assertTrue(Util.hasRuleConfigurationErrors());
		assertTrue(Util.getRuleConfigurationErrors().getUniqueMessages().toString().contains("Limit"));
	}

	@Test
	public void ruleEndClosesTheContextAndDeletesItsTemporaryFiles() throws Exception {
		RuleContext rc = startRule();
		File tmp = temp.newFile("work.tmp");
		// Files registered here are deleted when the rule ends.
		Util.addTemporaryFile(tmp);
		new Util().ruleEnd();
		assertFalse(tmp.exists());
		// After ruleEnd the current context is no longer the one startRule returned.
		assertNotSame(rc, RuleContext.getCurrent());
	}

	@Test
	public void aBlockedRecursionKeepsTheOuterRulesCustomParameter() throws Exception {
		startRule();
		try {
			// Starting TestRule again inside itself must throw.
			new Util().ruleInit(profile, engine, "TestRule.bsi", "TestRule", "TEST", "1.0");
			fail("the recursion was not blocked");
		} catch (com.ixtenor.techserv.tsutil.error.RecursiveInvocationBlocked expected) {
		}
		new Util().ruleEnd();
		// After the blocked start has been ended, the outer rule's ignoreTabReadOnly value still
		// reads true.
		assertEquals("true", Util.getCustomParam("ignoreTabReadOnly"));
	}
}
