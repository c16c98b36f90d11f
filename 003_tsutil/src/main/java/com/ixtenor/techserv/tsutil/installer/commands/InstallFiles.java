/*
 * Copies source-folder files that match a list of names or patterns into a destination folder
 * under the dataroot. setArguments expands the patterns at parse time into a sorted set of
 * canonical files, which getRequiredFiles also returns, and stores the destination spec. execute
 * later replaces tokens in the destination, resolves or checks it against the dataroot and creates
 * it if needed. It then hands each file to copyFile, which may skip it, archive and replace the
 * existing copy, or copy it.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.installer.InstallScriptError;
import com.ixtenor.techserv.tsutil.installer.InstallerUtil;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

public class InstallFiles extends InstallerCommand {
   private static final long serialVersionUID = 6814044231986255912L;
   private Set<File> srcFiles;
   private String destFolderSpec;
   /**
    * Defaults to true. When false, copyFile never overwrites an existing destination file.
    */
   private boolean replaceExistingFiles = true;
   
   @Override
   public void execute() throws Exception {
      if (!isEmpty(getSrcFiles())) {
         // A relative destination is resolved under the dataroot, where resolvePath canonicalizes
         // it and throws if the result leaves the dataroot (with dataroot /data, "../etc" becomes
         // /etc and fails). An absolute destination must already pass isUnderDataroot.
         File destFolder = new File(replaceTokens(getDestFolderSpec()));
         if (!destFolder.isAbsolute()) {
            Util.check(dataRootFolder(), "DataRoot folder is inaccessible");
            destFolder = resolvePath(destFolder, dataRootFolder());
         } else {
            if (!InstallerUtil.isUnderDataroot(destFolder)) {
               final String msg = "Folder path is not under the dataroot: " + destFolder;
               throw new InstallScriptError(msg);
            }
         }
         if (!destFolder.exists()) {
            // A missing folder is created together with its parents. If mkdirs returns false, the
            // command stops before any file is copied.
            destFolder = Paths.sanitizePath(destFolder);
            if (!destFolder.mkdirs()) {
               final String msg = "Unable to create folder(s): " + destFolder;
               throw new InstallScriptError(msg, this);
            }
         } else {
            if (!Paths.isWritableDir(destFolder)) {
               final String msg = "Destination folder is not a writable folder: " + destFolder;
               throw new InstallScriptError(msg, this);
            }
         }

         info("Files to install: " + getSrcFiles().size());
         for (File srcFile: getSrcFiles()) {
            srcFile = replaceTokens(srcFile);
            // copyFile returns true only when it actually copied. It skips unreadable sources,
            // existing files when replacement is off, install-if-missing files already present,
            // and checksum-identical files. An existing file that differs is archived first.
            if (copyFile(srcFile, destFolder, replaceExistingFiles())) {
               info("Installed \"" + srcFile.getName() + "\" to " + destFolder);
            }
         }
         
      } else {
         info("No files match those to install: " + getSrcFiles());
      }
   }
   
   /**
    * Returns the files expanded in setArguments as the ones this command needs; the set is null
    * until setArguments has run.
    */
   @Override
   public Set<File> getRequiredFiles() {
      return getSrcFiles();
   }
   
   //----------------------------------------------------------------
   // Get/Set methods
   //----------------------------------------------------------------

   public Set<File> getSrcFiles() {
      return srcFiles;
   }
   
   public void setSrcFiles(final Set<File> srcFiles) {
      this.srcFiles = srcFiles;
   }

   public String getDestFolderSpec() {
      return destFolderSpec;
   }

   public void setDestFolderSpec(final String destFolderName) {
      this.destFolderSpec = destFolderName;
   }

   public boolean replaceExistingFiles() {
      return replaceExistingFiles;
   }

   public void setReplaceExistingFiles(final boolean replaceExistingFiles) {
      this.replaceExistingFiles = replaceExistingFiles;
   }

   //----------------------------------------------------------------
   // Methods overridden from superclass
   //----------------------------------------------------------------

   @Override
   public String usage() {
      return cmdToken() + " <file-or-pattern1>[, <file-or-pattern2>]... <destination-folder>"; 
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
      return cmdToken() + " [srcFiles=" + getSrcFiles() + ", destFolderSpec=" + getDestFolderSpec() + "]";
   }

   @Override
   public String cmdToken() {
      return "InstallFiles";
   }

   @Override
   public void setArguments(final String[] args) throws Exception {
      super.setArguments(args);

      if (args != null) {
         if (args.length > 0) {
            // Sources resolve against the source folder through the two-argument expandFileList,
            // and an absolute spec is rejected outright. The TreeSet removes duplicates across
            // specs and keeps the files in path order, so they install in that order.
            final Set<String> specs = Convert.toStringSet(args[0], ",\\s*", false);
            setSrcFiles(new TreeSet<File>());
            for (String spec: specs) {
               if (!(new File(spec)).isAbsolute()) {
                  getSrcFiles().addAll(expandFileList(spec, 1)); // 1 = files only
               } else {
                  final String msg = cmdToken() + 
                     ": Files to be installed must be in the source folder.";
                  throw new InstallScriptError(msg, this);
               }
            }
         }
         
         if (args.length > 1) {
            setDestFolderSpec(args[1]);
         }
      }
   }
}
