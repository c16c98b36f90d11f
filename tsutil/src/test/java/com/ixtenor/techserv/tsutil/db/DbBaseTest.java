/*
 * Exercises the DbBase data layer and the Sql helper on Matter rows: criteria look-ups with
 * sorting and paging, inserts, saves and deletes with and without a Transaction, number sequences,
 * and raw SQL with :TQ: and :COLNAMES: tokens and positional and named parameters. start() gives
 * each test a fresh tag, written into matterName or matterNumber of every row the test creates,
 * and each count and look-up filters on it. Only that test's rows are seen, whatever other tests
 * left behind. Each test that writes through DbBase goes through insertMatter, which fills a
 * parameter table with putParam and inserts, optionally inside a transaction.
 */
package com.ixtenor.techserv.tsutil.db;

import static org.junit.Assert.*;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.util.SearchCondition;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.error.DbMultipleMatchesException;
import com.ixtenor.techserv.tsutil.error.DbNoSuchColumnException;
import com.ixtenor.techserv.tsutil.error.RuleError;

/** Jobs 1-3 of the data layer: look-ups, saves and raw SQL on the stand-in's database. */
public class DbBaseTest extends RuleTestCase {

	/**
	 * Set anew before each test; it is the matterName of every inserted row and the prefix of its
	 * matterNumber, so queries scope to this test's rows.
	 */
	private String tag;

	@Before
	public void start() throws Exception {
		// Runs the base test case's setup before any database call in the test.
		startRule();
		// nanoTime makes the tag differ per test, e.g. DB123456789, so rows written by earlier
		// tests do not match the tag filters.
		tag = "DB" + System.nanoTime();
	}

	/**
	 * With trans null the row is written at once, as the look-up test relies on; with a
	 * Transaction it stays invisible until commit, as the count of 0 before commit shows.
	 */
	private Matter insertMatter(String number, String status, Transaction trans) throws Exception {
		Hashtable<String, Object> p = DbBase.createInputParameters();
		// The upper-case spelling still sets matterNumber, since later look-ups by matterNumber
		// find these rows.
		DbBase.putParam(Matter.class, p, "MATTERNUMBER", number);
		DbBase.putParam(Matter.class, p, "matterName", tag);
		DbBase.putParam(Matter.class, p, "matterStatus_cd", status);
		return DbBase.insertDataObject(Matter.class, p, trans);
	}

	@Test
	public void looksUpRecordsByCriteriaSortedAndPaged() throws Exception {
		// Inserted as B, C, A so the orderings checked below must come from the queries, not
		// insertion order.
		for (String n : new String[] { "B", "C", "A" })
			insertMatter(tag + n, "Open", null);
		// The column array names what to load; sorting descending on matterNumber puts the C row
		// first.
		Collection<Matter> list = DbBase.retrieveDataList(Matter.class, Expr.isEqual("matterName", tag),
				new String[] { "matterNumber" }, Expr.sortDescending("matterNumber"));
		assertEquals(3, list.size());
		assertEquals(tag + "C", list.iterator().next().getMatterNumber());

		Matter a = DbBase.retrieveUniqueObject(Matter.class, Expr.isEqual("matterNumber", tag + "A"), "matterNumber");
		// Fetching by the found row's id must return the same matterNumber, round-tripping the
		// key.
		assertEquals(a.getMatterNumber(), DbBase.retrieveObjectById(Matter.class, a.getMatterNumber_id(), "matterNumber").getMatterNumber());
		// No match yields null, not an exception.
		assertNull(DbBase.retrieveUniqueObject(Matter.class, Expr.isEqual("matterNumber", tag + "X"), "matterNumber"));

		// A page size of 2 over three rows makes the iterator cross a page boundary; stripping the
		// tag leaves the suffixes, which must read ABC in ascending order.
		DatasetIterator<Matter> it = DbBase.retrieveDatasetIterator(Matter.class, DbBase.noModuleNeeded,
				Expr.isEqual("matterName", tag), "matterNumber", Expr.sortAscending("matterNumber"), 2);
		StringBuilder seen = new StringBuilder();
		while (it.hasNext())
			seen.append(it.next().getMatterNumber().substring(tag.length()));
		assertEquals("ABC", seen.toString());

		try {
			// All three rows share the tag as matterName, so a unique look-up on it throws
			// DbMultipleMatchesException carrying the count found, 3.
			DbBase.retrieveUniqueObject(Matter.class, Expr.isEqual("matterName", tag), "matterNumber");
			fail("several matches");
		} catch (DbMultipleMatchesException e) {
			assertEquals(3, e.getMatchesFound().intValue());
		}
	}

