/*
 * Parse error raised for one matter budget record. It adds the record's matter number to the
 * inherited file, line, column and value details, so message templates can refer to a MatterNumber
 * token.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.error.BaseFileParseError;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

public class MatterBudgetFileError extends BaseFileParseError {
	private static final long serialVersionUID = 2879313762476519482L;

	/**
	 * A null record is allowed and leaves matterNumber null. The number is read only here, so a
	 * later setBudgetRecord does not change it.
	 */
	public MatterBudgetFileError(String msg, MatterBudgetRecord rec) {
		super(msg);
		budgetRecord = rec;
		matterNumber = (rec != null ? rec.getMatterNumber() : null);
	}

	public static final String matterNumberToken = "MatterNumber";
	
	protected String matterNumber;
	protected MatterBudgetRecord budgetRecord;
	
	/**
	 * Starts from the base replacer and adds MatterNumber. A failure while adding the token is
	 * only logged, and the base replacer is still returned.
	 */
	@Override
	protected BaseTokenReplacer getTokenReplacer() {
		BaseTokenReplacer retValue = super.getTokenReplacer();
		try {
			retValue.putStringValue(matterNumberToken, matterNumber);
		} catch (Exception e) {
			Log.exception(e);
		}
		return retValue;
	}
	
	/**
	 * Lets callers such as MatterBudgetFileReader.populateError pass the reader's int line number
	 * to the String-based inherited setter.
	 */
	public void setErrorLine(int lineNum) {
		setErrorLine(String.valueOf(lineNum));
	}

	/**
	 * @return the budgetRecord
	 */
	protected MatterBudgetRecord getBudgetRecord() {
		return budgetRecord;
	}

	/**
	 * @param budgetRecord the budgetRecord to set
	 */
	protected void setBudgetRecord(MatterBudgetRecord budgetRecord) {
		this.budgetRecord = budgetRecord;
	}
	
	@Override
	public String toString() {
		return new StringBuilder(MatterBudgetFileError.class.getSimpleName()).append(" [")
				.append("matterNumber").append("=").append(matterNumber)
				.append(", ").append("getMessage()").append("=").append(getMessage())
				.append(", ").append("getFileName()").append("=").append(getFileName())
				.append(", ").append("getErrorLine()").append("=").append(getErrorLine())
				.append(", ").append("getErrorColumn()").append("=").append(getErrorColumn())
				.append(", ").append("getErrorValue()").append("=").append(getErrorValue())
				.append("]")
				.toString();
	}
}
