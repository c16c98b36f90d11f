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
 * Base class for any command to be implemented by the RuleInstaller utility.
 */
public abstract class InstallerCommand implements Serializable
{
    private static final long serialVersionUID = -6728907935016640247L;

    /**
     * The owning script. sourceFolder, getProperties, replaceTokens, copyFile and parseArguments
     * all dereference it, so it must be set before any of them run.
     */
    private InstallerScript script;
    private String rawCommandLine;
    private int scriptLineNumber;


    /**
     * This method must be overridden by every derived class to specify the minimum number of arguments
     * allowed for a command. See setArguments(String[]).
     *
     * @return Minimum number of parameters required on the command line after the command token.
     */
    public abstract int minArguments();

    /**
     * This method must be overridden by every derived class to specify the maximum number of arguments
     * allowed for a command. See setArguments(String[]).
     *
     * @return Maximum number of parameters required on the command line after the command token.
     */
    public abstract int maxArguments();

    /**
     * This method must be overridden by every derived class to execute the command.
     *
     * @throws On error.
     */
    public abstract void execute() throws Exception;

    /**
     * This method must be overridden by every derived class to return the command's usage text.
     *
     * @return The command's usage text as a string.
     */
    public abstract String usage();

    /**
     * This method must be overridden by every derived class to return its corresponding command token.
     *
     * @return The command's corresponding command token.
     */
    public abstract String cmdToken();

    /**
     * This method must be overridden by any derived class (except InstallerComment) that may accept optional
     * arguments other than the required one.  The overridden method must call super.setArguments(String[])
     * to validate the supplied number of arguments.
     *
     * @param args Arguments to be set.
     * @throws Any error/exception that may occur when setting the arguments (e.g., argument validation fails).
     */
    public void setArguments(String[] args) throws Exception
    {
        // A null argument array counts as zero arguments, so it passes only when minArguments() is
        // 0.
        int argCount = (args != null ? args.length : 0);

        if (argCount < minArguments())
        {
            String msg = "Missing argument(s) for " + cmdToken() + " command. " + usage();
            throw new InstallScriptError(msg, this);
        }

        if (argCount > maxArguments())
        {
            String msg = "Too many argument(s) for " + cmdToken() + " command. " + usage();
            throw new InstallScriptError(msg, this);
        }
    }

    /**
     * Some commands need to initialize themselves before installation begins. Commands that need to do so
     * should collect all of the necessary info in their respective setArguments(String[]) methods and include
     * initialization code in an init() method.  If a command needs to do immediate initialization without
     * going through the standard installation workflow, the command's init() method can execute the command
     * itself. By default, the init() method is a no-op, so if a command class has no need to handle its own
     * processing early, it doesn't need to override this method and nothing will happen during the standard
     * event flow.
     */
    public void init() throws Exception
    {
    }

    /**
     * This method may be overridden to return any files that are required to be present for the command
     * to run successfully.
     *
     * @return List of required file(s), or an empty set if no files are required.
     */
    public Set<File> getRequiredFiles() throws Exception
    {
        // The shared empty set is immutable, so callers must not add to the result.
        return Collections.emptySet();
    }


    //*************************************************************************
    //
    // Non-abstract methods.
    //
    //*************************************************************************
    /**
     * Gets the rule installer script associated with this command.
     *
     * @return The rule installer script.
     */
    public InstallerScript getScript()
    {
        return this.script;
    }

    /**
     * Sets the rule installer script associated with this command. This method is called by the
     * command parser when commands are added to the script being parsed.
     *
     * @param script The rule installer script.
     */
    public void setScript(InstallerScript script)
    {
        this.script = script;
    }

    //*************************************************************************
    public File sourceFolder()
    {
        return getScript().getSourceFolder();
    }

