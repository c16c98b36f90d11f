/*
 * Supplies values for the UserName, LoginName and PersonName tokens that the inherited
 * replaceTokens substitutes into text. Every constructor runs the no-argument one, which registers
 * the names first so values can be put later. setUser reads one user row, joined to its linked
 * entity, into a UserInfo and passes each field to its setter; main calls the setters directly
 * without a database.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.bsicommon.Users;
import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.CurrencyInfo;

public class UserTokenReplacer extends BaseTokenReplacer {

	//
	// Token names
	//

	public static final String userNameToken	 = "UserName";
	public static final String loginNameToken	 = "LoginName";
	public static final String personNameToken = "PersonName";

	/**
	 * The list registered at construction; main's test string wraps each of these names in @
	 * signs.
	 */
	public static final String [] allTokens = {
		userNameToken, loginNameToken, personNameToken
	};


    //
    // Constructors
    //

    public UserTokenReplacer() throws Exception {
    	registerTokens(allTokens);
    }

    public UserTokenReplacer(Integer userId) throws Exception {
    	this();
    	setUser(userId);
    }

    /**
     * Only the id is used, so the row is read again from the database, and a null user throws a
     * NullPointerException here.
     */
    public UserTokenReplacer(Users user) throws Exception {
    	this(user.getUser_id());
    }

    //
    // Fetches data for user and populates token values
    //
	public void setUser(Integer userId) throws Exception {
    	Log.beginLibTrace(userId);
    	try {
    		// A null id, or an id with no matching row, leaves any values set earlier unchanged
    		// and only logs why.
    		if (userId != null) {
    			UserInfo userInfo = retrieveUser(userId);
    			if (userInfo != null) {
    				setUserName(userInfo.getUserName());
    				setLoginName(userInfo.getLoginName());
    				setPersonName(userInfo.getPersonName());
    			} else {
    				Log.debug("No user found for user id: " + userId);
    			}
    		} else {
    			Log.debug("User id is null; No values set");
    		}
    	} finally {
    		Log.endLibTrace();
    	}
	}

	//
	// Allows caller to set each individual user value
	//
	public void setUserName(String userName) throws Exception {
		putStringValue(userNameToken, userName);
	}
	
	public void setLoginName(String loginName) throws Exception {
		putStringValue(loginNameToken, loginName);
	}

	public void setPersonName(String personName) throws Exception {
		putStringValue(personNameToken, personName);
	}


	//
	// SQL Select helpers
	//

    static class UserInfo {

		//
		// Properties
		//

		private String userName;
		private String loginName;
		private String personName;


		//
		// Property Methods
		//
		
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getLoginName() {
			return loginName;
		}
		public void setLoginName(String loginName) {
			this.loginName = loginName;
		}
		public String getPersonName() {
			return personName;
		}
		public void setPersonName(String personName) {
			this.personName = personName;
		}
    }

	//
	// Retrieves a UserInfo object given the specified user id
	//

	protected UserInfo retrieveUser(Integer userId) throws Exception {
    	UserInfo retValue = null;
    	Log.beginLibTrace();
    	try {
    		Util.check(userId, "User Id");
    		// The LEFT JOINs keep a user with no linked entity, whose personName then comes back
    		// null; name is aliased to personName, the UserInfo property it fills.
    		String sql = "SELECT :COLNAMES: " +
    					 "FROM :TQ:Users u " +
    					 	"LEFT JOIN :TQ:User_Entity ue ON (ue.User_ID = u.User_ID) " +
    					 	"LEFT JOIN :TQ:Entity en ON (en.Entity_EID = ue.Entity_EID) " +
    					 "WHERE (u.User_ID = ?)";
    		Object [] params = {userId};
    		String [] colNames = {
    			"userName", "loginName", "name AS personName"
    		};
    		retValue = Sql.selectUnique(sql, params, colNames, UserInfo.class);
    	} finally {
    		// Runs in finally so the trace is closed even when the query throws, in which case
    		// retValue is still null.
    		Log.endLibTrace(retValue);
    	}
    	return retValue;
	}

    /**
     * Builds a RuleContext with user data, sets all three values by hand instead of from the
     * database, and prints the @-wrapped test text after replaceTokens.
     */
    public static void main(String [] args) throws Exception {

    	UserData userData = new UserData();
    	CurrencyInfo ci = new CurrencyInfo(); 
    	userData.setCurrencyInfo(ci);
    	RuleContext rc = RuleContext.create();
    	rc.setUserData(userData);
    	UserTokenReplacer tr = new UserTokenReplacer();
    	tr.setUserName("UserName");
    	tr.setLoginName("LoginName");
    	tr.setPersonName("PersonName");
    	String test = 
    		userNameToken + ": @" + userNameToken + "@" + "\n" +
    		loginNameToken + ": @" + loginNameToken + "@" + "\n" +
    		personNameToken + ": @" + personNameToken + "@" + "\n";
    	System.out.println(tr.replaceTokens(test));
    }
}
