package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.ChecksumUtil;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.WildcardFilenameFilter;
import com.ixtenor.techserv.tsutil.installer.InstallScriptError;
import com.ixtenor.techserv.tsutil.installer.InstallerLogFileManager;
import com.ixtenor.techserv.tsutil.installer.InstallerProperties;
import com.ixtenor.techserv.tsutil.installer.InstallerScript;
import com.ixtenor.techserv.tsutil.installer.InstallerTokenReplacer;
import com.ixtenor.techserv.tsutil.installer.InstallerUtil;
import com.ixtenor.techserv.tsutil.installer.RuleInstaller;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DelegateFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;

/**
 * Base class for install-script commands. A command line goes through parseArguments, which ends
 * in setArguments, and execute runs later. The owning script must be set before either, because
 * most helpers go through getScript().
 */
abstract public class InstallerCommand implements Serializable {
   private static final long serialVersionUID = -6728907935016640247L;
   private InstallerScript script;
   private String rawCommandLine;
   private int scriptLineNumber;

   //----------------------------------------------------------------
   // Public methods that subclasses must define
   //----------------------------------------------------------------
   
   abstract public int minArguments();
   abstract public int maxArguments();
   abstract public void execute() throws Exception;
   abstract public String usage();
   abstract public String cmdToken();
   
   //----------------------------------------------------------------
   // Public methods that subclasses can/must override
   //----------------------------------------------------------------

   public void init() throws Exception {
      // does nothing for default implementation
   }

   /**
    * Takes a set of arguments that were extracted from the raw command-line
    * arguments specified in the install script and stores or processes them
    * for later use by the command's execute method. The base implementation
    * only checks the argument count against minArguments and maxArguments.
    * @param args The arguments for the command. Note that this value will 
    * include an empty array or a null value if the user provided no arguments
    * on the command line.
    * @throws Exception This method will throw a variety of exceptions depending
    * on the nature of the error.
    */
   public void setArguments(final String[] args) throws Exception {
      // A null array and an empty array both count as zero arguments.
      final int argCount = (args != null) ? args.length : 0;
      // Subclasses call this first and then index args directly. They rely on this count check to
      // guarantee those indexes exist.
      if (argCount < minArguments()) {
         final String msg = "Missing argument(s) for " + cmdToken() + 
            " command. " + usage();
         throw new InstallScriptError(msg, this);
      } else if (argCount > maxArguments()) {
         final String msg = "Too many argument(s) for " + cmdToken() + 
            " command. " + usage();
         throw new InstallScriptError(msg, this);
      }
   }

   /**
    * Returns a list of file specifications which, if present on the system
    * and readable, indicate that the command can be executed.
    * @return
    * @throws Exception
    */
   public Set<File> getRequiredFiles() throws Exception {
      return Collections.emptySet();
   }
   
   public InstallerScript getScript() {
      return script;
   }
   
   public void setScript(final InstallerScript script) {
      this.script = script;
   }
   
   public File sourceFolder() {
      return getScript().getSourceFolder();
   }
   
   /**
    * Returns true if all the bits of <code>bitsToTest</code> are set in
    * <code>bitSet</code>, otherwise, returns false.
    * @param bitSet the set of bits to test
    * @param bitsToTest the bits to test in the set
    * @return
    */
   public static boolean bitsSet(final int bitSet, final int bitsToTest) {
      // Every bit of bitsToTest must be set: bitsSet(3, 1) and bitsSet(3, 2) are true, bitsSet(1,
      // 3) is false. A zero mask always returns true.
      if ((bitSet & bitsToTest) == bitsToTest) {
         return true;
      } else {
         return false;
      }
   }

   //----------------------------------------------------------------
   // Protected methods
   //----------------------------------------------------------------

