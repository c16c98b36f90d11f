/*
 * Covers calendar events, the token replacers that read stored records, and the matter
 * status/close-date sync, using the id() and sql() helpers from SuiteDataTest. Each test inserts
 * its own rows and puts a per-test tag into text columns, so assertions match only values written
 * in this run. The sync test makes three processMatter calls on one matter in sequence, and each
 * depends on the database state left by the call before it.
 */
package com.ixtenor.techserv.tsutil.suite;

import static com.ixtenor.techserv.tsutil.suite.SuiteDataTest.id;
import static com.ixtenor.techserv.tsutil.suite.SuiteDataTest.sql;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import com.ixtenor.dataclasses.calendar.Calendar;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

/** Jobs 9, 11 and 16: calendar events, token replacers on records, matter status/close date sync. */
public class SuiteRecordsTest extends RuleTestCase {

	private String tag;

	@Before
	public void start() throws Exception {
		startRule();
		tag = "R" + System.nanoTime();
	}

	@Test
	public void createsCopiesAndInvitesToCalendarEvents() throws Exception {
		int matter = id();
		// Invitees are passed as user id strings and read back as integers; the ids are compared
		// as sets, so their order does not matter.
		Calendar ev = CalendarEventUtil.createCalendarEvent(matter, "Hearing", "Court", tag, Dates.today(), Dates.today(),
				new String[] { "11", "12" });
		assertEquals(new HashSet<Integer>(Arrays.asList(11, 12)),
				new HashSet<Integer>(CalendarEventUtil.retrieveCalendarEventInviteeUserIds(ev.getCalendarEvent_id())));
		// The copy is expected to get a new event id but keep the original description.
		Calendar copy = CalendarEventUtil.copyCalendarEvent(ev, Dates.today(), Dates.today(), null, null);
		assertNotEquals(ev.getCalendarEvent_id(), copy.getCalendarEvent_id());
		assertEquals(tag, copy.getEventDescription());
		// Adding 12 returns the list of ids actually added; adding 12 again one by one must not
		// create a second invitee, so the count stays at 1.
		assertEquals(Arrays.asList(12), CalendarEventUtil.addCalendarEventInvitees(copy.getCalendarEvent_id(), Arrays.asList(12)));
		CalendarEventUtil.addCalendarEventInvitee(copy.getCalendarEvent_id(), 12);
		assertEquals(1, CalendarEventUtil.retrieveCalendarEventInviteeUserIds(copy.getCalendarEvent_id()).size());
	}

	@Test
	public void fillsTemplatesFromRecords() throws Exception {
		int matter = id(), inv = id(), mi = id(), det = id(), mp = id(), ev = id(), user = id(), budget = id();
		sql("insert into Matter(matterNumber_id, matterNumber, matterName, matter_cd) values (?, ?, ?, ?)", matter, tag, "Name", "Lit");
		sql("insert into Invoice(invoice_id, billingEntityInvoiceNumber, currency_cd) values (?, ?, ?)", inv, tag, "USD");
		sql("insert into MatterInvoice(matterInvoiceNumber_id, invoice_id, matterNumber_id, matterInvoiceAmount) values (?, ?, ?, ?)", mi, inv, matter, 12.5);
		sql("insert into InvoiceDetail(invoiceDetail_id, matterInvoiceNumber_id, invoice_id, hoursOrUnits) values (?, ?, ?, ?)", det, mi, inv, 3);
		sql("insert into MatterPlayer(matterPlayer_id, matterNumber_id, role_cd) values (?, ?, ?)", mp, matter, tag);
		sql("insert into CalendarEvent(calendarEvent_id, matterNumber_id, eventDescription) values (?, ?, ?)", ev, matter, tag);
		sql("insert into Users(user_id, loginName) values (?, ?)", user, tag);
		sql("insert into MatterBudget(matterBudget_id, matterNumber_id, budgetAmount, enteredBy_id) values (?, ?, ?, ?)", budget, matter, 99, user);

		assertEquals(tag, fill(new MatterTokenReplacer(matter), "@MatterNumber@"));
		assertEquals(tag, fill(new InvoiceTokenReplacer(inv), "@InvoiceNumber@"));
		// Amounts are formatted with two decimals, so 12.5 ends in "12.50"; any leading currency
		// text is left unchecked.
		assertTrue(fill(new MatterInvoiceTokenReplacer(mi), "@MatterInvoiceAmount@").endsWith("12.50"));
		// Only the leading 3 is checked, so the decimal format used for hours can vary.
		assertTrue(fill(new InvoiceDetailTokenReplacer(det), "@HoursOrUnits@").startsWith("3"));
		assertEquals(tag, fill(new MatterPlayerTokenReplacer(mp), "@PlayerRole@"));
		assertEquals(tag, fill(new CalendarEventTokenReplacer(ev), "@EventDescription@"));
		assertEquals(tag, fill(new UserTokenReplacer(user), "@LoginName@"));
		assertTrue(fill(new MatterBudgetTokenReplacer(budget), "@BudgetAmount@").endsWith("99.00"));
		// BudgetEnteredBy turns enteredBy_id into that user's login name, which here is the tag.
		assertEquals(tag, fill(new MatterBudgetTokenReplacer(budget), "@BudgetEnteredBy@"));
	}

	/**
	 * Accepts any replacer type, so every assertion above reads the same way.
	 */
	private static String fill(BaseTokenReplacer tr, String template) throws Exception {
		return tr.replaceTokens(template);
	}

	@Test
	public void keepsMatterStatusAndCloseDateInStep() throws Exception {
		int matter = id();
		sql("insert into Matter(matterNumber_id, matterNumber, matter_cd, matterStatus_cd) values (?, ?, ?, ?)", matter, tag, "Lit", "Active");
		// The old object keeps the stored status Active, while the second read is changed to
		// Closed.
		Matter old = DbBase.retrieveObjectById(Matter.class, matter, "matterStatus_cd");
		Matter closed = DbBase.retrieveObjectById(Matter.class, matter, "matterStatus_cd");
		closed.setMatterStatus_cd("Closed");
		MatterStatusCloseDateSync sync = new MatterStatusCloseDateSync();
		sync.setHandleAllTransitions();
		// Moving from Active to Closed is expected to be handled and to store today's close date.
		assertTrue(sync.processMatter(old, closed, false));
		Matter saved = DbBase.retrieveObjectById(Matter.class, matter, "closeDate");
		assertEquals(Dates.today(), saved.getCloseDate());

		// Clearing the close date on a fresh read is expected to reopen the matter: the stored
		// status goes back to Active and the close date stays null.
		Matter reopened = DbBase.retrieveObjectById(Matter.class, matter, "closeDate");
		reopened.setCloseDate(null);
		assertTrue(sync.processMatter(saved, reopened, false));
		saved = DbBase.retrieveObjectById(Matter.class, matter, "closeDate");
		assertEquals("Active", saved.getMatterStatus_cd());
		assertNull(saved.getCloseDate());

		// Once the type Lit is excluded, closing the same matter again is expected to be skipped,
		// and processMatter returns false.
		sync.setExcludedMatterTypes("Lit");
		reopened.setMatterStatus_cd("Closed");
		assertFalse(sync.processMatter(saved, reopened, false));
	}
}
