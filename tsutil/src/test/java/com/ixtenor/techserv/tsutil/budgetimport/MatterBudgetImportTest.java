/*
 * Runs a matter budget import over a folder of CSV files. Budget holds one line's fields and
 * checks them, BudgetReader turns valid lines into MatterBudget rows and records each outcome in
 * the file statistics, Importer limits the folder to csv files and uses that reader, and Config
 * supplies the folders, log manager and run date. start writes the log template properties, starts
 * the rule with a database and returns a validated Config. The tests check inserted budgets,
 * archiving and the built log text, and that a reader failure reaches the run log.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.dataclasses.matter.MatterBudget;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;

/** The matter budget import as a rule runs it, with its rule-side record, reader, importer and settings. */
public class MatterBudgetImportTest extends RuleTestCase {

	/**
	 * Static because the static nested Importer and Config read them; start assigns them before
	 * either is built.
	 */
	static File importFolder, archiveFolder;

	public static class Budget extends MatterBudgetRecord {
		private String number, amount;
		public String getNumber() { return number; }
		public void setNumber(String v) { number = v; }
		public String getAmount() { return amount; }
		public void setAmount(String v) { amount = v; }
		/**
		 * Gives the CSV column order: column 0 is number and column 1 is amount.
		 */
		protected String[] fieldNames() { return new String[] {"number", "amount"}; }
		/**
		 * A SKIP line counts toward the file's record total but is neither imported nor failed, as
		 * in the log's 4 records with 1 imported and 2 failed.
		 */
		public boolean ignore() { return "SKIP".equals(number); }

		public void validate() throws Exception {
			setMatter(Sql.selectUnique("SELECT matterNumber_id, matterNumber, matterName FROM Matter WHERE matterNumber = ?",
					new Object[] {number}, new String[] {"matterNumber_id", "matterNumber", "matterName"}, Matter.class));
			if (getMatter() == null) {
				MatterBudgetFileError e = new MatterBudgetFileError("Line @ErrorLine@: unknown matter @ErrorValue@", this);
				e.setErrorValue(number);
				throw e;
			}
			if (!amount.matches("\\d+(\\.\\d+)?"))
				throw new MatterBudgetFileError("Line @ErrorLine@: bad amount for matter @MatterNumber@", this);
		}
	}

	public static class BudgetReader extends MatterBudgetFileReader<Budget> {
		public BudgetReader() { super(Budget.class); }
		/**
		 * Inserts one MatterBudget with the record's matter id and its amount parsed as a
		 * BigDecimal.
		 */
		protected void createMatterBudgets(Budget rec) throws Exception {
			Hashtable<String, Object> params = DbBase.createInputParameters();
			DbBase.putParam(MatterBudget.class, params, "matterNumber_id", rec.getMatterId());
			DbBase.putParam(MatterBudget.class, params, "budgetAmount", new BigDecimal(rec.getAmount()));
			DbBase.insertDataObject(MatterBudget.class, params);
		}
		protected boolean ignoreRecord(Budget rec) { return rec.ignore(); }
		/**
		 * Records that are added as imported are the ones the log builder lists under the success
		 * header.
		 */
		protected void onSuccess(Budget rec, String message) {
			rec.setStatus(MatterBudgetRecord.Status.ImportedSuccessfully);
			getFileStatistics().addImportedRecord(rec);
		}
		/**
		 * A null record means an error for the whole file, which goes into the file's footer
		 * messages; otherwise the record is marked failed with the message attached.
		 */
		protected void onError(Budget rec, String message) {
			if (rec == null) {
				getFileStatistics().addFileLevelFooterMessage(message);
				return;
			}
			rec.setStatus(MatterBudgetRecord.Status.ImportFailed);
			rec.addStatusMessage(message);
			getFileStatistics().addFailureRecord(rec);
		}
		/**
		 * Maps a column index to its field name; any index above 1 throws.
		 */
		public String getColumnName(int colIndex) { return new Budget().fieldNames()[colIndex]; }
	}

	public static class Importer extends MatterBudgetImporter {
		public Importer() { super(importFolder, archiveFolder, new String[] {"csv"}); }
		protected MatterBudgetFileReader createReader() { return new BudgetReader(); }
	}

