/*
 * A rule error that keeps a separate detail string and appends it to the message text.
 */
package com.ixtenor.techserv.tsutil.error;

import com.ixtenor.techserv.tsutil.Util;

public class DetailedRuleError extends RuleError {
    private static final long serialVersionUID = -8718004909116421189L;
	private String errorDetail;

	public DetailedRuleError() {
		super();
	}
	
	public DetailedRuleError(String errorMessage) {
		super(errorMessage);
	}
	
	public DetailedRuleError(String errorMessage, String errorDetail) {
		this(errorMessage);
		setErrorDetail(errorDetail);
	}
	
	public String getErrorDetail() {
		return errorDetail;
	}

	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}

	@Override
	public String getMessage() {
		// The base message passes through Util.trimToEmpty. The detail goes on a new line only
		// when both parts are present, so "Load failed" with detail "bad id" gives "Load failed",
		// a line break, then "Error Details: bad id".
		StringBuilder retValue = new StringBuilder(Util.trimToEmpty(super.getMessage()));
		if (!Util.isEmpty(getErrorDetail())) {
			if (!Util.isEmpty(retValue)) {
				retValue.append(Util.newLine());
			}
			retValue.append("Error Details: " + getErrorDetail());
		}
		return retValue.toString();
	}


	
}
