/* Stand-in for the suite server's com.ixtenor.dataclasses.invoice.InvoiceApproval: data bean of the InvoiceApproval table (tsutil host stand-in). */
package com.ixtenor.dataclasses.invoice;

import com.ixtenor.dataclasses.BaseDataClass;

public class InvoiceApproval extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer invoiceApproval_id;
	private Integer matterInvoiceNumber_id;
	private Integer employee_eid;
	private Integer approveOrder;
	private String approved;
	private String approvedBy;
	private String approverTimedOut;
	private java.sql.Timestamp approvalDate;
	private java.sql.Timestamp approvalReceivedDate;
	private String comments;
	private String changeBy;
	private java.sql.Timestamp lastChange;
	private com.ixtenor.dataclasses.bsicommon.LkupEntity employee;

	public Integer getInvoiceApproval_id() {
		return invoiceApproval_id;
	}

	public void setInvoiceApproval_id(Integer invoiceApproval_id) {
		this.invoiceApproval_id = invoiceApproval_id;
	}

	public Integer getMatterInvoiceNumber_id() {
		return matterInvoiceNumber_id;
	}

	public void setMatterInvoiceNumber_id(Integer matterInvoiceNumber_id) {
		this.matterInvoiceNumber_id = matterInvoiceNumber_id;
	}

	public Integer getEmployee_eid() {
		return employee_eid;
	}

	public void setEmployee_eid(Integer employee_eid) {
		this.employee_eid = employee_eid;
	}

	public Integer getApproveOrder() {
		return approveOrder;
	}

	public void setApproveOrder(Integer approveOrder) {
		this.approveOrder = approveOrder;
	}

	public String getApproved() {
		return approved;
	}

	public void setApproved(String approved) {
		this.approved = approved;
	}

	public String getApprovedBy() {
		return approvedBy;
	}

	public void setApprovedBy(String approvedBy) {
		this.approvedBy = approvedBy;
	}

	public String getApproverTimedOut() {
		return approverTimedOut;
	}

	public void setApproverTimedOut(String approverTimedOut) {
		this.approverTimedOut = approverTimedOut;
	}

	public java.sql.Timestamp getApprovalDate() {
		return approvalDate;
	}

	public void setApprovalDate(java.sql.Timestamp approvalDate) {
		this.approvalDate = approvalDate;
	}

	public java.sql.Timestamp getApprovalReceivedDate() {
		return approvalReceivedDate;
	}

	public void setApprovalReceivedDate(java.sql.Timestamp approvalReceivedDate) {
		this.approvalReceivedDate = approvalReceivedDate;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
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

	public com.ixtenor.dataclasses.bsicommon.LkupEntity getEmployee() {
		return employee;
	}

	public void setEmployee(com.ixtenor.dataclasses.bsicommon.LkupEntity employee) {
		this.employee = employee;
	}
}
