/*
 * Script command that backs up existing files into an "archive" folder beside each one, adding a
 * timestamp suffix to the archived name. The single comma-delimited argument is expanded into a
 * set of files, and tokens are replaced in each path. Files that do not exist, and a list that
 * matches nothing, are only logged, not treated as errors.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.text.DateTimeTokenReplacer;
import com.ixtenor.techserv.tsutil.FileArchiver;
import com.ixtenor.techserv.tsutil.FileArchiverStandard;
import com.ixtenor.techserv.tsutil.FileCollisionBehavior;

import java.io.File;
import java.util.Set;

public class ArchiveFiles extends InstallerCommand
{

    private static final long serialVersionUID = -1444874697932083980L;

    // Timestamp token appended to archived file names.
	public static final String filenameSuffix = "_@TIMESTAMP@";

	private String srcFileSpecList;
	
	public ArchiveFiles() { super(); }
	
	@Override
	public void execute() throws Exception 
	{
	    Set<File> srcFilePaths = expandFileList(getSrcFileSpecList(), 1);

	    if (!isEmpty(srcFilePaths))
		{
	        info("Files to archive: " + srcFilePaths.size());
	        
			FileArchiver archiver = new FileArchiverStandard();
			archiver.setCollisionBehavior(FileCollisionBehavior.RENAME_NEW_FILE);
			// The archive folder may not exist yet next to a given file, so the archiver is set to
			// create it.
			archiver.setCreateArchiveFolder(true);

			archiver.setFilenameSuffix(filenameSuffix);

			// Timestamp format is for filename suffix, not system date
			DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
			// This pattern produces 18 characters: eight date digits, an underscore, then nine
			// time digits down to milliseconds, so two archives made within the same second still
			// get different names.
			tr.setTimeStampFormat("yyyyMMdd_HHmmssSSS");
			archiver.setTokenReplacer(tr);

			// Archive each source file into an archive folder next to it.
		    for (File srcFile : srcFilePaths)
		    {
		        // Tokens are replaced in each expanded path before the existence check, so the
		        // check sees the final path.
		        srcFile = replaceTokens(srcFile);
		        
		        if (srcFile.exists())
		        {
					// Associate Archive folder with each source file.
					File archiveFolder = new File(srcFile.getParentFile(), "archive");
					// One archiver is reused for all files, so its archive folder is reset per
					// file and files from different folders land in their own archive folders.
					archiver.setArchiveDir(archiveFolder);
	
					// Back up the existing file.
			    	File archiveFile = archiver.archiveFile(srcFile);
			        info("Archived \"" + srcFile.getName() + "\" to " + archiveFile);
		        }
		        else
		        	info("File to be archived does not exist: " + srcFile);
		    }
		}
		else
		{
		    info("No files match specifications for archiving: " + getSrcFileSpecList());
		}

	}
	
	/** Source file list to archive. */
	public String getSrcFileSpecList() {
		return srcFileSpecList;
	}
	/** Source file list to archive. */
	public void setSrcFileSpecList(String srcFileSpecList) {
		this.srcFileSpecList = srcFileSpecList;
	}

	@Override
	public String usage() {
		return cmdToken() + " <file-or-pattern1>[, <file-or-pattern2>]...";
	}


	/**
	 * The whole comma-delimited list arrives as one argument, so exactly one is accepted.
	 */
	@Override
	public int minArguments() { return 1; }

	@Override
	public int maxArguments() { return 1; }

	@Override
	public String toString()
	{
		return cmdToken() + " [fileSpecList=" + getSrcFileSpecList() + "]";
	}

	@Override
	public String cmdToken() { return "ArchiveFiles"; }

	@Override
	public void setArguments(String[] args) throws Exception 
	{
		super.setArguments(args);
		
		// When args is null or empty, the spec list stays unset.
		if (args != null)
		{
			if (args.length > 0)
				setSrcFileSpecList(args[0]);
		}

	}

}
