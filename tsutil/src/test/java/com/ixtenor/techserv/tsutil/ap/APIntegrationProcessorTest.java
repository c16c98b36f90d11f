/*
 * Wires the smallest rule-side A/P setup: a configuration manager with its own message enum, two
 * logs, an exporter that appends one CSV line per valid posted invoice of one vendor, and an
 * importer that reads XStream payment objects and records them in the database. start writes the
 * properties, makes the folders, starts the rule and then loads and validates a Config before
 * handing it, the logs and a database manager to a Processor. Tests call execute and then check
 * the export file, ExportedDate, invoice payment columns, the log files and archiving.
 */
package com.ixtenor.techserv.tsutil.ap;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.BaseMessageMgr;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/** The A/P framework run as a rule runs it: a minimal rule-side subclass set over the stand-in's invoices. */
public class APIntegrationProcessorTest extends RuleTestCase {

	/**
	 * The billing entity that the export query filters on; the payment test also inserts it as the
	 * Entity whose EntityNumber is V-707.
	 */
	static final int VENDOR = 707100;

	enum Msg { InvalidId, NoMatch, MultipleMatches, BadDate, NoAmount, BadAmount }

	static class Config extends APConfigurationMgr<Msg> {
		Config(APIntegrationProcessor ap) throws Exception { super(ap); }
		/**
		 * Binds the message manager to Msg so that message(msg, ...) looks up the property named
		 * after the constant.
		 */
		protected BaseMessageMgr<Msg> createMessageMgr() { return new BaseMessageMgr<Msg>(this, Msg.class); }
	}

	static class Logs extends APLogFileManager {
		Logs(APIntegrationProcessor ap, File folder) throws Exception {
			super(ap);
			// The aliases match defaultSuccessLogAlias and defaultFailureLogAlias, so logSuccess
			// and logError write to success.log and failure.log, which the tests read back.
			addLog("Success", new File(folder, "success.log"), true, false);
			addLog("Failure", new File(folder, "failure.log"), true, false);
		}
		protected String defaultSuccessLogAlias() { return "Success"; }
		protected String defaultFailureLogAlias() { return "Failure"; }
	}

	/** An invoice to export; it must have an amount. */
	static class Rec extends APExportObject<BaseTokenReplacer, Msg> {
		final Invoice inv;
		Rec(Invoice inv) { this.inv = inv; }
		protected Integer getInvoiceId() { return inv.getInvoice_id(); }
		/**
		 * Records an error rather than throwing; only a missing amount makes a record invalid, and
		 * isValid then reports it to processObject.
		 */
		protected void validate() { if (inv.getInvoiceAmount() == null) addError("Invoice " + inv.getInvoice_id() + " has no amount"); }
		public BaseTokenReplacer getTokenReplacer() { return new BaseTokenReplacer(); }
	}

	static class Exporter extends APInvoiceExporter<Rec> {
		Exporter(APIntegrationProcessor ap) { super(ap); }
		public boolean requestTermination() { return false; }
		/**
		 * Runs the query once and copies the rows into a list, so size is fixed at that count;
		 * each next wraps the next Invoice in a new Rec.
		 */
		protected APIterator<Rec> getIterator() throws Exception {
			// Only Posted invoices of VENDOR with no ExportedDate are selected, so an Approved or
			// already exported invoice never reaches processObject.
			final List<Invoice> list = new ArrayList<Invoice>(Sql.select("SELECT :COLNAMES: FROM :TQ:Invoice WHERE InvoiceStatus_CD = 'Posted' AND ExportedDate IS NULL AND BillingEntity_EID = ?",
					new Object[] { VENDOR }, new String[] {}, Invoice.class));
			final Iterator<Invoice> it = list.iterator();
			return new APIterator<Rec>() {
				public boolean hasNext() { return it.hasNext(); }
				public Rec next() { return new Rec(it.next()); }
				public int size() { return list.size(); }
			};
		}
		/**
		 * A valid record is appended to the file named by ExportFilenameTemplate in the export
		 * folder and marked exported; the export test shows that such invoices get an ExportedDate
		 * and invalid ones keep none. An invalid record has its errors logged and is flagged not
		 * to be processed.
		 */
		protected void processObject(Rec rec) throws Exception {
			rec.validate();
			if (rec.isValid()) {
				File file = new File(configMgr().exportFolder(), configMgr().exportFilenameTemplate());
				FileUtils.writeStringToFile(file, rec.getInvoiceId() + "," + rec.inv.getInvoiceAmount() + "\n", "UTF-8", true);
				rec.setExportedOK(true);
				logSuccess("Exported invoice " + rec.getInvoiceId());
			} else {
				logError(rec.getErrors());
				rec.setProcessObject(false);
			}
		}
	}

