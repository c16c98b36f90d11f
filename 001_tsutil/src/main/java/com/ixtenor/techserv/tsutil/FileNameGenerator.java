/*
 * Builds a file path in a given folder from a base-name template and an optional extension,
 * expanding tokens and sanitizing the resulting name.
 */
package com.ixtenor.techserv.tsutil;

import java.io.File;

/**
 * Static method for generating filenames.
 */
public final class FileNameGenerator
  {
    private FileNameGenerator()
      {
      }
    /**
     * Normalizes the extension to start with one dot and drops it when the base already ends with
     * it, ignoring case: "data.CSV" with "csv" stays "data.CSV", while "report." with "txt"
     * becomes "report.txt". Tokens are replaced after the parts are joined, and
     * Paths.sanitizeFilename then runs on the whole name.
     */
    public static File generateFilePath(File folderPath, String baseName, String extension, BaseTokenReplacer tr) throws Exception
      {
        File retValue = null;
        Log.beginLibTrace("Folder: " + folderPath + ", BaseTemplate: " + baseName + ", Extension: " + extension);
        try
          {
            Util.check(folderPath, "Folder Path");
            Util.check(baseName, "Base Name Template");
            baseName = Util.trimToEmpty(baseName);
            extension = Util.trimToEmpty(extension);
            if (baseName.equals("."))
              {
                throw new RuleError("BaseName must be specified");
              }
            // A lone dot counts as no extension, so the trailing-dot trim below is skipped as
            // well.
            if (extension.equals("."))
              {
                extension = "";
              }
            if (!Util.isEmpty(extension))
              {
                if (!extension.startsWith("."))
                  {
                    extension = "." + extension;
                  }
                if (baseName.toLowerCase().endsWith(extension.toLowerCase()))
                  {
                    extension = "";
                  }
                if (baseName.endsWith("."))
                  {
                    baseName = baseName.substring(0, baseName.length() - 1);
                  }
              }
            String filename = baseName;
            if (!Util.isEmpty(extension))
              {
                filename = baseName + extension;
              }
            if (tr != null)
              {
                filename = tr.replaceTokens(filename);
              }
            filename = Paths.sanitizeFilename(filename);
            retValue = new File(folderPath, filename);
          }
        finally
          {
            Log.endLibTrace(retValue);
          }
        return retValue;
      }

  }
