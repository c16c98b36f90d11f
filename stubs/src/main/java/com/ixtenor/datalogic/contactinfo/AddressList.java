/* Stand-in for the suite server's com.ixtenor.datalogic.contactinfo.AddressList: the ListLogic of Address (tsutil host stand-in). */
package com.ixtenor.datalogic.contactinfo;

import com.ixtenor.datalogic.ListLogic;

public class AddressList extends ListLogic<com.ixtenor.dataclasses.bsicommon.Address> {
	private static final long serialVersionUID = 1L;
}
