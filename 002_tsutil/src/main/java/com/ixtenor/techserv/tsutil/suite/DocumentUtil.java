package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.util.DocumentStorageSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Creates Document and DocumentFile rows and copies files into document storage. Each method calls
 * Log.endLibTrace in finally, so the trace closes even when a check or insert throws.
 */
public class DocumentUtil
{
    /**
     * Create a Document record for the specified invoice.
     * @return the newly-created document Id
     */
    public Integer createInvoiceDocument (Integer invoiceId, String docType, String docDescription) throws RuleError, Exception
    {
        // "Invoice_ID" is the Document column that receives the invoice id.
        return createDocument (invoiceId, docType, docDescription, "Invoice_ID");
    }

    /**
     * Create a Document record for the specified matter.
     * @return the newly-created document Id
     */
    public Integer createMatterDocument (Integer matterId, String docType, String docDescription) throws RuleError, Exception
    {
        return createDocument (matterId, docType, docDescription, "MatterNumber_ID");
    }

    /**
     * Create a Document record for the specified matter or invoice.
     * @param idColumn the Document column that receives objectId
     * @return the newly-created document Id
     */
    public Integer createDocument (Integer objectId, String docType, String docDescription, String idColumn) throws RuleError, Exception
    {
        Integer documentId = null;
        Log.beginLibTrace ();
        try
        {
            Util.check (objectId, "Object Id");
            Util.check (docType, "Document Type");
            // A null description is stored as an empty string, not NULL.
            if (docDescription == null)
                docDescription = "";
            // The id comes from the sequence before the insert. It is both bound as Document_ID
            // and returned.
            documentId = DbBase.generateNextSequenceNumber ("Document");
            // idColumn is joined into the SQL text rather than bound, so it must name a Document
            // column; the wrappers above pass "Invoice_ID" or "MatterNumber_ID". The eight columns
            // and eight placeholders line up with params in the same order.
            StringBuilder sb = new StringBuilder ()
                .append ("INSERT INTO :TQ:Document (Document_ID, ")
                .append (idColumn)
                .append (", DocumentType_CD, Description, DocumentDate, HasDocuments, ChangeBy, LastChange) ")
                .append ("VALUES (?,?,?,?,?,?,?,?)")
                ;
            String sql = sb.toString ();
            Object[] params = new Object[] {
                    documentId,
                    objectId,
                    docType,
                    docDescription,
                    Dates.today (),
                    "T",
                    Util.getUserData().getLoginName(),
                    Dates.now ()
            };
            // Exactly one row must be inserted. On any other count a RuleError is thrown, and
            // documentId is already set, so the trace still records that id.
            if (Sql.update (sql, params) != 1)
                throw new RuleError ("Unable to insert document for " + docType + "/" + docDescription);
        }
        finally
        {
            Log.endLibTrace (documentId);
        }
        return documentId;
    }

    public Integer createInvoiceDocumentFile (Integer invoiceId, File docFile, String docDescription) throws Exception
    {
        return createDocumentFile (invoiceId, docFile, docDescription);
    }

    public Integer createMatterDocumentFile (Integer matterId, File docFile, String docDescription) throws Exception
    {
        return createDocumentFile (matterId, docFile, docDescription);
    }

    public Integer createDocumentFile (Integer objectId, File docFile, String docDescription) throws Exception
    {
        Integer documentFileId = null;
        Log.beginLibTrace ();
        try
        {
            Util.check (objectId, "Object Id");
            Util.check (docFile, "Document File");
            if (docDescription == null)
                docDescription = "";
            // The file must exist and be readable now, because its absolute path and current
            // length are recorded in the row. The file itself is not copied.
            if (! Paths.isReadableFile (docFile))
                throw new RuleError ("File does not exist: " + docFile);
            documentFileId = DbBase.generateNextSequenceNumber ("DocumentFile");
            // TableName is always "Document" and objectId goes into Row_ID.
            // retrieveDocumentFilePathsForInvoice joins Row_ID to Document.Document_ID, so a row
            // is found there only when objectId is a Document_ID.
            String sql = "INSERT INTO :TQ:DocumentFile (DocumentFile_ID, TableName, Description, Row_ID, FilePath, FileSize, ChangeBy, LastChange) VALUES (?,?,?,?,?,?,?,?)";
            Object[] params = new Object[] {
                documentFileId,
                "Document",
                docDescription,
                objectId,
                docFile.getAbsolutePath(),
                docFile.length(),
                Util.getUserData().getLoginName (),
                Dates.now()
            };
            if (Sql.update (sql, params) != 1)
                throw new RuleError ("Unable to insert document file for " + docFile.getAbsolutePath ());
        }
        finally
        {
            Log.endLibTrace (documentFileId);
        }
        return documentFileId;
    }

    /**
     * Convenience method - uses {@link #createInvoiceDocument(Integer, String, String)} and
     * {@link #createInvoiceDocumentFile(Integer, File, String)}.
     * Use SYSTEM for the logged in user.  Upon return,
     * the login user context will be restored.
     * @return the newly-created document file Id
     */
    public Integer createInvoiceDocumentFile (Invoice invoice, File docFile, String docType, String docDescription) throws Exception
    {
        Integer documentFileId = null;
        Log.beginLibTrace();
        String origLoginName = null;
        try
        {
            Util.check (invoice, "Invoice");
            Util.check (docFile, "Document File");
            // ChangeBy in both inserts is read from this shared UserData, so switching the login
            // name to SYSTEM stamps both rows with SYSTEM.
            UserData ud = Util.getUserData ();
            origLoginName = ud.getLoginName ();
            ud.setLoginName ("SYSTEM");
            Integer invoiceId = invoice.getInvoice_id ();
            Integer documentId = createInvoiceDocument (invoiceId, docType, docDescription);
            if (documentId == null)
                throw new RuleError ("Invoice Document creation failed");
            // The new document id, not the invoice id, becomes the file's Row_ID. This links the
            // file to the Document row just created.
            documentFileId = createInvoiceDocumentFile (documentId.intValue (), docFile, docDescription);
        }
        finally
        {
            // Restoring in finally also covers failures. The name is restored only when the
            // original was non-empty, so a null or empty login name stays SYSTEM after return.
            if (! Util.isEmpty (origLoginName))
                Util.getUserData().setLoginName (origLoginName);
            Log.endLibTrace (documentFileId);
        }
        return documentFileId;
    }

