/*
 * An export record that validates itself, tracks its errors and writes itself through its matching
 * writer type.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.ErrorTracker;

public interface IManageExportRecord<W extends IManageExportFileWriter> extends ErrorTracker {

    void validate();
    
    void writeRecord(W writer) throws Exception;
    
}
