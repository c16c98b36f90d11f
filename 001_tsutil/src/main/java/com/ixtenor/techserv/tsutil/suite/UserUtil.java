package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.Users;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;

import java.util.Collection;

/**
 * User utility class
 *
 */
public class UserUtil {

	/**
	 * Get the entity id of the person associated with a user login name.
	 *
	 * @param loginName
	 * @param activeOnly
	 * @return Integer Entity ID, null if none found.
	 * @throws Exception
	 */
	public static Integer getPersonIdForUserLoginName(String loginName, boolean activeOnly) throws Exception {
		Integer retValue = null;
		Log.beginLibTrace();
		try {
			if (!Util.isEmpty(loginName)) {
				String sql = "SELECT :COLNAMES: FROM :TQ:Users u " +
							 "LEFT JOIN :TQ:User_Entity ue ON (ue.User_ID = u.User_ID) " +
					 		 "WHERE (LoginName = ?)";
				if (activeOnly) {
					sql += " AND (u.Inactive = 'F')";
				}
				Object [] params = {loginName};
				String [] colNames = {"ue.Entity_EID"};
				retValue = Sql.selectUnique(sql, params, colNames, Integer.class);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Get the entity id of the person associated with a user id.
	 *
	 * @param userId
	 * @param activeOnly
	 * @return Integer Entity ID, null if none found.
	 * @throws Exception
	 */
	public static Integer getPersonIdForUserId(Integer userId, boolean activeOnly) throws Exception {
		Integer retValue = null;
		Log.beginLibTrace();
		try {
			if (userId != null) {
				String sql = "SELECT :COLNAMES: FROM :TQ:Users u " +
							 "LEFT JOIN :TQ:User_Entity ue ON (ue.User_ID = u.User_ID) " +
					 		 "WHERE (u.User_ID = ?)";
				if (activeOnly) {
					sql += " AND (u.Inactive = 'F')";
				}
				Object [] params = {userId};
				String [] colNames = {"ue.Entity_EID"};
				retValue = Sql.selectUnique(sql, params, colNames, Integer.class);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Get the login names of the user associated with a person id.
	 *
	 * @param personId
	 * @param activeOnly
	 * @return Collection<String> login names of users associated with the specified person, null if none found.
	 * @throws Exception
 	 */
	public static Collection<String> getUserLoginNamesForPersonId(Integer personId, boolean activeOnly) throws Exception {
		Collection<String> retValue = null;
		Log.beginLibTrace();
		try {
			if (personId != null) {
				String sql =   "SELECT :COLNAMES: FROM :TQ:Users u " +
							   "LEFT JOIN :TQ:User_Entity ue ON (ue.User_ID = u.User_ID) " +
						 	   "WHERE (Entity_EID = ?)";
				if (activeOnly) {
					sql += " AND (u.Inactive = 'F')";
				}
				Object [] params = {personId};
				String [] colNames = {"u.loginName"};
				retValue = Sql.select(sql, params, colNames, String.class);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Get the user id of the user associated with a person id.
	 *
	 * @param personId
	 * @param activeOnly
	 * @return user id, null if none found.
	 * @throws Exception
 	 */
	public static Integer getUserIdForPersonId(Integer personId, boolean activeOnly) throws Exception {
		Integer retValue = null;
		Collection<Users> users = getUsersForPersonId(personId, activeOnly);
		if (users != null && users.size() == 1) {
			retValue = users.iterator().next().getUser_id();
		}
		return retValue;
	}

	/**
	 * Get the users associated with a person id.
	 *
	 * @param personId
	 * @param activeOnly
	 * @return Collection<Users> users associated with the specified person, null if none found.
	 * @throws Exception
 	 */
	public static Collection<Users> getUsersForPersonId(Integer personId, boolean activeOnly) throws Exception {
		Collection<Users> retValue = null;
		Log.beginLibTrace();
		try {
			if (personId != null) {
				String sql =   "SELECT :COLNAMES: FROM :TQ:Users u " +
							   "LEFT JOIN :TQ:User_Entity ue ON (ue.User_ID = u.User_ID) " +
						 	   "WHERE (Entity_EID = ?)";
				if (activeOnly) {
					sql += " AND (u.Inactive = 'F')";
				}
				Object [] params = {personId};
				String [] colNames = {
					"u.User_ID", "u.LoginName", "u.LockedOut", "u.ExpirationDate", "u.Inactive", "u.LastLoginDate"				 	
				};
				retValue = Sql.select(sql, params, colNames, Users.class);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/***
	 * This method returns Users object matching the specified login name, null if none found
	 * @param loginName
	 * @return Users object matching the specified login name; null if none found
	 * @throws Exception
	 */
	public static Users retrieveUserForLoginName(String loginName) throws Exception {
		Users retValue = null;
		final String _methodName = "retrieveUserForLoginName";
		Log.beginTrace(_methodName);
		try {
			String sql = "SELECT :COLNAMES: " +
						 "FROM :TQ:Users " +
						 "WHERE (LoginName = ?)";
			Object [] params = {loginName};
			String [] colNames = {"*"};
			retValue = Sql.selectUnique(sql, params, colNames, Users.class);
		} finally {
			Log.endTrace(retValue);
		}
		return retValue;
	}
	
	/***
	 * This method returns the user id for the specified login name, null if none found
	 * @param loginName
	 * @return user id; null if none found
	 * @throws Exception
	 */
	public static Integer getUserIdForLoginName(String loginName) throws Exception {
		Integer retValue = null;
		final String _methodName = "getUserIdForLoginName";
		Log.beginTrace(_methodName);
		try {
			String sql = "SELECT :COLNAMES: " +
						 "FROM :TQ:Users WHERE (LoginName = ?)";
			Object [] params = {loginName};
			String [] colNames = {"user_id"};
			retValue = Sql.selectUnique(sql, params, colNames, Integer.class);
		} finally {
			Log.endTrace(retValue);
		}
		return retValue;
	}
}
