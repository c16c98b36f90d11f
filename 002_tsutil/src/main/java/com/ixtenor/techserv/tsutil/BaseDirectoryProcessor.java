package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Base class for processing all files in a directory (and optionally its sub-directories).
 */
public abstract class BaseDirectoryProcessor {

   /**
    * Folder name used beside the first archived file when neither an archiver nor an archive path
    * was given; for example, a file in /in gives /in/Archive.
    */
   private static final String defaultArchiveDirectoryName = "Archive";

   /**
    * Accepts regular files only, so the default listing leaves sub-directories out; they are
    * reached only through the directory filter when recursion is on.
    */
   public static class FileFileFilter extends AbstractFileFilter {
      public static final IOFileFilter INSTANCE = new FileFileFilter();
      /**
       * The filter holds no state, so the shared INSTANCE serves every caller.
       */
      protected FileFileFilter() {
      }
      @Override
      public boolean accept(File fl) {
         return fl.isFile();
      }
   }

   /**
    * Fallbacks returned by the getters when no filter was set; the file default and the directory
    * default split one listing into two separate halves.
    */
   private static final FileFilter defaultFilterForFiles = FileFileFilter.INSTANCE;
   private static final FileFilter defaultFilterForDirectories = DirectoryFileFilter.INSTANCE;

   protected File directoryPath;
   protected File archivePath;
   protected FileArchiver archiver;
   protected boolean archivingDisabled;
   /**
    * Holds a FilenameFilter, FileFilter, IOFileFilter or String[] of extensions; listFiles picks
    * the listing call by runtime type, and a value of any other type lists every entry unfiltered.
    */
   protected Object filterForFiles;
   protected boolean processSubDirectories;
   protected Object filterForDirectories;
   protected File currentDirectory;
   protected File currentFile;
   /**
    * Created lazily and not cleared here, so they accumulate across runs and across recursive
    * sub-directory calls.
    */
   protected Set<File> filesProcessed;
   protected Set<File> filesWithErrors;

   public BaseDirectoryProcessor() {
   }

   /**
    * Given a directory path, an archive path, a regular expression that specifies
    * files to include for processing, and a specification for the file archiver,
    * constructs a new directory processor.
    * 
    * @param directoryPath - the directory whose files will be processed.
    * @param archivePath - the directory to which files will be archived (optional),
    *                      if null then the default archive directory will be used.
    * @param regexPattern - a regular expression that will be used to match files
    *                      to be processed.
    * @param fileArchiver - the file archiver implementation (optional), if null
    *                       then the standard/default file archiver implementation
    *                       {@link FileArchiverStandard} will be used.
    * @throws RuleError - if the regular expression pattern is invalid.
    * @see java.util.regex.Pattern
    */
   public BaseDirectoryProcessor(File directoryPath,
                                 File archivePath,
                                 String regexPattern,
                                 FileArchiver fileArchiver)
      throws RuleError {
      setDirectoryPath(directoryPath);
      setArchivePath(archivePath);
      // All filter setters write the same field, so each constructor installs exactly one kind of
      // file filter. An invalid pattern throws RuleError here, after the directory and archive
      // paths are already stored.
      setFilePattern(regexPattern);
      // A null archiver is allowed; archiveFile creates a FileArchiverStandard on first use.
      setArchiver(fileArchiver);
   }

   /**
    * Given a directory path, an archive path (optional), a file filter that 
    * will determine which files are to be processed, and a specification for 
    * the file archiver, constructs a new directory processor.
    * 
    * @param directoryPath - the directory whose files will be processed.
    * @param archivePath - the directory to which files will be archived (optional),
    *                      if null then the default archive directory will be used.
    * @param filenameFilter - a filter that is used to determine which files should
    *                         be processed.
    * @param fileArchiver - the file archiver implementation (optional), if null
    *                       then the standard/default file archiver implementation
    *                       {@link FileArchiverStandard} will be used.
    */
   public BaseDirectoryProcessor(File directoryPath,
                                 File archivePath,
                                 FilenameFilter filenameFilter,
                                 FileArchiver fileArchiver) {
      setDirectoryPath(directoryPath);
      setArchivePath(archivePath);
      setFilenameFilter(filenameFilter);
      setArchiver(fileArchiver);
   }

