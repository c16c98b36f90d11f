/* Stand-in for the suite server's com.ixtenor.util.CrystalUtil: report server URL and request parameters, from system properties tsutil.stub.boReportUrl and tsutil.stub.boAuthentication (tsutil host stand-in). */
package com.ixtenor.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.control.UserData;

public class CrystalUtil {
	public static CrystalUtil getNewInstance(UserData ud) {
		return new CrystalUtil();
	}

	public String getBOReportURL(UserData ud) {
		return System.getProperty("tsutil.stub.boReportUrl", "http://localhost/bo/report");
	}

	public String getRawBOAuthenticationMethod(UserData ud) {
		return System.getProperty("tsutil.stub.boAuthentication", "secEnterprise");
	}

	private static String enc(Object v) {
		return URLEncoder.encode(v == null ? "" : v.toString(), StandardCharsets.UTF_8);
	}

	/** The general request parameters: user (when needed) and database (when needed). */
	public String getBOAppRequestGeneralParameterString(UserData ud, boolean userLevel, boolean dbInfo) {
		StringBuilder sb = new StringBuilder("app=").append(enc(ud == null ? null : ud.getAppName()));
		if (userLevel && ud != null)
			sb.append("&user=").append(enc(ud.getLoginName()));
		if (dbInfo && ud != null && ud.getDbInfo() != null)
			sb.append("&db=").append(enc(ud.getDbInfo().getDatasourceName()));
		return sb.toString();
	}

	public String getBOAppRequestGeneralParameterStringForTask(UserData ud) {
		return getBOAppRequestGeneralParameterString(ud, true, true);
	}

	public String getSecurityParameterString(LogicCreator lc, String programName, UserData ud) {
		return "program=" + enc(programName) + "&userId=" + enc(ud == null ? null : ud.getUserID());
	}

	/** For each field, "T" when the user may see it (every field here). */
	public String[] getFieldAvailabilities(UserData ud, String[] fields) {
		String[] r = new String[fields.length];
		java.util.Arrays.fill(r, "T");
		return r;
	}
}
