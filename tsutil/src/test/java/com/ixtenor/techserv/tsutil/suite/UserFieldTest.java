/*
 * Tests custom field values (UserField rows), their profiles, and the on-demand record view that
 * groups the fields of one tab row by sequence. Setup inserts a tab that allows multiple records,
 * with a string profile and a number profile, and a single-record tab, with a string profile and a
 * multi-select profile, all under fresh ids. Tests write values through UserFieldUtil or
 * OnDemandRecord and read them back. They check sequencing, search criteria, copying, deletion,
 * and the guards against bad sequences and ambiguous reads. id() and sql() mirror the helpers in
 * SuiteDataTest but use their own counter.
 */
package com.ixtenor.techserv.tsutil.suite;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;

import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.error.RuleError;

/** Job 8: custom fields (userfields), their profiles, search criteria and on-demand records. */
public class UserFieldTest extends RuleTestCase {

	/**
	 * The first id is 400000 plus three times the last five digits of the nano clock; nanoTime
	 * ending in 20000 gives 460000.
	 */
	static int nextId = 400000 + (int) (System.nanoTime() % 100000) * 3;
	/**
	 * Fresh ids for each test: two tab ids, four field profile ids, and the row id that every
	 * value is stored under.
	 */
	private int multiTab, singleTab, name, amount, note, colours, row;

	static int id() {
		return nextId++;
	}

	protected static void sql(String sql, Object... params) throws Exception {
		assertEquals(1, Sql.update(sql, params));
	}

	@Before
	public void start() throws Exception {
		startRule();
		multiTab = id(); singleTab = id(); name = id(); amount = id(); note = id(); colours = id(); row = id();
		sql("insert into Tabs(tab_id, description, module_id, allowMultipleRecords) values (?, 'Parties', 1, 'T')", multiTab);
		sql("insert into Tabs(tab_id, description, module_id, allowMultipleRecords) values (?, 'Notes', 1, 'F')", singleTab);
		String ufp = "insert into UserFieldProfile(userFieldProfile_id, tab_id, module_id, description, dataType) values (?, ?, 1, ?, ?)";
		sql(ufp, name, multiTab, "Name", "String");
		sql(ufp, amount, multiTab, "Amount", "Number");
		// The description keeps its colon, because the copy check later expects the copied field
		// to take exactly this text.
		sql(ufp, note, singleTab, "Note:", "String");
		sql(ufp, colours, singleTab, "Colours", "Multi-Select");
	}

