/* Stand-in for the suite server's com.ixtenor.datalogic.contactinfo.EntityAddressUpdate: the UpdateLogic of EntityAddress (tsutil host stand-in). */
package com.ixtenor.datalogic.contactinfo;

import com.ixtenor.datalogic.UpdateLogic;

public class EntityAddressUpdate extends UpdateLogic<com.ixtenor.dataclasses.bsicommon.EntityAddress> {
	private static final long serialVersionUID = 1L;
}
