/*
 * Import-file base for paid-invoice files; any exception from closing is logged rather than
 * thrown, so callers need not handle it.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.xstream.XStreamImportFile;

public abstract class StdPaidInvoicesFileBase extends XStreamImportFile {

    public StdPaidInvoicesFileBase(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void closeImportFile() {
        try {
            super.closeImportFile();
        } catch (Exception e) {
            Log.exception(e);
        }
    }

}
