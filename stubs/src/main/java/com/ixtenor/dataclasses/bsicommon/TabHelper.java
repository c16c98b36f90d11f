/* Stand-in for the suite server's helper of com.ixtenor.dataclasses.bsicommon.Tab: its table is Tabs (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.DataClassHelper;

public class TabHelper extends DataClassHelper {
	@Override
	protected void initMetadata() {
		initMetadata(Tab.class, "Tabs");
	}
}
