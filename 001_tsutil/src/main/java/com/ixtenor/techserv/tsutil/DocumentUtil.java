/*
 * Records files in the document tables through SQL inserts. A Document row is tied to an invoice
 * or a matter by its id column, and a DocumentFile row points at a file by its absolute path and
 * size. Each insert takes its key from DbBase.generateNextSequenceNumber and stamps the current
 * login name and time. A RuleError is thrown unless exactly one row is inserted. The invoice
 * method taking an Invoice chains the two inserts while acting as the SYSTEM login, and
 * copyFileToDocumentStorage copies a file into the configured storage folder.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.util.DocumentStorageSettings;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class DocumentUtil {

    /**
     * Links the document to an invoice through the Invoice_ID column; the matter variant uses
     * MatterNumber_ID.
     */
    public Integer createInvoiceDocument(Integer invoiceId, String docType,
            String docDescription) throws RuleError, Exception {
        return createDocument(invoiceId, docType, docDescription, "Invoice_ID");
    }

    public Integer createMatterDocument(Integer matterId, String docType,
            String docDescription) throws RuleError, Exception {
        return createDocument(matterId, docType, docDescription,
                "MatterNumber_ID");
    }

    /**
     * idColumn is joined into the SQL text, so it must name a real column of the Document table;
     * the other values are bound as parameters. A null description is stored as an empty string,
     * HasDocuments is always set to T, and the new Document_ID is returned.
     */
    public Integer createDocument(Integer objectId, String docType,
            String docDescription, String idColumn) throws RuleError,
            Exception {
        Integer documentId = null;

        Log.beginLibTrace();
        try {
            Util.check(objectId, "Object Id");
            Util.check(docType, "Document Type");
            if (docDescription == null) {
                docDescription = "";
            }

            documentId = DbBase.generateNextSequenceNumber("Document");
            String sql = "INSERT INTO :TQ:Document (Document_ID, " + idColumn
                    + ", DocumentType_CD, Description, DocumentDate, "
                    + "HasDocuments, ChangeBy, LastChange) "
                    + "VALUES (?,?,?,?,?,?,?,?)";
            Object[] params = new Object[] {
                    documentId,
                    objectId,
                    docType,
                    docDescription,
                    Dates.today(),
                    "T",
                    Util.getUserData().getLoginName(),
                    Dates.now()
            };
            int rowsInserted = Sql.update(sql, params);

            if (rowsInserted != 1) {
                throw new RuleError("Unable to insert document for "
                        + docType + "/" + docDescription);
            }
        } finally {
            Log.endLibTrace(documentId);
        }
        return documentId;
    }

    /**
     * Both wrappers pass straight to createDocumentFile, which always writes the table name
     * Document, so the id given here becomes the Row_ID that points at the owning Document row.
     */
    public Integer createInvoiceDocumentFile(Integer invoiceId, File docFile,
            String docDescription) throws Exception {
        return createDocumentFile(invoiceId, docFile, docDescription);
    }

    public Integer createMatterDocumentFile(Integer matterId, File docFile,
            String docDescription) throws Exception {
        return createDocumentFile(matterId, docFile, docDescription);
    }

    /**
     * Throws RuleError if Paths.isReadableFile rejects the file. The file itself is not copied:
     * the row stores its absolute path and its length in bytes at this moment, so later changes to
     * the file are not reflected in the row.
     */
    public Integer createDocumentFile(Integer objectId, File docFile,
            String docDescription) throws Exception {
        Integer documentFileId = null;

        Log.beginLibTrace();
        try {
            Util.check(objectId, "Object Id");
            Util.check(docFile, "Document File");
            if (docDescription == null) {
                docDescription = "";
            }

            if (!Paths.isReadableFile(docFile)) {
                throw new RuleError("File does not exist: " + docFile);
            }

            documentFileId = DbBase.generateNextSequenceNumber("DocumentFile");
            String sql = "INSERT INTO :TQ:DocumentFile (DocumentFile_ID, "
                    + "TableName, Description, Row_ID, FilePath, FileSize, "
                    + "ChangeBy, LastChange) VALUES (?,?,?,?,?,?,?,?)";
            Object[] params = new Object[] {
                    documentFileId,
                    "Document",
                    docDescription,
                    objectId,
                    docFile.getAbsolutePath(),
                    docFile.length(),
                    Util.getUserData().getLoginName(),
                    Dates.now()
            };
            int rowsInserted = Sql.update(sql, params);

            if (rowsInserted != 1) {
                throw new RuleError("Unable to insert document file for "
                        + docFile.getAbsolutePath());
            }
        } finally {
            Log.endLibTrace(documentFileId);
        }
        return documentFileId;
    }

    /**
     * Create a single document with a single document file for the specified
     * invoice. The document file refers to the specified file at its current
     * location. An empty description is used if none is given.
     * 
     * @param invoice
     * @param docFile
     * @param docType
     * @param docDescription
     * @return DocumentFile Id
     * @throws Exception
     */
    public Integer createInvoiceDocumentFile(Invoice invoice, File docFile,
            String docType, String docDescription) throws Exception {
        Integer documentFileId = null;
        Log.beginLibTrace();
        // Stays null until the login is switched, so the finally block restores only a login that
        // was actually replaced.
        String origLoginName = null;
        try {
            Util.check(invoice, "Invoice");
            Util.check(docFile, "Document File");

            // Temporarily switch to the SYSTEM user
            UserData ud = Util.getUserData();
            origLoginName = ud.getLoginName();
            // As a result, the ChangeBy column written by both inserts below reads SYSTEM.
            ud.setLoginName("SYSTEM");

            // The invoice id links the Document row. The returned document id, not the invoice id,
            // becomes the Row_ID of the file row.
            Integer invoiceId = invoice.getInvoice_id();

            // Create the invoice document.
            Integer documentId = createInvoiceDocument(invoiceId, docType,
                    docDescription);
            if (documentId == null) {
                throw new RuleError("Invoice Document creation failed");
            }

            // Create the Invoice DocumentFile
            documentFileId = createInvoiceDocumentFile(documentId, docFile,
                    docDescription);
        } finally {
            // Restore the previous user
            if (!Util.isEmpty(origLoginName)) {
                Util.getUserData().setLoginName(origLoginName);
            }
            Log.endLibTrace(documentFileId);
        }
        return documentFileId;
    }

    /**
     * Requires a readable source file, file-system document storage enabled in
     * DocumentStorageSettings for the current user data, and a writable storage folder; it throws
     * RuleError otherwise. The copy keeps only the source file's name, so FileUtils.copyFile
     * overwrites any file of that name already in the folder.
     */
    public File copyFileToDocumentStorage(File file) throws Exception {
        File retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(file, "File");
            if (!Paths.isReadableFile(file)) {
                throw new RuleError(
                        "File does not exist or is not readable: "
                                + file);
            }

            DocumentStorageSettings docStorage =
                    new DocumentStorageSettings(Util.getUserData());
            if (!docStorage.isFileserver()) {
                throw new RuleError("Suite is not configured to use"
                        + " the file system for document storage");
            }
            File docStorageFolder = new File(docStorage.getDocStoragePath());
            if (!Paths.isWritableFolder(docStorageFolder)) {
                throw new RuleError("Document Storage folder is not writable: "
                        + docStorageFolder);
            }
            retValue = new File(docStorageFolder, file.getName());
            FileUtils.copyFile(file, retValue);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
}
