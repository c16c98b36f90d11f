/* Stand-in for the suite server's com.ixtenor.datalogic.contactinfo.EntityAddressView: the ViewLogic of EntityAddress (tsutil host stand-in). */
package com.ixtenor.datalogic.contactinfo;

import com.ixtenor.datalogic.ViewLogic;

public class EntityAddressView extends ViewLogic<com.ixtenor.dataclasses.bsicommon.EntityAddress> {
	private static final long serialVersionUID = 1L;
}
