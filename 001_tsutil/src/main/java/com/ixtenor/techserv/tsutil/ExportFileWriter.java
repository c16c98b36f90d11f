package com.ixtenor.techserv.tsutil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileLock;

import org.apache.commons.io.FileUtils;

/**
 * Writes a text file. When a temp folder resolves, output goes to a new temp file there and is
 * published to the output path on close(). Otherwise it is written in place.
 */
public class ExportFileWriter {

  //****************************************************************************
  // Constants
  //****************************************************************************
  public static final String defaultEncoding = "UTF-8";

  /**
   * This sentinel means "not resolved yet", while null means "resolved, none". The checks use ==,
   * so another File("null") never counts as the sentinel.
   */
  protected static final File nullFolder = new File("null");

  //****************************************************************************
  // Instance Variables and Methods
  //****************************************************************************
  
  protected FileOutputStream outputStream;
  protected Writer writer;
  protected FileLock lock;

  protected boolean autoLock = true;

  protected File tempFolder = nullFolder;
  protected File tempFolderFromProperty = nullFolder;
  protected File tempFilePath = nullFolder;
  protected File outputFilePath;
  protected File outputFolder;   // Should not be modified except from outputFilePath

  protected boolean appendMode;
  protected boolean useBufferedOutput = true;
  protected NewLine.Type newLineType;

  
  
  public void open(File file) throws Exception {
    open(file, false, defaultEncoding);
  }

  public void open(File file, boolean append) throws Exception {
    open(file, append, defaultEncoding);
  }

  public void open(File file, boolean append, String encoding) throws Exception {
    Log.beginLibTrace("File: " + file + ", Append: " + append + ", Encoding: " + encoding);
    try {
      Util.check(file, "File path");
      Util.check(encoding, "File Encoding");
      
      // Make sure any previously opened file is closed before proceeding.
      close();
      
      // Set instance variables
      setAppendMode(append);
      // This must precede validateSettings(), which needs the output folder derived here.
      setOutputFilePath(file);

      // Check all settings for sanity
      validateSettings();
      
      // Use temporary location if necessary
      if (useTempFolder()) {
        // This creates the temp file. The output path is not touched until publish().
        file = getTempFilePath();
        Log.debug("Using temporary file: " + file);
      } else {
        if (file.exists()) {
          Log.debug("Opening existing file: " + file + "; Size = " + file.length());
        } else {
          Log.debug("Creating new file: " + file);
        }
      }
      
      // Open the file in the requested location
      setOutputStream(new FileOutputStream(file, append));
      try {
        setWriter(new OutputStreamWriter(getOutputStream(), encoding));
      } catch (IOException ex) {
        getOutputStream().close();
        setOutputStream(null);
        throw ex;
      }
      
      if (useBufferedOutput()) {
        // With buffering, written text may stay in memory until flush or close.
        setWriter(new BufferedWriter(getWriter()));
      }
      
    } finally {
      Log.endLibTrace();
    }
  }

  protected void reset() {
    setOutputStream(null);
    setWriter(null);
    setLock(null);
    setTempFilePath(nullFolder);
  }


  //****************************************************************************
  // Temp Folder
  //****************************************************************************
  
  public File getTempFolder() {
    // Resolved once. A null result is kept, because null no longer equals the sentinel, so the
    // property is not consulted again.
    if (tempFolder == nullFolder) {
      tempFolder = getTempFolderFromProperty();
      if (null != tempFolder) {
        tempFolder = tempFolder.getAbsoluteFile();
      }
    }
    return tempFolder;
  }

  public void setTempFolder(File tempFolderPath) throws RuleError {
    Log.beginLibTrace(tempFolderPath);
    try {
      if (isOpen()) {
        // publish() reads the temp folder again. Changing it while open would split the temp file
        // from the folder in use.
        throw new RuleError("Temporary folder cannot be changed after the output file is opened.");
      }
      
      tempFolder = tempFolderPath;
      if (null != tempFolder) {
        tempFolder = tempFolder.getAbsoluteFile();
      }
    } finally {
      Log.endLibTrace();
    }
  }
  
  /** 
   * Reads the temp folder from the configuration property named
   * ExportFileWriter.TempFolder. 
   * Returns null if the property does not exist or does not point to an 
   * existing, writable folder. 
   */
  protected File getTempFolderFromProperty() {
    try {
      // The property is read at most once per instance. Because the field is set to null first, an
      // exception leaves null, and no retry follows.
      if (tempFolderFromProperty == nullFolder) {
        tempFolderFromProperty = null;
        String propName = "ExportFileWriter.TempFolder";
        File p = Util.getConfigurationMgr().getFileProperty(propName);
        if (null != p) {
          if (Paths.isWritableFolder(p)) {
            Log.debug(propName + " Property found and is an existing, writable folder: " + p);
            tempFolderFromProperty = p;
          } else {
            Log.debug(propName + " Property found but is not an existing, writable folder: " + p);
          }
        }
      }
    } catch (Exception ex) {
      Log.exception(ex);
    }
    return tempFolderFromProperty;
  }
  
  
  
