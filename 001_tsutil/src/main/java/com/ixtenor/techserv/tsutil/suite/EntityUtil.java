/*
 * Reads an entity's Name by its Entity_EID in one query, with library trace logging around it.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;

public class EntityUtil
{
	public static String retrieveName(Integer entityId) throws Exception
	{
		String retValue = null;

		String _methodName = "retrieveName";

		Log.beginLibTrace(_methodName);

		try
		{
			Util.check(entityId, "Entity Id");

			String sql = "SELECT :COLNAMES: FROM :TQ:Entity en WHERE (Entity_EID = ?)";
			Object[] params = { entityId };
			String[] colNames = { "Name" };
	
			// The unique result is cast to String; retValue stays null if the check throws.
			retValue = (String) Sql.selectUnique(sql, params, colNames, String.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}

		return retValue;
	}
}