    //*************************************************************************
    protected Set<File> expandFileList(String fileSpecList, Integer flags) throws Exception
    {
        // Matches from all specs are merged in a HashSet. A file matched by several specs appears
        // once, and no order is kept.
        Set<File> retValue = new HashSet<File>();

        if (!Util.isEmpty(fileSpecList))
        {
            debug("Expanding list: " + fileSpecList + " [flags=" + flags + "]");

            Set<String> fileSpecs = InstallerUtil.toStringSet(fileSpecList);

            for (String fileSpec: fileSpecs)
            {
                File folder = new File(fileSpec).getParentFile();
                String fileName = new File(fileSpec).getName();

                if (folder == null)
                    folder = sourceFolder();
                else
                    folder = Paths.resolvePath(folder, sourceFolder());

                // Build a filter based on the file spec. It will support wildcards.
                String fileSpecWithPath = new File(folder, fileName).getPath();
                // The pattern is built from the folder plus the name, so the filter is given the
                // full path rather than the bare name.
                IOFileFilter filter = new DelegateFileFilter(new WildcardFilenameFilter(fileSpecWithPath, true));

                // A null flag or any value other than 1 or 2 leaves the name filter unchanged, so
                // both files and folders match.
                if (flags != null)
                {
                    // 1 = regular files only, 2 = folders only.
                    if (flags.intValue() == 1)
                        filter = new AndFileFilter(filter, new NotFileFilter(DirectoryFileFilter.INSTANCE));
                    else if (flags.intValue() == 2)
                        filter = new AndFileFilter(filter, DirectoryFileFilter.INSTANCE);
                }

                // Get the list of file objects that match the filter.
                File[] files = folder.listFiles((FileFilter)filter);

                // listFiles returns null when the folder is missing or cannot be listed. That spec
                // then contributes nothing instead of failing.
                if (!Util.isEmpty(files))
                {
                    // Canonical forms make the same file, reached through different relative
                    // paths, count only once in the set and reach the ignore check in one form.
                    for (File file: files)
                    {
                        // Resolve the file name.
                        file = file.getCanonicalFile();

                        debug("Matched file: " + file);
                        retValue.add(file);
                    }
                }
            }

            // Exclude any ignore files and folders.
            retValue = filterIgnoredFiles(retValue);
            debug("Matched files after ignored files removed: " + retValue);
        }

        // A null or empty spec list yields an empty set without touching the file system.
        return retValue;
    }

    //*************************************************************************
    protected File resolvePath(File path, File parentFolder) throws Exception
    {
        // Returns the canonical form of path, made absolute against parentFolder when it is
        // relative. Whenever parentFolder is given, even an absolute path must lie under it. The
        // check compares the canonical path strings on whole path segments.
        File retValue = null;

        Util.check(path, "Path must be specified");
        Util.check(path.isAbsolute() || parentFolder != null, "Parent folder must be specified for a relative path");

        if (!path.isAbsolute())
            path = Paths.resolvePath(path, parentFolder);

        // Canonicalizing removes "." and ".." segments, so the containment check sees the final
        // location.
        String thePath = path.getCanonicalPath();

        if (parentFolder != null)
        {
            String parentPath = parentFolder.getCanonicalPath();

            String parentPrefix = parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator;

            if (!thePath.equals(parentPath) && !thePath.startsWith(parentPrefix))
            {
                String msg = "Path must resolve to a child of " + parentPath;
                throw new InstallScriptError(msg, this);
            }
        }

        retValue = new File(thePath);

        return retValue;
    }

    //*****************************************************************************
    public boolean copyFile(File srcFile, File destFolderPath, boolean replaceExistingFile)
        throws Exception
    {
        // Returns true only when the file was copied. An unreadable source is logged and skipped,
        // while a directory source throws. The destination file always takes the source file's
        // name.
        boolean retValue = false;

        if (!srcFile.canRead())
            info("Source file not found and will be skipped: " + srcFile);
        else
        {
            if (srcFile.isDirectory())
            {
                String msg = "Source file must be a regular file, not a directory.";
                throw new InstallScriptError(msg, this);
            }

            File destFile = new File(destFolderPath, srcFile.getName());
            boolean doCopy = true;

            // Checks apply in this order: the no-replace flag, then the script's
            // install-if-missing list, then a checksum comparison. An existing file is overwritten
            // only if all three allow it.
            if (destFile.exists())
            {
                if (!replaceExistingFile)
                {
                    info("File already exists. File will not be copied: " + srcFile);
                    doCopy = false;
                }
                else if (getScript().isFileToInstallIfMissing(srcFile))
                {
                    info("File is conditional and already exists. File will not be copied: " + srcFile);
                    doCopy = false;
                }
                else if (ChecksumUtil.areIdentical(srcFile, destFile))
                {
                    info("File exists and is identical to the source file. File will not be copied: "+srcFile);
                    doCopy = false;
                }
                else
                    info("File exists and is not identical to the source file. File will be copied: " + srcFile);
            }
            else
                info("File doesn't already exist. File will be copied: " + srcFile);

            if (doCopy)
            {
                // The file about to be replaced is archived first. A failed archive only logs a
                // warning, and the copy still goes ahead.
                if (destFile.exists())
                    archiveFile(destFile);

                // Overwrites any file of the same name in the folder. This Commons IO overload
                // also keeps the source file's last-modified date.
                FileUtils.copyFileToDirectory(srcFile, destFolderPath);
                retValue = true;
            }
        }

        return retValue;
    }

