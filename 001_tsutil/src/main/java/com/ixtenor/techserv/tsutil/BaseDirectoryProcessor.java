package com.ixtenor.techserv.tsutil;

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
 * A directory processor that will iterate through a directory looking for files to process, with optional recursion into subdirectories. It is the responsibility of the subclass to implement the processFile method in order to perform actual processing on the file.
 * 
 * Its behavior can be configured extensively using setter methods, or by providing configuration through the class constructor. Most settings are optional, and
 * when not set, a reasonable default will be used.
 * 
 * Directory and file name filtering can be provided using java.io.FileFilter, java.io.FilenameFilter, org.apache.commons.io.filefilter.IOFileFilter,
 * a list of file extensions, or a regular expression pattern. If any of these is set, files in the directory will only be processed if they match; otherwise all files in the directory will
 * be included.
 * 
 * After a file has been processed, it will be archived unless archiving is disabled. The file archiver can be set directly using the setArchiver method; otherwise
 * a FileArchiverStandard is created, using the archive path set with the setArchivePath method. If an archive path is not specified, the default will be used, which will be a subfolder called "Archive"
 * in the parent directory of the file being archived.
 */
public abstract class BaseDirectoryProcessor {

	/**
	 * Used only when no archiver and no archive path are set; the folder is created under the
	 * parent of the first file archived.
	 */
	private static final String defaultArchiveDirectoryName = "Archive";
	
	/**
	 * Default FileFilter implementation, which returns any file that is not a folder.
	 */
	@SuppressWarnings({"rawtypes", "unchecked", "serial"})
	public static class FileFileFilter extends AbstractFileFilter {
		// Shared instance. The constructor is protected, so other code uses this rather than
		// creating new ones.
		public static final IOFileFilter INSTANCE = new FileFileFilter();
		protected FileFileFilter() { }
		// Accepts regular files only, so folders never reach processFile under the default filter.
		@Override
		public boolean accept(File file) { return file.isFile(); }
	}
	
	/**
	 * Defaults used whenever the matching filter field is null, so listing always has a filter to
	 * dispatch on.
	 */
	private static final FileFilter defaultFilterForFiles = BaseDirectoryProcessor.FileFileFilter.INSTANCE;
	private static final FileFilter defaultFilterForDirectories = DirectoryFileFilter.INSTANCE;

	/**
	 * An optional advanced custom FileArchiver class to use for performing file archiving. 
	 * If this is not set, a FileArchiverStandard using the archivePath will be used.
	 */
	protected FileArchiver archiver;
	/**
	 * May be filled in lazily by archiveFile. Once set from the first archived file it stays set,
	 * so later files, including those in subdirectories, go to the same folder.
	 */
	protected File archivePath;
	
	/**
	 * Optional directory path to be processed; if blank, it is expected that the subclass can determine it
	 */
	protected File directoryPath;
	
	/**
	 * Defaults to false, so archiving is on unless it is turned off.
	 */
	protected boolean archivingDisabled;
	
	/**
	 * Holds exactly one of a FilenameFilter, FileFilter, String[] of extensions or IOFileFilter.
	 * Each filter setter replaces the previous value, so the last one set wins.
	 */
	protected Object filterForFiles;
	
	/**
	 * Whether or not subdirectories are processed
	 */
	protected boolean processSubDirectories;
	
	protected Object filterForDirectories;
	
	/**
	 * Updated as run walks the tree and never cleared. After recursion they refer to the last
	 * directory or file visited.
	 */
	protected File currentDirectory;
	protected File currentFile;
	/**
	 * Created lazily and never cleared, so they build up across runs and across recursive
	 * subdirectory runs.
	 */
	protected Set<File> filesProcessed;
	protected Set<File> filesWithErrors;
	
	/**
	 * Leaves every setting unset. run then logs a null directory path and returns true.
	 */
	public BaseDirectoryProcessor() { }
	
	/**
	 * Constructs a BaseDirectoryProcessor, setting key configuration settings using values passed to the constructor method.
	 * 
	 * @param directoryPath	Initial directory path
	 * @param archivePath	Archive directory path
	 * @param regexPattern	Pattern to match files to be processed
	 * @param fileArchiver	File archiver wrapper
	 * @throws RuleError 
	 */
	public BaseDirectoryProcessor(File directoryPath, File archivePath, String regexPattern, FileArchiver fileArchiver) throws RuleError {
		// RegexFilenameFilter construction can throw RuleError, which is why only this constructor
		// declares it.
		setDirectoryPath(directoryPath);
		setArchivePath(archivePath);
		setFilePattern(regexPattern);
		setArchiver(fileArchiver);
	}
	
