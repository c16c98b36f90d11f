package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.EncryptUtil;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.RuleType;
import com.ixtenor.techserv.tsutil.RuleTypeInfo;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.crypt.EncryptionLevel;
import com.ixtenor.techserv.tsutil.crypt.EncryptionOperation;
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
 * Utilities used by both the Rule Packager and the Rule Installer.
 * 
 */
public class InstallerUtil {
	/**
	 * Jar file name of the initial RSL version of the tsutil library.
	 */	
	public static final String initialRslVersion = "tsutil-5.11.jar";
	
	/**
	 * Required jar files for the installer.
	 */
	private static final String[] jarFileDependencies = {
		initialRslVersion,
	};
	/** File extension for 'BSI' rule files. */
	public static final String bsiFilenameExtension = ".bsi";
	/** File extension for copy of original 'BSI' rule file, 
	 * used when rule is uninstalled. */
	public static final String bsiBackupFilenameExtension = bsiFilenameExtension + ".orig";
	/** Custom script file for making changes to system. */
	public static final String installFilenameExtension = ".install";
	/** Properties file that holds configuration values for Rule Packager. */
	public static final String packagerPropertiesFile = "RulePackager.properties";
	/** Properties file that holds configuration values for Rule Installer. */
	public static final String installerPropertiesFile = "RuleInstaller.properties";
	/** Name template for temporary folder used by Rule Packager and Rule Installer. */
	private static final String tempFolderNameTemplate = "AcmeRuleInstaller-@RuleFileName@";
	/** Delimiter used when creating delimited string of multiple values. */
	public static final String setDelimiter = ",";
	/** Pattern used for matching when splitting delimited string into multiple values. */
	public static final String setDelimiterRegex = "\\s*\"?,\"?\\s*";
	/**
	 * This splits on a comma with any whitespace and an optional quote on either side, so `a", "b`
	 * splits into a and b. toStringSet strips the outermost quotes first.
	 */
	public static final Pattern setDelimiterPattern = Pattern.compile( setDelimiterRegex );
	/** TrustServer data root folder. */
	private static File dataRootFolder;
	/** TrustServer logs folder. */
	private static File logsFolder;
	/** TrustServer scripts folder. */
	private static File scriptsFolder;
	/** TrustServer scripts/lib folder. */
	private static File libFolder;
	/** TrustServer config folder. */
	private static File configFolder;
	
	/** Temporary work folder for Rule Installer to store working files. */
	private File tempFolder;
	/** Name of imported 'bsi' file that's to be installed. */
	private String ruleFileName;
	
	
	/**
	 * Initializes a new instance of this class using the given BSI rule file name.
	 * @param ruleName the BSI rule file name (not whole path).
	 */
	public InstallerUtil( String ruleName ) {
		// This name is used both for the temp folder name and for the installed BSI file name.
		this.ruleFileName = ruleName;
	}
	
	/**
	 * <p>Determines the type of rule to encrypt a .bsi file to and the encryption level.</p>
	 * @param bsiFile the rule file to decrypt.
	 * @return object containing detected encryption level and rule type.
	 * @throws Exception if unable to decrypt or determine rule type. */
	@SuppressWarnings("nls")
	public static RuleTypeInfo detectRuleInfo( File bsiFile ) 
	throws Exception
	{
		// The whole file is decrypted just to learn its level and type; only the RuleTypeInfo is
		// kept.
		RuleTypeInfo retValue = new RuleTypeInfo();
		File bshFile = decryptRule( bsiFile, retValue );
		if( bshFile.exists( ) )
			bshFile.delete( );	// don't need file after here
		return retValue;
	}
	
