/*
 * Holds one entry of the approvals configuration file: approver login, preapprover logins,
 * optional additional criteria, authority amount and optional supervisor login. loadObject
 * requires exactly five fields in fixed positions and passes each through a setter. The setters
 * turn the "None" tokens into null or an empty set, and "UNLIMITED" into a very large amount.
 * getApproverKey builds the lower-case "login/criteria" string used for lookups in the
 * configuration, and getSupervisorKey builds the same key for the supervisor under this entry's
 * criteria.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.LoadableObject;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;
import java.util.TreeSet;

/**
 * Approver Info instances from the invoice routing approvals configuration file
 */
public class RoutingApproverInfo extends LoadableObject implements Serializable {
	private static final long serialVersionUID = 8658006297517231745L;

	/**
	 * These tokens are matched case-insensitively by the setters, so "none" and "NONE" also
	 * qualify.
	 */
	public static final String NoPreapproverValue  = "None";
	public static final String NoAddlCriteriaValue = "None";
	public static final String NoSupervisorValue   = "None";
	
	public static final String unlimitedToken = "UNLIMITED";
	
	/**
	 * Positions in the fields array; fieldNames lists the labels in the same order.
	 */
	private static final int ApproverFldNum      = 0;
	private static final int PreapproversFldNum  = 1;
	private static final int AddlCriteriaFldNum  = 2;
	private static final int AuthAmountFldNum    = 3;
	private static final int SupervisorFldNum    = 4;
	
	private static final String[] fieldNames = 
		new String[] {
			"Approver", "PreApprovers", "Additional Criteria", "Auth Amount", "Supervisor"
	};

	protected String approverLogin;
	protected Set<String> preapproverLogins;
	protected String addlCriteria;
	protected BigDecimal authAmount;
	protected String supervisorLogin;
	
	// For logging label on debug statements. May not always be set.
	// ---------------------------------------------------------------
	protected transient String rawText;    // text from config file 
	protected transient int    lineNumber; // config file line number
	
	
	// ====================================================================
	//			PUBLIC METHODS
	// ====================================================================	
	
	 
	// Calls setters that read data from Field file
	//--------------------------------------------------------------
	@Override
	public void loadObject(String[] fields) throws Exception {
		
		Log.beginLibTrace();
		try {
			Util.check(fields, "Data fields");
			// Any count other than five is rejected, including too many fields, despite the
			// message wording.
			if (fields.length != 5)
				throw new RuleConfigurationError("Field data has insufficient number of fields");
			
			// getField returns "" for a missing or null slot, so toString here never sees null.
			this.setApproverLogin(getField(fields, ApproverFldNum).toString());
			this.setPreApproverLogins(getField(fields, PreapproversFldNum).toString());	
			this.setAddlCriteria(getField(fields, AddlCriteriaFldNum).toString());
			this.setAuthAmount(getField(fields, AuthAmountFldNum).toString());
			this.setSupervisorLogin(getField(fields, SupervisorFldNum).toString());		
			
		} finally {
			Log.endLibTrace();
		}
	}
	
	// Return the column where each piece of Instance data is stored
	//--------------------------------------------------------------------------------
	public static Object getApproverField(Object[] fields) {
		return getField(fields, ApproverFldNum);
	}
	
	public static Object getPreapproverField(Object[] fields) {
		return getField(fields, PreapproversFldNum);
	}

	public static Object getAddlCriteriaField(Object[] fields) {
		return getField(fields, AddlCriteriaFldNum);
	}
	
	public static Object getAuthAmountField(Object[] fields) {
		return getField(fields, AuthAmountFldNum);
	}
	
	public static Object getSupervisorField(Object[] fields) {
		return getField(fields, SupervisorFldNum);
	}
	
	
	// The Getters/Setters load individual pieces of data into this Object
	//--------------------------------------------------------------------	                                                                
	public String getApproverLogin() {
		return approverLogin;
	}
	
	public void setApproverLogin(String newValue) {
		this.approverLogin = newValue;
	}
	
