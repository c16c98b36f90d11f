package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.IOException;

/**
 * The {@code DelimitedFileWriter} is used to output formatted delimited records
 * to an output file.
 * 
 * @see ExportFileWriter
 * @see DelimitedRecord
 */
public class DelimitedFileWriter extends ExportFileWriter {
    private String commentStr = "#";
    private Character fieldDelimiter;
    private Character quoteCharacter;
    private DelimitedRecord.QuoteBehavior quoteBehavior;
    /**
     * headersWritten is set only when a header is actually written. When appending to a non-empty
     * file, every write repeats the flush and size check.
     */
    private boolean autoHeaders = true;
    private boolean headersWritten;

    /**
     * Default constructor.
     */
    public DelimitedFileWriter() {
    }

    /**
     * Constructor that opens the {@code outputFile} for writing.
     *
     * @param outputFile the {@link File} object representing the output file
     * @throws Exception if opening the {@code outputFile} fails.
     */
    public DelimitedFileWriter(File outputFile) throws Exception {
        this();

        open(outputFile);
    }

    /**
     * Writes the passed in {@code record} to the delimited file. If automatic
     * headers are enabled and the file is still empty, the header is written
     * first.
     *
     * @param record the record to be written to the file
     * @throws Exception if any I/O errors occur
     */
    public void writeRecord(DelimitedRecord record) throws Exception {
        Log.beginLibTrace();
        
        try {
            Util.check(getWriter(), "File has not been opened");
            Util.check(getOutputStream(), "File has not been opened");

            if(autoLock()) {
                lockFile(true);
            }

            // Writer settings are applied before the header is written, so the header and the
            // records use the same delimiter and quoting.
            setRecordProperties(record);
            
            if(autoHeaders() && !headersWritten) {
                // The writer may still hold buffered output, so it is flushed before the channel
                // size is read. Otherwise earlier records could still be in the buffer, the size
                // would read 0, and a header would be written in the middle of the file.
                getWriter().flush();
                long size = getOutputStream().getChannel().size();
                
                if(size == 0L) {
                    // Size is 0L; this is a new file that requires headers to be
                    // generated.
                    writeFileHeader(record);
                    headersWritten = true;
                }
            }
            record.writeRecord(getWriter());
        } finally {
            if(autoLock()) {
                unlockFile();
            }
            
            Log.endLibTrace();
        }
    }
    
    /**
     * Only writer settings that are non-null override the record; a null setting leaves the
     * record's own value in place.
     */
    private void setRecordProperties(DelimitedRecord record) {
        if(getNewLineType() != null) {
            record.setNewLineType(getNewLineType());
        }
        
        if(getFieldDelimiter() != null) {
            record.setFieldDelimiter(getFieldDelimiter());
        }
        
        if(getQuoteBehavior() != null) {
            record.setQuoteBehavior(getQuoteBehavior());
        }
        
        if(getQuoteCharacter() != null) {
            record.setQuoteCharacter(getQuoteCharacter());
        }
    }

    /**
     * Writes the delimited file header to the top of the file.
     *
     * @param record the {@code DelimitedRecord} that contains the field 
     * information to write out
     * @throws Exception if any I/O errors occur
     */
    public void writeFileHeader(DelimitedRecord record) throws Exception {
        Log.beginLibTrace();
        
        try {
            Util.check(getWriter(), "File has not been opened");
            Util.check(getOutputStream(), "File has not been opened");

            if(autoLock()) {
                lockFile(true);
            }

            record.writeHeader(getWriter());
        } finally {
            if(autoLock()) {
                unlockFile();
            }
            
            Log.endLibTrace();
        }
    }
    
    /**
     * Writes the text passed as {@code text} with the comment identifier
     * automatically prepended.
     * 
     * @param text the text of the comment
     * @throws IOException if any I/O errors occur
     */
    public void writeComment(String text) throws IOException {
        Log.beginLibTrace();
        
        try {
            String textLine = commentStr == null ? "" : commentStr;
            
            // An empty or null text writes the marker alone, e.g. "#"; the text "abc" writes "#
            // abc".
            if (!Util.isEmpty(text)) {
                textLine += (textLine.isEmpty() ? "" : " ") + text;
            }
            
            writeln(textLine);
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * Retrieves the character(s) currently configured as the comment string.
     * The default value of this field is the "#" character.
     * 
     * @return the comment string
     */
    public String getCommentStr() {
        return commentStr;
    }

    /**
     * Configures the comment string (e.g. "#").
     * 
     * @param commentStr text to be inserted into the file directly preceding
     * comment text. Generally a "#" or ";" character.
     */
    public void setCommentStr(String commentStr) {
        // An empty comment string is stored as null rather than as "".
        if(Util.isEmpty(commentStr)) {
            this.commentStr = null;
        } else {
            this.commentStr = commentStr;
        }
    }    

    /**
     * Retrieves the character used to delimit fields within a record, or
     * {@code null} if none has been set.
     *
     * @return the character used to separate fields within a Delimited Record.
     */
    public Character getFieldDelimiter() {
        return fieldDelimiter;
    }

    /**
     * Allows explicitly setting the Field Delimiter character applied to
     * each written record.
     *
     * @param fieldDelimiter the fieldDelimiter to set
     */
    public void setFieldDelimiter(Character fieldDelimiter) {
        this.fieldDelimiter = fieldDelimiter;
    }

    public DelimitedRecord.QuoteBehavior getQuoteBehavior() {
        return quoteBehavior;
    }

    public void setQuoteBehavior(DelimitedRecord.QuoteBehavior quoteBehavior) {
        this.quoteBehavior = quoteBehavior;
    }
    
    public boolean autoHeaders() {
        return autoHeaders;
    }
    
    public void setAutoHeaders(boolean autoWriteHeaders) {
        this.autoHeaders = autoWriteHeaders;
    }

    public Character getQuoteCharacter() {
        return quoteCharacter;
    }

    public void setQuoteCharacter(Character quoteCharacter) {
        this.quoteCharacter = quoteCharacter;
    }
}
