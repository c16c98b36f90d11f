/* Stand-in for the suite server's com.ixtenor.datalogic.contactinfo.CommunicationDelete: the DeleteLogic of Communication (tsutil host stand-in). */
package com.ixtenor.datalogic.contactinfo;

import com.ixtenor.datalogic.DeleteLogic;

public class CommunicationDelete extends DeleteLogic<com.ixtenor.dataclasses.bsicommon.Communication> {
	private static final long serialVersionUID = 1L;
}
