package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.error.RuleError;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.WildcardFilter;

/**
 * The ZipUtil class provides functions for zipping and unzipping files.
 * 
 */
public final class ZipUtil
	{	
	
	/*--------------------------------*
	 * Constants
	 *--------------------------------*/
		
	/**
	 * 2K
	 */
	public static final int BUFFER_SIZE = 2048;
	
	/*--------------------------------*
	 * Nested classes
	 *--------------------------------*/	
	
	/**
	 * Interface that determines zip entry paths of files being added to a zip archive.
	 */
	public interface ZipEntryPathFilter
		{
		/**
		 * Return an array of zip entry paths for a specified file. Normally only one entry
		 * will be returned. For example:
		 * <pre>
		 * public String[] entryPaths(File file) {
		 *     if (file == null) return null;
		 *     String filename = FilenameUtils.getName(file.getAbsolutePath());
		 *     return new String[] {filename};
		 * }
		 * </pre>
		 */
		public String[] entryPaths(File file);
		}
	
	/**
	 * A zip entry path filter that strips all paths from input filenames. For example,
	 * if {@code /root/subfolder/foo.txt} is supplied to the filter, it will return "foo.txt".
	 */
	public static class FilenamePathFilter implements ZipEntryPathFilter
		{
		public String[] entryPaths(File filePath) {
			if (filePath == null) return null;
			// "/root/sub/foo.txt" gives "foo.txt".
			return new String[] {FilenameUtils.getName(filePath.getAbsolutePath())};
			}
		}
	/**
	 * Zip filter that strips all path information from the filename. Files will 
	 * be placed in the root of the zip file.
	 */
	public static final FilenamePathFilter FILENAME_PATH_FILTER = new FilenamePathFilter();
	
	/**
	 * A zip filter that uses the full path of files, including the filesystem prefix
	 * such as "C:\" or "/", as the zip entry path.
	 */
	public static class AbsolutePathFilter implements ZipEntryPathFilter
		{
		public String[] entryPaths(File filePath) {
			if (filePath == null) return null;
			// "/root/sub/foo.txt" gives "/root/sub/foo.txt", including the prefix.
			return new String[] {filePath.getAbsolutePath()};
			}
		}
	/**
	 * A zip filter that uses the full path of files, including the filesystem prefix,
	 * as the zip entry path.
	 */
	public static final AbsolutePathFilter ABSOLUTE_PATH_FILTER = new AbsolutePathFilter();
	
	/**
	 * A zip filter that uses the path of files, less the filesystem prefix, as the zip entry path. 
	 */
	public static class FullPathFilter implements ZipEntryPathFilter
		{
		public String[] entryPaths(File filePath) {
			if (filePath == null) return null;
			// "/root/sub/foo.txt" gives "root/sub/foo.txt". The prefix is dropped.
			return new String[] {FilenameUtils.getPath(filePath.getAbsolutePath()) + filePath.getName()};
			}
		}
	
	/**
	 * A zip filter that uses the path of files, less the filesystem prefix, as the zip entry path. 
	 */
	public static final FullPathFilter FULL_PATH_FILTER = new FullPathFilter();
	
	/**
	 * A zip filter that places the path of files relative to a root folder into the zip file. 
	 */
	public static class RelativePathFilter implements ZipEntryPathFilter
		{		
		private String rootFolderRegex;
		
		public RelativePathFilter() {}
		
		public RelativePathFilter(final File rootFolder) {
			setRootFolder(rootFolder);
			}
		
		@Override
		public String[] entryPaths(File filePath) {
			String[] retValue = null;			
			if (filePath != null) {
				// The anchored regex only strips the root from the start of the path. Files
				// outside the root keep their absolute path. Without a root, the path is used as given.
				retValue = new String[] {rootFolderRegex == null ? filePath.getPath() : filePath.getAbsolutePath().replaceFirst(rootFolderRegex, "")};
				}			
			return retValue;
			}
		
		public void setRootFolder(final File folder) {
			// A null or non-directory folder leaves the previous regex in place. With no regex,
			// entryPaths gives each path as given.
			if (folder != null && folder.isDirectory()) {
				// Create regex string that removes path root from entry paths
				this.rootFolderRegex = new StringBuilder()
						.append("^")
						.append(Pattern.quote(folder.getAbsolutePath()))
						.append(Pattern.quote(File.separator))
						.append("*")
						.toString();
				}
			}
		}
	
	/**
	 * A zip filter that places the given relative path of files into the zip file. 
	 */
	public static final RelativePathFilter RELATIVE_PATH_FILTER = new RelativePathFilter();

	/*--------------------------------*
	 * Instance variables
	 *--------------------------------*/
	
	/** 
	 * Filter used to strip off the path of added files. 
	 */
	private ZipEntryPathFilter defaultZipEntryPathFilter = RELATIVE_PATH_FILTER;
	
	private ZipEntryPathFilter zipEntryPathFilter;
	
	/**
	 * Keeps track of zip file entries that have been added.
	 */
	private List<String> zipEntries;
	
	/**
	 * If set to true and an input file is a folder, its contents and subfolders will be recursively zipped.
	 * The default is true.
	 */
	private boolean recurseSubfolders = true;
	
	/**
	 * Determines whether compression and deflation will be used.
	 */
	private boolean useCompression = true;

	/**
	 * Filters which files and folders will be added to a destination zip file
	 */
	private FileFilter fileFilter;
	
	/**
	 * Creates a new ZIP file containing the supplied files.
	 * @param inFiles - Input files or directories to be added to the output zip file
	 * @param zipOutFile - Output zip filepath. This cannot exist.
	 * @throws Exception
	 */
	public void createZipFile(Collection<File> inFiles, File zipOutFile) 
			throws Exception
		{
		Log.beginLibTrace();
		
		ZipOutputStream zos = null;
		try {
			Util.check(inFiles, "Input Files");
			Util.check(zipOutFile, "Output File");
			// An existing file is never overwritten.
			if (zipOutFile.exists()) throw new RuleError("Output file already exists: " + zipOutFile.getAbsolutePath());
			// A new archive starts with no entry names, so names from an earlier archive are not skipped.
			getZipEntries().clear();
			zos = new ZipOutputStream(new FileOutputStream(zipOutFile));

			// Use deflated entries when compression is enabled
			if (useCompression()) zos.setMethod(ZipOutputStream.DEFLATED);
			else zos.setLevel(Deflater.NO_COMPRESSION);
			try {
				for (File file : inFiles) {
					addFileToZipFile(file, zos);
					}
				}
				catch (Exception err) {
					// Zip file creation failed. Delete the destination file
					Log.error("Zip file creation failed. Zip file \"" + zipOutFile + "\" not created.");
					// The stream is closed first so the partial archive can be removed. The error
					// is then passed on to the caller.
					zos.close();
					zos = null;
					zipOutFile.delete();
					throw err;
	            	}
			}
		finally {
			// Closing the ZipOutputStream writes the archive's central directory. It also closes
			// the underlying file.
			if (zos != null) zos.close();
			Log.endLibTrace();
			}	
		}
	
	/**
	 * Creates a new ZIP file containing the supplied files
	 * @param inFiles - Input files to zip.
	 * @param zipOutFile - A zip file to contain the input files.
	 * @throws Exception
	 */
	public void createZipFile(File[] inFiles, File zipOutFile) 
			throws Exception
		{
		createZipFile(Arrays.asList(inFiles), zipOutFile);
		}
	
	/**
	 * Adds the supplied files to an existing ZIP file.
	 * @param inFiles - Input files to add to the zip file
	 * @param outStream - output stream to write the zip data to.
	 * @throws Exception
	 */
	public void addFilesToZipFile(Collection<File> inFiles, OutputStream outStream) 
			throws Exception
		{
		Log.beginLibTrace();
		try {
			Util.check(inFiles, "Input Files");
			Util.check(outStream, "Output Stream");
			
			ZipOutputStream zos = null;
			// An existing ZipOutputStream is used as is, so several calls can add entries to one
			// archive. The caller keeps ownership of the stream.
			if (outStream instanceof ZipOutputStream) {
				zos = (ZipOutputStream)outStream;
				}
			else {
				zos = new ZipOutputStream(outStream);
				}
			for (File inFile : inFiles) {
				if (!inFile.exists()) throw new RuleError("Input file not found: " + inFile);
				addFileToZipFile(inFile, zos);
				}
			if (zos != outStream) zos.finish();
			}
		finally {
			Log.endLibTrace();
			}		
		}
	
	/**
	 * Adds the supplied files to an existing ZIP file
	 * @param inFiles - Input files to add to the zip file
	 * @param outStream - output stream to write the zip data to.
	 * @throws Exception
	 */
	public void addFilesToZipFile(File[] inFiles, OutputStream outStream) 
			throws Exception
		{
		addFilesToZipFile(Arrays.asList(inFiles), outStream);
		}
	
	/**
	 * Adds a file to an existing ZIP file
	 * @param inFile - Input file to add to the zip file
	 * @param outStream - output stream to write the zip data to.
	 * @throws Exception
	 */
	public void addFileToZipFile(File inFile, OutputStream outStream) 
			throws Exception
		{
		Log.beginLibTrace();
		
		ZipOutputStream zos = null;
		BufferedInputStream in = null;
		try {
			Util.check(inFile, "Input file");
			Util.check(inFile.canRead(), "Input file must be readable");
			Util.check(outStream, "Output Stream");
			if (outStream instanceof ZipOutputStream) {
				zos = (ZipOutputStream)outStream;
				}
			else {
				zos = new ZipOutputStream(outStream);
				}
			// The result is iterated directly, so the filter must return an array rather than
			// null. Empty strings in it are skipped.
			String[] zipEntryPaths = getZipEntryPathFilter().entryPaths(inFile);
			for (String zipEntryPath : zipEntryPaths) {
				if (!Util.isEmpty(zipEntryPath)) {
					// Zip entry paths use '/' as separator, so split on the platform
					// specific file separator and join the parts with '/'.
					String[] parts = zipEntryPath.split(Pattern.quote(File.separator));
					StringBuilder sb = new StringBuilder();
					boolean entryOpened = false;
					// Each path prefix becomes its own entry, so parent folders exist in the
					// archive. For "sub/a.txt" this writes "sub/" and then "sub/a.txt". A
					// directory "sub" gives only "sub/".
					for (int partIndex = 0; partIndex < parts.length; ++partIndex) {
						sb.append(parts[partIndex]);
						// Paths are separated by a forward slash and folders end with one
						if (partIndex < parts.length - 1 || inFile.isDirectory()) {
							sb.append("/");
							}
						String entryName = sb.toString();
						
						// Entry names are tracked for the life of this instance, so a folder
						// shared by several inputs is written once. createZipFile starts each new
						// archive with an empty list.
						entryOpened = !getZipEntries().contains(entryName);
						if (entryOpened) {
							ZipEntry entry = new ZipEntry(entryName);
							// Always set the time to the original file's modified time.
							entry.setTime(inFile.lastModified());
				            zos.putNextEntry(entry);
							getZipEntries().add(entryName);
				            }
						}
					// File data goes to the entry opened above for the full file path. A name
					// already in the archive gets no data.
					if (inFile.isFile() && entryOpened) {
						FileInputStream fi = new FileInputStream(inFile);
						in = new BufferedInputStream(fi, BUFFER_SIZE);
						byte[] data = new byte[BUFFER_SIZE];
						int count;
			            while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
			            	zos.write(data, 0, count);
			            	}
						}
		            zos.closeEntry();
        		}
    		}				

			if (inFile.isDirectory() && recurseSubfolders()) {
				// A null file filter lists every child. The same filter is applied at each level
				// of the recursion.
				File[] files = inFile.listFiles(getFileFilter());
				addFilesToZipFile(files, zos);
				}
			if (zos != outStream) zos.finish();
			}
		finally {
			if (in != null) in.close();
			Log.endLibTrace();
			}
		}
	
	/**
	 * Creates a new ZIP file containing the supplied files
	 * @param inFile - Input file to zip.
	 * @param zipOutFile - A zip file to contain the input files.
	 * @throws Exception
	 */
	public void createZipFile(File inFile, File zipOutFile) 
			throws Exception
		{
		createZipFile(new File[] {inFile}, zipOutFile);
		}
	
	/**
	 * Extracts the contents of a ZIP file.
	 * @param zipFilePath
	 * @param destDirectory - Folder where the files will be extracted.
	 * @param regexFilter - If specified, only extracts entries that match the entry path.
	 * @return Collection of extracted entries. Note that directory entries are not returned.
	 * @throws IOException
	 */
	public static Collection<File> extractZipFile(final File zipFilePath, final File destDirectory, final String regexFilter) throws IOException, RuleError {
		Collection<File> retValue = null;

		Util.check(zipFilePath, "Zip/Jar File Path");
		if (!zipFilePath.exists()) {
			throw new FileNotFoundException("Specified zip file does not exist: " + zipFilePath);
			}
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(zipFilePath);
			retValue = ZipUtil.extractZipFile(inStream, destDirectory, regexFilter);
			}
		finally {
			if (inStream != null) inStream.close();
			}
		return retValue;
		}
	
	/**
	 * Extracts the contents of a ZIP file.
	 * @param inStream
	 * @param destFolder - Folder where the files will be extracted.
	 * @param regexFilter - If specified, only extracts entries that match the entry path.
	 * @return Collection of extracted entries. Note that directory entries are not returned.
	 * @throws IOException
	 */
	public static Collection<File> extractZipFile(final InputStream inStream, File destFolder, final String regexFilter) 
			throws IOException, RuleError 
		{
		Collection<File> retValue = new ArrayList<File>();
		
		Log.beginLibTrace();
		ZipInputStream zipIn = null;
		
		try {
			Util.check(destFolder, "Destination folder");
			destFolder = Paths.sanitizePath(destFolder);
			if (!destFolder.exists()) {
				Log.debug("Creating destination folder: " + destFolder);
				if (!destFolder.mkdirs()) {
					throw new RuleError("Zip file extraction failed. Unable to create destination folder: " + destFolder);
					}
				}
			// This is resolved after the folder exists, so getCanonicalPath sees the real folder
			// and is comparable with the entry paths checked below.
			String destRoot = destFolder.getCanonicalPath();
			// The separator is needed for the prefix test below to match whole folder names. A
			// root such as "/" already ends with one, so it is only appended when missing.
			if (!destRoot.endsWith(File.separator)) destRoot += File.separator;
			Pattern patt = null;
			if (!Util.isEmpty(regexFilter)) {
				patt = Pattern.compile(regexFilter);
				}
			zipIn = new ZipInputStream(inStream);
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				String entryPath = entry.getName();
				// matches() must match the whole entry name. For example, "conf/.*\\.xml" selects
				// every XML entry under "conf/".
				if (patt == null || (patt != null && patt.matcher(entryPath).matches())) {
					Log.debug("Extracting file: " + entryPath);
					File filePath = new File(destFolder, entryPath);
					// Canonical paths resolve "..", "." and symbolic links, so an entry such as
					// "../x.txt" under destRoot "/tmp/out/" becomes "/tmp/x.txt" and is skipped.
					// The trailing separator on destRoot also stops a sibling such as
					// "/tmp/out2/a" from passing the prefix test.
					if (!filePath.getCanonicalPath().startsWith(destRoot)) {
						// Skip entries that would be written outside the destination folder
						Log.debug("Skipping entry outside destination folder: " + entryPath);
						// This closes the skipped entry here because continue bypasses the
						// closeEntry at the end of the loop.
						zipIn.closeEntry();
						continue;
						}
					// Directory entries are created on disk but are not added to the returned
					// collection.
					if (entry.isDirectory()) {
						// If the entry is a directory, make the directory.
						filePath = Paths.sanitizePath(filePath);
						if (!filePath.exists() && !filePath.mkdirs()) {
							throw new RuleError("Zip file extraction failed. Unable to create path: " + filePath);
							}			
						}
					else {
						// If the file entry has parent paths, make the parent paths
						File parent = filePath.getParentFile();
						parent = Paths.sanitizePath(parent);
						if (!parent.exists() && !parent.mkdirs()) {
							throw new RuleError("Zip file extraction failed. Unable to create parent folder: " + parent);
							}
						extractZipFileEntry(zipIn, filePath);
						// The time is set after extractZipFileEntry has closed the file, so the
						// final write does not replace it.
						filePath.setLastModified(entry.getTime());
						retValue.add(filePath);
						}
					}
				// This advances past any unread data, including data of entries the regex
				// rejected.
				zipIn.closeEntry();
				}
			}
		finally {
			if (zipIn != null) zipIn.close();
			Log.endLibTrace(retValue);
			}
		return retValue;
		}
	
	/**
	 * Extracts the contents of a ZIP file.
	 * @param zipFilePath
	 * @param destDirectory - Folder where the files will be extracted.
	 * @return Collection of extracted entries. Note that directory entries are not returned.
	 * @throws IOException
	 */
	public static Collection<File> extractZipFile(final File zipFilePath, final File destDirectory) throws IOException, RuleError {
		return extractZipFile(zipFilePath, destDirectory, null);
		}	
	
	protected static void extractZipFileEntry(ZipInputStream zipIn, File filePath) throws IOException {
		Log.beginLibTrace();
		BufferedOutputStream os = null;
		try {
		    os = new BufferedOutputStream(new FileOutputStream(filePath));
		    byte[] bytesIn = new byte[ZipUtil.BUFFER_SIZE];
		    int read = 0;
		    // read returns -1 at the end of the current entry, not the end of the archive.
		    while ((read = zipIn.read(bytesIn)) != -1) {
		        os.write(bytesIn, 0, read);
		        }
		    }
		finally {
			if (os != null) os.close();
			Log.endLibTrace();
			}
		}
	
	/**
	 * Returns a collection of zip entry info in a zip file, or an empty collection if the zip file contains no files.
	 * @throws IOException
	 */
	public static Collection<ZipEntry> getZipFileEntries(File zipFilePath, String regexFilter) throws IOException, RuleError {
		Collection<ZipEntry> retValue = new ArrayList<ZipEntry>();
		Log.beginLibTrace();
		ZipInputStream zipIn = null;
		try {
			Util.check(zipFilePath, "Zip/Jar File Path");
			if (!zipFilePath.exists()) {
				throw new FileNotFoundException("Specified zip file does not exist: " + zipFilePath);
				}
			
			Pattern patt = null;
			if (!Util.isEmpty(regexFilter)) {
				patt = Pattern.compile(regexFilter);
				}
			// This stream is closed through zipIn in the finally block.
			InputStream inStream = new FileInputStream(zipFilePath);
			zipIn = new ZipInputStream(inStream);
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				String entryPath = entry.getName();
				if (patt == null || (patt != null && patt.matcher(entryPath).matches())) {
					retValue.add(entry);
					}
				zipIn.closeEntry();
				}
			}
		finally {
			if (zipIn != null) zipIn.close();
			Log.endLibTrace(retValue);
			}
		return retValue;
		}
	
	public static void main(String[] args) throws Exception {
		File zipFilePath = null;
		// usage() exits the process, so args[0] and args[1] are present below.
		if (args.length < 2) {
			usage();
			}
		String cmd = args[0];
		String path = args[1];
		zipFilePath = new File(path);
		
		String filter = null;
		if (args.length > 2) {
			filter = args[2];
			}
		
		if (cmd.equalsIgnoreCase("l")) {
			Collection<ZipEntry> entries = getZipFileEntries(zipFilePath, filter);
			for (ZipEntry entry : entries) {
				System.out.println(ZipUtil.toString(entry));
				}
			}
		else if (cmd.equalsIgnoreCase("x")) {
			// The extraction folder sits beside the zip file and is named by
			// Paths.getBaseFileName.
			File destDirectory = new File(zipFilePath.getParent(), Paths.getBaseFileName(zipFilePath));
			extractZipFile(zipFilePath, destDirectory);
			}
		else if (cmd.equalsIgnoreCase("c")) {
			// This removes any existing file first, because createZipFile refuses an existing
			// output file.
			if (zipFilePath.exists()) zipFilePath.delete();
			ZipUtil util = new ZipUtil();
			
			// The filter is optional: without one, every file of the current folder is zipped.
			File p = new File(filter != null ? filter : "*");
			File folder = p.getParentFile();
			if (folder == null) folder = new File(".");
			util.setZipEntryPathFilter(new RelativePathFilter(folder));
			String wildCardSpec = p.getName();
			WildcardFilenameFilter wcFilter = new WildcardFilenameFilter(wildCardSpec);
			File[] inFiles = folder.listFiles(wcFilter);
			// This filter only limits what recursion picks up inside folders: ".properties" files
			// and subfolders. The top-level inputs come from the wildcard above.
			util.setFileFilter(new OrFileFilter(new WildcardFilter("*.properties"), DirectoryFileFilter.INSTANCE));
			util.createZipFile(inFiles, zipFilePath);
			}
		}
	
	private static void usage() {
		System.out.println("ziputil [clx] zipfilepath [filter]");
		System.exit(1);
		}
	
	private static String toString(ZipEntry entry) {
		StringBuilder sb = new StringBuilder();
		sb.append("Name: ");
		sb.append(entry.getName());
		sb.append("\n");
		sb.append("Size: ");
		// ZipInputStream can report -1 for sizes and CRC when the entry header does not carry
		// them.
		sb.append(entry.getSize());		
		sb.append(" (");
		sb.append(entry.getCompressedSize());
		sb.append(") ");
		sb.append("Modified: ");
		sb.append(Dates.formatDateTime(new Date(entry.getTime())));
		sb.append(" ");
		if (!Util.isEmpty(entry.getComment())) {
			sb.append("Comment: ");
			sb.append(entry.getComment());
			sb.append(" ");
			}
		sb.append("Crc: ");
		sb.append(entry.getCrc());
		sb.append("\n");
		return sb.toString();
		}

	public List<String> getZipEntries() {
		// The list is created lazily, so a null passed to setZipEntries is replaced by an empty
		// list on next use.
		if (this.zipEntries == null) this.zipEntries = new ArrayList<String>();
		return this.zipEntries;
		}

	public void setZipEntries(List<String> zipEntries) {
		this.zipEntries = zipEntries;
		}
	
	public boolean recurseSubfolders() {
		return recurseSubfolders;
		}

	public void setRecurseSubfolders(boolean recurseSubfolders) {
		this.recurseSubfolders = recurseSubfolders;
		}
	
	public boolean useCompression() {
		return useCompression;
		}

	public void setUseCompression(boolean useCompression) {
		this.useCompression = useCompression;
		}

	public FileFilter getFileFilter() {
		return fileFilter;
		}

	public void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
		}
	
	public ZipEntryPathFilter getZipEntryPathFilter() {
		// An explicitly set filter takes precedence over the default.
		return (zipEntryPathFilter != null ? zipEntryPathFilter : defaultZipEntryPathFilter);
		}

	public void setZipEntryPathFilter(ZipEntryPathFilter entryPathFilter) {
		this.zipEntryPathFilter = entryPathFilter;
		}
	
	}
