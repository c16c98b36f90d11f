/*
 * Installs source files matched by wildcard specs into one destination folder. setArguments
 * expands the comma-separated specs, relative to the script's source folder, into a sorted set of
 * canonical regular files and stores the raw destination spec. execute later replaces tokens in
 * that spec, resolves it under the data root when it is relative, creates or checks the folder,
 * and passes each file to copyFile. Existing destination files are replaced by default, and
 * copyFile archives a differing file before overwriting it.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.installer.InstallScriptError;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

public class InstallFiles extends InstallerCommand
{
    private static final long serialVersionUID = 6814044231986255912L;
    /**
     * Sorted by path because setArguments fills a TreeSet; getRequiredFiles also reports this same
     * set.
     */
    private Set<File> srcFiles;
    private String destFolderSpec;
    private boolean replaceExistingFiles = true;
    
    @Override
    public void execute() throws Exception
    {
        // Verify that there's at least one file to install.
        if (!isEmpty(getSrcFiles()))
        {
            // Verify the destination folder.
            File destFolder = new File(replaceTokens(getDestFolderSpec()));
            
            // A relative spec goes through resolvePath, which canonicalizes it and throws unless
            // the result stays under the data root: with root /data, "logs" becomes /data/logs,
            // but "../logs" becomes /logs and is rejected.
            if (!destFolder.isAbsolute())
            {
                // The destination folder is relative to the Application Data Root folder.
                Util.check(dataRootFolder(), "DataRoot folder is inaccessible");
                destFolder = resolvePath(destFolder, dataRootFolder());
            }
            
            // A missing folder is created along with all of its parents, while an existing path
            // must be a writable directory, so a plain file at that path is an error.
            if (!destFolder.exists())
            {
                // Create the destination folder.
                destFolder = Paths.sanitizePath(destFolder);
                
                if (!destFolder.mkdirs())
                {
                    String msg = "Unable to create folder(s): " + destFolder;
                    throw new InstallScriptError(msg, this);
                }
            }
            else if (!Paths.isWritableDir(destFolder))
            {
                String msg = "Destination folder is not a writable folder: " + destFolder;
                throw new InstallScriptError(msg, this);
            }
            
            // Copy each file to the destination folder.
            info("Files to install: " + getSrcFiles().size());
            
            for (File srcFile: getSrcFiles())
            {
                // Tokens in each source path are replaced only now, and an undefined token throws
                // before this file is copied.
                srcFile = replaceTokens(srcFile);
                
                // copyFile returns false when it skips the file (unreadable, identical,
                // conditional or not replaceable), so only files actually copied are logged.
                if (copyFile(srcFile, destFolder, replaceExistingFiles()))
                    info("Installed \"" + srcFile.getName() + "\" to " + destFolder);
            }
        }
        else
            info("No files match those to install: " + getSrcFiles());
    }
    
    @Override
    public Set<File> getRequiredFiles()
    {
        return getSrcFiles();
    }

    public Set<File> getSrcFiles()
    {
        return srcFiles;
    }

    public void setSrcFiles(Set<File> srcFiles)
    {
        this.srcFiles = srcFiles;
    }

    public String getDestFolderSpec()
    {
        return destFolderSpec;
    }

    public void setDestFolderSpec(String destFolderSpec)
    {
        this.destFolderSpec = destFolderSpec;
    }

    public boolean replaceExistingFiles()
    {
        return replaceExistingFiles;
    }

    public void setReplaceExistingFiles(boolean replaceExistingFiles)
    {
        this.replaceExistingFiles = replaceExistingFiles;
    }
    
    @Override
    public String usage()
    {
        return cmdToken() + " <file-or-pattern1>[, <file-or-pattern2>]... <destination-folder>";
    }
    
    @Override
    public int minArguments()
    {
        return 2;
    }

    @Override
    public int maxArguments()
    {
        return 2;
    }
    
    @Override
    public String toString()
    {
        return cmdToken() + " [srcFiles=" + getSrcFiles() + ", destFolderSpec=" + getDestFolderSpec() + "]";
    }
    
    @Override
    public String cmdToken()
    {
        return "InstallFiles";
    }
    
    @Override
    public void setArguments(String[] args) throws Exception
    {
        super.setArguments(args);
        
        if (args != null)
        {
            if (args.length > 0)
            {
                Set<String> specs = Convert.toStringSet(args[0], ",\\s*", false);
                
                // Get a sorted set of files that match the specs provided.
                setSrcFiles(new TreeSet<File>());
                
                for (String spec: specs)
                {
                    // Only specs relative to the script's source folder are accepted, and
                    // expandFileList resolves their folder part against that folder.
                    if (new File(spec).isAbsolute())
                    {
                        String msg = cmdToken() + ": Files to be installed must be in the source folder.";
                        throw new InstallScriptError(msg, this);
                    }
                    
                    // Flag 1 matches regular files only.
                    getSrcFiles().addAll(expandFileList(spec, 1));
                }
            }
            
            if (args.length > 1)
                setDestFolderSpec(args[1]);
        }
    }
}