   /**
    * Given a directory path, an archive path (optional), a file filter that 
    * will determine which files are to be processed, and a specification for 
    * the file archiver, constructs a new directory processor.
    * 
    * @param directoryPath - the directory whose files will be processed.
    * @param archivePath - the directory to which files will be archived (optional),
    *                      if null then the default archive directory will be used.
    * @param fileFilter - a filter that is used to determine which files should
    *                     be processed.
    * @param fileArchiver - the file archiver implementation (optional), if null
    *                       then the standard/default file archiver implementation
    *                       {@link FileArchiverStandard} will be used.
    */
   public BaseDirectoryProcessor(File directoryPath,
                                 File archivePath,
                                 FileFilter fileFilter,
                                 FileArchiver fileArchiver) {
      setDirectoryPath(directoryPath);
      setArchivePath(archivePath);
      setFileFilter(fileFilter);
      setArchiver(fileArchiver);
   }

   /**
    * Given a directory path, an archive path (optional), a list of file name
    * extensions that determines which files are to be processed, and a
    * specification for the file archiver, constructs a new directory processor.
    * 
    * @param directoryPath - the directory whose files will be processed.
    * @param archivePath - the directory to which files will be archived (optional),
    *                      if null then the default archive directory will be used.
    * @param extensions - a list of file name extensions that determines 
    *                     which files in the directory will be processed.
    * @param fileArchiver - the file archiver implementation (optional), if null
    *                       then the standard/default file archiver implementation
    *                       {@link FileArchiverStandard} will be used.
    */
   public BaseDirectoryProcessor(File directoryPath,
                                 File archivePath,
                                 String[] extensions,
                                 FileArchiver fileArchiver) {
      setDirectoryPath(directoryPath);
      setArchivePath(archivePath);
      // setFileExtensions strips leading dots in the caller's own array and throws if the array is
      // null.
      setFileExtensions(extensions);
      setArchiver(fileArchiver);
   }

   /**
    * Given a directory path, an archive path (optional), a file filter that 
    * will determine which files are to be processed, and a specification for 
    * the file archiver, constructs a new directory processor.
    * 
    * @param directoryPath - the directory whose files will be processed.
    * @param archivePath - the directory to which files will be archived (optional),
    *                      if null then the default archive directory will be used.
    * @param fileFilter - a filter that is used to determine which files should
    *                     be processed.
    * @param fileArchiver - the file archiver implementation (optional), if null
    *                       then the standard/default file archiver implementation
    *                       {@link FileArchiverStandard} will be used.
    */
   public BaseDirectoryProcessor(File directoryPath,
                                 File archivePath,
                                 IOFileFilter fileFilter,
                                 FileArchiver fileArchiver) {
      setDirectoryPath(directoryPath);
      setArchivePath(archivePath);
      setFileIOFileFilter(fileFilter);
      setArchiver(fileArchiver);
   }

   /**
    * Sets the directory to be processed and processes the files in the directory.
    * 
    * @param path - the directory to be processed.
    * @return true if all files successfully processed and archived (if specified);
    *         otherwise, false.
    * @see #setDirectoryPath(File)
    * @see #run()
    */
   public boolean processDirectory(File path) {
      // Replaces the configured directory path. Sub-directory recursion also goes through here, and
      // run restores the field once its sub-directories are done.
      setDirectoryPath(path);
      return run();
   }

