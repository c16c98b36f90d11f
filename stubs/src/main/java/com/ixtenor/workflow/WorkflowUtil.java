/* Stand-in for the suite server's com.ixtenor.workflow.WorkflowUtil: the workflow module's helper class (tsutil host stand-in). */
package com.ixtenor.workflow;

public class WorkflowUtil {

	private WorkflowUtil() {
	}
}
