/*
 * Checks two behaviours against rows inserted with the shared id() and sql() helpers from
 * SuiteDataTest. First, a matter invoice token replacer shows a caller-set placeholder when the
 * stored amount is empty. Second, the status/close-date sync writes today's close date when a
 * matter with no status moves from an excluded type to another type while closed.
 */
package com.ixtenor.techserv.tsutil.suite;

import static com.ixtenor.techserv.tsutil.suite.SuiteDataTest.id;
import static com.ixtenor.techserv.tsutil.suite.SuiteDataTest.sql;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.db.DbBase;

/** The matter invoice token replacer on a stored record, and the matter status/close date sync. */
public class MatterTokenReplacersAndSyncTest extends RuleTestCase {

	@Before
	public void start() throws Exception {
		startRule();
	}

	@Test
	public void showsCustomPlaceholderForEmptyMatterInvoiceAmount() throws Exception {
		int inv = id(), mi = id();
		sql("insert into Invoice(invoice_id, billingEntityInvoiceNumber) values (?, ?)", inv, "N1");
		sql("insert into MatterInvoice(matterInvoiceNumber_id, invoice_id) values (?, ?)", mi, inv);
		MatterInvoiceTokenReplacer tr = new MatterInvoiceTokenReplacer(mi);
		// The MatterInvoice row is inserted without matterInvoiceAmount, so the token has no value
		// and this placeholder is expected in its place.
		tr.setNoValueString("n/a");
		assertEquals("n/a", tr.replaceTokens("@MatterInvoiceAmount@"));
	}

	@Test
	public void closesMatterMovedToIncludedTypeFromBlankStatus() throws Exception {
		int matter = id();
		sql("insert into Matter(matterNumber_id, matter_cd) values (?, ?)", matter, "Old");
		Matter old = new Matter();
		old.setMatterNumber_id(matter);
		old.setMatter_cd("Old");
		Matter moved = new Matter();
		moved.setMatterNumber_id(matter);
		moved.setMatter_cd("Lit");
		moved.setMatterStatus_cd("Closed");
		MatterStatusCloseDateSync sync = new MatterStatusCloseDateSync();
		// Type transitions are on and the old type "Old" is excluded, so the move to "Lit" with
		// status Closed is expected to be handled; the close date is then read back from the
		// database, not from the object.
		sync.setHandleAllTransitions();
		sync.setHandleMatterTypeTransition(true);
		sync.setExcludedMatterTypes("Old");
		assertTrue(sync.processMatter(old, moved, false));
		assertEquals(Dates.today(), DbBase.retrieveObjectById(Matter.class, matter, "closeDate").getCloseDate());
	}
}
