/* Stand-in for the suite server's com.ixtenor.datalogic.secretariat.SecrLogicHelper: logic classes of the Secretariat program (tsutil host stand-in). */
package com.ixtenor.datalogic.secretariat;

import com.ixtenor.datalogic.userfield.UserFieldUpdate;

public class SecrLogicHelper {
	public Class<?> getUserFieldUpdateClass(int moduleId) {
		return UserFieldUpdate.class;
	}
}
