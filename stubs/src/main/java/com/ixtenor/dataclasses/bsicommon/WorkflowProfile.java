/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.WorkflowProfile: data bean of the WorkflowProfile table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

public class WorkflowProfile extends RulesEngineProfile {
	private static final long serialVersionUID = 1L;

	private Integer workflowProfile_id;
	private String workflowService;

	public Integer getWorkflowProfile_id() {
		return workflowProfile_id;
	}

	public void setWorkflowProfile_id(Integer workflowProfile_id) {
		this.workflowProfile_id = workflowProfile_id;
	}

	public String getWorkflowService() {
		return workflowService;
	}

	public void setWorkflowService(String workflowService) {
		this.workflowService = workflowService;
	}
}
