/* Stand-in for the suite server's com.ixtenor.workflow.WorkflowEngine: runs the workflow rule of a WorkflowProfile row (tsutil host stand-in). */
package com.ixtenor.workflow;

import java.util.Hashtable;
import java.util.Map;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.common.RulesEngine;
import com.ixtenor.dataclasses.bsicommon.WorkflowProfile;

public class WorkflowEngine extends RulesEngine {

	public WorkflowEngine(LogicCreator logicCreator) throws Exception {
		super(logicCreator);
	}

	@Override
	protected void init() {
		logFile = "workflow.log";
		enablerPreference = "ENABLE WORKFLOW MODULE LOGGING";
	}

	/**
	 * Runs the workflow rule of the WorkflowProfile row with that id: the profile becomes the
	 * engine's profile, the given parameters are the rule's parameters, completed from the
	 * profile's definitions and stored parameter string (see parseParameters), and the profile's
	 * service (a .bsi script or a RuleService class) is run.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void execute(Integer profileId, Hashtable params) throws Exception {
		if (profileId == null)
			throw new IllegalArgumentException("Workflow profile id is required");
		WorkflowProfile profile = loadRow(getUserData(), WorkflowProfile.class, "WorkflowProfile",
			"WorkflowProfile_ID", profileId);
		if (profile == null)
			throw new IllegalArgumentException("No workflow profile with id " + profileId);
		setRuleProfile(profile);
		parameters = new Hashtable<String, Object>();
		if (params != null) {
			for (Object o : params.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				if (e.getKey() != null && e.getValue() != null)
					parameters.put(e.getKey().toString(), e.getValue());
			}
		}
		parseParameters(profile.getParameterCollection(), profile.getParameters());
		logger.info("Running workflow rule " + profile.getName() + " (" + profile.getWorkflowService() + ")");
		runService(profile.getWorkflowService());
	}
}
