package com.ixtenor.techserv.tsutil.apstd;

import com.ixtenor.importexport.BSIXMLMapper;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.util.jdbc.JDBCUtil;

import java.sql.Date;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * An implementation of {@link APStandardSingleFileExportProcessor} using a single invoiceId at a time access and generating multiple
 * output files. 
 * 
 * This class is designed to be used "as is". A simple instance can be created as follows:
 * 
 * <pre><code>&#64;PluginFactory
 * public static class APStandardMultiFileExportProcessorFactory extends DefaultInputProcessorFactory {
 *    &#64;Override
 *    protected ConfigurationMgr buildConfigurationMgr() throws RuleError {
 *       return configurationMgr;
 *    }
 *    
 *    &#64;Override
 *    protected InputProcessor buildInputProcessor() throws RuleError {
 *       return new APStandardMultiFileExportProcessor();
 *    }
 * }</code></pre>
 */
public class APStandardMultiFileExportProcessor extends APStandardSingleFileExportProcessor {
    /**
     * Created lazily by getNumberFormatter(), or supplied through setNumberFormatter().
     */
    private NumberFormat numberFormatter;
    
    @Override
    /**
     * Exports all available invoices, one file per invoice.
     * 
     * Invoices are selected from those with "Posted" status, no exported date set, and not marked as Internal (unless 
     * internal are included). For each invoice id the exporter is run and the exported date is set. If an error occurs,
     * an error message is written to the log, the exported date is rolled back and the export stops.
     */
    public void exportInvoices() {
        Log.beginLibTrace();
        int errorCount = 0;
        int exportCount = 0;
        
        try {
            Log.debug("Exporting invoices...");
            Integer invoiceId;

            // The loop ends only when no invoice remains. Each export sets ExportedDate, which
            // drops that invoice from nextInvoiceIdQuery() results.
            while (true) {
                invoiceId = null;
                try {
                    invoiceId = getNextInvoiceId();
                    if (invoiceId == null) {
                        break;
                    }
                    
                    // This is set before the exporter is built, so :INV_ID queries, including the
                    // rollback below, refer to this invoice.
                    getSqlTokenReplacer().setInvoiceId(invoiceId);
                    // The counter is one-based: after two successful exports, the next file gets
                    // "003".
                    setRunCounter(exportCount + 1);
                    BSIXMLMapper exporter = getExporter();
                    // The file is written before ExportedDate is set.
                    runExporter(exporter, exportFilePath());

                    Date exportedDateTime = now();
                    int ret = updateExportedDate(exportedDateTime);
                    // An update that changes other than one row is not counted, although the
                    // invoice is still logged as exported.
                    if (ret == 1) {
                        exportCount++;
                    }
                    
                    Log.info("Invoice exported successfully: invoice_id = " + invoiceId);
                } catch (Exception e) {
                    Log.exception(e);
                    errorCount++;
                    // A null id means selecting the next invoice failed, so there is nothing to
                    // roll back.
                    if (invoiceId != null) {
                        String msg = "Invoice (id: " + invoiceId + ") not exported due to error: " + e.getMessage() + " (" + e.getCause() + ")";
                        Log.error(msg);
                        // Clearing ExportedDate makes this invoice eligible again on the next run.
                        if (runUpdate(rollbackExportedDateQuery()) != 1) {
                            Log.error("Rollback for invoice id = " + invoiceId + " FAILED.");
                        }
                    } else {
                        String msg = "Invoice export failed due to error: " + e.getMessage() + " (" + e.getCause() + ")";
                        Log.error(msg);
                    }
                    // The first error ends the run, and the remaining invoices wait for a later
                    // run.
                    break;
                } 
            }
        } catch (Exception e) {
            Log.exception(e);
            errorCount++;
        } finally {
            String dateTime = Dates.formatDateTime(Dates.now());
            // The "none ready" message is logged only when nothing was exported and nothing failed.
            if (exportCount == 0 && errorCount == 0) {
                Log.info("No invoices were ready for export");
            } else {
                if (errorCount == 0) {
                    String msg = "Invoice Export process completed without errors on " + dateTime + ". ";
                    msg += "Invoices successfully exported: " + exportCount;
                    Log.info(msg);
                } else {
                    String msg = "Invoice Export process completed with " + errorCount + " error(s) on " + dateTime + ". ";
                    msg += "Invoices successfully exported: " + exportCount;
                    Log.info(msg);
                }
            }
            Log.endLibTrace();
        }
    }
    
    /**
     * In addition to those parameters handled by {@link APStandardSingleFileExportProcessor#addMapperParameters(BSIXMLMapper)},
     * the invoiceId is provided as "INV_ID" to allow for easy reference within the database query.
     */
    protected void addMapperParameters(BSIXMLMapper mapper, Integer invoiceId) throws APStandardException {
        super.addMapperParameters(mapper);
        try {
            // A null invoiceId causes a NullPointerException here, which is wrapped in an
            // APStandardException.
            mapper.addParameter("INV_ID", invoiceId.toString(), "Integer");
        } catch (Exception e) {
            throw new APStandardException(e);
        }
    }
    
