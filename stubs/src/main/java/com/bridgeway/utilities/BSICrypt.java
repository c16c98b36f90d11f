/* Stand-in for the suite server's com.bridgeway.utilities.BSICrypt: RC4 string decryption in the format of
   com.ixtenor.util.BSICryptRC4SHA1 at standard strength (hex cipher text, RC4 key = MD5 of the key phrase), so
   BSICryptRC4SHA1.EncryptString(text, key, "MD5") produces what this decrypts (tsutil host stand-in). */
package com.bridgeway.utilities;

import com.ixtenor.util.BSICryptRC4SHA1;

import java.security.GeneralSecurityException;

public class BSICrypt
{
	public static String DecryptString(String cryptText, String keyPhrase) throws GeneralSecurityException
	{
		return BSICryptRC4SHA1.DecryptString(cryptText, keyPhrase, "MD5");
	}
}
