/*
 * Looks up a single Phase or Task row by its id. Both methods follow the same pattern: they check
 * the id, run a one-row select into the data class and trace the result in a finally block so the
 * trace closes even when the query throws.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.matter.Phase;
import com.ixtenor.dataclasses.matter.Task;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;

public class PhaseTaskUtil {

	public static Phase retrievePhase(Integer phaseId) throws Exception {
		Phase retValue = null;
		
		Log.beginLibTrace();
		try {
			Util.check(phaseId, "Phase Id");

			String sql = "SELECT :COLNAMES: FROM :TQ:Phase WHERE (Phase_ID = ?)";
			Object[] params = { phaseId };
			String[] colNames = {};
			retValue = (Phase)Sql.selectUnique(sql, params, colNames, Phase.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	/**
	 * Works the same way as retrievePhase, but against the Task table with a task id.
	 */
	public static Task retrieveTask(Integer taskId) throws Exception {
		Task retValue = null;
		
		Log.beginLibTrace();
		try {
			Util.check(taskId, "Task Id");

			String sql = "SELECT :COLNAMES: FROM :TQ:Task WHERE (Task_ID = ?)";
			Object[] params = { taskId };
			String[] colNames = {};
			retValue = (Task)Sql.selectUnique(sql, params, colNames, Task.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
}
