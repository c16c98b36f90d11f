/* Stand-in for the suite server's com.ixtenor.dataclasses.document.Document: data bean of the Document table (tsutil host stand-in). */
package com.ixtenor.dataclasses.document;

import com.ixtenor.dataclasses.BaseDataClass;

public class Document extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer document_id;
	private Integer invoice_id;
	private Integer matterNumber_id;
	private String documentType_cd;
	private String description;
	private java.sql.Timestamp documentDate;
	private String hasDocuments;
	private String changeBy;
	private java.sql.Timestamp lastChange;

	public Integer getDocument_id() {
		return document_id;
	}

	public void setDocument_id(Integer document_id) {
		this.document_id = document_id;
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

	public String getDocumentType_cd() {
		return documentType_cd;
	}

	public void setDocumentType_cd(String documentType_cd) {
		this.documentType_cd = documentType_cd;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public java.sql.Timestamp getDocumentDate() {
		return documentDate;
	}

	public void setDocumentDate(java.sql.Timestamp documentDate) {
		this.documentDate = documentDate;
	}

	public String getHasDocuments() {
		return hasDocuments;
	}

	public void setHasDocuments(String hasDocuments) {
		this.hasDocuments = hasDocuments;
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
}
