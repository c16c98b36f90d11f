package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.crypt.BaseEncrypter;
import com.ixtenor.techserv.tsutil.crypt.EncryptionLevel;
import com.ixtenor.techserv.tsutil.crypt.EncryptionOperation;
import com.ixtenor.techserv.tsutil.crypt.InvoiceAuditRuleEncrypter;
import com.ixtenor.techserv.tsutil.crypt.StandardRuleEncrypter;
import com.ixtenor.techserv.tsutil.error.UnlimitedEncryptionUnsupportedException;
import com.ixtenor.common.AppLogger;
import com.ixtenor.util.BSICryptRC4SHA1;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.EncryptDecryptScripts;

import cryptix.jce.provider.CryptixCrypto;
import cryptix.jce.provider.key.RawSecretKey;

import java.io.File;
import java.io.FilenameFilter;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;

public class EncryptUtil
{
	private static final String standardAlgorithm = "MD5";
	private static final String unlimitedAlgorithm = "SHA-1";

	private Boolean isEncrypt = true;
	private Boolean isUnlimited ;
	private Boolean isInvoiceAudit = false;
	private Boolean isDatabaseList = false;
	private Boolean isMapFile = false;
	private Boolean isDmsFile = false;
	private List<File> inputFiles = new ArrayList<File>();

	/** The kinds of rule file that encryptDecryptFile handles. */
	public enum FileType
	{
		StandardRule,
		InvoiceAudit
	}

	//The logger to use when logging messages; if null, messages go to standard out
	private AppLogger logger;

	static
	{
		//Add the cryptix library to the list of providers so unlimited encryption is possible
		Security.addProvider(new CryptixCrypto());
	}

	public File encryptStandard(File bshFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(bshFile), "File does not exist or is not readable: "+bshFile);

		File bsiFile = new File(DarUtil.replaceAll(bshFile.getCanonicalPath(), ".bsh", "_std.bsi"));

		info("Encrypting (Standard): "+bshFile);

		//Perform encryption with standard strength
		EncryptDecryptScripts.Encrypt_Standard(bshFile.getCanonicalPath());

