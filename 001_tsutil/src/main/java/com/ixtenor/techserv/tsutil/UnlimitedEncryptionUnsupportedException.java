package com.ixtenor.techserv.tsutil;

/**
 * Thrown when unlimited strength encryption is not supported.
 *
 */
public class UnlimitedEncryptionUnsupportedException extends RuleError {

	/**
	 * The message is passed unchanged to RuleError, and no cause is attached.
	 */
	private static final long serialVersionUID = -7806709306712399143L;

	public UnlimitedEncryptionUnsupportedException(String msg) {
		super(msg);
	}
}
