/* Stand-in for the suite server's com.ixtenor.datalogic.matter.GlobalAssignUpdate: the UpdateLogic of MatterPlayer (tsutil host stand-in). */
package com.ixtenor.datalogic.matter;

import com.ixtenor.datalogic.UpdateLogic;

public class GlobalAssignUpdate extends UpdateLogic<com.ixtenor.dataclasses.matter.MatterPlayer> {
	private static final long serialVersionUID = 1L;
}
