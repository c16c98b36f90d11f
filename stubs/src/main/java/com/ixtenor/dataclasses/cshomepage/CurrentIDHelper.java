/* Stand-in for the suite server's helper of com.ixtenor.dataclasses.cshomepage.CurrentID: its table is CurrentId (tsutil host stand-in). */
package com.ixtenor.dataclasses.cshomepage;

import com.ixtenor.dataclasses.DataClassHelper;

public class CurrentIDHelper extends DataClassHelper {
	@Override
	protected void initMetadata() {
		initMetadata(CurrentID.class, "CurrentId");
	}
}
