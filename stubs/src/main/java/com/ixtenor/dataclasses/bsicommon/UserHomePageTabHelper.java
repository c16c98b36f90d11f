/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.UserHomePageTabHelper: the helper of UserHomePageTab (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.DataClassHelper;

public class UserHomePageTabHelper extends DataClassHelper {
	@Override
	protected void initMetadata() {
		initMetadata(com.ixtenor.dataclasses.bsicommon.UserHomePageTab.class, "UserHomePageTab");
	}
}
