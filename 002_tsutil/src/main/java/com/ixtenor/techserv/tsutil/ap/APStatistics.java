/*
 * Feeds A/P import and export objects to the base statistics, counting each by its own success
 * flag.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.BaseStatistics;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

public class APStatistics<TR extends BaseTokenReplacer> extends BaseStatistics {
	public void addItem(APImportObject obj) {super.addItem(obj.importedOK());}
	public void addItem(APExportObject obj) {super.addItem(obj.exportedOK());}
}
