/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.UserHomePageTab_WidgetHelper: the helper of UserHomePageTab_Widget (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.DataClassHelper;

public class UserHomePageTab_WidgetHelper extends DataClassHelper {
	@Override
	protected void initMetadata() {
		initMetadata(com.ixtenor.dataclasses.bsicommon.UserHomePageTab_Widget.class, "UserHomePageTab_Widget");
	}
}