    /**
     * Copies the specified file to the configured document storage path,
     * and returns the destination {@link File} object.
     * Note that the file's absolute path will be discarded, and the destination will be in the
     * document storage location with the same file name.
     */
    public File copyFileToDocumentStorage (File file) throws Exception
    {
        File retValue = null;
        Log.beginLibTrace ();
        try
        {
            Util.check (file, "File");
            if (! Paths.isReadableFile (file))
                throw new RuleError ("File does not exist or is not readable: " + file);
            DocumentStorageSettings docStorage = new DocumentStorageSettings (Util.getUserData ());
            // Three checks run before any copy: the source is readable, storage uses the file
            // server, and the target folder is writable. Each failure is a RuleError.
            if (! docStorage.isFileserver ())
                throw new RuleError ("Suite is not configured to use the file system for document storage");
            File docStorageFolder = new File (docStorage.getDocStoragePath ());
            if (! Paths.isWritableFolder (docStorageFolder))
                throw new RuleError ("Document Storage folder is not writable: " + docStorageFolder);
            // Only the file name is kept, so two sources with the same name map to one
            // destination. FileUtils.copyFile then replaces the existing file there.
            retValue = new File (docStorageFolder, file.getName ());
            FileUtils.copyFile (file, retValue);
        }
        finally
        {
            Log.endLibTrace (retValue);
        }
        return retValue;
    }

    /**
     * Retrieve a collection of document files for the specified invoice Id.
     * If a list of description keywords are provided, only documents with descriptions
     * that contain at least one of them (anywhere in the description) will be considered.
     * If a list of extensions are provided, only files that end with at least one entry
     * will be considered.
     * @param fileExtensions needn't start with the period, but if it does, that's OK too.
     */
	public static Collection<File> retrieveDocumentFilePathsForInvoice (Integer invoiceId, String[] descriptionKeywords, String[] fileExtensions) throws Exception
    {
        // The result is never null; it is empty when nothing matches.
        Collection<File> retValue = new ArrayList<File>();
        Log.beginLibTrace ();
        try
        {
            // Only DocumentFile rows whose BinaryObject is null are returned.
            String sql = "SELECT :COLNAMES: FROM :TQ:Document doc LEFT JOIN :TQ:DocumentFile df ON (df.Row_ID = doc.Document_ID) WHERE (doc.Invoice_ID = ?) AND (df.BinaryObject IS NULL)";
            List<Object> paramList = new ArrayList<Object> ();
            // Parameters are added in placeholder order: the invoice id, then one per keyword,
            // then one per extension.
            paramList.add (invoiceId);
            if (! Util.isEmpty (descriptionKeywords))
            {
                StringBuilder sb = new StringBuilder ();
                for (String keyword : descriptionKeywords)
                {
                    if (sb.length () > 0)
                        sb.append (" OR ");
                    sb.append ("LOWER(df.Description) LIKE ?");
                    // Keywords match the DocumentFile description anywhere, ignoring case: "Bill"
                    // becomes "%bill%". The OR group is ANDed with the rest, so any one keyword
                    // suffices.
                    paramList.add ("%" + keyword.toLowerCase () + "%");
                }
                sql += " AND (" + sb.toString () + ")";
            }
            if (! Util.isEmpty (fileExtensions))
            {
                StringBuilder sb = new StringBuilder ();
                for (String extension : fileExtensions)
                {
                    // Extensions match the end of the path, ignoring case. "pdf" and ".PDF" both
                    // become "%.pdf", so "scan.pdf" matches but "pdf_notes.txt" does not.
                    if (! extension.startsWith ("."))
                        extension = "." + extension;
                    if (sb.length () > 0)
                        sb.append (" OR ");
                    sb.append ("LOWER(df.FilePath) LIKE ?");
                    paramList.add ("%" + extension.toLowerCase ());
                }
                sql += " AND (" + sb.toString () + ")";
            }
            Object[] params = paramList.toArray ();
            String[] colNames = new String[] {"df.FilePath"};
            Collection<String> paths = Sql.select (sql, params, colNames, String.class);
            if (! Util.isEmpty (paths))
            {
                for (String path : paths)
                    if (path != null)
                        retValue.add(new File(path));
            }
        }
        finally
        {
            Log.endLibTrace (retValue);
        }
        return retValue;
    }

    /**
     * Convenience accessor method for {@link #retrieveDocumentFilePathsForInvoice(Integer, String[], String[])}.
     * @param extensionList needn't start with the period, but if it does, that's OK too.
     */
    public static Collection<File> retrieveDocumentFilePathsForInvoice (Integer invoiceId, Collection<String> keywordList, Collection<String> extensionList) throws Exception
    {
        // Null lists become null arrays, which add no filter.
        String[] keywords = keywordList == null ? null : keywordList.toArray (new String[] {});
        String[] extensions = extensionList == null ? null : extensionList.toArray (new String[] {});
        return retrieveDocumentFilePathsForInvoice (invoiceId, keywords, extensions);
    }
}
