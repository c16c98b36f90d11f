package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.EncryptUtil;
import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.RuleType;
import com.ixtenor.techserv.tsutil.RuleTypeInfo;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.RequestLevelCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

/**
 * Static helpers for naming rule files, encrypting and decrypting them, and resolving install
 * folders. Folder locations are cached statically; the temp folder is cached per instance.
 */
public class InstallerUtil {

	/** format is "tsutil-major.minor.jar" */
	public static final String initialRslVersion = "tsutil-5.11.jar";

	/** Jar files the rules depend on. */
	private static final String[] jarFileDependencies = {initialRslVersion};

	/** Filename extension of Business Script Installer files */
	public static final String bsiFilenameExtension = ".bsi";
	
	/** Filename extension for a copy of the original BSI file */
	public static final String bsiBackupFilenameExtension = bsiFilenameExtension + ".orig";
	
	/** Filename extension for associated Rule install script. */
	public static final String installFilenameExtension = ".install";
	
	/** Name of properties file for RulePackager. */
	public static final String packagerPropertiesFile = "RulePackager.properties";

	/** Name of properties file for Rule Installer. */
	public static final String installerPropertiesFile = "RuleInstaller.properties";

	/** Template to name temporary folders. The token will be replaced with the name of the rule. */
	private static final String tempFolderNameTemplate = "AcmeRuleInstaller-@RuleFileName@";
		
	/** For converting a set of values to a single string value. */
	public static final String setDelimiter = ",";

	/** Regex for parsing a delimited set of values. */
	public static final String setDelimiterRegex = "\\s*\"?" + setDelimiter + "\"?\\s*";

	/** Pattern for parsing a delimited set of values. */
	public static final Pattern setDelimiterPattern = Pattern.compile(setDelimiterRegex);
	
	/** folder of data root */
	private static File dataRootFolder;
	
	/** folder of logs */
	private static File logsFolder;

	/** folder of scripts */
	private static File scriptsFolder;
	
	/** folder of lib */
	private static File libFolder;
	
	/** folder of config */
	private static File configFolder;

	/** Temporary folder for this rule. */
	private File tempFolder;
	
	/** name of rule file */
	private String ruleFileName;

	/**
	 * Constructor. The name of the rule is used to name its temporary directory.
	 * @param ruleName name of rule
	 */
	public InstallerUtil(String ruleName) {
		// This name is used for the temp folder and for the installed and original BSI file names.
		ruleFileName = ruleName;
	}

	/**
	 * Interrogate an encrypted rule. This method decrypts the BSI file to a temp file
	 * and detects the rule type and encryption level.
	 * @param bsiFile Business Script Installer file (encrypted rule)
	 * @return RuleTypeInfo of the rule
	 * @throws Exception
	 */
	public static RuleTypeInfo detectRuleInfo(File bsiFile) throws Exception {
		// Only the detected info is returned; the decrypted file stays on disk.
		RuleTypeInfo retValue = new RuleTypeInfo();
		InstallerUtil.decryptRule(bsiFile, retValue);
		return retValue;
	}
	
	/**
	 * Decrypt a Business Script Installer file. The method assumes that the
	 * file is either "standard" or "unlimited" encryption. If it has "_IAR" in its name, it
	 * tries as an IAR file first and then as a regular Rule if it is unable to
	 * discern the rule type or encryption. Otherwise it tries as a regular Rule first
	 * and then as an IAR file.
	 * @param bsiFile encrypted input file
	 * @param ruleInfo object to receive rule information as detected.
	 * @return the resulting decompressed/decrypted output file,
	 *         which can then be interrogated to determine the
	 *         rule type.
	 * @throws Exception if the file is not readable or the rule type and/or
	 *         encryption level cannot be determined
	 */
	public static File decryptRule(File bsiFile, RuleTypeInfo ruleInfo) throws Exception {
		File bshFile = null;
		
		if (!Paths.isReadableFile(bsiFile)) {
			throw new InstallerError("File does not exist or is not readable: " + bsiFile);
		}
		
		// try IAR first if there is "_IAR" in the filename
		final boolean isInvoiceAuditRule = bsiFile.getName().matches(".+_IAR.+\\.bsi.*");
		
		// try first decrypting bsi file according to whether it is IAR or not
		bshFile = decryptBsiFile(bsiFile, ruleInfo, isInvoiceAuditRule);
		
		// if failed, try other type: IAR or not IAR
		if (bshFile == null) {
			// The first attempt took its IAR flag from the file name, which must have characters
			// both before "_IAR" and between it and ".bsi": "Rule_IAR_1.bsi" counts as IAR,
			// "Rule_IAR.bsi" does not. This second attempt tries the opposite kind.
			bshFile = decryptBsiFile(bsiFile, ruleInfo, !isInvoiceAuditRule);
		}

		// Both kinds (IAR and regular) and both encryption levels failed to yield a rule type.
		if (bshFile == null) {
			throw new InstallerError("Cannot determine rule type and/or encryption level for file");
		}
		
		return bshFile;
	}

