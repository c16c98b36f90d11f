/* Stand-in for the Cryptix library's cryptix.jce.provider.CryptixCrypto: a JCA provider named "CryptixCrypto"
   answering MessageDigest "SHA-1" and Cipher "RC4" with BouncyCastle's implementations (tsutil host stand-in). */
package cryptix.jce.provider;

import java.security.Provider;

public class CryptixCrypto extends Provider
{
	private static final long serialVersionUID = 1L;

	public CryptixCrypto()
	{
		super("CryptixCrypto", "1.0", "SHA-1 digest and RC4 cipher (tsutil host stand-in)");
		put("MessageDigest.SHA-1", "org.bouncycastle.jcajce.provider.digest.SHA1$Digest");
		put("Cipher.RC4", "org.bouncycastle.jcajce.provider.symmetric.ARC4$Base");
	}
}
