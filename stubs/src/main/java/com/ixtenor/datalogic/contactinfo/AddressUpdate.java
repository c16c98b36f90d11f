/* Stand-in for the suite server's com.ixtenor.datalogic.contactinfo.AddressUpdate: the UpdateLogic of Address (tsutil host stand-in). */
package com.ixtenor.datalogic.contactinfo;

import com.ixtenor.datalogic.UpdateLogic;

public class AddressUpdate extends UpdateLogic<com.ixtenor.dataclasses.bsicommon.Address> {
	private static final long serialVersionUID = 1L;
}
