/* Stand-in for the suite server's com.ixtenor.alerts.AlertProfile_UsersUpdate: the generic UpdateLogic of AlertProfile_Users rows (tsutil host stand-in). */
package com.ixtenor.alerts;

import com.ixtenor.dataclasses.bsicommon.AlertProfile_Users;
import com.ixtenor.datalogic.UpdateLogic;

public class AlertProfile_UsersUpdate extends UpdateLogic<AlertProfile_Users> {
	private static final long serialVersionUID = 1L;
}
