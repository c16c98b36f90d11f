package com.ixtenor.techserv.tsutil.positional;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Class for reading positional files of type PositionalRecord.
 * 
 *
 */
public class PositionalFileReader<T extends PositionalRecord> extends PositionalFile<T> {
    
    /**
     * dataClass needs an accessible no-argument constructor. Lines starting with "#" are skipped
     * unless setCommentStr changes that.
     */
    public PositionalFileReader(Class<T> dataClass) {
        this.dataClass = dataClass;
    }
    
    /**
     * Opens the specified file for reading.  
     * 
     * @param file The file to open
     * 
     * @throws IOException If an I/O error is detected
     */
    public void open(File file) throws IOException {
        Log.beginLibTrace(file);
        try {
            // Reopening closes the previous reader first. Line numbering restarts, so each file's
            // header lines are skipped.
            if (reader != null) {
                close();
            }
            reader = new BufferedReader(new FileReader(file));
            currLineNum = 0;
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * Closes the underlying file reader.  It is safe to make this
     * call even if the reader is not open.
     * 
     * @throws IOException If an I/O error is detected upon closing
     */
    public void close() throws IOException {
        Log.beginLibTrace();
        try {
            if (reader != null) {
                reader.close();
                // Nulled so a repeated close does nothing.
                reader = null;
            }
        } finally {
            Log.endLibTrace();
        }
    }    
    
    /**
     * Reads the next line from the file and constructs a PositionalRecord. 
     * 
     * @return The PositionalRecord constructed, or null if EOF
     * 
     * @throws Exception If an I/O error occurs or the record cannot be created
     */
    public T read() throws Exception {
        T retValue = null;
        
        Log.beginLibTrace();
        
        try {
            Util.check(dataClass, "Data Class");
            String line;
            // Null at end of file. Header, blank and comment lines are consumed by readRecord and
            // never returned.
            if ((line = readLine()) != null) {
                retValue = dataClass.newInstance();
                retValue.parseRecord(line);
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
    
    protected String readLine() throws IOException, RuleError {
        return readRecord(reader, commentStr, headerLinesToSkip, ignoreEmptyLines);
    }
    
    /**
     * Returns the comment line string, or null if no comment string
     * 
     * @return String
     */
    public String getCommentStr() {
        return commentStr;
    }

    /**
     * Sets the comment line string, or null if none.  If the comment
     * string is set, then any line that begins with that string will be
     * ignored.
     * 
     * @param commentStr Comment string
     */
    public void setCommentStr(String commentStr) {
        // An empty string is stored as null, because startsWith("") would match every line.
        if (Util.isEmpty(commentStr)) {
            this.commentStr = null;
        } else {
            this.commentStr = commentStr;
        }
    }

    public Class<T> getDataClass() {
        return dataClass;
    }

    public void setDataClass(Class<T> dataClass) {
        this.dataClass = dataClass;
    }


    private BufferedReader reader;
    private String commentStr = "#";
    private Class<T> dataClass;   
}