	/**
	 * Decrypt a Business Script Installer file.
	 * If the call has "isInvoiceAuditRule" false, it tries as a Regular Rule ("unlimited" then "standard" encryption).     
	 * If the call has "isInvoiceAuditRule" true, it tries as an IAR ("unlimited" then "standard" encryption).	 
	 * <p> The decrypted file is renamed so that its name ends with ".bsh".
	 * @param bsiFile encrypted input file
	 * @param ruleInfo object to receive rule information as detected.
	 * @param isInvoiceAuditRule true if the rule is regarded as IAR
	 * @return null if unable to decrypt with either encryption level. Otherwise, 
	 *         the resulting decompressed/decrypted output file,
	 *         which can then be interrogated to determine the
	 *         rule type.
	 */
	private static File decryptBsiFile(File bsiFile, RuleTypeInfo ruleInfo, boolean isInvoiceAuditRule) {
		File retValue = null;

		// unknown yet
		ruleInfo.setEncryptionLevel(null);
		// Both fields are cleared so values left by an earlier attempt cannot make the guards
		// below skip decryption.
		ruleInfo.setRuleType(null);
		
		try {
			if (ruleInfo.getEncryptionLevel() == null || ruleInfo.getRuleType() == null) {
				EncryptUtil eu = new EncryptUtil();
				eu.setLogger(Util.getLogger());  // keep info out of stdout
				File bshFile;
				if(isInvoiceAuditRule)
					bshFile = eu.decryptInvoiceAuditRuleUnlimited(bsiFile);
				else
					bshFile = eu.decryptUnlimited(bsiFile);

				// from decrypted files detect further rule info
				RuleTypeInfo.detectRuleInfo(bshFile, ruleInfo);
				
				// if success, finish it
				if(ruleInfo.getRuleType() != null){
					// The level is recorded only once a rule type was detected, so a file that
					// decrypts but yields no recognisable type counts as a failed attempt.
					ruleInfo.setEncryptionLevel(RuleTypeInfo.EncryptionLevel.UNLIMITED);
					retValue = bshFile;
				}
			}
			
		} catch(Exception e) {

		}
		
		try {
			// Standard encryption is tried only if the unlimited attempt found no rule type; an
			// exception in that attempt also lands here, because its catch block is empty.
			if (ruleInfo.getEncryptionLevel() == null || ruleInfo.getRuleType() == null) {
				EncryptUtil eu = new EncryptUtil();
				eu.setLogger(Util.getLogger());  // keep info out of stdout
				File bshFile;
				if(isInvoiceAuditRule)
					bshFile = eu.decryptInvoiceAuditRuleStandard(bsiFile);
				else
					bshFile = eu.decryptStandard(bsiFile);

				// from decrypted files detect further rule info
				RuleTypeInfo.detectRuleInfo(bshFile, ruleInfo);
				
				// if success, finish it
				if(ruleInfo.getRuleType() != null){
					ruleInfo.setEncryptionLevel(RuleTypeInfo.EncryptionLevel.STANDARD);
					retValue = bshFile;
				}
			}

		} catch(Exception e) {

		}
		
		if (retValue != null) {
			// Everything after the first ".bsh" is cut, e.g. "Rule.bsh.tmp42" becomes "Rule.bsh".
			// A name without ".bsh" is left as it is, and the equality check below then skips the
			// rename.
			String bshFilename = retValue.getName().replaceAll("\\.bsh.*", ".bsh");
			File bshFilePath = new File(retValue.getParent(), bshFilename);
			if(!retValue.equals(bshFilePath)) {
				if(retValue.renameTo(bshFilePath))
					retValue = bshFilePath;
			}			
		}
		
		return retValue;
	}

