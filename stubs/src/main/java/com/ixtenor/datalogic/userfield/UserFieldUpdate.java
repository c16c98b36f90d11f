/* Stand-in for the suite server's com.ixtenor.datalogic.userfield.UserFieldUpdate: the UpdateLogic of UserField (tsutil host stand-in). */
package com.ixtenor.datalogic.userfield;

import com.ixtenor.datalogic.UpdateLogic;

public class UserFieldUpdate extends UpdateLogic<com.ixtenor.dataclasses.bsicommon.UserField> {
	private static final long serialVersionUID = 1L;
}
