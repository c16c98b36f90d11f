/*
 * Encrypts and decrypts database list text, mapping clear .txt files to encrypted .enc files. One
 * built-in key is used, and the level chooses the digest algorithm.
 */
package com.ixtenor.techserv.tsutil.crypt;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.util.BSICryptRC4SHA1;

public class DatabaseListEncrypter extends BaseEncrypter
{
	public DatabaseListEncrypter() throws RuleError
	{
		super();
	}

	@Override
	public String encryptDecrypt(String dataIn, EncryptionOperation op, EncryptionLevel level) throws Exception
	{
		String retValue = null;
		Util.check(dataIn, "Crypt text/Clear text");
		Util.check(level, "Encryption Level");
		Util.check(op, "Encrypt/Decrypt Operation");

		// The unlimited level first confirms that the JVM can use long keys, throwing
		// UnlimitedEncryptionUnsupportedException otherwise, and then uses SHA-1. The standard
		// level skips that check and uses MD5. Text must be decrypted with the same level it was
		// encrypted with.
		if (level == EncryptionLevel.UNLIMITED)
		{
			unlimitedEncryptionCheck();
			if (op == EncryptionOperation.Encrypt)
			{
				retValue = BSICryptRC4SHA1.EncryptString(dataIn,
				         "<DATABASE_LIST_KEY>", BaseEncrypter.unlimitedAlgorithm);
			}
			else
			{
				retValue = BSICryptRC4SHA1.DecryptString(dataIn,
				         "<DATABASE_LIST_KEY>", BaseEncrypter.unlimitedAlgorithm);
			}
		}
		else if (level == EncryptionLevel.STANDARD)
		{
			if (op == EncryptionOperation.Encrypt)
			{
				retValue = BSICryptRC4SHA1.EncryptString(dataIn,
				         "<DATABASE_LIST_KEY>", BaseEncrypter.standardAlgorithm);
			}
			else
			{
				retValue = BSICryptRC4SHA1.DecryptString(dataIn,
				         "<DATABASE_LIST_KEY>", BaseEncrypter.standardAlgorithm);
			}
		}
		return retValue;
	}

	@Override
	public String defaultUnencryptedSuffix()
	{
		return ".txt";
	}

	@Override
	public String defaultEncryptionSuffix()
	{
		return ".enc";
	}

	@Override
	public String fileType()
	{
		return "Database List";
	}
}
