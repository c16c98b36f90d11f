/* Stand-in for the suite server's helper of com.ixtenor.dataclasses.calendar.Calendar: its table is CalendarEvent (tsutil host stand-in). */
package com.ixtenor.dataclasses.calendar;

import com.ixtenor.dataclasses.DataClassHelper;

public class CalendarHelper extends DataClassHelper {
	@Override
	protected void initMetadata() {
		initMetadata(Calendar.class, "CalendarEvent");
	}
}
