/*
 * Error-tracking export record that validates itself and writes itself through a writer of type W.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.error.ErrorTracker;

public interface IManageExportRecord<W extends IManageExportFileWriter> extends ErrorTracker {
  
  public void validate();
  public void writeRecord(W writer) throws Exception;
}
