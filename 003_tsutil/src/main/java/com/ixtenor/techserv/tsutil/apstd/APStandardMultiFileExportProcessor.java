/*
 * Exports posted invoices with no ExportedDate one per file. It repeatedly asks the database for
 * the highest qualifying Invoice_ID, exports that invoice, and stamps its ExportedDate so the next
 * query moves on. The invoice id is shared through the inherited SQL token replacer, which fills
 * :INV_ID in the export, update and rollback queries. A run counter fed into the filename token
 * replacer goes into each file name. The first failure stops the loop and clears that invoice's
 * ExportedDate again.
 */
package com.ixtenor.techserv.tsutil.apstd;

import com.ixtenor.importexport.BSIXMLMapper;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.util.jdbc.JDBCUtil;

import java.sql.Date;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class APStandardMultiFileExportProcessor extends APStandardSingleFileExportProcessor
{
	/**
	 * Lazily built by getNumberFormatter; setNumberFormatter can replace it to change how the run
	 * counter appears in file names.
	 */
	private NumberFormat numberFormatter;

	/**
		Exports all available invoices, the file name of the exported invoice will include a run counter based on the count of 
		invoices exported.
	*/
	@Override
	public void exportInvoices()
	{
		Log.beginLibTrace();
		
		int errorCount = 0;
		int exportCount = 0;
		
		try
		{
			Log.debug("Exporting invoices...");
			// Ends when getNextInvoiceId finds no candidate or on the first error. The loop
			// progresses only because updateExportedDate sets ExportedDate, which drops the
			// invoice from the next MAX query.
			while (true)
			{
				Integer invoiceId = null;
				try
				{
					invoiceId = getNextInvoiceId();
					if (invoiceId == null) {
						break;
					}
					// Must come before getExporter and the update queries, since they all resolve
					// :INV_ID from this shared replacer; it also stays set for the rollback in the
					// catch block.
					getSqlTokenReplacer().setInvoiceId(invoiceId);
					// The counter is the number already exported plus one, so the first file gets
					// 001 and the next gets 002.
					setRunCounter(exportCount + 1);
					
					BSIXMLMapper exporter = getExporter();
					runExporter(exporter, exportFilePath());
					
					Date exportedDateTime = now();
					// Throws when no row was updated, sending control to the rollback path; each
					// invoice is stamped with its own fresh time here rather than the cached
					// export date-time.
					int recordsExported = updateExportedDate(exportedDateTime);
					if (recordsExported == 1) {
						exportCount++;
					}
					Log.info("Invoice exported successfully: invoice_id = " + invoiceId);
				}
				catch (Exception ex) {
					Log.exception(ex);
					errorCount++;
					if (invoiceId != null)
					{
						String msg = "Invoice (id: " + invoiceId + ") not exported due to error: " + 
							ex.getMessage() + " (" + ex.getCause() + ")";
						Log.error(msg);

						// Clears ExportedDate so the failed invoice qualifies again on a later
						// run; runUpdate returns 0 instead of throwing, which this check reports.
						int recordsRolledBack = runUpdate(rollbackExportedDateQuery());
						if (recordsRolledBack != 1) {
							Log.error("Rollback for invoice id = " + invoiceId + " FAILED.");
						}
					}
					else // invoiceId is null means it failed before an attempt to export the invoice
					{
						String msg = "Invoice export failed due to error: " + ex.getMessage() + " (" + ex.getCause() + ")";
						Log.error(msg);
					}
					break;
				}
			}
		}
		catch (Exception ex) {
			Log.exception(ex);
			errorCount++;
		}
		finally
		{
			String dateTime = Dates.formatDateTime(Dates.now());
			// Reached, for example, when the first getNextInvoiceId call returns null.
			if (exportCount == 0 && errorCount == 0)
			{
				Log.info("No invoices were ready for export");
			}
			else
			{
				if (errorCount == 0)
				{
					String msg = "Invoice Export process completed without errors on " + dateTime + ". ";
					msg += "Invoices successfully exported: " + exportCount;
					Log.info(msg);
				}
				else
				{
					String msg = "Invoice Export process completed with "  + errorCount + 
						" error(s) on " + dateTime + ". ";
					msg += "Invoices successfully exported: " + exportCount;
					Log.info(msg);
				}
			}
			Log.endLibTrace();
		}
	}

	/**
	 * Overload taking the invoice id: adds the inherited DODETAIL and EXPDTE parameters plus
	 * INV_ID as an Integer parameter; a null invoiceId throws NullPointerException, which is
	 * wrapped.
	 */
	protected void addMapperParameters(BSIXMLMapper mapper, Integer invoiceId) throws APStandardException
	{
		super.addMapperParameters(mapper);
		try {
			mapper.addParameter("INV_ID", invoiceId.toString(), "Integer");
		}
		catch (Exception ex) {
			throw new APStandardException(ex);
		}
	}

	@Override
	protected String exportQuery() throws RuleConfigurationError 
	{
		// :TQ: and :INV_ID are filled by the SQL token replacer in getExporter, so the mapper
		// selects just the current invoice.
		String sql = "SELECT * FROM :TQ:Invoice WHERE (Invoice_ID = :INV_ID)";
		return sql;
	}
	
	@Override
	protected String updateExportedDateQuery(java.sql.Date dateTime) throws RuleConfigurationError 
	{
		// The pattern gives year-month-day hour:minute:second.millis inside a JDBC timestamp
		// escape; unlike the parent version, the WHERE clause limits the update to the current
		// invoice id.
		SimpleDateFormat formatter = (SimpleDateFormat)DateFormat.getDateTimeInstance();
		formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
		String exportedDate = formatter.format(dateTime);
		String sql = "UPDATE :TQ:Invoice SET ExportedDate = {ts '" + exportedDate + "'}";
		sql += " WHERE (Invoice_ID = :INV_ID)";
		return sql;
	}
	
	protected String nextInvoiceIdQuery() throws RuleConfigurationError 
	{
		// MAX over no matching rows yields SQL NULL, which getNextInvoiceId treats as no more
		// invoices. With the flag at 1 the OR is true for every row, so internal invoices qualify;
		// at 0 only rows whose InternalInvoice is not 'T' pass, and a NULL InternalInvoice fails
		// that comparison.
		String sql = "SELECT MAX(INVOICE_ID) FROM :TQ:INVOICE";
		sql += " WHERE (InvoiceStatus_CD = 'Posted') AND (ExportedDate IS NULL)";
		sql += " AND ((InternalInvoice != 'T') OR (0 != " + excludeInternalFlag() + "))";
		return sql;
	}

	protected String rollbackExportedDateQuery() throws RuleConfigurationError 
	{
		// Runs while the SQL token replacer still holds the failed invoice's id.
		String sql = "UPDATE :TQ:Invoice SET ExportedDate = NULL WHERE (Invoice_ID = :INV_ID)";
		return sql;
	}

	protected Integer getNextInvoiceId() throws APStandardException
	{
		Integer retValue = null;

		Log.beginLibTrace();
		ResultSet invIdRS = null;
		try {
			invIdRS = runSelect(nextInvoiceIdQuery());
			if ((invIdRS != null) && invIdRS.next()) {
				// getInt returns 0 for SQL NULL, so both a NULL result and an id of 0 end the
				// export loop.
				retValue = invIdRS.getInt(1);
				if (retValue == 0) {
					retValue = null;
				}
			}
		}
		catch (APStandardException ex) {
			// Rethrown unchanged so only other exception types get wrapped.
			throw ex;
		}
		catch (Exception ex) {
			throw new APStandardException(ex);
		}
		finally {
			// Releases the result set even when reading it fails.
			JDBCUtil.clearDBResources(invIdRS, true);
			Log.endLibTrace();
		}
		return retValue;
	}

	protected String exportFilenameTemplate() {
		// Adds the @RunCounter@ token that setRunCounter fills, next to the run date-time token.
		return "@RunDateTime@_@RunCounter@_Invoice_Export.xml";
	}
	
	protected NumberFormat getNumberFormatter()
	{
		if (numberFormatter == null) {
			// Integer format without grouping and with at least three digits: 7 becomes 007, 1234
			// stays 1234.
			this.numberFormatter = NumberFormat.getIntegerInstance();
			numberFormatter.setGroupingUsed(false);
			numberFormatter.setMinimumIntegerDigits(3);
		}
		return numberFormatter;
	}
	
	protected void setNumberFormatter(NumberFormat numberFormatter)	{
		this.numberFormatter = numberFormatter;
	}

	protected void setRunCounter(int value) throws Exception 
	{
		// Must run before exportFilePath so the new counter reaches the generated file name.
		getFilenameTokenReplacer().putStringValue("RunCounter", getNumberFormatter().format(value));
	}
}
