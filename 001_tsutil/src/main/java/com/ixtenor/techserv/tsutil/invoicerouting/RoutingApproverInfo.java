/*
 * Holds one approver entry parsed from a five-field record: approver login, comma-separated
 * preapprover logins, additional criteria, authority amount and supervisor login. loadObject
 * checks the field count and passes each field to a setter that normalizes it. The literal "None",
 * in any case, becomes an empty set or null, and "UNLIMITED" becomes the largest double value.
 * getApproverKey builds a lower-case key from login and criteria, and rawText and lineNumber are
 * transient.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.LoadableObject;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;

import java.math.BigDecimal;
import java.util.Set;
import java.util.TreeSet;

public class RoutingApproverInfo extends LoadableObject {
	
	public static final String NoPreapproverValue = "None";
	public static final String NoAddlCriteriaValue = "None";
	public static final String NoSupervisorValue = "None";
	public static final String unlimitedToken = "UNLIMITED";

	/**
	 * These positions index both the record array and fieldNames, so the two must stay in the same
	 * order.
	 */
	private static final int ApproverFldNum = 0;
	private static final int PreapproversFldNum = 1;
	private static final int AddlCriteriaFldNum = 2;
	private static final int AuthAmountFldNum = 3;
	private static final int SupervisorFldNum = 4;

	private static final String[] fieldNames = 
	{
		"Approver"
		, "PreApprovers"
		, "Additional Criteria"
		, "Auth Amount"
		, "Supervisor"
	}; 

	
	protected String approverLogin;
	protected Set<String> preapproverLogins;
	protected String addlCriteria;
	protected BigDecimal authAmount;
	protected String supervisorLogin;

	protected transient String rawText;
	protected transient int lineNumber;

	public RoutingApproverInfo() {
		super();
	}

	@Override
	public void loadObject(String[] fields) throws Exception {
		Log.beginLibTrace();
		try {
			Util.check(fields, "Data fields");

			// Exactly five fields are required; a record with six is rejected too, despite the
			// message.
			if (fields.length != 5) {
				throw new RuleConfigurationError("Field data has insufficient number of fields");
			}

			// getField returns "" for a missing or null slot, so the toString calls and the
			// setters never receive null from here.
			this.setApproverLogin(getField(fields, ApproverFldNum).toString());
			this.setPreApproverLogins(getField(fields, PreapproversFldNum).toString());
			this.setAddlCriteria(getField(fields, AddlCriteriaFldNum).toString());
			this.setAuthAmount(getField(fields, AuthAmountFldNum).toString());
			this.setSupervisorLogin(getField(fields, SupervisorFldNum).toString());
		}
		finally { 
			Log.endLibTrace();
		}
	}
	
	
	public static Object getApproverField(Object[] fields) {return getField(fields, ApproverFldNum);}
	public static Object getPreapproverField(Object[] fields) {return getField(fields, PreapproversFldNum);}
	public static Object getAddlCriteriaField(Object[] fields) {return getField(fields, AddlCriteriaFldNum);}
	public static Object getAuthAmountField(Object[] fields) {return getField(fields, AuthAmountFldNum);}
	public static Object getSupervisorField(Object[] fields) {return getField(fields, SupervisorFldNum);}

	
	public String getApproverLogin() {
		return approverLogin;
	}
	
	public void setApproverLogin(String newValue) {
		approverLogin = newValue;
	}

	
	public Set<String> getPreApproverLogins() {
		return preapproverLogins;
	}
		
	public void setPreApproverLogins(String newValue) throws Exception {
		// The case-insensitive ordering makes "JSmith" and "jsmith" one entry, and membership
		// tests ignore case.
		preapproverLogins = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		if (!newValue.equalsIgnoreCase(NoPreapproverValue)) {
			preapproverLogins.addAll(Convert.toStringSet(newValue, ",", false));
		}
	}
	

	public String getAddlCriteria() {
		return addlCriteria;
	}
	
	public void setAddlCriteria(String newValue) {
		if (newValue.equalsIgnoreCase(NoAddlCriteriaValue)) {
			newValue = null;
		}
		addlCriteria = newValue;
	}

	
	public BigDecimal getAuthAmount() {
		// Returning ZERO when unset lets callers compare authority without a null check; an unset
		// amount authorizes nothing above zero.
		return (authAmount != null ? authAmount : BigDecimal.ZERO);
	}

	public void setAuthAmount(String newValue) throws RuleError {
		Log.beginLibTrace();
		try {
			Util.check(newValue, "AuthAmount is required");
			
			if (!newValue.equalsIgnoreCase(unlimitedToken)) {
				authAmount = Convert.toBigDecimal(newValue);
				if (authAmount == null) {
					throw new RuleConfigurationError(
							"Authority amount is not a valid numeric value: " 
							+newValue);
				}
			}
			else {
				// Matched case-insensitively; the huge value lets the usual compareTo against the
				// invoice amount treat the approver as unlimited without a special case.
				authAmount = Convert.toBigDecimal(Double.MAX_VALUE);
			}
		}
		finally {
			Log.endLibTrace();
		}
	}

	
	public String getSupervisorLogin() {
		return supervisorLogin;
	}
		
	public void setSupervisorLogin(String newValue) {
		if (newValue.equalsIgnoreCase(NoSupervisorValue)) {
			newValue = null;
		}
		supervisorLogin = newValue;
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

	
	public String getApproverKey() {
		return getApproverKey(this.getApproverLogin(), this.getAddlCriteria());
	}
	
	/**
	 * The key ignores case and surrounding spaces; for example, "JSmith " with "West" gives
	 * "jsmith/west". Lookups therefore match regardless of how the login or criteria were
	 * capitalised.
	 */
	public static String getApproverKey(String approverLogin, String addlCriteria) {
		String retValue = Util.trimToEmpty(approverLogin)+"/"+Util.trimToEmpty(addlCriteria);
		retValue = retValue.toLowerCase();
		return retValue;
	}

	protected static Object getField(Object[] fields, int fldNum) {
		// Returns the empty string when the array is null, too short, or holds null at that
		// position.
		return (fields != null && fields.length > fldNum 
				&& fields[fldNum] != null ? fields[fldNum] : "");
	}
	
	

	@Override
	protected String[] fieldNames() {
		return fieldNames;
	}
	
	
	// Ensure use of BigDecimal.toPlainString() rather than BigDecimal.toString()
	@Override
	public String toString() {
		// For the UNLIMITED amount this prints the full digit string instead of an exponent form.
		return "RoutingApproverInfo ["
				+"approverLogin=" + approverLogin
				+", preapproverLogin=" + preapproverLogins
				+", addlCriteria=" + addlCriteria
				+", authAmount=" + getAuthAmount().toPlainString()
				+", supervisorLogin=" + supervisorLogin
				+"]";
	}
}
