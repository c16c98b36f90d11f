package com.ixtenor.techserv.tsutil;

import com.ixtenor.control.UserData;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.scripting.ScriptUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

/**
 * Static path helpers. The int flags combine with | and are tested with &, for example READ | FILE
 * = 5.
 */
public class Paths {

	/**
	 * Bitwise flag indicating file- or directory-object use is not of interest.
	 */
	public static final int   EXISTS         = 0;

	/**
	 * Bitwise flag indicating file-object use is of interest.
	 */
	public static final int   FILE           = 1;

	/**
	 * Bitwise flag indicating directory- or folder-object use is of interest.
	 */
	public static final int   FOLDER         = 2;

	/**
	 * Bitwise flag indicating directory-object use is of interest.
	 */
	public static final int   DIRECTORY      = 2;

	/**
	 * Bitwise flag indicating read-access is needed.
	 */
	public static final int   READ           = 4;

	/**
	 * Bitwise flag indicating write-access is needed.
	 */
	public static final int   WRITE          = 8;

	/**
	 * Bitwise flag indicating READ + FILE rights (1 + 4).
	 */
	public static final int   READABLE_FILE  = READ | FILE;

	/**
	 * Bitwise flag indicating WRITE + FILE rights (1 + 8).
	 */
	public static final int   WRITABLE_FILE  = WRITE | FILE;

	/**
	 * Bitwise flag indicating READ + DIRECTORY rights (2 + 4).
	 */
	public static final int   READABLE_FOLDER= READ | FOLDER;

	/**
	 * Bitwise flag indicating WRITE + DIRECTORY rights (2 + 8).
	 */
	public static final int   WRITABLE_FOLDER= WRITE | FOLDER;


	/**
	 * The name of the default folder for finding configuration resources.
	 */
	public static final String configFolderName = "config";

	/**
	 * The name of the default folder for finding lib scripts.
	 */
	public static final String libFolderName = "lib";


	/**
	 * Returns the canonical data root folder, or null when none is configured. ud is required.
	 */
	public static File dataRootFolder(final UserData ud) throws Exception {
		File retValue = null;

		Util.check(ud, "User Data");
		final String rootFolder = DarUtil.getCustomRootFolder(ud);

		if (!Util.isEmpty(rootFolder)) {
			retValue = new File(rootFolder).getCanonicalFile();
		}

		return retValue;
	}

	public static File dataRootFolder() throws Exception {
		return dataRootFolder(Util.getUserData());
	}


	/**
	 * Returns the canonical log folder, or null when none is configured. ud is required.
	 */
	public static File logsFolder(final UserData ud) throws Exception {
		File retValue = null;

		Util.check(ud, "User Data");
		final String logFolder = DarUtil.getLogFolder(ud);

		if (!Util.isEmpty(logFolder)) {
			retValue = new File(logFolder).getCanonicalFile();
		}

		return retValue;
	}

	public static File logsFolder() throws Exception {
		return logsFolder(Util.getUserData());
	}


	public static File defaultConfigFolder(final UserData ud) throws Exception {
		File retValue = null;

		// Unlike dataRootFolder, a null UserData gives null here instead of failing a check.
		if (ud != null) {
			final File rootFolder = dataRootFolder(ud);

			if (rootFolder != null) {
				retValue = new File(rootFolder, configFolderName).getCanonicalFile();
			}
		}

		return retValue;
	}

	public static File defaultConfigFolder() throws Exception {
		return defaultConfigFolder(Util.getUserData());
	}


	public static boolean configFolderOverridden() throws Exception {
		boolean retValue = false;

		// This is also true when no default folder can be derived but a config folder is set.
		if ((configFolder() != null) && (!configFolder().equals(defaultConfigFolder()))) {
			retValue = true;
		}

		return retValue;
	}


	public static File configFolder() {
		return Util.getConfigFolder();
	}