	/**
	 * Encrypt a Business Script. 
	 * @param bshFile file to encrypt
	 * @param ruleInfo info about what to encrypt as determined by the RuleTypeInfo class. 
	 *        Set to null to auto-detect with RuleTypeInfo.detectRuleInfo(bshFile).
	 * @return name of encrypted file. The extension will end with ".bsi"
	 *         for script installer files.
	 * @throws Exception 
	 */
	public static File encryptRule(File bshFile, RuleTypeInfo ruleInfo) throws Exception {
		File retValue = null;

		if (!Paths.isReadableFile(bshFile)) {
			throw new InstallerError("File does not exist or is not readable: " + bshFile);
		}
		// With no rule info given, both type and level are detected from the script itself.
		if (ruleInfo == null) {
			// auto-detect if user did not pass in rule info
			ruleInfo = new RuleTypeInfo();
			RuleTypeInfo.detectRuleInfo(bshFile, ruleInfo);
		}
		
		EncryptUtil eu = new EncryptUtil();
		eu.setLogger(Util.getLogger());  // keep info out of stdout
		
		File destFolder = bshFile.getParentFile();
		
		// encrypt
		retValue = eu.encryptRule(bshFile, ruleInfo.getRuleType(), ruleInfo.getEncryptionLevel() == RuleTypeInfo.EncryptionLevel.UNLIMITED);

		// rename the encrypted file to the expected .bsi name
		File expectedName = new File(destFolder, Paths.getBaseFileName(bshFile) + bsiFilenameExtension);
		// The names are compared ignoring case, so a result that differs from the expected name
		// only in case is kept unrenamed.
		if (!retValue.getName().equalsIgnoreCase(expectedName.getName())) {
			// Any existing target is removed first, because File.renameTo may fail onto an
			// existing file on some platforms.
			if (expectedName.exists()) {
				expectedName.delete();
			}

			if(retValue.renameTo(expectedName))
				retValue = expectedName;
			else
				System.out.println("Unable to rename file");
		}

		return retValue;
	}

	/**  
	 * Generates the name of the corresponding installer script for a business script installer file.
	 * If the input does not end in .bsi then this returns null
	 * @param bsiFile business script installer file to create installer script path transformed from this
	 * @return create installer script path or null 
	 */
	public static File installScriptForBsiFile(File bsiFile) {
		File retValue = null;
		
		if (isBsiFile(bsiFile.getName())) {
			// The quoted ".bsi" anchored with "$" replaces only the trailing extension literally,
			// e.g. "Rule.bsi" becomes "Rule.install".
			String filename = bsiFile.getName().replaceAll("(?i)" + Pattern.quote(bsiFilenameExtension) + "$", installFilenameExtension);
			retValue = new File(bsiFile.getParent(), filename);
		}
		
		return retValue;
	}

	/**  
	 * Generates the name of the corresponding BSI backup file for a business script installer file.
	 * If the input does not end in .bsi then this returns null
	 * @param bsiFile business script installer file to create backup path transformed from this
	 * @return create backup path or null 
	 */
	public static File bsiBackupForBsiFile(File bsiFile) {
		File retValue = null;
		
		if (isBsiFile(bsiFile.getName())) {
			String filename = Paths.getBaseFileName(bsiFile) + bsiBackupFilenameExtension;
			retValue = new File(bsiFile.getParent(), filename);
		}
		
		return retValue;
	}
	

	/**
	 * Determine whether such a filename is a Business Script Installer file (.bsi).
	 * @param fileName name of file to test
	 * @return true if the file ends with ".bsi"
	 */
	public static boolean isBsiFile(String fileName) {
		// The check ignores case, so "RULE.BSI" also counts; null gives false.
		if (fileName != null && fileName.toLowerCase().endsWith(bsiFilenameExtension)) {
			return true;
		}
		return false;
	}

