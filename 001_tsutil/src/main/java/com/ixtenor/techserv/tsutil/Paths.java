package com.ixtenor.techserv.tsutil;

import com.ixtenor.control.UserData;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.scripting.ScriptUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The Paths class contains utility methods
 * related to determining file system paths and
 * checking availability. It is a java class with 
 * static methods. 
 *
 */
public class Paths {
	public static final int EXISTS = 0; // exists as a file or directory
	public static final int FILE = 1; // plain file
	public static final int FOLDER = 2; // folder or directory
	public static final int DIRECTORY = FOLDER;
	public static final int READ = 4; // file exists and can be read
	public static final int WRITE = 8; // file exists and can be written
	
	/**
	 * The flags are single bits, so the combined constants are sums: READABLE_FILE is 5 and
	 * WRITABLE_FOLDER is 10.
	 */
	public static final int READABLE_FILE = FILE | READ;
	public static final int WRITABLE_FILE = FILE | WRITE;
	public static final int READABLE_FOLDER = FOLDER | READ;
	public static final int WRITABLE_FOLDER = FOLDER | WRITE;

	
	// The names of some folders used by the rules base
	public static final String configFolderName = "config";
	public static final String libFolderName = "lib";

	/**
	 * Return the root data folder for the user
	 * 
	 * @param ud User data for the user
	 * @return The root data folder. Null if there
	 * 			is an error determining the value.
	 * @throws Exception
	 */
	public static File dataRootFolder(UserData ud) throws Exception {
		File retValue = null;
		
		Util.check(ud, "User Data");
		
		String rootFolder = DarUtil.getCustomRootFolder(ud);
		// The result is null, not an exception, when getCustomRootFolder() gives an empty value.
		// It is canonical so that folders derived from it compare equal to other canonical paths.
		if(!Util.isEmpty(rootFolder)) retValue = new File(rootFolder).getCanonicalFile();
		
		return retValue;
	}

	/**
	 * Return the root data folder for the current user
	 * 
	 * @return The root data folder
	 * @throws Exception
	 */
	public static File dataRootFolder() throws Exception {
		return dataRootFolder(Util.getUserData());
	}

	/**
	 * Return the folder where log files are parked
	 * for the user
	 * 
	 * @return The folder containing log files
	 * @throws Exception
	 */
	public static File logsFolder(UserData ud) throws Exception {
		File retValue = null;
		
		Util.check(ud, "User Data");
		
		String logFolder = DarUtil.getLogFolder(ud);
		if(!Util.isEmpty(logFolder)) retValue = new File(logFolder).getCanonicalFile();
		
		return retValue;
	}

	/**
	 * Return the folder where log files are parked
	 * for the current-user
	 * 
	 * @return The folder containing log files
	 * @throws Exception
	 */
	public static File logsFolder() throws Exception {
		return logsFolder(Util.getUserData());
	}

	/**
	 * Return the configuration folder for the user
	 * 
	 * @param ud User data for the user
	 * @return The config folder. Null if there
	 * 			is an error determining the path.
	 * @throws Exception
	 */
	public static File defaultConfigFolder(UserData ud) throws Exception {
		File retValue = null;
		
		if(ud != null) {
			File rootFolder = dataRootFolder(ud);
			
			// The result is null when ud is null or no data root is known. It is canonical, which
			// the equals() in configFolderOverridden() relies on.
			if(rootFolder != null) retValue = new File(rootFolder, configFolderName).getCanonicalFile();
		}
		return retValue;
	}

	/**
	 * Return the configuration folder for the current user
	 * 
	 * @return The config folder
	 * @throws Exception
	 */
	public static File defaultConfigFolder() throws Exception {
		return defaultConfigFolder(Util.getUserData());
	}

	/**
	 * Determine whether the default config file location has
	 * been overridden.
	 * 
	 * @return true means a different config folder is in use.
	 * @throws Exception Errors from underlying methods
	 */
	public static boolean configFolderOverridden() throws Exception {
		boolean retValue = false;
		
		// File.equals compares path names, not file system entries, so both sides must be in
		// canonical form to match. A null context folder counts as not overridden.
		if(configFolder() != null && !configFolder().equals(defaultConfigFolder())) retValue = true;
		
		return retValue;
	}
	
	
	/**
	 * Return the configuration folder for the current user
	 * 
	 * @return The config folder
	 */
	public static File configFolder() {
		return RuleContext.getCurrent().getConfigFolder();
	}
	
	
	/**
	 * Overides the default config folder location.
	 * 
	 * @param newConfigFolder The new location, which must be an
	 * 		existing, readable folder
	 * 
	 * @throws Exception Underlying errors
	 */
	public static void overrideConfigFolder(File newConfigFolder) throws Exception {
		Util.check(newConfigFolder, "New Config Folder");
		
		File currConfigFolder = RuleContext.getCurrent().getConfigFolder();
		
		// File.equals compares path names. A different spelling of the current folder passes on,
		// is checked and is stored again in canonical form.
		if(currConfigFolder != null && currConfigFolder.equals(newConfigFolder)) return;
		
		Util.check(isReadableFolder(newConfigFolder), "Config Folder must be an existing, readable folder");
		
		// The canonical form is stored so that equals() against defaultConfigFolder(), which is
		// also canonical, matches in configFolderOverridden().
		RuleContext.getCurrent().setConfigFolder(newConfigFolder.getCanonicalFile());
		
		Log.forcedTrace(Util.getCurrentMethod(), "*** DEFAULT CONFIG FOLDER LOCATION " +
				"OVERRIDDEN TO: " + newConfigFolder
				);
	}

