/*
 * Shared machinery for encrypting and decrypting whole text files of one kind. Subclasses supply
 * the string-level encryptDecrypt and the clear and encrypted file suffixes. This class derives
 * output file names from those suffixes with case-insensitive regular expressions, reads the input
 * file into a string, runs the subclass transform and writes the result under the output name. The
 * public encrypt and decrypt helpers choose the operation and level and leave the checks and I/O
 * to encryptDecryptFile. unlimitedEncryptionCheck lets subclasses fail early when the JVM cannot
 * use long keys.
 */
package com.ixtenor.techserv.tsutil.crypt;

import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.UnlimitedEncryptionUnsupportedException;
import com.ixtenor.util.DarUtil;

import cryptix.jce.provider.CryptixCrypto;
import cryptix.jce.provider.key.RawSecretKey;

import java.io.File;
import java.security.MessageDigest;
import java.security.Security;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;

abstract public class BaseEncrypter
{
	// Registers the Cryptix provider with the Java security framework; it is
	// requested by name in unlimitedEncryptionCheck.
	static
	{
		Security.addProvider(new CryptixCrypto());
	}

	/**
	 * Digest algorithm names passed to the subclass ciphers for the standard and unlimited levels.
	 */
	public static final String standardAlgorithm = "MD5";
	public static final String unlimitedAlgorithm = "SHA-1";

	/**
	 * Each pattern is compiled from the suffix lists on first use and then reused, so the suffix
	 * methods must return the same values for the life of the object.
	 */
	private Pattern clearTextSuffixPattern;
	private Pattern cryptTextSuffixPattern;

	public BaseEncrypter() throws RuleError
	{
		// Runs while the subclass is still being constructed, so the suffix overrides must not
		// depend on subclass fields. The comparison ignores case because the filename patterns do
		// too; equal suffixes would make a file count as both clear and encrypted.
		if (defaultEncryptionSuffix().equalsIgnoreCase(defaultUnencryptedSuffix()))
		{
			final String msg = "The default encrypted and unencrypted suffixes must be different";
			throw new RuleError(msg);
		}
	}

	abstract public String encryptDecrypt(String dataIn, EncryptionOperation op, EncryptionLevel level) throws Exception;
	abstract public String defaultUnencryptedSuffix();
	abstract public String defaultEncryptionSuffix();
	abstract public String fileType();

	public File encryptUnlimited(File clearFile) throws Exception
	{
		// The output name always uses defaultEncryptionSuffix, never the .unl or .std form,
		// whichever level is chosen.
		File encryptedFile = cryptFileForClearFile(clearFile);
		this.encryptDecryptFile(clearFile, encryptedFile, EncryptionOperation.Encrypt, EncryptionLevel.UNLIMITED);
		return encryptedFile;
	}

	public File encryptStandard(File clearFile) throws Exception
	{
		File encryptedFile = cryptFileForClearFile(clearFile);
		this.encryptDecryptFile(clearFile, encryptedFile, EncryptionOperation.Encrypt, EncryptionLevel.STANDARD);
		return encryptedFile;
	}

	public File decryptUnlimited(File cryptFile) throws Exception
	{
		File clearFile = clearFileForCryptFile(cryptFile);
		this.encryptDecryptFile(cryptFile, clearFile, EncryptionOperation.Decrypt, EncryptionLevel.UNLIMITED);
		return clearFile;
	}

	public File decryptStandard(File cryptFile) throws Exception
	{
		File clearFile = clearFileForCryptFile(cryptFile);
		this.encryptDecryptFile(cryptFile, clearFile, EncryptionOperation.Decrypt, EncryptionLevel.STANDARD);
		return clearFile;
	}

	/**
	 * Encrypt or Decrypt the identified file. <br/>
	 * If fileOut is unspecified then this method
	 * will calculate the name of the fileOut (cryptFileForClearFile)
	 * for encryption and (clearFileForCryptFile) for decryption.
	 * @param fileIn
	 * @param fileOut
	 * @param op
	 * @param level
	 * @return the output file
	 * @throws Exception
	 */
	public File encryptDecryptFile(File fileIn, File fileOut, EncryptionOperation op, EncryptionLevel level)
			throws Exception
	{
		Util.check(fileIn, "Input file");
		if (fileOut == null)
		{
			if (op == EncryptionOperation.Encrypt)
			{
				fileOut = cryptFileForClearFile(fileIn);
			}
			else
			{
				fileOut = clearFileForCryptFile(fileIn);
			}
		}
		// Rejects writing over the input. The output folder must exist and be writable before any
		// data is read.
		Util.check(!fileIn.equals(fileOut), "Input file and output file must be different");
		Util.check(Paths.isWritableFolder(fileOut.getParentFile()),
				"Folder does not exist or is not writable: " + fileOut.getParent());
		String dataOut = encryptDecrypt(fileIn, op, level);
		// A null encoding makes commons-io use the platform default charset.
		FileUtils.writeStringToFile(fileOut, dataOut, null);
		return fileOut;
	}

