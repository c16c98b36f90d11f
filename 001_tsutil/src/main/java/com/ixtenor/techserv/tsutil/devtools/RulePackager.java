/*
 * Builds distributable zip packages from a folder of rule artifacts, driven from the command line
 * through main and run. Arguments are parsed into instance state, and the source tree is scanned
 * and sorted by file suffix. Checks on the installation instructions and on scheduled-rule XML
 * versions then run, followed by one package per .bsi.unl or .bsi.std variant, or a single plain
 * package when neither exists. With self-installation on, a rule's .bsh form is patched with an
 * in-memory zip of payload files and turned back into its .bsi, while the untouched .bsi is kept
 * as a backup. Temporary copies, backups and restores are tracked in shared lists that cleanUp
 * drains after every package, and finished zips are finally copied to an optional destination
 * folder.
 */
package com.ixtenor.techserv.tsutil.devtools;

import com.ixtenor.techserv.tsutil.text.AutoTokenReplacer;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.FileUtil;
import com.ixtenor.techserv.tsutil.PathStatus;
import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.RuleTypeInfo;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.ZipUtil;
import com.ixtenor.techserv.tsutil.installer.InstallScriptError;
import com.ixtenor.techserv.tsutil.installer.InstallerProperties;
import com.ixtenor.techserv.tsutil.installer.InstallerScript;
import com.ixtenor.techserv.tsutil.installer.InstallerUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFilter;

/**
 * main creates one instance per process; run fills the category lists below from the source scan,
 * and those lists are never cleared afterwards.
 */
public class RulePackager {

	/**
	 * Shown in the startup banner only.
	 */
	private static final String packagerVersion = "3.3";

	/**
	 * Matches a whole line holding only a // AUTOINSTALLER-SETUP comment, with any surrounding
	 * whitespace; patchBshFile replaces such a line with the setup code block.
	 */
	private static final String installerSetupTagRegex = "^\\s*//\\s*AUTOINSTALLER-SETUP\\s*$";
	private static final Pattern installerSetupTagPattern = Pattern.compile(installerSetupTagRegex);

	/**
	 * Same form as the setup tag; a matching line is replaced by the run code block.
	 */
	private static final String installerRunTagRegex = "^\\s*//\\s*AUTOINSTALLER-RUN\\s*$";
	private static final Pattern installerRunTagPattern = Pattern.compile(installerRunTagRegex);

	/**
	 * Captures the digits.digits version at the end of a NAME element, e.g. "<NAME>My Rule 2.15
	 * </NAME>" gives group 1 "2.15"; a NAME with no trailing number does not match.
	 */
	public static final String xmlFileRuleNameRegex = "<NAME>[^<]*?(\\d+\\.\\d+)\\s*</NAME>";
	public static final Pattern xmlFileRuleNamePattern = Pattern.compile(xmlFileRuleNameRegex);

	/**
	 * An XML file is version-checked only when it contains this element.
	 */
	public static final String taskProfileElementRegex = "<TASKPROFILE>";
	public static final Pattern taskProfileElementPattern = Pattern.compile(taskProfileElementRegex);

	/**
	 * First path part that ZipEntryFilter gives to entries it moves out of their original
	 * location.
	 */
	private static final String manualInstallationFilesFolder = "Manual Installation Files";
	private static final String selfInstallationFilesFolder = "Auto Installation Files";

	/**
	 * The source template is required whenever getPathTokenReplacer runs; the destination template
	 * is only the fallback for a -copyTo with no value.
	 */
	public static final String srcFolderTemplateEnvVariable = "RULE_PACKAGER_SRCPATH_TEMPLATE";
	public static final String dstFolderTemplateEnvVariable = "RULE_PACKAGER_DSTPATH_TEMPLATE";

	/**
	 * Appended to the zip name, just before .zip, when createDebugPackage is on.
	 */
	private static final String debugPkgSuffix = "-debug";

	public static final int BUFFER_SIZE = 2048;

    /**
     * Static so the static debug helper can read it; it is set by -v during parseArgs, so nothing
     * logged through debug before that point appears.
     */
    private static boolean verbose = false;

	private String ruleVersion;
	private boolean createSelfInstallerPackage;
	private boolean createDebugPackage;
	private boolean createStdInstallScript;
	private File sourceFolder;
	/**
	 * Resolved in parseArgs from copyToFolderTemplate; null means no copy is made.
	 */
	private File copyToFolder; // where to copy zip files when done
	private String copyToFolderTemplate;

	/**
	 * Filled by run from the source scan by lower-case name suffix; plain .bsi files cannot be
	 * mixed with .bsi.unl or .bsi.std files.
	 */
	private List<File> bsiFiles = new ArrayList<File>();
	private List<File> unlFiles = new ArrayList<File>();
	private List<File> stdFiles = new ArrayList<File>();
	private List<File> jarFiles = new ArrayList<File>();
	/**
	 * Zips appended only after a successful creation; copyZipFiles copies them at the end.
	 */
	private List<File> createdZipFiles = new ArrayList<File>();
	private List<File> xmlFiles = new ArrayList<File>();
	private List<File> installerScripts = new ArrayList<File>();
	/**
	 * Holds canonical paths in a sorted set, so a file added twice through different paths appears
	 * once, and both the payload listing and the zip follow path order; cleared at the start of
	 * each package.
	 */
	private Set<File> payloadFiles = new TreeSet<File>();
	/**
	 * These four lists are created lazily by their getters, so code must go through the getters
	 * rather than the fields.
	 */
	private List<File> filesToDelete;
	private List<File> filesToZip;
	private List<File> bsiFilesToRestore;
	private List<File> scheduledRuleXmlFiles;

	/**
	 * From -clientName or, failing that, the ClientName group of the source path template;
	 * validateArgs requires it.
	 */
	private String clientName;
	private String zipBaseName;
	/**
	 * Built on first use by getPathTokenReplacer and reused afterwards.
	 */
	private PathTokenReplacer pathTokenReplacer;

