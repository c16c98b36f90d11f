package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.techserv.tsutil.crypt.PgpReader;
import com.ixtenor.techserv.tsutil.delimited.DelimitedFileReader;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Reads the PGP-encrypted, pipe-delimited approvals file into RoutingApproverInfo records and
 * hands each processed record to the config file.
 */
class RoutingApprovalsConfigFileReader<T extends RoutingApproverInfo> extends DelimitedFileReader<T> {
    /** The approvals config file for which the records were read. */
    private RoutingApprovalsConfigFile approvalsConfigFile;

    /** The approver info validator for the current file being processed. */
    private RoutingApproverInfoValidator validator;

    /** Error list. */
    private RuleErrorList errors;

    /** Collection of all the approval info objects from the file. */
    private Collection<T> allApprovalInfoObjects = new ArrayList<T>();

    /** The file containing the PGP private key to be used during decryption of the encrypted file. */
    private File pgpPrivateKeyFile;

    /** The pass phrase, if any, to be used to decrypt the PGP private key, used during decryption. */
    private String pgpPrivateKeyPassphrase;

    /**
     * Constructor.
     * @param approvalInfoFile Object that represents the source text file from which the data was read.
     * @param dataClass The class of RoutingApprovalInfo object that this reader reads.
     */
    public RoutingApprovalsConfigFileReader(RoutingApprovalsConfigFile approvalInfoFile, Class<T> dataClass) {
        super(dataClass);
        setApprovalsConfigFile(approvalInfoFile);
        // Fields are split on '|'. Lines starting with '#' are comments.
        setFieldDelimiterCharacter('|');
        setCommentLeader("#");
        setValidateEntireFileFirst(true);
    }

    /**
     * @return the pgpPrivateKeyFile
     */
    public File getPgpPrivateKeyFile() {
        return pgpPrivateKeyFile;
    }

    /**
     * @param pgpPrivateKeyFile the pgpPrivateKeyFile to set
     */
    public void setPgpPrivateKeyFile(File pgpPrivateKeyFile) {
        this.pgpPrivateKeyFile = pgpPrivateKeyFile;
    }

    /**
     * @return the pgpPrivateKeyPassphrase
     */
    public String getPgpPrivateKeyPassphrase() {
        return pgpPrivateKeyPassphrase;
    }

    /**
     * @param pgpPrivateKeyPassphrase the pgpPrivateKeyPassphrase to set
     */
    public void setPgpPrivateKeyPassphrase(String pgpPrivateKeyPassphrase) {
        this.pgpPrivateKeyPassphrase = pgpPrivateKeyPassphrase;
    }

    @Override
    public BufferedReader createReader() throws Exception {
        BufferedReader retValue = null;
        ByteArrayInputStream in = null;
        try {
            File approvalsFile = getApprovalsConfigFile().getTextFilePath();
            // The whole file is read into memory and decrypted in one pass. The base reader then
            // sees plain text lines.
            byte[] bytes = FileUtils.readFileToByteArray(approvalsFile);
            in = new ByteArrayInputStream(bytes);
            PgpReader reader = new PgpReader(in, getPgpPrivateKeyFile(), getPgpPrivateKeyPassphrase());
            // The decrypted bytes are decoded with the platform default charset.
            retValue = new BufferedReader(new StringReader(new String(reader.decrypt())));
        } finally {
            if (in != null) {
                // Only the byte stream is closed. The returned reader is backed by an in-memory
                // string.
                in.close();
            }
        }
        return retValue;
    }

    /**
     * @return the approvalsConfigFile
     */
    public RoutingApprovalsConfigFile getApprovalsConfigFile() {
        return approvalsConfigFile;
    }

    /**
     * @return the validator
     */
    public RoutingApproverInfoValidator getValidator() {
        if (validator == null) {
            // Built once per reader, for this reader's config file.
            RoutingObjectFactory factory = RoutingObjectFactory.getInstance();
            this.validator = factory.createApprovalsInfoValidator(getApprovalsConfigFile());
        }
        return validator;
    }