	/**
	 * Return the scripts folder for the current user
	 * 
	 * @param ud User data for the user
	 * @return The scripts folder. Null if there is
	 * 			an error determining the path.
	 * @throws Exception
	 */
	public static File scriptsFolder(UserData ud) throws Exception {
		File retValue = null;
		
		Log.beginLibTrace();
		
		try {
			Util.check(ud, "User Data");
			
			String scriptsFolder = ScriptUtil.getScriptFolder(ud, "");
			
			if(!Util.isEmpty(scriptsFolder)) retValue = new File(scriptsFolder).getCanonicalFile();
			
		}
		finally {
			// endLibTrace() sits in finally so begin and end stay paired even when a check or
			// getCanonicalFile() throws. The logged value is then null.
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Return the scripts folder for the current user
	 * 
	 * @return The scripts folder
	 * @throws Exception
	 */
	public static File scriptsFolder() throws Exception {
		return scriptsFolder(Util.getUserData());
	}

	/**
	 * Return the lib folder for the user
	 * 
	 * @param ud User data for the user
	 * @return The lib folder
	 * @throws Exception
	 */
	public static File libFolder(UserData ud) throws Exception {
		// When scriptsFolder() returns null, File with a null parent gives the relative path
		// "lib", resolved against the working directory.
		return new File(scriptsFolder(ud), libFolderName);
	}

	/**
	 * Return the lib folder for the current user
	 * 
	 * @return The lib folder.
	 * @throws Exception
	 */
	public static File libFolder() throws Exception {
		return libFolder(Util.getUserData());
	}

	/**
	 * Return whether the specified file is an
	 * existing directory.
	 * 
	 * @param path Location to test. May be null.
	 * @return Boolean flag. False if path is null,
	 * 		does not exist, or is not a directory. True
	 * 		if path refers to an existing directory.
	 *
	 */
	public static boolean isDirectory(File path) {
		if(path != null && path.isDirectory()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * isFolder is a synonym of isDirectory
	 */
	public static boolean isFolder(File path) {
		return isDirectory(path);
	}

	/**
	 * Return whether the specified file is an
	 * existing, readable plain file.
	 * 
	 * @param path Location to test. May be null.
	 * @return Boolean flag. False if path is null, 
	 * 		does not exist, is not a file, or is not 
	 * 		readable. True if path refers to an 
	 * 		existing readable file.
	 *
	 */
	public static boolean isReadableFile(File path) {
		if(path != null && path.isFile() && path.canRead()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Return whether the specified file is an
	 * existing, writable plain file.
	 * 
	 * @param path Location to test. May be null.
	 * @return Boolean flag. False if path is null, 
	 * 		does not exist, is not a file, or is not 
	 * 		writable. True if path refers to an 
	 * 		existing writable file.
	 *
	 */
	public static boolean isWritableFile(File path) {
		if(path != null && path.isFile() && path.canWrite()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Return whether the specified file is an
	 * existing, readable directory.
	 * 
	 * @param path Location to test. May be null.
	 * @return Boolean flag. False if path is null, 
	 * 		does not exist, is not a directory, or 
	 * 		is not readable. True if path refers to an 
	 * 		existing readable directory.
	 *
	 */
	public static boolean isReadableDir(File path) {
		if(path != null && path.isDirectory() && path.canRead()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * isReadableFolder is a synonym of isReadableDir  
	 */
	public static boolean isReadableFolder(File path) {
		return isReadableDir(path);
	}

	/**
	 * Return whether the specified file is an
	 * existing, writable directory.
	 * 
	 * @param path Location to test. May be null.
	 * @return Boolean flag. False if path is null, 
	 * 		does not exist, is not a directory, or 
	 * 		is not writable. True if path refers to an 
	 * 		existing writable directory.
	 *
	 */
	public static boolean isWritableDir(File path) {
		if(path != null && path.isDirectory() && path.canWrite()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * isWritableFolder is a synonym of isWritableDir 
	 */
	public static boolean isWritableFolder(File path) {
		return isWritableDir(path);
	}



	/**
	 * @param target Target file or directory name that may be relative or absolute
	 * @param relativeParent Relative parent
	 * 
	 * If the target represents an absolute path, then method returns target unchanged.
	 * If the file name is relative, the method resolves it relative to relativeParent.
	 * If the result lies in the default config folder and the config folder has
	 * been overridden, the path is moved to the overridden config folder.
	 *  
	 * This method is designed to work like the resolve() method of the Java 7 Path 
	 * class (Path.resolve).
	 * 
	 * @return Resolved file path as a file object
	 */
	public static File resolvePath(File target, File relativeParent) throws Exception {
		File retValue = target;
		
		Log.beginLibTrace("Target: " + target + ", Parent: " + relativeParent);
		
		try {
			Util.check(target, "Target file");
			Util.check(relativeParent, "Relative Parent");
			
			// An absolute target skips resolution and is not canonicalized.
			if(target.isAbsolute()) {
				Log.debug("Path is already absolute; No need to resolve");
			}
			else {
				// Only the parent part is canonicalized, and the file name is appended as is.
				// Example: with parent "/data", target "sub/../x.txt" resolves its parent to
				// "/data" and gives "/data/x.txt".
				File parent = target.getParentFile();
				
				if(parent != null) {
					// If there is a parent, then the resolved parent path will be the current 
					// parent plus the relativeParent
					parent = new File(relativeParent, parent.toString()).getCanonicalFile();
				}
				else {
					// The resolved parent path will be the relativeParent
					parent = relativeParent.getCanonicalFile();
				}
				
				// The resolved path is equal to the resolved parent plus the file name
				retValue = new File(parent, target.getName());
			}
			
			// Test and compensate for config folder override
			String path = retValue.getPath();
			
			// This runs for absolute targets too, so an absolute path into the default config
			// folder is redirected as well.
			if(Paths.defaultConfigFolder() != null) {
				String defPath = Paths.defaultConfigFolder().getPath();
				
				if(path.equals(defPath) || path.startsWith(defPath + File.separator)) {
					if(Paths.configFolderOverridden()) {
						Log.debug("Replacing config path with overridden path");
						
						// The tail after the default prefix keeps its leading separator, and File
						// joins it as a child path. Example: default "/data/config", path
						// "/data/config/rules/a.xml" and override "/alt" give "/alt/rules/a.xml".
						retValue = new File(Paths.configFolder(), path.substring(defPath.length())).getCanonicalFile();
					}
				}
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}
	
	/**
	 * Just a special case of the resolvePath() method
	 * where the relative root is the data root folder.
	 * 
	 * @see #resolvePath(File target, File relativeParent)
	 * @param target The file to be resolved
	 * @return Resolved file path
	 * @throws Exception Underlying errors
	 */
	public static File resolvePathToDataRoot(File target) throws Exception {
		return resolvePath(target, Paths.dataRootFolder());
	}
	
	/**
	 * Renames a file. 
	 * 
	 * @param srcPath Source (existing) file path that is to be renamed.
	 * @param destPath New file path. The rename may fail, for example
	 * 			if the new path already exists or is on a different
	 * 			file system.
	 * 
	 * @throws RuleError Error renaming the file
	 */
	public static void renameFile(File srcPath, File destPath) throws RuleError {
		Log.beginLibTrace();
		
		try {
			Util.check(srcPath, "File to be renamed");
			Util.check(srcPath.exists(), "File to be renamed does not exist");
			Util.check(destPath, "New file name");

			// File.renameTo reports failure by returning false, not by throwing, so the result
			// must be tested here.
			if(!srcPath.renameTo(destPath)) {
				throw new RuleError("File rename failed");
			}
		}
		finally {
			Log.endLibTrace();
		}		
	}
	
	/**
	 * Decode a set of attribute flags into a string readable
	 * by a person.
	 * 
	 * @see #checkAttributes(File, int)
	 * 
	 * @param attributeFlags One of the attribute flag constants:
	 * 		EXISTS
	 * 		FILE or FOLDER (or their synonymns)
	 * 		READ
	 * 		WRITE
	 * 		READABLE_FILE
	 * 		WRITABLE_FILE
	 * 		READABLE_FOLDER
	 * 		WRITABLE_FOLDER
	 *  
	 * 
	 * @return String description of the flags. If no type or
	 * 		access flag is set, the string "none" is returned.
	 * 		No errors are thrown. 
	 * 
	 */
	public static String decodeAttributeFlags(int attributeFlags) {
		// Example: READABLE_FILE (5) gives "file with read access", FOLDER|READ|WRITE (14) gives
		// "folder with read/write access", WRITE alone (8) gives "write access", and 0 or EXISTS
		// gives "none". FILE wins when both type bits are set.
		String retValue = "none";
		StringBuilder sb = new StringBuilder();
		
		// Type attributes
		if((attributeFlags & Paths.FILE) != 0) {
			// Only check for file. If there is a contradiction, the method
			// that uses this method will notice it and will throw a rule error
			if(sb.length() > 0) sb.append(" ");
			sb.append("file");
		}
		else if((attributeFlags & Paths.FOLDER) != 0) {
			if(sb.length() > 0) sb.append(" ");
			sb.append("folder");
		}
		
		// Access attributes
		if((attributeFlags & Paths.READ) != 0 || (attributeFlags & Paths.WRITE) != 0) { 
			// If either one is specified, then access has to be part of the output
			if(sb.length() > 0) sb.append(" with ");
			
			if((attributeFlags & Paths.READ) != 0) {
				sb.append("read");
			}

			if((attributeFlags & Paths.WRITE) != 0) {
				if((attributeFlags & Paths.READ) != 0) sb.append("/");
				
				sb.append("write");
			}

			// Since we appended at least one flag...
			sb.append(" access");
		}
		
		if(sb.length() > 0) retValue = sb.toString();
		
		return retValue;
	}
	
	
	/**
	 * Check file/folder attribute flags provided by callers.
	 * 
	 * @param path File path to be checked. There is a special case
	 * 		where the path does not exist. That is not considered 
	 *  	to be an error. See the return value.
	 *  
	 * @param attributeFlags   One or more of the attribute flags. The flags may
	 * 		be combined by OR-ing them. The flags are:
	 * 		<br/> 
	 * 		EXISTS - path must exist. This is a check on the
	 * 			availability of the path. It is part of each of
	 * 			the other attributes.
	 *		FILE or FOLDER (or their synonyms DIRECTORY or FOLDER) -
	 *			path must be the type indicated. Only one may
	 *			be specified at a time.
	 *      READ - path must be readable. That is the file or folder must still
	 *			exist and the current user context must be able to read
	 *			the file or folder.
	 *      WRITE - path must be writable. That is the file or folder must still
	 *			exist and the current user context must be able to write
	 *			the file or folder.
	 * <br/>
	 * 		The attribute flags also include generated convenience attributes:
	 * <br/>
	 * 		READABLE_FILE = FILE + READ
	 * 		WRITABLE_FILE = FILE + WRITE
	 * 		READABLE_FOLDER = FOLDER + READ
	 * 		WRITABLE_FOLDER = FOLDER + WRITE
	 * 	
	 * 		 
	 * @return PathStatus instance containing the results.
	 *  
	 * @throws RuleError Specification error. (This method does not throw 
	 * 		errors when an attribute test fails)
	 */
	public static PathStatus checkAttributes(File path, int attributeFlags) throws RuleError {
		Util.check(path, "Path must be set.");
		
		// Only the two type bits can conflict. FOLDER and DIRECTORY share one value, so
		// FILE|DIRECTORY is rejected too. EXISTS is 0, so OR-ing it in changes nothing, and
		// existence is always tested.
		if((attributeFlags & Paths.FILE) != 0 && (attributeFlags & Paths.FOLDER) != 0) {
			// Both types are set, but they are mutually exclusive
			throw new RuleError("A file cannot be both a regular file and a folder. Fix the flags.");
		}		
		
		Log.debug("Path: " + path);
		
		// The status is returned in every case below, and failed attribute tests are reported
		// through it, not thrown. For a missing path only the error message is set here.
		PathStatus retValue = new PathStatus(path, attributeFlags);
		
		if(!path.exists()) {
			// The path does not exist. Don't erase the notes
			retValue.setErrorMessage("Path does not exist.");
		}
		else {
			Log.debug("The path exists");
			
			retValue.setExists(true);
			
			String trueType = getFileTypeString(path);
			
			// The description is built only when debug logging is on, because
			// getFilePermissionString() makes several more file system calls.
			if(Log.logDebug()) {
				String access = getFilePermissionString(path);
				String user = System.getProperty("user.name");
				String msg = "Path: " + path + " = " + trueType + "; User \"" + user +
					"\" rights: " + access + "]"
				;
				
				Log.debug(msg);
			}

			boolean typesMatch = true;
			StringBuilder missingRights = new StringBuilder();
			
			// The chain stops at the first failed test, so a type mismatch skips the access tests,
			// and attributesMatch is set only when no test fails.
			if((attributeFlags & Paths.FILE) != 0 && !path.isFile()) {
				Log.debug("Not a plain file: " + path);
				typesMatch = false;
			}
			else if((attributeFlags & Paths.FOLDER) != 0 && !path.isDirectory()) {
				Log.debug("Not a folder: " + path);
				typesMatch = false;
			}
			// The access rights are only tested when the type matches
			else if((attributeFlags & Paths.READ) != 0 && !isReadable(path)) {
				Log.debug("Not readable: " + path);
				missingRights.append("read");
			}
			else if((attributeFlags & Paths.WRITE) != 0 && !isWritable(path)) {
				Log.debug("Not writable: " + path);
				
				if(missingRights.length() > 0) missingRights.append("/");
				missingRights.append("write");
			}
			else {
				// Attributes match. You could say that the path is valid and found
				retValue.setAttributesMatch(true);
			}
			
			String mismatchedCaseNote = null;
			
			// existsCaseSensitive() compares the canonical form with getPath(), so a relative path
			// would never match. The check is therefore limited to absolute paths, and the case
			// flag is not set for relative ones.
			if(path.isAbsolute()) {
				// On a case insensitive file system (e.g. MS Windows), the path may 
				// actually exist, but with different case.
				if(!existsCaseSensitive(path)) {
					Log.debug("Exists, but with different case: " + path + " (Existing path: " + path + ")");
					
					mismatchedCaseNote = "The path exists but not with the exact same case. Existing path: \"" + 
						getCanonicalPath(path) + "\"";
					
					retValue.setExistsCaseSensitive(false);
				}
				else {
					retValue.setExistsCaseSensitive(true);
				}
			}
			else {
				Log.debug("Path is not absolute so case sensitivity check cannot be performed");
			}	
			
			StringBuilder sb = new StringBuilder();
			
			if(retValue.attributesMatch()) {
				Log.debug("Tested attributes match.");
			}
			else {
				// Let's provide some feedback
				if(!typesMatch) {
					// trueType comes from getFileTypeString(). Example: asking for FILE on a
					// directory gives "The path exists but is a folder."
					sb.append("The path exists but is a " + trueType + ".");
				}
				else {
					// A missing rights string should exist
					sb.append("A " + trueType + " with that path exists, but the application does not have "
						+ missingRights + " access."
					);
				}
			}
			
			// The case note follows an attribute message in parentheses, or stands alone when the
			// attributes matched. So an error message can be set even when attributesMatch is
			// true.
			if(mismatchedCaseNote != null) {
				if(sb.length() > 0) {
					sb.append(" (" + mismatchedCaseNote + ")");
				}
				else {
					sb.append(mismatchedCaseNote);
				}
			}
			
			if(sb.length() > 0) {
				retValue.setErrorMessage(sb.toString());
			}
		}
		
		return retValue;
	}
	
	
	/**
	 * Internal method to return the canonical path
	 * for a file path. 
	 * 
	 * @param path File path to use. May be null.
	 * @return Canonical path. If there is an error
	 * 			or the path is null, null is returned.
	 * 
	 * This method was created as an encapsulation of
	 * the try/catch requirement. 
	 * 
	 * IMPORTANT! This method logs any errors that 
	 * occur. It does not throw them.
	 */
	private static String getCanonicalPath(File path) {
		String retValue = null;
		
		try {
			if(path != null) {
				retValue = path.getCanonicalPath();
			}
		}
		catch(IOException e) {
			Log.exception(e);
		}		

		return retValue;
	}
	
	/**
	 * Check whether a file path is readable. That is the
	 * path must be a file or a readable directory,
	 * must exist and it must be readable for the current
	 * user account.
	 * 
	 * @param path The item to be tested
	 * @return true if readable; false otherwise.
	 */
	public static boolean isReadable(File path) {
		boolean retValue = false;
		
		FileReader reader = null;
		
		try {
			if(path != null && path.exists() && path.canRead()) {
				// Opening the file catches read denials that canRead() does not report, and a
				// failure is caught below and returns false. Directories get no such probe and
				// rely on canRead() alone.
				if(path.isFile()) reader = new FileReader(path);
		
				retValue = true;
			}
		}
		catch(Exception e) {
			Log.exception(e);
		}
		finally {
			// The reader needs to be closed if possible
			if(reader != null) {
				try {
					reader.close();
				}
				catch(IOException e) {
					Log.exception(e);
				}
			}
		}
		
		return retValue;
	}
	
	/**
	 * Check whether a file path is writable. That is the 
	 * path must be a writable file or directory, must 
	 * exist and it must be writable for the current user
	 * account.
	 * 
	 * @param path Item to be tested
	 * @return true if writable; false otherwise.
	 * 
	 *	
	 *
	 */
	public static boolean isWritable(File path) {
		boolean retValue = false;
		
		FileWriter writer = null;
		
		try {
			if(path != null && path.exists() && path.canWrite()) {
				// Append mode matters here. FileWriter(path) without it would truncate the file
				// being tested. Opening the file tests write access beyond canWrite(), and a
				// failure is caught below and returns false. Directories are judged by canWrite()
				// alone.
				if(path.isFile()) writer = new FileWriter(path, true);
		
				retValue = true;
			}
		}
		catch(Exception e) {
			Log.exception(e);
		}
		finally {
			// The writer needs to be closed if possible
			if(writer != null) {
				try {
					writer.close();
				}
				catch(IOException e) {
					Log.exception(e);
				}
			}
		}
		
		return retValue;
	}
	
	/**
	 * Tests the file to see if it exists with the exact expected case. If not, 
	 * it will return false. False will also be returned if the file does not exist 
	 * or parameters are invalid. Otherwise, this will return true.
	 * 
	 * @param file File or folder path object
	 * @return true if the path exists and exists with the case-sensitivy expected. 
	 * 		false otherwise.
	 * 
	 *	
	 *
	 */
	public static boolean existsCaseSensitive(File file) {
		boolean retValue = false;
		
		try {
			if(file != null && file.exists()) {
				// Any difference between the given path and its canonical form gives false, not
				// only case: a relative path, "." or ".." segments, or a symbolic link. Example:
				// "/Data/x" for a folder actually named "/data" returns false.
				if(file.getCanonicalPath().equals(file.getPath())) {
					retValue = true;
				}
			}
		}
		catch(IOException e) {
			Log.exception(e);
		}
		
		return retValue;
	}	
	
	/**
	 * Return a file extension for the specified file path.
	 * @param file File path to be tested
	 * @return The extension of the specified file. The 
	 * 		empty string may be returned if the input is
	 * 		invalid, if there is no extension or if there
	 * 		is some other error. It is not possible to 
	 * 		distinguish the other conditions. That is
	 * 		the intended behavior. No extension means 
	 * 		no extension.
	 * 
	 * A file extension is the part of the file name after
	 * the last period. It does not include the period. For
	 * example:
	 * 		MyFile.txt -> txt
	 * 		MyLog.06052008.log -> log
	 * 		MyConfig -> "" -- Empty string
	 * 		MySpreadSheet.xls.BAK -> BAK
	 * 
	 */
	public static String getFileExtension(File file) {
		String retValue = "";
		
		Log.beginLibTrace(file);
		
		try {
			if(file != null) {
				String name = file.getName();
				
				if(!Util.isEmpty(name)) {
					int pos = name.lastIndexOf(".");
					
					// A trailing period counts as no extension. "archive." gives "", while
					// ".profile" gives "profile".
					if(pos > -1 && pos + 1 < name.length()) {
						retValue = name.substring(pos + 1);
					}
				}
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	// Synonym
	public static String getFileExtension(String file) {
		return getFileExtension(new File(file));
	}
	
	/**
	 * Extract the base file name of a file. The base name is
	 * the file name with the extension removed.
	 * 
	 * @param file File path to be tested
	 * @return The base name of the specified file. The empty
	 * 		string may be returned if the input is invalid
	 * 		or if there is an error. Unusual situations like
	 * 		no filename or a null path argument cannot be 
	 * 		distinguished. That is the intended behavior.
	 * 
	 * A file base name is the file name minus the file
	 * extension. The file extension is the part of the file
	 * name after the last period, including the period.
	 * For example:
	 * 
	 * 		Old File.ext -> Old File
	 * 		BadFile.FILM.doc -> BadFile.FILM
	 * 		Corrupt -> Corrupt
	 * 		.Bad -> \0 (empty string)
	 * 		.BadFile.FILM.doc -> .BadFile.FILM
	 * 		C:\Bad File.FILM.doc -> Bad File.FILM
	 * 
	 * 		Input = null -> "" (empty string)
	 * 
	 *
	 */
	public static String getBaseFileName(File file) {
		String retValue = "";
		
		Log.beginLibTrace(file);
		
		try {
			if(file != null) {
				String name = file.getName();
				
				if(!Util.isEmpty(name)) {
					int pos = name.lastIndexOf(".");
					
					if(pos == -1) {
						// No extension
						retValue = name;
					}
					else {
						// This cuts at the last period even when it sits at index 0, so ".profile"
						// gives "" and "name." gives "name".
						retValue = name.substring(0, pos);
					}
				}
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	/**
	 * String version of getBaseFileName()
	 */
	public static String getBaseFileName(String file) {
		return getBaseFileName(new File(file));
	}
	
	
	/**
	 * Creates a new file with a unique, non-conflicting name 
	 * based on template character sequences.
	 * 
	 * @param folderPath Path of the folder in which the new 
	 * 		filename will be created.
	 * @param baseName The core of the new filename that may 
	 * 		include tokens. If extension is null, this argument may 
	 * 		include a file extension after the final period.
	 * 		If the template is in the wrong format, it will
	 * 		not break anything as no substitutions will be 
	 * 		made.
	 * @param extension File extension to be used. If null, 
	 * 		the base name may include an extension 
	 * 		as the portion after the final period character.
	 * @param tr  The tokens may be any token recognized by 
	 * 		the BaseTokenReplacer class. These tokens will 
	 * 		be used because they provide consistency across 
	 * 		rule suite components. If tr is null, no substitutions
	 * 		will be made.
	 * 
	 * @return On success, a newly created file with a unique path in 
	 * 		folder folderPath is return. The name is the base name
	 * 		followed by "-" and the first free sequence number, then
	 * 		the extension.
	 *      
	 * CAUTION: Because the method automatically adds numbers until the 
	 * file name is unique, in the case of very long file names that 
	 * replacement might push the final filename above the limit. Handling
	 * that is the responsibility of the caller.
	 *
	 */
	public static File createUniqueFile(File folderPath, String baseName, String extension, BaseTokenReplacer tr) throws Exception {
		File retValue = null;

		Log.beginLibTrace("Folder: " + folderPath + ", BaseTemplate: " + baseName + ", Extension: " + extension);
		
		try {
			Util.check(folderPath, "Folder Path");
			Util.check(baseName, "Base Name Template");
			
			if(!Paths.isWritableDir(folderPath)) {
				throw new RuleError("Folder is not an existing, writable folder: " + folderPath);
			}
			
			// Check the extension and make sure that it is not empty and is
			// in the correct format.
			if(extension == null) {
				// The extension is optional in this case. Parse it off the base template.
				extension = getFileExtension(baseName);
				
				// The split happens on the template before token substitution, so periods produced
				// by tokens cannot move it. Example: "report.txt" becomes base "report" and
				// extension ".txt".
				if(!extension.isEmpty()) {
					baseName = baseName.substring(0, baseName.lastIndexOf("."));
					extension = "." + extension;
				}
			}
			else {
				if(extension.startsWith(".")) {
					if(baseName.endsWith(".")) {
						// Avoid a doubled period
						extension = extension.substring(1);
					}
				}
				else {
					// The extension has to start with period somewhere
					if(!extension.isEmpty() && !baseName.endsWith(".")) extension = "." + extension;
				}
			}
			
			// Token substitution
			if(tr != null) {
				baseName = tr.replaceTokens(baseName);
				extension = tr.replaceTokens(extension);
			}
			
			// Padding comes after substitution, so it applies to the final length. Example: "ab"
			// becomes "ab_" and "" becomes "___", giving "ab_-1.txt".
			if(baseName.length() < 3) {
				// Pad very short base names out to at least 3 characters with "_"
				baseName += "___".substring(baseName.length());
			}
			
			// Number until unique
			retValue = createUniqueNumberedFile(baseName, extension, folderPath);
		}
		finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	

	/**
	 * Helper method that creates a new unique file path.
	 * 
	 * @param baseName Base name for the file
	 * @param extension File extension to be used (with period)
	 * @param folderPath Folder in which the file must be created. This 
	 * 		may not be null and it must be a valid, writable folder.
	 * 
	 * @return New file object pointing to an already-created file with 
	 * 		a unique file name.
	 * 
	 * @throws IOException Underlying errors
	 * @throws RuleError Errors from specification
	 *
	 */
	public static File createUniqueNumberedFile(String baseName, String extension, 
		File folderPath)  throws IOException, RuleError {

		File retValue = null;
		
		Log.beginLibTrace();

		try {
			Util.check(baseName, "Basename must be specified");
			Util.check(folderPath, "Folder must be specified");
			Util.check(isWritableDir(folderPath), "Folder must be an existing, writable folder");
			
			// Try increasing sequence numbers until a file can be newly created.
			int fileNum = 0;
			
			// The loop has no upper bound and stops only when a file is created or an exception
			// escapes. Numbering starts at 1 and a suffix is always added: base "report" with
			// ".txt" gives "report-1.txt" even when "report.txt" is free, then "report-2.txt" and
			// so on.
			while(true) {
				fileNum++;
				String suffix = String.valueOf(fileNum);

				// The extension is appended exactly as given, so it must already carry its leading
				// period.
				retValue = new File(folderPath, baseName + "-" + suffix + extension);
			
				// createNewFile() checks and creates in one atomic step, so two callers racing for
				// one name cannot both get it; the loser moves on to the next number. An
				// IOException here, such as a permission failure, ends the loop by propagating.
				if(retValue.createNewFile()) {
					// A new unique path was selected. Continue.
					break;
				}
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}

	
	/**
	 * Creates a new file with a unique, non-conflicting name 
	 * based on the name of the file passed in.
	 * 
	 * @param filePath Path on which new file name is to be 
	 * 		based.
	 *
	 * @param tr The tokens may be any token recognized by 
	 * 		the BaseTokenReplacer class. These tokens will 
	 * 		be used because they provide consistency across 
	 * 		rule suite components. If tr is null, no substitutions
	 * 		will be made.
	 * 
	 * 
	 * @return On success, a newly created file with a unique path in 
	 * 		the same folder folder as filePath is return. 
	 * 
	 * This method calls the companion method createUniqueFile(). 
	 * Read the details associated with the companion method.
	 * 
	 *
	 */
	public static File createUniqueFile(File filePath, BaseTokenReplacer tr) throws Exception {
		// getFileExtension() returns the extension without its period and never null, so
		// createUniqueFile() takes the branch that adds the period. Example: "/logs/run.log" gives
		// folder "/logs", base "run" and extension "log", which leads to "/logs/run-1.log".
		// getParentFile() is null for a bare file name.
		File folderPath = filePath.getParentFile();
		String baseName = getBaseFileName(filePath);
		String extension = getFileExtension(filePath);
		
		return createUniqueFile(folderPath, baseName, extension, tr);
	}
	
	/**
	 * Renames a file with a unique, non-conflicting name using the tokens
	 * specified.  Appropriate pre-checking based on method arguments occurs.
	 * 
	 * @param fileToRename Path of the file to be renamed.
	 * 
	 * @param folderPath Path of the folder in which the new 
	 * 		filename will be placed. If null, the existing parent
	 * 		folder is obtained from fileToRename.
	 * 
	 * @param baseName The core of the new filename that may 
	 * 		include tokens. If extension is null, this argument may 
	 * 		include a file extension after the final period.
	 * 		This value may be null. In that case, the base name
	 * 		is obtained from the name of fileToRename.
	 *  
	 * @param extension File extension to be used. If null, 
	 * 		the file extension is obtained from fileToRename
	 * 
	 * @param tr  The tokens may be any token recognized by 
	 * 		the BaseTokenReplacer class. These tokens will 
	 * 		be used because they provide consistency across 
	 * 		rule suite components. If tr is null, no substitutions
	 * 		will be made.
	 * 
	 * This method is designed to be very flexible and provide 
	 * the capability of easily renaming files. 
	 *      
	 *
	 */
	public static void renameFileUniquely(File fileToRename, File folderPath, 
			String baseName, String extension, BaseTokenReplacer tr) throws Exception {
		
		Log.beginLibTrace();
		
		try {
			Util.check(fileToRename, "File to rename");
			Util.check(fileToRename.exists(), "File to rename does not exist: " + fileToRename);
			
			// The default is taken before the writability check, so the inherited folder is
			// checked as well.
			if(folderPath == null) {
				// Default to the existing folder path
				folderPath = fileToRename.getParentFile();
			}
			
			Util.check(Paths.isWritableFolder(folderPath), "Folder path must be an existing, writable folder: " + folderPath);
			
			if(baseName == null) {
				baseName = Paths.getBaseFileName(fileToRename);
			}
			
			if(extension == null) {
				// As with the base name, the extension comes back without its period, and
				// createUniqueFile() adds one.
				extension = Paths.getFileExtension(fileToRename);
			}
			
			File newFilename = Paths.createUniqueFile(folderPath, baseName, extension, tr);

			// createUniqueFile() reserves the name by creating the file; remove it
			// so that the rename target is free.
			newFilename.delete();
			
			if(!fileToRename.renameTo(newFilename)) {
				throw new RuleError("Rename failed");
			}
		}
		finally {
			Log.endLibTrace();
		}		
	}
	
	/**
	 * Same as renameFileUniquely, but with all optional arguments
	 * left to their defaults.
	 *
	 *
	 */
	public static void renameFileUniquely(File fileToRename) throws Exception {
		renameFileUniquely(fileToRename, null, null, null, null);
	}
	
	/**
	 * Get the current working folder for the process. 
	 * 
	 * @return The current working directory. This is the
	 * 		value of the user.dir system property converted
	 * 		to a File object.
	 *
	 */
	public static File getCurrentWorkingDirectory() {
		// This reads the same property that setCurrentWorkingDirectory() writes, so after that
		// call it returns the canonical path stored there.
		return new File(System.getProperty("user.dir"));
	}
	
	
	/**
	 * Set the current working directory for this process 
	 * 
	 * 
	 * @param dir New default folder. If the folder does 
	 * 		not exist or is not a directory, a 
	 * 		RuleError is thrown.
	 * 
	 * @throws IOException Underlying errors
	 * @throws RuleError Errors from specification or
	 * 			Java system changes
	 *
	 */
	public static void setCurrentWorkingDirectory(File dir) throws IOException, RuleError {
		// A null dir throws NullPointerException here, not RuleError.
		if(!dir.exists()) {
			throw new RuleError("Path does not exist: " + dir);
		}
		
		if (!dir.isDirectory()) {
			throw new RuleError("Path is not a directory: " + dir);
		}


        // Switch out the system default folder path
		System.setProperty("user.dir", dir.getCanonicalPath());
	}
	
	
	// Matches any character not allowed in a file name
	static public String invalidFilenameCharsRegex = "(?i)[^a-z0-9 \\-`~!@#$%^&()_+=\\[{\\]};',.]";
	
	/**
	 * Given a string, check and sanitize it according to
	 * the rules for an allowable filename.
	 * 
	 * @param filename The filename (without the path) to be 
	 * 		sanitized. If it is null, the empty string is 
	 * 		returned. 
	 * 
	 * @return The sanitized string with invalid characters
	 * 		replaced by underscores.
	 */
	public static String sanitizeFilename(String filename) {
		String retValue = filename;

		// Empty = Okay!
		if(retValue == null) retValue = "";
		
		// A null input returns "" and an empty one is returned as is.
		if(!Util.isEmpty(filename)) {
			// The pattern is a negated class under (?i). Any character outside ASCII letters,
			// digits and the listed punctuation becomes "_", including path separators, colons,
			// double quotes, "*", "?" and non-ASCII letters. Each character is replaced on its
			// own, so the length is kept. Example: "a/b:c?.txt" gives "a_b_c_.txt".
			retValue = filename.replaceAll(invalidFilenameCharsRegex, "_");
			
			if(!retValue.equals(filename)) {
				Log.debug("Filename sanitized: " + filename + " -> " + retValue);
			}
		}
		
		return retValue;
	}
	
	/**
	 * Properly sanitizes a file path.
	 * 
	 * @param path The path object to be sanitized. Null
	 * 		returns an empty path.
	 * 
	 * @return The sanitized path with invalid characters 
	 * 		in each name element replaced by underscores.
	 * 
	 * Java thinks of the path and the file name as 
	 * different things. This method sanitizes the parent
	 * path recursively and cleans up the filename accordingly.
	 */
	public static File sanitizePath(File path) {
		File retValue = path;
		if(retValue == null) retValue = new File("");
		
		if(!Util.isEmpty(path)) {
			// Separators never reach sanitizeFilename(). Each level cleans only its own name and
			// rebuilds the path with File, so "/tmp/a?b/c*.txt" becomes "/tmp/a_b/c_.txt". The
			// recursion goes through the String overload and ends at a root or a bare name, where
			// getParent() is null.
			String parent = path.getParent();
			
			// Recursive sanitization
			if(!Util.isEmpty(parent)) parent = sanitizePath(parent);
			
			String child = path.getName();
			
			if(!Util.isEmpty(child)) child = sanitizeFilename(child);
			
			// Recreate the path
			if(!Util.isEmpty(parent)) {
				if(!Util.isEmpty(child)) {
					retValue = new File(parent, child);
				}
				else {
					retValue = new File(parent);
				}
			}
			else {
				if(!Util.isEmpty(child)) {
					retValue = new File(child);
				}
				else {
					// NOTE: Since parent and child were sanitized, then even if
					// both are empty, the original must have been empty
					retValue = path;
				}
			}
			
			if(!retValue.equals(path)) {
				Log.debug("Path sanitized: " + path + " -> " + retValue);
			}
		}
		
		return retValue;
	}
	
	/**
	 * String version of sanitizePath()
	 */
	public static String sanitizePath(String path) {
		return sanitizePath(new File(path)).getPath();
	}
	
	
	
	/**
	 * Return a boolean flag indicating whether file path is valid. 
	 * A valid path is one whose canonical path can be determined.
	 * 
	 * @param filePath File path to be tested.
	 * @return Boolean flag. True if the file path is valid. False otherwise.
	 *
	 */
	public static boolean isValidFilePath(String filePath) {
		boolean retValue = false;
		
		File test = new File(filePath);
		
		try {
			// Only an IOException from canonicalization makes this false, and the file need not
			// exist. A null filePath throws NullPointerException from the File constructor,
			// outside the try.
			test.getCanonicalPath();
			retValue = true;
		}
		catch(IOException e) {
			retValue = false;
		}
		
		return retValue;
	}


	
	/**
	 * 
	 * @return The temporary folder. It may be null
	 * 
	 */
	public static File getTempFolder() {
		File retValue = null;
		
		String path = System.getProperty("java.io.tmpdir");
		
		if(!Util.isEmpty(path)) {
			retValue = new File(path);
		}

		return retValue;
	}




	/**
	 * Hidden constructor to prevent instantiation.
	 */
	protected Paths() {
		// Prevent instantiation.
	}

	/**
	 * The result is "" for a missing path. Otherwise it lists the rights held, in
	 * read/write/execute order, e.g. "read/execute".
	 */
	private static String getFilePermissionString(File path) {
		StringBuilder sb = new StringBuilder();
		
		// Just a convenience to make sure that this is getting run correctly
		if(path.exists()) {
			if(path.canRead()) sb.append("read");
			if(path.canWrite()) {
				if(sb.length() > 0) sb.append("/");
				sb.append("write");
			}
			
			// Execute permission is listed last
			if(path.canExecute()) {
				if(sb.length() > 0) sb.append("/");
				sb.append("execute");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Helper method to determine the type of file. This 
	 * method is specifically intended to make the logs 
	 * with debugging on a little bit easier to interpret.
	 */
	private static String getFileTypeString(File path) {
		// A path that exists but is neither a directory nor a plain file keeps the default text.
		String retValue = "unknown type/non-existent file";
		
		if(path != null && path.exists()) {
			if(path.isDirectory()) {
				retValue = "folder";
			}
			else if(path.isFile()) {
				retValue = "plain file";
			}
		}
		
		return retValue;
	}
}
