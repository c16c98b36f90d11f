/* Stand-in for the suite server's com.ixtenor.dataclasses.invoice.InvoiceDetail: data bean of the InvoiceDetail table (tsutil host stand-in). */
package com.ixtenor.dataclasses.invoice;

import com.ixtenor.dataclasses.BaseDataClass;

public class InvoiceDetail extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer invoiceDetail_id;
	private Integer matterInvoiceNumber_id;
	private Integer invoice_id;
	private Integer phase_id;
	private Integer task_id;
	private Integer professional_EID;
	private Integer professionalVendor_EID;
	private String costType_cd;
	private java.math.BigDecimal units;
	private java.math.BigDecimal rate;
	private java.math.BigDecimal amount;
	private java.math.BigDecimal originalAmount;
	private java.math.BigDecimal adjustmentAmount;
	private java.math.BigDecimal discountAmount;
	private java.math.BigDecimal adjustedNativeAmount;
	private java.math.BigDecimal adjustedPreTaxNativeAmount;
	private java.math.BigDecimal taxNativeAmount;
	private String taxable;
	private Integer comments_id;
	private String activity_cd;
	private String expense_cd;
	private String adjustment_cd;
	private java.sql.Timestamp adjustmentDate;
	private java.math.BigDecimal hoursOrUnits;
	private java.math.BigDecimal lineItemAmount;
	private java.sql.Timestamp lineItemDate;
	private String changeBy;
	private java.sql.Timestamp lastChange;
	private com.ixtenor.dataclasses.bsicommon.LongComments comments;
	private com.ixtenor.dataclasses.matter.Phase phase;
	private com.ixtenor.dataclasses.matter.Task task;
	private com.ixtenor.dataclasses.bsicommon.LkupEntity professional;
	private com.ixtenor.dataclasses.bsicommon.LkupEntity professionalVendor;

	public Integer getInvoiceDetail_id() {
		return invoiceDetail_id;
	}

	public void setInvoiceDetail_id(Integer invoiceDetail_id) {
		this.invoiceDetail_id = invoiceDetail_id;
	}

	public Integer getMatterInvoiceNumber_id() {
		return matterInvoiceNumber_id;
	}

	public void setMatterInvoiceNumber_id(Integer matterInvoiceNumber_id) {
		this.matterInvoiceNumber_id = matterInvoiceNumber_id;
	}

	public Integer getInvoice_id() {
		return invoice_id;
	}

	public void setInvoice_id(Integer invoice_id) {
		this.invoice_id = invoice_id;
	}

	public Integer getPhase_id() {
		return phase_id;
	}

	public void setPhase_id(Integer phase_id) {
		this.phase_id = phase_id;
	}

	public Integer getTask_id() {
		return task_id;
	}

	public void setTask_id(Integer task_id) {
		this.task_id = task_id;
	}

	public Integer getProfessional_EID() {
		return professional_EID;
	}

	public void setProfessional_EID(Integer professional_EID) {
		this.professional_EID = professional_EID;
	}

	public Integer getProfessionalVendor_EID() {
		return professionalVendor_EID;
	}

	public void setProfessionalVendor_EID(Integer professionalVendor_EID) {
		this.professionalVendor_EID = professionalVendor_EID;
	}

	public String getCostType_cd() {
		return costType_cd;
	}

	public void setCostType_cd(String costType_cd) {
		this.costType_cd = costType_cd;
	}

	public java.math.BigDecimal getUnits() {
		return units;
	}

	public void setUnits(java.math.BigDecimal units) {
		this.units = units;
	}

	public java.math.BigDecimal getRate() {
		return rate;
	}

	public void setRate(java.math.BigDecimal rate) {
		this.rate = rate;
	}

	public java.math.BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(java.math.BigDecimal amount) {
		this.amount = amount;
	}

	public java.math.BigDecimal getOriginalAmount() {
		return originalAmount;
	}

	public void setOriginalAmount(java.math.BigDecimal originalAmount) {
		this.originalAmount = originalAmount;
	}

	public java.math.BigDecimal getAdjustmentAmount() {
		return adjustmentAmount;
	}

	public void setAdjustmentAmount(java.math.BigDecimal adjustmentAmount) {
		this.adjustmentAmount = adjustmentAmount;
	}

	public java.math.BigDecimal getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(java.math.BigDecimal discountAmount) {
		this.discountAmount = discountAmount;
	}

	public java.math.BigDecimal getAdjustedNativeAmount() {
		return adjustedNativeAmount;
	}

	public void setAdjustedNativeAmount(java.math.BigDecimal adjustedNativeAmount) {
		this.adjustedNativeAmount = adjustedNativeAmount;
	}

	public java.math.BigDecimal getAdjustedPreTaxNativeAmount() {
		return adjustedPreTaxNativeAmount;
	}

	public void setAdjustedPreTaxNativeAmount(java.math.BigDecimal adjustedPreTaxNativeAmount) {
		this.adjustedPreTaxNativeAmount = adjustedPreTaxNativeAmount;
	}

	public java.math.BigDecimal getTaxNativeAmount() {
		return taxNativeAmount;
	}

	public void setTaxNativeAmount(java.math.BigDecimal taxNativeAmount) {
		this.taxNativeAmount = taxNativeAmount;
	}

	public String getTaxable() {
		return taxable;
	}

	public void setTaxable(String taxable) {
		this.taxable = taxable;
	}

	public Integer getComments_id() {
		return comments_id;
	}

	public void setComments_id(Integer comments_id) {
		this.comments_id = comments_id;
	}

	public String getActivity_cd() {
		return activity_cd;
	}

	public void setActivity_cd(String activity_cd) {
		this.activity_cd = activity_cd;
	}

	public String getExpense_cd() {
		return expense_cd;
	}

	public void setExpense_cd(String expense_cd) {
		this.expense_cd = expense_cd;
	}

	public String getAdjustment_cd() {
		return adjustment_cd;
	}

	public void setAdjustment_cd(String adjustment_cd) {
		this.adjustment_cd = adjustment_cd;
	}

	public java.sql.Timestamp getAdjustmentDate() {
		return adjustmentDate;
	}

	public void setAdjustmentDate(java.sql.Timestamp adjustmentDate) {
		this.adjustmentDate = adjustmentDate;
	}

	public java.math.BigDecimal getHoursOrUnits() {
		return hoursOrUnits;
	}

	public void setHoursOrUnits(java.math.BigDecimal hoursOrUnits) {
		this.hoursOrUnits = hoursOrUnits;
	}

	public java.math.BigDecimal getLineItemAmount() {
		return lineItemAmount;
	}

	public void setLineItemAmount(java.math.BigDecimal lineItemAmount) {
		this.lineItemAmount = lineItemAmount;
	}

	public java.sql.Timestamp getLineItemDate() {
		return lineItemDate;
	}

	public void setLineItemDate(java.sql.Timestamp lineItemDate) {
		this.lineItemDate = lineItemDate;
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

	public com.ixtenor.dataclasses.bsicommon.LongComments getComments() {
		return comments;
	}

	public void setComments(com.ixtenor.dataclasses.bsicommon.LongComments comments) {
		this.comments = comments;
	}

	public com.ixtenor.dataclasses.matter.Phase getPhase() {
		return phase;
	}

	public void setPhase(com.ixtenor.dataclasses.matter.Phase phase) {
		this.phase = phase;
	}

	public com.ixtenor.dataclasses.matter.Task getTask() {
		return task;
	}

	public void setTask(com.ixtenor.dataclasses.matter.Task task) {
		this.task = task;
	}

	public com.ixtenor.dataclasses.bsicommon.LkupEntity getProfessional() {
		return professional;
	}

	public void setProfessional(com.ixtenor.dataclasses.bsicommon.LkupEntity professional) {
		this.professional = professional;
	}

	public com.ixtenor.dataclasses.bsicommon.LkupEntity getProfessionalVendor() {
		return professionalVendor;
	}

	public void setProfessionalVendor(com.ixtenor.dataclasses.bsicommon.LkupEntity professionalVendor) {
		this.professionalVendor = professionalVendor;
	}
}
