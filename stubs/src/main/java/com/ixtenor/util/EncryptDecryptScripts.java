/* Stand-in for the suite server's com.ixtenor.util.EncryptDecryptScripts: encrypts a rule script file (.bsh) into
   its .bsi file with BSICryptRC4SHA1, keyed as the library decrypts them (rule scripts with the rule key of
   crypt.StandardRuleEncrypter, invoice audit rules with the invoice audit rule pass phrase of EncryptUtil;
   "_Standard" = MD5 key, otherwise SHA-1 key) (tsutil host stand-in). */
package com.ixtenor.util;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class EncryptDecryptScripts
{
	private static final String scriptKeyPhrase = "<ENCRYPTION_KEY>";
	private static final String invoiceAuditRuleKeyPhrase = "<INVOICE_AUDIT_RULE_PASSPHRASE>";

	/** Encrypts script.bsh (unlimited strength) into script.bsi. */
	public static void Encrypt(String bshPath) throws Exception
	{
		encryptFile(bshPath, bshPath.replace(".bsh", ".bsi"), scriptKeyPhrase, "SHA-1");
	}

	/** Encrypts script.bsh (standard strength) into script_std.bsi. */
	public static void Encrypt_Standard(String bshPath) throws Exception
	{
		encryptFile(bshPath, bshPath.replace(".bsh", "_std.bsi"), scriptKeyPhrase, "MD5");
	}

	/** Encrypts an invoice audit rule script.bsh (unlimited strength) into script.bsi. */
	public static void EncryptInvoiceAuditRule(String bshPath) throws Exception
	{
		encryptFile(bshPath, bshPath.replace(".bsh", ".bsi"), invoiceAuditRuleKeyPhrase, "SHA-1");
	}

	/** Encrypts an invoice audit rule script.bsh (standard strength) into script.bsi. */
	public static void EncryptInvoiceAuditRule_Standard(String bshPath) throws Exception
	{
		encryptFile(bshPath, bshPath.replace(".bsh", ".bsi"), invoiceAuditRuleKeyPhrase, "MD5");
	}

	private static void encryptFile(String inPath, String outPath, String keyPhrase, String digest) throws Exception
	{
		File in = new File(inPath);
		File out = new File(outPath);
		if (in.getCanonicalFile().equals(out.getCanonicalFile()))
		{
			throw new IllegalArgumentException("Not a .bsh script file: " + inPath);
		}
		String clearText = new String(Files.readAllBytes(in.toPath()), Charset.defaultCharset());
		String cryptText = BSICryptRC4SHA1.EncryptString(clearText, keyPhrase, digest);
		Files.write(out.toPath(), cryptText.getBytes(Charset.defaultCharset()));
	}
}
