/*
 * Deletes the regular files that match a comma-separated list of names or wildcard patterns
 * resolved against the dataroot folder. setArguments stores the single list argument at parse
 * time; execute expands it, then replaces tokens in each match and deletes it in turn. A match
 * outside the dataroot or a failed delete stops the command with an InstallScriptError, and files
 * deleted before that point stay deleted. A missing file or an empty match is only logged.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.installer.InstallScriptError;
import com.ixtenor.techserv.tsutil.installer.InstallerUtil;

import java.io.File;
import java.util.Set;

public class DeleteFiles extends InstallerCommand {
   private static final long serialVersionUID = -1444874697932083980L;
   private String srcFileSpecList;
   
   @Override
   public void execute() throws Exception {
      // Flag 1 drops directories, so folders are never deleted here. Relative specs resolve
      // against the dataroot rather than the source folder, and ignored files are already removed
      // from the set.
      final Set<File> srcFilePaths = 
         expandFileList(getSrcFileSpecList(), 1, dataRootFolder()); // 1 = files only
      if (!isEmpty(srcFilePaths)) {
         info("Files to delete: " + srcFilePaths.size());
         for (File srcFile: srcFilePaths) {
            srcFile = replaceTokens(srcFile);
            // The check runs on the token-replaced path, which is the one actually deleted.
            if (InstallerUtil.isUnderDataroot(srcFile)) {
               if (srcFile.exists()) {
                  if (srcFile.delete()) {
                     info("Deleted \"" + srcFile.getName() + "\"");
                  } else {
                     final String msg = "File deletion failed: " + srcFile;
                     throw new InstallScriptError(msg, this);
                  }
               } else {
                  info("File to be deleted does not exist: " + srcFile);
               }
            } else {
               final String msg = "Only files under the dataroot may be deleted: " + srcFile;
               throw new InstallScriptError(msg, this);
            }
         }
      } else {
         info("No files match specifications for deletion: " + getSrcFileSpecList());
      }
   }

   //----------------------------------------------------------------
   // Get/Set methods
   //----------------------------------------------------------------
   
   public String getSrcFileSpecList() {
      return srcFileSpecList;
   }

   public void setSrcFileSpecList(final String srcFileSpecList) {
      this.srcFileSpecList = srcFileSpecList;
   }

   //----------------------------------------------------------------
   // Methods overridden from superclass
   //----------------------------------------------------------------

   @Override
   public String usage() {
      return cmdToken() + " <file-or-pattern1>[, <file-or-pattern2>]...";
   }

   /**
    * Minimum and maximum are both 1, so the whole comma list must arrive as one argument.
    * parseArguments keeps commas and skips the spaces after them, so "a.txt, b.txt" stays a single
    * argument.
    */
   @Override
   public int minArguments() {
      return 1;
   }
   
   @Override
   public int maxArguments() {
      return 1;
   }
   
   @Override
   public String toString() {
      return cmdToken() + " [fileSpecList=" + getSrcFileSpecList() + "]";
   }

   @Override
   public String cmdToken() {
      return "DeleteFiles";
   }

   @Override
   public void setArguments(final String[] args) throws Exception {
      super.setArguments(args);

      if (args != null) {
         if (args.length > 0) {
            setSrcFileSpecList(args[0]);
         }
      }
   }
}