	/**
	 * Determine whether such a filename is an Installer Script file (.install).
	 * @param fileName name of file to test
	 * @return true if the file ends with ".install"
	 */
	public static boolean isInstallerScript(String fileName) {
		if (fileName != null && fileName.toLowerCase().endsWith(installFilenameExtension)) {
			return true;
		}
		return false;
	}

	/**
	 * Determine whether such a filename is a business script installer file backup (.bsi.orig).
	 * @param fileName name of file to test
	 * @return true if the file ends with ".bsi.orig"
	 */
	public static boolean isBsiBackupFile(String fileName) {
		if (fileName != null && fileName.toLowerCase().endsWith(bsiBackupFilenameExtension)) {
			return true;
		}
		return false;
	}

	/**
	 * For a bsi file, return the associated file that contains the original bsi file.
	 * If the input is not a business script installer file, this returns null.
	 * @param bsiFile .bsi file to examine
	 * @return associated .bsi.orig file in the same folder as the input file, or null
	 *         if the input is not a .bsi file.
	 */
	public static File originalFileForBsiFile(File bsiFile) {
		File retValue = null;
		
		if (isBsiFile(bsiFile.getName())) {
			// For example "Rule.bsi" becomes "Rule.bsi.orig" in the same folder.
			String filename = bsiFile.getName().replaceAll("(?i)" + Pattern.quote(bsiFilenameExtension) + "$", bsiBackupFilenameExtension);
			retValue = new File(bsiFile.getParent(), filename);
		}
		
		return retValue;
	}

	/**
	 * Get an object that can Base64 encode and decode text.  
	 * @return encoder object
	 */
	public static Base64 getEncoder() {
	    return new Base64();
	}

	/**
	 * Get subfolder that corresponds to the rule type.
	 * @param ruleType name of a rule type in RuleType
	 * @return path
	 * @throws Exception
	 */
	public static File folderForRuleType(RuleType ruleType) throws Exception {
		File retValue = null;
		
		// This may be null when the logs folder is unknown. new File(null, "alerts") then yields
		// the relative path "alerts".
		File scripts = InstallerUtil.scriptsFolder();
		
		// A null ruleType makes the switch throw NullPointerException before the default case is
		// reached.
		switch(ruleType) {
			case ALERT:
				retValue = new File(scripts, "alerts");
				break;
				
			case VALIDATION:
				retValue = new File(scripts, "validationrules");
				break;
				
			case WORKFLOW:
				retValue = new File(scripts, "workflow");
				break;
			
			case INVOICEAUDIT:
				retValue = new File(scripts, "InvoiceAudit");
				break;
				
			case EXPORTMAPPERSCRIPT:
				retValue = new File(scripts, "export");
				break;

			case IMPORTMAPPERSCRIPT:
				retValue = new File(scripts, "import");
				break;
			
			default:
				throw new InstallerError("Unsupported Rule Type: " + ruleType);  
		}
		
		return retValue;
	}

	/**
	 * All cached folders derive from the logs folder, e.g. logs "/data/logs" gives data root
	 * "/data", config "/data/config", scripts "/data/scripts" and lib "/data/scripts/lib". The
	 * values are static, so they are shared by every instance, and once set they are not reset by
	 * this class. A null result is not cached, so a later call tries again.
	 */
	public static File dataRootFolder() throws Exception{
		if(dataRootFolder == null) {
			if(InstallerUtil.logsFolder() != null)
				dataRootFolder = new File(InstallerUtil.logsFolder(), "..").getCanonicalFile();
		}
		return dataRootFolder;
	}

	public static File configFolder() throws Exception{
		if(configFolder == null){
			if(InstallerUtil.dataRootFolder() != null)
				configFolder = new File(InstallerUtil.dataRootFolder(), "config").getCanonicalFile();
		}
		return configFolder;
	}

	/**
	 * Get the path to the root of the scripts folder. This is determined based on the logs path.
	 * @return scripts folder, or null if the data root folder is unknown
	 * @throws Exception
	 */
	public static File scriptsFolder() throws Exception{
		if(scriptsFolder == null){
			if(InstallerUtil.dataRootFolder() != null)
				scriptsFolder = new File(InstallerUtil.dataRootFolder(), "scripts").getCanonicalFile();
		}
		return scriptsFolder;
	}

