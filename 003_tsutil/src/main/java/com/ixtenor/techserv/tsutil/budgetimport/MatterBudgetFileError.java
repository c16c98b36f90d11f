/*
 * Describes a parse or validation failure in a budget file, tied to the record that caused it. It
 * adds a MatterNumber token to the message tokens the base error class already offers. The reader
 * fills in the file path and line number after catching it, so a message template can name the
 * file, the line and the matter.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.BaseFileParseError;
import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Log;

public class MatterBudgetFileError extends BaseFileParseError {
    private static final long serialVersionUID = 2879313762476519482L;

    /**
     * Token name under which getTokenReplacer publishes matterNumber.
     */
    public static final String matterNumberToken = "MatterNumber";

    protected String matterNumber;

    protected MatterBudgetRecord budgetRecord;

    public MatterBudgetFileError(String msg, MatterBudgetRecord rec) {
        super(msg);
        this.budgetRecord = rec;
    }

    @Override
    protected BaseTokenReplacer getTokenReplacer() {
        BaseTokenReplacer retValue = super.getTokenReplacer();
        // A failure while adding the token is logged and the base replacer is still returned, so
        // message formatting goes on without the matter number.
        try {
            retValue.putStringValue(matterNumberToken, this.matterNumber);
        } catch (Exception e) {
            Log.exception(e);
        }
        return retValue;
    }

    /**
     * Converts the number to text for the base class, so 42 becomes "42"; the reader calls this
     * only for line numbers above zero.
     */
    public void setErrorLine(int lineNum) {
        setErrorLine(String.valueOf(lineNum));
    }

    @Override
    public String toString() {
        return new StringBuilder("MatterBudgetFileError [matterNumber=").append(this.matterNumber).append(", getMessage()=")
                .append(this.getMessage()).append(", getFileName()=").append(this.getFileName()).append(", getErrorLine()=")
                .append(this.getErrorLine()).append(", getErrorColumn()=").append(this.getErrorColumn()).append(", getErrorValue()=")
                .append(this.getErrorValue()).append("]").toString();
    }

    protected MatterBudgetRecord getBudgetRecord() {
        return budgetRecord;
    }

    protected void setBudgetRecord(MatterBudgetRecord budgetRecord) {
        this.budgetRecord = budgetRecord;
    }
}
