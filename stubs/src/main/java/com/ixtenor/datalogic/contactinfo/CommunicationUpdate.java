/* Stand-in for the suite server's com.ixtenor.datalogic.contactinfo.CommunicationUpdate: the UpdateLogic of Communication (tsutil host stand-in). */
package com.ixtenor.datalogic.contactinfo;

import com.ixtenor.datalogic.UpdateLogic;

public class CommunicationUpdate extends UpdateLogic<com.ixtenor.dataclasses.bsicommon.Communication> {
	private static final long serialVersionUID = 1L;
}