   /**
    * Returns a Set of file objects for a single file specification or a list
    * of file specifications, resolved relative to the source folder. If the
    * specifications contain wildcards, they are expanded so that the returned
    * set contains only full paths. Ignored files are removed from the result.
    * @param fileSpecList
    * @return
    * @throws Exception 
    */
   protected Set<File> expandFileList(
      final String fileSpecList,
      Integer flags
   ) throws Exception {
      // Uses sourceFolder() as the relative root, so the script must already be set.
      return expandFileList(fileSpecList, flags, sourceFolder());
   }

   /**
    * Returns a Set of file objects for a single file specification or a list
    * of file specifications. If the specifications contain wildcards, they
    * are expanded so that the returned set contains only full paths. Ignored
    * files are removed from the result.
    * @param fileSpecList The list of file names or wildcard patterns to match
    * @param flags One or more flags to be ORed together and passed to the
    * method. Flags are the sum of the following:<br />
    * 1 - Return only regular files, no directories<br />
    * 2 - Return only directories, no regular files<br />
    * If both are given, no restriction is applied.
    * @param relativeRoot The folder to be used if the fileSpecList does not
    * contain an absolute path.
    * @return
    * @throws Exception 
    */
   protected Set<File> expandFileList(
      final String fileSpecList,
      Integer flags,
      final File relativeRoot
   ) throws Exception {
      Set<File> retValue = new HashSet<File>();
      if (!Util.isEmpty(fileSpecList)) {
         debug("Expanding list: " + fileSpecList + " [flags=" + flags + "]");
         // Null and 3 (both bits) are reduced to 0, meaning no type restriction. After this, at
         // most one of the two type branches below can apply.
         if (flags == null) {
            flags = 0;
         } else if (bitsSet(flags, 0x01) && bitsSet(flags, 0x02)) {
            flags = 0;
         }
         // Each spec is expanded on its own and the matches are merged into one set, so a file hit
         // by two patterns appears once.
         final Set<String> fileSpecs = InstallerUtil.toStringSet(fileSpecList);
         for (String fileSpec: fileSpecs) {
            File folder = (new File(fileSpec)).getParentFile();
            String fileName = (new File(fileSpec)).getName();
            if (folder == null) {
               // relative to relativeRoot, or the source folder if none given
               folder = (relativeRoot != null) ? relativeRoot : sourceFolder();
            } else {
               // could be absolute or relative to parent
               folder =  Paths.resolvePath(folder, relativeRoot);
            }
            final String fileSpecWithPath = (new File(folder, fileName)).getPath();
            IOFileFilter filter = new DelegateFileFilter(
               new WildcardFilenameFilter(fileSpecWithPath, true));

            if (bitsSet(flags, 1)) {
               filter = new AndFileFilter(
                  filter,
                  new NotFileFilter(DirectoryFileFilter.INSTANCE));
            } else if (bitsSet(flags, 2)) {
               filter = new AndFileFilter(
                  filter,
                  DirectoryFileFilter.INSTANCE);
            }
            
            // listFiles gives null when the folder is missing or not a readable directory. The
            // guard below is what turns that into no matches rather than an error.
            final File[] files = folder.listFiles((FileFilter)filter);
            if (!Util.isEmpty(files)) {
               for (File file: files) {
                  // The canonical form makes different spellings of one file, like "a/../b.txt"
                  // and "b.txt", collapse into one set entry. It also gives later containment
                  // checks full paths.
                  file = file.getCanonicalFile();
                  debug("Matched file: " + file);
                  retValue.add(file);
               }
            }
         }
         
         // Ignore rules run after all patterns are merged, so an ignored file is dropped even when
         // it is named explicitly.
         retValue = filterIgnoredFiles(retValue);
         debug("Matched files after ignored files removed: " + retValue);
      }
      return retValue;
   }

