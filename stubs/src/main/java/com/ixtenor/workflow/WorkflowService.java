/* Stand-in for the suite server's com.ixtenor.workflow.WorkflowService: a workflow rule written as a Java class (tsutil host stand-in). */
package com.ixtenor.workflow;

import com.ixtenor.common.RuleService;

public interface WorkflowService extends RuleService {
}