  //****************************************************************************
  // File Locking
  //****************************************************************************
  
  /** Lock the output file */
  public boolean lockFile(boolean block) throws IOException {
    boolean retValue = false;
    Log.beginLibTrace(block);
    try {
      // The lock is on the stream being written, which is the temp file when one is in use, not
      // the output path. lock() waits; tryLock() returns null if another process holds the file. A
      // second overlapping lock from this JVM throws OverlappingFileLockException.
      if (!isLocked()) {
        if (block) {
          setLock(getOutputStream().getChannel().lock());
        } else {
          setLock(getOutputStream().getChannel().tryLock());
        }
        if (null == getLock()) {
          Log.libTrace("File lock attempt failed");
        } else {
          Log.libTrace("File successfully locked");
          retValue = true;
        }
      } else {
        // Already locked
        Log.libTrace("File is already locked");
      }
    } finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }


  
  /** Unlock the output file */
  public void unlockFile() throws IOException {
    Log.beginLibTrace();
    try {
      if (getLock() != null) {
        getLock().release();
        setLock(null);
      } else {
        Log.libTrace("File was not locked; Unlock request ignored");
      }
    } finally {
      Log.endLibTrace();
    }
  }
  
  public boolean autoLock() {
    return autoLock;
  }
  
  public void setAutoLock(boolean autoLockFile) {
    this.autoLock = autoLockFile;
  }
  
  public boolean isLocked() {
    // A lock becomes invalid once its channel is closed, so an invalid lock counts as unlocked.
    if (null != getLock() && getLock().isValid()) {
      return true;
    } else {
      return false;
    }
  }

  //****************************************************************************
  // Temp File Handling / Paths
  //****************************************************************************

  public boolean deleteTempFileOnPublish() {
    // All of these conditions must be true for the temp file to be deleted
    // on publish.
    // 1. Using temp folder
    // 2. Do not ever modify existing files, and temp folder files are
    //    always new, so the file must never contain any existing content.
    if ( useTempFolder() 
      && !appendMode() 
       ) {
      return true;
    } else {
      return false;
    }
  }
  
  protected void setTempFilePath(File tempFilePath) {
    this.tempFilePath = tempFilePath;
  }

  public File getTempFilePath() throws IOException {
    // Created on the first call only. Without a temp folder or output path, null is stored and
    // returned from then on.
    if (tempFilePath == nullFolder) {
      if (useTempFolder() && null != getOutputFilePath()) {
        // Create the temporary file
        tempFilePath = File.createTempFile("~ExportFileWriter", ".tmp", getTempFolder());

        // If this file cannot be permitted to exist again, register it as a
        // temporary file so it can be cleaned up. Otherwise, the user
        // must delete it later as needed.
        if (deleteTempFileOnPublish()) {
          Util.addTemporaryFile(tempFilePath);
        }
        
      } else {
        tempFilePath = null;
      }
    }
    return tempFilePath;
  }
  
  protected void setOutputFilePath(File outputFilePath) {
    this.outputFilePath = outputFilePath;
    if (null != outputFilePath) {
      // Made absolute so the parent is known even for a bare name. For example, "out.txt" becomes
      // "<cwd>/out.txt" with parent "<cwd>".
      this.outputFilePath = outputFilePath.getAbsoluteFile();
      setOutputFolder(this.outputFilePath.getParentFile());
    }
  }

  public File getOutputFilePath() {
    return outputFilePath;
  }
  
  protected boolean useTempFolder() {
    if (null == getTempFolder()) {
      return false;
    } else {
      return true;
    }
  }

  
  //****************************************************************************
  // Writing
  //****************************************************************************
  
