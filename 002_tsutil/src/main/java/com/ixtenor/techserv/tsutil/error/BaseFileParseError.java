package com.ixtenor.techserv.tsutil.error;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.io.File;

/**
 * This is a base class for exceptions when an error occurs parsing
 * a file. This error class supports basic info about the file
 * (i.e. file name, line number, etc.) and supports generating valid
 * error messages.
 *
 */
public class BaseFileParseError extends RuleError {
    private static final long serialVersionUID = -4613250449750920326L;
    /**
     * These token names in the message text are replaced with the field values below.
     */
    public static final String fileNameToken = "FileName";
    public static final String errorLineToken = "ErrorLine";
    public static final String errorColumnToken = "ErrorColumn";
	public static final String errorValueToken = "ErrorValue";

	private File filePath;
	private String errorLine, errorColumn, errorValue;
	
	public BaseFileParseError(String msg) {
	    super(msg);
	}
	
	@Override
	public String getMessage() {
	    // The message is formatted on every call, so setters called after construction still
	    // change it.
	    return formatMessage();
	}

	/**
	 * Generate a message with appropriate tokens replaced with values.
	 * @return The formatted message.
	 */
	protected String formatMessage() {
		String retValue = super.getMessage();
		Log.beginLibTrace();
		try {
			BaseTokenReplacer tr = getTokenReplacer();
			// A null replacer means the raw message is returned unchanged.
			if (tr!=null) {
				retValue = tr.replaceTokens(retValue);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * This method is necessary to build a BaseTokenReplacer that is appropriate
	 * for the message type.
	 * @return
	 */
	protected BaseTokenReplacer getTokenReplacer() {
		// Unset fields are passed as null. A failure while adding values is logged, and the partly
		// filled replacer is still returned.
		BaseTokenReplacer retValue = null;
		try {
			retValue = new BaseTokenReplacer();
			retValue.setAutoRegisterTokens(true);
			// Only the file name is used, not the directory.
			String name = (filePath!=null ? filePath.getName() : null);
			retValue.putStringValue(fileNameToken, name);
			retValue.putStringValue(errorLineToken, errorLine);
			retValue.putStringValue(errorColumnToken, errorColumn);
			retValue.putStringValue(errorValueToken, errorValue);
		} catch (Exception e) {
			Log.exception(e);
		}
		return retValue;
	}

	public void setFilePath(File filePath) {
		this.filePath = filePath;
	}

	public void setErrorLine(String errorLine) {
		this.errorLine = errorLine;
	}

	public void setErrorColumn(String errorColumn) {
		this.errorColumn = errorColumn;
	}

	public void setErrorValue(String errorValue) {
		this.errorValue = errorValue;
	}

    public File getFileName() {
        return filePath;
    }

    public String getErrorLine() {
        return errorLine;
    }

    public String getErrorColumn() {
        return errorColumn;
    }

    public String getErrorValue() {
        return errorValue;
    }

}