   /**
    * Processes the files in the specified directory.
    *  
    * @return true if all files successfully processed and archived (if specified);
    *         otherwise, false.
    */
   public boolean run() {
      // Starts true and only ever turns false, so one failed process or post-process step makes
      // the directory report false. Later files are still processed.
      boolean retValue = true;
      Log.beginLibTrace("Directory Path: " + getDirectoryPath() + ", Archive Path: " + getArchivePath());
      try {
         // onBegin is inside the try, so the finally always pairs it with onComplete. This
         // includes the early return below and any exception thrown by a hook or by processFile.
         onBegin();
         File[] fileList;
         File path = getDirectoryPath();
         // A null path, or a path that is not a folder, is only logged; the method still returns
         // true.
         if (path != null) {
            Log.debug("Processing files in directory \"" + path + "\"");
            if (getFilterForFiles() != null)
               Log.debug(toString(getFilterForFiles()));
            if (Paths.isFolder(path)) {
               // Set before preprocessDirectory so that hook and the file hooks can read it
               // through getCurrentDirectory.
               setCurrentDirectory(path);
               // If pre-processing fails, stop processing this directory.
               if (!preprocessDirectory(path))
                  return false;
               // File.listFiles returns null when the directory cannot be read, and that null is
               // passed unchanged to preprocessFileList and the emptiness check.
               fileList = listFiles(path, getFilterForFiles());
               // The default sorts in place by pathname so files run in a stable order; overrides
               // may reorder the list or drop entries.
               fileList = preprocessFileList(fileList);
               if (!Util.isEmpty(fileList)) {
                  Log.debug("Matching files found: " + fileList.length);
                  // 1-based position used only in log lines. It advances for skipped files too, so
                  // the last file logs as n/n.
                  int i = 1;
                  for (File file : fileList) {
                     // Set before preProcessFile so every hook for this file sees it through
                     // getCurrentFile.
                     setCurrentFile(file);
                     // Process and archive file depending on rc from preProcessFile() and processFile()
                     boolean processFile = preProcessFile(file);
                     if (!processFile) {
                        Log.debug("Skipping file [" + i++ + "/" + fileList.length + "]: " + file.getName());
                     } else {
                        Log.debug("Processing file [" + i++ + "/" + fileList.length + "]: " + file.getName());
                        // Recorded before processFile runs, so a file whose processing throws is
                        // still in the processed set.
                        getFilesProcessed().add(file);
                        boolean procStatus = processFile(file);
                        if (!procStatus)
                           retValue = procStatus;
                        // Post-processing (archiving by default) runs whether or not processFile
                        // succeeded. The status is passed so an override can handle failed files
                        // differently.
                        boolean postStatus = postProcessFile(file, procStatus);
                        if (!postStatus)
                           retValue = postStatus;
                        // Log/report whether processing of this file was successful or not.
                        if (procStatus && postStatus) {
                           Log.debug("File: " + file.getName() + ": Processed successfully");
                        } else {
                           Log.debug("File: " + file.getName() + ": Processed with errors");
                           // Also collects files whose post-processing returned false. The base
                           // postProcessFile always returns true, so by default only processFile
                           // failures land here.
                           getFilesWithErrors().add(file);
                        }
                     }
                  }
               } else {
                  Log.debug("No files found for processing in directory: " + getDirectoryPath());
                  // Runs when the list is empty; sub-directory processing below still goes ahead.
                  handleNoFilesFound();
               }
               // Reached only after this directory's own files are done, so parent files are
               // always handled before any sub-directory.
               if (processSubDirectories()) {
                  // Uses the directory filter, not the file filter, so the file filter never has
                  // to admit folders.
                  File[] dirList = listFiles(path, getFilterForDirectories());
                  // Each sub-directory runs the full template again through processDirectory,
                  // including onBegin and onComplete. The archive folder (by default the Archive
                  // folder of this directory) is left out, so an archived file is not processed again.
                  File archiveDir = (getArchivePath() == null && getArchiver() == null) ? new File(path, defaultArchiveDirectoryName) : getArchivePath();
                  if (dirList != null)
                     for (File dir : dirList)
                        if (!dir.equals(archiveDir) && !processDirectory(dir))
                           retValue = false;
                  setDirectoryPath(path);
               }
            } else {
               Log.info("Path specified does not exist or is not a directory (folder): " + path);
            }
         } else {
            Log.info("Directory path is null");
         }
      } finally {
         onComplete();
         Log.endLibTrace(retValue);
      }
      return retValue;
   }

