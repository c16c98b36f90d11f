/*
 * Exports posted invoices that have not yet been exported into one XML file through a
 * BSIXMLMapper, then stamps their ExportedDate. exportInvoices first counts the matching invoices
 * and does the rest only when the count is positive: it builds the mapper from the export map
 * file, injects the export SQL and parameters, writes the file, and runs an UPDATE using the same
 * filter. The export timestamp, the database connection and both token replacers are created once
 * on first use and then reused, so the mapper's EXPDTE parameter and the stored ExportedDate share
 * one value. Failures are wrapped in APStandardException and are counted once in exportInvoices.
 */
package com.ixtenor.techserv.tsutil.apstd;

import com.ixtenor.importexport.BSIXMLMapper;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.text.DateTimeTokenReplacer;
import com.ixtenor.util.jdbc.JDBCUtil;

import java.io.File;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class APStandardSingleFileExportProcessor
   implements APStandardExporter {

	private JDBCUtil dbConnection;
	/**
	 * Fixed by the first call to getExportDateTime, or by setExportDateTime if that runs earlier;
	 * the mapper parameter and the UPDATE both read this one value.
	 */
	private Date exportDateTime;

	private APStandardTokenReplacer sqlTokenReplacer;
	private DateTimeTokenReplacer filenameTokenReplacer;


	// --------------------
	// Methods
	// --------------------

	/**
	 * Exports all posted invoices that have not been exported yet into a single
	 * file, then sets their ExportedDate.
	 */
	public void exportInvoices() {

		Log.beginLibTrace();

		// These counters are read in the finally block to choose the summary message; errorCount
		// can reach at most 1 because there is a single catch.
		int errorCount = 0;
		int readyForExportCount = 0;
		int actualExportCount = 0;

		try {
			Log.debug("Exporting invoices...");

			// Uses the same filter as the export and update queries, so a count of zero skips the
			// whole export.
			readyForExportCount = getInvoicesReadyForExportCount();
			Log.info("Invoices ready for export: " + readyForExportCount);

			if (readyForExportCount > 0) {
				// Fetched before the mapper is built, so addMapperParameters gets this same cached
				// value for EXPDTE.
				Date exportedDateTime = getExportDateTime();
				BSIXMLMapper exporter = getExporter();
				// exportFilePath is evaluated again here, so the output name is rebuilt from the
				// same template and the same cached filename replacer that getExporter used.
				runExporter(exporter, exportFilePath());
				Log.info("Invoices exported: " + readyForExportCount);

				// Runs only if mapIt returned without throwing; after an export failure the catch
				// skips this, and the invoices keep a null ExportedDate. The UPDATE re-applies the
				// filter when it runs rather than naming the exported rows, so its count can
				// differ from the earlier one; a mismatch is only logged.
				actualExportCount = updateExportedDate(exportedDateTime);
				if (actualExportCount != readyForExportCount) {
					Log.info("Not all invoice exported dates were set properly.");
				}
				Log.info("The ExportedDate field of " + actualExportCount
						+ " invoice record(s) was updated with today's date.");
			}

		} catch (Exception e) {
			Log.exception(e);
			errorCount++;
		} finally {
			String dateTime = Dates.formatDateTime(Dates.now());
			// If the count query itself threw, readyForExportCount is still 0, so this branch runs
			// and the error is reported only by the earlier Log.exception call.
			if (readyForExportCount == 0) {
				Log.info("No invoices were ready for export");
			} else {
				if (errorCount == 0) {
					String msg = "Invoice Export process completed without errors on " + dateTime + ". ";
					msg += "Invoices successfully exported: " + actualExportCount;
					Log.info(msg);
				} else {
					String msg = "Invoice Export process completed with " + errorCount + " error(s) on " + dateTime
							+ ". ";
					msg += "Invoices successfully exported: " + actualExportCount;
					Log.info(msg);
				}
			}

			Log.endLibTrace();
		}
	}


	protected int getInvoicesReadyForExportCount() throws APStandardException {

		int retValue = 0;
		ResultSet invIdRS = null;

		try {
			invIdRS = runSelect(invoiceCountQuery());

			if (invIdRS != null) {
				// Reads the first column of the first row; a null or empty result set leaves the
				// count at 0.
				if (invIdRS.next()) {
					retValue = invIdRS.getInt(1);
				}
			}

		} catch (Exception e) {
			throw new APStandardException("Cannot run invoice count query.", e);
		} finally {
			JDBCUtil.clearDBResources(invIdRS, true);
		}

		return retValue;
	}


	/**
	 * Prepares an export mapper.
	 */
	protected BSIXMLMapper getExporter() throws APStandardException {

		BSIXMLMapper exporter = null;

		try {
			String exportMapFile = configMgr().exportMapFilePath().getCanonicalPath();
			String exportFilePath = exportFilePath().getCanonicalPath();

			// The mapper loads the map document here, so setExportQuery below can edit it before
			// mapIt runs.
			exporter = new BSIXMLMapper(exportMapFile, exportFilePath, getDbNum(), configMgr().logger());

			exporter.setLogicCreator(Util.getLogicCreator());
			addMapperParameters(exporter);

			// The query goes straight into the map document rather than through runSelect, so its
			// :TQ: tokens must be replaced here.
			String query = getSqlTokenReplacer().replaceTokens(exportQuery());
			setExportQuery(exporter, query);

		} catch (Exception e) {
			throw new APStandardException("Cannot create BSIXMLMapper", e);
		}

		return exporter;
	}


	/**
	 * Runs the specified mapper.
	 * 
	 * @param exporter
	 */
	protected void runExporter(BSIXMLMapper exporter, File exportFile) throws APStandardException {

		try {
			Log.debug("Running exporter (" + exporter.getClass().getSimpleName() + ")...");
			exporter.setOutputXMLFile(exportFile.getCanonicalPath());
			exporter.mapIt();
			Log.debug("Invoice(s) exported to " + exportFile.getName());
		} catch (Exception e) {
			throw new APStandardException("Invoice export failed.", e);
		} finally {
			Log.debug("Exporter run complete");
		}
	}


	/**
	 * Sets the ExportedDate of the posted invoices that were not exported yet.
	 * 
	 * @return The number of updated invoice records.
	 */
	protected int updateExportedDate(Date dateTime) throws RuleConfigurationError, APStandardException {

		// runUpdate returns 0 on any exception, so a failed statement and an update that matched
		// no rows both reach the throw below.
		int retValue = runUpdate(updateExportedDateQuery(dateTime));

		if (retValue < 1) {
			String msg = "Exported file was created but there was a problem updating the ExportedDate field of the exported invoices.";
			msg += " Invoices will be exported again on next run.";
			throw new APStandardException(msg);
		}

		return retValue;
	}


	protected void addMapperParameters(BSIXMLMapper mapper) throws APStandardException {

		Log.beginLibTrace();

		try {
			// DODETAIL is 1 unless the configuration excludes details.
			mapper.addParameter("DODETAIL", includeDetailsFlag(), "Integer");
			mapper.addParameter("EXPDTE", getExportDateTime(), "Date");
		} catch (Exception e) {
			throw new APStandardException("Cannot add mapper parameters", e);
		} finally {
			Log.endLibTrace();
		}
	}


	/**
	 * Replaces the SQL query associated with the Invoice Export recordset in the
	 * AP Std. Export Map.
	 * 
	 * @param mapper
	 *            The export mapper.
	 * @param exportQuery
	 *            The new SQL statement.
	 * @throws APStandardException
	 *             on errors
	 */
	protected void setExportQuery(BSIXMLMapper mapper, String exportQuery) throws APStandardException {

		Log.beginLibTrace();
		try {
			Util.check(mapper, "Mapper");
			Util.check(exportQuery, "Export Query");

			// Walks XMLMapping, then Group with XMLTag InvoiceExport, then Recordset with Name
			// InvoiceRS, then SQL and Text. Any missing step yields null and a
			// NullPointerException, which the catch turns into APStandardException.
			Document doc = mapper.getInputDoc();
			Node xmlMappingNode = getXmlChildNode(doc, "XMLMapping");
			Node groupNode = getXmlChildNode(xmlMappingNode, "Group", "XMLTag", "InvoiceExport");
			Node rsNode = getXmlChildNode(groupNode, "Recordset", "Name", "InvoiceRS");
			Node sqlNode = getXmlChildNode(rsNode, "SQL");
			// The Text element must already contain a child node, whose value is overwritten with
			// the new SQL.
			Node textNode = getXmlChildNode(sqlNode, "Text").getChildNodes().item(0);
			textNode.setNodeValue(exportQuery);
			Log.debug("Export query set to: " + exportQuery);
		} catch (Exception e) {
			throw new APStandardException("Unable to set export query in export map");
		} finally {
			Log.endLibTrace();
		}
	}


	protected ResultSet runSelect(String selectQuery) throws APStandardException {

		ResultSet retValue = null;

		try {
			// Each query passes through the SQL token replacer, which resolves placeholders such
			// as :TQ: before execution.
			selectQuery = replaceSqlTokens(selectQuery);
			Log.debug("Running select query: " + selectQuery);
			retValue = getDbConnection().runQuery(selectQuery);
		} catch (Exception e) {
			throw new APStandardException(e);
		}

		return retValue;
	}


	protected int runUpdate(String updateQuery) {

		// if error, retValue = 0
		int retValue = -1;

		try {
			updateQuery = replaceSqlTokens(updateQuery);
			Log.debug("Running update query: " + updateQuery);
			retValue = getDbConnection().runUpdate(updateQuery);
		} catch (Exception e) {
			Log.exception(e);
			retValue = 0;
		}

		return retValue;
	}


	protected String replaceSqlTokens(String query) {
		return getSqlTokenReplacer().replaceTokens(query);
	}


	// --------------------
	// Properties
	// --------------------

	protected Date getExportDateTime() {
		// The first call captures the current time; later calls return that same instant.
		if (exportDateTime == null) {
			exportDateTime = now();
		}

		return exportDateTime;
	}


	protected void setExportDateTime(Date exportDateTime) {
		this.exportDateTime = exportDateTime;
	}


	protected Date now() {
		return new Date(new java.util.Date().getTime());
	}


	/**
	 * The SQL query that runs the export.
	 * 
	 * @return A query selecting the posted invoices that were not exported yet.
	 */
	protected String exportQuery() throws RuleConfigurationError {

		// includeInternalFlag is inlined as a literal. With 1 the test becomes 1 = 1 and internal
		// invoices are included; with 0 only rows where UPPER(InternalInvoice) != 'T' pass. Under
		// SQL null rules, rows whose InternalInvoice is NULL fail that comparison and are left
		// out.
		String sql = "SELECT * FROM :TQ:Invoice "
				+ "WHERE (UPPER(InvoiceStatus_CD) = 'POSTED') AND (ExportedDate IS NULL) "
				+ "AND ((UPPER(InternalInvoice) != 'T') OR (1 = " + includeInternalFlag() + "))";

		return sql;
	}


	protected String invoiceCountQuery() throws RuleConfigurationError {

		// This WHERE clause must stay identical to the ones in exportQuery and
		// updateExportedDateQuery, or the count, the exported rows and the stamped rows will
		// disagree.
		String sql = "SELECT COUNT(Invoice_ID) FROM :TQ:Invoice "
				+ "WHERE (UPPER(InvoiceStatus_CD) = 'POSTED') AND (ExportedDate IS NULL) "
				+ "AND ((UPPER(InternalInvoice) != 'T') OR (1 = " + includeInternalFlag() + "))";

		return sql;
	}


	protected String updateExportedDateQuery(Date dateTime) throws RuleConfigurationError {

		SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		// The pattern replaces the locale default and yields a value for the JDBC {ts '...'}
		// escape. The java.sql.Date from now() keeps the time of day, so HH:mm:ss.SSS is filled in.
		formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
		String exportedDate = formatter.format(dateTime);

		// The timestamp is embedded as a JDBC escape literal rather than bound as a parameter.
		String sql = "UPDATE :TQ:Invoice SET ExportedDate = {ts '" + exportedDate + "'}" +
				" WHERE (UPPER(InvoiceStatus_CD) = 'POSTED')" +
				" AND (ExportedDate IS NULL)" +
				" AND ((UPPER(InternalInvoice) != 'T') OR (1 = " + includeInternalFlag() + "))";

		return sql;
	}


	/**
	 * Lazily opens the database connection.
	 * 
	 * @return JDBCUtil
	 */
	protected JDBCUtil getDbConnection() throws APStandardException {

		// Opened once per processor, for the database number that getDbNum returns.
		if (dbConnection == null) {
			String databaseId = getDbNum();

            try {
            	dbConnection = new JDBCUtil(databaseId);
			} catch (Exception e) {
				String msg = "Cannot get database connection for Database [" + databaseId + "] .";
				throw new APStandardException(msg, e);
			}
		}

		return dbConnection;
	}

	protected APStandardTokenReplacer getSqlTokenReplacer() {
		if (sqlTokenReplacer == null) {
			sqlTokenReplacer = new APStandardTokenReplacer();
		}
		return sqlTokenReplacer;
	}

	/**
	 * Lazily creates the token replacer used for export file names.
	 * 
	 * @return The filenameTokenReplacer
	 */
	protected DateTimeTokenReplacer getFilenameTokenReplacer() throws Exception {
		if (filenameTokenReplacer == null) {
			// The whole replacer is cached, so the run date and time are taken from the
			// configuration once. Later file names reuse that value in the yyyyMMddHHmmss format.
			DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
			tr.setAutoRegisterTokens(true);
			tr.setDateTimeFormat(filenameTimestampFormat());
			tr.setRunDateTimeValue(configMgr().runDateTime());
			filenameTokenReplacer = tr;
		}
		return filenameTokenReplacer;
	}


	protected File exportFilePath() throws Exception {
		// The file goes in the configured export folder, named by generateExportFileName.
		return new File(configMgr().exportFolder(), generateExportFileName());
	}


	protected String generateExportFileName() throws Exception {

		String retValue = exportFilenameTemplate();
		DateTimeTokenReplacer tr = getFilenameTokenReplacer();

		if (tr != null) {
			// With the default template, @RunDateTime@ becomes the 14-digit run timestamp, giving
			// a name that ends in _Invoice_Export.xml.
			retValue = tr.replaceTokens(retValue);
		}

		return retValue;
	}


	protected String exportFilenameTemplate() {
		return "@RunDateTime@_Invoice_Export.xml";
	}


	protected String filenameTimestampFormat() {
		return "yyyyMMddHHmmss";
	}


	protected int includeInternalFlag() throws RuleConfigurationError {

		// Returns 0 when the configuration excludes internal invoices, otherwise 1; the queries
		// compare this number with 1.
		return (configMgr().excludeInternal() ? 0 : 1);
	}


	protected int includeDetailsFlag() throws RuleConfigurationError {

		return (configMgr().excludeDetails() ? 0 : 1);
	}


	protected String getDbNum() {
		return Util.getDbInfo().getDbNum();
	}


	protected String tableQualifier() {
		return Util.getDbInfo().getTableQualifierPrefix();
	}


	/**
	 * Convenience method for retrieving a child node, by name, and checking for
	 * a specific attribute value. Assumes insignificant whitespace.
	 * 
	 * @param parent
	 *            The parent node.
	 * @param tagName
	 *            The name of the child node tag.
	 * @param attrName
	 *            The attribute name for the child node.
	 * @param attrValue
	 *            The expected value for the specified attribute.
	 * @return The requested child node.
	 */
	protected Node getXmlChildNode(Node parent, String tagName, String attrName, String attrValue) {

		Node retValue = null;

		// A null parent returns null, which lets chained lookups in setExportQuery pass null along
		// instead of failing here.
		if (parent != null) {
			retValue = getXmlChildNode(parent.getChildNodes(), tagName, attrName, attrValue);
		}

		return retValue;
	}


	protected Node getXmlChildNode(NodeList nodes, String tagName, String attrName, String attrValue) {

		Node retValue = null;

		// An empty tagName returns null without scanning.
		if (!Util.isEmpty(tagName)) {

			for (int i = 0; i < nodes.getLength(); i++) {
				Node child = nodes.item(i);

				// Skipping non-element nodes ignores whitespace text between tags. Tag and
				// attribute comparisons are case-sensitive.
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					if (child.getNodeName().equals(tagName)) {

						// When no attribute filter is given, the first element with the tag name
						// is returned.
						if (Util.isEmpty(attrName) || Util.isEmpty(attrValue)) {
							retValue = child;
							break;
						} else {
							Node attr = child.getAttributes().getNamedItem(attrName);	// returns null if doesn't exist
							if (attr != null) {
								if (Util.isEmpty(attrValue) || attr.getNodeValue().equals(attrValue)) {
									retValue = child;
									break;
								}
							}
						}
					}
				}
			}
		}

		return retValue;
	}


	protected Node getXmlChildNode(Node parent, String tagName) {
		// Passes null filters, so this returns the first child element with the given name.
		return getXmlChildNode(parent, tagName, null, null);
	}


	protected APStandardConfigurationMgr configMgr() {
		// The cast requires the registered configuration manager to be an
		// APStandardConfigurationMgr; any other type causes a ClassCastException.
		return (APStandardConfigurationMgr) Util.getConfigurationMgr();
	}

}
