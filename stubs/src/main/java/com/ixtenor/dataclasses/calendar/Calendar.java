/* Stand-in for the suite server's com.ixtenor.dataclasses.calendar.Calendar: data bean of the CalendarEvent table (tsutil host stand-in). */
package com.ixtenor.dataclasses.calendar;

import com.ixtenor.dataclasses.BaseDataClass;

public class Calendar extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer calendarEvent_id;
	private Integer matterNumber_id;
	private Integer entity_eid;
	private Integer entry_id;
	private String eventDescription;
	private String eventType_cd;
	private String eventCategory_cd;
	private String location;
	private String priority;
	private java.sql.Timestamp eventStart;
	private java.sql.Timestamp eventEnd;
	private java.sql.Timestamp takenDate;
	private java.sql.Timestamp completedDate;
	private Integer comments_id;
	private String allDayEvent;
	private java.math.BigDecimal amountDue;
	private java.math.BigDecimal fee;
	private String filingFormat_cd;
	private String filingTask;
	private String filingType_cd;
	private String integrationType;
	private String isGMT;
	private Integer jurisdiction_id;
	private String paid;
	private java.math.BigDecimal penalty;
	private String private_event;
	private String reminder;
	private Integer reminderMinutes;
	private String responsibleArea_cd;
	private String changeBy;
	private java.sql.Timestamp lastChange;
	private Integer percentComplete;
	private java.sql.Timestamp reminderDate;
	private com.ixtenor.dataclasses.bsicommon.LongComments comments;

	public Integer getCalendarEvent_id() {
		return calendarEvent_id;
	}

	public void setCalendarEvent_id(Integer calendarEvent_id) {
		this.calendarEvent_id = calendarEvent_id;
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

	public Integer getEntry_id() {
		return entry_id;
	}

	public void setEntry_id(Integer entry_id) {
		this.entry_id = entry_id;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public String getEventType_cd() {
		return eventType_cd;
	}

	public void setEventType_cd(String eventType_cd) {
		this.eventType_cd = eventType_cd;
	}

	public String getEventCategory_cd() {
		return eventCategory_cd;
	}

	public void setEventCategory_cd(String eventCategory_cd) {
		this.eventCategory_cd = eventCategory_cd;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public java.sql.Timestamp getEventStart() {
		return eventStart;
	}

	public void setEventStart(java.sql.Timestamp eventStart) {
		this.eventStart = eventStart;
	}

	public java.sql.Timestamp getEventEnd() {
		return eventEnd;
	}

	public void setEventEnd(java.sql.Timestamp eventEnd) {
		this.eventEnd = eventEnd;
	}

	public java.sql.Timestamp getTakenDate() {
		return takenDate;
	}

	public void setTakenDate(java.sql.Timestamp takenDate) {
		this.takenDate = takenDate;
	}

	public java.sql.Timestamp getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(java.sql.Timestamp completedDate) {
		this.completedDate = completedDate;
	}

	public Integer getComments_id() {
		return comments_id;
	}

	public void setComments_id(Integer comments_id) {
		this.comments_id = comments_id;
	}

	public String getAllDayEvent() {
		return allDayEvent;
	}

	public void setAllDayEvent(String allDayEvent) {
		this.allDayEvent = allDayEvent;
	}

	public java.math.BigDecimal getAmountDue() {
		return amountDue;
	}

	public void setAmountDue(java.math.BigDecimal amountDue) {
		this.amountDue = amountDue;
	}

	public java.math.BigDecimal getFee() {
		return fee;
	}

	public void setFee(java.math.BigDecimal fee) {
		this.fee = fee;
	}

	public String getFilingFormat_cd() {
		return filingFormat_cd;
	}

	public void setFilingFormat_cd(String filingFormat_cd) {
		this.filingFormat_cd = filingFormat_cd;
	}

	public String getFilingTask() {
		return filingTask;
	}

	public void setFilingTask(String filingTask) {
		this.filingTask = filingTask;
	}

	public String getFilingType_cd() {
		return filingType_cd;
	}

	public void setFilingType_cd(String filingType_cd) {
		this.filingType_cd = filingType_cd;
	}

	public String getIntegrationType() {
		return integrationType;
	}

	public void setIntegrationType(String integrationType) {
		this.integrationType = integrationType;
	}

	public String getIsGMT() {
		return isGMT;
	}

	public void setIsGMT(String isGMT) {
		this.isGMT = isGMT;
	}

	public Integer getJurisdiction_id() {
		return jurisdiction_id;
	}

	public void setJurisdiction_id(Integer jurisdiction_id) {
		this.jurisdiction_id = jurisdiction_id;
	}

	public String getPaid() {
		return paid;
	}

	public void setPaid(String paid) {
		this.paid = paid;
	}

	public java.math.BigDecimal getPenalty() {
		return penalty;
	}

	public void setPenalty(java.math.BigDecimal penalty) {
		this.penalty = penalty;
	}

	public String getPrivate_event() {
		return private_event;
	}

	public void setPrivate_event(String private_event) {
		this.private_event = private_event;
	}

	public String getReminder() {
		return reminder;
	}

	public void setReminder(String reminder) {
		this.reminder = reminder;
	}

	public Integer getReminderMinutes() {
		return reminderMinutes;
	}

	public void setReminderMinutes(Integer reminderMinutes) {
		this.reminderMinutes = reminderMinutes;
	}

	public String getResponsibleArea_cd() {
		return responsibleArea_cd;
	}

	public void setResponsibleArea_cd(String responsibleArea_cd) {
		this.responsibleArea_cd = responsibleArea_cd;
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

	public Integer getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(Integer percentComplete) {
		this.percentComplete = percentComplete;
	}

	public java.sql.Timestamp getReminderDate() {
		return reminderDate;
	}

	public void setReminderDate(java.sql.Timestamp reminderDate) {
		this.reminderDate = reminderDate;
	}

	public com.ixtenor.dataclasses.bsicommon.LongComments getComments() {
		return comments;
	}

	public void setComments(com.ixtenor.dataclasses.bsicommon.LongComments comments) {
		this.comments = comments;
	}
}
