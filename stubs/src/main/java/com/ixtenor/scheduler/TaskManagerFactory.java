/* Stand-in for the suite server's com.ixtenor.scheduler.TaskManagerFactory (tsutil host stand-in). */
package com.ixtenor.scheduler;

public class TaskManagerFactory {

	private static final TaskManager taskManager = new TaskManager();

	private TaskManagerFactory() {
	}

	public static TaskManager getTaskManager() {
		return taskManager;
	}
}