   /**
    * Provides a default implementation that converts and object to the appropriate
    * string (if possible) for logging. If not possible, null is returned.
    * 
    * @param obj - the object that is to be converted an rendered as String.
    * @return a String representation of the object if the object type is supported;
    *         otherwise, null is returned.
    */
   public String toString(Object obj) {
      // Returns null for any type other than the four handled below.
      String retValue = null;
      // Order matters: IOFileFilter extends both FilenameFilter and FileFilter, so an IOFileFilter
      // is labelled by this first branch.
      if (obj instanceof FilenameFilter) {
         FilenameFilter filenameFilter = (FilenameFilter) obj;
         retValue = "Matching FilenameFilter: " + filenameFilter.toString();
      } else if (obj instanceof FileFilter) {
         FileFilter fileFilter = (FileFilter) obj;
         retValue = "Matching FileFilter: " + fileFilter.toString();
      } else if (obj instanceof IOFileFilter) {
         IOFileFilter ioFileFilter = (IOFileFilter) obj;
         retValue = "Matching IOFileFilter: " + ioFileFilter.toString();
      } else if (obj instanceof String[]) {
         String[] extensions = (String[]) obj;
         retValue = "Matching extensions: " + Arrays.toString(extensions);
      }
      return retValue;
   }

   /**
    * Processes the currently assigned directory.
    * 
    * @return - true if directory processing was successful; otherwise, false. 
    */
   public boolean processDirectory() {
      return processDirectory(getDirectoryPath());
   }

   /**
    * Determines if a file should be included in the process. The base implementation
    * accepts any "non-null" file. Sub-classes may override this behavior to include
    * (exclude) only specific files for processing.
    * 
    * @param file - the file for which inclusion in the process must be determined.
    * @return true if the file should be processed; otherwise, false.
    */
   public boolean includeFile(File file) {
      if (file != null)
         return true;
      return false;
   }

   /**
    * Processes the specified file. All files for the specified directory are passed
    * to the method unless the method {@link #preProcessFile(File)} is overridden.
    * 
    * @param file - the file that is to be processed.
    * @return true if the file was processed successfully; otherwise, false.
    */
   public abstract boolean processFile(File file);

   // ********************************************************************* //
   // --- Setters ----------------------------------------------------- // 
   // ********************************************************************* //

   /**
    * Given a regular expression that represents file names to be processed, causes
    * subsequent processing to include only files whose names match the regular
    * expression pattern.
    * 
    * @param filePattern - the regular expression pattern that identifies files to
    *                      be included in the process.
    * @throws RuleError - if the regular expression pattern is invalid.
    */
   public void setFilePattern(String filePattern)
      throws RuleError {
      // Replaces any filter set earlier by another setter; only the last filter call takes effect.
      setFilterForFiles(new RegexFilenameFilter(filePattern));
   }

   /**
    * Given a filter that can determine which files are to be processed, causes
    * subsequent processing to include only files that have matching names.
    * 
    * @param filenameFilter - a filter that matches file names to be processed.
    */
   public void setFilenameFilter(FilenameFilter filenameFilter) {
      setFilterForFiles(filenameFilter);
   }

   /**
    * Given a filter that can determine which files are to be processed, causes
    * subsequent processing to include only files that match the filter rules.
    * 
    * @param fileFilter - a filter that matches files to be processed.
    */
   public void setFileFilter(FileFilter fileFilter) {
      setFilterForFiles(fileFilter);
   }

