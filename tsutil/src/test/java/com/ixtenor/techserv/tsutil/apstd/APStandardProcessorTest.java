/*
 * Runs the standard A/P export and import processors using XML map files written into a temp
 * folder. start writes both maps and points ExportMapFilePath and ImportMapFilePath at them, then
 * starts the rule with the export and import paths and the excludeDetails and excludeInternal
 * flags, and finally loads and validates an APStandardConfigurationMgr. The export tests inspect
 * the written XML and ExportedDate, and the import test checks the paid invoice and the name each
 * file was given.
 */
package com.ixtenor.techserv.tsutil.apstd;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;

/** The standard A/P processors driven by XML map files, run as a rule runs them. */
public class APStandardProcessorTest extends RuleTestCase {

	/**
	 * InvoiceRS holds the invoice and DetailRS holds its detail rows through
	 * :InvoiceRS.Invoice_ID. The tests find details when excludeDetails is N and none when it is
	 * Y, and a detail column with no Field element appears with its upper-case column name as the
	 * tag.
	 */
	static final String exportMap = "<XMLMapping>\n<Group XMLTag=\"InvoiceExport\">\n"
			+ " <Recordset Name=\"InvoiceRS\" XMLTag=\"Invoice\">\n  <SQL><Text>replaced by the processor</Text></SQL>\n"
			+ "  <Field Column=\"Invoice_ID\" XMLTag=\"InvoiceId\"/>\n"
			+ "  <Recordset Name=\"DetailRS\" XMLTag=\"Detail\">\n"
			+ "   <SQL><Text>SELECT InvoiceDetail_ID, Amount FROM InvoiceDetail WHERE Invoice_ID = :InvoiceRS.Invoice_ID AND 1 = :DODETAIL</Text></SQL>\n"
			+ "  </Recordset>\n </Recordset>\n</Group>\n</XMLMapping>\n";

	/**
	 * Each Payment element updates the Invoice row whose Invoice_ID equals InvoiceId: Amount goes
	 * to PaymentAmount, and InvoiceStatus_CD is set to the fixed value Paid.
	 */
	static final String importMap = "<ImportMapping>\n<Record XMLTag=\"Payment\" Table=\"Invoice\" Action=\"update\">\n"
			+ " <Field XMLTag=\"InvoiceId\" Column=\"Invoice_ID\" Key=\"true\"/>\n <Field XMLTag=\"Amount\" Column=\"PaymentAmount\"/>\n"
			+ " <Field Column=\"InvoiceStatus_CD\" Value=\"Paid\"/>\n</Record>\n</ImportMapping>\n";

	File exportFolder, importFolder;

	private APStandardConfigurationMgr start(boolean export, boolean doImport, String excludeDetails, String excludeInternal) throws Exception {
		File maps = temp.newFolder("maps");
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("ExportMapFilePath", write(new File(maps, "export.xml"), exportMap).getPath().replace('\\', '/'));
		props.put("ImportMapFilePath", write(new File(maps, "import.xml"), importMap).getPath().replace('\\', '/'));
		writeProperties(props);
		// The export folder is only named here, not created; the export tests list its contents
		// once the processor has run.
		exportFolder = new File(temp.getRoot(), "export");
		importFolder = temp.newFolder("import");
		startRule("_lo", "ruleLogging,debug", "exportPath", exportFolder.getPath(), "importPath", importFolder.getPath(),
				"excludeDetails", excludeDetails, "excludeInternal", excludeInternal);
		ruleContext.setDbInfo(new DatabaseInfo()); // the suite's session always carries its database
		APStandardConfigurationMgr config = new APStandardConfigurationMgr(export, doImport);
		config.loadParameters(profile, engine, false);
		config.loadDefaultProperties();
		config.validate();
		return config;
	}

	static File write(File file, String text) throws Exception {
		FileUtils.writeStringToFile(file, text, "UTF-8");
		return file;
	}

	static Object value(int invoiceId, String column) throws Exception {
		try (Connection con = DarUtil.getConnectionFromCommonPool(new DatabaseInfo()); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT " + column + " FROM Invoice WHERE Invoice_ID = " + invoiceId)) {
			assertTrue(rs.next());
			return rs.getObject(1);
		}
	}

	@Test
	public void singleFileExportWritesThePostedInvoicesWithDetailsLeavingInternalOnesOut() throws Exception {
		// 707202 is internal and is left out because excludeInternal is Y; 707203 is not Posted.
		sql("INSERT INTO Invoice (Invoice_ID, InvoiceStatus_CD, InternalInvoice) VALUES (707201, 'Posted', 'F'), (707202, 'Posted', 'T'), (707203, 'Approved', 'F')");
		sql("INSERT INTO InvoiceDetail (InvoiceDetail_ID, Invoice_ID, Amount) VALUES (707291, 707201, 12.5)");
		APStandardConfigurationMgr config = start(true, false, "N", "Y");
		// Fixing the run time fixes the file name: 2024-01-02 15:04:05 becomes the prefix
		// 20240102150405.
		config.setRunDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 15:04:05"));
		new APStandardSingleFileExportProcessor().exportInvoices();

		String xml = FileUtils.readFileToString(new File(exportFolder, "20240102150405_Invoice_Export.xml"), "UTF-8");
		assertTrue(xml, xml.contains("<InvoiceId>707201</InvoiceId>") && xml.contains("<INVOICEDETAIL_ID>707291</INVOICEDETAIL_ID>"));
		assertFalse(xml, xml.contains("707202") || xml.contains("707203"));
		assertNotNull(value(707201, "ExportedDate"));
		assertNull(value(707202, "ExportedDate"));
		assertNull(value(707203, "ExportedDate"));
	}

