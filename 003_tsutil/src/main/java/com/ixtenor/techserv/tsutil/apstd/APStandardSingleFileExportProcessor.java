/*
 * Exports every posted invoice with a null ExportedDate into one XML file, then stamps their
 * ExportedDate. The export uses a BSIXMLMapper driven by a configured export map whose SQL text is
 * replaced at run time. Queries carry :TQ: and :INV_ID tokens that a shared token replacer fills
 * before they reach a lazily opened JDBCUtil connection. The order is: count candidates, fix the
 * export date-time, build and run the mapper, then update ExportedDate. An update that affects no
 * rows raises an error, so the invoices stay eligible. The protected helpers serve as the hooks
 * the multi-file subclass overrides.
 */
package com.ixtenor.techserv.tsutil.apstd;

import com.ixtenor.importexport.BSIXMLMapper;
import com.ixtenor.techserv.tsutil.DateTimeTokenReplacer;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.jdbc.JDBCUtil;

import java.io.File;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class APStandardSingleFileExportProcessor implements APStandardExporter
{
	/**
	 * Opened on first use by getDbConnection and reused for every query.
	 */
	private JDBCUtil dbConnection;
	/**
	 * Cached on first call to getExportDateTime so the EXPDTE parameter and the ExportedDate stamp
	 * share one value.
	 */
	private Date exportDateTime;
	private APStandardTokenReplacer sqlTokenReplacer;
	/**
	 * Built once by getFilenameTokenReplacer; later token values such as a run counter are put
	 * into this same instance.
	 */
	private DateTimeTokenReplacer filenameTokenReplacer;
	
	/**
		Exports all available invoices in one file.
	*/
	public void exportInvoices()
	{
		Log.beginLibTrace();
		
		int errorCount = 0;
		int readyForExportCount = 0;
		int actualExportCount = 0;
		
		try
		{
			Log.debug("Exporting invoices...");
			
			// If this throws, the count stays 0, so the final block reports no invoices ready even
			// though the exception was logged and counted.
			readyForExportCount = getInvoicesReadyForExportCount();
			Log.info("Invoices ready for export: " + readyForExportCount);
			
			//
			// Only run rule when Invoices exist to export.
			//
			if (readyForExportCount > 0)
			{
				// Fetched before getExporter so the cached value passed as EXPDTE equals the one
				// written to ExportedDate.
				Date exportedDateTime = getExportDateTime();
				BSIXMLMapper exporter = getExporter();
				runExporter(exporter, exportFilePath());
				Log.info("Invoices exported: " + readyForExportCount);
				
				// A mismatch with the earlier count only logs a notice; zero updated rows throws
				// instead.
				actualExportCount = updateExportedDate(exportedDateTime);
				if (actualExportCount != readyForExportCount) {
					Log.info("Not all invoice exported dates were set properly.");
				}
				Log.info("The ExportedDate field of " + actualExportCount + " invoice record(s) was updated with today's date.");
			}
		}
		catch (Exception ex) {
			Log.exception(ex);
			errorCount++;
		}
		finally
		{
			String dateTime = Dates.formatDateTime(Dates.now());
			if (readyForExportCount == 0)
			{
				Log.info("No invoices were ready for export");
			}
			else
			{
				if (errorCount == 0)
				{
					String msg = "Invoice Export process completed without errors on " + dateTime + ". ";
					msg += "Invoices successfully exported: " + actualExportCount;
					Log.info(msg);
				}
				else
				{
					String msg = "Invoice Export process completed with "  + errorCount + " error(s) on " + dateTime + ". ";
					msg += "Invoices successfully exported: " + actualExportCount;
					Log.info(msg);
				}
			}
			Log.endLibTrace();
		}
	}
	
	protected int getInvoicesReadyForExportCount() throws APStandardException
	{
		int retValue = 0;
		ResultSet invIdRS = null;
		try {
			// A COUNT without GROUP BY returns one row; the checks leave 0 if no row comes back.
			invIdRS = runSelect(invoiceCountQuery());
			if ((invIdRS != null) && invIdRS.next()) {
				retValue = invIdRS.getInt(1);
			}
		}
		catch (Exception ex) {
			throw new APStandardException("Cannot run invoice count query.", ex);
		} 
		finally {
			JDBCUtil.clearDBResources(invIdRS, true);
		}
		return retValue;
	}
	
	protected BSIXMLMapper getExporter() throws APStandardException
	{
		BSIXMLMapper exporter = null;
		try 
		{
			// Both paths are made canonical before the mapper gets them; runExporter sets the
			// output file again.
			String exportMapFile = configMgr().exportMapFilePath().getCanonicalPath();
			String exportFilePath = exportFilePath().getCanonicalPath();
			exporter = new BSIXMLMapper(exportMapFile, exportFilePath, getDbNum(), configMgr().logger());
			exporter.setLogicCreator(Util.getLogicCreator());
			// Calls the one-argument hook, so subclasses change parameters by overriding that
			// signature.
			addMapperParameters(exporter);
			// Tokens are replaced before the query is put into the map document, so the mapper
			// receives finished SQL.
			String query = getSqlTokenReplacer().replaceTokens(exportQuery());
			setExportQuery(exporter, query);
		}
		catch (Exception ex) {
			throw new APStandardException("Cannot create BSIXMLMapper", ex);
		}
		return exporter;
	}

	protected void runExporter(BSIXMLMapper exporter, File exportFile) throws APStandardException 
	{
		try {
			Log.debug("Running exporter (" + exporter.getClass().getSimpleName() + ")...");
			exporter.setOutputXMLFile(exportFile.getCanonicalPath());
			exporter.mapIt();
			Log.debug("Invoice(s) exported to " + exportFile.getName());
		}
		catch (Exception ex) {
			throw new APStandardException("Invoice export failed.", ex);
		}
		finally {
			Log.debug("Exporter run complete");
		}
	}
	
	protected int updateExportedDate(Date dateTime) throws RuleConfigurationError, APStandardException
	{
		int retValue = runUpdate(updateExportedDateQuery(dateTime));
		// runUpdate reports a thrown database error as 0, so both that and no matching rows end up
		// here, leaving ExportedDate null.
		if (retValue < 1) {
			String msg = "Exported file was created but there was a problem updating the ExportedDate field of the exported invoices. Invoices will be exported again on next run.";
			throw new APStandardException(msg);
		}
		return retValue;
	}
	
	protected void addMapperParameters(BSIXMLMapper mapper) throws APStandardException
	{
		Log.beginLibTrace();
		try {
			mapper.addParameter("DODETAIL", excludeDetailsFlag(), "Integer");
			// Uses the cached export date-time, fixed at its first use in the run.
			mapper.addParameter("EXPDTE", getExportDateTime(), "Date");
		}
		catch (Exception ex) {
			throw new APStandardException("Cannot add mapper parameters", ex);
		}
		finally {
			Log.endLibTrace();
		}
	}
	
	protected void setExportQuery(BSIXMLMapper mapper, String exportQuery) throws APStandardException
	{
		Log.beginLibTrace();
		try {
			Util.check(mapper, "Mapper");
			Util.check(exportQuery, "Export Query");
			Document doc = mapper.getInputDoc();
			// Walks XMLMapping, then the Group whose XMLTag is InvoiceExport, its Recordset named
			// InvoiceRS, then SQL and Text, and replaces the first child of Text. A missing node
			// yields null and a NullPointerException further on, reported without its cause.
			Node xmlMappingNode = getXmlChildNode(doc, "XMLMapping");
			Node groupNode = getXmlChildNode(xmlMappingNode, "Group", "XMLTag", "InvoiceExport");
			Node rsNode = getXmlChildNode(groupNode, "Recordset", "Name", "InvoiceRS");
			Node sqlNode = getXmlChildNode(rsNode, "SQL");
			Node textNode = getXmlChildNode(sqlNode, "Text").getChildNodes().item(0);
			textNode.setNodeValue(exportQuery);
			Log.debug("Export query set to: " + exportQuery);
		}
		catch (Exception ex) {
			throw new APStandardException("Unable to set export query in export map");
		}
		finally {
			Log.endLibTrace();
		}
	}
	
	protected ResultSet runSelect(String selectQuery) throws APStandardException
	{
		ResultSet retValue = null;
		try {
			// Tokens are replaced here, so callers pass raw query text containing :TQ: and
			// :INV_ID.
			selectQuery = replaceSqlTokens(selectQuery);
			Log.debug("Running select query: " + selectQuery);
			// The caller owns the returned result set and must release it, as the count and
			// next-id methods do with JDBCUtil.clearDBResources.
			retValue = getDbConnection().runQuery(selectQuery);
		}
		catch (Exception ex) {
			throw new APStandardException(ex);
		}
		return retValue;
	}
	
	/**
	 * Unlike runSelect, errors are logged and returned as 0 rather than thrown, so callers must
	 * check the row count.
	 */
	protected int runUpdate(String updateQuery)
	{
		int retValue = -1;
		try {
			updateQuery = replaceSqlTokens(updateQuery);
			Log.debug("Running update query: " + updateQuery);
			retValue = getDbConnection().runUpdate(updateQuery);
		}
		catch (Exception ex) {
			Log.exception(ex);
			retValue = 0;
		}
		return retValue;
	}

	protected String replaceSqlTokens(String query) {
		return getSqlTokenReplacer().replaceTokens(query);
	}
	
	protected Date getExportDateTime() 
	{
		// The first call fixes the value for the life of this instance unless setExportDateTime
		// replaces it.
		if (exportDateTime == null) {
			exportDateTime = now();
		}
		return exportDateTime;
	}
	
	protected void setExportDateTime(Date exportDateTime) {
		this.exportDateTime = exportDateTime;
	}
	
	protected Date now() {
		// A java.sql.Date built from the current milliseconds keeps the time of day, which
		// updateExportedDateQuery formats down to milliseconds.
		return new java.sql.Date(new java.util.Date().getTime());
	}
	
	protected String exportQuery() throws RuleConfigurationError 
	{
		// Selects the same rows that invoiceCountQuery counts and updateExportedDateQuery stamps;
		// the three WHERE clauses must stay in step.
		String sql = "SELECT * FROM :TQ:Invoice WHERE (InvoiceStatus_CD = 'Posted') AND (ExportedDate IS NULL)";
		// Flag 1 makes the OR true for every row, so internal invoices are included; flag 0 keeps
		// only rows whose InternalInvoice is not 'T', and a NULL value also fails that test.
		String includeInternal = " AND ((InternalInvoice != 'T') OR (0 != " + excludeInternalFlag() + "))";
		sql += includeInternal;
		return sql;
	}
	
	protected String invoiceCountQuery() throws RuleConfigurationError 
	{
		String sql = "SELECT COUNT(Invoice_ID) FROM :TQ:Invoice WHERE (InvoiceStatus_CD = 'Posted') AND (ExportedDate IS NULL)";
		String includeInternal = " AND ((InternalInvoice != 'T') OR (0 != " + excludeInternalFlag() + "))";
		sql += includeInternal;
		return sql;
	}
	
	protected String updateExportedDateQuery(java.sql.Date dateTime) throws RuleConfigurationError 
	{
		// Cast to SimpleDateFormat to apply a fixed pattern; the result goes into a JDBC {ts
		// '...'} escape.
		SimpleDateFormat formatter = (SimpleDateFormat)DateFormat.getDateTimeInstance();
		formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
		String exportedDate = formatter.format(dateTime);
		String sql = "UPDATE :TQ:Invoice SET ExportedDate = {ts '" + exportedDate + "'}";
		sql += " WHERE (InvoiceStatus_CD = 'Posted') AND (ExportedDate IS NULL)";
		String includeInternal = " AND ((InternalInvoice != 'T') OR (0 != " + excludeInternalFlag() + "))";
		sql += includeInternal;
		return sql;
	}

	protected JDBCUtil getDbConnection() throws APStandardException 
	{
		if (dbConnection == null) {
			String databaseId = getDbNum(); 
			try {
				dbConnection = new JDBCUtil(databaseId);
			} 
			catch (Exception ex) {
				String msg = "Cannot get database connection for Database [" + databaseId + "] .";
				throw new APStandardException(msg, ex);
			}
		}
		return dbConnection;
	}
	
	protected APStandardTokenReplacer getSqlTokenReplacer()
	{
		if (sqlTokenReplacer == null) {
			sqlTokenReplacer = new APStandardTokenReplacer();
		}
		return sqlTokenReplacer;
	}
	
	protected DateTimeTokenReplacer getFilenameTokenReplacer() throws Exception
	{
		if (filenameTokenReplacer == null) 
		{
			DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
			// Created once with the timestamp pattern and the configuration manager's run
			// date-time, so later calls reuse the run date-time captured at creation.
			tr.setAutoRegisterTokens(true);
			tr.setDateTimeFormat(filenameTimestampFormat());
			tr.setRunDateTimeValue(configMgr().runDateTime());
			filenameTokenReplacer = tr;
		}
		return filenameTokenReplacer;
	}
	
	protected File exportFilePath() throws Exception 
	{
		// Called by both getExporter and runExporter, and each call regenerates the name from the
		// template, so token values must not change between them.
		return new File(configMgr().exportFolder(), generateExportFileName());
	}
	
	protected String generateExportFileName() throws Exception {
		String retValue = exportFilenameTemplate();
		DateTimeTokenReplacer tr = getFilenameTokenReplacer();
		if (tr != null)
		{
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
	
	protected int excludeInternalFlag() throws RuleConfigurationError
	{
		// Turned into 1 or 0 because the value is spliced directly into SQL text.
		return (configMgr().excludeInternal() ? 1 : 0);
	}
	
	protected int excludeDetailsFlag() throws RuleConfigurationError
	{
		// Passed to the mapper as the Integer parameter DODETAIL.
		return (configMgr().excludeDetails() ? 1 : 0);
	}
	
	protected String getDbNum() {
		return Util.getDbInfo().getDbNum();
	}

	protected String tableQualifier() {
		return Util.getDbInfo().getTableQualifierPrefix();
	}
	
	protected Node getXmlChildNode(Node parent, String tagName, String attrName, String attrValue) 
	{
		Node retValue = null;
		if (parent != null) 
		{
			retValue = getXmlChildNode(parent.getChildNodes(), tagName, attrName, attrValue);
		}
		return retValue;
	}

	protected Node getXmlChildNode(NodeList nodes, String tagName, String attrName, String attrValue) 
	{
		Node retValue = null;
		// Returns the first element child whose name matches exactly. When attrName or attrValue
		// is empty, the attribute is ignored; otherwise the child must carry attrName with exactly
		// attrValue, or the search moves on. An empty tagName or no match gives null.
		if (!Util.isEmpty(tagName)) 
		{
			for (int i = 0; i < nodes.getLength(); i++) 
			{
				Node child = nodes.item(i);
				if ((child.getNodeType() == Node.ELEMENT_NODE) && child.getNodeName().equals(tagName)) 
				{
					// Bail out if we are ignoring attribute
					if (Util.isEmpty(attrName) || Util.isEmpty(attrValue)) 
					{
						retValue = child;
						break;
					}
					
					// Get named attribute
					Node attr = child.getAttributes().getNamedItem(attrName);
					if (attr != null) 
					{
						// If we are matching on attribute value, compare values
						if (Util.isEmpty(attrValue) || attr.getNodeValue().equals(attrValue)) 
						{
							retValue = child;
							break;
						}
					}
				}
			}
		}
		return retValue;
	}

	protected Node getXmlChildNode(Node parent, String tagName) 
	{
		// Matches by tag name alone.
		return getXmlChildNode(parent, tagName, null, null);
	}
	
	protected APStandardConfigurationMgr configMgr() 
	{
		// The cast expects the global configuration manager to be an APStandardConfigurationMgr;
		// any other type throws ClassCastException.
		return (APStandardConfigurationMgr)Util.getConfigurationMgr();
	}
}