   /**
    * Given an array of file extension names (for example, <i>"xml"</i> or 
    * <i>"txt"</i>) to be processed, causes subsequent processing to include only
    * files whose names match the specified extensions.
    * 
    * @param extensions - the list of file extension names that identify files to
    *                     be included in the process.
    */
   public void setFileExtensions(String[] extensions) {
      // Changes the passed array in place. A null array or a null element throws
      // NullPointerException.
      for (int i = 0; i < extensions.length; i++) {
         // Commons IO extension matching expects bare extensions, so ".xml" becomes "xml". Only
         // one leading dot is removed.
         if (extensions[i].startsWith("."))
            extensions[i] = extensions[i].replaceAll("^\\.", ""); // remove leading '.' as it interferes with extension checks
      }
      // Stored as a String[], which listFiles passes to FileUtils.listFiles without recursion.
      setFilterForFiles(extensions);
   }

   /**
    * Given an Commons FileUtils {@link IOFileFilter} that represents a filter to be
    * applied to the files to be processed for the directory, causes subsequent
    * processing to include only files whose names match the filter rules.
    * 
    * @param fileFilter - the filter that identifies files to be included in the process.
    */
   public void setFileIOFileFilter(IOFileFilter fileFilter) {
      setFilterForFiles(fileFilter);
   }

   /**
    * Given a regular expression that represents directory names to be included
    * for processing, causes subsequent processing to include only directories
    * whose names match the regular expression pattern.
    * <br/>This is only applicable when sub-directory processing is enabled
    * via {@link #setProcessSubDirectories(boolean)}.
    * 
    * @param directoryPattern - the regular expression pattern that identifies 
    *                           directories to be included in the process.
    * @throws RuleError - if the regular expression pattern is invalid.
    */
   public void setDirectoryPattern(String directoryPattern)
      throws RuleError {
      // Applies only when sub-directory processing is on, and replaces any earlier directory
      // filter.
      setFilterForDirectories(new RegexFilenameFilter(directoryPattern));
   }

   /**
    * Given a filter that can determine which directories are to be processed, 
    * causes subsequent processing to include only directories that match the
    * filter rules.
    * <br/>This is only applicable when sub-directory processing is enabled
    * via {@link #setProcessSubDirectories(boolean)}.
    * 
    * @param directoryFilter - a filter that matches directories to be processed.
    */
   public void setDirectoryFilter(FileFilter directoryFilter) {
      setFilterForDirectories(directoryFilter);
   }

   /**
    * Given an Commons FileUtils {@link IOFileFilter} that represents a filter to be
    * applied to the directories to be processed, causes subsequent processing to 
    * include only directories whose names match the filter rules.
    * 
    * @param directoryFilter - the filter that identifies directories to be included
    *                          in the process.
    */
   public void setDirectoryIOFileFilter(IOFileFilter directoryFilter) {
      setFilterForDirectories(directoryFilter);
   }

   /**
    * Returns the file archiver that is used to archive files after they are
    * processed. The default is null until one is assigned. When one is needed,
    * a standard/default file archiver is used.
    * 
    * @return the current file archiver instance. The default it null if not
    * yet assigned.
    */
   public FileArchiver getArchiver() {
      return archiver;
   }

   /**
    * Sets the archiver to be used for archiving processed files. The default
    * is null, in which case a standard file archiver is used when a file is
    * archived.
    * 
    * @param archiver - the archiver implementation to be used.
    */
   public void setArchiver(FileArchiver archiver) {
      this.archiver = archiver;
   }

   /**
    * Returns the directory path where files will be archived after processing.
    * 
    * @return the directory to which processed files are archived.
    */
   public File getArchivePath() {
      return archivePath;
   }

   /**
    * Sets the path to which files will be archived after being processed. If not
    * set, a directory named "Archive" in the directory of the archived file is used.
    * 
    * @param archivePath - the path to which files will be archived.
    */
   public void setArchivePath(File archivePath) {
      this.archivePath = archivePath;
   }

   /**
    * Returns the directory path where files selected for processing reside.
    * 
    * @return the directory path of the directory that will be processed.
    */
   public File getDirectoryPath() {
      return directoryPath;
   }

   /**
    * Sets the path that identifies the directory whose files will be processed.
    * 
    * @param directoryPath - the path that identifies the directory that will be
    * processed.
    */
   public void setDirectoryPath(File directoryPath) {
      this.directoryPath = directoryPath;
   }

