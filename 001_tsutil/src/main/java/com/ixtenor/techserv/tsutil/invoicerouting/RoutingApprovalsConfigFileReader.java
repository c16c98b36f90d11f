package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.techserv.tsutil.DelimitedFileReader;
import com.ixtenor.techserv.tsutil.PgpReader;
import com.ixtenor.techserv.tsutil.RuleErrorList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

/**
 * This class reads the approvals information text file and saves approval
 * info objects in the approvals config file object.
 * 
 * @param <T>
 * 
 */
class RoutingApprovalsConfigFileReader<T extends RoutingApproverInfo> extends DelimitedFileReader<T> {

    private RoutingApprovalsConfigFile approvalsConfigFile;
    private RoutingApproverInfoValidator validator;
    private RuleErrorList errors;
    private Collection<T> allApprovalInfoObjects = new ArrayList<T>();
    private File pgpPrivateKeyFile;
    private String pgpPrivateKeyPassphrase;

    /**
     * Instantiates a reader for the given approvals config file.
     * 
     * @param approvalInfoFile
     * @param dataClass
     */
    public RoutingApprovalsConfigFileReader(RoutingApprovalsConfigFile approvalInfoFile, Class<T> dataClass) {
        super(dataClass);
        setApprovalsConfigFile(approvalInfoFile);
        // Fields are split on '|', and '#' marks comments.
        setFieldDelimiterChar('|');
        setCommentLeader("#");
        setValidateEntireFileFirst(true);
    }

    /**
     * Returns the file path of the private key to use to decrypt the
     * configuration file in case of encrypted data.
     * 
     * @return
     */
    public File getPgpPrivateKeyFile() {
        return pgpPrivateKeyFile;
    }

    /**
     * Saves the file path of the private key to use to decrypt the
     * configuration file in case of encrypted data.
     * 
     * @param pgpPrivateKeyFile
     */
    public void setPgpPrivateKeyFile(File pgpPrivateKeyFile) {
        this.pgpPrivateKeyFile = pgpPrivateKeyFile;
    }

    /**
     * Returns the passphrase that is needed to read the private key used
     * to decrypt the config file in case of encrypted data.
     * 
     * @return
     */
    public String getPgpPrivateKeyPassphrase() {
        return pgpPrivateKeyPassphrase;
    }

