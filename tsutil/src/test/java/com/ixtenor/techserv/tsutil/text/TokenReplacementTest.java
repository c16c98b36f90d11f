/*
 * Tests the text substitution layer. This covers token registration and case-insensitive matching
 * in BaseTokenReplacer, width handling in SubstitutionToken, the date, statistics and helper
 * replacers, messages loaded from properties, and numbered list formatting. Tokens are written
 * @Name@ unless the delimiters are changed. Only the message test writes a properties file and
 * calls startRule().
 */
package com.ixtenor.techserv.tsutil.text;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.BaseMessageMgr;
import com.ixtenor.techserv.tsutil.BaseStatistics;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.RuleTestCase;

public class TokenReplacementTest extends RuleTestCase {

	@Test
	public void registeredTokensAreFilledAndUnknownValuesRejected() throws Exception {
		BaseTokenReplacer<SubstitutionToken> tr = new BaseTokenReplacer<SubstitutionToken>(new String[] {"Name", "Amount"});
		tr.putStringValue("Name", "Smith");
		tr.putIntegerValue("Amount", 42);
		// Token names match regardless of case, so @amount@ is filled from the value put under
		// Amount.
		assertEquals("Dear Smith, 42 due", tr.replaceTokens("Dear @Name@, @amount@ due"));
		try {
			// Putting a value under a name that was never registered must throw.
			tr.putStringValue("Other", "x");
			fail("a value for an unregistered token was accepted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void substitutionTokensPadAndTruncateToTheirWidth() throws Exception {
		BaseTokenReplacer<SubstitutionToken> tr = new BaseTokenReplacer<SubstitutionToken>();
		tr.registerToken(new SubstitutionToken("Left", 6, Text.Justify.Left));
		tr.registerToken(new SubstitutionToken("Right", 6, Text.Justify.Right));
		// A negative width truncates to its absolute size without padding, so "abcdef" with -3
		// gives "abc". Positive widths pad "ab" to six characters, on the right for Left and on
		// the left for Right.
		tr.registerToken(new SubstitutionToken("Cut", -3, Text.Justify.Left));
		tr.putStringValue("Left", "ab");
		tr.putStringValue("Right", "ab");
		tr.putStringValue("Cut", "abcdef");
		assertEquals("[ab    |    ab|abc]", tr.replaceTokens("[@Left@|@Right@|@Cut@]"));
	}

	@Test
	public void aTokenFollowsDelimitersChangedAfterUse() throws Exception {
		SubstitutionToken token = new SubstitutionToken("Name");
		// Only the token's own name is replaced; @x@ stays as written.
		assertEquals("Hi Ann, @x@", token.doSubstitutions("Hi @Name@, @x@", "Ann"));
		// Delimiters changed after a substitution take effect on the next call.
		token.setPrefixDelimiter("<~");
		token.setSuffixDelimiter("~>");
		assertEquals("Hi Bob", token.doSubstitutions("Hi <~Name~>", "Bob"));
	}

	@Test
	public void dateTimeTokensUseTheGivenTimeAndTheRunDate() throws Exception {
		DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
		tr.setDateFormat("yyyy-MM-dd");
		Date when = Dates.createDate(2024, 1, 29);
		// createDate takes a zero-based month, so (2024, 1, 29) is 29 February. The run time is 15
		// hours later on the same date, so with this date-only format @Today@ and @RunDate@ both
		// give 2024-02-29.
		tr.setRunDateTimeValue(new Date(when.getTime() + 15 * Dates.msPerHour));
		assertEquals("2024-02-29 2024-02-29", tr.replaceTokens("@Today@ @RunDate@", when));
	}

	@Test
	public void anAliasOfAHelperTokenTakesTheHelpersValue() throws Exception {
		DateTimeTokenReplacer dates = new DateTimeTokenReplacer();
		dates.setDateFormat("yyyy-MM-dd");
		dates.setDateTimeValue(Dates.createDate(2024, 1, 29));
		BaseTokenReplacer<SubstitutionToken> tr = new BaseTokenReplacer<SubstitutionToken>(new String[] {"Invoice"});
		tr.registerHelper(dates);
		// The alias InvDate stands for the helper's Date token, so both print the helper's date
		// next to the replacer's own Invoice value.
		tr.registerAlias("Date", "InvDate");
		tr.putIntegerValue("Invoice", 42);
		assertEquals("42 2024-02-29 2024-02-29", tr.replaceTokens("@Invoice@ @Date@ @InvDate@"));
	}

	@Test
	public void statisticsTokensCarryTheCounts() throws Exception {
		BaseStatistics stats = new BaseStatistics();
		stats.incSuccessCount();
		stats.incSuccessCount();
		stats.incFailureCount();
		// Two successes and one failure fill the two count tokens.
		assertEquals("2 ok, 1 failed", new StatisticsTokenReplacer(stats).replaceTokens("@SuccessCount@ ok, @FailureCount@ failed"));
	}

	@Test
	public void messagesComeFromPropertiesWithTokensFilled() throws Exception {
		// The properties file is written first, then the rule is started and the defaults are
		// loaded, so the Welcome key can be found.
		writeProperties(Collections.singletonMap("Welcome", "Hello @Name@"));
		startRule();
		BaseConfigurationMgr config = new BaseConfigurationMgr() {
		};
		config.loadDefaultProperties();
		// Thread.State only fills the type parameter; the key list names Welcome.
		BaseMessageMgr<Thread.State> messages = new BaseMessageMgr<Thread.State>(config, new String[] {"Welcome"});
		BaseTokenReplacer<SubstitutionToken> tr = new BaseTokenReplacer<SubstitutionToken>(new String[] {"Name"});
		tr.putStringValue("Name", "Ann");
		assertEquals("Hello Ann", messages.message("Welcome", tr));
	}

	@Test
	public void numberedListsUseTheNumberFormatSet() throws Exception {
		ListFormatter lf = new ListFormatter();
		lf.setStyle(ListFormatter.ListStyle.NUMBERED);
		// The number format supplies the text after each number, and the quotes keep ") " literal.
		// Items are joined with ". ", so a and b give "1) a. 2) b".
		lf.setNumberFormat(new java.text.DecimalFormat("0') '"));
		assertEquals("1) a. 2) b", lf.format(java.util.Arrays.asList("a", "b")));
		// The string overload builds the same kind of format from a pattern.
		lf.setNumberFormat("0': '");
		assertEquals("1: a. 2: b", lf.format(java.util.Arrays.asList("a", "b")));
		// A null item prints as empty text with no number and does not advance the count, but its
		// separator stays: a, null, b gives "1: a. . 2: b".
		assertEquals("1: a. . 2: b", lf.format(java.util.Arrays.asList("a", null, "b")));
	}
}
