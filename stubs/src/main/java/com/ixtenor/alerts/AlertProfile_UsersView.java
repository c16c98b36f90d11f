/* Stand-in for the suite server's com.ixtenor.alerts.AlertProfile_UsersView: the generic ViewLogic of AlertProfile_Users rows (tsutil host stand-in). */
package com.ixtenor.alerts;

import com.ixtenor.dataclasses.bsicommon.AlertProfile_Users;
import com.ixtenor.datalogic.ViewLogic;

public class AlertProfile_UsersView extends ViewLogic<AlertProfile_Users> {
	private static final long serialVersionUID = 1L;
}
