/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.AuditRuleProfile: data bean of the AuditRuleProfile table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

public class AuditRuleProfile extends RulesEngineProfile {
	private static final long serialVersionUID = 1L;

	private Integer auditRuleProfile_id;
	private String auditRuleService;

	public Integer getAuditRuleProfile_id() {
		return auditRuleProfile_id;
	}

	public void setAuditRuleProfile_id(Integer auditRuleProfile_id) {
		this.auditRuleProfile_id = auditRuleProfile_id;
	}

	public String getAuditRuleService() {
		return auditRuleService;
	}

	public void setAuditRuleService(String auditRuleService) {
		this.auditRuleService = auditRuleService;
	}
}
