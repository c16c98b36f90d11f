/*
 * Moves or renames one file or folder, taking both paths from the script's two arguments. execute
 * replaces tokens in each spec and resolves a relative one under the dataroot, throwing if it
 * leads outside; an absolute one is used as given. A missing source is only logged. An existing
 * destination, an uncreatable parent folder or a failed renameTo raises an InstallScriptError.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.installer.InstallScriptError;

import java.io.File;

public class RenameFileOrFolder extends InstallerCommand {
   private static final long serialVersionUID = 6814044231986255912L;
   private String srcFileSpec;
   private String destFileSpec;
   
   @Override
   public void execute() throws Exception {
      Util.check(getSrcFileSpec(), "Source file specification");
      Util.check(getDestFileSpec(), "Destination file specification");
      File srcFilePath = new File(replaceTokens(getSrcFileSpec()));
      // With dataroot /data, "logs/old.txt" becomes the canonical /data/logs/old.txt.
      if (!srcFilePath.isAbsolute()) {
         Util.check(dataRootFolder(), "The DataRoot folder is not accessible");
         srcFilePath = resolvePath(srcFilePath, dataRootFolder());
      }
      File destFilePath = new File(replaceTokens(getDestFileSpec()));
      if (!destFilePath.isAbsolute()) {
         Util.check(dataRootFolder(), "The DataRoot folder is not accessible");
         destFilePath = resolvePath(destFilePath, dataRootFolder());
      }

      if (srcFilePath.exists()) {
         // Parent folders of the destination are created first because File.renameTo does not
         // create them. A null parent, as for a root path, skips this step.
         final File destFolder = destFilePath.getParentFile();
         if (destFolder != null && !destFolder.exists()) {
            final File folderToCreate = Paths.sanitizePath(destFolder);
            if (!folderToCreate.mkdirs()) {
               final String msg = "Unable to create folder(s): " + folderToCreate;
               throw new InstallScriptError(msg, this);
            }
         }
         // An existing destination is never overwritten or merged into. If renameTo fails after
         // new parent folders were made, those folders remain.
         if (!destFilePath.exists()) {
            if (!srcFilePath.renameTo(destFilePath)) {
               final String msg = 
                  "Unable to move and/or rename \"" + 
                     srcFilePath + "\" to \"" + destFilePath + "\".";
               throw new InstallScriptError(msg, this);
            }
            final String msg =
               "Successfully moved and/or renamed \"" + 
                  srcFilePath + "\" to \"" + destFilePath + "\".";
            info(msg);
         } else {
            final String msg = "Rename failed. Destination file or folder already exists: " + destFilePath;
            throw new InstallScriptError(msg, this);
         }
      } else {
         // A missing source is not an error, so running the script again after the move succeeded
         // only logs this message.
         info("Source file/folder does not exist: " + srcFilePath);
      }
   }

   //----------------------------------------------------------------
   // Get/Set methods
   //----------------------------------------------------------------
   
   public String getSrcFileSpec() {
      return srcFileSpec;
   }
   
   public void setSrcFileSpec(final String srcFileSpec) {
      this.srcFileSpec = srcFileSpec;
   }

   public String getDestFileSpec() {
      return destFileSpec;
   }
   
   public void setDestFileSpec(final String destFileSpec) {
      this.destFileSpec = destFileSpec;
   }

   //----------------------------------------------------------------
   // Methods overridden from superclass
   //----------------------------------------------------------------

   @Override
   public String usage() {
      return cmdToken() + " <existing-file-or-folder-path> <new-file-or-folder-path>";
   }

   @Override
   public int minArguments() {
      return 2;
   }
   
   @Override
   public int maxArguments() {
      return 2;
   }
   
   @Override
   public String toString() {
      return cmdToken() + " [srcFileSpec=" + getSrcFileSpec() + ", destFileSpec=" + getDestFileSpec() + "]";
   }

   @Override
   public String cmdToken() {
      return "RenameFileOrFolder";
   }

   /**
    * super.setArguments throws unless there are exactly two arguments, so both specs are set
    * whenever it returns. The specs are stored as given and resolved only in execute.
    */
   @Override
   public void setArguments(final String[] args) throws Exception {
      super.setArguments(args);

      if (args != null) {
         if (args.length > 0) {
            setSrcFileSpec(args[0]);
         }
         
         if (args.length > 1) {
            setDestFileSpec(args[1]);
         }
      }
   }
}
