/*
 * Records AP items in the base statistics by their importedOK or exportedOK flag.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Statistics;

public class APStatistics extends Statistics {


    public void addItem(APImportObject item) {
        super.addItem(item.importedOK());
    }

    public void addItem(APExportObject item) {
        super.addItem(item.exportedOK());
    }

}
