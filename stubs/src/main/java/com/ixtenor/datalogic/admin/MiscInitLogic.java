/* Stand-in for the suite server's com.ixtenor.datalogic.admin.MiscInitLogic: the session's initial logic command (loads the system settings) (tsutil host stand-in). */
package com.ixtenor.datalogic.admin;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.datalogic.BaseLogic;

public class MiscInitLogic extends BaseLogic<BaseDataClass> {
	private static final long serialVersionUID = 1L;

	public MiscInitLogic() {
	}

	public MiscInitLogic(UserData userData) {
		super(userData);
	}

	@Override
	protected void processLogic() throws Exception {
		if (userData != null)
			userData.initSystemSettingCache(this);
	}
}
