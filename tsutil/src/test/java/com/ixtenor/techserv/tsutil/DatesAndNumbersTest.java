/*
 * Unit tests that fix the expected results of tsutil's date, fiscal-period, conversion, formatting
 * and text-to-HTML helpers. The test methods share no fields. Two tests set the default Locale to
 * US before their locale-dependent checks, and one switches the default time zone only inside
 * try/finally.
 */
package com.ixtenor.techserv.tsutil;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.StringUtil;

public class DatesAndNumbersTest {

	@Test
	public void fiscalQuartersFollowAnOctoberFiscalYear() throws Exception {
		// The fiscal year starts in October, and the expected dates count months from zero: (2023,
		// 10, 15) is 15 November 2023. That date falls in FY2024 Q1, which runs from 1 October to
		// 31 December 2023. Q4 of FY2024 ends on 30 September 2024, and 1 June 2023 still belongs
		// to FY2023.
		FiscalPeriodCalculator calc = new FiscalPeriodCalculator(FiscalPeriodCalculator.Month.OCT);
		FiscalQuarter fq = calc.getFiscalQuarterForDate(Dates.createDate(2023, 10, 15));
		assertEquals(2024, fq.getFiscalYear());
		assertEquals(Quarter.Q1, fq.getQuarter());
		assertEquals(Dates.createDate(2023, 9, 1), calc.getFiscalQuarterStartDate(fq));
		assertEquals(Dates.createDate(2023, 11, 31), calc.getFiscalQuarterEndDate(fq));
		assertEquals(Dates.createDate(2024, 8, 30), calc.getFiscalQuarterEndDate(2024, Quarter.Q4));
		FiscalQuarter previous = calc.getPreviousFiscalQuarter(fq);
		assertEquals(2023, previous.getFiscalYear());
		assertEquals(Quarter.Q4, previous.getQuarter());
		assertEquals(Integer.valueOf(2023), calc.getFiscalYearForDate(Dates.createDate(2023, 5, 1)));
	}

	@Test
	public void calendarPeriodsParseAndAddYearsMonthsAndDays() throws Exception {
		CalendarPeriod period = CalendarPeriod.parse("10 Days, 1 Year,2 months");
		// Units may come in any order, case and spacing. From 31 January 2024, one year gives 31
		// January 2025, two months give 31 March 2025, and ten days give 10 April 2025.
		assertEquals(Dates.createDate(2025, 3, 10), period.addToDate(Dates.createDate(2024, 0, 31)));
		// A unit given twice, or an unknown unit such as weeks, makes the period invalid.
		assertFalse(CalendarPeriod.isValidCalendarPeriod("1 Year, 2 Years"));
		assertFalse(CalendarPeriod.isValidCalendarPeriod("3 Weeks"));
	}

	@Test
	public void datesSubtractSignedAmountsAndFormatTheirOwnDay() throws Exception {
		// Subtracting a negative amount moves forward: 10 March 2024 minus -3 days is 13 March.
		assertEquals(Dates.createDate(2024, 2, 13), Dates.subtract(Dates.createDate(2024, 2, 10), Calendar.DATE, -3));
		assertEquals(Dates.createDate(2024, 2, 13), Dates.subtractDays(Dates.createDate(2024, 2, 10), -3));
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			assertEquals("2024-03-01", Dates.formatDate(Dates.createDate(2024, 2, 1), "yyyy-MM-dd"));
		} finally {
			// Restoring the zone keeps the Berlin setting from leaking into later assertions and
			// tests.
			TimeZone.setDefault(zone);
		}
		// The test expects a time 15 hours past midnight to format as 00:00 of the same day.
		assertEquals("2024-03-01 00:00", Dates.formatDate(new java.util.Date(Dates.createDate(2024, 2, 1).getTime() + 15 * Dates.msPerHour), "yyyy-MM-dd HH:mm"));
	}

	@Test
	public void conversionsAndFormats() throws Exception {
		assertTrue(Convert.toBoolean("True"));
		assertTrue(Convert.yesNoToBoolean("Y"));
		// toBoolean rejects "Y", which only yesNoToBoolean reads as true.
		assertFalse(Convert.toBoolean("Y"));
		// With 2 implied places, "1234" reads as 12.34, and 12.34 converts back to "1234".
		assertEquals(new BigDecimal("12.34"), Convert.fromImpliedDecimalString("1234", 2));
		assertEquals("1234", Convert.toImpliedDecimalString(new BigDecimal("12.34"), 2));
		assertEquals(Integer.valueOf(7), Convert.toInteger(" 7 "));
		try {
			Convert.toInteger("seven");
			fail("a word was converted to an integer");
		} catch (RuleError expected) {
		}
		Locale.setDefault(Locale.US);
		// Yen has no fraction digits, so 1234.56 rounds to ¥1,235 under the US locale.
		assertEquals("¥1,235", Format.currency(new BigDecimal("1234.56"), "JPY"));
	}

	@Test
	public void groupedDecimalsPassTheRangeChecks() throws Exception {
		Locale.setDefault(Locale.US);
		assertTrue(StringUtil.isPositiveDecimal("1,234.50"));
		// Grouping commas are accepted, but 1234.50 lies beyond the 1000 bound, so the range check
		// fails.
		assertFalse(StringUtil.isValidDecimalInRange("1,234.50", null, new BigDecimal("1000"), null, null));
	}

	@Test
	public void plainTextBecomesHtmlWithItsLastBreakAndQuotedLinks() throws Exception {
		// Each carriage return becomes <br>, including the last one.
		assertEquals("a<br>b<br>", Convert.toHtmlAnchor("a\rb\r"));
		// Quotes and angle brackets are escaped. The links inside them become anchors, and the www
		// link keeps its bare text as the href.
		assertEquals("see &quot;<a href=\"http://x.com/a\">http://x.com/a</a>&quot; or &lt;<a href=\"www.y.org\">www.y.org</a>&gt;",
				Convert.toHtmlAnchor("see \"http://x.com/a\" or <www.y.org>"));
	}
}
