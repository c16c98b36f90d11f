/*
 * Looks up the users linked to one alert profile with a single SQL query, wrapped in library trace
 * logging.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.Users;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;

import java.util.ArrayList;
import java.util.Collection;

public class AlertUtil 
{
	public static Collection<Users> retrieveSubscribedUsers(Integer alertProfileId) throws Exception
	{
		Collection<Users> retValue = new ArrayList<Users>();

		Log.beginLibTrace();

		try
		{
        	Util.check(alertProfileId, "Alert Profile Id");

	        // The WHERE test on au.AlertProfile_ID keeps only users that have a link row for this
	        // profile; each row's User_ID and LoginName fill one Users object.
	        String sql = "SELECT :COLNAMES: FROM :TQ:Users u LEFT JOIN :TQ:AlertProfile_Users au ON (au.User_ID = u.User_ID) WHERE (au.AlertProfile_ID = ?)";
	        Object[] params = { alertProfileId };
	        String[] colNames = { "u.User_ID", "u.LoginName" };
	        
	        retValue = Sql.select(sql, params, colNames, Users.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}

		return retValue;
	}
	
	/**
	 * Private constructor; the class is used only through its static method.
	 */
	private AlertUtil() {}; //just make it so can't be instatiated
}
