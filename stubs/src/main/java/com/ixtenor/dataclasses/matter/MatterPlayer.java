/* Stand-in for the suite server's com.ixtenor.dataclasses.matter.MatterPlayer: data bean of the MatterPlayer table (tsutil host stand-in). */
package com.ixtenor.dataclasses.matter;

import com.ixtenor.dataclasses.BaseDataClass;

public class MatterPlayer extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer matterPlayer_id;
	private Integer matterNumber_id;
	private Integer entity_eid;
	private String role_cd;
	private String playerType_cd;
	private java.sql.Timestamp startDate;
	private java.sql.Timestamp endDate;
	private java.math.BigDecimal approvalAmount;
	private Integer approvalOrder;
	private java.math.BigDecimal billingRate;
	private String chargeBackAccount1;
	private String chargeBackAccount2;
	private String chargeBackAccount3;
	private java.math.BigDecimal chargeBackPct;
	private String currency_cd;
	private String changeBy;
	private java.sql.Timestamp lastChange;
	private com.ixtenor.dataclasses.bsicommon.LkupEntity player;

	public Integer getMatterPlayer_id() {
		return matterPlayer_id;
	}

	public void setMatterPlayer_id(Integer matterPlayer_id) {
		this.matterPlayer_id = matterPlayer_id;
	}

	public Integer getMatterNumber_id() {
		return matterNumber_id;
	}

	public void setMatterNumber_id(Integer matterNumber_id) {
		this.matterNumber_id = matterNumber_id;
	}

	public Integer getEntity_eid() {
		return entity_eid;
	}

	public void setEntity_eid(Integer entity_eid) {
		this.entity_eid = entity_eid;
	}

	public String getRole_cd() {
		return role_cd;
	}

	public void setRole_cd(String role_cd) {
		this.role_cd = role_cd;
	}

	public String getPlayerType_cd() {
		return playerType_cd;
	}

	public void setPlayerType_cd(String playerType_cd) {
		this.playerType_cd = playerType_cd;
	}

	public java.sql.Timestamp getStartDate() {
		return startDate;
	}

	public void setStartDate(java.sql.Timestamp startDate) {
		this.startDate = startDate;
	}

	public java.sql.Timestamp getEndDate() {
		return endDate;
	}

	public void setEndDate(java.sql.Timestamp endDate) {
		this.endDate = endDate;
	}

	public java.math.BigDecimal getApprovalAmount() {
		return approvalAmount;
	}

	public void setApprovalAmount(java.math.BigDecimal approvalAmount) {
		this.approvalAmount = approvalAmount;
	}

	public Integer getApprovalOrder() {
		return approvalOrder;
	}

	public void setApprovalOrder(Integer approvalOrder) {
		this.approvalOrder = approvalOrder;
	}

	public java.math.BigDecimal getBillingRate() {
		return billingRate;
	}

	public void setBillingRate(java.math.BigDecimal billingRate) {
		this.billingRate = billingRate;
	}

	public String getChargeBackAccount1() {
		return chargeBackAccount1;
	}

	public void setChargeBackAccount1(String chargeBackAccount1) {
		this.chargeBackAccount1 = chargeBackAccount1;
	}

	public String getChargeBackAccount2() {
		return chargeBackAccount2;
	}

	public void setChargeBackAccount2(String chargeBackAccount2) {
		this.chargeBackAccount2 = chargeBackAccount2;
	}

	public String getChargeBackAccount3() {
		return chargeBackAccount3;
	}

	public void setChargeBackAccount3(String chargeBackAccount3) {
		this.chargeBackAccount3 = chargeBackAccount3;
	}

	public java.math.BigDecimal getChargeBackPct() {
		return chargeBackPct;
	}

	public void setChargeBackPct(java.math.BigDecimal chargeBackPct) {
		this.chargeBackPct = chargeBackPct;
	}

	public String getCurrency_cd() {
		return currency_cd;
	}

	public void setCurrency_cd(String currency_cd) {
		this.currency_cd = currency_cd;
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

	public com.ixtenor.dataclasses.bsicommon.LkupEntity getPlayer() {
		return player;
	}

	public void setPlayer(com.ixtenor.dataclasses.bsicommon.LkupEntity player) {
		this.player = player;
	}
}
