/* Stand-in for the suite server's com.ixtenor.common.SystemSettingService: the service interface of system settings (tsutil host stand-in). */
package com.ixtenor.common;

public interface SystemSettingService {

	/** Reloads the system settings of the logic creator's session from the data. */
	void refreshSettings(LogicCreator lc);
}
