/*
 * Answers lookups between user accounts in the Users table and the person records they link to
 * through User_Entity. Each method builds one SQL query, runs it through Sql.select or
 * Sql.selectUnique, and wraps the work in a begin/end trace that also ends when an exception
 * propagates. Methods with an activeOnly flag append a condition on the Inactive column. Methods
 * that start from a person id filter on Entity_EID, so only linked users match.
 * getUserIdForPersonId builds on getUsersForPersonId.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.Users;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;

import java.util.Collection;

public class UserUtil 
{
	public static Integer getPersonIdForUserLoginName(String loginName, boolean activeOnly) throws Exception
	{
		Integer retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			// When Util.isEmpty reports the login name empty, the query is skipped and null is
			// returned.
			if(!Util.isEmpty(loginName))
			{
				String sql = "SELECT :COLNAMES: FROM :TQ:Users u LEFT JOIN :TQ:User_Entity ue ON (ue.User_ID = u.User_ID) WHERE (LoginName = ?)";
				if(activeOnly)
					sql += " AND (UPPER(u.Inactive) = 'F')";
				
				Object[] params = { loginName };
				// Because of the left join, a user with no entity link still matches, with a null
				// Entity_EID.
				String[] colNames = { "ue.Entity_EID" };
				
				retValue = Sql.<Integer>selectUnique(sql, params, colNames, Integer.class);
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static Integer getPersonIdForUserId(Integer userId, boolean activeOnly) throws Exception
	{
		Integer retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			if(userId != null)
			{
				String sql = "SELECT :COLNAMES: FROM :TQ:Users u LEFT JOIN :TQ:User_Entity ue ON (ue.User_ID = u.User_ID) WHERE (u.User_ID = ?)";
				if(activeOnly)
					sql += " AND (UPPER(u.Inactive) = 'F')";
				
				Object[] params = { userId };
				String[] colNames = { "ue.Entity_EID" };
				
				retValue = Sql.<Integer>selectUnique(sql, params, colNames, Integer.class);
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static Collection<String> getUserLoginNamesForPersonId(Integer personId, boolean activeOnly) throws Exception
	{
		Collection<String> retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			if(personId != null)
			{
				// Filtering on Entity_EID drops the rows the left join adds for unlinked users, so
				// the join behaves like an inner join here.
				String sql = "SELECT :COLNAMES: FROM :TQ:Users u LEFT JOIN :TQ:User_Entity ue ON (ue.User_ID = u.User_ID) WHERE (Entity_EID = ?)";
				if(activeOnly)
					sql += " AND (UPPER(u.Inactive) = 'F')";
				
				Object[] params = { personId };
				String[] colNames = { "u.loginName" };
				
				retValue = Sql.<String>select(sql, params, colNames, String.class);
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static Integer getUserIdForPersonId(Integer personId, boolean activeOnly) throws Exception
	{
		Integer retValue = null;
		
		Collection<Users> users = getUsersForPersonId(personId, activeOnly);
		// Only a single match gives an id. A person with two linked logins, or with none, returns
		// null.
		if((users != null) && (users.size() == 1))
			retValue = users.iterator().next().getUser_id();
		
		return retValue;
	}
	
	public static Collection<Users> getUsersForPersonId(Integer personId, boolean activeOnly) throws Exception
	{
		Collection<Users> retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			if(personId != null)
			{
				String sql = "SELECT :COLNAMES: FROM :TQ:Users u LEFT JOIN :TQ:User_Entity ue ON (ue.User_ID = u.User_ID) WHERE (Entity_EID = ?)";
				if(activeOnly)
					sql += " AND (UPPER(u.Inactive) = 'F')";
				
				Object[] params = { personId };
				// Only these six account columns are requested, so other properties of each Users
				// object are not filled by this query.
				String[] colNames = { "u.User_ID", "u.LoginName", "u.LockedOut", "u.ExpirationDate", "u.Inactive", "u.LastLoginDate" };
				
				retValue = Sql.<Users>select(sql, params, colNames, Users.class);
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static Users retrieveUserForLoginName(String loginName) throws Exception
	{
		Users retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			// Unlike the person lookups above, this method and the two below hand their input to
			// Util.check instead of skipping the query on null.
			Util.check(loginName, "Login Name");
			
			String sql = "SELECT :COLNAMES: FROM :TQ:Users WHERE (LoginName = ?)";
			Object[] params = { loginName };
			// Every column is requested, so the whole Users row is read, unlike the six-column
			// list used for person lookups.
			String[] colNames = { "*" };
			
			retValue = Sql.<Users>selectUnique(sql, params, colNames, Users.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static Integer getUserIdForLoginName(String loginName) throws Exception
	{
		Integer retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(loginName, "Login Name");
			
			String sql = "SELECT :COLNAMES: FROM :TQ:Users WHERE (LoginName = ?)";
			Object[] params = { loginName };
			String[] colNames = { "user_id" };
			
			retValue = Sql.<Integer>selectUnique(sql, params, colNames, Integer.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static String getLoginNameForUserId(Integer userId) throws Exception
	{
		String retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(userId, "User ID");
			
			String sql = "SELECT :COLNAMES: FROM :TQ:Users WHERE (User_ID = ?)";
			Object[] params = { userId };
			String[] colNames =  { "loginName" };
			
			retValue = Sql.<String>selectUnique(sql, params, colNames, String.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
}