	@Test
	public void setsReadsCopiesAndDeletesUserFields() throws Exception {
		// Sequence -1 is used here for a new record, and the returned field's sequence is expected
		// to be at least 10000. Later values for the same record pass that sequence back in.
		UserField alpha = UserFieldUtil.setUserFieldValue(row, -1, name, 1, "Alpha", "test");
		assertTrue(alpha.getSequence() >= 10000);
		UserFieldUtil.setUserFieldValue(row, alpha.getSequence(), amount, 1, new BigDecimal("10"), "test");
		UserField beta = UserFieldUtil.setUserFieldValue(row, -1, name, 1, "Beta", "test");
		// An amount can be given as a BigDecimal or as an int; it is read back as a BigDecimal and
		// compared with compareTo, so the scale does not matter.
		UserFieldUtil.setUserFieldValue(row, beta.getSequence(), amount, 1, 20, "test");
		assertEquals("Alpha", UserFieldUtil.retrieveUserFieldValue(name, row, alpha.getSequence(), null));
		assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) UserFieldUtil.retrieveTypedUserFieldValue(amount, row, beta.getSequence(), null)));
		// the same value again: nothing written, the stored field comes back
		assertEquals(alpha.getUserField_id(), UserFieldUtil.setUserFieldValue(row, alpha.getSequence(), name, 1, "Alpha", "test").getUserField_id());

		// This overload takes no sequence and is used on the single-record tab; the two selections
		// are expected back as "Blue|red", joined with a bar.
		UserFieldUtil.setUserFieldValue(row, colours, 1, new String[] { "red", "Blue" }, "test");
		assertEquals("Blue|red", UserFieldUtil.retrieveUserFieldValue(colours, row, null, null));

		// The source points to the Beta record by row and sequence; the target on the
		// single-record tab needs only the row.
		UserFieldIdentifier src = new UserFieldIdentifier(name);
		src.setRowId(row);
		src.setSequence(beta.getSequence());
		UserFieldIdentifier dst = new UserFieldIdentifier(note);
		dst.setRowId(row);
		// The copied value lands in the target field and takes the target profile's description.
		UserField copy = UserFieldUtil.copyUserField(src, dst);
		assertEquals("Beta", UserFieldUtil.retrieveUserFieldValue(note, row, null, null));
		assertEquals("Note:", copy.getDescription());
		UserFieldUtil.deleteUserField(note, row, null, null);
		assertNull(UserFieldUtil.retrieveUserFieldValue(note, row, null, null));

		// Profile ids for a tab come back in insertion order: name, then amount.
		assertEquals(Arrays.asList(name, amount), Arrays.asList(UserFieldProfileUtil.retrieveUserFieldProfileIdsForTab(multiTab)));
		assertTrue(UserFieldProfileUtil.isNumberField(amount));
		assertEquals("Name", UserFieldProfileUtil.getUserFieldDescription(name));
	}

	@Test
	public void findsOnDemandRecords() throws Exception {
		Integer[] ids = { name, amount };
		// Values set on this record are written by save(), making one record; a second record is
		// then written directly through UserFieldUtil.
		OnDemandRecord odr = OnDemandRecord.createOnDemandRecordForTab(multiTab);
		odr.setRowId(row);
		odr.setWithAutoSave(name, "Gamma");
		odr.setWithAutoSave(amount, 5);
		odr.save();
		UserField delta = UserFieldUtil.setUserFieldValue(row, -1, name, 1, "Delta", "test");
		UserFieldUtil.setUserFieldValue(row, delta.getSequence(), amount, 1, 7, "test");

		// With no criteria, both records on the row are found.
		Collection<OnDemandRecord> all = DbBase.retrieveOnDemandRecords(OnDemandRecord.class, row, null, null, null, -1, ids);
		assertEquals(2, all.size());
		// isEqual on amount 7 matches only the Delta record. toEquals turns a map of field id to
		// value into criteria, and the single-record lookup by name Gamma returns the record saved
		// first.
		Collection<OnDemandRecord> found = OnDemandRecord.retrieveOnDemandRecords(OnDemandRecord.class, row, null, null, ids,
				Arrays.asList(SearchCriteria.isEqual(amount, 7)));
		assertEquals(1, found.size());
		assertEquals(delta.getSequence(), found.iterator().next().getSequence());
		assertEquals(odr.getSequence(), OnDemandRecord.retrieveOnDemandRecord(OnDemandRecord.class, row, null, null, ids,
				SearchCriteria.toEquals(java.util.Collections.<Integer, Object> singletonMap(name, "Gamma"))).getSequence());
	}

	@Test
	public void keepsOnDemandRecordsInCustomParameters() throws Exception {
		Integer[] ids = { name, amount };
		// A record built directly for the multi-record tab, with name marked as required before
		// its value is set and saved.
		OnDemandRecord odr = new OnDemandRecord(ids, null, null, multiTab, 1, true);
		odr.setRequiredUfpIdList(new Integer[] { name });
		odr.setRowId(row);
		odr.setWithAutoSave(name, "Epsilon");
		odr.save();
		assertEquals("Epsilon", UserFieldUtil.retrieveUserFieldValue(name, row, odr.getSequence(), null));

		// a delete-driven rule holds only the old values
		UserField zeta = UserFieldUtil.setUserFieldValue(row, -1, name, 1, "Zeta", "test");
		UserField three = UserFieldUtil.setUserFieldValue(row, zeta.getSequence(), amount, 1, 3, "test");
		// With delete mode on, both fields are given as old values with null new values. The
		// record is expected to be complete yet hold no new value for name, and delete() then
		// removes the stored field.
		engine.setDelete(true);
		OnDemandRecord gone = new OnDemandRecord(ids, zeta.getSequence(), null, multiTab, 1, true);
		gone.storeOldAndNewUserFieldValues(zeta, null);
		gone.storeOldAndNewUserFieldValues(three, null);
		assertTrue(gone.isComplete());
		assertFalse(gone.hasNewValue(name));
		gone.delete();
		assertNull(UserFieldUtil.retrieveUserFieldValue(name, row, zeta.getSequence(), null));
	}

	@Test
	public void refusesBadSequencesAndAmbiguousFields() throws Exception {
		try {
			// An explicit sequence below 10000 is refused with a RuleError that mentions the
			// sequence value.
			UserFieldUtil.setUserFieldValue(row, 5, name, 1, "x", "test");
			fail("sequence below 10000");
		} catch (RuleError e) {
			assertTrue(e.getMessage().contains("sequence value"));
		}
		UserFieldUtil.setUserFieldValue(row, -1, name, 1, "One", "test");
		UserFieldUtil.setUserFieldValue(row, -1, name, 1, "Two", "test");
		try {
			// Two records now hold name on the same row, so a read with a null sequence cannot
			// choose between them and must throw.
			UserFieldUtil.retrieveUserFieldValue(name, row, null, null);
			fail("two records");
		} catch (RuleError e) {
			assertTrue(e.getMessage().contains("Multiple UserFields"));
		}
	}

	@Test
	public void searchesLogicalFieldsAndLeavesUnchangedValuesAlone() throws Exception {
		int urgent = id();
		// A Logical profile; a search for true must match only the record whose flag was set to
		// true.
		sql("insert into UserFieldProfile(userFieldProfile_id, tab_id, module_id, description, dataType) values (?, ?, 1, 'Urgent', 'Logical')", urgent, multiTab);
		UserField one = UserFieldUtil.setUserFieldValue(row, -1, name, 1, "One", "test");
		UserFieldUtil.setUserFieldValue(row, one.getSequence(), urgent, 1, true, "test");
		UserField two = UserFieldUtil.setUserFieldValue(row, -1, name, 1, "Two", "test");
		UserFieldUtil.setUserFieldValue(row, two.getSequence(), urgent, 1, false, "test");
		Collection<OnDemandRecord> found = OnDemandRecord.retrieveOnDemandRecords(OnDemandRecord.class, row, null, null,
				new Integer[] { name, urgent }, Arrays.asList(SearchCriteria.isEqual(urgent, true)));
		assertEquals(1, found.size());
		assertEquals(one.getSequence(), found.iterator().next().getSequence());

		UserField set = UserFieldUtil.setUserFieldValue(row, colours, 1, new String[] { "red", "Blue" }, "test");
		// Setting the same selection again under another changeBy must not write anything, so the
		// row still shows changeBy 'test'.
		UserFieldUtil.setUserFieldValue(row, colours, 1, new String[] { "red", "Blue" }, "other");
		assertEquals(1, Sql.count("select :COLNAMES: from UserField where userField_id = ? and changeBy = 'test'", new Object[] { set.getUserField_id() }));

		// The null id in the array is skipped, so only the note profile comes back.
		assertEquals(1, UserFieldProfileUtil.retrieveUserFieldProfilesByIds(new Integer[] { null, note }).size());
	}

	@Test
	public void keepsEachChildTabRecordUnderItsOwnParent() throws Exception {
		int child = id(), item = id();
		// The child tab's parent is the multi-record tab; the child also allows multiple records
		// and gets a guid string.
		sql("insert into Tabs(tab_id, description, module_id, parentTab_id, allowMultipleRecords, guidString) values (?, 'Items', 1, ?, 'T', ?)",
				child, multiTab, "{E91141FF-9579-4341-9BD6-CF15F0C939C3}");
		sql("insert into UserFieldProfile(userFieldProfile_id, tab_id, module_id, description, dataType) values (?, ?, 1, 'Item', 'String')", item, child);
		// This overload takes one more argument, 10001 or 10002 here, before the profile id; the
		// loop below checks that each record built carries the same parent sequence as its stored
		// field.
		UserFieldUtil.setUserFieldValue(row, -1, 10001, item, 1, "A", "test");
		UserFieldUtil.setUserFieldValue(row, -1, 10002, item, 1, "B", "test");
		// Records are built from the fields already retrieved rather than by a search; the two
		// stored values are expected to give two records.
		Collection<OnDemandRecord> records = OnDemandRecord.createOnDemandRecordsFromUserFields(OnDemandRecord.class,
				new Integer[] { item }, UserFieldUtil.retrieveUserFields(item, row, null, null));
		assertEquals(2, records.size());
		for (OnDemandRecord r : records)
			assertEquals(UserFieldUtil.retrieveUserField(item, row, r.getSequence(), null).getParentSequence(), r.getParentSequence());
	}
}