    //*****************************************************************************
    protected void archiveFile(File srcFile)
    {
        // Delegates to an ArchiveFiles command bound to the same script, with the canonical path
        // as its single argument. Every exception is caught and logged as a warning, so archiving
        // never stops the caller.
        try
        {
            ArchiveFiles archiver = new ArchiveFiles();

            archiver.setScript(getScript());
            archiver.setArguments(new String[] { srcFile.getCanonicalPath() });
            archiver.execute();
            info("Existing file(s) archived: " + srcFile);
        }
        catch (Exception e)
        {
            warning("Archive of existing file(s) failed (" + srcFile + "): " + Util.getMessage(e));
        }
    }

    //*************************************************************************
    public String getProperty(String propName)
    {
        return getProperties().getProperty(propName);
    }

    //*************************************************************************
    public void setProperty(String propName, String propValue) throws Exception
    {
        getProperties().setProperty(propName, propValue);
    }

    //*************************************************************************
    protected InstallerLogFileManager logFileMgr()
    {
        return RuleInstaller.logFileMgr();
    }

    //*************************************************************************
    protected InstallerProperties getProperties()
    {
        return getScript().getProperties();
    }

    //*************************************************************************
    protected Set<File> filterIgnoredFiles(Set<File> files) throws Exception
    {
        // Removes ignored entries from the given set in place and returns that same set, so the
        // set must be modifiable.
        Iterator<File> it = files.iterator();

        while (it.hasNext())
        {
            File file = it.next();

            if (getScript().isFileToIgnore(file))
                it.remove();
        }

        return files;
    }

    //*************************************************************************
    public static boolean isEmpty(Object obj)
    {
        return InstallerUtil.isEmpty(obj);
    }

    //*********************************************************************
    protected File dataRootFolder() throws Exception
    {
        return InstallerUtil.dataRootFolder();
    }

    //*************************************************************************
    protected String replaceTokens(String text) throws Exception
    {
        // The replacer's undefined-token set is read right after replacement. Any undefined token
        // aborts the command, and the message lists all of them.
        InstallerTokenReplacer tokenReplacer = getScript().getTokenReplacer();
        String retValue = tokenReplacer.replaceTokens(text);
        Set<String> undefinedTokens = tokenReplacer.getUndefinedTokens();

        if (!Util.isEmpty(undefinedTokens))
        {
            String msg = "Undefined tokens in command line: " + Convert.toCommaSeparatedString(undefinedTokens);
            throw new InstallScriptError(msg, this);
        }

        return retValue;
    }

    //*************************************************************************
    protected File replaceTokens(File file) throws Exception
    {
        // Tokens are replaced in the whole path text and a new File is built from it. The result
        // is not canonicalized.
        return new File(replaceTokens(file.getPath()));
    }

    //*************************************************************************
    public void info(String msg)
    {
        RuleInstaller.info(msg);
    }

    //*************************************************************************
    public void debug(String msg)
    {
        RuleInstaller.debug(msg);
    }

    //*************************************************************************
    public void warning(String msg)
    {
        RuleInstaller.warning(msg);
    }

    //*************************************************************************
    protected Character getArgumentDelimiter()
    {
        // A space by default.
        return ' ';
    }

    //*************************************************************************
    protected Character getListDelimiter()
    {
        // A comma by default.
        return ',';
    }

    /**
     * Gets the quote character. By default a double quote is used. Derived classes override this method to
     * use a different begin/end quote character.
     *
     * @return The quote character used to identify an element of a list or ranges as a single element,
     * e.g., the case in which an element consists of a comma-separated string.
     */
    //*********************************************************************
    protected Character getQuoteCharacter()
    {
        return '"';
    }

