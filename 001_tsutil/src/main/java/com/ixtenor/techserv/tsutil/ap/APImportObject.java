/*
 * Adds a flag recording whether an imported data object's import succeeded.
 */
package com.ixtenor.techserv.tsutil.ap;

public abstract class APImportObject extends APDataObject {
    protected boolean importedOK;

    public boolean importedOK() { return importedOK; }

    public void setImportedOK(boolean value) {
        this.importedOK = value;
    }
}
