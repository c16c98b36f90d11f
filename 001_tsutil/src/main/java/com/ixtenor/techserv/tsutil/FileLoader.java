/*
 * Opens a FileReader on a regular file and holds it until it is closed, turning a missing file or
 * denied access into a RuleError.
 */
package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
* Opens a reader on a file.
*/
@Deprecated
class FileLoader
  {
    private File filePath;
    private Reader reader;
    public FileLoader()
      {
      }
    public FileLoader(File path)
      {
        this.filePath = path;
      }

    /**
     * Opens the reader on the first call and returns the same reader afterwards until close; with
     * no path set it returns null, or whichever reader is still held.
     */
    public Reader getReader() throws Exception
      {
        if (filePath != null && reader == null)
          {
            reader = getFileReader(filePath);
          }
        return reader;
      }
    /**
     * Clearing the field after closing lets the next getReader call open a fresh reader on the
     * current path.
     */
    public void close() throws IOException
      {
        Log.beginLibTrace();
        try
          {
            if (reader != null)
              {
                reader.close();
                reader = null;
              }
          }
        finally
          {
            Log.endLibTrace();
          }
      }
    /**
     * The isFile test rejects folders and missing paths before opening; a FileNotFoundException
     * can still occur if the file disappears or becomes unreadable between the test and the open,
     * and it is rewrapped as a RuleError, as a SecurityException is.
     */
    public static Reader getFileReader(File inputFile) throws Exception
      {
        Reader retValue = null;
        Log.beginLibTrace(inputFile);
        try
          {
            Util.check(inputFile, "Input file");
            if (!inputFile.isFile())
              {
                throw new RuleError("Input file not found or not a regular file: " + inputFile);
              }
            retValue = createReader(inputFile);
          }
        catch (SecurityException e)
          {
            throw new RuleError("Security Exception loading input file " + inputFile + ": " + e);
          }
        catch (FileNotFoundException e)
          {
            throw new RuleError("File Not Found Exception while loading input file " + inputFile + ": " + e);
          }
        finally
          {
            Log.endLibTrace(retValue);
          }
        return retValue;
      }

    private static Reader createReader(File inputFile) throws Exception
    {
        Reader retValue = null;
        Log.beginLibTrace(inputFile);
        try
        {
            Util.check(inputFile, "Input file");
            // FileReader decodes with the platform default charset.
            retValue = new FileReader(inputFile);
        }
        finally
        {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
    public File getFilePath()
      {
        return this.filePath;
      }
    public void setFilePath(File newValue)
      {
        filePath = newValue;
      }
  }