    //*************************************************************************
    /**
     * Parses a raw command line that may contain one or more symbols representing quoted strings. The quoted
     * strings may contain embedded argument delimiters. For example, a call to this method may pass in:
     * "foo,bar foo ,bar \"zoo" \"is a, good thing\"". That quoted string will be treated as a single
     * argument. This method provides support by pulling out quoted arguments or list items and passing
     * them to the command's setArguments method. If no argument delimiters are passed to this method,
     * then it will pass the entire command line to setArguments.
     *
     * @param text Text to be parsed.
     *
     * @throws If argument parsing fails.
     */
    public void parseArguments(String text) throws Exception
    {
        // Splits on the argument delimiter outside quotes. Whitespace after a list delimiter is
        // dropped, and quote characters are never copied. For example, a, b "c d" gives the
        // arguments "a,b" and "c d". A delimiter getter that returns null makes that character
        // ordinary.
        List<String> argList = new ArrayList<String>();

        // For null or empty text, setArguments is never called, so the argument-count checks do
        // not run.
        if (!Util.isEmpty(text))
        {
            boolean inEscape = false;
            boolean inQuotes = false;
            Character quoteChar = getQuoteCharacter();
            Character argDelimiter = getArgumentDelimiter();
            Character listDelimiter = getListDelimiter();
            int i;
            char c;
            StringBuilder arg = new StringBuilder();
            char[] charArray = text.toCharArray();

            i = 0;

            while (i < charArray.length)
            {
                c = charArray[i];

                // An empty argument followed by a space is stored as the two-character text ""
                // (two quote marks). This also applies to a leading space. At the end of the line
                // an empty argument is dropped, so a "" gives only "a".
                if (quoteChar != null && c == quoteChar)
                    inQuotes = !inQuotes;
                else if (argDelimiter != null && c == argDelimiter)
                {
                    // Keep white space within quotes.
                    if (inQuotes)
                        arg.append(c);
                    else
                    {
                        // Retain empty quotes.
                        argList.add(arg.length() != 0 ? arg.toString() : "\"\"");
                        arg = new StringBuilder();

                        // Skip past any additional whitespace.
                        while (i < charArray.length-1 && Character.isWhitespace(charArray[i+1]))
                            i++;
                    }
                }
                else if (listDelimiter != null && c == listDelimiter)
                {
                    // Always retain a list item's delimiter.
                    arg.append(c);

                    // Only outside of quotes...
                    if (!inQuotes)
                    {
                        // Skip past any additional whitespace.
                        while (i < charArray.length-1 && Character.isWhitespace(charArray[i+1]))
                            i++;
                    }
                }
                else
                    // No special characters found. Append to arg.
                    arg.append(c);

                i++;
            }

            if (inQuotes)
            {
                String msg = "Unclosed quotes in arguments";
                throw new InstallScriptError(msg, this);
            }

            if (inEscape)
            {
                String msg = "Unterminated escape sequence in arguments";
                throw new InstallScriptError(msg, this);
            }

            // Add the last argument.
            if (arg.length() > 0)
                argList.add(arg.toString());

            // Resolve tokens.
            String[] parts = argList.toArray(new String[0]);

            // Unlike replaceTokens(String), this step does not report undefined tokens.
            for (int partIndex = 0; partIndex < parts.length; partIndex++)
                parts[partIndex] = script.getTokenReplacer().replaceTokens(parts[partIndex]);

            setArguments(parts);
        }
    }

    public String getRawCommandLine()
    {
        return this.rawCommandLine;
    }

    public void setRawCommandLine(String rawCommandLine)
    {
        this.rawCommandLine = rawCommandLine;
    }

    /**
     * Gets the line number in the script file for this command.
     *
     * @return The line number, or zero if the line number hasn't been set.
     */
    public int getScriptLineNumber()
    {
        return this.scriptLineNumber;
    }

    /**
     * Sets the line number in the script file for this command.
     *
     * @param scriptLineNumber The line number in the script file for this command.
     */
    public void setScriptLineNumber(int scriptLineNumber)
    {
        this.scriptLineNumber = scriptLineNumber;
    }

    public File getScriptFile()
    {
        // Returns null while no script is set, instead of failing.
        return (script == null ? null : script.getScriptFile());
    }
}