	/**
	 * Constructs a BaseDirectoryProcessor, setting key configuration settings using values passed to the constructor method.
	 * 
	 * @param directoryPath	Initial directory path
	 * @param archivePath	Archive directory path
	 * @param filenameFilter	File filter
	 * @param fileArchiver	File archiver wrapper
	 */
	public BaseDirectoryProcessor(File directoryPath, File archivePath, FilenameFilter filenameFilter, FileArchiver fileArchiver) {
		setDirectoryPath(directoryPath);
		setArchivePath(archivePath);
		setFilenameFilter(filenameFilter);
		setArchiver(fileArchiver);
	}
	
	/**
	 * Constructs a BaseDirectoryProcessor, setting key configuration settings using values passed to the constructor method.
	 * 
	 * @param directoryPath	Initial directory path
	 * @param archivePath	Archive directory path
	 * @param fileFilter	File filter
	 * @param fileArchiver	File archiver wrapper
	 */
	public BaseDirectoryProcessor(File directoryPath, File archivePath, FileFilter fileFilter, FileArchiver fileArchiver) {
		setDirectoryPath(directoryPath);
		setArchivePath(archivePath);
		setFileFilter(fileFilter);
		setArchiver(fileArchiver);
	}
	
	/**
	 * Constructs a BaseDirectoryProcessor, setting key configuration settings using values passed to the constructor method.
	 * 
	 * @param directoryPath	Initial directory path
	 * @param archivePath	Archive directory path
	 * @param extensions	File extensions to be processed
	 * @param fileArchiver	File archiver wrapper
	 */
	public BaseDirectoryProcessor(File directoryPath, File archivePath, String[] extensions, FileArchiver fileArchiver) {
		setDirectoryPath(directoryPath);
		setArchivePath(archivePath);
		// setFileExtensions strips the leading dot in place, so the caller's array is changed.
		setFileExtensions(extensions);
		setArchiver(fileArchiver);
	}
	
	/**
	 * Constructs a BaseDirectoryProcessor, setting key configuration settings using values passed to the constructor method.
	 * 
	 * @param directoryPath	Initial directory path
	 * @param archivePath	Archive directory path
	 * @param filter	File filter
	 * @param fileArchiver	File archiver wrapper
	 */
	public BaseDirectoryProcessor(File directoryPath, File archivePath, IOFileFilter filter, FileArchiver fileArchiver) {
		setDirectoryPath(directoryPath);
		setArchivePath(archivePath);
		setFileIOFileFilter(filter);
		setArchiver(fileArchiver);
	}
	
	/**
	 * Overloaded directory processing method that uses a runtime-provided directory path instead of that specified using the setter method.
	 * 
	 * @param path	Directory to be processed
	 * @return	True if files in directory processed successfully; otherwise false
	 */
	public boolean processDirectory(File path) {
		// Sets the path for this run only. The configured path is restored afterwards.
		File configuredPath = getDirectoryPath();
		setDirectoryPath(path);
		try {
			return run();
		} finally {
			setDirectoryPath(configuredPath);
		}
	}
	
