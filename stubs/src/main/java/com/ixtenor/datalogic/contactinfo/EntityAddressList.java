/* Stand-in for the suite server's com.ixtenor.datalogic.contactinfo.EntityAddressList: the ListLogic of EntityAddress (tsutil host stand-in). */
package com.ixtenor.datalogic.contactinfo;

import com.ixtenor.datalogic.ListLogic;

public class EntityAddressList extends ListLogic<com.ixtenor.dataclasses.bsicommon.EntityAddress> {
	private static final long serialVersionUID = 1L;
}
