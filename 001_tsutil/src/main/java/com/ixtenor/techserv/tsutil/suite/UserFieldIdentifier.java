package com.ixtenor.techserv.tsutil.suite;

/**
 * Holds a user field value's profile id, row id and sequence. Every field may be null, and the
 * no-argument constructor leaves them all unset.
 */
public class UserFieldIdentifier {

    private Integer userFieldProfileId;
    private Integer rowId;
    private Integer sequence;

    public UserFieldIdentifier() {
    }

    public UserFieldIdentifier(Integer userFieldProfileId) {
        this.userFieldProfileId = userFieldProfileId;
    }

    /**
     * @return the userFieldProfileId
     */
    public Integer getUserFieldProfileId() {
        return userFieldProfileId;
    }

    /**
     * @param userFieldProfileId the userFieldProfileId to set
     */
    public void setUserFieldProfileId(Integer userFieldProfileId) {
        this.userFieldProfileId = userFieldProfileId;
    }

    /**
     * @return the rowId
     */
    public Integer getRowId() {
        return rowId;
    }

    /**
     * @param rowId the rowId to set
     */
    public void setRowId(Integer rowId) {
        this.rowId = rowId;
    }

    /**
     * @return the sequence
     */
    public Integer getSequence() {
        return sequence;
    }

    /**
     * @param sequence the sequence to set
     */
    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }
}