	/**
	 * The alias lets PaidInvoice elements in the import XML be read as Paid objects.
	 */
	@XStreamAlias("PaidInvoice")
	static class Paid extends StdPaidInvoiceBase<Msg> {
		protected Msg errorInvalidInvoiceId() { return Msg.InvalidId; }
		protected Msg errorNoMatchingInvoice() { return Msg.NoMatch; }
		protected Msg errorMultipleMatchingInvoices() { return Msg.MultipleMatches; }
		protected Msg errorInvalidPaymentDate() { return Msg.BadDate; }
		protected Msg errorMissingPaymentAmount() { return Msg.NoAmount; }
		protected Msg errorInvalidPaymentAmount() { return Msg.BadAmount; }
		/**
		 * Resolves an error constant to its configured text through the token replacer; any
		 * exception is returned as its own text, so a failed lookup still yields a message.
		 */
		protected String message(Msg msg) {
			try {
				return configMgr().message(msg, getTokenReplacer());
			} catch (Exception e) {
				return e.toString();
			}
		}
	}

	static class PaidFile extends StdPaidInvoicesFileBase {
		PaidFile() { super(Paid.class.getClassLoader()); }
		/**
		 * Registers Paid so the reader can build it from the file's PaidInvoice elements.
		 */
		protected Class[] getXStreamClassList() { return new Class[] { Paid.class }; }
	}

	static class Importer extends APPaymentImporter<Paid> {
		Importer(APIntegrationProcessor ap) { super(ap); }
		public boolean requestTermination() { return false; }
		protected APDirectoryProcessor<Paid> createDirectoryProcessor(APPaymentImporter<Paid> importer) throws Exception {
			return new APDirectoryProcessor<Paid>(importer) {};
		}
		/**
		 * Reads objects until EOFException, which ends the file normally and returns true. Valid
		 * payments update their invoice and log success; invalid ones log their errors and reading
		 * goes on. Any other exception is logged and gives false, and the finally block closes the
		 * file on both paths.
		 */
		protected boolean processPaymentFile(File file) {
			PaidFile in = new PaidFile();
			try {
				in.openImportFile(file);
				while (true) {
					Paid paid;
					try {
						paid = (Paid) in.readObject();
					} catch (EOFException end) {
						return true;
					}
					// Each object is tied to this importer before it is validated.
					paid.setProcessor(this);
					paid.validate();
					if (paid.isValid()) {
						databaseMgr().updateInvoiceForPayment(paid);
						logSuccess("Payment recorded for invoice " + paid.getInvoiceId());
					} else {
						logError(paid.getErrors());
					}
				}
			} catch (Exception e) {
				logError(e);
				return false;
			} finally {
				in.closeImportFile();
			}
		}
	}

	static class Processor extends APIntegrationProcessor<Rec, Paid> {
		protected APInvoiceExporter<Rec> createInvoiceExporter() { return new Exporter(this); }
		protected APPaymentImporter<Paid> createPaymentImporter() { return new Importer(this); }
	}

	File exportFolder, importFolder, archiveFolder;

