/* Stand-in for the suite server's com.ixtenor.util.BSICryptRC4SHA1: RC4 string encryption. The RC4 key is the
   digest ("MD5" = standard strength, "SHA-1" = unlimited strength) of the caller's key phrase (UTF-8); the clear
   text is encrypted as UTF-8 and the cipher text is written as upper-case hex (tsutil host stand-in). */
package com.ixtenor.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class BSICryptRC4SHA1
{
	private static final String defaultDigest = "SHA-1";
	private static final String smallDigest = "MD5";
	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	public static String EncryptString(String clearText, String keyPhrase, String digestAlgorithm)
			throws GeneralSecurityException
	{
		if (clearText == null)
		{
			return null;
		}
		byte[] crypt = rc4(clearText.getBytes(StandardCharsets.UTF_8), keyPhrase, digestAlgorithm);
		StringBuilder sb = new StringBuilder(crypt.length * 2);
		for (byte b : crypt)
		{
			sb.append(hexDigits[(b >> 4) & 0xF]).append(hexDigits[b & 0xF]);
		}
		return sb.toString();
	}

	public static String DecryptString(String cryptText, String keyPhrase, String digestAlgorithm)
			throws GeneralSecurityException
	{
		if (cryptText == null)
		{
			return null;
		}
		return new String(rc4(fromHex(cryptText), keyPhrase, digestAlgorithm), StandardCharsets.UTF_8);
	}

	/**
	 * Decrypts text encrypted with either strength: the unlimited (SHA-1) key is tried first, and when its
	 * result is not well-formed UTF-8 the standard (MD5) key is used.
	 */
	public static String DecryptString(String cryptText, String keyPhrase) throws GeneralSecurityException
	{
		if (cryptText == null)
		{
			return null;
		}
		byte[] crypt = fromHex(cryptText);
		try
		{
			return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(rc4(crypt, keyPhrase, defaultDigest))).toString();
		}
		catch (CharacterCodingException e)
		{
			return new String(rc4(crypt, keyPhrase, smallDigest), StandardCharsets.UTF_8);
		}
	}

	static byte[] rc4(byte[] data, String keyPhrase, String digestAlgorithm) throws GeneralSecurityException
	{
		if (keyPhrase == null)
		{
			throw new GeneralSecurityException("Key phrase must be given");
		}
		MessageDigest digest = MessageDigest.getInstance(digestAlgorithm == null ? defaultDigest : digestAlgorithm);
		byte[] key = digest.digest(keyPhrase.getBytes(StandardCharsets.UTF_8));
		RC4Engine engine = new RC4Engine();
		engine.init(true, new KeyParameter(key));
		byte[] out = new byte[data.length];
		engine.processBytes(data, 0, data.length, out, 0);
		return out;
	}

	static byte[] fromHex(String text) throws GeneralSecurityException
	{
		String hex = text.replaceAll("\\s+", "");
		if (hex.length() % 2 != 0)
		{
			throw new GeneralSecurityException("Cipher text is not hex encoded (odd length)");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++)
		{
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
			{
				throw new GeneralSecurityException("Cipher text is not hex encoded");
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
