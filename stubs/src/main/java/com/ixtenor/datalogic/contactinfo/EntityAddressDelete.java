/* Stand-in for the suite server's com.ixtenor.datalogic.contactinfo.EntityAddressDelete: the DeleteLogic of EntityAddress (tsutil host stand-in). */
package com.ixtenor.datalogic.contactinfo;

import com.ixtenor.datalogic.DeleteLogic;

public class EntityAddressDelete extends DeleteLogic<com.ixtenor.dataclasses.bsicommon.EntityAddress> {
	private static final long serialVersionUID = 1L;
}