		return bsiFile;
	}

	public File encryptUnlimited(File bshFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(bshFile), "File does not exist or is not readable: "+bshFile);

		unlimitedEncryptionCheck();

		File bsiFile = new File(DarUtil.replaceAll(bshFile.getCanonicalPath(), ".bsh", ".bsi"));

		info("Encrypting (Unlimited): "+bshFile);

		//Perform encryption with unlimited strength
		EncryptDecryptScripts.Encrypt(bshFile.getCanonicalPath());

		return bsiFile;
	}

	public File encryptInvoiceAuditRuleStandard(File bshFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(bshFile), "File does not exist or is not readable: "+bshFile);

		File bsiFile = new File(DarUtil.replaceAll(bshFile.getCanonicalPath(), ".bsh", ".bsi"));

		info("Encrypting Invoice Audit Rule (Standard): "+bshFile);

		//Perform encryption with standard strength
		EncryptDecryptScripts.EncryptInvoiceAuditRule_Standard(bshFile.getCanonicalPath());

		return bsiFile;
	}

	public File encryptInvoiceAuditRuleUnlimited(File bshFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(bshFile), "File does not exist or is not readable: "+bshFile);

		unlimitedEncryptionCheck();

		File bsiFile = new File(DarUtil.replaceAll(bshFile.getCanonicalPath(), ".bsh", ".bsi"));

		info("Encrypting Invoice Audit Rule (Unlimited): "+bshFile);

		EncryptDecryptScripts.EncryptInvoiceAuditRule(bshFile.getCanonicalPath());

		return bsiFile;
	}

	public File encryptDatabaseListStandard(File txtFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(txtFile), "File does not exist or is not readable: "+txtFile);

		File encFile = new File(txtFile.getCanonicalPath().replaceAll("\\.txt$", ".enc"));

		info("Encrypting Database List (Standard): "+txtFile);

		String contents = DarUtil.convertFileContents(txtFile.getCanonicalPath());


		String encryptedText = BSICryptRC4SHA1.EncryptString(contents, "<DATABASE_LIST_PASSPHRASE>", standardAlgorithm);

		FileUtils.writeStringToFile(encFile, encryptedText, null);  // method will ensure parent directories are created

		return encFile;
	}

	public File encryptDatabaseListUnlimited(File txtFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(txtFile), "File does not exist or is not readable: "+txtFile);

		unlimitedEncryptionCheck();

		File encFile = new File(txtFile.getCanonicalPath().replaceAll("\\.txt$", ".enc"));

		info("Encrypting Database List (Unlimited): "+txtFile);

		String contents = DarUtil.convertFileContents(txtFile.getCanonicalPath());

		String encryptedText = BSICryptRC4SHA1.EncryptString(contents, "<DATABASE_LIST_PASSPHRASE>", unlimitedAlgorithm);

		FileUtils.writeStringToFile(encFile, encryptedText, null);  // method will ensure parent directories are created (but there shouldn't need to be)

		return encFile;
	}

	public File encryptMapStandard(File bshFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(bshFile), "File does not exist or is not readable: "+bshFile);

		File bsiFile = new File(bshFile.getCanonicalPath().replaceAll("\\.map\\.xml", ".map.bsi"));

		info("Encrypting Map (Standard): "+bshFile);

		String contents = DarUtil.convertFileContents(bshFile.getCanonicalPath());

		String encryptedText = BSICryptRC4SHA1.EncryptString(contents, "<MAP_PASSPHRASE>", standardAlgorithm);

		FileUtils.writeStringToFile(bsiFile, encryptedText, null);  // method will ensure parent directories are created (but there shouldn't need to be)

		return bsiFile;
	}

	public File encryptMapUnlimited(File bshFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(bshFile), "File does not exist or is not readable: "+bshFile);

		unlimitedEncryptionCheck();

		info("Encrypting Map (Unlimited): "+bshFile);

		File bsiFile = new File(bshFile.getCanonicalPath().replaceAll("\\.map\\.xml", ".map.bsi"));

		String contents = DarUtil.convertFileContents(bshFile.getCanonicalPath());

		String encryptedText = BSICryptRC4SHA1.EncryptString(contents, "<MAP_PASSPHRASE>", unlimitedAlgorithm);

		FileUtils.writeStringToFile(bsiFile, encryptedText, null);  // method will ensure parent directories are created (but there shouldn't need to be)

		return bsiFile;
	}

	public File decryptStandard(File bsiFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(bsiFile), "File does not exist or is not readable: "+bsiFile);

		//A map (.map.bsi) decrypts to its .map.xml with the map key; a script (.bsi, _std.bsi) to its .bsh with the rule key
		boolean isMap = bsiFile.getName().toLowerCase().endsWith(".map.bsi");
		File bshFile = new File(bsiFile.getCanonicalPath().replaceAll(isMap ? "(?i)\\.map\\.bsi$" : "(?i)(_std)?\\.bsi$", isMap ? ".map.xml" : ".bsh"));

		info("Decrypting "+(isMap ? "Map" : "Script")+" (Standard): "+bsiFile);

		String contents = DarUtil.convertFileContents(bsiFile.getCanonicalPath());

		String clearText = isMap ? BSICryptRC4SHA1.DecryptString(contents, "<MAP_PASSPHRASE>", standardAlgorithm)
				: new StandardRuleEncrypter().encryptDecrypt(contents, EncryptionOperation.Decrypt, EncryptionLevel.STANDARD);

		FileUtils.writeStringToFile(bshFile, clearText, null);

		return bshFile;
	}

	public File decryptUnlimited(File bsiFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(bsiFile), "File does not exist or is not readable: "+bsiFile);

		unlimitedEncryptionCheck();

		//A map (.map.bsi) decrypts to its .map.xml with the map key; a script (.bsi) to its .bsh with the rule key
		boolean isMap = bsiFile.getName().toLowerCase().contains(".map.bsi");
		File bshFile = new File(bsiFile.getCanonicalFile().getParentFile(),
				bsiFile.getName().replaceAll(isMap ? "(?i)\\.map\\.bsi.*" : "(?i)\\.bsi.*", isMap ? ".map.xml" : ".bsh"));

		info("Decrypting "+(isMap ? "Map" : "Script")+" (Unlimited): "+bsiFile);

		String contents = DarUtil.convertFileContents(bsiFile.getCanonicalPath());

		String clearText = isMap ? BSICryptRC4SHA1.DecryptString(contents, "<MAP_PASSPHRASE>", unlimitedAlgorithm)
				: new StandardRuleEncrypter().encryptDecrypt(contents, EncryptionOperation.Decrypt, EncryptionLevel.UNLIMITED);

		FileUtils.writeStringToFile(bshFile, clearText, null);

		return bshFile;
	}

	public File decryptInvoiceAuditRuleStandard(File bsiFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(bsiFile), "File does not exist or is not readable: "+bsiFile);

		File bshFile = new File(bsiFile.getCanonicalPath().replaceAll("\\.bsi$", ".bsh"));

		info("Decrypting Invoice Audit Rule (Standard): "+bsiFile);

		String contents = DarUtil.convertFileContents(bsiFile.getCanonicalPath());

		String clearText = BSICryptRC4SHA1.DecryptString(contents, "<INVOICE_AUDIT_RULE_PASSPHRASE>", standardAlgorithm);

		FileUtils.writeStringToFile(bshFile, clearText, null);

		return bshFile;
	}

	public File decryptInvoiceAuditRuleUnlimited(File bsiFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(bsiFile), "File does not exist or is not readable: "+bsiFile);

		unlimitedEncryptionCheck();

		File bshFile = new File(bsiFile.getCanonicalPath().replaceAll("\\.bsi$", ".bsh"));

		info("Decrypting Invoice Audit Rule (Unlimited): "+bsiFile);

		String contents = DarUtil.convertFileContents(bsiFile.getCanonicalPath());

		String clearText = BSICryptRC4SHA1.DecryptString(contents, "<INVOICE_AUDIT_RULE_PASSPHRASE>");

		FileUtils.writeStringToFile(bshFile, clearText, null);

		return bshFile;
	}

	public File decryptDatabaseList(File encFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(encFile), "File does not exist or is not readable: "+encFile);

		File txtFile = new File(encFile.getCanonicalPath().replaceAll("\\.enc$", ".txt"));

		String clearText = decryptDatabaseListToString(encFile);

		FileUtils.writeStringToFile(txtFile, clearText, null);  // method will ensure parent directories are created (but there shouldn't need to be)

		return txtFile;
	}

	/**
	 * Decrypts the specified enc file into a string.
	 * @param encFile .enc file
	 * @return Unencrypted string
	 * @throws Exception
	 */
	public String decryptDatabaseListToString(File encFile)
	throws Exception
	{
		Util.check(Paths.isReadableFile(encFile), "File does not exist or is not readable: "+encFile);

		info("Decrypting "+encFile);

		String contents = DarUtil.convertFileContents(encFile.getCanonicalPath());

		String clearText = BSICryptRC4SHA1.DecryptString(contents, "<DATABASE_LIST_PASSPHRASE>");

		return clearText;
	}

	public void processArgs(String[] args)
	{
		for(String arg : args)
		{
			if(arg.equalsIgnoreCase("-e")) isEncrypt = true;
			else if(arg.equalsIgnoreCase("-d")) isEncrypt = false;
			else if(arg.equalsIgnoreCase("-u")) isUnlimited = true;
			else if(arg.equalsIgnoreCase("-s")) isUnlimited = false;
			else if(arg.equalsIgnoreCase("-ia")) isInvoiceAudit = true;
			else if(arg.equalsIgnoreCase("-map")) isMapFile = true;
			else if(arg.equalsIgnoreCase("-dms")) isDmsFile = true;
			else if(arg.equalsIgnoreCase("-db")) isDatabaseList = true;
			else inputFiles.add(new File(arg));
		}
	}

	private void processFiles()
	throws Exception
	{
		String inputType = null;
		if(isDatabaseList) inputType = isEncrypt ? ".txt" : ".enc";
		else if(isMapFile) inputType = isEncrypt ? ".map.xml" : ".map.bsi";
		else if(isDmsFile) inputType = isEncrypt ? ".properties" : ".properties.enc";
		else inputType = isEncrypt ? ".bsh" : ".bsi";

		//Get list of files to process
		inputFiles = getFileList(inputFiles.toArray(new File[0]), inputType);

		if(!Util.isEmpty(inputFiles))
		{
			if(DarUtil.getDarwinProperty("ForceSmallDigest").equalsIgnoreCase("true"))
			{
				System.err.println("!!!WARNING!!!! ForceSmallDigest IS SET TO TRUE - ONLY LOW ENCRYPTION/DECRYPTION IS POSSIBLE!!!!");
			}

			//Check that an encryption argument was specified
			if(isUnlimited == null) throw new Exception("Specify encryption strength");

			//Process files
			for(File file : inputFiles)
			{
				if(!file.exists())
				{
					System.err.println("Input file does not exist: " + file);
				}
				else if(!file.getName().endsWith(inputType))
				{
					System.err.println("Input file "+file+" not the correct type; Skipping...");
				}
				else
				{
					processFile(file);
				}
			}
		}
		else
		{
			System.out.println("No input files found to process");
		}
	}

	private void processFile(File file) throws Exception
	{
		if(isInvoiceAudit)
		{
			if(isEncrypt)
			{
				if(isUnlimited)
					encryptInvoiceAuditRuleUnlimited(file);
				else
					encryptInvoiceAuditRuleStandard(file);
			}
			else //decrypt
			{
				if(isUnlimited)
					decryptInvoiceAuditRuleUnlimited(file);
				else
					decryptInvoiceAuditRuleStandard(file);
			}
		}
		else if(isDatabaseList)
		{
			if(isEncrypt)
			{
				if(isUnlimited)
				{
					encryptDatabaseListUnlimited(file);
				}
				else
				{
					encryptDatabaseListStandard(file);
				}
			}
			else //decrypt
			{
				decryptDatabaseList(file);
			}
		}
		else if(isMapFile)
		{
			if(isEncrypt)
			{
				if(isUnlimited)
				{
					encryptMapUnlimited(file);
				}
				else
				{
					encryptMapStandard(file);
				}
			}
			else //decrypt
			{
				if(isUnlimited)
				{
					decryptUnlimited(file);
				}
				else
				{
					decryptStandard(file);
				}
			}
		}
		else
		{
			if(isEncrypt)
			{
				if(isUnlimited)
				{
					encryptUnlimited(file);
				}
				else
				{
					encryptStandard(file);
				}
			}
			else //decrypt
			{
				if(isUnlimited)
				{
					decryptUnlimited(file);
				}
				else
				{
					decryptStandard(file);
				}
			}
		}
	}

	private List<File> getFileList(File[] files, final String ext)
	{
		List<File> retValue = new ArrayList<File>();

		//Use a filter to only accept files with specified extension
		FilenameFilter filter = new FilenameFilter()
		{
			public boolean accept(File dir, String fileName)
			{
				return fileName.toLowerCase().endsWith(ext);
			}
		};

		for (File file : files)
		{
			if (file.isDirectory())  //process directory
			{
				retValue.addAll(Arrays.asList(file.listFiles(filter)));
			}
			else //process file
			{
				retValue.add(file);
			}
		}

		return retValue;
	}

	private void info(String msg)
	{
		if(logger != null)
		{
			logger.info(msg);
		}
		else
		{
			System.out.println(msg);
		}
	}

	public AppLogger getLogger()
	{
		return logger;
	}

	public void setLogger(AppLogger logger)
	{
		this.logger = logger;
	}

	/**
	 * Encrypts the specified rule and returns a File point to the new .bsi file.
	 * @param bshFile .bsh file
	 * @param ruleType RuleType
	 * @return .bsi file
	 * @throws Exception
	 */
	public static File encryptRule(File bshFile, RuleType ruleType, boolean useUnlimitedEncryption)
	throws Exception
	{
		File retValue = null;
		EncryptionLevel level = useUnlimitedEncryption ? EncryptionLevel.UNLIMITED : EncryptionLevel.STANDARD;

		switch(ruleType)
		{
		case ALERT:
		case VALIDATION:
		case WORKFLOW:
		case EXPORTMAPPERSCRIPT:
		case IMPORTMAPPERSCRIPT:
			retValue = encryptDecryptFile(bshFile, FileType.StandardRule, EncryptionOperation.Encrypt, level);
			break;

		case INVOICEAUDIT:
			retValue = encryptDecryptFile(bshFile, FileType.InvoiceAudit, EncryptionOperation.Encrypt, level);
			break;

		//do nothing for the default case
		}

		return retValue;
	}

	/**
	 * Encrypts or decrypts the specified file with the encrypter of its file type; the output file
	 * is named by the encrypter (e.g. rule.bsh to rule.bsi and back).
	 * @param fileIn file to encrypt or decrypt
	 * @param fileType FileType
	 * @param op EncryptionOperation
	 * @param level EncryptionLevel
	 * @return the output file
	 * @throws Exception
	 */
	public static File encryptDecryptFile(File fileIn, FileType fileType, EncryptionOperation op, EncryptionLevel level)
	throws Exception
	{
		BaseEncrypter encrypter = (fileType == FileType.InvoiceAudit) ? new InvoiceAuditRuleEncrypter() : new StandardRuleEncrypter();
		return encrypter.encryptDecryptFile(fileIn, null, op, level);
	}

	public static void unlimitedEncryptionCheck()
	throws UnlimitedEncryptionUnsupportedException
	{
		//Check if JVM supports unlimited encryption. Attempts to use a SHA-1 hash
		//produced key with RC4
		try
		{
			//Perform a sample RC4 encryption using key generated with SHA-1
			String tt = "yumi";
			String digestAlg = "SHA-1";
			MessageDigest alg = MessageDigest.getInstance(digestAlg, "CryptixCrypto");
			alg.reset();
			byte[] x = alg.digest(tt.getBytes());

			Cipher calg = Cipher.getInstance("RC4", "CryptixCrypto");
			calg.init(Cipher.ENCRYPT_MODE, new RawSecretKey("RC4", x));
		}
		catch(Exception e)
		{
			//Not possible. Throw an exception
			String msg = "Unlimited encryption/decryption not possible." +
					" The JVM is not configured to support unlimited encryption." +
					" ("+ Util.getMessage(e) +")";
			throw new UnlimitedEncryptionUnsupportedException(msg);
		}
	}


	public static void main(String[] args)
	{
		try
		{
			EncryptUtil util = new EncryptUtil();
			util.processArgs(args);

			//Check if JVM supports unlimited encryption
			if(Boolean.TRUE.equals(util.isUnlimited)) unlimitedEncryptionCheck();

			util.processFiles();
		}
		catch(Exception e)
		{
			System.err.println(Util.getMessage(e));
		}
	}
}
