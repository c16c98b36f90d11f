/* Stand-in for the suite server's com.ixtenor.datalogic.ModuleLogic: a logic command working within a module (tsutil host stand-in). */
package com.ixtenor.datalogic;

public interface ModuleLogic {
	void setModuleID(int moduleID);

	void setIgnoreDataNotAvailable(boolean b);
}
