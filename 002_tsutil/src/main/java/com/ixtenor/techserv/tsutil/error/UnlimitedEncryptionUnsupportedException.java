package com.ixtenor.techserv.tsutil.error;

/**
 * This error is thrown when the java security package throws a
 * <code>NoSuchAlgorithmException</code> with a message indicating that an
 * unsupported algorithm was requested.
 * 
 */
public class UnlimitedEncryptionUnsupportedException extends RuleError {
	private static final long serialVersionUID = -7806709306712399143L;

	/**
	 * Only a message is taken; the underlying security exception is not attached as the cause.
	 */
	public UnlimitedEncryptionUnsupportedException(String message) {
		super(message);
	}
}
