/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.UserFieldHelper: the helper of UserField (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.DataClassHelper;

public class UserFieldHelper extends DataClassHelper {
	@Override
	protected void initMetadata() {
		initMetadata(com.ixtenor.dataclasses.bsicommon.UserField.class, "UserField");
	}
}
