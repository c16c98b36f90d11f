/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.UserField: data bean of the UserField table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class UserField extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer userField_id;
	private Integer userFieldProfile_id;
	private Integer tab_id;
	private Integer module_id;
	private Integer row_id;
	private Integer sequence;
	private Integer parentSequence;
	private String description;
	private String dataType;
	private String userEditMask;
	private String lookupCategory;
	private String required;
	private String userFieldValue;
	private java.sql.Timestamp dateField;
	private String logicalField;
	private java.math.BigDecimal numberField;
	private String stringField;
	private String urlField;
	private Integer comments_id;
	private Integer entity_eid;
	private Integer matterNumber_id;
	private String changeBy;
	private java.sql.Timestamp lastChange;
	private LongComments comments;
	private LkupEntity entity;
	private com.ixtenor.dataclasses.matter.Matter matter;
	private java.util.Collection<UserFieldLink> userFieldLinks;

	public Integer getUserField_id() {
		return userField_id;
	}

	public void setUserField_id(Integer userField_id) {
		this.userField_id = userField_id;
	}

	public Integer getUserFieldProfile_id() {
		return userFieldProfile_id;
	}

	public void setUserFieldProfile_id(Integer userFieldProfile_id) {
		this.userFieldProfile_id = userFieldProfile_id;
	}

	public Integer getTab_id() {
		return tab_id;
	}

	public void setTab_id(Integer tab_id) {
		this.tab_id = tab_id;
	}

	public Integer getModule_id() {
		return module_id;
	}

	public void setModule_id(Integer module_id) {
		this.module_id = module_id;
	}

	public Integer getRow_id() {
		return row_id;
	}

	public void setRow_id(Integer row_id) {
		this.row_id = row_id;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public Integer getParentSequence() {
		return parentSequence;
	}

	public void setParentSequence(Integer parentSequence) {
		this.parentSequence = parentSequence;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getUserEditMask() {
		return userEditMask;
	}

	public void setUserEditMask(String userEditMask) {
		this.userEditMask = userEditMask;
	}

	public String getLookupCategory() {
		return lookupCategory;
	}

	public void setLookupCategory(String lookupCategory) {
		this.lookupCategory = lookupCategory;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public String getUserFieldValue() {
		return userFieldValue;
	}

	public void setUserFieldValue(String userFieldValue) {
		this.userFieldValue = userFieldValue;
	}

	public java.sql.Timestamp getDateField() {
		return dateField;
	}

	public void setDateField(java.sql.Timestamp dateField) {
		this.dateField = dateField;
	}

	public String getLogicalField() {
		return logicalField;
	}

	public void setLogicalField(String logicalField) {
		this.logicalField = logicalField;
	}

	public java.math.BigDecimal getNumberField() {
		return numberField;
	}

	public void setNumberField(java.math.BigDecimal numberField) {
		this.numberField = numberField;
	}

	public String getStringField() {
		return stringField;
	}

	public void setStringField(String stringField) {
		this.stringField = stringField;
	}

	public String getUrlField() {
		return urlField;
	}

	public void setUrlField(String urlField) {
		this.urlField = urlField;
	}

	public Integer getComments_id() {
		return comments_id;
	}

	public void setComments_id(Integer comments_id) {
		this.comments_id = comments_id;
	}

	public Integer getEntity_eid() {
		return entity_eid;
	}

	public void setEntity_eid(Integer entity_eid) {
		this.entity_eid = entity_eid;
	}

	public Integer getMatterNumber_id() {
		return matterNumber_id;
	}

	public void setMatterNumber_id(Integer matterNumber_id) {
		this.matterNumber_id = matterNumber_id;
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

	public LongComments getComments() {
		return comments;
	}

	public void setComments(LongComments comments) {
		this.comments = comments;
	}

	public LkupEntity getEntity() {
		return entity;
	}

	public void setEntity(LkupEntity entity) {
		this.entity = entity;
	}

	public com.ixtenor.dataclasses.matter.Matter getMatter() {
		return matter;
	}

	public void setMatter(com.ixtenor.dataclasses.matter.Matter matter) {
		this.matter = matter;
	}

	public java.util.Collection<UserFieldLink> getUserFieldLinks() {
		return userFieldLinks;
	}

	public void setUserFieldLinks(java.util.Collection<UserFieldLink> userFieldLinks) {
		this.userFieldLinks = userFieldLinks;
	}
}
