/*
 * A RuleError that can carry an extra detail string, which getMessage appends on its own line
 * after the base message.
 */
package com.ixtenor.techserv.tsutil;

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
	
	/**
	 * With message m and detail d, the result is m, a line break, then "Error Details: d". With no
	 * message the break is left out, and with no detail only the trimmed message is returned.
	 */
	public String getMessage() {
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