	/**
	 * Get the path to the root of the lib folder. This is determined based on the scripts path.
	 * @return lib folder, or null if the scripts folder is unknown
	 * @throws Exception
	 */
	public static File libFolder() throws Exception{
		if(libFolder == null){
			if(InstallerUtil.scriptsFolder() != null)
				libFolder = new File(InstallerUtil.scriptsFolder(), "lib").getCanonicalFile();
		}
		return libFolder;
	}
	
	public static File logsFolder() throws IOException{
		if(logsFolder == null) {
			// The path comes from the request-level cache under the key "logsFolder". The first
			// non-null value found is then kept in the static field.
			String path = (String) RequestLevelCache.getInstance().get("logsFolder");
			if(path != null)
				logsFolder = new File(path).getCanonicalFile();
		}
		return logsFolder;
	}
	
	/**
	 * Save installer properties to file.
	 * @param propFile file to save properties to/in.
	 * @param props properties to save. If null, nothing is saved.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void savePropertiesFile(File propFile, InstallerProperties props) throws FileNotFoundException, IOException {
		if (props != null) {
			// This creates or overwrites the file, and try-with-resources closes the stream even
			// if storing fails.
			try (FileOutputStream outStream = new FileOutputStream(propFile)) {
				props.store(outStream);
			}
		}
	}

	/**
	 * Load installer properties from file.
	 * @param propFile properties file to load properties from/in. If null, nothing is loaded.
	 * @param props the properties object to add properties to. If null, a new object will be created.
	 * @return reference to property object given in parameter 'props'. However, if 'props'
	 *         was null, this will return a newly created, non-null object.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static InstallerProperties loadPropertiesFile(File propFile, InstallerProperties props) throws FileNotFoundException, IOException {
		FileInputStream inStream = null;

		if (props == null) {
			props = new InstallerProperties();
		}

		try {
			// A null or missing file leaves props unchanged and raises no exception.
			if (propFile != null && propFile.exists()) {
				inStream = new java.io.FileInputStream(propFile);
				props.load(inStream);
			}			
		}
		finally {
			if (inStream != null) {
				inStream.close();
			}			
		}
		return props;
	}

	/**
	 * Null, zero-length arrays, collections, maps and character sequences, and the character '\0'
	 * count as empty. Any other type always reports false.
	 */
	public static boolean isEmpty(Object obj) {
		boolean retValue = false;
		
		if (obj == null) {
			retValue = true;
		}
		else if (obj.getClass().isArray()) {
			if (obj instanceof Object[]) {
				retValue = ((Object[])obj).length == 0;
			} 
			else if (obj instanceof boolean[]) {
				retValue = ((boolean[])obj).length == 0;
			}
			else if (obj instanceof byte[]) {
				retValue = ((byte[])obj).length == 0;
			}
			else if (obj instanceof short[]) {
				retValue = ((short[])obj).length == 0;
			}
			else if (obj instanceof char[]) {
				retValue = ((char[])obj).length == 0;
			}
			else if (obj instanceof int[]) {
				retValue = ((int[])obj).length == 0;
			}
			else if (obj instanceof long[]) {
				retValue = ((long[])obj).length == 0;
			}
			else if (obj instanceof float[]) {
				retValue = ((float[])obj).length == 0;
			}
			else if (obj instanceof double[]) {
				retValue = ((double[])obj).length == 0;
			}
		}
	    else if (obj instanceof Collection) {
	    	retValue = ((Collection<?>)obj).isEmpty();
	    }
	    else if (obj instanceof Map) {
	    	retValue = ((Map<?,?>)obj).size() == 0;
		} 
	    else if (obj instanceof String) {
	    	retValue = ((String)obj).length() == 0;
	    }
	    else if (obj instanceof StringBuilder) {
	    	retValue = ((StringBuilder)obj).length() == 0;
	    }
	    else if (obj instanceof StringBuffer) {
	    	retValue = ((StringBuffer)obj).length() == 0;
	    }
	    else if (obj instanceof Character) {
	    	retValue = ((Character)obj).charValue() == 0;
	    }
	    
		return retValue;
	}

