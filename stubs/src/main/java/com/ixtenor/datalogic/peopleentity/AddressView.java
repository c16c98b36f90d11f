/* Stand-in for the suite server's com.ixtenor.datalogic.peopleentity.AddressView: the ViewLogic of Address (tsutil host stand-in). */
package com.ixtenor.datalogic.peopleentity;

import com.ixtenor.datalogic.ViewLogic;

public class AddressView extends ViewLogic<com.ixtenor.dataclasses.bsicommon.Address> {
	private static final long serialVersionUID = 1L;
}
