package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.LogFileManagerBase;
import com.ixtenor.techserv.tsutil.Util;

/**
 * Log file manager of a budget import run. The rule adds its run log under runLogAlias; failures
 * reported through exception() go to the trace log and, when that log is managed, to the run log.
 */
public class MatterBudgetLogFileMgr extends LogFileManagerBase {

	public static final String runLogAlias = "RunLog";

	public MatterBudgetLogFileMgr() {
		super();
	}

	/**
	 * Null is ignored. The exception is unwrapped before it goes to the trace log and the run log.
	 */
	public void exception(Throwable e) {
		try {
			if (e != null) {
				e = Util.unwrapException(e);
				Log.exception(e);
				if (isManagedLog(runLogAlias)) {
					appendToLog(runLogAlias, e);
				}
			}
		} catch (Exception ee) {
			Log.exception(ee);
		}
	}
}
