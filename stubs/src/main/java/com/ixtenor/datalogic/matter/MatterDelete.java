/* Stand-in for the suite server's com.ixtenor.datalogic.matter.MatterDelete: the DeleteLogic of Matter (tsutil host stand-in). */
package com.ixtenor.datalogic.matter;

import com.ixtenor.datalogic.DeleteLogic;

public class MatterDelete extends DeleteLogic<com.ixtenor.dataclasses.matter.Matter> {
	private static final long serialVersionUID = 1L;
}