   /**
    * Returns whether processing of sub-directories is enabled. By default, processing
    * sub-directories is disabled. 
    * 
    * @return if true then sub-directories will be processed; otherwise they will
    *         be ignored.
    * @see #setDirectoryFilter(FileFilter)  
    */
   public boolean processSubDirectories() {
      return processSubDirectories;
   }

   /**
    * Enables or disables optional processing of sub-directories within the 
    * directory path  (passed to "run"). The behavior is recursive.
    * 
    * @param processSubDirectories - if true then sub-directories will be processed;
    *                                otherwise they will be ignored.
    * @see #setDirectoryFilter(FileFilter)   
    */
   public void setProcessSubDirectories(boolean processSubDirectories) {
      this.processSubDirectories = processSubDirectories;
   }

   /**
    * Returns the current directory whose files are being processed.
    * 
    * @return the current directory being processed.
    */
   public File getCurrentDirectory() {
      return currentDirectory;
   }

   /**
    * Returns the current file being processed.
    * 
    * @return the current file being processed.
    */
   public File getCurrentFile() {
      return currentFile;
   }

   /**
    * Sets the currently executing directory path for which files are being processed.
    * A sub-class should never need to use this method.
    * 
    * @param currentDirectory - the current directory being processed.
    */
   protected void setCurrentDirectory(File currentDirectory) {
      this.currentDirectory = currentDirectory;
   }

   /**
    * Sets the currently filter that will be used to retrieve the files in the directory
    * that will be processed. The filter can be a FilenameFilter, a FileFilter, an
    * IOFileFilter or an array of extensions. By default, a filter that accepts
    * only files (no directories) is used.
    * 
    * @param value - the filter object.
    * @see #getFilterForFiles()
    */
   protected void setFilterForFiles(Object value) {
      filterForFiles = value;
   }

   /**
    * Returns the currently filter that will be used to retrieve the files in the
    * directory that will be processed.
    * 
    * @return the filter for files (returns a default filter if not assigned).
    * @see #setFilterForFiles(Object)
    */
   protected Object getFilterForFiles() {
      // Never returns null, so run always logs and lists with some filter.
      return (filterForFiles != null) ? filterForFiles : defaultFilterForFiles;  
   }

   /**
    * Sets the filter that will be used to retrieve subdirectories that will be
    * processed for when sub-directory processing is enabled via {@link #setProcessSubDirectories(boolean)}.
    * The filter can be a FilenameFilter or a FileFilter. By default, no filter
    * is specified, meaning that all subdirectories will be processed. 
    * 
    * @param value - the filter object.
    * @see #getFilterForDirectories()
    */
   protected void setFilterForDirectories(Object value) {
      filterForDirectories = value;
   }

   /**
    * Returns the filter that will be used to retrieve subdirectories when the
    * sub-directory processing option is enabled.
    * 
    * @return the filter for directories.
    * @see #setFilterForDirectories(Object)
    */
   protected Object getFilterForDirectories() {
      // The default admits every sub-directory. That includes a default Archive folder if it
      // exists when sub-directories are listed, which happens after this directory's files were
      // archived.
      return (filterForDirectories != null) ? filterForDirectories : defaultFilterForDirectories;  
   }
   
   // ********************************************************************* //
   // --- Virtual "Template-Method" Methods ----------------------------- // 
   // ********************************************************************* //

   /**
    * Method called before any files are processed for the directory. By default,
    * nothing is done. Sub-classes can override this behavior. 
    */
   protected void onBegin() {
   }

   /**
    * Method called after all files are processed for the directory. By default,
    * nothing is done. Sub-classes can override this behavior. The onCompleted()
    * method is guaranteed to be called if onBegin() gets called, even if an
    * exception occurs.
    */
   protected void onComplete() {
   }

