/*
 * Tests the rule environment read through SuiteUtil and the invoice-audit helpers on IarUtil. The
 * first test drives the base class's engine: it sets the original and new items and the update and
 * delete flags, then checks input and custom parameters, a system setting, link building, and
 * currency parsing and formatting. The second test starts a separate rules engine and checks that
 * only string validation errors reach it. The third runs a script rule through an invoice import,
 * so IarUtil works with that import's parameters and message list.
 */
package com.ixtenor.techserv.tsutil.suite;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ixtenor.common.RulesEngine;
import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.bsicommon.AuditRuleProfile;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.LedesInvoiceDetail;
import com.ixtenor.datalogic.invoice.ebilling.GenericInvoiceImport;
import com.ixtenor.techserv.tsutil.IarUtil;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.InvocationMode;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.scripting.ParameterCollection;

/** Jobs 13 and 14: the rule's environment (SuiteUtil) and the invoice-audit rule helpers (IarUtil). */
public class SuiteEnvironmentTest extends RuleTestCase {

	@Test
	public void readsTheRulesEnvironment() throws Exception {
		Invoice before = new Invoice(), after = new Invoice();
		startRule("Region", "West");
		engine.setOriginalItem(before);
		engine.setNewItem(after);
		engine.setUpdate(true);
		assertEquals(InvocationMode.Update, SuiteUtil.getInvocationMode());
		assertFalse(SuiteUtil.isInsert());
		assertSame(before, SuiteUtil.getOriginalItem());
		assertSame(after, SuiteUtil.getNewItem());
		// Delete is set after update; only isDelete is checked afterwards.
		engine.setDelete(true);
		assertTrue(SuiteUtil.isDelete());
		assertEquals("TestRule", SuiteUtil.getRuleName());

		// Input parameters are stored as objects but read back as strings: the integer 42 comes
		// back as "42", and a missing key gives an empty string.
		SuiteUtil.getLogicCreator().getInputParameters().put("invoice_id", 42);
		// A user field value is found under the key saveInfo$UserField$<id>$userFieldValue, here
		// with id 77.
		SuiteUtil.getLogicCreator().getInputParameters().put("saveInfo$UserField$77$userFieldValue", "Blue");
		assertEquals("42", SuiteUtil.getInputParameter("invoice_id"));
		assertEquals("", SuiteUtil.getInputParameter("none"));
		assertEquals("Blue", SuiteUtil.getUserFieldValueFromInputParameters(77));

		// putCustomParam returns the previous value: null on the first put, "red" when it is
		// overwritten with null. The key still exists afterwards even though its value is null.
		assertNull(SuiteUtil.putCustomParam("colour", "red"));
		assertEquals("red", SuiteUtil.putCustomParam("colour", null));
		assertTrue(SuiteUtil.customParamExists("colour"));
		assertNull(SuiteUtil.getCustomParam("colour"));

		String setting = "Setting" + System.nanoTime();
		// The key is the nano clock modulo 10^9, so it fits an int and differs between runs.
		assertEquals(1, Sql.update("insert into SystemSetting(SystemSetting_ID, SettingName, SettingValue) values (?, ?, ?)",
				new Object[] { (int) (System.nanoTime() % 1000000000), setting, "on" }));
		assertEquals("on", SuiteUtil.getSuiteSystemSetting(setting));

		SuiteUtil.setApplicationBaseUrl("http://127.0.0.1:1/suite");
		// The invoice link with true is expected to be an HTML anchor under the base URL
		// containing the id; the matter link with false is expected to be a bare URL under
		// /servlet/.
		assertTrue(SuiteUtil.formatInvoiceLink(42, true).matches("<a href='http://127.0.0.1:1/suite/\\S*42\\S*'.*>Click Here To Open Invoice</a>"));
		assertTrue(SuiteUtil.formatMatterLink(7, false).startsWith("http://127.0.0.1:1/suite/servlet/"));

		UserData ud = Util.getUserData();
		// With no base currency set, parsing an empty string gives null.
		ud.getCurrencyInfo().setBaseCurrency(null);
		assertNull(SuiteUtil.parseCurrency(""));
		ud.getCurrencyInfo().setBaseCurrency("Euro - EUR");
		ud.getCurrencyInfo().setCurrencySpecifier("\u20ac");
		assertEquals("EUR", SuiteUtil.getBaseCurrencyISOCode());
		// The text is split on the hyphen, and the space before it stays in the name part: "US
		// Dollar - USD" gives "US Dollar " and "USD".
		assertArrayEquals(new String[] { "US Dollar ", "USD" }, SuiteUtil.parseCurrency("US Dollar - USD"));
		// The base currency check ignores case.
		assertTrue(SuiteUtil.isBaseCurrency("euro - eur"));
		// Formatting uses the currency specifier, thousands grouping and two decimals: 1234.5
		// becomes €1,234.50.
		assertEquals("\u20ac1,234.50", SuiteUtil.formatBaseCurrencyValue(new BigDecimal("1234.5")));
	}

