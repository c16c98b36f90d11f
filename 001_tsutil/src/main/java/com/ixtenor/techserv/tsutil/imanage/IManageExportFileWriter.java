/*
 * Writes export records of type T to a file through three calls: open with a path, write for each
 * record, then close.
 */
package com.ixtenor.techserv.tsutil.imanage;

import java.io.File;

public interface IManageExportFileWriter<T extends IManageExportRecord> {
    
    void open(File filePath) throws Exception;
    
    void write(T entry) throws Exception;
    
    void close() throws Exception;
    
}