  public void write(String str) throws IOException {
    Log.beginLibTrace(str);
    try {

      // When autoLock is on, each write() takes the lock and then releases it. Buffered text may
      // reach the file after the release.
      if (autoLock()) {
        lockFile(true);
      }

      try {
        getWriter().write(str);

        if (!useBufferedOutput()) {
          // If not buffered, just flush every time.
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

  public void writeln(String str) throws IOException {
    write(str+newLine());
  }

  public String newLine() {
    return NewLine.newLine(newLineType);
  }


  protected Writer getWriter() {
    return writer;
  }

  protected void setWriter(Writer writer) {
    this.writer = writer;
  }


  
  public boolean useBufferedOutput() {
    return useBufferedOutput;
  }
  
  public void setUseBufferedOutput(boolean useBufferedOutput) {
    this.useBufferedOutput = useBufferedOutput;
  }




  public boolean isOpen() {
    // Open state is tracked only by the writer. reset() clears it.
    if (getWriter() != null) {
      return true;
    } else {
      return false;
    }
  }
  
  public FileOutputStream getOutputStream() {
    return outputStream;
  }

  protected void setOutputStream(FileOutputStream outputStream) {
    this.outputStream = outputStream;
  }


  public FileLock getLock() {
    return lock;
  }

  protected void setLock(FileLock lock) {
    this.lock = lock;
  }


  
  
  //****************************************************************************
  // Close and Finalize
  //****************************************************************************
  
  public void close() throws Exception {
    Log.beginLibTrace();
    try {
      // publish() runs before the writer is closed because it flushes through the writer. When
      // nothing is open this is a no-op.
      if (isOpen()) {
        Log.debug("Closing output file and publishing");
        // Move temp file to possibly existing output file, then close the file
        try {
          publish();
        } finally {
          // Close the file so it and its temp file can be deleted at any time now
          getWriter().close();

          reset();
        }
      }
    } finally {
      Log.endLibTrace();
    }
  }


  /**
   * Closes and deletes the output file.
   * It may also need to delete the temp file.
   */
  public void deleteExportFile() {
    Log.beginLibTrace();
    try {
      Log.debug("Deleting export and temporary files");
      // Closes without publishing; both the temp file and any file at the output path are deleted.
      // Errors are logged, not thrown.
      if (isOpen()) {
        getWriter().close();
      }
      if ((null != getTempFilePath()) && getTempFilePath().exists()) {
        getTempFilePath().delete();
      }
      if ((null != getOutputFilePath()) && getOutputFilePath().exists()) {
        getOutputFilePath().delete();
      }
      reset();
    } catch (Exception ex) {
      Log.exception(ex);
    } finally {
      Log.endLibTrace();
    }
  }

  public NewLine.Type getNewLineType() {
    return newLineType;
  }

  public void setNewLineType(NewLine.Type newLineType) {
    this.newLineType = newLineType;
  }
  


  
  
  
  
  
  
  //****************************************************************************
  // Protected methods
  //****************************************************************************
  
  protected void validateSettings() throws RuleError {
    Log.beginLibTrace();
    try {
      if ( useTempFolder() ) {
        // The output folder comes only from setOutputFilePath(), so open() must have set a path.
        if ( getOutputFolder() == null ) {
          throw new RuleError("Output Folder not set when it should be");
        }
        
        // This is compared after both paths are made absolute.
        if (getOutputFolder().equals(getTempFolder())) {
          throw new RuleError("Temporary Folder must be different from output folder");
        }
        
        if ( ! Paths.isWritableFolder(getTempFolder())) {
          throw new RuleError("Temporary Folder is not writable: " + getTempFolder());
        }
        
        if ( appendMode() ) {
          // The temp file always starts empty, and publish() replaces the output, so appended
          // content would be lost.
          throw new RuleError("Append Mode is not supported when creating files in temporary folders");
        }
      }
      
    } finally {
      Log.endLibTrace();
    }
  }
  
  protected boolean appendMode() {
    return appendMode;
  }

  protected void setAppendMode(boolean appendMode) {
    this.appendMode = appendMode;
  }
  
  protected File getOutputFolder() {
    return outputFolder;
  }
  
  protected void setOutputFolder(File outputFolder) {
    this.outputFolder = outputFolder;
  }
  
  
  
  
  
  
  protected void publish() throws Exception {
    Log.beginLibTrace();
    try {
      if (useTempFolder()) {
        // Using a temporary folder means we are writing a new file or we
        // are overwriting an export file that already exists.
        Log.debug("Publishing temporary file to output path: " + getOutputFilePath());

        // Make sure whatever has been written is saved
        getWriter().flush();
        
        // Now we rename the temp file to the final output name.
        // However, since this may be coming from a tmp/temp location, it may 
        // be on a different device and renaming may not work. To get around 
        // this, we copy to another tmp file in the output folder then rename.
        File tmpOutputFile = File.createTempFile("~ExportFileWriter", ".tmp", getOutputFolder());
        // The copy is registered as temporary so it can be cleaned up if the rename does not
        // happen.
        Util.addTemporaryFile(tmpOutputFile);
        Log.debug("Copying output file to output folder as " + tmpOutputFile);
        FileUtils.copyFile(getTempFilePath(), tmpOutputFile);
        Log.debug("File copied successfully");
        if (getOutputFilePath().exists() ) {
          Log.debug("Existing file will be deleted");
          if (!getOutputFilePath().delete()) {
            throw new RuleError("Unable to delete existing file: " + getOutputFilePath());
          }
          Log.debug("Existing file deleted");
        } else {
          Log.debug("No existing output file; no deletion necessary");
        }
        Log.debug("Renaming temporary file to final name");
        Paths.renameFile(tmpOutputFile, getOutputFilePath());
        Log.debug("File renamed successfully");
        // Note that if something goes wrong here, the temp file currently being
        // published will be left behind.
        Log.debug("Publish completed successfully");
        
      } else {
        // Using the native location for the output file, so no publish needed
        Log.debug("Not using temporary folder. No publish needed.");
      }
    } finally {
      // The lock is released whether or not publishing succeeds.
      if (isLocked()) {
        unlockFile();
      }

      Log.endLibTrace();
    }
  }
  
}