    /**
     * True when any non-null element's toString equals testValue's toString ignoring case; a null
     * or empty array or a null testValue gives false. Example: {"A.JAR", null} with "a.jar" gives
     * true.
     */
    public static boolean containsIgnoreCase(Object[] values, Object testValue) {
        boolean retValue = false;
        if ( !isEmpty(values) && testValue != null ) {
            for ( Object value : values ) {
                if ( value != null ) {
                    retValue = value.toString().equalsIgnoreCase(testValue.toString());
                    if ( retValue ) {
                        break;
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Prints to standard output only when -v was given.
     */
    public static void debug(String msg) {
        if ( verbose ) {
            System.out.println(msg);
        }
    }

    /**
     * Errors and warnings go to standard error, while info and debug go to standard output.
     */
    public static void error(String msg) {
        System.err.println(msg);
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot or the dot is last:
     * "a.tar.gz" gives "gz", "name." gives "", and ".profile" gives "profile".
     */
    public static String getFileExtension(File file) {
    	String retValue = "";
    	if ( file != null ) {
    		String name = file.getName();
    		if ( !isEmpty(name) ) {
    			int pos = name.lastIndexOf(".");
    			if ( (pos > -1) && (pos + 1 < name.length()) ) {
    				retValue = name.substring(pos + 1);
    			}
    		}
    	}
    	return retValue;
    }

    public static void info(String msg) {
		System.out.println(msg);
	}

    /**
     * Null, zero-length arrays of any element type, empty collections, maps, strings and string
     * builders, and the zero char count as empty; any other object, a File for instance, counts as
     * non-empty.
     */
    public static boolean isEmpty(Object obj) {
		boolean retValue = false;

		if ( obj == null ) {
			retValue = true;
		}
		else if ( obj.getClass().isArray() ) {
			if ( obj instanceof Object[] ) {
				retValue = (((Object[])obj).length == 0);
			}
			else if ( obj instanceof boolean[] ) {
				retValue = (((boolean[])obj).length == 0);
			}
			else if ( obj instanceof byte[] ) {
				retValue = (((byte[])obj).length == 0);
			}
			else if ( obj instanceof short[] ) {
				retValue = (((short[])obj).length == 0);
			}
			else if ( obj instanceof char[] ) {
				retValue = (((char[])obj).length == 0);
			}
			else if ( obj instanceof int[] ) {
				retValue = (((int[])obj).length == 0);
			}
			else if ( obj instanceof long[] ) {
				retValue = (((long[])obj).length == 0);
			}
			else if ( obj instanceof float[] ) {
				retValue = (((float[])obj).length == 0);
			}
			else if ( obj instanceof double[] ) {
				retValue = (((double[])obj).length == 0);
			}
		}
		else if ( obj instanceof Collection<?> ) {
			retValue = ((Collection<?>)obj).isEmpty();
		}
		else if ( obj instanceof Map<?,?> ) {
			retValue = (((Map<?,?>)obj).size() == 0);
		}
		else if ( obj instanceof String ) {
			retValue = (((String)obj).length() == 0);
		}
		else if ( obj instanceof StringBuilder ) {
			retValue = (((StringBuilder)obj).length() == 0);
		}
		else if ( obj instanceof StringBuffer ) {
			retValue = (((StringBuffer)obj).length() == 0);
		}
		else if ( obj instanceof Character ) {
			retValue = (((Character)obj).charValue() == (char)0);
		}

		return retValue;
	}

    /**
     * True only for an existing directory this process may write to; null gives false.
     */
    public static boolean isWritableDir(File path) {
    	
    	if ( (path != null) && (path.isDirectory()) && (path.canWrite()) ) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

	/**
	 * The status starts at 1 and becomes 0 only if run returns normally; any exception is reported
	 * through handleException instead of propagating, and the process always ends through exit.
	 * RuleContext.create is called before anything else.
	 */
	public static void main(String[] args) {
		int status = 1;

		RulePackager rp = new RulePackager();
		try {
            RuleContext.create();

            info("\nRule Packager, Version " + packagerVersion + "\n");
			// Bad arguments never reach the catch below, because parseArgs prints them and exits
			// the process itself.
			rp.run(args);
			info("\nPackaging Process completed successfully");
			status = 0;
		}
		catch (Exception e) {
			handleException(e);
			error("\nPackaging Process completed with errors");
		}

		exit(status);
	}

	/**
	 * Warnings share standard error with errors.
	 */
	public static void warning(String msg) {
		error(msg);
	}

    /**
     * Arguments are parsed, the source folder made canonical and the settings validated before any
     * file is touched; the scan, the checks and every package build share the one srcFolderFiles
     * collection.
     */
    public void run(String[] args) throws Exception {

		parseArgs(args);

		// A canonical folder is needed because payload files are stored canonical and
		// isPayloadFile compares them with paths built from this folder.
		if ( getSourceFolder() != null ) {
			// Convert a relative source path to an absolute path
			setSourceFolder(getSourceFolder().getCanonicalFile());
		}

		info("   Source Folder: " + getSourceFolder());
		info("    Rule Version: " + getRuleVersion());
		info("");
		info("Options");
		info("   Zip Base Name: " + getZipBaseName());
		info("     Client Name: " + getClientName());
		info("  Self-installer: " + createSelfInstallerPackage());
		info("Standard Install: " + createStdInstallScript());
		info("  Copy To Folder: " + (getCopyToFolder() != null ? getCopyToFolder() : "none"));
		info("   Debug Package: " + createDebugPackage());
		info(" Verbose Logging: " + verbose);
		info("");

        // Validation follows the settings printout, so the user sees the effective values even
        // when validation fails.
        validateArgs();

		// Files matching the following patterns will be skipped when adding
		// files to the output package
		String[] patternsToIgnore = {"*.zip"};
        // Excludes every .zip, including packages left inside the folder by earlier runs.
        IOFileFilter fileFilter = new NotFileFilter(new WildcardFilter(patternsToIgnore));
		
		// Recurses into every subfolder, because the directory filter accepts all of them.
		Collection<File> srcFolderFiles = FileUtils.listFiles(getSourceFolder(), 
				fileFilter, TrueFileFilter.INSTANCE);
		if ( isEmpty(srcFolderFiles) ) {
			throw new PackagingError("ERROR: No files were found in the source folder to process.");
		}
		
		info("Analyzing artifacts in " + getSourceFolder() + "...");
		// Used only to shorten paths in debug output.
		String leadingPath = getSourceFolder().getPath() + File.separator;
		for ( File srcFolderFile : srcFolderFiles ) {
			
			String relativeFile = srcFolderFile.getPath().replace(leadingPath, "");
			// The suffix tests are lower-cased, so "RULE.BSI.UNL" is caught too; "x.bsi.unl" does
			// not end in ".bsi", so the first branch cannot take it. Files that match no branch
			// stay in srcFolderFiles and can still be packaged.
			String filename = srcFolderFile.getName().toLowerCase();
			if ( filename.endsWith(".bsi") ) {
				debug("    Regular bsi file found: " + relativeFile);
				bsiFiles.add(srcFolderFile);
			}
			else if ( filename.endsWith(".bsi.unl") ) {
				debug("  Unlimited bsi file found: " + relativeFile);
				unlFiles.add(srcFolderFile);
			}
			else if ( filename.endsWith(".bsi.std") ) {
				debug("   Standard bsi file found: " + relativeFile);
				stdFiles.add(srcFolderFile);
			}
			else if ( filename.endsWith(".jar") ) {
				debug("            Jar file found: " + relativeFile);
				jarFiles.add(srcFolderFile);
			}
			else if ( filename.endsWith(".xml") ) {
				debug("            XML file found: " + relativeFile);
				xmlFiles.add(srcFolderFile);
			}
			else if ( filename.endsWith(".install") ) {
				debug("    Installer script found: " + relativeFile);
				installerScripts.add(srcFolderFile);
			}
		}
		
		info("");
		info("Running consistency checks...");
		// Missing rule or jar files only warn; mixing plain .bsi files with the variant files is
		// the one hard error here.
		if ( isEmpty(bsiFiles) && isEmpty(unlFiles) && isEmpty(stdFiles) ) {
			warning("WARNING: No .bsi, .unl, or .std files were found");
		}
		if ( !isEmpty(bsiFiles) ) {
			if ( !isEmpty(unlFiles) || !isEmpty(stdFiles) ) {
				throw new PackagingError("ERROR: A mix of .bsi files and .unl and/or .std files " +
					"is not supported.");
			}
		}
		if ( isEmpty(jarFiles) ) {
			warning("WARNING: No jar files were found");
		}
		// Both checks throw PackagingError, which stops the run before any package is built.
		checkForTodos(srcFolderFiles);
		checkXmlForWrongOrMissingVersion(xmlFiles, srcFolderFiles);
		
		// Create the packages
		if ( !isEmpty(unlFiles) ) {
			// With both .bsi.unl and .bsi.std files present, two zips are made. Each call removes
			// the bsi file it processed from srcFolderFiles, so the second call sees the
			// collection without it.
			createDeliverablePackage(getSourceFolder(), srcFolderFiles, getZipBaseName(), "UNL");
		}
		if ( !isEmpty(stdFiles) ) {
			createDeliverablePackage(getSourceFolder(), srcFolderFiles, getZipBaseName(), "STD");
		}
		// The plain package is built only when neither variant exists, and it looks for files
		// ending in ".bsi".
		if ( isEmpty(unlFiles) && isEmpty(stdFiles) ) {
			createDeliverablePackage(getSourceFolder(), srcFolderFiles, getZipBaseName(), null);
		}

		// A copy failure is reported but does not fail the run.
		copyZipFiles();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure. The copy-to folder is checked
	 * only when set, and the zip and client names may have come from the path template in
	 * parseArgs.
	 */
	private void validateArgs() throws Exception {
		
		if ( getSourceFolder() == null ) {
			throw new PackagingError("ERROR: The Source Folder must be specified.");
		}
		if ( !isWritableDir(getSourceFolder()) ) {
			throw new PackagingError("ERROR: The specified Source folder is not " +
					"an existing, writable folder: " + getSourceFolder());
		}
		if ( isEmpty(getRuleVersion()) ) {
			throw new PackagingError("ERROR: The Rule Version must be specified.");
		}
		File destFolder = getCopyToFolder();
		if ( (destFolder != null) && !isWritableDir(destFolder) ) {
			throw new PackagingError("ERROR: The specified Copy To folder is not " +
					"an existing, writable folder: " + destFolder);
		}
		String name = getZipBaseName();
		if ( Util.isEmpty(name) ) {
			throw new PackagingError("ERROR: Unable to determine package name to use. " +
					"Use -zipName command line option.");
		}
		name = getClientName();
		if ( Util.isEmpty(name) ) {
			throw new PackagingError("ERROR: Unable to determine client name to use. " +
					"Use -clientName command line option.");
		}
	}

	/**
	 * Built lazily from RULE_PACKAGER_SRCPATH_TEMPLATE and fails when that variable is unset.
	 * parseArgs calls it only to resolve a copy-to template or fill in a missing zip or client
	 * name. Names given on the command line overwrite the values parsed from the path.
	 */
	private PathTokenReplacer getPathTokenReplacer() throws Exception {

		if ( pathTokenReplacer == null ) {
			String srcPathTemplate = System.getenv(RulePackager.srcFolderTemplateEnvVariable);
			if ( Util.isEmpty(srcPathTemplate) ) {
				throw new PackagingError("ERROR: Environment variable not set: " + 
						RulePackager.srcFolderTemplateEnvVariable);
			}
			pathTokenReplacer = new PathTokenReplacer(getSourceFolder(), srcPathTemplate);
			// If a client name and/or package name has been specified directly, use it
			if ( !Util.isEmpty(getClientName()) ) {
				pathTokenReplacer.setClientName(getClientName());
			}
			if ( !Util.isEmpty(getZipBaseName()) ) {
				pathTokenReplacer.setPackageName(getZipBaseName());
			}
		}

		return pathTokenReplacer;
	}

	public boolean createSelfInstallerPackage() {
		return createSelfInstallerPackage;
	}

	/**
	 * True when fileName, resolved against the source folder, equals one of the canonical payload
	 * paths; for "lib/x.jar" the candidate is sourceFolder/lib/x.jar. This depends on run having
	 * made the source folder canonical.
	 */
	public boolean isPayloadFile(String fileName) {
		boolean retValue = false;
		
		for ( File file : getPayloadFiles() ) {
			if ( file.equals(new File(getSourceFolder(), fileName)) ) {
				retValue = true;
				break;
			}
		}
		
		return retValue;
	}

	/**
	 * Matches bare file names, so the argument matches only when its whole text equals a
	 * registered XML file's name; a relative path that includes folders never matches.
	 */
	public boolean isScheduledRuleXmlFile(String fileName) {
		boolean retValue = false;
		
		for ( File file : getScheduledRuleXmlFiles() ) {
			if ( file.getName().equals(fileName) ) {
				retValue = true;
				break;
			}
		}
		
		return retValue;
	}

	public boolean createStdInstallScript() {
		return createStdInstallScript;
	}

	/**
	 * Turning this on also turns on self-installation, because the standard script is created only
	 * on the self-installer path. Arguments apply in order, so a later -selfInstall n still
	 * switches self-installation off.
	 */
	public void setCreateStdInstallScript(boolean createStdInstallScript) {
		this.createStdInstallScript = createStdInstallScript;
		if ( createStdInstallScript ) {
			setCreateSelfInstallerPackage(true);
		}
	}

	/**
	 * Runtime.exit ends the JVM without returning, so no code after a call to this runs.
	 */
	private static void exit(int exitCode) {
		Runtime.getRuntime().exit(exitCode);
	}

	/**
	 * A PackagingError prints each stored message, an InstallScriptError only its message, and
	 * anything else a stack trace; a PackagingError built from an empty message prints nothing.
	 */
	private static void handleException(Exception e) {
		if ( e instanceof PackagingError ) {
			Set<String> errors = ((PackagingError)e).getErrors();
			for ( String error : errors ) {
				error(error);
			}
		}
		else if ( e instanceof InstallScriptError ) {
			String error = ((InstallScriptError)e).getMessage();
			error(error);
		}
		else {
			e.printStackTrace();
		}
	}

	/**
	 * Printed by parseArgs after any argument error, just before it exits.
	 */
	private static void usage() {
		info("Usage: RulePackager [options] -srcPath source-path -ruleVersion version");
		info("  Required: ");
		info("    -srcPath source-path   Path to the folder containing the files to include in the package");
		info("    -ruleVersion version   Specifies the version number to tag the package with, which should match the rule's version number.");
		info("  Options: ");
		info("    -zipName basename      Base name to use for the zip file created. Overrides a value parsed from the source folder path.");
		info("    -clientName name       Name of the client folder to use when copying. Overrides a value parsed from the source folder path.");
		info("    -selfInstall [y|n]     Modify the rule's bsi file to include the self-installer artifacts. Default is \"y\".");
		info("    -stdInstall [y|n]      Create a self install package and an installation script to do a standard installation (if one doesn't exist). Default is \"y\".");
		info("    -copyTo [n|template]   Template path to the folder where the package should be copied to after creation.");
		info("                           If the template value is not set, the " + dstFolderTemplateEnvVariable + "                           environment variable will be used, if it is set. (see below)");
		info("                           Copying may be explicitly disabled by specifying the single letter \"n\" instead of a path, e.g., -copyTo n");
		info("                           If neither the command line nor the environment value value is set, no copy will be done.");
		info("    -debugPkg [y|n]        Create an installation package with debug logging enabled. The package name will have a \"" + debugPkgSuffix + "\" suffix. Default is \"y\".");
		info("    -v                     Verbose logging");
		info("");
		info("  Environment Variables: ");
		String varName = RulePackager.srcFolderTemplateEnvVariable;
		info("    " + varName + ": Optional variable used to extract the client name and package name from the source path");
		varName = RulePackager.dstFolderTemplateEnvVariable;
		info("    " + varName + ": Optional variable used to set the Copy To path (instead of using the -copyTo parameter)");
	}

	/**
	 * Accepts directories and any file whose extension is not "zip", ignoring case; the
	 * two-argument form logs each call and accepts everything.
	 */
	static class ArtifactFileFilter implements IOFileFilter {

		public boolean accept(File path) {
			if ( path.isDirectory() )
				return true;
			if ( getFileExtension(path).equalsIgnoreCase("zip") )
				return false;
			return true;
		}
	
		public boolean accept(File dir, String fileName) {
			
			boolean retValue = true;
	
			info("Dir: " + dir + ", File: " + fileName);
			return retValue;
		}
		
	}

	/**
	 * Carries a set of messages so several problems can be reported at once; print order follows
	 * the set given, so a LinkedHashSet keeps insertion order while a HashSet gives none.
	 */
	static class PackagingError extends Exception {

		private static final long serialVersionUID = 5915650357870600933L;
		private Set<String> errors = new HashSet<String>();

    	/**
    	 * The given set is stored as it is, not copied; a null or empty set leaves the default
    	 * empty set.
    	 */
    	public PackagingError(Set<String> msgList) {
    		if ( !Util.isEmpty(msgList) ) {
    			errors = msgList;
    		}
    	}

    	/**
    	 * A null or empty message leaves the set empty.
    	 */
    	public PackagingError(String msg) {
    		if ( !Util.isEmpty(msg) ) {
    			errors.add(msg);
    		}
    	}

    	public Set<String> getErrors() {
    		return errors;
    	}
    }

	private void checkForTodos(Collection<File> fileList) throws PackagingError, IOException {

		Set<String> errors = new HashSet<String>();
		BufferedReader reader = null;
		int filesFound = 0;

		try {
			for ( File file : fileList ) {
				if ( !file.getName().toLowerCase().matches(".*_installation_instructions\\.txt") ) {
					continue;
				}
				filesFound++;
				// The reader is closed and nulled after each file, so the finally block only
				// closes one left open by an exception partway through a file.
				reader = new BufferedReader(new FileReader(file));
				Pattern todoPattern = Pattern.compile("^## TODO:");
				String currLineText = null;
				int currLineNum = 0;
				while ( (currLineText = reader.readLine()) != null ) {
					currLineNum++;
					if ( todoPattern.matcher(currLineText).find() ) {
						// Each entry includes its line number, so identical lines at different
						// places stay separate; the HashSet gives them no order.
						errors.add("  Line " + currLineNum + ": " + currLineText + "\n");
					}
				}
				reader.close();
				reader = null;
			}
		}
		finally {
			if ( reader != null ) {
				reader.close();
			}
		}

		if ( !isEmpty(errors) ) {
			Set<String> tmp = new LinkedHashSet<String>();
			tmp.add("  ERROR: The Installation Instructions still have the following TODOs in them:");
			tmp.addAll(errors);
			tmp.add("  Please fix these issues and run the Packager again...");
			throw new PackagingError(tmp);
		}

		// A missing instructions file only warns.
		if ( filesFound == 0 ) {
			warning("WARNING: No Installation Instructions (text file) found");
		}
		else {
			debug("  Remaining TODOs found in Installation Instructions: No");
		}
	}

	/**
	 * Checks only XML files that contain a TASKPROFILE element and have a .bsi of the same base
	 * name beside them in the scanned list. The NAME version must equal the -ruleVersion text
	 * exactly, so "2.10" against "2.1" fails, and a missing version is an error too. All problems
	 * are collected and thrown together.
	 */
	private void checkXmlForWrongOrMissingVersion(
			Collection<File> xmlFileList, Collection<File> fileList) throws PackagingError {
		
		Set<String> errors = new HashSet<String>();

		for ( File xmlFile : xmlFileList ) {
			// A file that cannot be read is skipped without any message.
			try {
				// For "rules/Job.xml" this is "rules/Job.bsi"; a rule shipped only as .bsi.unl or
				// .bsi.std has no such file, so its XML is not checked.
				File bsiFile = new File(xmlFile.getParentFile(), Paths.getBaseFileName(xmlFile) + ".bsi");
				if ( Util.containsIgnoreCase(fileList, bsiFile.toString()) ) {
					String xml = FileUtils.readFileToString(xmlFile, "UTF-8");
					Matcher m = taskProfileElementPattern.matcher(xml);
					if ( m.find() ) {
						m = xmlFileRuleNamePattern.matcher(xml);
						if ( m.find() ) {
							String xmlFileVersion = m.group(1);
							if ( !xmlFileVersion.equals(getRuleVersion()) ) {
								errors.add("  ERROR: The Rule Version in the scheduled rule's XML file (" + xmlFile.getName() + ") " +
										xmlFileVersion + " doesn't match the version specified to the Packager: " + getRuleVersion());
							}
							else {
								String msg = "  Rule version in XML file (" + xmlFile.getName() + ") matches rule version: " + getRuleVersion();
								info(msg);
							}
						}
						else {
							errors.add("  ERROR: The Scheduled rule's XML file is missing the rule version: " + xmlFile);
						}
					}
				}
			}
			catch (IOException e) {
				// ignore errors
			}
		}

		if ( !isEmpty(errors) ) {
			throw new PackagingError(errors);
		}
	}
	
	/**
	 * Copies each created zip into the copy-to folder. An IOException stops the remaining copies
	 * and is reported with a stack trace, but it is not rethrown, so the run still ends with
	 * status 0.
	 */
	private void copyZipFiles() {
		
		try {
			File destFolder = getCopyToFolder();
			if ( (destFolder != null) && !isEmpty(createdZipFiles) ) {
				info("\nCopying distribution packages to " + destFolder);
				for ( File file : createdZipFiles ) {
					FileUtils.copyFileToDirectory(file, destFolder);
					info("  Copied " + file.getName() + " to " + destFolder);
				}
				info("Copying complete");
			}
		}
		catch (IOException e) {
			error("ERROR: Copying packages failed. Please copy the files manually.");
			handleException(e);
		}
	}
	
	/**
	 * Makes one rule's .bsi self-installing and returns the loaded installer script, which
	 * createDeliverablePackage then uses to decide which other files to include or ignore. The
	 * steps are: ensure the .install script exists, back up the .bsi, register the scheduled-rule
	 * XML, write RulePackager.properties, zip the payload in memory, patch the .bsh with it, and
	 * produce the new .bsi through encryptRule.
	 */
	private InstallerScript createSelfInstallerBsi(File bsiFile, RuleTypeInfo ruleInfo) throws Exception {
		
		InstallerScript script = new InstallerScript();
		String ruleName = Paths.getBaseFileName(bsiFile);
		info("Creating self-installer bsi for: " + ruleName);

		// Check the bsi file
		if ( !bsiFile.exists() ) {
			throw new PackagingError("Bsi file not found or is not readable: " + bsiFile);
		}
		if ( !InstallerUtil.isBsiFile(bsiFile.getName()) ) {
			throw new PackagingError("File is not a .bsi file: " + bsiFile);
		}

		// Make sure the installer script exists
		File installerScript = InstallerUtil.installScriptForBsiFile(bsiFile);
		// With no script and -stdInstall off, the rule cannot be packaged; when a script exists,
		// the standard-script request is ignored and the existing script is used.
		if ( !installerScript.exists() ) {
			if ( !createStdInstallScript() ) {
				throw new PackagingError("Missing installer script: " + installerScript.getName());
			}
			createStdInstallationScript(installerScript);
		}
		else {
			if ( createStdInstallScript() ) {
				info("The Standard Installation script request will be ignored because an installation script already exists.");
			}
			// The name must also match in case, so a script found only through a case-insensitive
			// file system is rejected.
			PathStatus status = Paths.checkAttributes(installerScript, 0);
			if ( !status.existsCaseSensitive() ) {
				throw new PackagingError("ERROR: Installer script case mismatch: " + status.getErrorMessage());
			}
		}

		// Backup the .bsi file
		File origBsiFile = InstallerUtil.originalFileForBsiFile(bsiFile);
        // The backup is put in the delete list at once; because cleanUp runs restores before
        // deletions, a backup still needed for a restore is renamed back into place before the
        // delete pass reaches it.
        FileUtils.copyFile(bsiFile, origBsiFile);
		addFileToDelete(origBsiFile);

		// A missing XML only warns, but its name is registered anyway, so ZipEntryFilter still
		// gives such a file two entries if it does exist.
		if ( ruleInfo.isScheduledRule() ) {
			// Make sure source folder has an .xml file for the scheduled rule
			String scheduledXmlFilename = Paths.getBaseFileName(bsiFile) + ".xml";
			Set<String> xmlFilenames = new HashSet<String>();
			for ( File file : xmlFiles ) {
				xmlFilenames.add(file.getName());
			}
			if ( !xmlFilenames.contains(scheduledXmlFilename) ) {
				// The xml file is not in the source folder
				String msg = "WARNING: The Scheduled Rule requires an xml file that is not " +
						"included in the package: " + scheduledXmlFilename;
				warning(msg);
			}
			addScheduledRuleXmlFile(new File(bsiFile.getParent(), scheduledXmlFilename));
		}

		// Create properties file
		InstallerProperties installerProperties = new InstallerProperties();
		installerProperties.setRuleName(ruleName);
		installerProperties.setRuleFileName(ruleName);
		installerProperties.setRuleType(ruleInfo.getRuleType());
		installerProperties.setRuleVersion(ruleInfo.getRuleVersion());
		installerProperties.setRuleJarFiles(ruleInfo.getJarFileNames());
		installerProperties.setIsScheduledRule(ruleInfo.isScheduledRule());

		// Written at the source root, included in the payload and deleted by cleanUp.
		File propFile = new File(getSourceFolder(), "RulePackager.properties");
		InstallerUtil.savePropertiesFile(propFile, installerProperties);
		addFileToDelete(propFile);
		addPayloadFile(propFile);

		// Load the installer script (now that the properties file exists)
		script.setSourceFolder(getSourceFolder());
		script.loadFile(installerScript, null);
		script.addProperties(installerProperties);
		// The instructions and release notes for this rule name join the script's include list;
		// whether those files exist is not checked here.
		script.addFilesToIncludeInPackage(ruleName + "_Installation_Instructions.txt");
		script.addFilesToIncludeInPackage(ruleName + "_Release_Notes.txt");
		// The payload is the properties file, every file the script declares as required, and the
		// backup .bsi, all held canonical in the sorted set.
		addPayloadFiles(script.requiredFiles());
		addPayloadFile(origBsiFile);

		// Create zip package with all required files
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		info("Creating payload with file(s): ");
		for ( File file : getPayloadFiles() ) {
			info("  > " + file.getName());
		}
		ZipUtil util = new ZipUtil();
		// Entry names are made relative to the source folder, so a payload in a subfolder keeps
		// its subpath inside the embedded zip.
		util.setZipEntryPathFilter(new ZipUtil.RelativePathFilter(getSourceFolder()));
		util.addFilesToZipFile(getPayloadFiles(), baos);

		// Modify & encrypt the .bsi file
		info("Creating patched BSI file...");
		// Replaces only a trailing ".bsi", so "Rule.bsi" becomes "Rule.bsh" in the same folder.
		File bshFile = new File(bsiFile.getPath().replaceFirst("\\.bsi$", ".bsh"));

		// patchBshFile throws when either installer tag is missing, which aborts this package;
		// cleanUp still restores and deletes afterwards.
		bshFile = patchBshFile(bshFile, baos.toByteArray());
		// The file returned by encryptRule becomes bsiFile, and its time stamp is then copied from
		// the backup.
		bsiFile = InstallerUtil.encryptRule(bshFile, ruleInfo);

		// Let the new bsi have the same time stamp as the original
		bsiFile.setLastModified(origBsiFile.lastModified()); 

		info("Completed self-installer bsi for " + bsiFile.getName() + " (" + bsiFile.length() + " bytes)");
		info("NOTE: Minimum Rule Support Library version required for self installation: " + script.getMininumRSLVersion());
		info("");
		
		return script;
	}

	/**
	 * Compares plain file names case-sensitively, so "Lib.jar" does not satisfy "lib.jar", and
	 * stops at the first missing jar.
	 */
	private void checkAllJarFilesPresent(
			Collection<String> requiredJars, List<File> packageJars) throws PackagingError {
		
		Set<String> jarNames = new HashSet<String>();
		for ( File file : packageJars ) {
			jarNames.add(file.getName());
		}
		
		for ( String requiredJar : requiredJars ) {
			if ( !jarNames.contains(requiredJar) ) { 
				String msg = "ERROR: The Rule requires a jar file that is not included in the package: " +
						requiredJar;
				throw new PackagingError(msg);
			}
		}
	}
	
	/**
	 * The script is the header resource, with its RuleName token set to the script's base name,
	 * followed by a single DoStandardInstall line.
	 */
	private void createStdInstallationScript(File installerScript) throws Exception {
		
		info("Creating Standard Installation Script: " + installerScript.getName());
		String ruleName = Paths.getBaseFileName(installerScript);

		// Create contents
		String header = Util.resourceToString(getClass(),
				"resources/InstallScript - Header.txt");
		AutoTokenReplacer tr = new AutoTokenReplacer();
		tr.putStringValue("RuleName", ruleName);
		header = tr.replaceTokens(header);
		
		StringBuilder sb = new StringBuilder(header);
		sb.append("DoStandardInstall" + Util.newLine());

		FileUtil.writeStringToFile(installerScript, sb.toString());
	}

	private Set<File> getPayloadFiles() {
		return payloadFiles;
	}

	/**
	 * The canonical form lets the TreeSet drop duplicates reached through different relative paths
	 * and lets isPayloadFile compare paths exactly; getCanonicalFile can throw IOException, which
	 * propagates.
	 */
	private void addPayloadFile(File file) throws IOException {
		getPayloadFiles().add(file.getCanonicalFile());
	}

	private void addPayloadFiles(Set<File> files) throws IOException {
		for ( File file : files ) {
			addPayloadFile(file);
		}
	}

	/**
	 * Called at the start of every package so payloads from one package do not leak into the next.
	 */
	private void clearPayloadFiles() {
		getPayloadFiles().clear();
	}
	
	private String[] jarFileDependencies() {
		
		return InstallerUtil.jarFileDependencies();
	}
	
	/**
	 * Builds one zip: processes the first file whose name ends in ".bsi" plus the optional "." +
	 * suffix, collects the rest of fileList, and writes the zip into baseFolder. The finally block
	 * always runs cleanUp, which restores modified .bsi files and deletes temporaries even when
	 * this throws.
	 */
	private void createDeliverablePackage(File baseFolder, Collection<File> fileList,
			String baseZipFileName, String suffix) throws Exception {

		try {
			clearPayloadFiles();

			if ( Util.isEmpty(suffix) ) {
				info("\nPreparing files...");
			}
			else {
				info("\nPreparing files for " + suffix + " package...");
			}

			// Generate zip file name
			String zipFilename = generateFileName(baseZipFileName, suffix);
			// The name includes the date and version, so a rerun on the same day finds and
			// replaces its earlier zip below.
			File zipOutFile = new File(baseFolder, zipFilename);

			// Delete existing zip file (if one exists)
			if ( zipOutFile.exists() ) {
				debug("  Deleting existing zip file: " + zipFilename);
				zipOutFile.delete();
			}

			// Files matching the following patterns will be skipped when adding
			// files to the output package
			String[] patternsToIgnore = {"*.bsi.unl", "*.bsi.std", "*.zip", "*.bsi.orig", "*.install"};
	        // Variant files, backups and installer scripts reach the zip only through
	        // processBsiFile or the script's include list, never through this filter.
	        IOFileFilter fileFilter = new NotFileFilter(new WildcardFilter(patternsToIgnore));

			// Locate bsi file to process
			String extension = ".bsi";
			if ( !Util.isEmpty(suffix) ) {
				extension += "." + suffix;
			}
			InstallerScript script = null;
			Iterator<File> it = fileList.iterator();
			while ( it.hasNext() ) {
				File file = it.next();
				// The match ignores case; the file is removed from fileList so the loop below does
				// not add it again, since processBsiFile adds the right copy itself.
				if ( file.getName().toLowerCase().endsWith(extension.toLowerCase()) ) {
					script = processBsiFile(file, suffix);
					it.remove();
					// Any further matching file stays in fileList and is handled by the loop below
					// like any other file.
					break; // only process one file
				}
			}

			// Add remaining files to collection of files to include in package
			for ( File file : fileList ) {
				if ( script != null ) {
					if ( script.isFileToIncludeInPackage(file) ) {
						addFileToZip(file);
						continue;
					}
					if ( script.isFileToIgnore(file) ) {
						continue;
					}
				}
				// skip files ignored by fileFilter
				if ( fileFilter.accept(file) ) {
					addFileToZip(file);
				}
			}

			// Create zip package
			if ( getFilesToZip().size() == 0 ) {
				// With nothing collected, only an error is logged: no zip is created, nothing is
				// added to createdZipFiles, and the run continues.
				error("ERROR: No files were found for inclusion in distribution package. No package created.");
			}
			else {
				info("Creating zip package: " + zipFilename);
				info(" Num Files: " + getFilesToZip().size());

				ZipUtil util = new ZipUtil();
				util.setUseCompression(true);
				// The filter limits entries to the collected files and remaps their paths, so
				// createZipFile walks baseFolder but writes only those files.
				util.setZipEntryPathFilter(new ZipEntryFilter(getFilesToZip()));

				util.createZipFile(baseFolder, zipOutFile);

				// Show file names in sorted order
				List<String> entries = util.getZipEntries();
				// Sorting affects only the printed listing.
				Collections.sort(entries);
				for ( String entry : entries ) {
					info("          : " + entry);
				}
				info("Zip Package creation successful");
				// Only zips that were really created are recorded for copyZipFiles.
				createdZipFiles.add(zipOutFile);
			}
		}
		finally {
			cleanUp();
		}
	}

	/**
	 * Restores must come first, because each backup is also in the delete list; deleting first
	 * would remove the copy needed for the restore. After a successful rename the backup path no
	 * longer exists, so the delete pass skips it. Both lists are emptied as they are walked.
	 */
	private void cleanUp() {
		
		// Restore modified bsi files
		if ( !Util.isEmpty(getBsiFilesToRestore()) ) {
			info("");
			Iterator<File> it = getBsiFilesToRestore().iterator();
			while ( it.hasNext() ) {
				File bsiFile = it.next();
				File bakBsiFile = InstallerUtil.originalFileForBsiFile(bsiFile);
				// When no backup exists, the entry is dropped without restoring anything.
				if ( bakBsiFile.exists() ) {
					info("Restoring original bsi file: " + bsiFile.getName());
					// The modified .bsi is deleted first, since File.renameTo may fail when the
					// target exists on some platforms; if either step fails, the user must swap
					// the files by hand as the warning says.
					if ( !bsiFile.delete() || !bakBsiFile.renameTo(bsiFile) ) {
						String msg = "WARNING: Unable to restore original BSI file. " +
								"Replace " + bsiFile.getName() + " with " + bakBsiFile.getName() +
								" before running the Packager again.";
						warning(msg);
					}
				}
				it.remove();
			}
		}

		// Delete files that are no longer needed
		if ( !Util.isEmpty(getFilesToDelete()) ) {
			Iterator<File> it = getFilesToDelete().iterator();
			while ( it.hasNext() ) {
				File file = it.next();
				// A failed delete is ignored, and the entry is removed anyway.
				if ( file.exists() ) {
					file.delete();
				}
				it.remove();
			}
		}
	}

	/**
	 * Prepares one rule file for the zip and returns the installer script when a self-installer
	 * was built, otherwise null. The .bsi is turned into its .bsh form by decryptRule, checked for
	 * version and jars, made self-installing when requested, and added to the zip.
	 */
	private InstallerScript processBsiFile(File bsiFile, String suffix) throws Exception {
		
		InstallerScript script = null;
		
		// Copy it if it is an unlimited or standard file
		String fileName = bsiFile.getName();
		if ( !isEmpty(suffix) && fileName.toLowerCase().endsWith(
				".bsi." + suffix.toLowerCase()) ) {
			// Strips the suffix plus its dot: "Rule.bsi.unl" (12 chars) with suffix "UNL" keeps
			// the first 8, "Rule.bsi", as a temporary copy scheduled for deletion.
			String newName = fileName.substring(0, fileName.length() - (suffix.length() + 1));
			File newFile = new File(bsiFile.getParentFile(), newName);
	        FileUtils.copyFile(bsiFile, newFile);
	        addFileToDelete(newFile);
	        bsiFile = newFile;
		}

		if ( InstallerUtil.isBsiFile(bsiFile.getName()) ) {
			
			RuleTypeInfo ruleInfo = new RuleTypeInfo();
			// The .bsh returned here is temporary and deleted by cleanUp.
			File bshFile = InstallerUtil.decryptRule(bsiFile, ruleInfo);
			addFileToDelete(bshFile);
			
			String bsiVersion = ruleInfo.getRuleVersion();
			// A version mismatch in the .bsi only warns, unlike the XML check, which fails the
			// run.
			if ( !bsiVersion.equalsIgnoreCase(getRuleVersion()) ) {
				String msg = "WARNING: The Rule Version in the bsi file (" + bsiVersion +
						") doesn't equal the version specified to the Packager (" + getRuleVersion() + ")";
				warning(msg);
			}
			// A missing jar throws and aborts the package.
			checkAllJarFilesPresent(ruleInfo.getJarFileNames(), jarFiles);
			
			if ( createSelfInstallerPackage() ) {
				script = createSelfInstallerBsi(bsiFile, ruleInfo);
				// The backup goes into the zip, where ZipEntryFilter renames it to .bsi under
				// Manual Installation Files. When bsiFile is itself a temporary copy of a variant
				// file, no restore is needed and the backup is just deleted; otherwise cleanUp
				// must put the original .bsi back in the source folder.
				File bakBsiFile = InstallerUtil.originalFileForBsiFile(bsiFile);
				if ( bakBsiFile.exists() ) {
					addFileToZip(bakBsiFile);
					if ( !getFilesToDelete().contains(bsiFile) ) {
						addBsiFileToRestore(bsiFile);
					}
					else {
						addFileToDelete(bakBsiFile);
					}
				}
			}
			// Added whether patched or not; with self-installation off, this is the unmodified
			// file.
			addFileToZip(bsiFile);
		}
		
		return script;
	}
	
	/**
	 * Builds "<base>_<version>_<yyyyMMdd>[_<suffix>][-debug].zip", turning spaces in the base name
	 * and dots or spaces in the version into underscores. For example, base "My Rule", version
	 * "2.1", suffix "UNL" and a debug build give "My_Rule_2_1_<date>_UNL-debug.zip". An empty
	 * suffix adds nothing, the same as null.
	 */
	private String generateFileName(String baseName, String suffix) {
		
		if ( suffix == null ) {
			suffix = "";
		}
		else if ( !isEmpty(suffix) ) {
			suffix = "_" + suffix;
		}

		// Uses today's date in the default time zone, so runs on different days produce
		// differently named zips.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String date = sdf.format(Calendar.getInstance().getTime());
		baseName = baseName.replace(" ", "_");
		String tmp = getRuleVersion().replaceAll("[. ]", "_");

		String fileName =
			baseName + "_" + tmp + "_" + date + suffix;
		
		if ( createDebugPackage() ) {
			fileName += debugPkgSuffix;
		}

		// Add zip file extension
		fileName += ".zip";
		
		return fileName;
	}

	/**
	 * Returns the argument after index i, or null when there is none or it starts with "-". A
	 * value beginning with "-" therefore can never be passed, and "-zipName -v" leaves the zip
	 * name unset and handles -v as its own flag.
	 */
	private String getArgValue(String[] args, int i) {

		String retValue = null;

		// Point to the next argument
		int valueIdx = i + 1;
		if ( (valueIdx < args.length) && (!args[valueIdx].startsWith("-")) ) {
			retValue = args[valueIdx];
		}

		return retValue;
	}

	private String getRuleVersion() {
		return ruleVersion;
	}

	private File getSourceFolder() {
		return sourceFolder;
	}

	private void setSourceFolder(File sourceFolder) {
		this.sourceFolder = sourceFolder;
	}

	private void setCopyToFolder(File copyToFolder) {
		this.copyToFolder = copyToFolder;
	}

	private File getCopyToFolder() {
		return copyToFolder;
	}

	private String getCopyToFolderTemplate() {
		return copyToFolderTemplate;
	}

	private void setCopyToFolderTemplate(String copyToFolderTemplate) {
		this.copyToFolderTemplate = copyToFolderTemplate;
	}

	/**
	 * Extracts the client and package names from the source folder path by turning the template
	 * into a regex with named groups, then stores them as token values that replaceTokens uses on
	 * the copy-to template.
	 */
	public static class PathTokenReplacer extends BaseTokenReplacer {

		/**
		 * These token names are also the regex group names, so they must stay valid Java group
		 * names.
		 */
		public static final String clientNameToken = "ClientName";
		public static final String packageNameToken = "PackageName";
		public static final String[] tokens = {clientNameToken, packageNameToken};
		private static final String clientFolderReference = "<ClientName>";
		private static final String clientFolderGroupRegex = "(?<ClientName>[^/]+)";
		private static final String packageFolderReference = "<PackageName>";
		/**
		 * Possessive and unrestricted, so this group takes everything after its position, slashes
		 * included, and gives nothing back to any later template text.
		 */
		private static final String packageFolderGroupRegex = "(?<PackageName>.*+)";

		public PathTokenReplacer(File sourceFolder, String srcPathTemplate) throws Exception {
			
			super(tokens);

			Util.check(sourceFolder, "Source Folder");
			Util.check(srcPathTemplate, "Source Path Template");

			// Convert Windows \ to reg ex / 
			srcPathTemplate = srcPathTemplate.replace(File.separatorChar, '/');

			// Wrap substitution references with regex capturing group statements
			srcPathTemplate = srcPathTemplate.replace(
					clientFolderReference, clientFolderGroupRegex); 
			// On Windows, the template C:\Rules\<ClientName>\<PackageName> becomes
			// C:/Rules/(?<ClientName>[^/]+)/(?<PackageName>.*+); other template characters, such
			// as dots, keep their regex meaning.
			srcPathTemplate = srcPathTemplate.replace(
					packageFolderReference, packageFolderGroupRegex); 

			// Convert Windows \ to reg ex / 
			String path = sourceFolder.getPath().replace(File.separatorChar, '/');

			// Compile and execute pattern to extract string data from source path
			Matcher m = Pattern.compile(srcPathTemplate).matcher(path);

			String clientName = null;
			String packageName = null;
			
			// The whole path must match. With the template above, "C:\Rules\Client1\Pkg\Sub" gives
			// ClientName "Client1" and PackageName "Pkg/Sub", and with no match both stay null.
			// The template needs both references, because Matcher.group by name throws
			// IllegalArgumentException for a group the pattern lacks.
			if ( m.matches() ) {
				clientName = m.group(clientNameToken);
				packageName = m.group(packageNameToken);
			}
			
			setClientName(clientName);
			setPackageName(packageName);
		}
		
		public void setClientName(String value) throws Exception {
			putStringValue(clientNameToken, value);
		}

		public void setPackageName(String value) throws Exception {
			putStringValue(packageNameToken, value);
		}

		public String getClientName() throws Exception {
			return (String)getValue(clientNameToken);
		}

		public String getPackageName() throws Exception {
			return (String)getValue(packageNameToken);
		}
	}

	/**
	 * Any error during parsing or the follow-up resolution is printed with the usage text and ends
	 * the process with status 1, so callers never see it. Flags ignore case, and a flag consumes
	 * the next argument only when getArgValue returns it.
	 */
	private void parseArgs(String[] args) {

		try {
			for ( int i = 0 ; i < args.length ; i++ ) {
				String arg = args[i];
				if ( Util.isEmpty(arg) ) {
					continue;
				}
				if ( arg.equalsIgnoreCase("-srcPath") ) {
					// A second -srcPath is rejected even when it names the same folder.
					if ( getSourceFolder() != null ) {
						// Source folder has already been specified
						throw new PackagingError("ERROR: Source folder may only be set once.");
					}
					String value = getArgValue(args, i);
					// A -srcPath with no value leaves the folder null, and validateArgs reports
					// that later.
					if ( !isEmpty(value) ) {
						i++;
						setSourceFolder(new File(value));
					}
				}
				else if ( arg.equalsIgnoreCase("-ruleVersion") ) {
					String value = getArgValue(args, i);
					if ( !isEmpty(value) ) {
						i++;
						setRuleVersion(value);
					}
				}
				else if ( arg.equalsIgnoreCase("-zipName") ) {
					String value = getArgValue(args, i);
					if ( !isEmpty(value) ) {
						i++;
						setZipBaseName(value);
					}
				}
				else if ( arg.equalsIgnoreCase("-clientName") ) {
					String value = getArgValue(args, i);
					if ( !isEmpty(value) ) {
						i++;
						setClientName(value);
					}
				}
				else if ( arg.equalsIgnoreCase("-selfInstall") ||
						arg.equalsIgnoreCase("-autoInstaller") ) {
					// -autoInstaller is an alias. Like the other yes/no flags, a missing value
					// means "Y", and the value goes through Convert.yesNoToBoolean.
					String value = getArgValue(args, i);
					if ( !isEmpty(value) ) {
						i++;
					}
					else {
						value = "Y"; // defaults or just plain does not have a value
					}
					setCreateSelfInstallerPackage(Convert.yesNoToBoolean(value));
				}
				else if ( arg.equalsIgnoreCase("-stdInstall") ) {
					String value = getArgValue(args, i);
					if ( !isEmpty(value) ) {
						i++;
					}
					else {
						value = "Y"; // defaults or just plain does not have a value
					}
					setCreateStdInstallScript(Convert.yesNoToBoolean(value));
				}
				else if ( arg.equalsIgnoreCase("-copyTo") ) {
					if ( getCopyToFolderTemplate() != null ) {
						// Folder has already been specified
						throw new PackagingError("ERROR: Copy To folder template may only be set once.");
					}
					String value = getArgValue(args, i);
					if ( !isEmpty(value) ) {
						i++;
						// "n", in either case, disables copying.
						if ( value.equalsIgnoreCase("n") ) {
							setCopyToFolderTemplate(null);
						}
						else {
							setCopyToFolderTemplate(value);
						}
					}
					else {
						// With no value given, the destination template comes from the
						// environment.
						value = System.getenv(dstFolderTemplateEnvVariable);
						if ( !Util.isEmpty(value) ) {
							setCopyToFolderTemplate(value);
						}
						else {
							info("-copyTo option specified, but no folder template is set " +
									"so no copy will be done.");
						}
					}
				}
				else if ( arg.equalsIgnoreCase("-debugPkg") ) {
					String value = getArgValue(args, i);
					if ( !isEmpty(value) ) {
						i++;
					}
					else {
						value = "Y"; // defaults or just plain does not have a value
					}
					setCreateDebugPackage(Convert.yesNoToBoolean(value));
				}
				else if ( arg.equalsIgnoreCase("-v") ) {
					verbose = true;
				}
				else if ( arg.equalsIgnoreCase("-?") || arg.startsWith("-") ) {
					throw new PackagingError("ERROR: Invalid command line option flag: " + arg);
				}
				else {
					throw new PackagingError("ERROR: Invalid command line argument: " + arg);
				}
			}
			
			// The copy-to folder is resolved only after every argument is read, so a -clientName
			// or -zipName given later still feeds the tokens; an unset or "n" template means no
			// copy.
			String copyToTemplate = getCopyToFolderTemplate();
			if ( !Util.isEmpty(copyToTemplate) ) {
				File destFolder = new File(getPathTokenReplacer().replaceTokens(copyToTemplate));
				setCopyToFolder(destFolder);
			}
			else {
				setCopyToFolder(null);
			}

			// Update package name and client name values if they were not already set
			if ( Util.isEmpty(getZipBaseName()) ) {
				// Only fills in names that were not given directly; if they stay empty,
				// validateArgs reports them.
				String name = getPathTokenReplacer().getPackageName();
				if ( !Util.isEmpty(name) ) {
					setZipBaseName(name);
				}
			}
			if ( Util.isEmpty(getClientName()) ) {
				String name = getPathTokenReplacer().getClientName();
				if ( !Util.isEmpty(name) ) {
					setClientName(name);
				}
			}
		}
		catch (Exception e) {
			handleException(e);
			usage();
			exit(1);
		}
	}

	/**
	 * Copies the .bsh to a temp file line by line, replacing the setup tag line with the setup
	 * block holding the encoded payload, and the run tag line with the run block. Only when both
	 * tags were seen is the original overwritten with the temp contents and returned; otherwise
	 * the temp file is deleted and a PackagingError asks for a regenerated bsi. Every line is
	 * rewritten with the platform line separator through newLine.
	 */
	private File patchBshFile(File bshFile, byte[] zipBytes) throws Exception {
		
		File retValue = null;
		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			reader = new BufferedReader(new FileReader(bshFile));
			File tmpFile = File.createTempFile("RulePackager", "tmp");
			writer = new BufferedWriter(new FileWriter(tmpFile));
			boolean setupTagSeen = false;
			boolean runTagSeen = false;
			String line;

			while ((line = reader.readLine()) != null) {
				if ( installerSetupTagPattern.matcher(line).matches() ) {
					// The payload is encoded only at this point, when the setup tag line is met.
					setupTagSeen = true;

					// Encode byte array
					zipBytes = InstallerUtil.getEncoder().encode(zipBytes);

					String installerSetupBlock = installerSetupBlock(zipBytes);
					writer.write(installerSetupBlock);
					writer.newLine();
				}
				else if ( installerRunTagPattern.matcher(line).matches() ) {
					runTagSeen = true;

					String installerRunBlock = installerRunBlock();
					writer.write(installerRunBlock);
					writer.newLine();
				}
				else {
					writer.write(line);
					writer.newLine();
				}
			}

			// Both streams are closed and nulled before the copy, so the temp file is fully
			// flushed and the finally block has nothing left to close.
			reader.close();
			reader = null;
			writer.close();
			writer = null;
			
			if ( setupTagSeen && runTagSeen ) {
				bshFile.delete();
				FileUtils.copyFile(tmpFile, bshFile);
				tmpFile.delete();
				retValue = bshFile;
			}
			else {
				tmpFile.delete();
				String msg = "ERROR: Latest Installer tags not found in bsh file. " +
						"Please run JavaToBsi to create an up-to-date bsi file.";
				throw new PackagingError(msg);
			}
		}
		finally {
			try {
				if ( reader != null ) {
					reader.close();
				}
				if ( writer != null ) {
					writer.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return retValue;
	}

	private String installerSetupBlock(byte[] zipBytes) throws IOException {

		String codeBlock = Util.resourceToString(getClass(),
				"resources/RuleInstaller_InitializationCode.txt");

		codeBlock = codeBlock.replace("@PAYLOAD@", new String(zipBytes));
		codeBlock = codeBlock.replace("@DEBUGFLAG@", String.valueOf(createDebugPackage()));

		return codeBlock;
	}

	private String installerRunBlock() throws IOException {
		
		StringBuilder jarNames = new StringBuilder();
		for ( String jarName : jarFileDependencies() ) {
			if ( jarNames.length() > 0 ) {
				jarNames.append(", ");
			}
			jarNames.append("\"" + jarName + "\"");
		}

		String codeBlock = Util.resourceToString(getClass(),
				"resources/RuleInstaller_InstallRuleCode.txt");

		codeBlock = codeBlock.replace("@JARNAMES@", jarNames.toString());

		return codeBlock;
	}

	private void setCreateSelfInstallerPackage(boolean createSelfInstallerPackage) {
		this.createSelfInstallerPackage = createSelfInstallerPackage;
	}

	private void setRuleVersion(String ruleVersion) {
		this.ruleVersion = ruleVersion;
	}

	public boolean createDebugPackage() {
		return createDebugPackage;
	}

	public void setCreateDebugPackage(boolean createDebugPackage) {
		this.createDebugPackage = createDebugPackage;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	/**
	 * Created on first access, so callers never see null.
	 */
	protected List<File> getFilesToDelete() {
		if ( filesToDelete == null ) {
			filesToDelete = new ArrayList<File>();
		}
		return filesToDelete;
	}

	/**
	 * Files listed here are deleted by cleanUp after the current package, whether or not it
	 * succeeded.
	 */
	protected void addFileToDelete(File file) {
		getFilesToDelete().add(file);
	}
	
	/**
	 * Filled by processBsiFile and createDeliverablePackage and handed to ZipEntryFilter as the
	 * files allowed into the zip.
	 */
	protected List<File> getFilesToZip() {
		if ( filesToZip == null ) {
			filesToZip = new ArrayList<File>();
		}
		return filesToZip;
	}
	
	protected void addFileToZip(File file) {
		getFilesToZip().add(file);
	}

	protected List<File> getBsiFilesToRestore() {
		if ( bsiFilesToRestore == null ) {
			bsiFilesToRestore = new ArrayList<File>();
		}
		return bsiFilesToRestore;
	}

	/**
	 * cleanUp puts each listed file back from its backup.
	 */
	protected void addBsiFileToRestore(File file) {
		getBsiFilesToRestore().add(file);
	}

	protected String getZipBaseName() {
		return zipBaseName;
	}

	protected void setZipBaseName(String zipBaseName) {
		this.zipBaseName = zipBaseName;
	}

	/**
	 * Consulted through isScheduledRuleXmlFile when ZipEntryFilter names entries.
	 */
	protected List<File> getScheduledRuleXmlFiles() {
		if ( scheduledRuleXmlFiles == null ) {
			scheduledRuleXmlFiles = new ArrayList<File>();
		}
		return scheduledRuleXmlFiles;
	}

	protected void addScheduledRuleXmlFile(File scheduledRuleXmlFile) {
		getScheduledRuleXmlFiles().add(scheduledRuleXmlFile);
	}

    /**
     * Inner class, so it uses the outer instance's source folder and its payload and scheduled-XML
     * lookups when naming entries.
     */
    class ZipEntryFilter extends ZipUtil.RelativePathFilter {

        /**
         * Checked with contains, so File equality decides inclusion, and paths passed to
         * entryPaths must have the same form as those collected.
         */
        private List<File> includedFiles;

        public ZipEntryFilter(List<File> includedFiles) {
            this.includedFiles = includedFiles;
            // Entry paths are computed relative to the source folder.
            setRootFolder(getSourceFolder());
        }

        @Override
        public String[] entryPaths(File filePath) {

            List<String> retValue = new ArrayList<String>();

            // isPayloadFile matches the path relative to the source folder, e.g. "lib/x.jar";
            // isScheduledRuleXmlFile matches the name of the XML file beside the rule's bsi.
            if ( includedFiles.contains(filePath) ) { 
                // Compute default relative path
            	String[] relativeFilePaths = super.entryPaths(filePath);

                // Modify the relative path based on the file type
                for ( String relativeFilePath : relativeFilePaths ) { 
                    // The first matching branch decides where the entry goes. Installer scripts
                    // are checked before backups, and backups before scheduled-rule XML and
                    // payload files.
                    if ( InstallerUtil.isInstallerScript(relativeFilePath) ) {
                        // Move installer script files to "Auto Installation Files" folder
                        retValue.add(new File(selfInstallationFilesFolder, relativeFilePath).toString());
                    }
                    else if ( InstallerUtil.isBsiBackupFile(relativeFilePath) ) {
                        // Move the backup .bsi file to "Manual Installation Files" folder and change it to .bsi instead of .bsi.orig
                        relativeFilePath = relativeFilePath.replaceAll(".bsi.orig$", ".bsi");
                        // For example, "Rule.bsi.orig" becomes "Manual Installation
                        // Files/Rule.bsi", joined with the platform separator because File builds
                        // it.
                        retValue.add(new File(manualInstallationFilesFolder, relativeFilePath).toString());
                    }
                    else if ( isScheduledRuleXmlFile(relativeFilePath) ) {
                        // Support files that are also XML files for scheduled rules still need to be in the main, top folder as well
                        retValue.add(relativeFilePath);
                        retValue.add(new File(manualInstallationFilesFolder, relativeFilePath).toString());
                    }
                    else if ( isPayloadFile(relativeFilePath) ) {
                        // Move all payload (support) files to "Manual Installation Files" folder along with original path
                        retValue.add(new File(manualInstallationFilesFolder, relativeFilePath).toString());
                    }
                    else {
                        // Keep the original path
                        retValue.add(relativeFilePath);
                    }
                }
            }

            // An empty array is returned for files not in the list.
            return retValue.toArray(new String[0]);
        }
    }

}
