/* Stand-in for the suite server's com.ixtenor.datalogic.contactinfo.CommunicationView: the ViewLogic of Communication (tsutil host stand-in). */
package com.ixtenor.datalogic.contactinfo;

import com.ixtenor.datalogic.ViewLogic;

public class CommunicationView extends ViewLogic<com.ixtenor.dataclasses.bsicommon.Communication> {
	private static final long serialVersionUID = 1L;
}