	/**
	 * The shared array is returned directly, so a change made by a caller is seen by every later
	 * call.
	 */
	public static String[] jarFileDependencies() {
		return jarFileDependencies;
	}
	
	/**
	 * Convert a string-set contained in a single string into a set of separate strings.
	 * The elements are added to a "case insensitive" TreeSet.
	 * @param delimitedString a list of elements separated by commas or other 
	 *        delimiters defined by setDelimiter.
	 * @return set containing all the values parsed from the input.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> toStringSet(String delimitedString) throws Exception {
		Set<String> retValue = null;
		
		// One leading and one trailing quote are stripped; the delimiter pattern absorbs the inner
		// quotes around each comma. For example "\"A\", \"b\"" yields A and b.
		if (delimitedString.length() >= 1) {
			if (delimitedString.startsWith("\"")) {
				delimitedString = delimitedString.substring(1);
			}
			if (delimitedString.endsWith("\"")) {
				delimitedString = delimitedString.substring(0, delimitedString.length() - 1);
			}
		}
		
		// Because the comparison ignores case, "a" and "A" count as one element, and the one added
		// first is kept.
		Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		retValue = (Set<String>) Convert.toStringCollection(delimitedString, setDelimiterPattern, false, set, true);

		return retValue;
	}

	/**
	 * Convert a list of string values into a single string that delimites
	 * the elements using commas or whatever is defined by setDelimiter.
	 * @param values list of strings to join together using the delimiters.
	 * @return all the string are concatenated together separated by the 
	 *         delimiters. Each element enclosed in double quotes. The 
	 *         resulting string will start and end with a double quote.
	 */
	public static String toDelimitedString(Collection<String> values) {
		StringBuilder sb = new StringBuilder();
		
		if (values != null) {
			for (String value : values) {
				if (sb.length() > 0) {
					sb.append(setDelimiter);
				}
				// Quotes are added only where missing. ["a","b"] becomes "\"a\",\"b\"", which
				// toStringSet parses back into a and b. A null or empty collection gives "".
				if (!value.startsWith("\"")) {
					value = "\"" + value; 
				}
				if (!value.endsWith("\"")) {
					value = value + "\""; 
				}
				sb.append(value);
			}
		}
		return sb.toString();
	}
	
	public static String toDelimitedString(String[] values)
	{
		return toDelimitedString( Arrays.asList( values ) );
	}

	/**
	 * The result is cached per instance. It is placed under the scripts folder when that is known,
	 * otherwise under the temp folder from Paths.
	 */
	public File tempFolder() throws Exception {
		if (tempFolder == null) {
			InstallerTokenReplacer tr = new InstallerTokenReplacer();
			tr.setRuleFileName(ruleFileName);
			String subFolder = tr.replaceTokens(tempFolderNameTemplate);
			File parent = InstallerUtil.scriptsFolder() != null ? InstallerUtil.scriptsFolder() : Paths.getTempFolder();
			tempFolder = new File(parent, subFolder).getCanonicalFile();
		}
		return tempFolder;
	}

	/**
	 * This copies <temp folder>/<rule>.bsi.orig over <rule type folder>/<rule>.bsi. Any failure,
	 * including a missing original, is rethrown as InstallerError, so the method returns true or
	 * throws.
	 */
	public boolean installOriginalBsiFile(String ruleType) throws InstallerError {
		boolean retValue = false;
		
		try {
			RuleType type = RuleType.create(ruleType);
			File ruleInstallFolder = InstallerUtil.folderForRuleType(type);
			String bsiFilename = ruleFileName + bsiFilenameExtension;
			File installedBsiFile = new File(ruleInstallFolder, bsiFilename);
			// This is never null, because the name was built with the ".bsi" extension just above.
			String origFilename = InstallerUtil.originalFileForBsiFile(installedBsiFile).getName();
			File originalBsiFile = new File(tempFolder(), origFilename);
			if (!originalBsiFile.exists()) {
				throw new InstallerError("Original BSI file not found.");
			}
			
			FileUtils.copyFile(originalBsiFile, installedBsiFile);
			retValue = true;			
		}
		catch(Exception e) {
			String msg = "Replacing BSI file with original failed: " + Util.getMessage(e);
			throw new InstallerError(msg);
		}
		
		return retValue;
	}
	
}
