/*
 * Script command that copies files matching a comma-delimited list of names or patterns into one
 * destination folder. execute checks that both arguments are set, expands the source list,
 * resolves a relative destination against the data root folder, and prepares that folder. It then
 * copies each expanded file with copyFile. Exactly two arguments are taken through setArguments.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.installer.InstallScriptError;

import java.io.File;
import java.util.Set;

public class CopyFiles extends InstallerCommand
{

	private static final long serialVersionUID = 6814044231986255912L;

	private String srcFileSpecList;  // Comma-delimited list of file names, folder-names, possibly with wildcards.
	private String destFolderSpec;
    
	public CopyFiles() { super(); }

    @Override
	public void execute() throws Exception 
    {
		// Both values are checked before the file list is expanded or any folder is created.
		Util.check(getSrcFileSpecList(), "List of files to copy is empty");
		Util.check(getDestFolderSpec(), "Destination folder is not set");

	    Set<File> srcFilePaths = expandFileList(getSrcFileSpecList(), 1);
	    
	    if (!isEmpty(srcFilePaths))
		{
		    File destFolder = new File(replaceTokens(getDestFolderSpec()));

		    // For example, a destination of "config" is not absolute, so it is resolved against
		    // dataRootFolder(), while an absolute path is used as given.
		    if (!destFolder.isAbsolute())
		    {
		    	Util.check(dataRootFolder(), "DataRoot Folder is not accessible");
	    	    destFolder = resolvePath(destFolder, dataRootFolder());    	
		    }
		    
	        // A missing destination is created along with any missing parents. A failed mkdirs, or
	        // an existing path that is not a writable directory, raises InstallScriptError naming
	        // this command before any file is copied.
	        if (!destFolder.exists())
	        {
	           destFolder = Paths.sanitizePath(destFolder);
	           
	           if (!destFolder.mkdirs()) 
	           {
	                String msg = "Unable to create folder(s): " + destFolder;
	                throw new InstallScriptError(msg, this);                
	           }
	           
	        }
	        else if (!Paths.isWritableDir(destFolder))
	        {
		           String msg = "Copy to folder is not a writable folder: " + destFolder;
		           throw new InstallScriptError(msg, this);
	        }

	        info("Files to copy: " + srcFilePaths.size());
			
		    for (File srcFile : srcFilePaths)
		    {
		        // Tokens are replaced in each source path just before it is copied.
		        srcFile = replaceTokens(srcFile);

		    	// The third argument to copyFile is true, and only copies it reports as successful
		    	// are logged.
		    	if (copyFile(srcFile, destFolder, true))
		    	    info("Copied \"" + srcFile.getName() + "\" to " + destFolder);
		    }
		    
		}
		else
		{
		    info("No files match specifications for copying: " + getSrcFileSpecList());
		}
	    
	}
	
	/** Source file list to copy. */
	public String getSrcFileSpecList() {
		return srcFileSpecList;
	}
	/** Source file list to copy. */
	public void setSrcFileSpecList(String srcFileSpecList) {
		this.srcFileSpecList = srcFileSpecList;
	}

	/** Destination folder to copy files to. */
	public String getDestFolderSpec() {
		return destFolderSpec;
	}
	/** Destination folder to copy files to. */
	public void setDestFolderSpec(String destFolderSpec) {
		this.destFolderSpec = destFolderSpec;
	}

	@Override
	public String usage() {
		return cmdToken() + " <file-or-pattern1>[, <file-or-pattern2>]... <destination-folder>";
	}


	/**
	 * The source list comes as one string and the destination as a second, so exactly two
	 * arguments are accepted.
	 */
	@Override
	public int minArguments() { return 2; }

	@Override
	public int maxArguments() { return 2; }

	@Override
	public String toString()
	{
		return cmdToken() + " [srcFileSpecList=" + getSrcFileSpecList() 
    			          + ", destFolder="      + getDestFolderSpec()   + "]";
	}

	@Override
	public String cmdToken() { return "CopyFiles"; }

	@Override
	public void setArguments(String[] args) throws Exception 
	{
		super.setArguments(args);
		
		if (args != null)
		{
			if (args.length > 0)
				setSrcFileSpecList(args[0]);

			if (args.length > 1)
				setDestFolderSpec(args[1]);
		}

	}

}
