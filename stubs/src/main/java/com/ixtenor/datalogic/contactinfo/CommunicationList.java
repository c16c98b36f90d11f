/* Stand-in for the suite server's com.ixtenor.datalogic.contactinfo.CommunicationList: the ListLogic of Communication (tsutil host stand-in). */
package com.ixtenor.datalogic.contactinfo;

import com.ixtenor.datalogic.ListLogic;

public class CommunicationList extends ListLogic<com.ixtenor.dataclasses.bsicommon.Communication> {
	private static final long serialVersionUID = 1L;
}