	/**
	 * The main routine that performs all processing of a directory.
	 * 
	 * @return	True if all files in the directory processed successfully; otherwise false.
	 */
	public boolean run() {
		// Stays true when the path is null or is not a folder, so those cases count as success.
		boolean retValue = true;
		Log.beginLibTrace("Directory Path: " + getDirectoryPath() + ", Archive Path: " + getArchivePath());
		try {
			// Hooks run once per directory, including each nested subdirectory run.
			onBegin();
			File path = getDirectoryPath();
			if (path != null)
			{
				Log.debug("Processing files in directory \"" + path + "\"");
				if (getFilterForFiles() != null) {
					Log.debug(toString(filterForFiles));
				}
				if (Paths.isFolder(path))
				{
					setCurrentDirectory(path);
					boolean processStatus = preprocessDirectory(path);
					// The finally block still runs onComplete and the trace end on this early
					// return.
					if (!processStatus) {
						return false;
					}
					// The list may be null if the directory cannot be read.
					File[] fileList = listFiles(path, getFilterForFiles());
					fileList = preprocessFileList(fileList);
					if (!Util.isEmpty(fileList)) {
						Log.debug("Matching files found: " + fileList.length);
						// Incremented in both branches, so the counter gives the file's position
						// in the list whether it is skipped or processed.
						int i = 1;
						for (File file : fileList)
						{
							setCurrentFile(file);
							boolean preProcessStatus = preProcessFile(file);
							if (!preProcessStatus) {
								Log.debug("Skipping file [" + i++ + "/" + fileList.length + "]: " + file.getName());
								continue;
							}
							else {
								Log.debug("Processing file [" + i++ + "/" + fileList.length + "]: " + file.getName());
							}
							// Added before processing, so this set holds every attempted file,
							// including ones that then fail.
							getFilesProcessed().add(file);
							boolean procStatus = processFile(file);
							if (!procStatus) {
								retValue = false;
							}
							// Runs even when processing failed, so failed files are archived too.
							boolean postProcessStatus = postProcessFile(file, procStatus);
							if (!postProcessStatus) {	// should not occur in most subclasses
								retValue = false;
							}
							boolean fileStatus = procStatus && postProcessStatus;
							if (fileStatus) {
								Log.debug("File: " + file.getName() + ": Processed successfully");
							}
							else {
								Log.debug("File: " + file.getName() + ": Processed with errors");
								getFilesWithErrors().add(file);
							}
						}
					}
					else {
						Log.debug("No files found for processing in directory: " + getDirectoryPath());
						handleNoFilesFound();	// A hook for subclasses
					}
					// Subdirectories use the same filters, archiver and archive path as this
					// directory.
					if (processSubDirectories()) {
						File[] dirList = listFiles(path, getFilterForDirectories());
						for (File dir : (dirList != null ? dirList : new File[0]))
						{
							if (!isArchivingDisabled() && dir.equals((getArchivePath() == null && getArchiver() == null) ? new File(path, defaultArchiveDirectoryName) : getArchivePath())) {
								continue;
							}
							// Each subdirectory's result is combined into retValue.
							if (!processDirectory(dir)) {
								retValue = false;
							}
						}
					}
				}
				else
				{
					Log.info("Path specified does not exist or is not a directory (folder): " + path);
				}
			}
			else {
				Log.info("Directory path is null");
			}
		} finally {
			onComplete();
			Log.endLibTrace(retValue);
		}

		return retValue;
	}
	
	/**
	 * An IOFileFilter also implements FilenameFilter, so it is labelled by the first branch. Any
	 * other type returns null.
	 */
	public String toString(Object obj) {
		String retValue = null;
		if (obj instanceof FilenameFilter) {
			FilenameFilter filenameFilter = (FilenameFilter) obj;
			retValue = "Matching FilenameFilter: " + filenameFilter.toString();
		}
		else if (obj instanceof FileFilter) {
			FileFilter fileFilter = (FileFilter) obj;
			retValue = "Matching FileFilter: " + fileFilter.toString();
		}
		else if (obj instanceof IOFileFilter) {
			IOFileFilter ioFileFilter = (IOFileFilter) obj;
			retValue = "Matching IOFileFilter: " + ioFileFilter.toString();
		}
		else if (obj instanceof String[]) {
			String[] extensions = (String[]) obj;
			retValue = "Matching extensions: " + Arrays.toString(extensions);
		}
		return retValue;
	}
	
	/**
	 * Process the specified directory path. This should be called when setDirectoryPath has been used to initialize the path.
	 * @return	True if files in directory processed successfully; otherwise false
	 */
	public boolean processDirectory() {
		return processDirectory(getDirectoryPath());
	}
	
