/* Stand-in for the suite server's com.ixtenor.alerts.AlertProfile_UsersDelete: the generic DeleteLogic of AlertProfile_Users rows (tsutil host stand-in). */
package com.ixtenor.alerts;

import com.ixtenor.dataclasses.bsicommon.AlertProfile_Users;
import com.ixtenor.datalogic.DeleteLogic;

public class AlertProfile_UsersDelete extends DeleteLogic<AlertProfile_Users> {
	private static final long serialVersionUID = 1L;
}