   /**
    * Takes as input a file or folder path that could be absolute or relative
    * and automatically converts it to a canonical absolute path if it isn't
    * already. A relative path is resolved relative to the parentFolder, if
    * one is specified. If a parentFolder is specified, the resolved path must
    * lie within it, otherwise an exception is
    * thrown.
    * @param path the path to be resolved (absolute or relative)
    * @param parentFolder the folder used to resolve a relative path
    * @return The resolved path as a File object
    */
   protected File resolvePath(final File path, final File parentFolder) throws Exception {
      File retValue = null;
      Util.check(path, "Path must be specified");
      Util.check(path.isAbsolute() || parentFolder != null, 
         "Parent folder must be specified for a relative path");
      
      File thePath;
      if (!path.isAbsolute()) {
         thePath = Paths.resolvePath(path, parentFolder);
      } else {
         thePath = path;
      }
      
      // Canonicalizing before the comparison resolves ".." and symbolic links, so "sub/../../x"
      // cannot slip past the prefix test.
      final String thisPath = thePath.getCanonicalPath();
      if (parentFolder != null) {
         final String parentPath = parentFolder.getCanonicalPath();
         // compare whole path components so a sibling sharing the prefix doesn't match
         final String parentPrefix = parentPath.endsWith(File.separator)
            ? parentPath : parentPath + File.separator;
         // With a parent of "/data" the prefix is "/data/". So "/data" and "/data/x" pass, while
         // "/data2/x" and "/Data/x" are rejected.
         if (!thisPath.equals(parentPath) && !thisPath.startsWith(parentPrefix)) {
            final String msg = "Path must resolve to a child of " + parentPath;
            throw new InstallScriptError(msg, this);
         }
      }
      // The canonical path is returned even when the input was already absolute.
      retValue = new File(thisPath);
      return retValue;
   }

   /**
    * Copies the specified source file to the destination folder. An existing
    * destination file is archived before it is replaced.
    * @param srcFile
    * @param destFolderPath
    * @param replaceExistingFile
    * @return true if the file was copied
    * @throws Exception 
    */
   public boolean copyFile(
      final File srcFile, 
      final File destFolderPath,
      final boolean replaceExistingFile
   ) throws Exception {
      boolean retValue = false;
      // A missing or unreadable source is logged and skipped with false. A directory source is an
      // error instead.
      if (srcFile.canRead()) {
         if (!srcFile.isDirectory()) {
            final File destFile = new File(destFolderPath, srcFile.getName());
            boolean doCopy = true;
            if (destFile.exists()) {
               if (!replaceExistingFile) {
                  info("File already exists. File will not be copied: " + srcFile);
                  doCopy = false;
               } else {
                  // Order matters here. A conditional file that already exists is never
                  // overwritten, even with replacement on. An identical file is skipped before any
                  // archive is made.
                  if (getScript().isFileToInstallIfMissing(srcFile)) {
                     info("File is conditional and already exists. File will not be copied: " + srcFile);
                     doCopy = false;
                  } else if (ChecksumUtil.areIdentical(srcFile, destFile)) {
                     info("File exists and is identical to the source file. File will not be copied: " + srcFile);
                     doCopy = false;
                  } else {
                     info("File exists and is not identical to the source file. File will be copied: " + srcFile);
                  }
               }
            } else {
               info("File doesn't already exist. File will be copied: " + srcFile);
            }
            if (doCopy) {
               // The existing destination is archived before it is overwritten. Archive failures
               // only produce a warning, so the copy goes ahead even without a backup.
               if (destFile.exists()) {
                  archiveFile(destFile);
               }
               // The copy takes the source's name inside destFolderPath, which is the same
               // destFile examined above.
               FileUtils.copyFileToDirectory(srcFile, destFolderPath);
               retValue = true;
            }
         } else {
            final String msg = "Source file must be a regular file, not a directory.";
            throw new InstallScriptError(msg, this);
         }
      } else {
         info("Source file not found and will be skipped: " + srcFile);
      }
      return retValue;
   }
   
