package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.io.File;

/**
This class provides basic support for archiving files. Advanced support
is provided via preset properties and objects. This class should never
be used directly, although it will work as long as you use all the preset
property values.<p>

Note that if the file collision behavior is set to "Rename old file", specifying a number
or timestamp token in the desired name will prevent failure when it finds
an existing file with that name. This is necessary because there is no way to
guarantee that Windows or NTFS will not write a file using that name in the
time it takes to call the "File.exists()" and "File.renameTo(filepath)" sequence
of calls. For example, if you're moving transaction files and youruse
the transaction database number is used in the file name, a transaction
number of "5" could cause the following sequence to execute in a single-user
process:<br>
<div style="margin-left: 20px;">
<ol><code>
    <li>File "Tran_5.xml" already exists [via a call to File.exists() ]
    <li>File "Tran_5.xml" is renamed to "Tran_5_1.xml" [via a call to File.renameTo(filepath) ]
    <li>New transaction processed - export file "Tran_5.xml" created
    <li>Second call to File.renameTo executed -- FAILS
    <li>It is possible the export for transaction 5 starts before the rename call, but finishes after the "exists" call above - in this case data may be lost
</code></ol>
</div>
<p>
Because the space for dates is so limited, unless you are certain to get new
transactions no more than 1 every second or so (especially if Java is explicitly
asked to sleep for a second or two after the exists test) it's best to avoid
datestamp usage where possible.

unless your program waits at least a second after each call to "deleteFileIfExists",
a timestamp should not be used in naming archive files when the options for
handling collisions are "Error" or "Overwrite existing".
*/
public class FileArchiver
{
    /**
    We store the folder object so that replacement tokens can be applied
    to the folder's path repeatedly and/or in programs where it doesn't
    make sense to use a folder object directly, but a simpler approach
    to path storage is better (e.g. XML-based tools)
    */
    protected File archiveDir;
    //Use the setters for most of these because having the delimiters
    //in them helps the expression parser work better
    protected String filenamePrefix;
    protected String filenameSuffix;
    protected String fileExtension;
    protected FileCollisionBehavior collisionBehavior = FileCollisionBehavior.ERROR;
    protected BaseTokenReplacer tokenReplacer;
    /**
    If true, the folder will be created by the archiveFile method if
    the path specified is not found. If false, and the folder doesn't
    exist, the archiving will fail. The default value is false.
    */
    protected boolean createArchiveFolder;

    /**
     * Uses a fresh archiver with no archive folder, prefix, suffix or extension set. Without
     * deleteFileIfExists, the default ERROR behaviour applies.
     */
    public static void archiveFile(File srcFile, boolean deleteFileIfExists) throws Exception
    {
        FileArchiver archiver = new FileArchiver();
        if (deleteFileIfExists) {
            archiver.setCollisionBehavior(FileCollisionBehavior.OVERWRITE);
        }
        archiver.archiveFile(srcFile);
    }

