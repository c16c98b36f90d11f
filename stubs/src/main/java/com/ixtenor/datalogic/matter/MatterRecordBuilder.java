/* Stand-in for the suite server's com.ixtenor.datalogic.matter.MatterRecordBuilder: the BaseLogic of Matter (tsutil host stand-in). */
package com.ixtenor.datalogic.matter;

import com.ixtenor.datalogic.BaseLogic;

public class MatterRecordBuilder extends BaseLogic<com.ixtenor.dataclasses.matter.Matter> {
	private static final long serialVersionUID = 1L;
}