	/**
	 * Decrypts the given file without any prompts. If decryption fails with one
	 * encryption level then it tries a different encryption level. The decryption process
	 * detects the rule type based on file-name and/or file contents.
	 * <p>This method does not perform any file import.</p>
	 * @param srcFile file to decrypt -- cannot be <code>null</code>.
	 * @param ruleInfo object that receives back information about the decrypted file;
	 * 	cannot be <code>null</code>.
	 * @return path of decrypted file -- caller should delete decrypted file within
	 * 	exception handling in case of error.
	 * @throws Exception if decryption error occurred.
	 */
	public static File decryptRule( File srcFile, RuleTypeInfo ruleInfo )
	throws Exception
	{
		File retValue = null;
		File bshFile = null;
		
		// Checking up front gives a clear error for a missing file. Otherwise every attempt would
		// fail silently and the caller would only see the rule-type message below.
		if( !Paths.isReadableFile( srcFile ) ) {
			throw new InstallerError( "File does not exist or is not readable: " + srcFile ); //$NON-NLS-1$
		}

		// -- if "*_IAR*.bsi" then try to decrypt as an invoice audit rule first, then as standard
		boolean isInvoiceAuditRule = srcFile.getName().matches( ".+_IAR.+\\.bsi.*" ); //$NON-NLS-1$
		// The file name picks which file type is tried first, and the other type is tried only if
		// that returns null, so up to four decryptions run (two types times two levels). The name
		// test is case-sensitive and needs at least one character on each side of _IAR:
		// "X_IAR1.bsi" matches, "_IAR.bsi" does not.
		bshFile = decryptBsiFile( srcFile, ruleInfo, isInvoiceAuditRule );
		if( bshFile == null ) {
			bshFile = decryptBsiFile( srcFile, ruleInfo, !isInvoiceAuditRule );
		}
		if( bshFile == null ) {
			throw new InstallerError( "Cannot determine rule type and/or encryption level for file" ); //$NON-NLS-1$
		}

		retValue = bshFile;
		return retValue;
	}

