/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.PhaseHelper: the helper of Phase (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.DataClassHelper;

public class PhaseHelper extends DataClassHelper {
	@Override
	protected void initMetadata() {
		initMetadata(com.ixtenor.dataclasses.matter.Phase.class, "Phase");
	}
}
