/* Stand-in for the suite server's com.ixtenor.scheduler.TaskManager: the scheduled tasks registered per database (tsutil host stand-in). */
package com.ixtenor.scheduler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskManager {

	/** Registered tasks by database number. */
	private final Map<String, List<BaseTask>> registeredTasks = new ConcurrentHashMap<String, List<BaseTask>>();

	TaskManager() {
	}

	/** Drops the tasks registered for the database; the scheduler registers them again from the data. */
	public void clearRegisteredTasks(String dbNum) {
		registeredTasks.remove(dbNum);
	}
}