    /**
     * {@inheritDoc}
     * @see com.ixtenor.techserv.tsutil.delimited.DelimitedFileReader#validate(java.util.List, String, int)
     */
    @Override
    protected boolean validate(List<String> fields, String recText, int recNum) {
        boolean retValue = true;
        // Errors are gathered into the shared list rather than stopping at the first bad line, so
        // one run reports every bad record.
        RuleErrorList tmp = getValidator().validate(fields.toArray(new String[0]), recText, recNum);
        if (tmp.failed()) {
            getErrors().addError(tmp);
            retValue = false;
        }
        return retValue;
    }

    /**
     * Processes a record if both the file and the record were successfully validated.
     * @param ai Record to be processed.
     * @return True if there wasn't an error during processing, false if processing failed.
     */
    @Override
    protected boolean processRecord(T ai) {
        getApprovalsConfigFile().addApprovalInfo(ai);
        // Always true. Storing a record adds no failure path here.
        return true;         // true if processing was successful
    }

    /**
     * Validates a record.
     * @param ai Record to be validated.
     */
    @Override
    protected boolean validateRecord(T ai) {
        // Set the raw text and line number.
        ai.setRawText(getCurrLineText());
        // Every record is collected before its own check, so the cross-record check in
        // doFinalValidation has the full set.
        ai.setLineNumber(getCurrDataLineNum());
        allApprovalInfoObjects.add(ai);
        return super.validateRecord(ai);
    }

    @Override
    protected boolean doFinalValidation(boolean validationPassed) {
        // Consistency across records is checked only if every line passed. A failure aborts file
        // processing.
        boolean retValue = validationPassed;
        RuleErrorList tmp = null;
        if (validationPassed) {
            tmp = getValidator().validateDataConsistency(allApprovalInfoObjects);
        }
        if ((tmp != null) && tmp.failed()) {
            retValue = false;
            getErrors().addError(tmp);
            setAbortFileProcessing(true);
        }
        return retValue;
    }

    @Override
    protected boolean doFinalProcessing(boolean validationPassed) {
        boolean retValue = validationPassed;
        if (validationPassed) {
            // Runs only if validation passed. A chain error is added to the list and aborts
            // processing.
            RuleErrorList tmp = getValidator().validateApprovalChains();
            if (tmp.failed()) {
                retValue = false;
                getErrors().addError(tmp);
                setAbortFileProcessing(true);
            }
        }
        return retValue;
    }

    /**
     * Logs an error record returned by a validator, appending the record's text if given.
     * @param rec Record input to the validateRecord() method.
     * @param errorObject Error record object that was returned from validateRecord()
     *   method that failed.
     */
    @Override
    protected void logError(T rec, Object errorObject) {
        if (errorObject != null) {
            String msg = errorObject.toString();
            if (rec != null) {
                // The record text is appended in brackets, e.g. "message [record]".
                msg += " [" + rec.toString() + "]";     // append data item
            }
            getErrors().addError(msg);
        }
    }

    /**
     * Collects any error from post-processing and throws the error list if there were any errors.
     * @throws Exception Various possible errors.
     */
    @Override
    public void postProcessFile() throws Exception {
        try {
            // Errors from base post-processing are gathered rather than thrown directly, so the
            // caller gets them together with validation errors.
            super.postProcessFile();
        } catch (Exception e) {
            getErrors().addError(e);
        }

        if (getErrors().failed()) {
            // The error list itself is thrown. Nothing is thrown when it holds no failure.
            throw getErrors();
        }
    }

    /**
     * Retrieves errors identified during file validation and processing.
     *
     * @return Collection of errors.
     */
    public RuleErrorList getErrors() {
        // Created on first use and shared by every validation and processing step of this reader.
        if (errors == null) {
            errors = new RuleErrorList();
        }
        return errors;
    }

    /**
     * @param approvalsConfigFile the approvalsConfigFile to set
     */
    private void setApprovalsConfigFile(RoutingApprovalsConfigFile approvalsConfigFile) {
        this.approvalsConfigFile = approvalsConfigFile;
    }
}