   /**
    * Archives the specified file or folder using the ArchiveFiles command.
    * Failures are logged as warnings and not rethrown.
    * @param srcFile the file or folder to be archived
    */
   protected void archiveFile(final File srcFile) {
      try {
         // Runs ArchiveFiles as a nested command on the same script, passing the canonical path as
         // its single argument.
         final ArchiveFiles archiver = new ArchiveFiles();
         archiver.setScript(getScript());
         archiver.setArguments(new String[]{srcFile.getCanonicalPath()});
         archiver.execute();
         info("Existing file(s) archived: " + srcFile);
      } catch (Exception e) {
         warning("Archive of existing file(s) failed (" + srcFile + "): " + Util.getMessage(e));
      }
   }

   /**
    * Returns the value of the specified property name from the properties of
    * the script in which this command is running.
    * @param propName the unique name of a defined property
    * @return the value of the property
    */
   public String getProperty(final String propName) {
      return getProperties().getProperty(propName);
   }
   
   /**
    * Defines a value for the specified property within the properties of the 
    * script in which this command is running. Adds a new property or overwrites
    * an existing one.
    * @param propName
    * @param propValue
    * @throws Exception
    */
   public void setProperty(final String propName, final String propValue) throws Exception {
      getProperties().setProperty(propName, propValue);
   }

   protected InstallerLogFileManager logFileMgr() {
      return RuleInstaller.logFileMgr();
   }

   /**
    * Gets the properties from the script in which this command is defined.
    * @return the script properties
    */
   protected InstallerProperties getProperties() {
      return getScript().getProperties();
   }

   /**
    * Removes any files that should be ignored from the specified list and
    * returns the list.
    * @param files
    * @return
    * @throws Exception
    */
   protected Set<File> filterIgnoredFiles(final Set<File> files) throws Exception {
      // Removes entries in place through the iterator, so the caller's set is changed and
      // returned, not a copy.
      final Iterator<File> it = files.iterator();
      while (it.hasNext()) {
         final File file = it.next();
         if (getScript().isFileToIgnore(file)) {
            it.remove();
         }
      }
      return files;
   }

   //----------------------------------------------------------------
   // Static utility methods that subclasses can use
   //----------------------------------------------------------------

   /**
    * Returns true if the specified object can be considered to be empty, both
    * null objects and zero-length strings, arrays, and collections all return
    * true.
    * @param obj The object to check
    * @return True if the object can be considered empty
    */
   public static boolean isEmpty(final Object obj) {
      return InstallerUtil.isEmpty(obj);
   }

   protected File dataRootFolder() throws Exception {
      return InstallerUtil.dataRootFolder();
   }
   
   protected String replaceTokens(final String input) throws Exception {
      final InstallerTokenReplacer replacer = getScript().getTokenReplacer();
      final String retValue = replacer.replaceTokens(input);
      final Set<String> undefinedTokens = replacer.getUndefinedTokens();
      // Any token still undefined after replacement fails the command, rather than letting it run
      // with unresolved text.
      if (!Util.isEmpty(undefinedTokens)) {
         final String msg = "Undefined tokens in command line: " + 
            Convert.toCommaSeparatedString(undefinedTokens);
         throw new InstallScriptError(msg, this);
      }
      return retValue;
   }
   
   protected File replaceTokens(final File file) throws Exception {
      // Builds a new File from the replaced path text, so tokens may appear in any part of the
      // path.
      return new File(replaceTokens(file.getPath()));
   }

   //----------------------------------------------------------------
   // Logging
   //----------------------------------------------------------------
   public void info(final String msg) {
      RuleInstaller.info(msg);
   }
   
   public void debug(final String msg) {
      RuleInstaller.debug(msg);
   }
   
   public void warning(final String msg) {
      RuleInstaller.warning(msg);
   }
   
   //----------------------------------------------------------------
   // Delimiters
   //----------------------------------------------------------------

   /**
    * Returns a character to indicate the separator between arguments such that
    * if a string contains the separator, it will be interpreted as multiple
    * arguments to the command.
    */
   protected Character getArgumentDelimiter() { return ' '; }
   
