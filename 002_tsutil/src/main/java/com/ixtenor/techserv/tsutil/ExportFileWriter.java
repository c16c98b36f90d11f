package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.NewLine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileLock;

import org.apache.commons.io.FileUtils;

/**
Helper class for writing files in a safe manner. This class uses a locking
mechanism to prevent concurrent access to the file and may optionally use
a temporary location to write a file before moving it to its final destination,
which will help prevent consumers from incorrectly reading a file that isn't
ready or that's still being written (e.g. writing an export file directly to
an opentext watched folder).
<p>

File locking works correctly on most operating systems. However, some
situations can cause this code to hang while waiting to access a file which
may or may not have been opened by this process. The most common issue is
when another application has opened the file for writing but has not released
the file handle. There is not much that can be done in that case aside from
finding the offending application and restarting it.<p>

<i>Note that this class does not insert a file header into its output stream
when re-opening an existing output file in append mode.</i>
*/
public class ExportFileWriter
{
    /**
     * Encoding used by the one- and two-argument open overloads.
     */
    public static final String defaultEncoding = "UTF-8";

    protected FileOutputStream outputStream;
    protected Writer writer;
    protected FileLock lock;
    protected boolean autoLock;
    /**
     * Boxed so that null can mean "not decided yet". On first use, useTempFolder() reads the temp
     * folder property once and replaces null with true or false.
     */
    protected Boolean useTempFolder;
    protected File tempFolderPath;
    protected File tempFilePath;
    protected File outputFilePath;
    protected File outputFolder;
    protected boolean appendMode;
    protected boolean useBufferedOutput;
    protected NewLine.Type newLineType;

    /**
     * Defaults are: temp folder undecided, automatic locking on and buffered output on.
     */
    public ExportFileWriter()
    {
        //Since our state can change over time, it's important to call the reset
        //method in our constructor so any variables using their default values
        //get reset
        reset();
        setUseTempFolder(null);
        tempFolderPath = null;
        setAutoLock(true);
        setUseBufferedOutput(true);
    }

    /**
     * Clears only the per-file handles and the temp file path. Output path, append mode, temp
     * folder and newline settings survive, so the same instance can be reopened with the same
     * configuration.
     */
    protected void reset()
    {
        setOutputStream(null);
        setWriter(null);
        setLock(null);
        setTempFilePath(null);
    }

    //Wrapper method - most applications just use the default encoding
    public void open(File file) throws Exception
    {
        open(file, false, defaultEncoding);
    }

    //Wrapper method - most applications just use the default encoding
    public void open(File file, boolean append) throws Exception
    {
        open(file, append, defaultEncoding);
    }