	@Test
	public void insertsSavesAndDeletesInOneTransaction() throws Exception {
		Transaction trans = new Transaction();
		Matter m1 = insertMatter(tag + "1", "Open", trans);
		insertMatter(tag + "2", "Open", trans);
		// Both inserts are pending in the transaction, so the count is 0 until commit and 2 after
		// it.
		assertEquals(0, Sql.count("select :COLNAMES: from :TQ:Matter where matterName = ?", new Object[] { tag }));
		trans.commit();
		assertEquals(2, Sql.count("select :COLNAMES: from :TQ:Matter where matterName = ?", new Object[] { tag }));

		Hashtable<String, Object> p = DbBase.createInputParameters();
		DbBase.putParam(Matter.class, p, "matterStatus_cd", "Closed");
		// Only matterStatus_cd is supplied, so the save changes that field and matterNumber keeps
		// its inserted value.
		Matter saved = DbBase.saveDataObject(Matter.class, m1.getMatterNumber_id(), p);
		assertEquals("Closed", saved.getMatterStatus_cd());
		assertEquals(tag + "1", saved.getMatterNumber());

		DbBase.deleteDataObject(Matter.class, saved.getMatterNumber_id(), saved, DbBase.noModuleNeeded);
		// Deleting one of the two committed rows leaves 1.
		assertEquals(1, Sql.count("select :COLNAMES: from :TQ:Matter where matterName = ?", new Object[] { tag }));

		// A sequence named by the tag starting at 5: successive calls return 5, then 6.
		DbBase.createNumberSequence(tag, 5);
		assertTrue(DbBase.numberSequenceExists(tag));
		assertEquals(5, DbBase.generateNextSequenceNumber(tag));
		assertEquals(6, DbBase.generateNextSequenceNumber(tag));
	}

	@Test
	public void rollbackWritesNothingAndUnknownFieldsAreRefused() throws Exception {
		Transaction trans = new Transaction();
		insertMatter(tag + "1", "Open", trans);
		// Rollback discards the pending insert, so nothing with the tag exists.
		trans.rollback();
		assertEquals(0, Sql.count("select :COLNAMES: from :TQ:Matter where matterName = ?", new Object[] { tag }));
		try {
			// putParam checks the name against the data class; an unknown field raises a RuleError
			// wrapping DbNoSuchColumnException.
			DbBase.putParam(Matter.class, DbBase.createInputParameters(), "noSuchField", "x");
			fail("unknown field");
		} catch (RuleError e) {
			assertTrue(e.getCause() instanceof DbNoSuchColumnException);
		}
	}

	@Test
	public void runsRawSqlWithTokensAndParameters() throws Exception {
		// The id is 900001 plus nanoTime modulo 90000, varying per run; tag serves as both number
		// and name.
		assertEquals(1, Sql.update("insert into :TQ:Matter(matterNumber_id, matterNumber, matterName) values (?, ?, ?)",
				new Object[] { 900001 + (int) (System.nanoTime() % 90000), tag, tag }));
		// selectUnique fills a new Matter from only the listed columns.
		Matter m = Sql.selectUnique("select :COLNAMES: from :TQ:Matter where matterNumber = ?", new Object[] { tag },
				new String[] { "matterNumber_id", "matterName" }, Matter.class);
		assertEquals(tag, m.getMatterName());
		Collection<Matter> all = Sql.select("select :COLNAMES: from :TQ:Matter where matterName = ?", new Object[] { tag },
				new String[] { "matterNumber" }, Matter.class);
		assertEquals(tag, all.iterator().next().getMatterNumber());
		assertEquals(1, Sql.update("update :TQ:Matter set matterStatus_cd = ? where matterNumber_id = ?",
				new Object[] { "Closed", m.getMatterNumber_id() }));
		// The literal 'Closed' in the filter confirms the update touched the tagged row.
		assertEquals(1, Sql.count("select :COLNAMES: from :TQ:Matter where matterName = ? and matterStatus_cd = 'Closed'", new Object[] { tag }));
	}

	@Test
	public void bindsNullsAndReadsAliasedExpressionsAndDateEscapes() throws Exception {
		// A null in the parameter array is bound as SQL NULL, which the is null condition below
		// then matches.
		assertEquals(1, Sql.update("insert into :TQ:Matter(matterNumber_id, matterNumber, matterName, matterStatus_cd) values (?, ?, ?, ?)",
				new Object[] { 900001 + (int) (System.nanoTime() % 90000), tag, tag, null }));
		// A column entry may be an expression with an alias; the alias names the Matter field it
		// fills.
		Matter m = Sql.selectUnique("select :COLNAMES: from :TQ:Matter where matterNumber = ? and matterStatus_cd is null", new Object[] { tag },
				new String[] { "cast(matterName as varchar) as matterName" }, Matter.class);
		assertEquals(tag, m.getMatterName());
		java.util.Map<String, Object> names = new java.util.HashMap<String, Object>();
		names.put("name", tag);
		// {name} takes its value from the map; formatDateTimeForQuery renders now as a literal
		// that openDate is compared with.
		assertEquals(1, Sql.count("select :COLNAMES: from :TQ:Matter where matterName = {name} and (openDate is null or openDate < "
				+ Sql.formatDateTimeForQuery(new java.util.Date()) + ")", new Sql.Parameters(names)));
		// a named value is bound in its place among the positional ones, quotes and all
		Sql.update("update :TQ:Matter set matterName = ? where matterNumber = ?", new Object[] { tag + "'s", tag });
		names.put("name", tag + "'s");
		assertEquals(1, Sql.count("select :COLNAMES: from :TQ:Matter where matterNumber = ? and matterName = {name} and matterStatus_cd is null",
				new Sql.Parameters(new Object[] { tag }, names)));
		// an empty list matches no value
		assertEquals(0, DbBase.retrieveDataList(Matter.class, Expr.isIn("matterNumber", new java.util.ArrayList<String>()), "matterNumber").size());
		// An empty isNotIn list excludes nothing, so together with the equality the one tagged row
		// still matches.
		assertEquals(1, DbBase.retrieveDataList(Matter.class, new SearchCondition[] { Expr.isEqual("matterNumber", tag),
				Expr.isNotIn("matterNumber", new String[0]) }, "matterNumber").size());
	}
}