	/**
	 * props holds name/value pairs that are added after the defaults and may replace them, as in
	 * start(true, "Debug.DisablePaymentImport", "true"). The properties are written and the
	 * folders made before startRule, because the folder paths are passed to it as rule parameters.
	 */
	private Processor start(boolean exports, String... props) throws Exception {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("DateFormat.Messages", "MM/dd/yyyy");
		p.put("ExportFilenameTemplate", "invoices.csv");
		p.put("ImportFilenamePattern", ".*\\\\.xml");
		p.put("InvalidId", "Invalid invoice id @InvoiceId@");
		p.put("NoMatch", "No invoice matches @InvoiceId@");
		p.put("MultipleMatches", "Several invoices match @InvoiceId@");
		p.put("BadDate", "Bad payment date for @InvoiceId@");
		p.put("NoAmount", "No payment amount for @InvoiceId@");
		p.put("BadAmount", "Bad payment amount for @InvoiceId@");
		// Expects an even number of props; an odd count makes props[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < props.length; i += 2)
			p.put(props[i], props[i + 1]);
		writeProperties(p);
		exportFolder = temp.newFolder("export");
		importFolder = temp.newFolder("import");
		archiveFolder = temp.newFolder("archive");
		startRule("exportFolder", exportFolder.getPath(), "importFolder", importFolder.getPath(),
				"importArchiveFolder", archiveFolder.getPath(), "logFolder", logFolder.getPath());
		ruleContext.setDbInfo(new DatabaseInfo()); // the suite's session always carries its database
		Processor ap = new Processor();
		// With exports false, an anonymous Config reports exports as not configured, so execute
		// runs only the payment import.
		Config config = exports ? new Config(ap) : new Config(ap) { public boolean invoiceExportsConfigured() { return false; } };
		// The parameters and default properties are loaded and then validated before the managers
		// are set on the processor.
		config.loadParameters(profile, engine, false);
		config.loadDefaultProperties();
		config.validate();
		ap.setConfigMgr(config);
		ap.setLogFileMgr(new Logs(ap, logFolder));
		ap.setDatabaseMgr(new APDatabaseManager(ap));
		return ap;
	}

