package com.ixtenor.techserv.tsutil.positional;

import com.ixtenor.techserv.tsutil.ExportFileWriter;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;

/**
 * Class for writing positional files of type PositionalRecord.
 * 
 *
 */
public class PositionalFileWriter<T extends PositionalRecord> extends ExportFileWriter {

    /**
     * Empty constructor.
     * 
     */
    public PositionalFileWriter() {
    }


    /**
     * Constructor: Creates a new instance of <code>PositionalFileWriter</code> and
     * initializes it with the specified output file.
     * 
     * @param outputFile The file to write to
     * 
     * @throws Exception If the file cannot be opened
     */
    public PositionalFileWriter(File outputFile) throws Exception {
        this();
        // Opens the file immediately; a failure propagates out of the constructor.
        open(outputFile);
    }

    /**
     * Writes a record.  The file must be open first.
     * 
     * @param record The positional record to write
     * 
     * @throws Exception If any error occurs
     */
    public void writeRecord(T record) throws Exception {

        Log.beginLibTrace();

        try {
            // Both the writer and the stream must exist, so writing before open fails before
            // anything is written.
            Util.check(getWriter(), "File has not been opened");
            Util.check(getOutputStream(), "File has not been opened");
            
            if (autoLock()) lockFile(true);   
            record.writeRecord(getWriter());
        }
        finally {
            // Unlocking in finally releases the lock even when the record fails to write.
            if (autoLock()) unlockFile();
            Log.endLibTrace();
        }
    }
}