    /**
     * Publishes and closes any file this instance already had open, then opens the new one. A null
     * file or encoding fails Util.check before anything is closed.
     */
    public void open(File file, boolean append, String encoding) throws Exception
    {
        Log.beginLibTrace("File: " + file + ", Append: " + append
            + ", Encoding: " + encoding);
        try {
            Util.check(file, "File path");
            Util.check(encoding, "File Encoding");
            // Must run before the new path and mode are stored, because close() publishes to
            // getOutputFilePath(), which still names the previous file at this point.
            this.close();

            setAppendMode(append);
            setOutputFilePath(file);
            // Validation reads the append mode and output folder just stored, so it has to follow
            // the two setters.
            validateSettings();

            if (useTempFolder()) {
                // The stream is opened on the temp file, not the final path; the final file only
                // appears when close() publishes. Validation rejects append together with a temp
                // folder, so append is false on this branch.
                file = getTempFilePath();
                Log.debug("Using temporary file: " + file);
            } else {
                if (file.exists()) {
                    Log.debug("Opening existing file: " + file + "; Size = " + file.length());
                } else {
                    Log.debug("Creating new file: " + file);
                }
            }

            // FileOutputStream creates the file if it is missing and truncates it unless append is
            // true.
            setOutputStream(new FileOutputStream(file, append));
            try {
                setWriter(new OutputStreamWriter(getOutputStream(), encoding));
            } catch (IOException e) {
                getOutputStream().close();
                setOutputStream(null);
                throw e;
            }
            // The buffer sits above the encoder, so buffered text does not reach getOutputStream()
            // until the writer is flushed.
            if (useBufferedOutput()) {
                setWriter(new BufferedWriter(getWriter()));
            }
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * Returns the temporary folder where files are created before moving them
     * to the final output location.
     * @return the tempFolderPath.  May be null if useTempFolder is false.
     */
    public File getTempFolderPath()
    {
        // Calling useTempFolder() here can trigger the one-time property lookup.
        File retValue = null;
        if (useTempFolder()) {
            retValue = tempFolderPath;
        }
        return retValue;
    }

    public void setTempFolderPath(File tempFolder) throws RuleError
    {
        Log.beginLibTrace(tempFolder);
        try {
            if (isOpen()) {
                // The temp file is created in the current folder when the file opens, so the
                // folder is fixed while a file is open.
                throw new RuleError("Temporary folder cannot be changed after the output file is opened.");
            } else if (tempFolder != null) {
                // Stored absolute so that validateSettings can compare it with the absolute output
                // folder. A relative and an absolute form of the same folder would otherwise
                // compare unequal.
                tempFolder = tempFolder.getAbsoluteFile();
                if (!Paths.isWritableFolder(tempFolder)) {
                    throw new RuleError("Folder is not an existing, writable folder: "
                        + tempFolder);
                } else {
                    tempFolderPath = tempFolder;
                    setUseTempFolder(true);
                }
            } else {
                // Explicitly false rather than null, so a later property lookup cannot switch the
                // temp folder back on.
                tempFolderPath = null;
                setUseTempFolder(false);
            }
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * Returns the full path of the temporary file where data is being written.
     * If useTempFolder is false, the returned path is null. If the output file
     * path is set and useTempFolder is true, a temporary file is created when
     * the getTempFilePath method is called for the first time.
     */
    public File getTempFilePath() throws IOException
    {
        // Created once per open file and kept until reset(), so an empty file exists on disk from
        // this call on. Returns null while no output path is set.
        if (tempFilePath == null && useTempFolder() && getOutputFilePath() != null) {
            tempFilePath = File.createTempFile("~ExportFileWriter", ".tmp", getTempFolderPath());
            // Registered for cleanup only when not appending.
            if (deleteTempFileOnPublish()) {
                Util.addTemporaryFile(tempFilePath);
            }
        }
        return tempFilePath;
    }

    protected void setTempFilePath(File tempFilePath)
    {
        this.tempFilePath = tempFilePath;
    }

    /**
    Closes any open output stream and writer. If the output file was not open,
    this method does nothing.
    */
    public void close() throws Exception
    {
        Log.beginLibTrace();
        try {
            // Publishing comes first because it flushes the writer and copies the temp file, so it
            // needs the writer still open. Closing the writer also closes the stream, and with it
            // any lock on its channel. The writer is closed and reset() runs even when publishing
            // fails.
            if (isOpen()) {
                Log.debug("Closing output file and publishing");
                try {
                    publish();
                } finally {
                    getWriter().close();
                    reset();
                }
            }
        } finally {
            Log.endLibTrace();
        }
    }

    /**
    Uses the built-in JVM features to obtain a file lock on the current output
    file. Other Java or native processes should respect this lock and not write
    or read the same file while it is locked.
    */
    public boolean lockFile(boolean block) throws IOException
    {
        boolean retValue = false;
        Log.beginLibTrace(block);
        try {
            // FileChannel throws OverlappingFileLockException if this JVM already holds an
            // overlapping lock. An existing valid lock is therefore reported as false instead of
            // requesting a second one. Requires an open file, because getOutputStream() is null
            // otherwise.
            if (!isLocked()) {
                //block -> lock(), !block -> tryLock()
                if (block) {
                    // lock() waits until no other process holds the file; tryLock() returns null
                    // at once if one does.
                    setLock(getOutputStream().getChannel().lock());
                } else {
                    setLock(getOutputStream().getChannel().tryLock());
                }

                if (getLock() == null) {
                    Log.libTrace("File lock attempt failed");
                } else {
                    Log.libTrace("File successfully locked");
                    retValue = true;
                }
            } else {
                Log.libTrace("File is already locked");
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    public void unlockFile() throws IOException
    {
        Log.beginLibTrace();
        try {
            if (getLock() != null) {
                // The field is cleared too, so isLocked() and a later lockFile() start fresh.
                getLock().release();
                setLock(null);
            } else {
                Log.libTrace("File was not locked; Unlock request ignored");
            }
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * Controls whether the file will be locked before writing and unlocked
     * afterward (in the "write" and "writeln" methods). The default value is
     * true. Note that if this value is true and the lockFile method is called
     * directly, the file would be locked while that method executes, then immediately
     * unlocked to perform the requested write. To hold a file lock for multiple
     * writes, this value should be set to false, and the lockFile/unlockFile
     * methods should be called directly.
     * @return the autoLock
     */
    public boolean autoLock()
    {
        return autoLock;
    }

    /**
     * Controls whether the file will be locked before writing and unlocked
     * afterward (in the "write" and "writeln" methods). The default value is
     * true. Note that if this value is true and the lockFile method is called
     * directly, the file would be locked while that method executes, then immediately
     * unlocked to perform the requested write. To hold a file lock for multiple
     * writes, this value should be set to false, and the lockFile/unlockFile
     * methods should be called directly.
     * @param autoLockFile the autoLock to set
     */
    public void setAutoLock(boolean autoLockFile)
    {
        this.autoLock = autoLockFile;
    }

    /**
    Returns true if the output file is open and locked. This does not mean the
    the file is locked by another process! It simply means the JVM has a lock
    on the file.
    */
    public boolean isLocked()
    {
        // A lock becomes invalid once it is released or its channel is closed, so a non-null stale
        // lock counts as unlocked.
        if (getLock() != null && getLock().isValid()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the temporary file should be deleted once it has been
     * published - i.e. after it has been copied to the final output file path
     *
     */
    public boolean deleteTempFileOnPublish()
    { //Delete the temp file if it is in use AND we're not appending to the final output file
        // validateSettings rejects append mode with a temp folder, so while a file is open this
        // reduces to useTempFolder().
        if (useTempFolder() && !appendMode()) {
            return true;
        } else {
            return false;
        }
    }

    public void write(String str) throws IOException
    {
        Log.beginLibTrace(str);
        try {
            // If the caller already holds a lock from lockFile(), this call returns false, but the
            // unlock below still releases that lock, also when the write throws.
            if (autoLock()) {
                lockFile(true);
            }
            try {
                getWriter().write(str);
                if (!useBufferedOutput()) {
                    //Flush immediately when buffered output is disabled
                    getWriter().flush();
                }
            } finally {
                if (autoLock()) {
                    unlockFile();
                }
            }
        } finally {
            Log.endLibTrace();
        }
    }

    public void writeln(String str) throws IOException
    {
        // The line ending comes from newLineType, which this class never assigns a default.
        write(str + newLine());
    }

    public String newLine()
    {
        return NewLine.newLine(newLineType);
    }

    /**
     * To force immediate writes to the file, set this value to false.
     * The default value is true.
     * @return the useBufferedOutput
     */
    public boolean useBufferedOutput()
    {
        return useBufferedOutput;
    }

    /**
     * To force immediate writes to the file, set this value to false.
     * The default value is true.
     * @param useBufferedOutput the useBufferedOutput to set
     */
    public void setUseBufferedOutput(boolean useBufferedOutput)
    {
        this.useBufferedOutput = useBufferedOutput;
    }

    public boolean isOpen()
    {
        // Open state is tracked by the writer alone; reset() nulls it after close.
        if (getWriter() != null) {
            return true;
        } else {
            return false;
        }
    }

    public FileOutputStream getOutputStream()
    {
        return outputStream;
    }

    public FileLock getLock()
    {
        return lock;
    }

    /**
     * Discards the current output: the writer is closed without publishing, and both the temp file
     * and the final output file are deleted. Failures are logged, never thrown, and reset() is
     * skipped if one occurs first.
     */
    public void deleteExportFile()
    {
        Log.beginLibTrace();
        try {
            Log.debug("Deleting export and temporary files");
            if (isOpen()) {
                getWriter().close();
            }
            // If no temp file exists yet and a temp folder is in use, getTempFilePath() creates
            // one here, which is then deleted straight away.
            if (getTempFilePath() != null && getTempFilePath().exists()) {
                getTempFilePath().delete();
            }
            if (getOutputFilePath() != null && getOutputFilePath().exists()) {
                getOutputFilePath().delete();
            }
            reset();
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * @return the newLineType
     */
    public NewLine.Type getNewLineType()
    {
        return newLineType;
    }

    /**
     * @param newLineType the newLineType to set
     */
    public void setNewLineType(NewLine.Type newLineType)
    {
        this.newLineType = newLineType;
    }

    /**
     * For temp file support, this is the final destination file.
     * @return the outputFilePath
     */
    public File getOutputFilePath()
    {
        return outputFilePath;
    }

    /**
     * Reads the temporary folder from the properties file via the
     * "ExportFileWriter.TempFolder" key and, if one is set, passes it
     * to setTempFolderPath(). Always returns null.
     */
    protected File setTempFolderFromProperty()
    {
        File retValue = null;
        try {
            // Errors here, including an unwritable folder named by the property, are logged and
            // leave the temp folder off.
            final String propName = "ExportFileWriter.TempFolder";
            File value = Util.getConfigurationMgr().getFileProperty(propName);
            if (value != null) {
                setTempFolderPath(value);
            }
        } catch (Exception e) {
            Log.exception(e);
        }
        return retValue;
    }

    protected void setOutputFilePath(File outputFilePath)
    {
        this.outputFilePath = outputFilePath;
        if (outputFilePath != null) {
            // Made absolute so getParentFile() is never null for a bare name. For example,
            // "out.csv" resolves under the working directory, which then becomes the output
            // folder. A null path leaves the previous output folder in place.
            this.outputFilePath = outputFilePath.getAbsoluteFile();
            setOutputFolder(this.outputFilePath.getParentFile());
        }
    }

    protected boolean useTempFolder()
    {
        try {
            if (useTempFolder == null) {
                // Set to false before the lookup, so the lookup runs only once and a missing or
                // invalid property leaves the temp folder off. setTempFolderPath() switches it to
                // true on success.
                setUseTempFolder(false);
                File folder = setTempFolderFromProperty();
                if (folder != null) {
                    setTempFolderPath(folder);
                }
            }
        } catch (RuleError e) {
            Log.exception(e);
        }
        return useTempFolder != null ? useTempFolder.booleanValue() : false;
    }

    /**
     * Sets the value of useTempFolder. This should only be set
     * before a file is opened.
     */
    public void setUseTempFolder(Boolean useTempFolder)
    {
        this.useTempFolder = useTempFolder;
    }

    protected Writer getWriter()
    {
        return writer;
    }

    protected void setWriter(Writer writer)
    {
        this.writer = writer;
    }

    protected void setOutputStream(FileOutputStream outputStream)
    {
        this.outputStream = outputStream;
    }

    protected void setLock(FileLock lock)
    {
        this.lock = lock;
    }

    /**
     * Returns the folder that the final output file will be
     * created in.
     */
    protected File getOutputFolder()
    {
        return outputFolder;
    }

    /**
     * This is called internally and is called during the open method.
     */
    protected void setOutputFolder(File outputFolder)
    {
        this.outputFolder = outputFolder;
    }

    /**
     * Tests whether the output path, write mode, and temporary directory
     * configurations are compatible with each other.
     */
    protected void validateSettings() throws RuleError
    {
        Log.beginLibTrace();
        try {
            if (useTempFolder()) {
                if (getOutputFolder() == null) {
                    throw new RuleError("Output Folder not set when it should be");
                } else if (getOutputFolder().equals(getTempFolderPath())) {
                    throw new RuleError("Temporary Folder must be different from output folder");
                } else if (!Paths.isWritableFolder(getTempFolderPath())) {
                    throw new RuleError("Temporary Folder is not writable: "
                        + getTempFolderPath());
                } else if (appendMode()) {
                    throw new RuleError("Append Mode is not supported when creating files in temporary folders");
                }
            }
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * This method ensures that the output file has been copied properly to its
     * destination path, and is being renamed so as to prevent issues if a
     * consumer is watching the target directory. The temp file, which is the
     * file being written to, is copied to the same folder as the <i>final</i>
     * output file, so the rename operation is as fast as possible.
     */
    protected void publish() throws Exception
    {
        Log.beginLibTrace();
        try {
            // The order is: flush, copy to a temp name inside the output folder, then rename
            // within that folder. The final name therefore only ever appears with complete
            // content. The old output is deleted only after the copy, just before the rename.
            if (useTempFolder()) {
                Log.debug("Publishing temporary file to output path: " + getOutputFilePath());
                // Buffered text must reach the temp file before it is copied.
                getWriter().flush();
                //Creating the temporary file can fail with an IOException
                //("Unable to create temporary file") if Java lacks write
                //access to the target folder
                File tmpOutputFile = File.createTempFile("~ExportFileWriter", ".tmp", getOutputFolder());
                // Registered for cleanup in case the copy or the rename leaves it behind.
                Util.addTemporaryFile(tmpOutputFile);
                Log.debug("Copying output file to output folder as " + tmpOutputFile);
                // Part of Apache Commons IO. This ensures the
                // file is fully moved to the final output directory
                FileUtils.copyFile(getTempFilePath(), tmpOutputFile);
                Log.debug("File copied successfully");
                if (getOutputFilePath().exists()) {
                    Log.debug("Existing file will be deleted");
                    if (!getOutputFilePath().delete()) {
                        throw new RuleError("Unable to delete existing file: "
                            + getOutputFilePath());
                    } else {
                        Log.debug("Existing file deleted");
                    }
                } else {
                    Log.debug("No existing output file; no deletion necessary");
                }
                Log.debug("Renaming temporary file to final name");
                Paths.renameFile(tmpOutputFile, getOutputFilePath());
                Log.debug("File renamed successfully");
                Log.debug("Publish completed successfully");
            } else {
                Log.debug("Not using temporary folder. No publish needed.");
            }
        } finally {
            // Runs even when publishing fails, so no lock is held past this call.
            if (isLocked()) {
                unlockFile();
            }
            Log.endLibTrace();
        }
    }

    protected boolean appendMode()
    {
        return appendMode;
    }

    protected void setAppendMode(boolean appendMode)
    {
        this.appendMode = appendMode;
    }
}