    /**
     * Called by getExporter(): adds the parameters with the id of the invoice being exported.
     */
    @Override
    protected void addMapperParameters(BSIXMLMapper mapper) throws APStandardException {
        addMapperParameters(mapper, Integer.valueOf(getSqlTokenReplacer().getInvoiceId()));
    }
    
    @Override
    protected String exportQuery() throws RuleConfigurationError {
        String sql = "SELECT * FROM :TQ:Invoice WHERE (Invoice_ID = :INV_ID)";
        
        return sql;
    }
    
    @Override
    protected String updateExportedDateQuery(Date dateTime) throws RuleConfigurationError {
        SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateTimeInstance();
        // "SSS" pads milliseconds to three digits, so 7 ms gives ".007" and 250 ms gives ".250".
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String exportedDate = formatter.format(dateTime);
        
        // The time is embedded as a literal inside the JDBC timestamp escape {ts '...'}.
        String sql = "UPDATE :TQ:Invoice SET ExportedDate = {ts '" + exportedDate + "'}";
        sql += " WHERE (Invoice_ID = :INV_ID)";
        
        return sql;
    }

    /**
     * Returns the SQL query to retrieve the next available invoiceId for export.
     */
    protected String nextInvoiceIdQuery() throws RuleConfigurationError {
        // MAX selects the highest remaining id, so invoices are exported in descending id order
        // while RunCounter ascends.
        String sql = "SELECT MAX(INVOICE_ID) FROM :TQ:INVOICE";
        sql += " WHERE (UPPER(InvoiceStatus_CD) = 'POSTED')";
        sql += " AND (ExportedDate IS NULL)";
        
        // When includeInternalFlag() yields 1, the OR admits every row. Otherwise, rows whose
        // InternalInvoice is NULL are also excluded, because NULL != 'T' is not true in SQL.
        sql += " AND ((UPPER(InternalInvoice) != 'T') OR (1 = " + includeInternalFlag() + "))";
        
        return sql;
    }
    
    /**
     * Returns a SQL query that will set the exported date to NULL for the invoice that is currently being exported.
     *
     * This is used for error recovery purposes only.
     */
    protected String rollbackExportedDateQuery() throws RuleConfigurationError {
        String sql = "UPDATE :TQ:Invoice SET ExportedDate = NULL WHERE (Invoice_ID = :INV_ID)";
        return sql;
    }
    
    /**
     * Returns the next available invoiceId that is ready for export, or null if there is none. This uses {@link #nextInvoiceIdQuery()}.
     */
    protected Integer getNextInvoiceId() throws APStandardException {
        Integer retValue = null;
        Log.beginLibTrace();        
        ResultSet invIdRS = null;
        try {
            invIdRS = runSelect(nextInvoiceIdQuery());
            // MAX over no rows returns a single NULL row, and getInt reads SQL NULL as 0. Mapping
            // 0 to null ends the loop, and it also means invoice id 0 is never exported.
            if ((invIdRS != null) && (invIdRS.next())) {
                retValue = invIdRS.getInt(1);
                if (retValue.intValue() == 0) {
                    retValue = null;
                }
            }
        } catch (APStandardException e) {
            throw e;
        } catch (Exception e) {
            throw new APStandardException(e);
        } finally {
            JDBCUtil.clearDBResources(invIdRS, true);
            Log.endLibTrace();
        }
        
        return retValue;
    }

    @Override
    protected String exportFilenameTemplate() {
        // For example, the third file is named "<RunDateTime>_003_Invoice_Export.xml".
        return "@RunDateTime@_@RunCounter@_Invoice_Export.xml";
    }

    /**
     * Returns a {@link NumberFormat}, set to format integers with at least three digits (padded with leading zeros) and no grouping.
     * The object is created if needed. 
     */
    protected NumberFormat getNumberFormatter() {
        if (numberFormatter == null) {
            numberFormatter = NumberFormat.getIntegerInstance();
            numberFormatter.setGroupingUsed(false);
            // With no grouping and at least three digits, 7 becomes "007" and 1234 stays "1234".
            numberFormatter.setMinimumIntegerDigits(3);
        } 
        return numberFormatter;
    }
    
    /**
     * Sets the {@link NumberFormat} used to format the run counter.
     */
    protected void setNumberFormatter(NumberFormat numberFormatter) {
        this.numberFormatter = numberFormatter;
    }
    
    /**
     * Sets the "RunCounter" value in the {@link #getFilenameTokenReplacer()}.
     */
    protected void setRunCounter(int value) throws Exception {
        getFilenameTokenReplacer().putStringValue("RunCounter", getNumberFormatter().format(value));
    }
}