    /**
     * Saves the passphrase that is needed to read the private key used
     * to decrypt the config file in case of encrypted data.
     * 
     * @param pgpPrivateKeyPassphrase
     */
    public void setPgpPrivateKeyPassphrase(String pgpPrivateKeyPassphrase) {
        this.pgpPrivateKeyPassphrase = pgpPrivateKeyPassphrase;
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.DelimitedFileReader#createReader()
     */
    @Override
    public BufferedReader createReader() throws Exception {
        // The whole file is read into memory and decrypted into one String before any line is
        // parsed.
        BufferedReader retValue = null;

        // Get the entire file contents as a byte array
        // and use the byte array input stream to create the reader.

        ByteArrayInputStream in = null;

        try {
            File approvalsFile = getApprovalsConfigFile().getTextFilePath();
            // The PGP key file and passphrase must be set before this runs. They are passed to
            // PgpReader as they stand.
            byte[] bytes = FileUtils.readFileToByteArray(approvalsFile);
            in = new ByteArrayInputStream(bytes);

            // create Pgp reader that will decrypt the input to a string

            PgpReader reader = new PgpReader(in, getPgpPrivateKeyFile(), getPgpPrivateKeyPassphrase());

            // create text file reader that will read the decrypted string
            // and return each line as it is read

            retValue = new BufferedReader(new StringReader(new String(reader.decrypt())));
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return retValue;
    }

    /**
     * Returns the approvals config file on which this reader works.
     * 
     * @return
     */
    public RoutingApprovalsConfigFile getApprovalsConfigFile() {
        return approvalsConfigFile;
    }

    /**
     * Returns a field list validator for the text file reader.
     * 
     * @return
     */
    public RoutingApproverInfoValidator getValidator() {
        if (validator == null) {
            RoutingObjectFactory factory = RoutingObjectFactory.getInstance();
            validator = factory.createApprovalsInfoValidator(getApprovalsConfigFile());
        }

        return validator;
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.DelimitedFileReader#validate(java.lang.String[], java.lang.String, int)
     */
    @Override
    protected boolean validate(String[] fields, String recText, int recNum) {
        boolean retValue = true;

        // Errors are collected instead of thrown, and postProcessFile throws them all together.
        RuleErrorList tmp = getValidator().validate(fields, recText, recNum);

        if (tmp.failed()) {
            getErrors().addError(tmp);
            retValue = false;
        }

        return retValue;
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.DelimitedFileReader#processRecord(com.ixtenor.techserv.tsutil.Loadable)
     */
    @Override
    protected boolean processRecord(T ai) {
        // We have a valid (but not yet loaded) approval info.
        // Store it in the approvals config file object.

        getApprovalsConfigFile().addApprovalInfo(ai);

        return true;
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.DelimitedFileReader#validateRecord(com.ixtenor.techserv.tsutil.Loadable)
     */
    @Override
    protected boolean validateRecord(T ai) {
        // These are set before base validation, so the record carries its source text and line
        // from the start.
        ai.setRawText(getCurrLineText());
        ai.setLineNumber(getDataLineNum());
        // Every parsed record is kept whether valid or not. The cross-record check in
        // doFinalValidation uses this list.
        allApprovalInfoObjects.add(ai);
        return super.validateRecord(ai);
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.DelimitedFileReader#doFinalValidation(boolean)
     */
    @Override
    protected boolean doFinalValidation(boolean validationPassed) {
        boolean retValue = validationPassed;

        // validate data consistency across all approval information objects

        RuleErrorList tmp = null;

        // Cross-record consistency is checked only when every record passed on its own; otherwise
        // tmp stays null.
        if (validationPassed) {
            tmp = getValidator().validateDataConsistency(allApprovalInfoObjects);
        }

        if (tmp != null && tmp.failed()) {
            retValue = false;
            getErrors().addError(tmp);
            // A consistency failure stops further processing of the file.
            setAbortFileProcessing(true);
        }

        return retValue;
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.DelimitedFileReader#doFinalProcessing(boolean)
     */
    @Override
    protected boolean doFinalProcessing(boolean validationPassed) {
        boolean retValue = validationPassed;

        // Approval chains are checked only after the file loaded without errors.
        if (validationPassed) {
            // if here, the file has been loaded without error

            RuleErrorList tmp = getValidator().validateApprovalChains();

            if (tmp.failed()) {
                retValue = false;
                getErrors().addError(tmp);
                setAbortFileProcessing(true);
            }
        }
        return retValue;
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.DelimitedFileReader#logError(com.ixtenor.techserv.tsutil.Loadable, java.lang.Object)
     */
    @Override
    protected void logError(T rec, Object errorObject) {
        // Null error objects are ignored. When a record is present, its text is appended in
        // brackets.
        if (errorObject != null) {
            String msg = errorObject.toString();
            if (rec != null)
                msg += " [" + rec.toString() + "]";
            getErrors().addError(msg);
        }
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.DelimitedFileReader#postProcessFile()
     */
    @Override
    public void postProcessFile() throws Exception {
        try {
            // An exception from the base class joins the error list instead of propagating, so it
            // is reported with the others.
            super.postProcessFile();
        } catch (Exception e) {
            getErrors().addError(e);
        }

        if (getErrors().failed()) {
            // The RuleErrorList itself is thrown and carries every collected error.
            throw getErrors();
        }
    }

    /**
     * Returns the error list for all errors encountered.
     *
     * @return a {@link com.ixtenor.techserv.tsutil.RuleErrorList} object.
     */
    public RuleErrorList getErrors() {
        if (errors == null) {
            errors = new RuleErrorList();
        }

        return errors;
    }

    /**
     * Sets the approvals config file on which this reader works.
     * 
     * @param approvalsConfigFile
     */
    private void setApprovalsConfigFile(RoutingApprovalsConfigFile approvalsConfigFile) {
        this.approvalsConfigFile = approvalsConfigFile;
    }

}
