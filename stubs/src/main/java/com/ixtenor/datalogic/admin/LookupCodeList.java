/* Stand-in for the suite server's com.ixtenor.datalogic.admin.LookupCodeList: the list of LookupCode rows (tsutil host stand-in). */
package com.ixtenor.datalogic.admin;

import com.ixtenor.dataclasses.admin.LookupCode;
import com.ixtenor.datalogic.ListLogic;

public class LookupCodeList extends ListLogic<LookupCode> {
	private static final long serialVersionUID = 1L;

	private boolean forceIgnoreCache;

	/** Read from the database, not from the lookup cache (always so here). */
	public void setForceIgnoreCache(boolean b) {
		forceIgnoreCache = b;
	}

	public boolean isForceIgnoreCache() {
		return forceIgnoreCache;
	}
}
