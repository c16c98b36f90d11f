/* Stand-in for the suite server's com.ixtenor.datalogic.ecounsel.eCounselLogicHelper: logic classes and customization types of the eCounsel program (tsutil host stand-in). */
package com.ixtenor.datalogic.ecounsel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.datalogic.userfield.UserFieldUpdate;
import com.ixtenor.util.DarUtil;

public class eCounselLogicHelper {
	public Class<?> getUserFieldUpdateClass(int moduleId) {
		return UserFieldUpdate.class;
	}

	/** The customization type of a record: a matter's Matter_CD (module 1), else null. */
	public String getCustomizationType(Integer moduleId, Integer rowId, LogicCreator lc) throws Exception {
		if (moduleId == null || rowId == null || moduleId.intValue() != 1)
			return null;
		try (Connection con = DarUtil.getConnectionFromCommonPool(lc == null ? null : lc.getUserData());
				PreparedStatement ps = con.prepareStatement("SELECT Matter_CD FROM Matter WHERE MatterNumber_ID = ?")) {
			ps.setInt(1, rowId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