	@Test
	public void validationRuleAddsOnlyItsErrors() throws Exception {
		AuditRuleProfile check = new AuditRuleProfile();
		check.setName("Check");
		// After ruleInit on this separate engine, errors added through SuiteUtil are expected in
		// audit.getErrors().
		RulesEngine audit = RulesEngine.create(check, new UserData());
		new Util().ruleInit(check, audit, "Check.bsi", "Check", "TEST", "1.0");
		// Passing an empty list adds nothing, so the only error recorded is the string message.
		SuiteUtil.addValidationError(new ArrayList<String>());
		SuiteUtil.addValidationError("No matter");
		assertEquals(Arrays.asList("No matter"), audit.getErrors());
	}

	@Test
	public void runsAnInvoiceAuditRuleDuringImport() throws Exception {
		LedesInvoiceDetail fee = new LedesInvoiceDetail();
		fee.setCostType_cd("fee");
		fee.setLineItemAmount(new BigDecimal("100"));
		fee.setOriginalAmount(new BigDecimal("100"));
		LedesInvoiceDetail adj = new LedesInvoiceDetail();
		adj.setCostType_cd("EXPENSE");
		adj.setLineItemAmount(new BigDecimal("-50"));
		adj.setDiscountamt(new BigDecimal("-50"));
		LedesInvoiceDetail l98 = new LedesInvoiceDetail();
		l98.setCostType_cd("Fee");
		l98.setIsLedes98bImport("T");
		l98.setDetailtype("if");
		List<String> messages = new ArrayList<String>();
		// The script calls iarRuleInit before any IarUtil query and iarRuleEnd at the end. It
		// returns the success flag read before any error, then the final status, then the four
		// line-type checks joined by commas.
		String rule = "import com.ixtenor.techserv.tsutil.IarUtil;\n"
				+ "iar = new IarUtil();\n"
				+ "iar.iarRuleInit(parameters, dbInfo, messageList, \"Audit.bsi\", \"Audit\", \"AUD\", \"1.0\");\n"
				+ "kinds = IarUtil.isDetailLevelFeeLineItem(fee) + \",\" + IarUtil.isInvoiceLevelExpenseAdjustment(adj) + \",\"\n"
				+ "  + IarUtil.isDetailLevelExpenseLineItem(adj) + \",\" + IarUtil.isInvoiceLevelFeeAdjustment(l98);\n"
				+ "ok = IarUtil.isStatusSuccess();\n"
				+ "IarUtil.addInvoiceHeaderError(\"No matter\");\n"
				+ "IarUtil.addInvoiceDetailError(17, 4, \"Rate too high\");\n"
				+ "status = IarUtil.getStatus();\n"
				+ "iar.iarRuleEnd();\n"
				+ "return ok + \"/\" + status + \"/\" + kinds;";
		// The three detail lines are passed in as the script variables fee, adj and l98; messages
		// is the list where the rule's errors are expected to end up.
		Object result = new GenericInvoiceImport().runAuditRule(rule, new ParameterCollection(), new DatabaseInfo(), messages,
				"fee", fee, "adj", adj, "l98", l98);
		// The success flag was read before any error was added, so it is true, and the two errors
		// then make the status STATUS_FAILURE. Lowercase "fee" counts as a detail fee line. The
		// negative expense with a discount counts as an invoice-level adjustment, not a detail
		// expense line. The LEDES98b line with detail type "if" counts as an invoice-level fee
		// adjustment.
		assertEquals("true/" + IarUtil.STATUS_FAILURE + "/true,true,false,true", result);
		// A header error is stored as its bare text; a detail error is the first number, "|| Line
		// item", the second number, a colon and the text.
		assertEquals("[No matter, 17|| Line item 4: Rate too high]", messages.toString());
	}
}