	public Set<String> getPreApproverLogins() {
		return this.preapproverLogins;
	}
	
	public void setPreApproverLogins(String newValue) throws Exception {
		// A case-insensitive TreeSet collapses "JDoe" and "jdoe" into one entry and makes contains
		// ignore case. The value "None" leaves the set empty.
		preapproverLogins = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		if (!newValue.equalsIgnoreCase(NoPreapproverValue))
			preapproverLogins.addAll( Convert.toStringSet(newValue, ",", false) );
	}
	
	public String getAddlCriteria() {
		return addlCriteria;
	}
	
	public void setAddlCriteria(String newValue) {
		// "None" is stored as null, which getApproverKey treats the same as empty criteria.
		if (newValue.equalsIgnoreCase(NoAddlCriteriaValue))
			newValue = null;
		this.addlCriteria = newValue;
	}
	
	public BigDecimal getAuthAmount() {
		// An unset amount reads as zero, so such an approver's authority covers only invoices of
		// zero or less.
		return (authAmount != null) ? authAmount : BigDecimal.ZERO;
	}
	
	public void setAuthAmount(String newValue) throws RuleError {
		Log.beginLibTrace();
		try {
			Util.check(newValue, "AuthAmount is required");
			
			if (!newValue.equalsIgnoreCase(unlimitedToken)) {
				this.authAmount = Convert.toBigDecimal(newValue);
				// A null conversion result is treated as non-numeric text and rejected as a
				// configuration error.
				if (this.authAmount == null)
					throw new RuleConfigurationError("Authority amount is not a valid numeric value: " + newValue);
			} else {
				// UNLIMITED becomes the largest double as a BigDecimal, far above any real invoice
				// amount.
				this.authAmount = Convert.toBigDecimal(Double.MAX_VALUE);
			}
		} finally {
			Log.endLibTrace();
		}
	}
	
	public String getSupervisorLogin() {
		return supervisorLogin;
	}
	
	public void setSupervisorLogin(String newValue) {
		if (newValue.equalsIgnoreCase(NoSupervisorValue))
			newValue = null;
		this.supervisorLogin = newValue;
	}
	
	public String getRawText() {
		return rawText;
	}

	public void setRawText(String rawText) {
		this.rawText = rawText;
	}
	
	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}
	
	
	// Combination ApproverLogin plus AddlCriteria is used to look up an approval in the approvals configuration; this returns that combination String
	public String getApproverKey() {
		return getApproverKey(this.getApproverLogin(), this.getAddlCriteria());
	}
	
	public static String getApproverKey(String approverLogin, String addlCriteria) {
		// Both parts are trimmed, with null read as empty, and the result is lower-cased. For
		// example, (" JDoe ", null) gives "jdoe/", and ("JDoe", "West") gives "jdoe/west".
		String retValue = Util.trimToEmpty(approverLogin)+"/"+Util.trimToEmpty(addlCriteria);
		return retValue.toLowerCase();
	}	
	
	public String getSupervisorKey() {
		// Uses this entry's criteria with the supervisor login. A null supervisor with criteria
		// "West" gives "/west".
		return getApproverKey(this.getSupervisorLogin(), this.getAddlCriteria());
	}
	
	// ====================================================================
	//			PROTECTED METHODS
	// ====================================================================
	
	protected static Object getField(Object fields[], int fldNum) {
		// A null array, an array too short for fldNum, or a null slot all yield "".
		return (fields == null || fields.length <= fldNum || fields[fldNum] == null) ? "" : fields[fldNum];
	}
	
	@Override
	protected String[] fieldNames() {
		return fieldNames;
	}
	
	@Override
	public String toString() {
		return "RoutingApproverInfo [approverLogin=" + approverLogin
				+ ", preapproverLogin=" + preapproverLogins
				+ ", addlCriteria=" + addlCriteria + ", authAmount=" + getAuthAmount().toPlainString()
				+ ", supervisorLogin=" + supervisorLogin + "]";
	}

	
}