	public String encryptDecrypt(File fileIn, EncryptionOperation op, EncryptionLevel level) throws Exception
	{
		Util.check(fileIn, "Input file");
		Util.check(Paths.isReadableFile(fileIn), "File does not exist or is not readable: " + fileIn);
		Util.check(level, "Encryption Level");
		Util.check(op, "Encryption Operation");

		String dataIn = DarUtil.convertFileContents(fileIn.getCanonicalPath());
		return encryptDecrypt(dataIn, op, level);
	}

	public String[] clearTextSuffixes()
	{
		return new String[] {defaultUnencryptedSuffix()};
	}

	public String[] cryptTextSuffixes()
	{
		// Decryption accepts the default encrypted suffix and its .unl and .std variants; all
		// three map back to the same clear suffix.
		return new String[] {defaultEncryptionSuffix(), unlimitedEncryptionSuffix(), standardEncryptionSuffix()};
	}

	public String unlimitedEncryptionSuffix()
	{
		return defaultEncryptionSuffix() + ".unl";
	}

	public String standardEncryptionSuffix()
	{
		return defaultEncryptionSuffix() + ".std";
	}

	public File clearFileForCryptFile(File cryptFile) throws RuleError
	{
		File clearFile = null;
		// A null file yields null. A name without a supported suffix throws RuleError.
		if (cryptFile != null)
		{
			String filename = cryptFile.getName();
			// Example: with suffixes .enc, .enc.unl and .enc.std, the name report.ENC.unl matches
			// with group 1 = report. The clear file becomes report.txt, in the same folder, when
			// the clear suffix is .txt.
			Matcher matcher = cryptTextSuffixPattern().matcher(filename);
			if (matcher.matches())
			{
				clearFile = new File(cryptFile.getParent(),
						matcher.replaceAll("$1" + defaultUnencryptedSuffix()));
			}
			else
			{
				throw new RuleError("File does not have a supported encrypted " + fileType() + " file suffix: " +
						cryptFile);
			}
		}
		return clearFile;
	}

	public File cryptFileForClearFile(File clearFile) throws RuleError
	{
		File cryptFile = null;
		if (clearFile != null)
		{
			String filename = clearFile.getName();
			Matcher matcher = clearTextSuffixPattern().matcher(filename);
			if (matcher.matches())
			{
				cryptFile = new File(clearFile.getParent(),
						matcher.replaceAll("$1" + defaultEncryptionSuffix()));
			}
			else
			{
				throw new RuleError("File does not have a supported unencrypted " + fileType() + " file suffix: " +
						clearFile);
			}
		}
		return cryptFile;
	}

	/**
	 * Will throw an exception if UnlimitedEncryption isn't supported
	 * @throws UnlimitedEncryptionUnsupportedException
	 */
	public static void unlimitedEncryptionCheck() throws UnlimitedEncryptionUnsupportedException
	{
		try
		{
			// Digests a short fixed string with SHA-1 through the Cryptix provider and uses the
			// 20-byte result as an RC4 key. Initialising the cipher with that 160-bit key fails
			// when the JVM's cryptography policy limits key length. Any failure in these steps is
			// reported as unsupported unlimited encryption.
			String tt = "yumi";
			String digestAlg = BaseEncrypter.unlimitedAlgorithm;
			MessageDigest alg = MessageDigest.getInstance(digestAlg, "CryptixCrypto");
			alg.reset();
			byte[] x = alg.digest(tt.getBytes());
			Cipher calg = Cipher.getInstance("RC4", "CryptixCrypto");
			calg.init(Cipher.ENCRYPT_MODE, new RawSecretKey("RC4", x));
		}
		catch (Exception e)
		{
			String msg = "Unlimited encryption/decryption not possible. " +
			             "The JVM is not configured to support unlimited encryption. (" +
			             Util.getMessage(e) + ")";
			throw new UnlimitedEncryptionUnsupportedException(msg);
		}
	}

	protected Pattern clearTextSuffixPattern()
	{
		if (clearTextSuffixPattern == null)
		{
			clearTextSuffixPattern = Pattern.compile(buildSuffixRegex(clearTextSuffixes()));
		}
		return clearTextSuffixPattern;
	}

	protected Pattern cryptTextSuffixPattern()
	{
		if (cryptTextSuffixPattern == null)
		{
			cryptTextSuffixPattern = Pattern.compile(buildSuffixRegex(cryptTextSuffixes()));
		}
		return cryptTextSuffixPattern;
	}

	protected String buildSuffixRegex(String[] suffixes)
	{
		StringBuilder sb = new StringBuilder();
		for (String suffix : suffixes)
		{
			if (sb.length() > 0)
			{
				sb.append("|");
			}
			// escape the dots within the suffixes and compile the regex which will be used to
			// test filenames to determine if the filename is in the form myfilename.suffix
			sb.append(suffix.replaceAll("\\.", "\\\\."));
		}
		// Builds an anchored, case-insensitive pattern whose first group is the name before the
		// suffix. Example: for .map.xml the result is (?i)(.*)(\.map\.xml)$, so a.map.xml gives
		// group 1 = a. Only dots are escaped.
		return "(?i)(.*)(" + sb.toString() + ")$";
	}

}
