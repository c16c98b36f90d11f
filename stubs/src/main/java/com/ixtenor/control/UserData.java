/* Stand-in for the suite server's com.ixtenor.control.UserData: the session bean of the current user (tsutil host stand-in). */
package com.ixtenor.control;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.ixtenor.common.PreferenceService;
import com.ixtenor.common.SystemSettingService;
import com.ixtenor.customizer.ApplicationViewService;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.security.ApplicationSecurityService;
import com.ixtenor.util.CurrencyInfo;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;

public class UserData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The session's database: the one stand-in database unless set otherwise. */
	private DatabaseInfo dbInfo = new DatabaseInfo();
	private Integer userID;
	private String loginName;
	private String userFullName;
	private String userEntityName;
	/** The application the session logged in to; the suite always names one. */
	private String appName = "eCounsel";
	private String programName;
	private int program_id;
	private Timestamp loginTime;
	private String userAgent;
	private String ipAddress;
	private boolean debug;
	/** The session's base currency (the stand-in's default currency unless set otherwise). */
	private CurrencyInfo currencyInfo = new CurrencyInfo();
	private transient ApplicationViewService viewService;
	private transient SystemSettingService systemSettingService;
	private transient ApplicationSecurityService securityService;
	private transient PreferenceService preferenceService;
	private final Map<String, Serializable> customParams = new HashMap<String, Serializable>();
	private Map<String, String> systemSettings;

	public UserData() {
	}

	public DatabaseInfo getDbInfo() {
		return dbInfo;
	}

	public void setDbInfo(DatabaseInfo dbInfo) {
		this.dbInfo = dbInfo;
	}

	/** The database alias of this session. */
	public String getDatabaseId() {
		return dbInfo == null ? null : dbInfo.getDatasourceName();
	}

	public Integer getUserID() {
		return userID;
	}

	public void setUserID(Integer userID) {
		this.userID = userID;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	/** The name of the user's entity, read from User_Entity and Entity when not set. */
	public String getUserEntityName() {
		if (userEntityName == null && userID != null) {
			try (Connection con = DarUtil.getConnectionFromCommonPool(this);
					PreparedStatement ps = con.prepareStatement(
						"SELECT e.Name FROM User_Entity ue JOIN Entity e ON e.Entity_EID = ue.Entity_EID WHERE ue.User_ID = ?")) {
				ps.setInt(1, userID.intValue());
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next())
						userEntityName = rs.getString(1);
				}
			} catch (Exception e) {
				// no entity known
			}
		}
		return userEntityName;
	}

	public void setUserEntityName(String userEntityName) {
		this.userEntityName = userEntityName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public int getProgram_id() {
		return program_id;
	}

	public void setProgram_id(int program_id) {
		this.program_id = program_id;
	}

	public Timestamp getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Timestamp loginTime) {
		this.loginTime = loginTime;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public CurrencyInfo getCurrencyInfo() {
		return currencyInfo;
	}

	public void setCurrencyInfo(CurrencyInfo currencyInfo) {
		this.currencyInfo = currencyInfo;
	}

	public ApplicationViewService getViewService() {
		return viewService;
	}

	public void setViewService(ApplicationViewService viewService) {
		this.viewService = viewService;
	}

	public SystemSettingService getSystemSettingService() {
		return systemSettingService;
	}

	public void setSystemSettingService(SystemSettingService systemSettingService) {
		this.systemSettingService = systemSettingService;
	}

	public ApplicationSecurityService getSecurityService() {
		return securityService;
	}

	public void setSecurityService(ApplicationSecurityService securityService) {
		this.securityService = securityService;
	}

	public PreferenceService getPreferenceService() {
		return preferenceService;
	}

	public void setPreferenceService(PreferenceService preferenceService) {
		this.preferenceService = preferenceService;
	}

	public Object getCustomParam(String name) {
		return customParams.get(name);
	}

	public Serializable putCustomParam(String name, Serializable value) {
		return customParams.put(name, value);
	}

	public Serializable removeCustomParam(String name) {
		return customParams.remove(name);
	}

	/** Loads the SystemSetting table into this session's cache. */
	public void initSystemSettingCache(BaseLogic<?> lc) {
		Map<String, String> settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		try (Connection con = DarUtil.getConnectionFromCommonPool(this);
				PreparedStatement ps = con.prepareStatement("SELECT SettingName, SettingValue FROM SystemSetting");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				settings.put(rs.getString(1), rs.getString(2));
			systemSettings = settings;
		} catch (Exception e) {
			systemSettings = null;
		}
	}

	public void initSecurityCache(BaseLogic<?> lc) {
	}

	public void initPreferenceCache(BaseLogic<?> lc) {
	}

	public void initViewCache(BaseLogic<?> lc) {
	}

	/** A value of the SystemSetting table (SettingName, SettingValue), null when not set. */
	public String getSystemSetting(String name) {
		if (systemSettings != null)
			return systemSettings.get(name);
		try (Connection con = DarUtil.getConnectionFromCommonPool(this);
				PreparedStatement ps = con.prepareStatement("SELECT SettingValue FROM SystemSetting WHERE UPPER(SettingName) = UPPER(?)")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
