/* Stand-in for the suite server's com.ixtenor.datalogic.admin.CurrentIdObject: number sequences of the CurrentId table (tableName, next_id) (tsutil host stand-in). */
package com.ixtenor.datalogic.admin;

import java.sql.Connection;

import com.ixtenor.control.UserData;
import com.ixtenor.datalogic.DataMapper;
import com.ixtenor.util.DarUtil;

public class CurrentIdObject {
	/** Takes the sequence's next value and advances it (a missing sequence starts at 1). */
	public static int getAndResetNextId(String sequenceName, UserData ud) throws Exception {
		try (Connection con = DarUtil.getConnectionFromCommonPool(ud)) {
			return DataMapper.nextSequenceValue(con, sequenceName, 1);
		}
	}
}