   /**
    * Determines if a file should be processed and preprocesses any resources to
    * be passed to the processing logic. By default, a file is included for processing
    * if it is not null.
    * 
    * @param file to include for processing.
    * @return true if the file should be included; otherwise, false.
    * @see #includeFile(File)
    */
   protected boolean preProcessFile(File file) {
      // Defaults to includeFile, so overriding either method decides selection. Returning false
      // skips the file without recording, processing or archiving it.
      return includeFile(file);
   }

   /**
    * Perform any necessary post-processing logic for the processed file. By default
    * this method will archive the file if archiving has not been disabled ({@link #setArchivingDisabled(boolean)}).
    * It will always return true.
    * 
    * @param file that was processed.
    * @param fileStatus - the return status of the processed file.
    * @return true if the post-processing was successful; otherwise, false.
    */
   protected boolean postProcessFile(File file, boolean fileStatus) {
      // Always true here. Archiving failures go to archiveFailure instead of this status, so by
      // default they never make run return false.
      boolean retValue = true;
      Log.beginLibTrace();
      try {
         // archiveFile checks the same flag again, so calling it directly also respects it.
         if (!isArchivingDisabled())
            archiveFile(file, fileStatus);
         else
            Log.debug("File not archived because archiving is disabled.");
      } finally {
         Log.endLibTrace(retValue);
      }
      return retValue;
   }

   /**
    * Returns an array containing list of files contained in the specified directory
    * path that match the filter criteria (filter parameter).
    * 
    * @param path - the directory to be searched for files.
    * @param filterObj - the filter to be used for selecting files to be processed.
    * @return an array containing files that match the filter criteria.
    * @see File#listFiles(FilenameFilter)
    * @see File#listFiles(FileFilter)
    * @see FilenameFilter
    * @see FileFilter
    */
   protected File[] listFiles(File path, Object filterObj) {
      File[] retValue = null;
      // Branch order decides the listing call. IOFileFilter extends FilenameFilter, so such
      // filters are served by File.listFiles in this branch. File.listFiles returns null when path
      // is not a readable directory.
      if (filterObj instanceof FilenameFilter) {
         retValue = path.listFiles((FilenameFilter) filterObj);
      } else if (filterObj instanceof FileFilter) {
         retValue = path.listFiles((FileFilter) filterObj);
      } else if (filterObj instanceof String[]) {
         // Use the Commons IO FileUtils to list files.
         Collection<File> files = FileUtils.listFiles(path, (String[])filterObj, false);
         if (files != null)
            retValue = files.toArray(new File[] {});
      } else if (filterObj instanceof IOFileFilter) {
         // A null directory filter makes FileUtils.listFiles skip sub-directories, keeping the
         // listing to this one folder.
         Collection<File> files = FileUtils.listFiles(path, (IOFileFilter)filterObj, null);
         if (files != null)
            retValue = files.toArray(new File[] {});
      } else {
         // Reached only for a non-null filter of an unsupported type; lists files and folders
         // alike.
         retValue = path.listFiles();
      }
      return retValue;
   }

   /**
    * Method called before a list of files is retrieved for processing for a
    * given directory.
    *  
    * @param path - the path to the current directory.
    * @return if false the process ends (file processing and sub-directory
    *         processing will not occur), if true then file processing and
    *         sub-directory processing will occur if necessary.
    */
   protected boolean preprocessDirectory(File path) {
      // Default lets every directory proceed. Returning false skips this directory's files and
      // sub-directories, and run returns false.
      return true;
   }

   /**
    * Method called before files in the current directory are processed.
    * A file list must be passed so that it can be sorted. 
    *  
    * @param fileList an array containing list of files to be processed.
    * @return the passed file list transformed in sort order or other order.
    */
   protected File[] preprocessFileList(File[] fileList) {
      // File.compareTo compares pathnames, so files are ordered by name, with case handling
      // depending on the platform. The given array itself is sorted.
      if (!Util.isEmpty(fileList))
         Arrays.sort(fileList);
      return fileList;
   }

