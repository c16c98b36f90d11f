package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Utility functions for opening files for reading. Use instances
 * of this class whenever a caller really just wants a reader but
 * it has to come from a file.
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
        filePath = path;
    }

    /**
     * Opens the file on the first call and returns the same reader afterwards; after close(), the
     * next call opens a new one. Returns null when no path is set.
     */
    public Reader getReader() throws Exception
    {
        if (filePath != null && reader == null) {
            reader = getFileReader(filePath);
        }
        return reader;
    }

    public void close() throws IOException
    {
        Log.beginLibTrace();
        try {
            if (reader != null) {
                reader.close();
                // Cleared so that getReader() reopens the file instead of returning a closed
                // reader.
                reader = null;
            }
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * Opens a file for reading.
     * @throws com.ixtenor.techserv.tsutil.error.RuleError If any checks fail, such as if the file can't be found
     */
    public static Reader getFileReader(File inputFile) throws Exception
    {
        Reader retValue = null;
        Log.beginLibTrace(inputFile);
        try {
            Util.check(inputFile, "Input file");
            // Checked first so a missing file or a directory gives a RuleError with this message.
            if (!inputFile.isFile()) {
                throw new RuleError("Input file not found or not a regular file: "
                    + inputFile);
            }

            retValue = createReader(inputFile);
        } catch (SecurityException e) {
            throw new RuleError("Security Exception loading input file " + inputFile
                + ": " + e);
        } catch (FileNotFoundException e) {
            throw new RuleError("File Not Found Exception while loading input file "
                + inputFile + ": " + e);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    private static Reader createReader(File inputFile) throws Exception
    {
        Reader retValue = null;
        Log.beginLibTrace(inputFile);
        try {
            Util.check(inputFile, "Input file");
            // FileReader decodes with the default charset; no encoding can be chosen. The caller
            // must close the returned reader.
            retValue = new FileReader(inputFile);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    public File getFilePath()
    {
        return filePath;
    }

    public void setFilePath(File newValue)
    {
        this.filePath = newValue;
    }
}
