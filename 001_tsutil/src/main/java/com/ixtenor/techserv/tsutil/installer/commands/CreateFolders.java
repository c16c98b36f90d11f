/*
 * Script command that makes sure each folder in a comma-delimited list exists. For each entry it
 * replaces tokens, resolves a relative path against the data root folder, and creates the folder
 * with any missing parents. An existing directory is only logged; an existing plain file with that
 * name, or a failed mkdirs, raises InstallScriptError naming this command.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.installer.InstallScriptError;
import com.ixtenor.techserv.tsutil.installer.InstallerUtil;

import java.io.File;
import java.util.Set;

public class CreateFolders extends InstallerCommand {

	private static final long serialVersionUID = 3132105701415769762L;

	private String folderSpecList;  // Comma delimited list of folders to create
	
	public CreateFolders() { super(); }

    @Override
	public void execute() throws Exception 
    {
		Util.check(getFolderSpecList(), "List of folders to create");

		// Because the entries are held in a Set, identical entries are handled once.
		Set<String> folderSpecs = InstallerUtil.toStringSet(getFolderSpecList());

	    for (String folderSpec : folderSpecs)
	    {
	        File folder = new File(replaceTokens(folderSpec));

	        // For example, "config" becomes a path under dataRootFolder(), while an absolute entry
	        // is used as given.
	        if (!folder.isAbsolute())
		    {
		    	Util.check(dataRootFolder(), "DataRoot folder is not accessible");
		    	folder = resolvePath(folder, dataRootFolder());    	
		    }
	        
	        // isDirectory is tested first so an existing folder is accepted; exists can then only
	        // be true for something that is not a directory, which would block mkdirs.
	        if (folder.isDirectory()) 
	        {
	            info("Folder(s) already exist: " + folder);
	        }
	        else
	        {
	           if (folder.exists())
	           {
	               String msg = "A file with the same name already exists. Folder creation failed: " + folder;
	               throw new InstallScriptError(msg, this);
	           }

	           folder = Paths.sanitizePath(folder);

	           // A false result from mkdirs stops the whole command, so later entries in the list
	           // are not processed.
	           if (folder.mkdirs()) 
	           {
	                info("Successfully created folder(s): " + folder);
	           }
	           else
	           {
	               String msg = "Folder creation failed: " + folder;
	               throw new InstallScriptError(msg, this);
	           }
	         
	        }
	    }
	        
	}

	/** Comma delimited list of folders to create. */
	public String getFolderSpecList() {
		return folderSpecList;
	}
	/** Comma delimited list of folders to create. */
	public void setFolderSpecList(String folderSpecList) {
		this.folderSpecList = folderSpecList;
	}

	@Override
	public String usage() {
		return cmdToken() + " <folder-path1>[, <folder-path2>]...";
	}


	/**
	 * The whole list arrives as one argument, so exactly one is accepted.
	 */
	@Override
	public int minArguments() { return 1; }

	@Override
	public int maxArguments() { return 1; }

	@Override
	public String toString()
	{
		return cmdToken() + " [folderSpecList=" + getFolderSpecList() + "]";
	}

	@Override
	public String cmdToken() { return "CreateFolders"; }
	
	@Override
	public void setArguments(String[] args) throws Exception 
	{
		super.setArguments(args);
		setFolderSpecList(args[0]);
	}
	
}
