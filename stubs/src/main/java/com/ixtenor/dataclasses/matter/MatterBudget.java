/* Stand-in for the suite server's com.ixtenor.dataclasses.matter.MatterBudget: data bean of the MatterBudget table (tsutil host stand-in). */
package com.ixtenor.dataclasses.matter;

import com.ixtenor.dataclasses.BaseDataClass;

public class MatterBudget extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer matterBudget_id;
	private Integer matterNumber_id;
	private String active;
	private Integer approvedBy_eid;
	private java.sql.Date approvedDate;
	private Integer billingEntity_eid;
	private java.math.BigDecimal budgetAmount;
	private java.math.BigDecimal budgetAmountForeign;
	private java.math.BigDecimal budgetTime;
	private Integer comments_id;
	private java.math.BigDecimal conversionRate;
	private String currency_cd;
	private String description;
	private java.sql.Date endDate;
	private Integer enteredBy_eid;
	private Integer enteredBy_id;
	private java.sql.Timestamp enteredDate;
	private Integer phase_id;
	private java.sql.Date startDate;
	private Integer task_id;
	private String type_cd;
	private String changeBy;
	private java.sql.Timestamp lastChange;
	private com.ixtenor.dataclasses.bsicommon.LkupEntity approvedBy;
	private com.ixtenor.dataclasses.bsicommon.LkupEntity billingEntity;
	private com.ixtenor.dataclasses.bsicommon.LongComments comments;
	private Phase phase;
	private Task task;
	private com.ixtenor.dataclasses.bsicommon.Users enteredBy;

	public Integer getMatterBudget_id() {
		return matterBudget_id;
	}

	public void setMatterBudget_id(Integer matterBudget_id) {
		this.matterBudget_id = matterBudget_id;
	}

	public Integer getMatterNumber_id() {
		return matterNumber_id;
	}

	public void setMatterNumber_id(Integer matterNumber_id) {
		this.matterNumber_id = matterNumber_id;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public Integer getApprovedBy_eid() {
		return approvedBy_eid;
	}

	public void setApprovedBy_eid(Integer approvedBy_eid) {
		this.approvedBy_eid = approvedBy_eid;
	}

	public java.sql.Date getApprovedDate() {
		return approvedDate;
	}

	public void setApprovedDate(java.sql.Date approvedDate) {
		this.approvedDate = approvedDate;
	}

	public Integer getBillingEntity_eid() {
		return billingEntity_eid;
	}

	public void setBillingEntity_eid(Integer billingEntity_eid) {
		this.billingEntity_eid = billingEntity_eid;
	}

	public java.math.BigDecimal getBudgetAmount() {
		return budgetAmount;
	}

	public void setBudgetAmount(java.math.BigDecimal budgetAmount) {
		this.budgetAmount = budgetAmount;
	}

	public java.math.BigDecimal getBudgetAmountForeign() {
		return budgetAmountForeign;
	}

	public void setBudgetAmountForeign(java.math.BigDecimal budgetAmountForeign) {
		this.budgetAmountForeign = budgetAmountForeign;
	}

	public java.math.BigDecimal getBudgetTime() {
		return budgetTime;
	}

	public void setBudgetTime(java.math.BigDecimal budgetTime) {
		this.budgetTime = budgetTime;
	}

	public Integer getComments_id() {
		return comments_id;
	}

	public void setComments_id(Integer comments_id) {
		this.comments_id = comments_id;
	}

	public java.math.BigDecimal getConversionRate() {
		return conversionRate;
	}

	public void setConversionRate(java.math.BigDecimal conversionRate) {
		this.conversionRate = conversionRate;
	}

	public String getCurrency_cd() {
		return currency_cd;
	}

	public void setCurrency_cd(String currency_cd) {
		this.currency_cd = currency_cd;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public java.sql.Date getEndDate() {
		return endDate;
	}

	public void setEndDate(java.sql.Date endDate) {
		this.endDate = endDate;
	}

	public Integer getEnteredBy_eid() {
		return enteredBy_eid;
	}

	public void setEnteredBy_eid(Integer enteredBy_eid) {
		this.enteredBy_eid = enteredBy_eid;
	}

	public Integer getEnteredBy_id() {
		return enteredBy_id;
	}

	public void setEnteredBy_id(Integer enteredBy_id) {
		this.enteredBy_id = enteredBy_id;
	}

	public java.sql.Timestamp getEnteredDate() {
		return enteredDate;
	}

	public void setEnteredDate(java.sql.Timestamp enteredDate) {
		this.enteredDate = enteredDate;
	}

	public Integer getPhase_id() {
		return phase_id;
	}

	public void setPhase_id(Integer phase_id) {
		this.phase_id = phase_id;
	}

	public java.sql.Date getStartDate() {
		return startDate;
	}

	public void setStartDate(java.sql.Date startDate) {
		this.startDate = startDate;
	}

	public Integer getTask_id() {
		return task_id;
	}

	public void setTask_id(Integer task_id) {
		this.task_id = task_id;
	}

	public String getType_cd() {
		return type_cd;
	}

	public void setType_cd(String type_cd) {
		this.type_cd = type_cd;
	}

	public String getChangeBy() {
		return changeBy;
	}

	public void setChangeBy(String changeBy) {
		this.changeBy = changeBy;
	}

	public java.sql.Timestamp getLastChange() {
		return lastChange;
	}

	public void setLastChange(java.sql.Timestamp lastChange) {
		this.lastChange = lastChange;
	}

	public com.ixtenor.dataclasses.bsicommon.LkupEntity getApprovedBy() {
		return approvedBy;
	}

	public void setApprovedBy(com.ixtenor.dataclasses.bsicommon.LkupEntity approvedBy) {
		this.approvedBy = approvedBy;
	}

	public com.ixtenor.dataclasses.bsicommon.LkupEntity getBillingEntity() {
		return billingEntity;
	}

	public void setBillingEntity(com.ixtenor.dataclasses.bsicommon.LkupEntity billingEntity) {
		this.billingEntity = billingEntity;
	}

	public com.ixtenor.dataclasses.bsicommon.LongComments getComments() {
		return comments;
	}

	public void setComments(com.ixtenor.dataclasses.bsicommon.LongComments comments) {
		this.comments = comments;
	}

	public Phase getPhase() {
		return phase;
	}

	public void setPhase(Phase phase) {
		this.phase = phase;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public com.ixtenor.dataclasses.bsicommon.Users getEnteredBy() {
		return enteredBy;
	}

	public void setEnteredBy(com.ixtenor.dataclasses.bsicommon.Users enteredBy) {
		this.enteredBy = enteredBy;
	}
}
