/* Stand-in for the suite server's com.ixtenor.alerts.AlertProfile_UsersList: the generic ListLogic of AlertProfile_Users rows (tsutil host stand-in). */
package com.ixtenor.alerts;

import com.ixtenor.dataclasses.bsicommon.AlertProfile_Users;
import com.ixtenor.datalogic.ListLogic;

public class AlertProfile_UsersList extends ListLogic<AlertProfile_Users> {
	private static final long serialVersionUID = 1L;
}
