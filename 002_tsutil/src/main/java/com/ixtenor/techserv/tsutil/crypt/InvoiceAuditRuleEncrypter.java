/*
 * Encrypts and decrypts invoice audit rule text with its own built-in key, keeping the file
 * suffixes inherited from StandardRuleEncrypter.
 */
package com.ixtenor.techserv.tsutil.crypt;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.util.BSICryptRC4SHA1;

public class InvoiceAuditRuleEncrypter extends StandardRuleEncrypter
{
	public InvoiceAuditRuleEncrypter() throws RuleError
	{
		super();
	}

	/**
	 * Encrypts or decrypts invoice audit rule text. The unlimited level uses the SHA-1
	 * algorithm, the standard level uses MD5.
	 */
	@Override
	public String encryptDecrypt(String dataIn, EncryptionOperation op, EncryptionLevel level) throws Exception
	{
		String retValue = null;
		Util.check(dataIn, "Crypt text/Clear text");
		Util.check(level, "Encryption Level");
		Util.check(op, "Encrypt/Decrypt Operation");

		// Only the unlimited level runs unlimitedEncryptionCheck, so a JVM with restricted key
		// lengths fails here before any data is transformed. Text encrypted at one level decrypts
		// only at the same level, because the algorithm name passed with the key differs.
		if (level == EncryptionLevel.UNLIMITED)
		{
			unlimitedEncryptionCheck();
			if (op == EncryptionOperation.Encrypt)
			{
				retValue = BSICryptRC4SHA1.EncryptString(dataIn,
				         "<INVOICE_AUDIT_RULE_KEY>", BaseEncrypter.unlimitedAlgorithm);
			}
			else
			{
				retValue = BSICryptRC4SHA1.DecryptString(dataIn,
				         "<INVOICE_AUDIT_RULE_KEY>", BaseEncrypter.unlimitedAlgorithm);
			}
		}
		else if (level == EncryptionLevel.STANDARD)
		{
			if (op == EncryptionOperation.Encrypt)
			{
				retValue = BSICryptRC4SHA1.EncryptString(dataIn,
				         "<INVOICE_AUDIT_RULE_KEY>", BaseEncrypter.standardAlgorithm);
			}
			else
			{
				retValue = BSICryptRC4SHA1.DecryptString(dataIn,
				         "<INVOICE_AUDIT_RULE_KEY>", BaseEncrypter.standardAlgorithm);
			}
		}
		return retValue;
	}

	/**
	 * Used in the RuleError text when a file name has no supported suffix.
	 */
	@Override
	public String fileType()
	{
		return "Invoice Audit Rule";
	}
}
