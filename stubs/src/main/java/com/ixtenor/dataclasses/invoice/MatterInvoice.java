/* Stand-in for the suite server's com.ixtenor.dataclasses.invoice.MatterInvoice: data bean of the MatterInvoice table (tsutil host stand-in). */
package com.ixtenor.dataclasses.invoice;

import com.ixtenor.dataclasses.BaseDataClass;

public class MatterInvoice extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer matterInvoiceNumber_id;
	private Integer invoice_id;
	private Integer matterNumber_id;
	private String invoiceStatus_cd;
	private java.math.BigDecimal matterInvoiceAmount;
	private java.math.BigDecimal originalAmount;
	private java.math.BigDecimal adjustmentAmount;
	private java.math.BigDecimal discountAmount;
	private java.math.BigDecimal adjustedNativeAmount;
	private java.math.BigDecimal adjustedPreTaxNativeAmount;
	private java.math.BigDecimal taxNativeAmount;
	private Integer comments_id;
	private String changeBy;
	private java.sql.Timestamp lastChange;
	private com.ixtenor.dataclasses.bsicommon.LongComments comments;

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

	public Integer getMatterNumber_id() {
		return matterNumber_id;
	}

	public void setMatterNumber_id(Integer matterNumber_id) {
		this.matterNumber_id = matterNumber_id;
	}

	public String getInvoiceStatus_cd() {
		return invoiceStatus_cd;
	}

	public void setInvoiceStatus_cd(String invoiceStatus_cd) {
		this.invoiceStatus_cd = invoiceStatus_cd;
	}

	public java.math.BigDecimal getMatterInvoiceAmount() {
		return matterInvoiceAmount;
	}

	public void setMatterInvoiceAmount(java.math.BigDecimal matterInvoiceAmount) {
		this.matterInvoiceAmount = matterInvoiceAmount;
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

	public Integer getComments_id() {
		return comments_id;
	}

	public void setComments_id(Integer comments_id) {
		this.comments_id = comments_id;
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
}
