/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.UserFieldHelper: the helper of UserField, naming its own list, view and update logic classes (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.DataClassHelper;
import com.ixtenor.datalogic.userfield.UserFieldList;
import com.ixtenor.datalogic.userfield.UserFieldUpdate;
import com.ixtenor.datalogic.userfield.UserFieldView;

public class UserFieldHelper extends DataClassHelper {
	@Override
	protected void initMetadata() {
		initMetadata(com.ixtenor.dataclasses.bsicommon.UserField.class, "UserField");
		tableMetadata.setListLogicClass(UserFieldList.class);
		tableMetadata.setViewLogicClass(UserFieldView.class);
		tableMetadata.setUpdateLogicClass(UserFieldUpdate.class);
	}
}
