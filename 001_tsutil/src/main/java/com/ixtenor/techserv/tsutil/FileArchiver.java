/*
 * Moves a file into an archive folder under a name built from optional prefix, suffix and
 * extension templates, all expanded through one BaseTokenReplacer. archiveFile runs the steps in
 * order: generateArchiveFilename resolves the folder and name, handleNameCollision clears or
 * changes the target according to collisionBehavior, and only then is the file renamed. The
 * configuration fields are shared by every call on one instance and are read again on each call,
 * so tokens are expanded anew for each file.
 */
package com.ixtenor.techserv.tsutil;

import java.io.File;

/**
 * Moves a file to an archive location using a specific naming pattern. If a file with the name already exists <ul>
 * <li>collision behavior = OVERWRITE, the existing file will be deleted</li>
 * <li>collision behavior = ERROR, archiving will fail (not write over existing file).</li>
 * <li>collision behavior = RENAME_OLD_FILE, the existing file will be renamed to a unique name.</li>
 * <li>collision behavior = RENAME_NEW_FILE, the file will be archived under a unique name.</li>
 * </ul>
 */
public class FileArchiver
  {
    /**
     * Null means the source file's own folder; setArchiveDir stores the folder as an absolute
     * path.
     */
    protected File archiveDir;
    protected String filenamePrefix;
    protected String filenameSuffix;
    protected String fileExtension;
    /**
     * Defaults to ERROR, so an existing target fails the archive unless another behavior is set.
     */
    protected FileCollisionBehavior collisionBehavior = FileCollisionBehavior.ERROR;
    protected BaseTokenReplacer tokenReplacer;
    /**
     * False by default, so a missing archive folder then fails the writable-folder check instead
     * of being created.
     */
    protected boolean createArchiveFolder;

    /**
     * Builds an archiver with no folder, prefix, suffix or extension, so the target stays in the
     * source's folder; the flag selects OVERWRITE, and otherwise the default ERROR applies.
     */
    public static void archiveFile(File srcFile, boolean deleteFileIfExists) throws Exception
        {
            FileArchiver archiver = new FileArchiver();
            if (deleteFileIfExists)
            {
                archiver.setCollisionBehavior(FileCollisionBehavior.OVERWRITE);
            }
            archiver.archiveFile(srcFile);
        }


    /**
     * Returns the path the file ended up at, which differs from the generated name when
     * RENAME_NEW_FILE picked a unique one. The collision step runs before the rename because it
     * may delete or move an existing target.
     */
    public File archiveFile(File srcFile) throws Exception
        {
            File retValue = null;
            Log.beginLibTrace(srcFile);
            try
            {
                Util.check(srcFile, "Source File");
                Util.check(srcFile.isFile(), "Source File cannot be found");
                File destFile = generateArchiveFilename(srcFile);
                Log.debug("Archive file old path: " + srcFile);
                Log.debug("Archive file new path: " + destFile);
                destFile = handleNameCollision(srcFile, destFile);
                Log.debug("Moving/Renaming \"" + srcFile + "\" to \"" + destFile + "\"");
                // File.renameTo reports failure by returning false rather than throwing, so the
                // result is checked and turned into a RuleError.
                boolean status = srcFile.renameTo(destFile);
                if (!status)
                {
                    throw new RuleError("File archive failed. Unable to move/rename \"" + srcFile + "\" to \"" + destFile + "\"");
                }
                retValue = destFile;
                Log.debug("File archiving successful");
            }
            finally
            {
                Log.endLibTrace(retValue);
            }
            return retValue;
        }


    /**
     * Returns the destination to use, which changes only in the RENAME_NEW_FILE case; the other
     * branches either throw or clear the existing path first.
     */
    protected File handleNameCollision(File srcFile, File destFile) throws Exception
        {
            Log.beginLibTrace("SrcFile: " + srcFile + ", DestFile: " + destFile);
            try
            {
                if (destFile.exists())
                {
                    FileCollisionBehavior behaviorToUse = collisionBehavior;
                    // Comparing absolute files catches the case where the archive name resolves to
                    // the source itself. OVERWRITE would then delete the source and
                    // RENAME_OLD_FILE would move it away, so both become RENAME_NEW_FILE; ERROR is
                    // kept and throws below.
                    if (srcFile.exists() && srcFile.getAbsoluteFile().equals(destFile.getAbsoluteFile()))
                    {
                        // The source name and archive name are exactly the same and the file exists,
                        // so the new file is renamed instead.
                        if (behaviorToUse == FileCollisionBehavior.OVERWRITE || behaviorToUse == FileCollisionBehavior.RENAME_OLD_FILE)
                        {
                            behaviorToUse = FileCollisionBehavior.RENAME_NEW_FILE;
                            String msg = "Original file path/name and archive file path/name are exactly the same (" + srcFile + ") and the file exists. File will be renamed instead.";
                            Log.info(msg);
                        }
                    }
                    if (behaviorToUse == FileCollisionBehavior.ERROR)
                    {
                        throw new RuleError("Unable to archive file. The destination file already exists. Original File: \""
                                    + srcFile + "\", Archive File: \"" + destFile + "\"");
                    }
                    else if (behaviorToUse == FileCollisionBehavior.OVERWRITE)
                    {
                        // File.delete returns false on failure, so the move is never attempted
                        // over a target that is still present.
                        boolean status = destFile.delete();
                        if (!status)
                        {
                            throw new RuleError("Unable to archive file. The destination file already exists and could not be deleted. Original File: \""
                                    + srcFile + "\", Archive File: \"" + destFile + "\"");
                        }
                    }
                    else if (behaviorToUse == FileCollisionBehavior.RENAME_OLD_FILE)
                    {
                        // Moves the existing target aside, which frees the generated name for the
                        // source.
                        boolean status = renameFileUniquely(destFile);
                        if (!status)
                        {
                            throw new RuleError("Unable to archive file. The destination file already exists and could not be renamed uniquely. Original File: \""
                                    + srcFile + "\", Archive File: \"" + destFile + "\"");
                        }
                    }
                    else if (behaviorToUse == FileCollisionBehavior.RENAME_NEW_FILE)
                    {
                        File newDestFile = Paths.createUniqueFile(destFile, tokenReplacer);
                        Log.info("Archive filename changed from " + destFile + " to " + newDestFile);
                        newDestFile.delete(); // remove the file at the unique path so the move can take its place
                        destFile = newDestFile;
                    }
                }
            }
            finally
            {
                Log.endLibTrace(destFile);
            }
            return destFile;
        }


   /**
    * Generates the archive filename to use from the archive folder, prefix, suffix and extension.
    * @param fileToArchive the file being archived
    * @return The archived filename and path (the filename and path where the file will be moved).
    */
    protected File generateArchiveFilename(File fileToArchive) throws Exception
        {
            File retValue = null;
            Log.beginLibTrace(fileToArchive);
            try
            {
                File srcDir = fileToArchive.getAbsoluteFile().getParentFile();
                // The resolved folder is used for this call only and not stored back, so tokens in
                // the folder are expanded on each call, and an unset folder gives the folder of the
                // file given.
                File archiveDir;
                if (getArchiveDir() == null)
                {
                    archiveDir = srcDir;
                }
                else
                {
                    archiveDir = new File(replaceTokens(tokenReplacer, getArchiveDirPath()));
                    // Token replacement can yield a relative path, which is then resolved against
                    // the data root as setArchiveDir does.
                    if (!archiveDir.isAbsolute())
                    {
                        archiveDir = Paths.resolvePathToDataRoot(archiveDir);
                    }
                }
                // Only a missing folder is created, and only when createArchiveFolder is set;
                // mkdirs returns false rather than throwing on failure.
                if (createArchiveFolder() && !archiveDir.exists())
                {
                    // Create archive folder
                    archiveDir = Paths.sanitizePath(archiveDir);
                    boolean status = archiveDir.mkdirs();
                    if (!status)
                    {
                        throw new RuleError("Unable to create specified archive folder: " + archiveDir);
                    }
                }
                // Checked for every folder, including the source's own folder and one just
                // created, before any name is built.
                if (!Paths.isWritableFolder(archiveDir))
                {
                    throw new RuleError("Archive directory doesn't exist or is not writable: " + archiveDir);
                }
                String baseFilename = Paths.getBaseFileName(fileToArchive);
                String oldExtension = Paths.getFileExtension(fileToArchive);
                String prefix = replaceTokens(tokenReplacer, filenamePrefix);
                String suffix = replaceTokens(tokenReplacer, filenameSuffix);
                String newExtension;
                // An empty extension template keeps the source's own extension; a given one has
                // one leading dot removed, so ".bak" and "bak" both give "bak".
                if (Util.isEmpty(fileExtension))
                {
                    newExtension = oldExtension;
                }
                else
                {
                    newExtension = replaceTokens(tokenReplacer, fileExtension);
                    if (newExtension.startsWith("."))
                    {
                        newExtension = newExtension.substring(1);
                    }
                }
                // For report.csv with prefix "old_", suffix "_1" and extension ".bak", taking base
                // and extension as Paths splits them, this gives old_report_1.bak; with no
                // extension at all the name has no trailing dot.
                String newFilename = prefix + baseFilename + suffix;
                retValue = new File(archiveDir, Util.isEmpty(newExtension) ? newFilename : newFilename + "." + newExtension);
            }
            finally
            {
                Log.endLibTrace(retValue);
            }
            return retValue;
        }

    /**
     * Logs and swallows any failure from Paths.renameFileUniquely, reporting it as false so
     * handleNameCollision can raise a RuleError that names both files.
     */
    protected boolean renameFileUniquely(File file)
        {
            boolean retValue = false;
            Log.beginLibTrace(file);
            try
            {
                Paths.renameFileUniquely(file);
                retValue = true;
            }
            catch (Exception e)
            {
                Log.exception(e);
            }
            finally
            {
                Log.endLibTrace(retValue);
            }
            return retValue;
        }

    /**
     * Without a replacer, or with an empty template, the result is the template passed through
     * Util.trimToEmpty; otherwise the untrimmed template goes to the replacer.
     */
    protected String replaceTokens(BaseTokenReplacer tr, String templateText)
        {
            String retValue = Util.trimToEmpty(templateText);
            if (tr != null && !Util.isEmpty(templateText))
            {
                retValue = tr.replaceTokens(templateText);
            }
            return retValue;
        }

    public String getArchiveDirPath()
        {
            return (archiveDir != null) ? archiveDir.getAbsolutePath() : null;
        }

    /**
     * An empty path clears the folder, so archives go to each source file's own folder.
     */
    public void setArchiveDirPath(String archiveDirPath) throws Exception
        {
            File newArchiveDir = (!Util.isEmpty(archiveDirPath)) ? new File(archiveDirPath) : null;
            setArchiveDir(newArchiveDir);
        }

    public File getArchiveDir()
        {
            return archiveDir;
        }

    /**
     * Relative folders are resolved against the data root here, once, so the stored field is
     * either absolute or null.
     */
    public void setArchiveDir(File archiveDir) throws Exception
        {
            if (archiveDir != null && !archiveDir.isAbsolute())
            {
                archiveDir = Paths.resolvePathToDataRoot(archiveDir);
            }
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

    public void setCollisionBehavior(FileCollisionBehavior collisionBehavior)
        {
            this.collisionBehavior = collisionBehavior;
        }

    public boolean createArchiveFolder()
        {
            return createArchiveFolder;
        }

    public void setCreateArchiveFolder(boolean createArchiveFolder)
        {
            this.createArchiveFolder = createArchiveFolder;
        }
  }
