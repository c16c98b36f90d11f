/* Stand-in for the suite server's helper of com.ixtenor.dataclasses.bsicommon.LkupEntity: its table is Entity (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.DataClassHelper;

public class LkupEntityHelper extends DataClassHelper {
	@Override
	protected void initMetadata() {
		initMetadata(LkupEntity.class, "Entity");
	}
}
