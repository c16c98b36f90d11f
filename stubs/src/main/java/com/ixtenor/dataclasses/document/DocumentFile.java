/* Stand-in for the suite server's com.ixtenor.dataclasses.document.DocumentFile: data bean of the DocumentFile table (tsutil host stand-in). */
package com.ixtenor.dataclasses.document;

import com.ixtenor.dataclasses.BaseDataClass;

public class DocumentFile extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer documentFile_id;
	private String tableName;
	private String description;
	private Integer row_id;
	private String filePath;
	private String fileSize;
	private String changeBy;
	private java.sql.Timestamp lastChange;

	public Integer getDocumentFile_id() {
		return documentFile_id;
	}

	public void setDocumentFile_id(Integer documentFile_id) {
		this.documentFile_id = documentFile_id;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getRow_id() {
		return row_id;
	}

	public void setRow_id(Integer row_id) {
		this.row_id = row_id;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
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
