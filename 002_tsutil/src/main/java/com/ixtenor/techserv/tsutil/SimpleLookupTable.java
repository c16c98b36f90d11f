/*
 * Answers key lookups against XRefManager's default table, loading the data file once, on the
 * first getValue call.
 */
package com.ixtenor.techserv.tsutil;

import java.io.File;

public class SimpleLookupTable extends XRefManager {

  private File dataFile;
  private boolean isLoaded;

  public SimpleLookupTable(File lookupDataFile) {
    super();
    this.setDataFile(lookupDataFile);
  }
  
  public String getValue(String key) throws Exception {
    // The flag is set only after loadFile returns, so a failed load is retried next call.
    if (!this.isLoaded) {
      this.loadFile(this.getDataFile());
      isLoaded = true;
    }
    return this.getValue(this.getDefaultTableName(), key);
  }

  protected File getDataFile() {
    return dataFile;
  }

  protected void setDataFile(File dataFile) {
    this.dataFile = dataFile;
  }

}
