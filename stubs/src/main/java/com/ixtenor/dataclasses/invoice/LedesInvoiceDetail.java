/* Stand-in for the suite server's com.ixtenor.dataclasses.invoice.LedesInvoiceDetail: data bean of the LedesInvoiceDetail table (tsutil host stand-in). */
package com.ixtenor.dataclasses.invoice;

import com.ixtenor.dataclasses.BaseDataClass;

public class LedesInvoiceDetail extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer ledesInvoiceDetail_id;
	private Integer invoiceDetail_id;
	private String costType_cd;
	private String detailtype;
	private java.math.BigDecimal discountamt;
	private String isLedes2000Import;
	private java.math.BigDecimal lineItemAmount;
	private java.math.BigDecimal originalAmount;
	private String isLedes98bImport;

	public Integer getLedesInvoiceDetail_id() {
		return ledesInvoiceDetail_id;
	}

	public void setLedesInvoiceDetail_id(Integer ledesInvoiceDetail_id) {
		this.ledesInvoiceDetail_id = ledesInvoiceDetail_id;
	}

	public Integer getInvoiceDetail_id() {
		return invoiceDetail_id;
	}

	public void setInvoiceDetail_id(Integer invoiceDetail_id) {
		this.invoiceDetail_id = invoiceDetail_id;
	}

	public String getCostType_cd() {
		return costType_cd;
	}

	public void setCostType_cd(String costType_cd) {
		this.costType_cd = costType_cd;
	}

	public String getDetailtype() {
		return detailtype;
	}

	public void setDetailtype(String detailtype) {
		this.detailtype = detailtype;
	}

	public java.math.BigDecimal getDiscountamt() {
		return discountamt;
	}

	public void setDiscountamt(java.math.BigDecimal discountamt) {
		this.discountamt = discountamt;
	}

	public String getIsLedes2000Import() {
		return isLedes2000Import;
	}

	public void setIsLedes2000Import(String isLedes2000Import) {
		this.isLedes2000Import = isLedes2000Import;
	}

	public java.math.BigDecimal getLineItemAmount() {
		return lineItemAmount;
	}

	public void setLineItemAmount(java.math.BigDecimal lineItemAmount) {
		this.lineItemAmount = lineItemAmount;
	}

	public java.math.BigDecimal getOriginalAmount() {
		return originalAmount;
	}

	public void setOriginalAmount(java.math.BigDecimal originalAmount) {
		this.originalAmount = originalAmount;
	}

	public String getIsLedes98bImport() {
		return isLedes98bImport;
	}

	public void setIsLedes98bImport(String isLedes98bImport) {
		this.isLedes98bImport = isLedes98bImport;
	}
}
