/* Stand-in for the suite server's com.ixtenor.dataclasses.invoice.Invoice: data bean of the Invoice table (tsutil host stand-in). */
package com.ixtenor.dataclasses.invoice;

import com.ixtenor.dataclasses.BaseDataClass;

public class Invoice extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer invoice_id;
	private Integer billingEntity_eid;
	private String billingEntityInvoiceNumber;
	private String invoiceStatus_cd;
	private java.sql.Timestamp invoiceDate;
	private java.sql.Timestamp receivedDate;
	private java.sql.Timestamp createdDate;
	private java.sql.Timestamp postedDate;
	private java.sql.Timestamp holdDate;
	private java.sql.Timestamp paymentDate;
	private java.sql.Timestamp exportedDate;
	private java.sql.Timestamp serviceStartDate;
	private java.sql.Timestamp serviceEndDate;
	private java.math.BigDecimal invoiceAmount;
	private java.math.BigDecimal originalAmount;
	private java.math.BigDecimal adjustmentAmount;
	private java.math.BigDecimal discountAmount;
	private java.math.BigDecimal discountPercent;
	private java.math.BigDecimal adjustedNativeAmount;
	private java.math.BigDecimal adjustedPreTaxNativeAmount;
	private java.math.BigDecimal taxNativeAmount;
	private java.math.BigDecimal paymentAmount;
	private java.math.BigDecimal conversionRate;
	private String currency_cd;
	private String checkNumber;
	private String paymentMethod_cd;
	private String internalInvoice;
	private String paidInFull;
	private String ourInvoiceNumber;
	private String importSource;
	private Integer auditWarningComments_id;
	private String rejectionComments;
	private String internalRejComments;
	private String taxInvoiceNote;
	private Integer comments_id;
	private String changeBy;
	private java.sql.Timestamp lastChange;
	private com.ixtenor.dataclasses.bsicommon.LongComments comments;
	private com.ixtenor.dataclasses.bsicommon.LkupEntity vendor;
	private com.ixtenor.dataclasses.bsicommon.LongComments auditWarningComments;

	public Integer getInvoice_id() {
		return invoice_id;
	}

	public void setInvoice_id(Integer invoice_id) {
		this.invoice_id = invoice_id;
	}

	public Integer getBillingEntity_eid() {
		return billingEntity_eid;
	}

	public void setBillingEntity_eid(Integer billingEntity_eid) {
		this.billingEntity_eid = billingEntity_eid;
	}

	public String getBillingEntityInvoiceNumber() {
		return billingEntityInvoiceNumber;
	}

	public void setBillingEntityInvoiceNumber(String billingEntityInvoiceNumber) {
		this.billingEntityInvoiceNumber = billingEntityInvoiceNumber;
	}

	public String getInvoiceStatus_cd() {
		return invoiceStatus_cd;
	}

	public void setInvoiceStatus_cd(String invoiceStatus_cd) {
		this.invoiceStatus_cd = invoiceStatus_cd;
	}

	public java.sql.Timestamp getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(java.sql.Timestamp invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public java.sql.Timestamp getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(java.sql.Timestamp receivedDate) {
		this.receivedDate = receivedDate;
	}

	public java.sql.Timestamp getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(java.sql.Timestamp createdDate) {
		this.createdDate = createdDate;
	}

	public java.sql.Timestamp getPostedDate() {
		return postedDate;
	}

	public void setPostedDate(java.sql.Timestamp postedDate) {
		this.postedDate = postedDate;
	}

	public java.sql.Timestamp getHoldDate() {
		return holdDate;
	}

	public void setHoldDate(java.sql.Timestamp holdDate) {
		this.holdDate = holdDate;
	}

	public java.sql.Timestamp getPaymentDate() {
		return paymentDate;
	}

	public void setPaymentDate(java.sql.Timestamp paymentDate) {
		this.paymentDate = paymentDate;
	}

	public java.sql.Timestamp getExportedDate() {
		return exportedDate;
	}

	public void setExportedDate(java.sql.Timestamp exportedDate) {
		this.exportedDate = exportedDate;
	}

	public java.sql.Timestamp getServiceStartDate() {
		return serviceStartDate;
	}

	public void setServiceStartDate(java.sql.Timestamp serviceStartDate) {
		this.serviceStartDate = serviceStartDate;
	}

	public java.sql.Timestamp getServiceEndDate() {
		return serviceEndDate;
	}

	public void setServiceEndDate(java.sql.Timestamp serviceEndDate) {
		this.serviceEndDate = serviceEndDate;
	}

	public java.math.BigDecimal getInvoiceAmount() {
		return invoiceAmount;
	}

	public void setInvoiceAmount(java.math.BigDecimal invoiceAmount) {
		this.invoiceAmount = invoiceAmount;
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

	public java.math.BigDecimal getDiscountPercent() {
		return discountPercent;
	}

	public void setDiscountPercent(java.math.BigDecimal discountPercent) {
		this.discountPercent = discountPercent;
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

	public java.math.BigDecimal getPaymentAmount() {
		return paymentAmount;
	}

	public void setPaymentAmount(java.math.BigDecimal paymentAmount) {
		this.paymentAmount = paymentAmount;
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

	public String getCheckNumber() {
		return checkNumber;
	}

	public void setCheckNumber(String checkNumber) {
		this.checkNumber = checkNumber;
	}

	public String getPaymentMethod_cd() {
		return paymentMethod_cd;
	}

	public void setPaymentMethod_cd(String paymentMethod_cd) {
		this.paymentMethod_cd = paymentMethod_cd;
	}

	public String getInternalInvoice() {
		return internalInvoice;
	}

	public void setInternalInvoice(String internalInvoice) {
		this.internalInvoice = internalInvoice;
	}

	public String getOurInvoiceNumber() {
		return ourInvoiceNumber;
	}

	public void setOurInvoiceNumber(String ourInvoiceNumber) {
		this.ourInvoiceNumber = ourInvoiceNumber;
	}

	public String getImportSource() {
		return importSource;
	}

	public void setImportSource(String importSource) {
		this.importSource = importSource;
	}

	public Integer getAuditWarningComments_id() {
		return auditWarningComments_id;
	}

	public void setAuditWarningComments_id(Integer auditWarningComments_id) {
		this.auditWarningComments_id = auditWarningComments_id;
	}

	public String getRejectionComments() {
		return rejectionComments;
	}

	public void setRejectionComments(String rejectionComments) {
		this.rejectionComments = rejectionComments;
	}

	public String getInternalRejComments() {
		return internalRejComments;
	}

	public void setInternalRejComments(String internalRejComments) {
		this.internalRejComments = internalRejComments;
	}

	public String getPaidInFull() {
		return paidInFull;
	}

	public void setPaidInFull(String paidInFull) {
		this.paidInFull = paidInFull;
	}

	public String getTaxInvoiceNote() {
		return taxInvoiceNote;
	}

	public void setTaxInvoiceNote(String taxInvoiceNote) {
		this.taxInvoiceNote = taxInvoiceNote;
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

	public com.ixtenor.dataclasses.bsicommon.LkupEntity getVendor() {
		return vendor;
	}

	public void setVendor(com.ixtenor.dataclasses.bsicommon.LkupEntity vendor) {
		this.vendor = vendor;
	}

	public com.ixtenor.dataclasses.bsicommon.LongComments getAuditWarningComments() {
		return auditWarningComments;
	}

	public void setAuditWarningComments(com.ixtenor.dataclasses.bsicommon.LongComments auditWarningComments) {
		this.auditWarningComments = auditWarningComments;
	}

	/** The ImportSource of invoices received from the Collaborati e-billing service. */
	public static final String SOURCE_COLLABORATI = "Collaborati";
}