	/**
	 * For each file, can be overridden to further filter
	 * files to be processed, e.g., check file size or other file properties
	 * 
	 * @param file	java.io.File to be processed
	 * @return	True if file matches additional criteria; otherwise false
	 */
	public boolean includeFile(File file) {
		// By default every non-null file is accepted. Override to add checks such as file size.
		if (file != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method that needs to be implemented to perform actual file processing.
	 * 
	 * @param file	java.io.File to be processed
	 * @return	True if file processed successfully; otherwise false
	 */
	public abstract boolean processFile(File file);
	
	public void setFilePattern(String filePattern) throws RuleError {
		this.setFilterForFiles(new RegexFilenameFilter(filePattern));
	}
	
	public void setFilenameFilter(FilenameFilter filenameFilter) {
		this.setFilterForFiles(filenameFilter);
	}
	
	public void setFileFilter(FileFilter fileFilter) {
		this.setFilterForFiles(fileFilter);
	}
	
	/**
	 * Throws NullPointerException on a null array or element. For example, ".txt" becomes "txt",
	 * the form FileUtils.listFiles expects for extensions.
	 */
	public void setFileExtensions(String[] extensions) {
		for (int i=0; i<extensions.length; i++) {
			if (extensions[i].startsWith(".")) {
				extensions[i] = extensions[i].replaceAll("^\\.", "");
			}
		}
		this.setFilterForFiles(extensions);
	}
	
	public void setFileIOFileFilter(IOFileFilter fileFilter) {
		this.setFilterForFiles(fileFilter);
	}
	
	/**
	 * Directory filters are consulted only when processSubDirectories is true.
	 */
	public void setDirectoryPattern(String directoryPattern) throws RuleError {
		this.setFilterForDirectories(new RegexFilenameFilter(directoryPattern));
	}
	
	public void setDirectoryFilter(FileFilter directoryFilter) {
		setFilterForDirectories(directoryFilter);
	}
	
	public void setDirectoryIOFileFilter(IOFileFilter directoryFilter) {
		setFilterForDirectories(directoryFilter);
	}

	public FileArchiver getArchiver() {
		return archiver;
	}
	
	public void setArchiver(FileArchiver archiver) {
		this.archiver = archiver;
	}
	
	public File getArchivePath() {
		return archivePath;
	}

	public void setArchivePath(File archivePath) {
		this.archivePath = archivePath;
	}

	public File getDirectoryPath() {
		return directoryPath;
	}

	public void setDirectoryPath(File directoryPath) {
		this.directoryPath = directoryPath;
	}

	public boolean processSubDirectories() {
		return processSubDirectories;
	}

	public void setProcessSubDirectories(boolean processSubDirectories) {
		this.processSubDirectories = processSubDirectories;
	}
	
	public File getCurrentDirectory() {
		return currentDirectory;
	}
	
	public File getCurrentFile() {
		return currentFile;
	}
	
	protected void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
	}
	
	protected void setFilterForFiles(Object value) {
		this.filterForFiles = value;
	}
	
	protected Object getFilterForFiles() {
		return filterForFiles != null ? filterForFiles : defaultFilterForFiles;
	}
	
	protected void setFilterForDirectories(Object value) {
		this.filterForDirectories = value;
	}
	
	protected Object getFilterForDirectories() {
		return filterForDirectories != null ? filterForDirectories : defaultFilterForDirectories;
	}
	
	protected void onBegin() {
		// override in subclasses as needed
	}
	
	protected void onComplete() {
		// override in subclasses as needed
	}
	
	/**
	 * Processing on a file BEFORE it is processed by the processFile() method
	 * Can be overridden in subclasses as needed.
	 * 
	 * @param file	java.io.File to be processed
	 * @return true to process file; false to skip file
	 */
	protected boolean preProcessFile(File file) {
		return includeFile(file);
	}
	
	/**
	 * Processing on a file AFTER it is processed by the processFile() method
	 * Can be overridden in subclasses as needed.
	 * 
	 * @param file	java.io.File that was processed
	 */
	protected boolean postProcessFile(File file, boolean fileStatus) {
		// Always returns true. archiveFile catches its own exceptions, so archive failures never
		// change a file's status.
		boolean retValue = true;
		Log.beginLibTrace();
		try {
			if (!isArchivingDisabled()) {
				archiveFile(file, fileStatus);
			}
			else {
				Log.debug("File not archived because archiving is disabled.");
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Get list of filtered files in the directory, calling the appropriate listing method for a FilenameFilter, FileFilter,
	 * String[] of extensions, or IOFileFilter.
	 * 
	 * @param path
	 * @param filterObj	The objects can include a FilenameFilter, FileFilter, String[] (for extensions), or IOFileFilter object.
	 * @return	List of java.io.File objects matching the filter criteria; may be empty or null
	 */
	@SuppressWarnings("unchecked")
	protected File[] listFiles(File path, Object filterObj) {
		// Branch order decides which listing runs. An IOFileFilter matches the FilenameFilter
		// branch first, so it is listed non-recursively by File.listFiles.
		File[] retValue = null;
		if (filterObj instanceof FilenameFilter) {
			retValue = path.listFiles((FilenameFilter) filterObj);
		}
		else if (filterObj instanceof FileFilter) {
			retValue = path.listFiles((FileFilter) filterObj);
		}
		else if (filterObj instanceof String[]) {
			// The false flag keeps the search to this directory. Recursion is handled separately
			// by run.
			Collection<File> files = FileUtils.listFiles(path, (String[]) filterObj, false);
			if (files != null) {
				retValue = files.toArray(new File[0]);
			}
		}
		else if (filterObj instanceof IOFileFilter) {
			// A null directory filter means FileUtils does not descend into subdirectories.
			Collection<File> files = FileUtils.listFiles(path, (IOFileFilter) filterObj, null);
			if (files != null) {
				retValue = files.toArray(new File[0]);
			}
		}
		else {
			// Reached only for a filter object of another type. In that case folders are listed
			// too.
			retValue = path.listFiles();
		}
		return retValue;
	}
	
	protected boolean preprocessDirectory(File path) {
		return true;
	}
	
	/**
	 * Overridable method called to process filtered file list; default behavior is to sort list
	 * 
	 * @param files	List of files to be preprocessed
	 * @return Processed file list
	 */
	protected File[] preprocessFileList(File[] files) {
		// Sorting by File.compareTo gives a stable lexicographic order, for example "a10.txt"
		// before "a2.txt". Case sensitivity follows the platform.
		if (!Util.isEmpty(files)) {
			Arrays.sort(files);
		}
		return files;		
	}
	
	/**
	 * Overridable method called if no files were found using the current criteria.
	 */
	protected void handleNoFilesFound() {
		
	}
	
	/**
	 * Archive file for basic processing. If a FileArchiver class isn't specified, sets up a FileArchiverStandard,
	 * using an "Archive" subfolder of the file's directory in the event an archive directory was not provided.
	 * 
	 * @param file	File to be archived
	 * @param processSuccess	Whether or not processing was successful
	 */
	protected void archiveFile(File file, boolean processSuccess) {
		Log.beginLibTrace(file);
		try {
			// Checked again because this protected method can be called directly, not only from
			// postProcessFile.
			if (isArchivingDisabled() == false) {
				Util.check(file, "File to be archived");
				Log.debug("Archiving file: " + file);
				if (getArchiver() == null) {
					Log.debug("A custom Archiver is not defined. A FileArchiverStandard will be used.");
					// Created once and cached, so every later file reuses this archiver.
					setArchiver(new FileArchiverStandard());
					if (getArchivePath() == null) {
						// For example, /data/in/a.csv gives /data/in/Archive.
						File path = new File(file.getParent(), defaultArchiveDirectoryName);			
						Log.debug("An archive directory was not specified. The default will be used: " + path);
						setArchivePath(path);
					}
					else {
						Log.debug("An archive directory was specified and will be used: " + getArchivePath());
					}
				}
				// Pushed to the archiver on every call, custom ones included. A custom archiver
				// keeps its own folder only while archivePath is null.
				if (getArchivePath() != null) {
					getArchiver().setArchiveDir(getArchivePath());
				}
				getArchiver().archiveFile(file);
				archiveSuccess(file);
			}
		}
		catch (Exception e) {
			archiveFailure(file, e);
		}
		finally {
			Log.endLibTrace();
		}
	}
	
	/**
	 * Method to handle archiving failure gracefully; logs error message and continues 
	 */
	protected void archiveFailure(File file, Exception e) {
		String msg = "Archive of file \"" + file + "\" failed: " + Util.getMessage(e);
		Log.error(msg);
	}

	/**
	 * Method to handle files that were archived; can be overridden by subclasses
	 * 
	 * @param file The file that was archived.
	 */
	protected void archiveSuccess(File file) {
		
	}
	
	protected void setCurrentFile(File currentFile) {
		this.currentFile = currentFile;
	}
	
	public boolean isArchivingDisabled() {
		return archivingDisabled;
	}

	public void setArchivingDisabled(boolean disableArchiving) {
		this.archivingDisabled = disableArchiving;
	}
	
	protected Set<File> getFilesProcessed() {
		if (filesProcessed == null) {
			filesProcessed = new HashSet<File>();
		}
		return filesProcessed;
	}
	
	protected Set<File> getFilesWithErrors() {
		if (filesWithErrors == null) {
			filesWithErrors = new HashSet<File>();
		}
		return filesWithErrors;		
	}
}
