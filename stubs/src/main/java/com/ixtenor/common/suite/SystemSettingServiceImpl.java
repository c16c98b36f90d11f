/* Stand-in for the suite server's com.ixtenor.common.suite.SystemSettingServiceImpl: reloads the session's SystemSetting cache (tsutil host stand-in). */
package com.ixtenor.common.suite;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.common.SystemSettingService;
import com.ixtenor.control.UserData;
import com.ixtenor.datalogic.BaseLogic;

public class SystemSettingServiceImpl implements SystemSettingService {

	public SystemSettingServiceImpl() {
	}

	@Override
	public void refreshSettings(LogicCreator lc) {
		if (lc instanceof BaseLogic) {
			UserData ud = lc.getUserData();
			if (ud != null)
				ud.initSystemSettingCache((BaseLogic<?>) lc);
		}
	}
}
