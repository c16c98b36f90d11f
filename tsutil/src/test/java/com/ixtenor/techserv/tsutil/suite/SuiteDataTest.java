/*
 * Exercises the invoice, matter, player, user, entity, phase, task, tab, comment and lookup-code
 * helpers against rows the tests insert themselves. Each test takes fresh keys from id() and
 * writes rows through sql(), which fails unless exactly one row changes. Both helpers are static
 * and reused by other test classes in this package. A per-test tag built from the nano clock goes
 * into text columns, so lookups by name or number match only rows written in this run. startRule()
 * from the base class is called before each test.
 */
package com.ixtenor.techserv.tsutil.suite;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.InvoiceDetail;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.dataclasses.matter.MatterPlayer;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.TextUpdateBehavior;

/** Jobs 4-7: invoices, matters and players, users/entities/phases/tabs/comments, lookup codes. */
public class SuiteDataTest extends RuleTestCase {

	/**
	 * The first id is 700000 plus three times the last five digits of the nano clock, so separate
	 * runs start from different bases; for example, nanoTime ending in 12345 gives 700000 + 37035
	 * = 737035.
	 */
	static int nextId = 700000 + (int) (System.nanoTime() % 100000) * 3;
	private String tag;

	/**
	 * Returns the current counter value and then advances it, so each call in a run yields a
	 * distinct key.
	 */
	static int id() {
		return nextId++;
	}

	/**
	 * Asserts that the statement changed exactly one row, so an insert that fails or hits nothing
	 * stops the test at its setup line.
	 */
	protected static void sql(String sql, Object... params) throws Exception {
		assertEquals(1, Sql.update(sql, params));
	}

	@Before
	public void start() throws Exception {
		startRule();
		tag = "S" + System.nanoTime();
	}

	@Test
	public void rejectsHoldsAndPostsInvoicesReturningTheUpdatedOne() throws Exception {
		int inv = id(), mi = id(), det = id(), com = id();
		sql("insert into LongComments(comments_id, comments) values (?, ?)", com, " general ");
		sql("insert into Invoice(invoice_id, invoiceStatus_cd, comments_id, billingEntityInvoiceNumber) values (?, ?, ?, ?)", inv, "Received", com, tag);
		sql("insert into MatterInvoice(matterInvoiceNumber_id, invoice_id, matterInvoiceAmount) values (?, ?, ?)", mi, inv, 10);
		sql("insert into InvoiceDetail(invoiceDetail_id, matterInvoiceNumber_id, invoice_id, amount) values (?, ?, ?, ?)", det, mi, inv, 10);

		// The invoice starts as Received and is put on hold, posted and then rejected; each call
		// is expected to return the invoice carrying its new status.
		assertEquals(InvoiceStatus.ON_HOLD.toString(), DbBase.putInvoiceOnHold(new java.util.Hashtable<String, Object>(), inv).getInvoiceStatus_cd());
		assertEquals(InvoiceStatus.POSTED.toString(), InvoiceUtil.postInvoice(inv).getInvoiceStatus_cd());
		Invoice rejected = InvoiceUtil.rejectInvoice(inv, "too dear");
		assertEquals(InvoiceStatus.REJECTED.toString(), rejected.getInvoiceStatus_cd());
		// The rejection reason is read back from the stored record, not from the object returned
		// by rejectInvoice.
		assertEquals("too dear", InvoiceUtil.retrieveInvoice(inv, new String[] { "rejectionComments" }).getRejectionComments());
		// A second invoice with no comments row checks that rejecting with a null reason still
		// sets the status to REJECTED.
		int bare = id();
		sql("insert into Invoice(invoice_id, invoiceStatus_cd) values (?, ?)", bare, "Received");
		assertEquals(InvoiceStatus.REJECTED.toString(), InvoiceUtil.rejectInvoice(bare, null).getInvoiceStatus_cd());

		assertEquals(tag, InvoiceUtil.retrieveInvoice(inv, new String[] { "billingEntityInvoiceNumber" }).getBillingEntityInvoiceNumber());
		Collection<MatterInvoice> mis = InvoiceUtil.retrieveMatterInvoicesForInvoice(inv, new String[] { "matterInvoiceNumber_id" });
		assertEquals(Integer.valueOf(mi), mis.iterator().next().getMatterInvoiceNumber_id());
		Collection<InvoiceDetail> dets = InvoiceUtil.retrieveInvoiceDetailsForInvoice(inv, new String[] { "invoiceDetail_id" });
		assertEquals(Integer.valueOf(det), dets.iterator().next().getInvoiceDetail_id());

		// Replace sets the warning to "A", and Append then adds "B" after the platform line
		// separator, so the stored text is "A", a separator, then "B".
		InvoiceUtil.updateInvoiceAuditWarning(inv, "A", TextUpdateBehavior.Replace);
		InvoiceUtil.updateInvoiceAuditWarning(inv, "B", TextUpdateBehavior.Append);
		Invoice w = DbBase.retrieveObjectById(Invoice.class, inv, "auditWarningComments");
		assertEquals("A" + System.lineSeparator() + "B", w.getAuditWarningComments().getComments());
	}

