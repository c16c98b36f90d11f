/*
 * Moves older package zip files under a root folder into an "Archive" subfolder beside them,
 * keeping the newest few of each package. run checks the settings, lists candidate files, and
 * hands them to processFileList. That method groups names by parent folder and package base name
 * and drops the names to keep. run then walks the groups and moves each file. If an identical copy
 * is already archived, it deletes the file instead; if a different copy exists, FileArchiver
 * stores it under a new name. Settings are plain fields set before run, and preview mode logs the
 * plan without changing any file.
 */
package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.ChecksumUtil;
import com.ixtenor.techserv.tsutil.FileArchiver;
import com.ixtenor.techserv.tsutil.FileCollisionBehavior;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.devtools.DevToolLogger;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class PackageArchiver
{
	/**
	 * Starts null; run refuses to proceed unless a directory has been set.
	 */
	private File				rootFolder					= null;
	private String[]			fileExtensions				= { "zip" };
	private boolean				recurseSubFolders			= false;
	/**
	 * Number of newest files kept per package group; run requires it to be above zero.
	 */
	private int					filesToKeep					= 1;
	/**
	 * When true, run skips every mkdir, delete, rename and archive, so counts stay zero and only
	 * the verbose log shows the plan.
	 */
	private boolean				doPreviewOnly				= false;
	private boolean				verbose						= false;

	@SuppressWarnings("rawtypes")
	private DevToolLogger		logger						= null;

	
	@SuppressWarnings("rawtypes")
	public PackageArchiver(DevToolLogger logger)
	{
		this.logger = logger;
	}

	/**
	 * Preview and verbose keep their false defaults; set them with their setters before run.
	 */
	@SuppressWarnings("rawtypes")
	public PackageArchiver(DevToolLogger logger, File rootFolder, String[] fileExtensions, boolean recurseSubFolders, int filesToKeep)
	{
		this(logger);

		setRootFolder(rootFolder);
		setFileExtensions(fileExtensions);
		setRecurseSubFolders(recurseSubFolders);
		setFilesToKeep(filesToKeep);
	}

	
	/**
	 * Every check runs before any file is touched. RuleError is caught and logged, so a bad
	 * setting makes run return quietly. The library trace is ended in finally on every path.
	 */
	public void run()
	{
		Log.beginLibTrace();
		try
		{
			Util.check(getRootFolder(), "Root folder");
			Util.check(getRootFolder().isDirectory(), "Root folder must be a folder");
			Util.check(getFileExtensions(), "File extensions");
			Util.check(getFilesToKeep() > 0, "Files to keep must be greater than zero");

			if (verbose())
			{
				info(new StringBuilder("Archiving files").append(doPreviewOnly() ? " (PREVIEW)" : "").append("...").toString());
				info(new StringBuilder("Root Folder: ").append(getRootFolder()).toString());
				info(new StringBuilder("File extensions: ").append(Arrays.toString(getFileExtensions())).toString());
				info(new StringBuilder("Files to keep: ").append(getFilesToKeep()).toString());
				info(new StringBuilder("Recurse subfolders: ").append(recurseSubFolders()).toString());
				info("");
			}

			Collection<File> files = getFilesToArchive();
			TreeMap<String, TreeMap<String, List<String>>> fileMap = processFileList(files);
			
			if (!Util.isEmpty(fileMap))
			{
				int filesArchived = 0;
				int fileErrors = 0;
				int filesDeleted = 0;
				
				for(Map.Entry<String, TreeMap<String, List<String>>> enFolder : fileMap.entrySet())
				{
					File folder = new File(enFolder.getKey());
					Map<String, List<String>> rules = enFolder.getValue();

					for(Map.Entry<String, List<String>> enRule : rules.entrySet())
					{
						List<String> fileNames = enRule.getValue();

						// determine whether to archive or delete...
						File archiveFolder = new File(folder, archiveFolderName());
						
						if (!archiveFolder.exists())
						{
							if (verbose()) info(new StringBuilder("Archive folder doesn't exist and will be created: ").append(archiveFolder).toString());
							// A failed mkdir skips only this group's files; later groups in the
							// same folder try again.
							if (!doPreviewOnly() && !archiveFolder.mkdir())
							{
								error(new StringBuilder("Archive folder creation failed: ").append(archiveFolder).toString());
								continue;
							}
						}
						
						for(String fileName : fileNames)
						{
							File srcFile = new File(folder, fileName);
							File arcFile = new File(archiveFolder, fileName);

							// A same-named file already sits in the archive, so a plain rename
							// would collide.
							if (arcFile.exists())
							{
								// arc file already exists: check the checksums and figure out what to do... (file is either archived and renamed or deleted).
								if (verbose()) info(new StringBuilder("File already exists in Archive folder: ").append(srcFile).toString());

								// compare checksums...
								Long srcChecksum = ChecksumUtil.getAdlerChecksum(srcFile);
								Long arcChecksum = ChecksumUtil.getAdlerChecksum(arcFile);
								
								// Equal Adler checksums are taken as identical content, so the
								// source is deleted rather than archived twice.
								if (srcChecksum.equals(arcChecksum))
								{
									// files match...delete the duplicate file...
									if (verbose()) info("File in archive folder is identical to file to be archived. Duplicate file will be deleted.");

									if (!doPreviewOnly())
									{
										if (!srcFile.delete())
										{
											error(new StringBuilder("File delete failed: ").append(srcFile).toString());
											++fileErrors;
										}
										else
										{
											++filesDeleted;
										}
									}
								}
								else
								{
									// files are different...rename the file...then archive it...
									if (verbose()) info("File in archive folder is different than the file to be archived. File to be archived will be renamed, then archived.");

									// RENAME_NEW_FILE gives the incoming file a fresh name, so the
									// existing archived copy is not overwritten. Any exception is
									// counted as an error, and the loop moves on to the next file.
									FileArchiver fa = new FileArchiver();
									fa.setCollisionBehavior(FileCollisionBehavior.RENAME_NEW_FILE);
									
									try
									{
										fa.setArchiveDir(archiveFolder);
										if (!doPreviewOnly())
										{
											fa.archiveFile(srcFile);
											++filesArchived;
										}
									}
									catch (Exception e)
									{
										++fileErrors;
										Log.exception(e);
									}
								}
							}
							else
							{
								// just archive the file...
								if (verbose()) info(new StringBuilder("File will be moved to archive folder: ").append(srcFile).toString());
								if (!doPreviewOnly())
								{
									// renameTo returns false rather than throwing, so a false
									// result is counted as an error.
									if (!srcFile.renameTo(arcFile))
									{
										++fileErrors;
										error(new StringBuilder("File archive failed: ").append(srcFile).toString());
									}
									else
									{
										++filesArchived;
										info(new StringBuilder("File archived: ").append(srcFile).toString());
									}
								}
							}
						}

						if (verbose()) info("");
					}
				}
				
				if (verbose())
				{
					info(new StringBuilder("Archiving ").append(doPreviewOnly() ? "(PREVIEW) " : "").append("completed").toString());
					// Totals are shown only outside preview, since preview leaves them at zero.
					if (!doPreviewOnly())
					{
						info(new StringBuilder("Files archived: ").append(filesArchived).toString());
						info(new StringBuilder("Files deleted: ").append(filesDeleted).toString());
						info(new StringBuilder("Errors: ").append(fileErrors).toString());
					}
				}

			}
			else
			{
				if (verbose()) info("No files found to archive");
			}
		}
		catch (RuleError e)
		{
			Log.exception(e);
		}
		finally
		{
			Log.endLibTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void info(String msg)
	{
		logger.info(msg);
	}

	@SuppressWarnings("unchecked")
	private void error(String msg)
	{
		logger.error(msg);
	}

	/**
	 * Extensions are given without the dot, as in "zip". Files of other extensions are listed but
	 * never match packageNameRegex, so they are never archived.
	 */
	protected Collection<File> getFilesToArchive()
	{
		return FileUtils.listFiles(getRootFolder(), getFileExtensions(), recurseSubFolders());
	}
	
	/**
	 * Overridable name, also used by processFileList to skip files already inside such a folder.
	 */
	protected String archiveFolderName()
	{
		return "Archive";
	}
	
	/**
	 * Group 1 is the greedy base name, and group 2 is an optional "_UNL" or "_STD" suffix.
	 * Example: "A_B_1_2_12345678_STD.zip" gives "A_B" and "_STD". Because find is used, a match
	 * can start anywhere in the name.
	 */
	protected String packageNameRegex()
	{
		return "(.*)_\\d+_\\d+_\\d{8}(_(?:UNL|STD))?\\.zip";
	}

	protected TreeMap<String, TreeMap<String, List<String>>> processFileList(Collection<File> candidateFiles)
	{
		// Case-insensitive keys, so folder paths or base names that differ only in case fall into
		// one group.
		TreeMap<String, TreeMap<String, List<String>>> retValue = new TreeMap<String, TreeMap<String, List<String>>>(String.CASE_INSENSITIVE_ORDER);

		if (!Util.isEmpty(candidateFiles))
		{
			String packageNameRegex = packageNameRegex();
			Pattern p = Pattern.compile(packageNameRegex);

			for(File file : candidateFiles)
			{
				String folderName = file.getParent();
				String packageFilename = file.getName();
				String rootPath = getRootFolder().getPath();
				// Strips the root path prefix and keeps the leading separator. Example: root
				// "C:\Pkgs" and folder "C:\Pkgs\Client\Archive" give "\Client\Archive". Files
				// directly in the root give "".
				String relFolderName = folderName.substring(rootPath.endsWith(File.separator) ? rootPath.length() - 1 : rootPath.length());

				// ensure not already in an "Archive" subfolder...
				if (!relFolderName.toLowerCase().endsWith(new StringBuilder(File.separator).append(archiveFolderName().toLowerCase()).toString()) &&
					!relFolderName.toLowerCase().contains(new StringBuilder(File.separator).append(archiveFolderName().toLowerCase()).append(File.separator).toString()))
				{
					Matcher m = p.matcher(packageFilename);
					
					if (m.find())
					{
						String packageBaseName = m.group(1);

						String encSuffix;
												
						// Appending the suffix keeps STD and UNL builds of one package in separate
						// groups, each keeping its own newest files.
						if ((encSuffix = m.group(2)) != null)
						{
							packageBaseName = new StringBuilder(packageBaseName).append(encSuffix).toString();
						}
						
						// Keyed by the full parent path, which run uses directly as the folder to
						// archive from.
						TreeMap<String, List<String>> packageNameMap = retValue.get(folderName);
						
						if (packageNameMap == null)
						{
							packageNameMap = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
							retValue.put(folderName, packageNameMap);
						}
						
						List<String> packageFilenames = packageNameMap.get(packageBaseName);
						
						if (packageFilenames == null)
						{
							packageFilenames = new ArrayList<String>();
							packageNameMap.put(packageBaseName, packageFilenames);
						}
						
						packageFilenames.add(packageFilename);
					}
				}
			}
			
			// eliminate the "no purge" files...based on the number of files to keep, and the sort order...
			for(Iterator<Map.Entry<String, TreeMap<String, List<String>>>> itFolder = retValue.entrySet().iterator(); itFolder.hasNext();)
			{
				Map.Entry<String, TreeMap<String, List<String>>> enFolder = itFolder.next();
		
				for(Iterator<Map.Entry<String, List<String>>> itRuleFiles = enFolder.getValue().entrySet().iterator(); itRuleFiles.hasNext();)
				{
					Map.Entry<String, List<String>> enRuleFiles = itRuleFiles.next();
					List<String> fileNames = enRuleFiles.getValue();
					
					// A group no larger than filesToKeep has nothing to archive, so it is dropped
					// whole.
					if (fileNames.size() <= getFilesToKeep())
					{
						itRuleFiles.remove();
					}
					else
					{
						// Names in a group differ only in their numeric fields, so descending order
						// of those numbers puts the entries to keep at the head. Example with
						// filesToKeep 1: of "Pkg_1_10_12345678.zip" and "Pkg_1_9_12345678.zip", the
						// first is kept and the second is archived.
						Collections.sort(fileNames, Collections.reverseOrder(Comparator.comparing((String n) ->
							Pattern.compile("\\d+").matcher(n).replaceAll(d -> StringUtils.leftPad(d.group(), 20, '0')))));
						// The sort pads each digit run to 20 places, so "10" ranks above "9".
						// Removing the first filesToKeep names then leaves only the older ones to
						// archive.
						int i = 0;
						// hasNext is tested before i++, and size exceeds filesToKeep here, so
						// exactly filesToKeep names go. Example: 5 names with filesToKeep 2 leaves
						// 3.
						for(Iterator<String> itFile = fileNames.iterator(); itFile.hasNext() && i++ < getFilesToKeep();)
						{
							itFile.next();
							itFile.remove();
						}
					}
				}
				
				// Folders with no groups left are removed, so run sees only folders with work.
				if(enFolder.getValue().isEmpty())
				{
					itFolder.remove();
				}
			}
		}

		// Maps folder path to base name to the file names to archive, newest first.
		return retValue;
	}

	
	// PROPERTIES...
	public boolean recurseSubFolders()
	{
		return recurseSubFolders;
	}

	public void setRecurseSubFolders(boolean recurseSubFolders)
	{
		this.recurseSubFolders = recurseSubFolders;
	}

	public File getRootFolder()
	{
		return rootFolder;
	}

	public void setRootFolder(File rootFolder)
	{
		this.rootFolder = rootFolder;
	}

	public String[] getFileExtensions()
	{
		return fileExtensions;
	}

	public void setFileExtensions(String[] fileExtensions)
	{
		this.fileExtensions = fileExtensions;
	}

	public int getFilesToKeep()
	{
		return filesToKeep;
	}

	public void setFilesToKeep(int filesToKeep)
	{
		// No validation here; run rejects values of zero or below.
		this.filesToKeep = filesToKeep;
	}

	public boolean doPreviewOnly()
	{
		return doPreviewOnly;
	}

	public void setDoPreviewOnly(boolean doPreviewOnly)
	{
		this.doPreviewOnly = doPreviewOnly;
	}


	public boolean verbose()
	{
		return verbose;
	}

	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

}