	public static class Config extends MatterBudgetConfigurationMgr {
		final MatterBudgetLogFileMgr logs = new MatterBudgetLogFileMgr();
		/**
		 * Set once when the Config is built, so every call to getRunDate returns the same date.
		 */
		final Date runDate = new Date();
		public Config() throws Exception {}
		public File importFolder() { return importFolder; }
		public File archiveFolder() { return archiveFolder; }
		/**
		 * Logs are written into the import folder; the e-mail settings are null.
		 */
		public File logFolder() { return importFolder; }
		public String logFileBaseName() { return "budget.log"; }
		public String emailSubject() { return null; }
		public Set<String> emailToAddresses() { return null; }
		public String emailFromAddress() { return null; }
		public Date getRunDate() { return runDate; }
		public MatterBudgetLogFileMgr logFileMgr() { return logs; }
	}

	Config start() throws Exception {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("LogHeader01", "Budget import: @ImportFileCount@ file(s)");
		p.put("FileHeader01", "@FileName@: @TotalDataRecords@ records, @ImportedRecordCount@ imported, @ErrorRecordCount@ failed");
		p.put("SuccessHeader01", "Imported:");
		p.put("SuccessDetail01", "@MatterNumber@");
		p.put("ErrorHeader01", "Errors:");
		p.put("LogFooter01", "End of import");
		writeProperties(p);
		startRule();
		// The rule session gets a database before anything reads or writes through Sql or DbBase.
		Util.getUserData().setDbInfo(new DatabaseInfo());
		importFolder = temp.newFolder("budgets");
		archiveFolder = temp.newFolder("archive");
		Config config = new Config();
		config.loadDefaultProperties();
		config.validate();
		return config;
	}

	@Test
	public void importCreatesBudgetsReportsBadLinesArchivesAndBuildsTheLog() throws Exception {
		sql("MERGE INTO Matter (matterNumber_id, matterNumber, matterName) KEY (matterNumber_id) VALUES"
				+ " (912001, 'BI-1', 'Budget one'), (912002, 'BI-2', 'Budget two')");
		// Clearing any earlier budgets for these matters keeps the single-row check below valid
		// when the test is run again.
		sql("DELETE FROM MatterBudget WHERE matterNumber_id IN (912001, 912002)");
		start();
		FileUtils.writeStringToFile(new File(importFolder, "b.csv"), "BI-1,1500.50\nNOPE,10\nBI-2,abc\nSKIP,0\n", "UTF-8");
		Importer importer = new Importer();
		importer.run();

		try (Connection c = DarUtil.getConnectionFromCommonPool(new UserData());
				PreparedStatement ps = c.prepareStatement("SELECT matterNumber_id, budgetAmount FROM MatterBudget WHERE matterNumber_id IN (912001, 912002)")) {
			ResultSet rs = ps.executeQuery();
			// Only BI-1 got a budget, with amount 1500.50.
			assertTrue(rs.next());
			assertEquals(912001, rs.getInt(1));
			assertEquals(0, new BigDecimal("1500.50").compareTo(rs.getBigDecimal(2)));
			assertFalse(rs.next());
		}
		// The imported file was moved into the archive folder.
		assertFalse(new File(importFolder, "b.csv").exists());
		assertEquals(1, archiveFolder.list().length);

		// Carriage returns are stripped so the expected text does not depend on the platform's
		// line separator.
		String log = new MatterBudgetLogBuilder().buildLog(importer.getStatistics()).replace("\r", "");
		assertEquals("Budget import: 1 file(s)\n \nb.csv: 4 records, 1 imported, 2 failed\n \n  Imported:\n \n  BI-1\n \n"
				+ "  Errors:\n  Line 2: unknown matter NOPE\n  Line 3: bad amount for matter BI-2\nEnd of import\n", log);
	}

	@Test
	public void aFileThatCannotBeReadIsReportedInTheRunLog() throws Exception {
		Config config = start();
		File runLog = new File(importFolder, "run.log");
		// Registers the run log under the alias that the importer's file-level failures use.
		config.logFileMgr().addLog(MatterBudgetLogFileMgr.runLogAlias, runLog, false, false);
		File file = new File(importFolder, "c.csv");
		file.createNewFile();
		// createReader throws, yet processFile returns normally and the exception's message ends
		// up in the run log.
		new Importer() {
			protected MatterBudgetFileReader createReader() { throw new IllegalStateException("No reader for this file"); }
		}.processFile(file);
		assertTrue(FileUtils.readFileToString(runLog, "UTF-8").contains("No reader for this file"));
	}
}