   /**
    * Method called if no files are were found for processing. By default,
    * nothing is done and the process will continue with processing other
    * directories (depends on whether processing sub-directories is enabled).
    */
   protected void handleNoFilesFound() {
      // No default implementation (do nothing).
   }

   // ********************************************************************* //
   // --- Helper Methods ------------------------------------------------ // 
   // ********************************************************************* //

   /**
    * Archives processed files to the location specified by the {@link FileArchiver}.
    * If no FileArchiver is assigned, then a standard implementation is used by default.
    * 
    * @param file - the file to be archived.
    * @param processSuccess - the return status from processing the file.
    */
   protected void archiveFile(File file, boolean processSuccess) {
      Log.beginLibTrace(file);
      try {
         if (!isArchivingDisabled()) {
            // Any exception from here on, including from this check, goes to archiveFailure
            // instead of propagating to run.
            Util.check(file, "File to be archived");
            Log.debug("Archiving file: " + file);
            // Runs only while no archiver exists. The standard one created here is stored, so this
            // block runs at most once per instance.
            if (getArchiver() == null) {
               Log.debug("A custom Archiver is not defined. A FileArchiverStandard will be used.");
               setArchiver(new FileArchiverStandard());
               // The default path is derived from the first archived file and then kept, so later
               // files, including those in other directories, go to the same folder. For example,
               // a first file /in/a.txt fixes /in/Archive.
               if (getArchivePath() == null) {
                  // Archive directory will be the default ("Archive" directory unless an archive directory is specified.
                  File path = new File(file.getParent(), defaultArchiveDirectoryName);
                  Log.debug("An archive directory was not specified. The default will be used: " +  path);
                  setArchivePath(path);
               } else {
                  Log.debug("An archive directory was specified and will be used: " + getArchivePath());
               }
            }
            // Pushed to the archiver before every file, so a path changed between files takes
            // effect. A custom archiver given no archive path keeps its own setting.
            if (getArchivePath() != null)
               getArchiver().setArchiveDir(getArchivePath());
   
            // Archive file.
            getArchiver().archiveFile(file);
               // If archive was successful, then do special reporting/processing.
               archiveSuccess(file);
         }
      } catch (Exception e) {
         // archiveSuccess runs only if archiveFile returned without throwing. Exceptions from
         // either call end up here, while Errors still propagate.
         archiveFailure(file, e);
      } finally {
         Log.endLibTrace();
      }
   }

   /**
    * Method called if the archiving of a file fails. The base implementation logs
    * the message using Log.error but another implementation can be provided. The
    * processing will continue for other input files (unless an unhandled error
    * occurs which will cause a process abort).
    * 
    * @param file - the file that was attempted to be archived.
    * @param e - the exception or error that caused the failure.
    */
   protected void archiveFailure(File file, Exception e) {
      String msg = "Archive of file \"" + file + "\" failed: " +  Util.getMessage(e);
      Log.error(msg);
   }

   /**
    * Method called for an individual file after it is archived successfully. A class
    * that extends this class can provide custom handling here; for example, send an
    * e-mail after successfully archiving a file.
    * 
    * @param file - the file that was successfully archived.
    */
   protected void archiveSuccess(File file) {
      // No default implementation (do nothing).
   }

   /**
    * Sets the file that is currently being processed.
    *
    * @param currentFile - the file currently being processed.
    */
   protected void setCurrentFile(File currentFile) {
      this.currentFile = currentFile; 
   }

   public boolean isArchivingDisabled() {
      return archivingDisabled;
   }

   public void setArchivingDisabled(boolean archivingDisabled) {
      this.archivingDisabled = archivingDisabled;
   }

   protected Set<File> getFilesProcessed() {
      // A HashSet, so a file added twice is kept once.
      if (filesProcessed == null)
         filesProcessed = new HashSet<File>();
      return filesProcessed;
   }

   protected Set<File> getFilesWithErrors() {
      if (filesWithErrors == null)
         filesWithErrors = new HashSet<File>();
      return filesWithErrors;
   }
}