	/**
	 * Reads the named columns of one invoice directly from the database and returns them in column
	 * order; it fails the test if no row exists.
	 */
	static Object[] row(int id, String columns) throws Exception {
		try (Connection con = DarUtil.getConnectionFromCommonPool(new DatabaseInfo()); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT " + columns + " FROM Invoice WHERE Invoice_ID = " + id)) {
			assertTrue("invoice " + id, rs.next());
			Object[] values = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < values.length; i++)
				values[i] = rs.getObject(i + 1);
			return values;
		}
	}

	private String log(String name) throws Exception {
		File f = new File(logFolder, name);
		// An absent log gives "" so the contains checks fail with a readable message instead of an
		// IOException.
		return f.exists() ? FileUtils.readFileToString(f, "UTF-8") : "";
	}

	@Test
	public void exportWritesTheValidInvoicesMarksThemAndLogsTheFailures() throws Exception {
		// 707101 is valid, 707102 is posted but has no amount, and 707103 is not Posted, so only
		// the first can be exported.
		sql("INSERT INTO Invoice (Invoice_ID, BillingEntity_EID, InvoiceStatus_CD, InvoiceAmount) VALUES "
				+ "(707101, " + VENDOR + ", 'Posted', 120.50), (707102, " + VENDOR + ", 'Posted', NULL), (707103, " + VENDOR + ", 'Approved', 10)");
		start(true, "Debug.DisablePaymentImport", "true").execute();

		assertEquals("707101,120.5000\n", FileUtils.readFileToString(new File(exportFolder, "invoices.csv"), "UTF-8"));
		assertNotNull(row(707101, "ExportedDate")[0]);
		assertNull(row(707102, "ExportedDate")[0]);
		assertNull(row(707103, "ExportedDate")[0]);
		// The success and failure lines come from logSuccess and from the error that Rec.validate
		// recorded.
		assertTrue(log("success.log"), log("success.log").contains("Exported invoice 707101"));
		assertTrue(log("failure.log"), log("failure.log").contains("Invoice 707102 has no amount"));
	}

	@Test
	public void aMissingLogFileManagerFailsValidationWithoutEscapingExecute() throws Exception {
		Processor ap = start(true);
		// Removing the log manager after start makes validation inside execute fail.
		ap.setLogFileMgr(null);
		ap.execute(); // the validation error is logged, not masked by a NullPointerException
		assertFalse(new File(exportFolder, "invoices.csv").exists());
	}

	@Test
	public void paymentImportPaysMatchedInvoicesArchivesTheFileAndLogsUnknownIds() throws Exception {
		// MERGE keeps the entity insert repeatable; its EntityNumber V-707 lets the second payment
		// find INV-12 by vendor number and internal invoice number.
		sql("MERGE INTO Entity (Entity_EID, Name, EntityNumber) KEY (Entity_EID) VALUES (" + VENDOR + ", 'AP Vendor', 'V-707')");
		sql("INSERT INTO Invoice (Invoice_ID, BillingEntity_EID, BillingEntityInvoiceNumber, InvoiceStatus_CD, InvoiceAmount) VALUES "
				+ "(707111, " + VENDOR + ", 'INV-11', 'Posted', 250), (707112, " + VENDOR + ", 'INV-12', 'Posted', 80)");
		Processor ap = start(false);
		// readme.txt does not match ImportFilenamePattern, so it is left in place.
		FileUtils.writeStringToFile(new File(importFolder, "readme.txt"), "not a payment file", "UTF-8");
		// The file holds three payments: 707111 paid in full by Invoice_ID, INV-12 paid 50 of its
		// 80, and an Invoice_ID that does not exist.
		FileUtils.writeStringToFile(new File(importFolder, "payments.xml"), "<object-stream>\n"
				+ "<PaidInvoice><Invoice_ID>707111</Invoice_ID><PaymentAmount>250.00</PaymentAmount><PaymentDate>03/15/2024</PaymentDate>"
				+ "<PaymentMethod>Check</PaymentMethod><CheckNumber>1001</CheckNumber></PaidInvoice>\n"
				+ "<PaidInvoice><VendorNumber>V-707</VendorNumber><InternalInvoiceNumber>INV-12</InternalInvoiceNumber>"
				+ "<PaymentAmount>50</PaymentAmount><PaymentDate>04/01/2024</PaymentDate></PaidInvoice>\n"
				+ "<PaidInvoice><Invoice_ID>7079999</Invoice_ID><PaymentAmount>5</PaymentAmount></PaidInvoice>\n"
				+ "</object-stream>", "UTF-8");
		ap.execute();

		// 250 paid on 250 sets PaidInFull to T, and 50 paid on 80 leaves F; the amounts are
		// compared with compareTo, so a difference in scale does not matter.
		Object[] paid = row(707111, "InvoiceStatus_CD, PaymentAmount, CAST(PaymentDate AS DATE), PaymentMethod_CD, CheckNumber, PaidInFull");
		assertEquals("Paid", paid[0]);
		assertEquals(0, new java.math.BigDecimal("250").compareTo((java.math.BigDecimal) paid[1]));
		assertEquals(java.time.LocalDate.of(2024, 3, 15), ((java.sql.Date) paid[2]).toLocalDate());
		assertEquals("Check", paid[3]);
		assertEquals("1001", paid[4]);
		assertEquals("T", paid[5]);
		Object[] part = row(707112, "InvoiceStatus_CD, PaymentAmount, CAST(PaymentDate AS DATE), PaidInFull");
		assertEquals("Paid", part[0]);
		assertEquals(0, new java.math.BigDecimal("50").compareTo((java.math.BigDecimal) part[1]));
		assertEquals(java.time.LocalDate.of(2024, 4, 1), ((java.sql.Date) part[2]).toLocalDate());
		assertEquals("F", part[3]);
		// The NoMatch text with 7079999 put in for @InvoiceId@.
		assertTrue(log("failure.log"), log("failure.log").contains("No invoice matches 7079999"));
		// Exports were turned off for this run, so the failure log holds no export problems.
		assertFalse(log("failure.log"), log("failure.log").contains("export"));
		// The processed payment file has left the import folder and is the only entry in the
		// archive.
		assertFalse(new File(importFolder, "payments.xml").exists());
		assertTrue(new File(importFolder, "readme.txt").exists());
		assertEquals(1, archiveFolder.list().length);
	}
}