	/**
	 * Attempts to decrypt a BSI file and determine the rule type based on the decrypted
	 * contents.
	 * @param bsiFile the BSI file (encrypted) to decrypt.
	 * @param ruleInfo object that's used to store the encryption level and rule type if both
	 * 	are detected and encryption succeeds.
	 * @param isInvoiceAuditRule <code>true</code> to attempt decrypting file as an invoice
	 * 	audit rule, <code>false</code> to decrypt it as a standard/non-invoice-audit rule.
	 * 	Caller can determine by checking file-name for '_IAR' string.
	 * @return a temporary file that contains the decrypted contents of the given BSI file,
	 * 	or <code>null</code> if decryption failed; the caller should delete this temp file.
	 */
	private static File decryptBsiFile( File bsiFile, RuleTypeInfo ruleInfo, boolean isInvoiceAuditRule ) {
		File retValue = null;
		File bshFile = null;
		
		// Both fields are cleared so a level or type left over from an earlier attempt, such as
		// the other file type tried by decryptRule, cannot pass as a result; the null checks below
		// treat null as "not yet detected".
		ruleInfo.setEncryptionLevel( null );
		ruleInfo.setRuleType( null );
		EncryptionOperation op = EncryptionOperation.Decrypt;

		// -- first attempt decrypting with unlimited level
		try {
			if( (ruleInfo.getEncryptionLevel( ) == null) || (ruleInfo.getRuleType( ) == null) ) {
				EncryptionLevel level = EncryptionLevel.UNLIMITED;
				if( isInvoiceAuditRule )
					bshFile = EncryptUtil.encryptDecryptFile( bsiFile, EncryptUtil.FileType.InvoiceAudit, op, level );
				else
					bshFile = EncryptUtil.encryptDecryptFile( bsiFile, EncryptUtil.FileType.StandardRule, op, level );
				RuleTypeInfo.detectRuleInfo( bshFile, ruleInfo );
				if( ruleInfo.getRuleType( ) != null ) {
					// The level is recorded only when a rule type was found. A file that decrypts
					// but yields no known type still counts as a failure here.
					ruleInfo.setEncryptionLevel( EncryptionLevel.UNLIMITED );
					retValue = bshFile;
				}
			}
		}
		catch( Exception e ) {
			// -- ignore; maybe the file is standard level or maybe it won't decrypt at all
		}
		if( retValue == null && bshFile != null ) {
			bshFile.delete( );
			bshFile = null;
		}

		// -- if we couldn't read the file try decrypting it at standard level
		try {
			// The STANDARD attempt runs only when the UNLIMITED attempt threw or left the level or
			// the rule type null, so a file readable at both levels is reported as UNLIMITED.
			if( (ruleInfo.getEncryptionLevel( ) == null) || (ruleInfo.getRuleType( ) == null) ) {
				EncryptionLevel level = EncryptionLevel.STANDARD;
				if( isInvoiceAuditRule )
					bshFile = EncryptUtil.encryptDecryptFile( bsiFile, EncryptUtil.FileType.InvoiceAudit, op, level );
				else
					bshFile = EncryptUtil.encryptDecryptFile( bsiFile, EncryptUtil.FileType.StandardRule, op, level );
				RuleTypeInfo.detectRuleInfo( bshFile, ruleInfo );
				if( ruleInfo.getRuleType( ) != null ) {
					ruleInfo.setEncryptionLevel( EncryptionLevel.STANDARD );
					retValue = bshFile;
				}
			}
		}
		catch( Exception e ) {
			// -- ignore; maybe the file is unlimited level or won't decrypt at all
		}
		if( retValue == null && bshFile != null ) {
			bshFile.delete( );
		}

		// Everything from the first ".bsh" onward is cut off, so "rule.bsh.tmp" becomes
		// "rule.bsh". A name that already ends in ".bsh" is left as it is.
		if( retValue != null ) {
			// -- ensure that the file's name is <original>.bsh -- remove any extra 
			// 		extensions after the .bsh extension
			String bshFilename = retValue.getName( ).replaceAll( "\\.bsh.*", ".bsh" ); //$NON-NLS-1$ //$NON-NLS-2$
			File bshFilePath = new File( retValue.getParent(), bshFilename );
			if( !retValue.equals( bshFilePath ) ) {
				if( retValue.renameTo( bshFilePath ) )
					retValue = bshFilePath;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Encrypts the given BSH file to a BSI file.
	 * 
	 * <p>The BSI file is created in the same folder as the BSH file, and the BSI file 
	 * 	uses the same root file-name (without .bsh extension). A pre-existing BSI file
	 * 	with that name is replaced.
	 * </p>
	 * @param bshFile the BSH file to encrypt (EXISTING file, cannot be <code>null</code>).
	 * @param ruleInfo encryption level and rule type info; if <code>null</code> it is
	 * 	detected from the BSH file.
	 * @return reference to encrypted file that should be imported
	 * @throws Exception if critical errors occurred.
	 */
	public static File encryptRule( File bshFile, RuleTypeInfo ruleInfo )
	throws Exception
	{
		File retValue = null;

		if( !Paths.isReadableFile( bshFile ) ) {
			throw new InstallerError( "File does not exist or is not readable: " + bshFile ); //$NON-NLS-1$
		}
		// With no info given, the level and type are detected from the plain BSH text.
		if( ruleInfo == null ) {
			ruleInfo = new RuleTypeInfo( );
			RuleTypeInfo.detectRuleInfo( bshFile, ruleInfo );
		}
		// -- encrypted file must go in original folder, NOT in temp or rule folder
		File destFolder = bshFile.getParentFile( );
		// Only UNLIMITED selects unlimited encryption; STANDARD or a null level both pass false.
		retValue = EncryptUtil.encryptRule( bshFile, ruleInfo.getRuleType( ), ( ruleInfo.getEncryptionLevel( ) == EncryptionLevel.UNLIMITED ) );
		
		// The result must be named after the BSH file, in the BSH folder: /x/rule.bsh becomes
		// /x/rule.bsi. The check ignores case, so "rule.BSI" is kept without a rename.
		File expectedName = new File( destFolder, Paths.getBaseFileName( bshFile ) + bsiFilenameExtension );
		if( !retValue.getName().equalsIgnoreCase( expectedName.getName() ) ) {
			// The old file is removed first because File.renameTo does not replace an existing
			// target on every platform.
			if( expectedName.exists() )
				expectedName.delete();
			if( retValue.renameTo( expectedName ) )
				retValue = expectedName;
			else
				System.out.println( "Unable to rename file" ); //$NON-NLS-1$
		}
		
		return retValue;
	}
	
	/**
	 * Creates a File object for the "installScript" file for a given BSI file name.
	 * @param bsiFile the actual BSI File object.
	 * @return a File object representing the name for an "install script".
	 */
	@SuppressWarnings( "nls" )
	public static File installScriptForBsiFile( File bsiFile ) {
		File retValue = null;
		// Returns null for any name that isn't a BSI file.
		if( isBsiFile( bsiFile.getName() ) ) {
			// Pattern.quote makes the dot literal, and "$" replaces only the final extension:
			// "a.bsi" becomes "a.install".
			String filename = bsiFile.getName().replaceAll( "(?i)" + Pattern.quote( bsiFilenameExtension ) + "$", installFilenameExtension );
			retValue = new File( bsiFile.getParent(), filename);
		}
		return retValue;
	}
	
	/**
	 * Creates a File object for the "bsiBackupFile" file for a given BSI file name.
	 * @param bsiFile the actual BSI-extension File object.
	 * @return a File object representing the name for an "BSI backup file".
	 */
	@SuppressWarnings( "nls" )
	public static File bsiBackupForBsiFile( File bsiFile ) {
		File retValue = null;
		if( isBsiFile( bsiFile.getName() ) ) {
			// ".bsi.orig" is appended to the base name returned by Paths.getBaseFileName. A name
			// that is not a BSI file yields null.
			String filename = Paths.getBaseFileName( bsiFile ) + bsiBackupFilenameExtension;
			retValue = new File( bsiFile.getParent(), filename);
		}
		return retValue;
	}
	
	/**
	 * Determines if a filename has the .bsi extension.
	 * @param fileName the filename to check.
	 * @return <code>true</code> if filename has .bsi extension.
	 */
	public static boolean isBsiFile( String fileName ) {
		// The match ignores case and null gives false. "x.bsi.orig" is not a BSI file here,
		// because it ends in ".orig".
		return (fileName != null && fileName.toLowerCase().endsWith( bsiFilenameExtension ) );
	}

	/**
	 * Determines if a filename has the .install extension.
	 * @param fileName the filename to check.
	 * @return true if filename has .install extension.
	 */
	public static boolean isInstallerScript( String fileName ) {
		return (fileName != null && fileName.toLowerCase().endsWith( installFilenameExtension ) );
	}
	
	/**
	 * Determines if a filename has the .bsi.orig extension.
	 * @param fileName the filename to check.
	 * @return true if filename has .bsi.orig extension.
	 */
	public static boolean isBsiBackupFile( String fileName ) {
		return (fileName != null && fileName.toLowerCase().endsWith( bsiBackupFilenameExtension ) );
	}
	
	/**
	 * Creates a File object for the "original file" for a given BSI file name.
	 * @param bsiFile a File for a BSI file.
	 * @return a File representing the original file copy name for a given BSI file.
	 */
	@SuppressWarnings( "nls" )
	public static File originalFileForBsiFile( File bsiFile ) {
		File retValue = null;
		if( isBsiFile( bsiFile.getName() ) ) {
			// "rule.bsi" becomes "rule.bsi.orig" in the same folder. A name that is not a BSI file
			// yields null.
			String filename = bsiFile.getName().replaceAll( "(?i)" + Pattern.quote( bsiFilenameExtension ) + "$", bsiBackupFilenameExtension );
			retValue = new File( bsiFile.getParent(), filename);
		}
		return retValue;
	}
	
	/**
	 * <p>Creates an Apache Base64 object with default settings.</p>
	 * @return an Apache Base64 object.
	 */
	public static Base64 getEncoder() {
		return new Base64( );
	}
	
	/**
	 * Gets the folder where a given rule should be installed.
	 * @param ruleType rule type, cannot be <code>null</code>.
	 * @return the folder where the given rule would be installed.
	 * @throws Exception if the rule type is not supported.
	 */
	public static File folderForRuleType( RuleType ruleType )
	throws Exception
	{
		File retValue = null;
		
		// When the scripts folder is unknown, the null parent makes each path below relative, e.g.
		// just "alerts". A null ruleType throws NullPointerException at the switch.
		File scripts = scriptsFolder( );
		switch ( ruleType ) {
			case ALERT:
				retValue = new File( scripts, "alerts" ); //$NON-NLS-1$
				break;
			case VALIDATION:
				retValue = new File( scripts, "validationrules" ); //$NON-NLS-1$
				break;
			case WORKFLOW:
				retValue = new File( scripts, "workflow" ); //$NON-NLS-1$
				break;
			case INVOICEAUDIT:
				retValue = new File( scripts, "InvoiceAudit" ); //$NON-NLS-1$
				break;
			case EXPORTMAPPERSCRIPT:
				retValue = new File( scripts, "export" ); //$NON-NLS-1$
				break;
			case IMPORTMAPPERSCRIPT:
				retValue = new File( scripts, "import" ); //$NON-NLS-1$
				break;
			default:
				throw new InstallerError( "Unsupported Rule Type: " + ruleType ); //$NON-NLS-1$
		}

		return retValue;
	}

	// ------------------------------------------------------------------------
	// Data Root/Config folder methods
	// ------------------------------------------------------------------------
	
	/**
	 * TrustServer data root folder.
	 * @return folder, or <code>null</code> if the folder isn't known.
	 * @throws Exception if the folder path can't be resolved.
	 */
	public static File dataRootFolder( )
	throws Exception
	{
		// The folders are resolved lazily along a chain. The logs folder comes from the
		// "logsFolder" request cache entry, the data root is its parent, and config and scripts
		// sit under the data root. A value is cached in a static field only once it is non-null,
		// so an unknown folder is looked up again on the next call.
		if( dataRootFolder == null ) {
			if( logsFolder( ) != null )
				dataRootFolder = new File( logsFolder( ), ".." ).getCanonicalFile( ); //$NON-NLS-1$
		}
		return dataRootFolder;
	}
	
	/**
	 * TrustServer 'config' folder.
	 * @return folder, or <code>null</code> if the folder isn't known.
	 * @throws Exception if the folder path can't be resolved.
	 */
	@SuppressWarnings( "nls" )
	public static File configFolder( )
	throws Exception
	{
		if( configFolder == null ) {
			if( dataRootFolder( ) != null )
				configFolder = new File( dataRootFolder( ), "config" ).getCanonicalFile( );
		}
		return configFolder;
	}
	
	/**
	 * TrustServer scripts folder.
	 * @return folder, or <code>null</code> if the folder isn't known.
	 * @throws Exception if the folder path can't be resolved.
	 */
	@SuppressWarnings( "nls" )
	public static File scriptsFolder( )
	throws Exception
	{
		if( scriptsFolder == null ) {
			if( dataRootFolder( ) != null )
				scriptsFolder = new File( dataRootFolder( ), "scripts" ).getCanonicalFile( );
		}
		return scriptsFolder;
	}
	
	/**
	 * TrustServer scripts/lib folder.
	 * @return folder, or <code>null</code> if the folder isn't known.
	 * @throws Exception if the folder path can't be resolved.
	 */
	@SuppressWarnings( "nls" )
	public static File libFolder( )
	throws Exception
	{
		if( libFolder == null ) {
			if( scriptsFolder( ) != null )
				libFolder = new File( scriptsFolder( ), "lib" ).getCanonicalFile( );
		}
		return libFolder;
	}
	
	/**
	 * TrustServer logs folder.
	 * @return folder, or <code>null</code> if the folder isn't known.
	 * @throws IOException if the folder path can't be resolved.
	 */
	@SuppressWarnings( { "nls"} )
	public static File logsFolder()
	throws IOException
	{
		if( logsFolder == null ) {
			String path = (String)RequestLevelCache.getInstance( ).get( "logsFolder" );
			if( path != null )
				logsFolder = new File( path ).getCanonicalFile( );
		}

		return logsFolder;
	}
	/**
	 * Determines if a given file is located under the TrustServer data root folder.
	 * @param srcFile file to check.
	 * @return <code>true</code> if <code>srcFile</code> is under the data root.
	 */
	public static boolean isUnderDataroot( File srcFile ) {
		boolean retValue = false;
		try {
			if( srcFile != null ) {
				// An unknown data root makes dataRootFolder() return null; the resulting exception
				// is logged and the method returns false.
				String dataroot = dataRootFolder( ).getCanonicalPath( );
				String srcPath = srcFile.getCanonicalPath( );
				retValue = srcPath.equals( dataroot ) || srcPath.startsWith( dataroot.endsWith( File.separator ) ? dataroot : dataroot + File.separator );
			}
		}
		catch( Exception e ) {
			Log.exception( e );
		}
		return retValue;
	}
	
	// ------------------------------------------------------------------------

	/**
	 * Saves a properties file.
	 * @param propFile the properties file.
	 * @param props the properties values.
	 * @throws IOException if an I/O error occurred.
	 * @throws FileNotFoundException if the file was not found.
	 */
	public static void savePropertiesFile( File propFile, InstallerProperties props )
	throws FileNotFoundException, IOException
	{
		// A null props writes nothing and leaves the file untouched.
		if( props != null ) {
			props.store( new FileOutputStream( propFile ) );
		}
	}
	
	/**
	 * Loads a properties file.
	 * @param propFile the properties file.
	 * @param props the properties object. If this is <code>null</code> it is 
	 * 	created.
	 * @return the populated properties object.
	 * @throws IOException if an I/O error occurred.
	 * @throws FileNotFoundException if the file was not found.
	 */
	public static InstallerProperties loadPropertiesFile( File propFile, 
		InstallerProperties props )
	throws FileNotFoundException, IOException
	{
		if( props == null )
			props = new InstallerProperties( );
		FileInputStream inStream = null;
		try {
			// A null or missing file is not an error: props comes back unchanged, or empty if it
			// was created above.
			if( propFile != null && propFile.exists() ) {
				inStream = new FileInputStream( propFile );
				props.load( inStream );
			}
		}
		finally {
			if( inStream != null )
				inStream.close( );
		}
		return props;
	}
	
	/**
	 * Determines if a given object or collection of data represents <b>no data</b>. This method
	 * works for:
	 * <ul>
	 * <li>Array of any data type, or <code>null</code> array.</li>
	 * <li>Any class that implements the <code>Collection</code> or <code>Map</code> interfaces.</li>
	 * <li><code>String</code>, <code>StringBuilder</code>, <code>StringBuffer</code>
	 * and <code>Character</code> objects.</li>
	 * <li>Returns <code>true</code> if the object is <code>null</code>.</li>
	 * <li>Object is neither of the above - cannot be empty so return <code>false</code>.</li>
	 * </ul>
	 * @param obj object to check for empty status.
	 * @return <code>true</code> if the object has no data.
	 */
	public static boolean isEmpty( Object obj ) {
		// Types not listed are never empty, so an Integer 0 gives false. A Character counts as
		// empty only when it is NUL.
		boolean retValue = false;
		if( obj == null ) {
			retValue = true;
		}
		else if( obj.getClass( ).isArray( ) ) {
			// -- check all array types
			if( obj instanceof Object[] )
				retValue = ((Object[])obj).length == 0;
			else if( obj instanceof boolean[] )
				retValue = ((boolean[])obj).length == 0;
			else if( obj instanceof byte[] )
				retValue = ((byte[])obj).length == 0;
			else if( obj instanceof short[] )
				retValue = ((short[])obj).length == 0;
			else if( obj instanceof char[] )
				retValue = ((char[])obj).length == 0;
			else if( obj instanceof int[] )
				retValue = ((int[])obj).length == 0;
			else if( obj instanceof long[] )
				retValue = ((long[])obj).length == 0;
			else if( obj instanceof float[] )
				retValue = ((float[])obj).length == 0;
			else if( obj instanceof double[] )
				retValue = ((double[])obj).length == 0;
		}
		else if( obj instanceof Collection ) {
			retValue = ((Collection<?>)obj).isEmpty( );
		}
		else if( obj instanceof Map ) {
			retValue = ((Map<?, ?>)obj).size( ) == 0;
		}
		else if( obj instanceof String ) {
			retValue = ((String)obj).length( ) == 0;
		}
		else if( obj instanceof StringBuilder ) {
			retValue = ((StringBuilder)obj).length( ) == 0;
		}
		else if( obj instanceof StringBuffer ) {
			retValue = ((StringBuffer)obj).length( ) == 0;
		}
		else if( obj instanceof java.lang.Character ) {
			// -- a NUL character counts as empty
			retValue = ((java.lang.Character)obj).charValue( ) == 0;
		}
		return retValue;
	}
	
	/**
	 * Required jar file dependencies for installer.
	 * @return array with jar file names. Caller must not modify contents of
	 * 	this array. 
	 */
	public static String[] jarFileDependencies( ) {
		// This returns the shared array itself, so a change by any caller would be seen by every
		// later call.
		return jarFileDependencies; 
	}
	
	// ========================================================================
	// -- convenience methods for saving multiple lists of data values
	// ========================================================================

	/**
	 * Builds a set from a delimited string.
	 * @param delimitedString the delimited string; this can have surrounding quotes. Any 
	 * 	duplicate values are eliminated (case insensitive).
	 * @return set of the values in the string.
	 * @throws Exception if any conversion error occurred.
	 */
	public static Set<String> toStringSet( String delimitedString )
	throws Exception
	{
		Set<String> retValue = null;

		// Only one leading and one trailing quote are removed; the quotes between values are
		// consumed by setDelimiterPattern. For example `"a", "B","A"` gives the set [a, B]. The
		// second "A" is dropped because the set ignores case and keeps the first value it was
		// given.
		if( delimitedString.length() >= 1 ) {
			if( delimitedString.startsWith( "\"" ))
				delimitedString = delimitedString.substring( 1 );
			if( delimitedString.endsWith( "\"" ))
				delimitedString = delimitedString.substring( 0, delimitedString.length() - 1 );
		}
		Set<String> set = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );
		retValue = (Set<String>)Convert.toStringCollection( delimitedString, InstallerUtil.setDelimiterPattern, false, set, true );
		
		return retValue;
	}
	
	/**
	 * Creates a delimited string of values.
	 * @param values the values, may be <code>null</code>. If any value does not
	 * 	have a surrounding quote pair then we add them.
	 * @return delimited string with each value surrounded by quotes.
	 */
	public static String toDelimitedString( Collection<String> values ) {
		StringBuilder sb = new StringBuilder( );
		if( values != null ) {
			// Each value is wrapped in quotes unless it already has them, so [a, "b"] gives
			// `"a","b"`. toStringSet reads that form back.
			for( String value : values ) {
				if( sb.length() > 0 )
					sb.append( setDelimiter );
				if( !value.startsWith( "\"" ))
					value = "\"" + value;
				if( !value.endsWith( "\"" ))
					value += "\"";
				sb.append( value );
			}
		}
		return sb.toString( );
	}
	
	/**
	 * Creates a delimited string of values.
	 * @param values the values. If any value does not
	 * 	have a surrounding quote pair then we add them.
	 * @return delimited string with each value surrounded by quotes.
	 */
	public static String toDelimitedString( String [] values ) {
		return toDelimitedString( Arrays.asList( values ) );
	}	

	// ========================================================================

	/**
	 * The temporary folder used by Rule Installer to store working files.
	 * 
	 * The parent folder is the scripts folder if it is known, otherwise
	 * {@link Paths#getTempFolder()}. The folder name is the template-value of
	 * {@link #tempFolderNameTemplate}.
	 * 
	 * @return the temporary folder to be used by the installer; this may not exist on the 
	 * 	file system. This value is never <code>null</code>.
	 * @throws Exception if the folder path can't be determined.
	 */
	public File tempFolder( )
	throws Exception
	{
		// The folder is computed once per instance and is not created here. The rule file name is
		// filled into the template, under the scripts folder when known, else under
		// Paths.getTempFolder().
		if( tempFolder == null ) {
			InstallerTokenReplacer tr = new InstallerTokenReplacer( );
			tr.setRuleFileName( this.ruleFileName );
			String subFolder = tr.replaceTokens( tempFolderNameTemplate );
			File parent = scriptsFolder() != null 
				? scriptsFolder() 
				: Paths.getTempFolder( );
			tempFolder = new File( parent, subFolder ).getCanonicalFile( );
		}
		return tempFolder;
	}
	
	// ========================================================================

	/**
	 * This method installs the "original bsi" file back into the scripts folder.
	 * 
	 * @param ruleTypeName Rule type for value of bsi file to be placed back into scripts folder. 
	 * @return boolean value representing if the method successfully installed the
	 * 			Original BSI File
	 * @throws InstallerError if any errors occurred
	 */
	public boolean installOriginalBsiFile( String ruleTypeName )
	throws InstallerError 
	{
		// This method never returns false. It returns true after the copy, or it throws. The "not
		// found" error raised inside the try is caught below and rethrown with the "Replacing BSI
		// file" prefix.
		boolean retValue = false;
		try {
			// -- get rule type
			RuleType type = RuleType.create( ruleTypeName );
			
			// -- name original file
			File ruleInstallFolder = folderForRuleType( type );
			// -- figure out Installed bsi Filename
			String bsiFilename = ruleFileName + ".bsi";
			// The installed file is the rule file name plus ".bsi" inside the folder for the rule
			// type, e.g. "Foo" under alerts gives alerts/Foo.bsi.
			File installedBsiFile = new File(ruleInstallFolder, bsiFilename );
			
			// -- figure out Original bsi Filename
			String origFilename = originalFileForBsiFile( installedBsiFile ).getName();
			
			// -- if original BSI file exists than copy it over installed BSI file 
			File originalBsiFile = new File( tempFolder( ), origFilename );
			if( originalBsiFile.exists() )
			{
				// The copy overwrites the installed BSI file with the ".bsi.orig" copy kept in
				// this instance's temp folder.
				FileUtils.copyFile( originalBsiFile, installedBsiFile );
				retValue = true;
			}
			else
			{
				throw new InstallerError( "Original BSI file not found." );
			}
		}
		catch( Exception e ) {
			String msg = "Replacing BSI file with original failed: "
				+ Util.getMessage( e );
			throw new InstallerError( msg );
		}

		return retValue;
	}
}
// eof InstallerUtil.java
