/*
 * Fills text tokens with a user's name values. It registers three token names with the
 * BaseTokenReplacer base. Through setUser it loads the user name, login name and linked person
 * name in one joined query and stores each value under its token. The values can also be set one
 * at a time with the setters, as main does, before the inherited replaceTokens is called.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.bsicommon.Users;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.util.CurrencyInfo;

public class UserTokenReplacer extends BaseTokenReplacer
{
	public static final String userNameToken = "UserName";
	public static final String loginNameToken = "LoginName";
	public static final String personNameToken = "PersonName";
	
	/**
	 * Instance field initializers run right after super() returns, so this array is already filled
	 * when the constructor body registers it.
	 */
	private final String[] tokens = { userNameToken, loginNameToken, personNameToken };
	
	public UserTokenReplacer() throws Exception
	{ 
		super();
		registerTokens(tokens);
	}
	
	public UserTokenReplacer(Integer userId) throws Exception
	{
		this();
		setUser(userId);
	}
	
	public UserTokenReplacer(Users user) throws Exception
	{
		// Chains through the Integer constructor, so token registration and user loading work the
		// same way for both.
		this(user.getUser_id());
	}
	
	public void setUser(Integer userId) throws Exception
	{
		Log.beginLibTrace(userId);
		
		try
		{
			// When the id is null or no row is found, nothing is put, so any values set earlier
			// stay as they were.
			if(userId != null)
			{
				UserInfo userInfo = retrieveUser(userId);
				if(userInfo != null)
				{
					setUserName(userInfo.getUserName());
					setLoginName(userInfo.getLoginName());
					setPersonName(userInfo.getPersonName());
				}
				else
					Log.debug("No user found for user id: " + userId);
			}
			else
				Log.debug("User id is null; No values set");
		}
		finally
		{
			Log.endLibTrace();
		}
	}
	
	public void setUserName(String userName) throws Exception
	{
		putStringValue(userNameToken, userName);
	}
	
	public void setLoginName(String loginName) throws Exception
	{
		putStringValue(loginNameToken, loginName);
	}
	
	public void setPersonName(String personName) throws Exception
	{
		putStringValue(personNameToken, personName);
	}
	
	/**
	 * Holds the three values that retrieveUser reads in a single query.
	 */
	public static class UserInfo
	{
		private String userName;
		private String loginName;
		private String personName;
		
		public String getUserName() { return userName; }
		public void setUserName(String userName) { this.userName = userName; }
		
		public String getLoginName() { return loginName; }
		public void setLoginName(String loginName) { this.loginName = loginName; }
		
		public String getPersonName() { return personName; }
		public void setPersonName(String personName) { this.personName = personName; }
	}
	
	protected UserInfo retrieveUser(Integer userId) throws Exception
	{
		UserInfo retValue = null;
		
		Log.beginLibTrace();
		
		try
		{	
			Util.check(userId, "User Id");
			
			// The left joins keep the user row when no entity is linked, and in that case
			// personName comes back null.
			String sql = "SELECT :COLNAMES: FROM :TQ:Users u LEFT JOIN :TQ:User_Entity ue ON (ue.User_ID = u.User_ID) LEFT JOIN :TQ:Entity en ON (en.Entity_EID = ue.Entity_EID) WHERE (u.User_ID = ?)";
			Object[] params = { userId };
			// The alias gives the entity's name column the name personName, matching the UserInfo
			// property.
			String[] colNames = { "userName", "loginName", "name AS personName" };
			
			retValue = Sql.selectUnique(sql, params, colNames, UserInfo.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static void main(String[] args) throws Exception
	{	
		UserData userData = new UserData();
		CurrencyInfo ci = new CurrencyInfo();
		userData.setCurrencyInfo(ci);
		RuleContext rc = RuleContext.create();
		rc.setUserData(userData);
		
		UserTokenReplacer tr = new UserTokenReplacer();
		tr.setUserName("UserName");
		tr.setLoginName("LoginName");
		tr.setPersonName("PersonName");
		
		// Each registered token name appears between @ signs in the sample text.
		String test = "UserName: @UserName@\n"
		+ "LoginName: @LoginName@\n"
		+ "PersonName: @PersonName@\n";
		
		System.out.println(tr.replaceTokens(test));
	}
}