   /**
    * Returns a character to indicate that a string contains a list and should
    * be interpreted as a String[] or Set<String>.
    */
   protected Character getListDelimiter() { return ','; }
   
   /**
    * Returns a character to indicate the quote character. A matching pair of
    * this character will surround a sequence of characters that may include
    * one or both of the other characters.
    */
   protected Character getQuoteCharacter() { return '"'; }

   //----------------------------------------------------------------
   // Extra Details
   //----------------------------------------------------------------

   public void parseArguments(final String text) throws Exception {
      // Splits on spaces outside quotes and removes the quote characters. Commas stay inside an
      // argument and the whitespace after them is dropped, so `a, b "c d"` yields ["a,b", "c d"].
      final List<String> argList = new ArrayList<String>();
      if (!Util.isEmpty(text)) {
         boolean inEscape = false; // never set; escapes are not parsed
         boolean inQuotes = false;
         final Character quoteChar = getQuoteCharacter();
         final Character argDelimiter = getArgumentDelimiter();
         final Character listDelimiter = getListDelimiter();
         StringBuilder arg = new StringBuilder();
         final char[] charArray = text.toCharArray();
         for (int i = 0; i < charArray.length; i++) {
            final char c = charArray[i];
            // A quote can open or close anywhere within an argument, so a"b c"d yields the single
            // argument "ab cd".
            if (quoteChar != null && c == quoteChar) { // toggle inQuotes
               inQuotes = !inQuotes;
            } else if (argDelimiter != null && c == argDelimiter) {
               if (inQuotes) {
                  arg.append(c);
               } else {
                  // an empty argument is kept as a pair of quotes
                  final String argValue = (arg.length() != 0) ? arg.toString() : "\"\"";
                  argList.add(argValue);
                  arg = new StringBuilder();
                  // remove multiple whitespace
                  while (i < charArray.length - 1) {
                     if (Character.isWhitespace(charArray[i + 1])) {
                        i++;
                     } else {
                        break;
                     }
                  }
               }
            } else if (listDelimiter != null && c == listDelimiter) {
               arg.append(c); // list delimiters stay part of the argument
               if (!inQuotes) {
                  // remove multiple whitespace
                  while (i < charArray.length - 1) {
                     if (Character.isWhitespace(charArray[i + 1])) {
                        i++;
                     } else {
                        break;
                     }
                  }
               }
            } else {
               arg.append(c);
            }
         }
         if (inQuotes) {
            final String msg = "Unclosed quotes in arguments";
            throw new InstallScriptError(msg, this);
         } else if (inEscape) {
            final String msg = "Unterminated escape sequence in arguments";
            throw new InstallScriptError(msg, this);
         } else {
            // The last argument is added only if it is non-empty, so trailing whitespace adds
            // nothing.
            if (arg.length() > 0) {
               argList.add(arg.toString());
            }
            final String[] parts = argList.toArray(new String[0]);
            for (int i = 0; i < parts.length; i++) {
               // Tokens are replaced per argument after splitting, so a token value containing
               // spaces stays in one argument. This reads the script field directly, so the script
               // must be set before parsing.
               parts[i] = script.getTokenReplacer().replaceTokens(parts[i]);
            }
            setArguments(parts);
         }
      } else {
         setArguments(new String[0]);
      }
   }

   //----------------------------------------------------------------
   // Details
   //----------------------------------------------------------------

   public String getRawCommandLine() {
      return rawCommandLine;
   }

   public void setRawCommandLine(final String rawCommandLine) {
      this.rawCommandLine = rawCommandLine;
   }

   public int getScriptLineNumber() {
      return scriptLineNumber;
   }

   public void setScriptLineNumber(final int scriptLineNumber) {
      this.scriptLineNumber = scriptLineNumber;
   }

   public File getScriptFile() {
      return script == null ? null : script.getScriptFile();
   }
   
}