	public static void overrideConfigFolder(final File newConfigFolder) throws Exception {
		Util.check(newConfigFolder, "New Config Folder");

		final File currConfigFolder = configFolder();

		// The stored folder is canonical, while newConfigFolder is compared as given.
		if ((currConfigFolder == null) || (!currConfigFolder.equals(newConfigFolder))) {
			Util.check(isReadableFolder(newConfigFolder), "Config Folder must be an existing, readable folder");
			Util.getRuleContext().setConfigFolder(newConfigFolder.getCanonicalFile());
			Log.forcedTrace(Util.getCurrentMethod(), "*** DEFAULT CONFIG FOLDER LOCATION OVERRIDDEN TO: " + newConfigFolder);
		}
	}


	/**
	 * @return ScriptsFolder directory path
	 */
	public static File scriptsFolder(final UserData ud) throws Exception {
		// The result is canonical, or null when no script folder is configured.
		File retValue = null;

		Log.beginLibTrace();
		try {
			Util.check(ud, "User Data");
			final String scriptsFolder = ScriptUtil.getScriptFolder(ud, "");

			if (!Util.isEmpty(scriptsFolder)) {
				retValue = new File(scriptsFolder).getCanonicalFile();
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	public static File scriptsFolder() throws Exception {
		return scriptsFolder(Util.getUserData());
	}


	/**
	 * @return LibFolder directory path
	 */
	public static File libFolder(final UserData ud) throws Exception {
		// When no scripts folder is configured the parent is null, and File then gives the
		// relative path "lib".
		return new File(scriptsFolder(ud), libFolderName);
	}

	public static File libFolder() throws Exception {
		return libFolder(Util.getUserData());
	}


	/**
	 * Returns true if the test path is a directory (as opposed to a plain, or "regular", file).
	 */
	public static boolean isDirectory(final File path) {

		if ((path != null) && (path.isDirectory())) {
			return true;
		}

		return false;
	}


	/**
	 * Alias for isDirectory() merely for stylistic preference.
	 */
	public static boolean isFolder(final File path) {
		return isDirectory(path);
	}


	/**
	 * Returns true if this path is a regular file that can be read.
	 */
	public static boolean isReadableFile(final File path) {

		if ((path != null) && (path.isFile()) && (path.canRead())) {
			return true;
		}

		return false;
	}


	/**
	 * Returns true if this path is a regular file that can be written to.
	 */
	public static boolean isWritableFile(final File path) {

		if ((path != null) && (path.isFile()) && (path.canWrite())) {
			return true;
		}

		return false;
	}


	/**
	 * Returns true if this path is a directory (AKA folder) that can be read.
	 */
	public static boolean isReadableDir(final File path) {

		if ((path != null) && (path.isDirectory()) && (path.canRead())) {
			return true;
		}

		return false;
	}

	public static boolean isReadableFolder(final File path) {
		return isReadableDir(path);
	}


	/**
	 * Returns true if this path is a directory (AKA folder) that can be written to.
	 */
	public static boolean isWritableDir(final File path) {

		if ((path != null) && (path.isDirectory()) && (path.canWrite())) {
			return true;
		}

		return false;
	}

	public static boolean isWritableFolder(final File path) {
		return isWritableDir(path);
	}



	/**
	 * If the target file is relative, as opposed to absolute, this method attempts to
	 * resolve it relative to the parent. Paths inside the default config folder are
	 * redirected to the overridden config folder, if there is one.
	 *
	 * @param target - The file object to resolve.
	 * @param relativeParent - The parent to resolve it relative to.
	 * @return The (possibly) resolved File
	 */
	public static File resolvePath(final File target, final File relativeParent) throws Exception {

		File retValue = target;

		Log.beginLibTrace("Target: " + target + ", Parent: " + relativeParent);
		try {
			Util.check(target, "Target file");
			Util.check(relativeParent, "Relative Parent");

			if (target.isAbsolute()) {
				Log.debug("Path is already absolute; No need to resolve");
			}
			else {
				// Only the parent folder is canonicalized and the file name is kept as given, so
				// the target need not exist. Example: "sub/a.txt" against "/data" gives
				// "/data/sub/a.txt".
				File parent = target.getParentFile();
				if (parent != null) {
					parent = new File(relativeParent, parent.toString()).getCanonicalFile();
				}
				else {
					parent = relativeParent.getCanonicalFile();
				}
				retValue = new File(parent, target.getName());
			}

			// Handle potential overriding of the config directory

			final String path = retValue.getPath();
			// This runs after resolution, so absolute targets are redirected as well as relative
			// ones.
			if (defaultConfigFolder() != null) {
				final String defPath = defaultConfigFolder().getPath();

				if (((path.equals(defPath) || path.startsWith(defPath + File.separator)) && configFolderOverridden())) {
					Log.debug("Replacing config path with overridden path");
					// The part after the default config path is moved under the override folder.
					// Example: with default "/data/config" and override "/alt/cfg",
					// "/data/config/a/x.xml" becomes "/alt/cfg/a/x.xml".
					retValue = new File(configFolder(), path.substring(defPath.length())).getCanonicalFile();
				}
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}


	/**
	 * If the target file is relative, as opposed to absolute, this method attempts to
	 * resolve it relative to the data root folder.
	 *
	 * @param target - The file object to resolve.
	 * @return The (possibly) resolved File
	 */
	public static File resolvePathToDataRoot(final File target) throws Exception {
		return resolvePath(target, dataRootFolder());
	}



	/**
	 * renameTo only returns a boolean, so a false result is turned into a RuleError. The
	 * destination is not checked beforehand.
	 */
	public static void renameFile(final File srcPath, final File destPath) throws RuleError {
		Log.beginLibTrace();
		try {
			Util.check(srcPath, "File to be renamed");
			Util.check(srcPath.exists(), "File to be renamed does not exist");
			Util.check(destPath, "New file name");

			if (!srcPath.renameTo(destPath)) {
				throw new RuleError("File rename failed");
			}
		}
		finally {
			Log.endLibTrace();
		}
	}


	/**
	 * Example: READABLE_FILE (5) gives "file with read access", FILE | READ | WRITE gives "file
	 * with read/write access", and 0 gives "none". If both type bits are set, "file" wins.
	 */
	public static String decodeAttributeFlags(final int attributeFlags) {

		String retValue = "none";

		final StringBuilder sb = new StringBuilder();

		if ((attributeFlags & FILE) != 0) {
			if (sb.length() > 0) {
				sb.append(" ");
			}

			sb.append("file");
		}
		else if ((attributeFlags & FOLDER) != 0) {
			if (sb.length() > 0) {
				sb.append(" ");
			}

			sb.append("folder");
		}

		if (((attributeFlags & READ) != 0) || ((attributeFlags & WRITE) != 0)) {
			if (sb.length() > 0) {
				sb.append(" with ");
			}

			if ((attributeFlags & READ) != 0) {
				sb.append("read");
			}
			if ((attributeFlags & WRITE) != 0) {
				if ((attributeFlags & READ) != 0) {
					sb.append("/");
				}

				sb.append("write");
			}

			sb.append(" access");
		}

		if (sb.length() > 0) {
			retValue = sb.toString();
		}

		return retValue;
	}




	public static PathStatus checkAttributes(final File path, final int attributeFlags) throws RuleError {
		Util.check(path, "Path must be set.");

		// FILE and FOLDER exclude each other. DIRECTORY shares FOLDER's bit, so it is rejected
		// together with FILE too.
		if (((attributeFlags & FILE) != 0) && ((attributeFlags & FOLDER) != 0)) {
			throw new RuleError("A file cannot be both a regular file and a folder. Fix the flags.");
		}

		Log.debug("Path: " + path);

		String msg;
		// A missing path is reported through the returned status, not by throwing.
		PathStatus retValue = new PathStatus(path, attributeFlags);

		if (!path.exists()) {
			retValue.setErrorMessage("Path does not exist.");
		} else {
			Log.debug("The path exists");
			retValue.setExists(true);

			// Both types of tests are performed, regardless of whether the test path is in the correct case or not
			// This will allow us to configure a suitable error message if it exists, but with a different case

			final String trueType = getFileTypeString(path);

			if (Log.logDebug()) {

				final String access = getFilePermissionString(path);
				final String user = System.getProperty("user.name");

				msg = "Path: " + path + " = " + trueType + "; User \"" + user + "\" rights: " + access + "]";
				Log.debug(msg);
			}

			boolean typesMatch = true;
			String mismatchedCaseNote = null;

			final StringBuilder missingRights = new StringBuilder();

			// Only the first failing test is recorded: a wrong type hides missing rights, and
			// missing read hides missing write.
			if (((attributeFlags & FILE) != 0) && (!path.isFile())) {
				Log.debug("Not a plain file: " + path);
				typesMatch = false;
			}
			else if (((attributeFlags & FOLDER) != 0) && (!path.isDirectory())) {
				Log.debug("Not a folder: " + path);
				typesMatch = false;
			}
			else if (((attributeFlags & READ) != 0) && (!isReadable(path))) {
				Log.debug("Not readable: " + path);
				missingRights.append("read");
			}
			else if (((attributeFlags & WRITE) != 0) && (!isWritable(path))) {
				Log.debug("Not writable: " + path);

				if (missingRights.length() > 0) {
					missingRights.append("/");
				}

				missingRights.append("write");
			}
			else {
				retValue.setAttributesMatch(true);
			}

			// The case check runs even when the attributes match, so a matching path can still
			// come back with an error message about case.
			if (path.isAbsolute()) {
				if (!existsCaseSensitive(path)) {
					Log.debug("Exists, but with different case: " + path + " (Existing path: " + path + ")");
					mismatchedCaseNote = "The path exists but not with the exact same case. Existing path: \""
						+ getCanonicalPath(path) + "\""
					;
					retValue.setExistsCaseSensitive(false);
				} else {
					retValue.setExistsCaseSensitive(true);
				}
			}
			else {
				Log.debug("Path is not absolute so case sensitivity check cannot be performed");
			}


			// Now that the tack-on messages, if relevant, have been configured, a meaningful error message can be constructed.

			final StringBuilder sb = new StringBuilder();

			if (retValue.attributesMatch()) {
				Log.debug("Tested attributes match.");
			} else {

				if (!typesMatch) {
					sb.append("The path exists but is a " + trueType + ".");
				}
				else {
					sb.append("A " + trueType + " with that path exists, but the application does not have " + missingRights + " access.");
				}
			}

			if (mismatchedCaseNote != null) {
				if (sb.length() > 0) {
					sb.append(" (").append(mismatchedCaseNote).append(")");
				}
				else {
					sb.append(mismatchedCaseNote);
				}
			}


			if (sb.length() > 0) {
				retValue.setErrorMessage(sb.toString());
			}

		}

		return retValue;
	}


	/**
	 * Returns null if the canonical path cannot be computed. The failure is only logged.
	 */
	private static String getCanonicalPath(final File path) {
		String retValue = null;

		try {
			if (path != null) {
				retValue = path.getCanonicalPath();
			}
		}
		catch (IOException e) {
			Log.exception(e);
		}

		return retValue;
	}


	/**
	 * Outside of java.io.FileReader, it is easy to discern if a directory is readable, but
	 * not so easy with a plain file. Much simpler is a file.canRead() check, then an attempt to
	 * create a FileReader.
	 */
	public static boolean isReadable(final File path) {
		boolean retValue = false;

		FileReader reader = null;

		try {
			if ((path != null) && (path.exists()) && (path.canRead())) {
				if (path.isFile()) {
					// Opening a reader catches files that canRead() reports as readable but that
					// still cannot be opened. Folders are judged by canRead() alone.
					reader = new FileReader(path);
				}

				retValue = true;
			}
		}
		catch (Exception e) {
			Log.exception(e);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			}
			catch (IOException e) {
				Log.exception(e);
			}
		}

		return retValue;
	}


	/**
	 * Returns true if the path exists and can be written to. For a plain file, an attempt is also
	 * made to open a FileWriter that appends to the file.
	 */
	public static boolean isWritable(final File path) {
		boolean retValue = false;

		FileWriter writer = null;

		try {
			if ((path != null) && (path.exists()) && (path.canWrite())) {
				if (path.isFile()) {
					// Append mode opens the file without truncating it, so this probe leaves the
					// contents intact. Without true, checking a file for write access would empty
					// it.
					writer = new FileWriter(path, true);
				}

				retValue = true;
			}
		}
		catch (Exception e) {
			Log.exception(e);
		}
		finally {
			try {
				if (writer != null) {
					writer.close();
				}
			}
			catch (IOException e) {
				Log.exception(e);
			}
		}

		return retValue;
	}


	/**
	 * Evaluates whether a file path exists, and if it exists, if the canonical path and path have the same case.
	 * On Windows only existence is checked.
	 */
	public static boolean existsCaseSensitive(final File file) {
		boolean retValue = false;

		try {
			// Outside Windows, only the case of the name is compared with the canonical name; a ".."
			// segment or a symbolic link makes no difference.
			if ((file != null) && (file.exists())) {
				String name = file.getCanonicalFile().getName();
				retValue = Util.isWindows() || name.equals(file.getName()) || !name.equalsIgnoreCase(file.getName());
			}
		}
		catch (IOException e) {
			Log.exception(e);
		}

		return retValue;
	}



	/**
	 * Returns the extension of a file name.
	 *
	 * @param file - The file whose extension is returned.
	 * @return The file extension, not including the "." character, or an empty string if there is none.
	 */
	public static String getFileExtension(final File file) {
		String retValue = "";

		Log.beginLibTrace(file);
		try {
			if (file != null) {
				final String name = file.getName();

				if (!Util.isEmpty(name)) {
					// Examples: "a.tar.gz" gives "gz", "name." gives "", and ".profile" gives
					// "profile".
					final int pos = name.lastIndexOf(".");

					if (pos > -1) {
						if (pos + 1 < name.length()) {
							retValue = name.substring(pos + 1);
						}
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
	 * Returns the extension of the file name in the given path string.
	 *
	 * @param file - The path of the file whose extension is returned.
	 * @return The file extension, not including the "." character, or an empty string if there is none.
	 */
	public static String getFileExtension(final String file) {
		return Paths.getFileExtension(new File(file));
	}



	/**
	 * Strips the filename extension's "." character and all characters after it from a file name.
	 *
	 * @param file - If this file has an extension, it is stripped before being returned.
	 * @return The name of the file, without the extension.
	 */
	public static String getBaseFileName(final File file) {
		String retValue = "";

		Log.beginLibTrace(file);
		try {
			if (file != null) {
				final String name = file.getName();

				if (!Util.isEmpty(name)) {
					// Examples: "a.tar.gz" gives "a.tar", and ".profile" gives "".
					final int pos = name.lastIndexOf(".");

					if (pos == -1) {
						retValue = name;
					}
					else {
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
	 * Returns the file name in the given path string, without its extension.
	 *
	 * @param file - The path of the file.
	 * @return The name of the file, without the extension.
	 */
	public static String getBaseFileName(final String file) {
		return Paths.getBaseFileName(new File(file));
	}



	/**
	 * Creates a new, empty file at the given directory, using a given template for the base filename, and automatically numbering it to avoid conflicts.
	 *
	 * Specify a non-null token replacer to replace any tokens found in the basename or extension.
	 * Base names shorter than three characters are padded with underscores.
	 *
	 * Throws a RuleError if a writable folder is not supplied.
	 */
	public static File createUniqueFile(final File folderPath, final String baseName, final String extension, final BaseTokenReplacer tr) throws Exception {

		File retValue = null;

		Log.beginLibTrace("Folder: " + folderPath + ", BaseTemplate: " + baseName + ", Extension: " + extension);
		try {
			Util.check(folderPath, "Folder Path");
			Util.check(baseName, "Base Name Template");

			if (isWritableDir(folderPath)) {
				String ext = extension;

				// This leaves exactly one dot between base name and extension: ".txt" after
				// "name." loses its dot, and "txt" after "name" gains one.
				if (ext == null) {
					ext = getFileExtension(baseName);
				}
				else if (ext.startsWith(".")) {
					if (baseName.endsWith(".")) {
						ext = ext.substring(1);
					}
				}
				else if (!ext.isEmpty() && !baseName.endsWith(".")) {
					ext = "." + ext;
				}

				String basetmp = baseName;

				// Tokens are replaced after the extension is normalized and before padding, so the
				// length check applies to the replaced name.
				if (tr != null) {
					basetmp = tr.replaceTokens(basetmp);
					ext = tr.replaceTokens(ext);
				}

				if (basetmp.length() < 3) {
					// Pads the base name to three characters: "ab" becomes "ab_", and "" becomes
					// "___".
					basetmp = basetmp + "___".substring(basetmp.length());
				}

				retValue = createUniqueNumberedFile(basetmp, ext, folderPath, true);
			}
			else {
				throw new RuleError("Folder is not an existing, writable folder: " + folderPath);
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}


	/**
	 * Creates an empty file which is guaranteed to not already exist in the given folder by appending a
	 * numeric "iteration" value to the basename.
	 *
	 * @param baseName - the desired base filename (without the extension)
	 * @param extension - the desired extension
	 * @param folderPath - the folder in which the file is created
	 */
	public static File createUniqueNumberedFile(final String baseName, final String extension, final File folderPath, final boolean keepBaseNameIfPossible) throws IOException, RuleError {
		File retValue = null;

		Log.beginLibTrace();
		try {
			Util.check(baseName, "Basename must be specified");
			Util.check(folderPath, "Folder must be specified");
			Util.check(isWritableDir(folderPath), "Folder must be an existing, writable folder");

			final FileNameGenerator generator = new FileNameGenerator(folderPath, baseName, extension, keepBaseNameIfPossible);

			retValue = createUniqueNumberedFile(generator);
		}
		finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}



	/**
	 * Creates an empty file from the provided FileNameGenerator, fetching successive generated filenames, until an empty file gets created successfully.
	 */
	public static File createUniqueNumberedFile(final FileNameGenerator generator) throws IOException, RuleError {

		File retValue = null;

		Log.beginLibTrace();
		try {
			Util.check(generator, "File Name Generator");
			Util.check(isWritableDir(generator.getFolderPath()), "Folder must be an existing, writable folder");

			boolean status;

			do {
				retValue = generator.generateNextFile();

				// createNewFile creates the file only if the name is still free and returns false
				// otherwise. A name taken after it was generated simply moves the loop on to the
				// next candidate.
				status = retValue.createNewFile();

			} while (!status);
		}
		finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}


	/**
	 * Allows file parameters to be specified in a single call, and is a slight convenience if one does not maintain baseName, Folder, and Ext in distinct variables.
	 */
	public static File createUniqueFile(final File filePath, final BaseTokenReplacer tr) throws Exception {

		// A bare file name has no parent, so folderPath is null here.
		final File   folderPath = filePath.getParentFile();
		final String baseName = getBaseFileName(filePath);
		final String extension = getFileExtension(filePath);

		return Paths.createUniqueFile(folderPath, baseName, extension, tr);
	}


	/**
	 * Renames a file to a unique filename built from any combination of folderPath, baseName, and extension.
	 * Omitted (null) values are taken from the file being renamed, and where tokens are present, the token replacer should be supplied.
	 */
	public static void renameFileUniquely(final File fileToRename, File folderPath, String baseName, String extension, final BaseTokenReplacer tr) throws Exception {

		Log.beginLibTrace();
		try {
			Util.check(fileToRename, "File to rename");
			Util.check(fileToRename.exists(), "File to rename does not exist: " + fileToRename);

			if (folderPath == null) {
				folderPath = fileToRename.getParentFile();
			}

			Util.check(Paths.isWritableFolder(folderPath), "Folder path must be an existing, writable folder: " + folderPath);

			if (baseName == null) {
				baseName = getBaseFileName(fileToRename);
			}

			if (extension == null) {
				extension = getFileExtension(fileToRename);
			}


			// The extension from getFileExtension has no dot, so createUniqueFile adds one unless
			// the base name ends with ".". Example: "report.txt" is rebuilt from "report" and
			// ".txt".
			final File newFilename = Paths.createUniqueFile(folderPath, baseName, extension, tr);

			// The placeholder file only reserves the name; remove it so the rename can take its place
			newFilename.delete();

			if (!fileToRename.renameTo(newFilename)) {
				throw new RuleError("Rename failed");
			}
		}
		finally {
			Log.endLibTrace();
		}
	}


	/**
	 * Renames a file to a numerically unique filename in its own folder, keeping its base name and extension.
	 */
	public static void renameFileUniquely(final File fileToRename) throws Exception {
		Paths.renameFileUniquely(fileToRename, null, null, null, null);
	}


	/**
	 * Obtains the user.dir location.
	 */
	public static File getCurrentWorkingDirectory() {
		return new File(System.getProperty("user.dir"));
	}


	/**
	 * Sets the user.dir location programmatically. This uses the canonical path of the file.
	 * NOTE: Changing the current working directory mid-test can have unpredictable effects, so only do it if there is
	 * a genuine, clear, valid need to do so.
	 */
	public static void setCurrentWorkingDirectory(final File dir) throws IOException, RuleError {
		if (!dir.exists()) {
			throw new RuleError("Path does not exist: " + dir);
		}

		if (!dir.isDirectory()) {
			throw new RuleError("Path is not a directory: " + dir);
		}

		// The canonical form is stored, and getCurrentWorkingDirectory reads this property back.
		System.setProperty("user.dir", dir.getCanonicalPath());
	}

// Matches any character that is not allowed in a sanitized file name
public static String invalidFilenameCharsRegex = "(?i)[^a-z0-9 \\-`~!@#$%^&()_+=\\[{\\]};',.]";


	/**
	 * Replaces invalid characters in a filename (or folder name), with an underscore.
	 */
	public static String sanitizeFilename(final String filename) {
		String retValue = filename;

		if (retValue == null) {
			retValue = "";
		}

		if (!Util.isEmpty(filename)) {
			// Anything other than ASCII letters, digits, space and the listed punctuation becomes
			// "_". Example: "r:1?.txt" becomes "r_1_.txt". Path separators are replaced too, so
			// pass single names only.
			retValue = filename.replaceAll(invalidFilenameCharsRegex, "_");

			if (!retValue.equals(filename)) {
				Log.debug("Filename sanitized: " + filename + " -> " + retValue);
			}
		}

		return retValue;
	}


	/**
	 * Sanitizes each part of the test path, replacing the invalid characters in the filename (or folder name), with an underscore.
	 */
	public static File sanitizePath(final File path) {
		File retValue = path;

		if (retValue == null) {
			retValue = new File("");
		}

		if (!Util.isEmpty(path)) {
			// Each ancestor is sanitized by recursion while the separators between names are kept.
			// A root such as "/" has an empty name and comes back unchanged.
			String p = path.getParent();

			if (!Util.isEmpty(p)) {
				p = sanitizePath(p);
			}

			String c = path.getName();

			if (!Util.isEmpty(c)) {
				c = sanitizeFilename(c);
			}

			if (!Util.isEmpty(p)) {
				if (!Util.isEmpty(c)) {
					retValue = new File(p, c);
				}
				else {
					retValue = new File(p);
				}
			}
			else {
				if (!Util.isEmpty(c)) {
					retValue = new File(c);
				}
				else {
					retValue = path;
				}
			}

			if (!(retValue.equals(path))) {
				Log.debug("Path sanitized: " + path + " -> " + retValue);
			}
		}

		return retValue;
	}


	/**
	 * Sanitizes each part of the test path, replacing the invalid characters in the filename (or folder name), with an underscore.
	 * The filename need not exist.
	 */
	public static String sanitizePath(final String path) {
		return Paths.sanitizePath(new File(path)).getPath();
	}



	/**
	 * Returns true if a canonical path can be computed for the given file path.
	 */
	public static boolean isValidFilePath(final String filePath) {

		boolean retValue = false;
		// A null filePath makes the File constructor throw NullPointerException instead of
		// returning false.
		final File test = new File(filePath);

		try {
			test.getCanonicalPath();
			retValue = true;
		}
		catch (IOException e) {
			retValue = false;
		}

		return retValue;
	}


	public static File getTempFolder() {
		File retValue = null;

		final String path = System.getProperty("java.io.tmpdir");

		// Returns null when java.io.tmpdir is unset or empty.
		if (!Util.isEmpty(path)) {
			retValue = new File(path);
		}

		return retValue;
	}


	/**
	 * Protected, so only subclasses and the package can create instances.
	 */
	protected Paths() {
	}


	/**
	 * Returns an empty string for a missing path or one with neither right.
	 */
	private static String getFilePermissionString(final File path) {
		final StringBuilder sb = new StringBuilder();

		if (path.exists()) {
			if (path.canRead()) {
				sb.append("read");
			}
			if (path.canWrite()) {
				if (sb.length() > 0) {
					sb.append("/");
				}
				sb.append("write");
			}
		}

		return sb.toString();
	}


	private static String getFileTypeString(final File path) {
		// An existing path that is neither a folder nor a plain file keeps the default label.
		String retValue = "unknown type/non-existent file";

		if (path != null) {
			if (path.exists()) {
				if (path.isDirectory()) {
					retValue = "folder";
				}
				else if (path.isFile()) {
					retValue = "plain file";
				}
			}
		}

		return retValue;
	}


	/**
	 * A helper function to alleviate developers of having to deal with the quirky behavior
	 * of java.io.File's delete() method, in that if deleting a directory that is not empty,
	 * it will simply return false with no explanation. Here a RuleError describing the failure is thrown instead.
	 */
	public static void deleteFile(final File file) throws RuleError {
		String errorMsg = null;

		// A null file throws nothing.
		if (file != null) {
			// Files.delete reports a non-empty folder with DirectoryNotEmptyException. The
			// older branch gets the same message by listing the folder first.
			if (MiscUtil.getJavaMajorVersion() >= 7) {
				try {
					Files.delete(file.toPath());
				}
				catch (NoSuchFileException e) {
					errorMsg = "File does not exist: " + file;
				}
				catch (DirectoryNotEmptyException e) {
					errorMsg = "File is a directory and directory is not empty: " + file;
				}
				catch (Exception e) {
					errorMsg = e.getMessage();
				}
			}
			else {
				if (!file.exists()) {
					errorMsg = "File does not exist: " + file;
				}
				else if (file.isDirectory() && (!Util.isEmpty(file.listFiles()))) {
					errorMsg = "File is a directory and directory is not empty: " + file;
				}
				else if (!(file.delete())) {
					errorMsg = "File deletion failed: " + file;
				}
			}
		}

		// Every failure is turned into a RuleError carrying the message set above.
		if (!Util.isEmpty(errorMsg)) {
			throw new RuleError(errorMsg);
		}

		Log.debug("File deleted successfully: " + file);
	}

}