    /**
    This method "archives" the provided source file by renaming it according
    to the  rules assigned to this object. File collision issues are also
    handled according to the current behavior setting.
    @return The new archive file path
    */
    public File archiveFile(File srcFile) throws Exception
    {
        File retValue = null;
        Log.beginLibTrace(srcFile);
        try {
            Util.check(srcFile, "Source File");
            // Requires an existing regular file; directories are rejected.
            Util.check(srcFile.isFile(), "Source File cannot be found");

            File destFile = generateArchiveFilename(srcFile);

            Log.debug("Archive file old path: " + srcFile);
            Log.debug("Archive file new path: " + destFile);

            //Returns the path to rename to, which may differ from destFile
            //if the collision was resolved by choosing a new name
            destFile = handleNameCollision(srcFile, destFile);

            Log.debug("Moving/Renaming \"" + srcFile + "\" to \"" + destFile + "\"");

            // renameTo reports failure by returning false rather than throwing, and can fail
            // across file systems. A false result becomes a RuleError.
            boolean status = srcFile.renameTo(destFile);
            if (!status) {
                throw new RuleError("File archive failed. Unable to move/rename \""
                    + srcFile + "\" to \"" + destFile + "\"");
            } else {
                retValue = destFile;
                Log.debug("File archiving successful");
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
    Handles possible file name collisions per the current configuration.
    If no collision is found, this method simply returns the provided
    "destFile" parameter.<p>

    A collision occurrs if the destFile object's exists method returns true.
    If a collision occurs, the current collisionBehavior is used to determine
    what action is taken (if any). If some action fails, an exception is thrown.<p>

    @return The path of the file to rename to, which is a new unique path if
    the new file had to be renamed.
    */
    protected File handleNameCollision(File srcFile, File destFile) throws Exception
    {
        Log.beginLibTrace("SrcFile: " + srcFile + ", DestFile: " + destFile);
        try {
            // With no collision, destFile is returned unchanged whatever the behaviour.
            if (destFile.exists()) {
                boolean status;
                //Store behaviorToUse locally to prevent possibly messing up
                //concurrent runs in multihtreaded environments
                //Private-access settings don't work well in those scenarios
                FileCollisionBehavior behaviorToUse = collisionBehavior;

                if (srcFile.exists() && srcFile.getAbsoluteFile().equals(destFile.getAbsoluteFile())) {
                    //direction of transfer for two files in the same folder
                    //with the same name -- if the timestamp or number is missing
                    //from the filenames or the timestamp "resolution" is too large
                    //(e.g. 20101003101202 instead of 20101003101202334 when
                    //millisecond resolution should be used) this will happen
                    if (behaviorToUse == FileCollisionBehavior.OVERWRITE || behaviorToUse == FileCollisionBehavior.RENAME_OLD_FILE) {
                        //Overwriting the new file in this case would cause
                        //data loss so we explicitly don't allow it by changing
                        //the behaviour

                        //Renaming the old file is not legal here either (hence the changed behaviour)
                        //because there is no guarantee of uniqueness and it may silently fail
                        behaviorToUse = FileCollisionBehavior.RENAME_NEW_FILE;
                        String msg = "Original file path/name and archive file path/name "
                            + "are exactly the same (" + srcFile
                            + ") and the file exists. File will be renamed instead.";
                        Log.info(msg);
                    }
                }
                // ERROR still throws even when source and destination are the same file. A
                // behaviour matching none of these branches, including null, returns destFile
                // unchanged, and the rename then meets the existing file.
                if (behaviorToUse == FileCollisionBehavior.ERROR) {
                    throw new RuleError("Unable to archive file. The destination file already exists. "
                        + "Original File: \"" + srcFile
                        + "\", Archive File: \"" + destFile + "\"");
                } else if (behaviorToUse == FileCollisionBehavior.OVERWRITE) {
                    status = destFile.delete();
                    if (!status) {
                        throw new RuleError("Unable to archive file. The destination file already exists "
                            + "and could not be deleted. Original File: \"" + srcFile
                            + "\", Archive File: \"" + destFile + "\"");
                    }
                } else if (behaviorToUse == FileCollisionBehavior.RENAME_OLD_FILE) {
                    status = renameFileUniquely(destFile);
                    if (!status) {
                        throw new RuleError("Unable to archive file. The destination file already exists "
                            + "and could not be renamed uniquely. Original File: \"" + srcFile
                            + "\", Archive File: \"" + destFile + "\"");
                    }
                } else if (behaviorToUse == FileCollisionBehavior.RENAME_NEW_FILE) {
                    // createUniqueFile reserves the name by creating the file. Deleting it reopens
                    // a short window in which another process could take that name before renameTo
                    // runs.
                    File newDestFile = Paths.createUniqueFile(destFile, tokenReplacer);
                    Log.info("Archive filename changed from " + destFile + " to " + newDestFile);

                    //Delete the file created by createUniqueFile so the
                    //source file can be renamed to that path
                    newDestFile.delete();
                    destFile = newDestFile;
                }
            }
        } finally {
            Log.endLibTrace(destFile);
        }

        return destFile;
    }

    protected File generateArchiveFilename(File fileToArchive) throws Exception
    {
        File retValue = null;
        Log.beginLibTrace(fileToArchive);
        try {
            // Made absolute first so getParentFile() is not null for a bare file name.
            File srcDir = fileToArchive.getAbsoluteFile().getParentFile();
            // The source folder is used for this call only; the stored archive folder stays unset,
            // so later calls use the folder of the file they are given.
            File archiveDir;
            if (getArchiveDir() == null) {
                archiveDir = srcDir;
            } else {
                // The stored path goes through token replacement on each call; the result is not
                // stored back, so the tokens are evaluated again next time.
                archiveDir = new File(replaceTokens(tokenReplacer, getArchiveDirPath()));
                if (!archiveDir.isAbsolute()) {
                    archiveDir = Paths.resolvePathToDataRoot(archiveDir);
                }
            }

            // The folder is created only when this option is on; otherwise a missing folder fails
            // the writability check below.
            if (createArchiveFolder() && !archiveDir.exists()) {
                archiveDir = Paths.sanitizePath(archiveDir);
                if (!archiveDir.mkdirs()) {
                    throw new RuleError("Unable to create specified archive folder: "
                        + archiveDir);
                }
            }

            if (!Paths.isWritableFolder(archiveDir)) {
                throw new RuleError("Archive directory doesn't exist or is not writable: "
                    + archiveDir);
            }
            String baseFilename = Paths.getBaseFileName(fileToArchive);
            String oldExtension = Paths.getFileExtension(fileToArchive);
            String prefix = replaceTokens(tokenReplacer, filenamePrefix);
            String suffix = replaceTokens(tokenReplacer, filenameSuffix);
            String newExtension;
            if (Util.isEmpty(fileExtension)) {
                newExtension = oldExtension;
            } else {
                newExtension = replaceTokens(tokenReplacer, fileExtension);
                // A leading dot is dropped because one is added below, so ".bak" gives "name.bak",
                // not "name..bak".
                if (newExtension.startsWith(".")) {
                    newExtension = newExtension.substring(1);
                }
            }

            // Worked example: base name "Tran_5", prefix "old_", suffix "_1" and extension "bak"
            // give "old_Tran_5_1.bak" inside archiveDir.
            String newFilename = prefix + baseFilename + suffix;
            retValue = new File(archiveDir, newFilename + (Util.isEmpty(newExtension) ? "" : "." + newExtension));
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    protected boolean renameFileUniquely(File file)
    {
        boolean retValue = false;

        Log.beginLibTrace(file);
        try {
            // Exceptions are logged and reported as false so that handleNameCollision raises its
            // own message.
            Paths.renameFileUniquely(file);
            retValue = true;
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    protected String replaceTokens(BaseTokenReplacer tr, String templateText)
    {
        // Without a replacer, or with empty text, tokens stay literal in the trimmed result.
        // Otherwise the untrimmed template is passed to the replacer.
        String retValue = Util.trimToEmpty(templateText);
        if (tr != null && !Util.isEmpty(templateText)) {
            retValue = tr.replaceTokens(templateText);
        }
        return retValue;
    }

    public String getArchiveDirPath()
    {
        return archiveDir != null ? archiveDir.getAbsolutePath() : null;
    }

    public void setArchiveDirPath(String archiveDirPath) throws Exception
    {
        // An empty path clears the folder, so the next archiveFile uses the source file's folder.
        File newArchiveDir = !Util.isEmpty(archiveDirPath) ? new File(archiveDirPath) : null;
        setArchiveDir(newArchiveDir);
    }

    /**
    Returns the object created on the value set via setArchiveDir.<br>
    If setArchiveDirPath was called, this object may change if the tokenValue
    properties are modified.
    */
    public File getArchiveDir()
    {
        return archiveDir;
    }

    public void setArchiveDir(File archiveDir) throws Exception
    {
        // Relative folders are resolved against the data root, not the working directory.
        if (archiveDir != null && !archiveDir.isAbsolute()) {
            archiveDir = Paths.resolvePathToDataRoot(archiveDir);
        }
        //The folder is stored directly in case some external tool changes
        //the tokens. That allows the folder path to be changed at runtime.
        this.archiveDir = archiveDir;
    }

    public String getFilenamePrefix()
    {
        return filenamePrefix;
    }

    public void setFilenamePrefix(String filenamePrefix)
    {
        this.filenamePrefix = filenamePrefix;
    }

    public String getFilenameSuffix()
    {
        return filenameSuffix;
    }

    public void setFilenameSuffix(String filenameSuffix)
    {
        this.filenameSuffix = filenameSuffix;
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension)
    {
        this.fileExtension = fileExtension;
    }

    public BaseTokenReplacer getTokenReplacer()
    {
        return tokenReplacer;
    }

    public void setTokenReplacer(BaseTokenReplacer tokenReplacer)
    {
        this.tokenReplacer = tokenReplacer;
    }

    public FileCollisionBehavior getCollisionBehavior()
    {
        return collisionBehavior;
    }

    /**
     * If file naming collisions are likely or even a remote possibility,
     * using the <code>setCollisionBehavior</code> method to set
     * a value other than the default is <b>required</b> or exceptions
     * and program failure are likely.
     */
    public void setCollisionBehavior(FileCollisionBehavior collisionBehavior)
    {
        this.collisionBehavior = collisionBehavior;
    }

    /**
    If true, the folder will be created by the archiveFile method if
    the path specified is not found. If false, and the folder doesn't
    exist, the archiving will fail. The default value is false.
    */
    public boolean createArchiveFolder()
    {
        return createArchiveFolder;
    }

    /**
    If true, the folder will be created by the archiveFile method if
    the path specified is not found. If false, and the folder doesn't
    exist, the archiving will fail. The default value is false.
    */
    public void setCreateArchiveFolder(boolean createArchiveFolder)
    {
        this.createArchiveFolder = createArchiveFolder;
    }
}
