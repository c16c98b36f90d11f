/*
 * Moves or renames one file or folder given by two path specs. setArguments stores both specs
 * unchanged, and execute replaces tokens in each and resolves relative ones under the data root.
 * It renames only when the source exists, and it creates the destination's parent folders first. A
 * missing source is logged rather than treated as an error, while an existing destination or a
 * failed rename throws.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.installer.InstallScriptError;

import java.io.File;

public class RenameFileOrFolder extends InstallerCommand
{
    private static final long serialVersionUID = 6814044231986255912L;
    
    private String srcFileSpec;
    private String destFileSpec;
    
    @Override
    public void execute() throws Exception
    {
        // Both specs come from setArguments and are checked before any token replacement or path
        // work.
        Util.check(getSrcFileSpec(), "Source file specification");
        Util.check(getDestFileSpec(), "Destination file specification");
        
        // Resolve source path.
        File srcFilePath = new File(replaceTokens(getSrcFileSpec()));
        
        // A relative spec must stay inside the data root after canonicalization: "a/../b" is
        // accepted as the root's b, while "../b" throws. An absolute spec is used as given,
        // without that check.
        if (!srcFilePath.isAbsolute())
        {
            Util.check(dataRootFolder(), "The DataRoot folder is not accessible");
            srcFilePath = resolvePath(srcFilePath, dataRootFolder());
        }
        
        // Resolve destination path.
        File destFilePath = new File(replaceTokens(getDestFileSpec()));
        
        if (!destFilePath.isAbsolute())
        {
            Util.check(dataRootFolder(), "The DataRoot folder is not accessible");
            destFilePath = resolvePath(destFilePath, dataRootFolder());
        }
        
        // If the source file or folder exists, then rename it.
        if (srcFilePath.exists())
        {
            // If the folder for the destination file or folder doesn't exist, then create it.
            File destFolder = destFilePath.getParentFile();
            
            // Parent folders are created before the destination check below, so they can remain in
            // place even when that check then fails.
            if (destFolder != null && !destFolder.exists())
            {
                destFolder = Paths.sanitizePath(destFolder);
                
                if (!destFolder.mkdirs())
                {
                    String msg = "Unable to create folder(s): " + destFolder;
                    throw new InstallScriptError(msg, this);
                }
            }
            
            // Ensure the destination file or folder doesn't already exist.
            if (destFilePath.exists())
            {
                // Because of this check, the rename never replaces an existing file or folder.
                String msg = "Rename failed. Destination file or folder already exists: " + destFilePath;
                throw new InstallScriptError(msg, this);
            }
            
            // Rename the file/folder.
            if (srcFilePath.renameTo(destFilePath))
            {
                String msg = "Successfully moved and/or renamed \"" + srcFilePath + "\" to \"" + destFilePath + "\".";
                info(msg);
            }
            else
            {
                // File.renameTo reports failure only through its false result, for example when
                // moving across file systems, so that result is turned into a script error here.
                String msg = "Unable to move and/or rename \"" + srcFilePath + "\" to \"" + destFilePath + "\".";
                throw new InstallScriptError(msg, this);
            }
        }
        else
            info("Source file/folder does not exist: " + srcFilePath);
    }

    public String getSrcFileSpec()
    {
        return srcFileSpec;
    }

    public void setSrcFileSpec(String srcFileSpec)
    {
        this.srcFileSpec = srcFileSpec;
    }

    public String getDestFileSpec()
    {
        return destFileSpec;
    }

    public void setDestFileSpec(String destFileSpec)
    {
        this.destFileSpec = destFileSpec;
    }
    
    @Override
    public String usage()
    {
        return cmdToken() + " <file-or-folder-path> <new-file-or-folder-path>";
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
        return cmdToken() + " [srcFileSpec=" + getSrcFileSpec() + ", destFileSpec=" + getDestFileSpec() + "]";
    }
    
    @Override
    public String cmdToken()
    {
        return "RenameFileOrFolder";
    }
    
    @Override
    public void setArguments(String[] args) throws Exception
    {
        super.setArguments(args);
        
        if (args != null)
        {
            // The superclass has already required exactly two arguments, so both specs are always
            // set.
            if (args.length > 0)
                setSrcFileSpec(args[0]);
            
            if (args.length > 1)
                setDestFileSpec(args[1]);
        }
    }
}
