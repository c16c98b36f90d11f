/* Stand-in for the suite server's helper of com.ixtenor.dataclasses.calendar.CalendarEventUser: its table is CalendarEvent_Users (tsutil host stand-in). */
package com.ixtenor.dataclasses.calendar;

import com.ixtenor.dataclasses.DataClassHelper;

public class CalendarEventUserHelper extends DataClassHelper {
	@Override
	protected void initMetadata() {
		initMetadata(CalendarEventUser.class, "CalendarEvent_Users");
	}
}