	@Test
	public void multiFileExportWritesOneFilePerInvoiceIncludingInternalOnesWithoutDetails() throws Exception {
		sql("INSERT INTO Invoice (Invoice_ID, InvoiceStatus_CD, InternalInvoice) VALUES (707211, 'Posted', 'T')");
		sql("INSERT INTO InvoiceDetail (InvoiceDetail_ID, Invoice_ID, Amount) VALUES (707292, 707211, 3)");
		start(true, false, "Y", "N");
		File map = new File(temp.getRoot(), "maps/export.xml");
		write(map, exportMap.replace(":InvoiceRS.Invoice_ID", ":INV_ID")); // the map's SQL may use the invoice id
		new APStandardMultiFileExportProcessor().exportInvoices();

		String mine = null;
		for (File f : exportFolder.listFiles()) {
			// Each file name is a 14-digit stamp, a 3-digit number and the suffix, and the loop
			// looks at every file to find the one holding 707211.
			assertTrue(f.getName(), f.getName().matches("\\d{14}_\\d{3}_Invoice_Export\\.xml"));
			String xml = FileUtils.readFileToString(f, "UTF-8");
			if (xml.contains("<InvoiceId>707211</InvoiceId>"))
				mine = xml;
		}
		assertNotNull(mine);
		// The internal invoice is exported because excludeInternal is N, and its detail 707292 is
		// missing because excludeDetails is Y.
		assertFalse(mine, mine.contains("707292"));
		assertNotNull(value(707211, "ExportedDate"));

		// a failed export is reported as such
		sql("INSERT INTO Invoice (Invoice_ID, InvoiceStatus_CD, InternalInvoice) VALUES (707212, 'Posted', 'F')");
		// The map is rebuilt from exportMap, so the detail SQL now names a missing column; the
		// export of 707212 fails, it keeps no ExportedDate, and the rule log counts exactly one
		// error.
		write(map, exportMap.replace("Amount FROM", "NoSuchColumn FROM"));
		new APStandardMultiFileExportProcessor().exportInvoices();
		assertNull(value(707212, "ExportedDate"));
		String log = FileUtils.readFileToString(new File(logFolder, "TestRule.log"), "UTF-8");
		assertTrue(log, log.contains("completed with 1 error(s)"));
	}

	@Test
	public void paymentImportAppliesEachXmlFileAndRenamesItByOutcome() throws Exception {
		sql("INSERT INTO Invoice (Invoice_ID, InvoiceStatus_CD) VALUES (707221, 'Posted')");
		start(false, true, "N", "N");
		write(new File(importFolder, "good.xml"), "<Payments><Payment><InvoiceId>707221</InvoiceId><Amount>99.5</Amount></Payment></Payments>");
		write(new File(importFolder, "unknown.xml"), "<Payments><Payment><InvoiceId>7079998</InvoiceId><Amount>1</Amount></Payment></Payments>");
		write(new File(importFolder, "notes.txt"), "not a payment file");
		// An import-only processor: no exporter, and the standard import processor.
		new APStandardProcessor() {
			public APStandardExporter createExporter() { return null; }
			public APStandardImporter createImporter() { return new APStandardImportProcessor(); }
		}.run();

		assertEquals("Paid", value(707221, "InvoiceStatus_CD"));
		assertEquals(0, new java.math.BigDecimal("99.5").compareTo((java.math.BigDecimal) value(707221, "PaymentAmount")));
		String[] names = importFolder.list();
		Arrays.sort(names);
		assertEquals(3, names.length);
		// Sorted, the names are the good file with an imported stamp, the untouched notes.txt, and
		// the unknown-id file with an ERROR_IMPORTING stamp.
		assertTrue(names[0], names[0].matches("good\\.xml\\.imported_\\d{14}"));
		assertEquals("notes.txt", names[1]);
		assertTrue(names[2], names[2].matches("unknown\\.xml\\.ERROR_IMPORTING_\\d{14}"));
		// The last 14 characters are parsed with HH. A stamp written with 12-hour hours at 15:04
		// would read back as 03:04, twelve hours off and far outside the 120000 ms window.
		long stamped = new SimpleDateFormat("yyyyMMddHHmmss").parse(names[0].substring(names[0].length() - 14)).getTime();
		assertTrue("24-hour timestamp", Math.abs(System.currentTimeMillis() - stamped) < 120000);
	}
}
