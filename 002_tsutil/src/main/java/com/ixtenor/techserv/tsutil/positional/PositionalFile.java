package com.ixtenor.techserv.tsutil.positional;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A generic component for managing positional data files composed of
 * fixed-length records of type T.  This class provides generic, reusable
 * functionality for reading data files and parsing their records.
 * <p>
 * This class will skip (i.e. ignore) empty/blank lines by default.  To process
 * all lines, disable this feature using the {@link #setIgnoreEmptyLines(boolean)}
 * method.
 * <p>
 * A typical target file for this class is shown below.  In this example, the 
 * special comment marker "\#" specifies any comment lines:
 * <pre>
 * # Creature Feature Input File; Record Length=45
 * # Type          	  Name              Weight Age Attitude 
 * 01Monster       	  Loch Ness         12004  1.0  HOSTILE
 * 01Monster       	  Bigfoot           01340  0.4  TERRIFIED
 * 01Monster       	  Big Horn          09130  0.3  FRIENDLY
 * 02Super Hero    	  The Swifty Streak 00120  10.3 NEUTRAL
 * </pre>
 * <p>
 * 
 *
 */
public class PositionalFile<PR extends PositionalRecord> {

    /**
     * Default Constructor: Creates an instance of <code>PositionalFile</code>.
     * 
     */
    public PositionalFile() {
    }

    /**
     * Constructor that specifies the target input file. 
     * 
     * @param file The input file
     */
    public PositionalFile(File file) {
        // Only stores the path; nothing is opened until loadObjects(String, Class).
        this.filePath = file;
    }

    /**
     * Loads all non-skipped lines from the reader and parses each one into a new
     * instance of <code>dataClass</code>.
     * 
     * @param reader A {@link Reader} capable of reading line-delimited data  
     * @param commentStr An optional "skip line" string (such as "#") for loading logic
     * @param dataClass The record class to instantiate for each line
     *         
     * @return A collection containing one parsed record per non-skipped line
     * 
     * @throws Exception If any problems occur while attempting to read the input file
     */
    public Collection<PR> loadObjects(Reader reader, String commentStr, Class<PR> dataClass) throws Exception {

        Collection<PR> retValue = new ArrayList<PR>();
        Log.beginLibTrace();

        try {
            Util.check(reader, "Reader");
            Util.check(dataClass, "Data Class");

            // Every remaining line is read into memory before any record is parsed. readRecords
            // closes the reader even when reading fails.
            Collection<String> records = readRecords(reader, commentStr);
            
            for (String recText : records) {
                // dataClass needs an accessible no-argument constructor.
                PR rec = dataClass.newInstance();
                // The record is added before parsing. If parseRecord throws, the exception
                // propagates and no collection is returned.
                retValue.add(rec);
                rec.parseRecord(recText);
                
           }
        }
        finally {
           Log.endLibTrace(retValue);
        }

        return retValue;
    }

    /**
     * Loads and parses the records of the configured input file.
     * 
     * @param commentStr An optional "skip line" string (such as "#") for loading logic
     * @param dataClass The record class to instantiate for each line
     * @see #loadObjects(Reader, String, Class)
     * 
     * @throws Exception If any problems occur while attempting to read the input file
     */
    public Collection<PR> loadObjects(String commentStr, Class<PR> dataClass) throws Exception {
        Util.check(filePath, "File not specified");
        // The reader opened here is closed by readRecords.
        Reader reader = new BufferedReader(new FileReader(filePath));
        return loadObjects(reader, commentStr, dataClass);
    }

    /**
     * True for a null or empty collection, or when every entry is null or "". Whitespace-only
     * entries count as content.
     */
    protected boolean isEmptyRecord(Collection<String> fields) {
        
        boolean retValue = true;
        
        if (!Util.isEmpty(fields)) {
            for (String fld : fields) {
                if (fld != null && fld.length() > 0) {
                    retValue = false;
                    break;
                }
            }
        }
        return retValue;
    }

    protected Collection<String> readRecords(Reader reader, String commentStr) throws Exception {

        Collection<String> retValue = new ArrayList<String>();

        Log.beginLibTrace();

        BufferedReader br = null;

        try {
            Util.check(reader, "Reader object");
            br = new BufferedReader(reader);
            currLineNum = 0;
            String currLine;

            // An empty comment string is treated as none; otherwise startsWith("") would skip
            // every line.
            if (Util.isEmpty(commentStr)) commentStr = null;

            while ((currLine = readRecord(br, commentStr)) != null) {
                retValue.add(currLine);
            }
 
        }
        finally {
            // Close failures are swallowed so they cannot replace the result or an exception
            // already in flight.
            try {
                if (br != null) br.close();
            }
            catch (IOException ioe) {
            }

            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    
    protected String readRecord(BufferedReader reader, String commentStr) throws IOException, RuleError {
        // Applies this object's header count and empty-line setting.
        return readRecord(reader, commentStr, headerLinesToSkip, ignoreEmptyLines);
    }
    
    protected String readRecord(BufferedReader reader, String commentStr, int linesToSkip, boolean ignoreEmpty) throws IOException, RuleError {
        
        String retValue = null;
        
        Log.beginLibTrace();
        
        try {
            Util.check(reader, "Reader");
            currLineText = null;
            
            while ((currLineText = reader.readLine()) != null) {
                // currLineNum is reset at the start of each load and keeps counting across calls
                // within it. Header lines are skipped only while that running count is within linesToSkip.
                currLineNum++;
                
                if (Log.logDebug()) Log.debug("Line [" + currLineNum + "]: \"" + currLineText + "\"");
                
                // The header skip comes before the blank and comment tests, so blank or comment
                // lines inside the header count toward it. Zero or a negative count skips nothing.
                if (linesToSkip > 0 && currLineNum <= linesToSkip) continue;
                
                // The trimmed text is used only for the tests. The untrimmed line is returned,
                // because column positions depend on leading spaces.
                String trimLine = currLineText.trim();
                if (ignoreEmpty && (Util.isEmpty(trimLine))) continue;
                // Tested on the trimmed line, so indented comment lines are skipped as well.
                if (commentStr != null && (trimLine.startsWith(commentStr))) continue;
                
                retValue = currLineText;
                break;
            }
        }
        finally {
            Log.endLibTrace(retValue);
        }
        
         return retValue;
    }

    /**
     * Performs advanced, text line validation and parsing.  This method simply returns
     * a boolean flag indicating the result of the operation.   
     * <p>
     * For example:
     * <ul>
     * <li> A row's credit account # value must comprise a six-digit integer.
     * <li> A row's charge amount must be a valid US currency, as defined
     *      by the {@link java.text.NumberFormat#getCurrencyInstance()} method.
     * </ul>
     * <p>
     * No action is performed by default; this method must be overridden to 
     * implement real-world, application specific logic such as input-output
     * datastore synchronization and/or error-checking.
     * <p>
     * 
     * @param fields The fields of the record
     * @param recText The record text
     * @param recNum The record number (one-based) that corresponds to the specified line
     * 
     * @return true if the specified record was validated (and parsed) successfully.
     *         The default implementation always returns <code>true</code>.
     */
    protected boolean validate(String[] fields, String recText, int recNum) {
        return true;
    }

    /** 
     * [@pre] Record has been parsed.
     * [@post] Returns <code>true</code> if the record should be INCLUDED in the resulting
     *         record collection.  If <code>false</code>, the record is discarded and is 
     *         not added to the record collection.
     * 
     * Determines if the specified record should be included in the final (filtered)
     * collection of parsed records.  Override this method to meet application-specific
     * filtering and validation requirements.
     * 
     * @param fields The fields of the record
     * 
     * @return <code>true</code> if the record should be included in the final collection, otherwise
     *         <code>false</code> if the record should be filtered out (and not added to the final 
     *         collection of parsed records).
     */
    protected boolean include(String[] fields) {
        return true;
    }
    
    /**
     * Returns true if this object will ignore empty lines.  <code>ignoreEmptyLines</code>
     * is set to <code>true</code> by default.  If <code>false</code>, then empty lines will
     * be parsed like any normal line.
     * 
     * @return true if this object ignores empty/blank lines
     */
    public boolean isIgnoreEmptyLines() {
        return ignoreEmptyLines;
    }

    /**
     * Enables or disables empty-line parsing.
     * 
     * @param ignoreEmptyLines Set to <code>true</code> to enable it (which is the default),
     *                          <code>false</code> to disable
     */
    public void setIgnoreEmptyLines(boolean ignoreEmptyLines) {
        this.ignoreEmptyLines = ignoreEmptyLines;
    }
    /**
     * Indicates whether trailing delimiters, along with their fields, are removed.  Trailing fields
     * with no character data is removed.  If <b>all</b> fields in a given row are blank, the <b>entire</b>
     * row is removed <em>only</em> when this flag is enabled.
     * <p>
     * @return Flag indicating whether to trim empty trailing fields
     */
    public boolean trimEmptyTrailingFields() {
        return trimEmptyTrailingFields;
    }

    /**
     * Sets whether trailing delimiters, along with their fields, are removed.  Trailing fields
     * with no character data is removed.  If <b>all</b> fields in a given row are blank, the <b>entire</b>
     * row is removed <em>only</em> when this flag is enabled.
     * @param trimEmptyTrailingFields If <code>TRUE</code>, empty row fields will be discarded; otherwise if <code>FALSE</code> 
     *                      (which this setting's default), row fields will be left intact
     */
    public void setTrimEmptyTrailingFields(boolean trimEmptyTrailingFields) {
        this.trimEmptyTrailingFields = trimEmptyTrailingFields;
    }

    /**
     * Returns the input file path.
     * 
     * @return The input file path
     */
    public File getFilePath() {
        return filePath;
    }

    /**
     * Sets the input file path.
     * 
     * @param filePath The input file path
     */
    public void setFilePath(File filePath) {
        this.filePath = filePath;
    }
    
    /**
     * Returns the number of header lines to skip (default = <code>0</code>).
     * 
     * @return Header lines to skip
     */
    public int getHeaderLinesToSkip() {
        return headerLinesToSkip;
    }

    /**
     * Sets the number of header lines to skip.
     * 
     * @param headerLinesToSkip The number of header lines to skip
     */
    public void setHeaderLinesToSkip(int headerLinesToSkip) {
        // Not validated; zero or negative means no lines are skipped.
        this.headerLinesToSkip = headerLinesToSkip;
    }
    
    /**
     * Returns the current line number.
     * 
     * @return The 1-based line number
     */
    public int getCurrLineNum() {
        // Counts every line read, including skipped header, blank and comment lines.
        return currLineNum;
    }

    /**
     * Returns the current line text.
     * 
     * @return The current line text
     */
    public String getCurrLineText() {
        return currLineText;
    }

    /**
     * Flag for indicating whether to ignore/skip empty lines during line processing.
     * This flag is set to <code>true</code> by default.  If <code>false</code>, then empty lines will
     * be parsed like any normal line.
     */
    protected boolean ignoreEmptyLines = true;

    /**
     * Flag for indicating whether to trim empty trailing fields on each line.  Trailing fields
     * with no character data is removed.  If <b>all</b> fields in a given row are blank, the <b>entire</b>
     * row is removed <em>only</em> when this flag is enabled.
     */
    protected boolean trimEmptyTrailingFields;

    /**
     * The input file path.
     */
    protected File filePath;

    /**
     * The number of header lines to skip during loading
     */
    protected int headerLinesToSkip;

    /**
     * The current line number in the currently loading file
     */
    protected int currLineNum;

    /**
     * The current line text
     */
    protected String currLineText;




}