	@Test
	public void createsAndFindsMatterPlayers() throws Exception {
		int matter = id(), ent = id();
		sql("insert into Matter(matterNumber_id, matterNumber, matterName) values (?, ?, ?)", matter, tag, "Smith v Jones");
		// The display name is expected to be the matter number followed by the matter name in
		// parentheses.
		assertEquals(tag + " (Smith v Jones)", MatterUtil.retrieveMatterDisplayName(matter));
		assertEquals(tag, MatterUtil.retrieveMatterById(matter, new String[] { "matterNumber" }).getMatterNumber());

		MatterPlayer mp = PlayerUtil.createMatterPlayer(matter, ent, "Internal", "LEAD", Dates.today(), null);
		assertNotNull(mp.getMatterPlayer_id());
		assertTrue(PlayerUtil.playerExists(matter, ent, "LEAD", Dates.today()));
		// The list form includes the unknown role "X" and still finds the single LEAD player; the
		// single-role form with "X" finds none.
		assertEquals(1, PlayerUtil.retrieveMatterPlayers(matter, Arrays.asList("LEAD", "X"), true).size());
		assertEquals(0, PlayerUtil.retrieveMatterPlayers(matter, "X", false).size());
		// Creating the same matter, entity, role and date a second time must throw a RuleError
		// whose message says the player already exists.
		try {
			PlayerUtil.createMatterPlayer(matter, ent, "Internal", "LEAD", Dates.today(), null);
			fail("duplicate player");
		} catch (RuleError e) {
			assertTrue(e.getMessage().contains("already exists"));
		}
	}

	@Test
	public void readsUsersEntitiesPhasesTabsAndComments() throws Exception {
		int user = id(), ent = id(), phase = id(), task = id(), tab = id(), com = id();
		sql("insert into Users(user_id, loginName, inactive) values (?, ?, 'F')", user, tag);
		sql("insert into User_Entity(User_ID, Entity_EID) values (?, ?)", user, ent);
		sql("insert into Entity(entity_eid, name) values (?, ?)", ent, "Ann Lee");
		// The Person row reuses the entity id as its own key, and that id is what the login-name
		// lookup below is expected to return.
		sql("insert into Person(person_id, entity_eid, firstName, lastName) values (?, ?, ?, ?)", ent, ent, "Ann", "Lee");
		sql("insert into Phase(phase_id, phaseName) values (?, ?)", phase, tag);
		sql("insert into Task(task_id, phase_id, taskName) values (?, ?, ?)", task, phase, tag);
		// The tab gets parent tab 1 and a fixed guid string; isOnDemandChildTab is then expected
		// to report true for it.
		sql("insert into Tabs(tab_id, description, parentTab_id, guidString) values (?, ?, ?, ?)", tab, tag, 1, "{e91141ff-9579-4341-9bd6-cf15f0c939c3}");
		sql("insert into LongComments(comments_id, comments) values (?, ?)", com, tag);

		assertEquals(Integer.valueOf(ent), UserUtil.getPersonIdForUserLoginName(tag, true));
		assertEquals(Integer.valueOf(user), UserUtil.getUserIdForLoginName(tag));
		assertEquals(tag, UserUtil.getLoginNameForUserId(user));
		assertEquals(Arrays.asList(tag), UserUtil.getUserLoginNamesForPersonId(ent, true));
		assertEquals("Ann Lee", EntityUtil.retrieveName(ent));
		assertEquals("Ann Lee", EntityUtil.retrieveLkupEntity(ent).getName());
		assertEquals("Ann Lee", new PersonNameFormatter(ent).getFullName());
		assertEquals(tag, PhaseTaskUtil.retrievePhase(phase).getPhaseName());
		assertEquals(tag, PhaseTaskUtil.retrieveTask(task).getTaskName());
		assertEquals(tag, TabUtil.retrieveTabById(tab).getDescription());
		assertTrue(TabUtil.isOnDemandChildTab(tab));
		assertEquals(tag, CommentsUtil.retrieveComments(com));
		// A null comments id is expected to give null rather than an error.
		assertNull(CommentsUtil.retrieveComments(null));
	}

	@Test
	public void checksLookupCodes() throws Exception {
		int cat = id();
		// The attribute ties this category to the Matter field region_cd, which is how the
		// class-and-field overloads below find it.
		sql("insert into LookupCodeCategory(lookupCodeCategory_id, categoryName, attribute) values (?, ?, ?)", cat, tag, "eCounsel/1/region_cd");
		sql("insert into LookupCode(lookupCode_id, lookupCodeCategory_id, codeName, inactive) values (?, ?, ?, 'F')", id(), cat, "Open");
		sql("insert into LookupCode(lookupCode_id, lookupCodeCategory_id, codeName, inactive) values (?, ?, ?, 'F')", id(), cat, "Closed");
		assertEquals(2, LookupCodeUtil.getLookupCodeValues(tag).size());
		// Value checks ignore case, so "open" matches the stored "Open"; "Pending" is not in the
		// category.
		assertTrue(LookupCodeUtil.isValidLookupCodeValue(cat, "open"));
		assertFalse(LookupCodeUtil.isValidLookupCodeValue(cat, "Pending"));
		// For the field matterName, the same value is expected to be invalid.
		assertFalse(LookupCodeUtil.isValidLookupCodeValue(Matter.class, "matterName", 1, "Open"));
		// The field name is also matched in upper case, and the stored spelling "Closed" is
		// returned for the input "CLOSED".
		assertEquals("Closed", LookupCodeUtil.getExactLookupCodeValue(Matter.class, "REGION_CD", 1, "CLOSED"));
		assertEquals(Integer.valueOf(cat), DbBase.getLookupCodeCategoryId(Matter.class, "region_cd", 1));
	}
}
