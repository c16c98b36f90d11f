/*
 * Writes DelimitedRecord objects to an export file, pushing the writer's formatting settings
 * (newline type, field delimiter, quote behavior and quote character) onto each record before the
 * record writes itself. writeRecord can lock the file around the write. When auto-headers is on
 * and the output is still empty, it writes a header row once, then lets the record write its own
 * line. The file must be opened first, through the File constructor or open, because both writing
 * methods check the writer and output stream before doing anything.
 */
package com.ixtenor.techserv.tsutil.delimited;

import com.ixtenor.techserv.tsutil.ExportFileWriter;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;
import java.io.IOException;

public class DelimitedFileWriter<T extends DelimitedRecord> extends ExportFileWriter
{

    //Instance Fields
    //Properties
    private String                              commentStr = "#";
    /**
     * These formatting properties may be null; setRecordProperties copies only non-null values, so
     * a null here keeps the record's own setting.
     */
    private Character                           fieldDelimiter;
    private Character                           quoteCharacter;
    private DelimitedRecord.QuoteBehavior       quoteBehavior;
    private boolean                             autoHeaders = true;
    /**
     * Only writeRecord sets this, once a header has gone out, so later records skip the flush and
     * size check.
     */
    private boolean                             headersWritten;


    //Constructors
    public DelimitedFileWriter() { super(); }

    public DelimitedFileWriter(File outputFile) throws Exception
    {
        this();
        open(outputFile);
    }


    public void writeRecord(T record) throws Exception
    {
        Log.beginLibTrace();
        try
        {
            Util.check(getWriter(), "File has not been opened");
            Util.check(getOutputStream(), "File has not been opened");
            if (autoLock()) { lockFile(true); }
            setRecordProperties(record);
            if (autoHeaders() && !headersWritten)
            {
                // Flushing first makes buffered text count toward the channel size, so an output
                // that already holds rows is not treated as empty.
                getWriter().flush();
                long size = getOutputStream().getChannel().size();
                // A header is written only for an empty output. For example, an existing file of
                // 500 bytes gets no header, and headersWritten stays false, so the check repeats
                // for every record.
                if (size == 0)
                {
                    writeFileHeader(record);
                    headersWritten = true;
                }
            }
            record.writeRecord(getWriter());
        }
        finally
        {
            // Unlocking in finally releases the lock taken above even when the header or record
            // write throws.
            if (autoLock()) { unlockFile(); }
            Log.endLibTrace();
        }
    }

    private void setRecordProperties(T record)
    {
        if (getNewLineType() != null)
        { record.setNewLineType(getNewLineType()); }
        if (getFieldDelimiter() != null)
        { record.setFieldDelimiter(getFieldDelimiter()); }
        if (getQuoteBehavior() != null)
        { record.setQuoteBehavior(getQuoteBehavior()); }
        if (getQuoteCharacter() != null)
        { record.setQuoteCharacter(getQuoteCharacter()); }
    }

    public void writeFileHeader(T record) throws Exception
    {
        Log.beginLibTrace();
        try
        {
            Util.check(getWriter(), "File has not been opened");
            Util.check(getOutputStream(), "File has not been opened");
            if (autoLock()) { lockFile(true); }
            setRecordProperties(record);
            record.writeHeader(getWriter());
        }
        finally
        {
            if (autoLock()) { unlockFile(); }
            Log.endLibTrace();
        }
    }

    public void writeComment(String text) throws IOException
    {
        Log.beginLibTrace();
        try
        {
            String textLine = (commentStr == null) ? "" : commentStr;
            // For example, prefix "#" and text "done" give "# done", a null prefix gives "done",
            // and empty text gives just "#".
            if (!Util.isEmpty(text)) { textLine += ((textLine.isEmpty() ? "" : " ") + text); }
            writeln(textLine);
        }
        finally
        {
            Log.endLibTrace();
        }
    }

    public String getCommentStr()
    {
        return commentStr;
    }

    public void setCommentStr(String commentStr)
    {
        // An empty prefix is stored as null, so writeComment drops both the prefix and the space
        // after it.
        if (Util.isEmpty(commentStr)) { this.commentStr = null; }
        else { this.commentStr = commentStr; }
    }

    public Character getFieldDelimiter()
    {
        return fieldDelimiter;
    }

    public void setFieldDelimiter(Character fieldDelimiter)
    {
        this.fieldDelimiter = fieldDelimiter;
    }

    public DelimitedRecord.QuoteBehavior getQuoteBehavior()
    {
        return quoteBehavior;
    }

    public void setQuoteBehavior(DelimitedRecord.QuoteBehavior quoteBehavior)
    {
        this.quoteBehavior = quoteBehavior;
    }

    public boolean autoHeaders()
    {
        return autoHeaders;
    }

    public void setAutoHeaders(boolean autoWriteHeaders)
    {
        this.autoHeaders = autoWriteHeaders;
    }


    public Character getQuoteCharacter()
    {
        return quoteCharacter;
    }

    public void setQuoteCharacter(Character quoteCharacter)
    {
        this.quoteCharacter = quoteCharacter;
    }
}
