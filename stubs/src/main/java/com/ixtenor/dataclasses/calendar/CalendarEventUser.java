/* Stand-in for the suite server's com.ixtenor.dataclasses.calendar.CalendarEventUser: data bean of the CalendarEvent_Users table (tsutil host stand-in). */
package com.ixtenor.dataclasses.calendar;

import com.ixtenor.dataclasses.BaseDataClass;

public class CalendarEventUser extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer calendarEvent_Users_id;
	private Integer calendarEvent_id;
	private Integer user_id;
	private String changeBy;
	private java.sql.Timestamp lastChange;

	public Integer getCalendarEvent_Users_id() {
		return calendarEvent_Users_id;
	}

	public void setCalendarEvent_Users_id(Integer calendarEvent_Users_id) {
		this.calendarEvent_Users_id = calendarEvent_Users_id;
	}

	public Integer getCalendarEvent_id() {
		return calendarEvent_id;
	}

	public void setCalendarEvent_id(Integer calendarEvent_id) {
		this.calendarEvent_id = calendarEvent_id;
	}

	public Integer getUser_id() {
		return user_id;
	}

	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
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
