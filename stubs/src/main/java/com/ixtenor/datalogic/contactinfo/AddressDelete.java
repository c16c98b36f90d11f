/* Stand-in for the suite server's com.ixtenor.datalogic.contactinfo.AddressDelete: the DeleteLogic of Address (tsutil host stand-in). */
package com.ixtenor.datalogic.contactinfo;

import com.ixtenor.datalogic.DeleteLogic;

public class AddressDelete extends DeleteLogic<com.ixtenor.dataclasses.bsicommon.Address> {
	private static final long serialVersionUID = 1L;
}
