/* Stand-in for the suite server's com.ixtenor.util.scripting.ScriptUtil: the rule script folder and the stored parameter string of a rule (tsutil host stand-in). */
package com.ixtenor.util.scripting;

import java.io.File;
import java.util.Hashtable;

import com.bridgeway.utilities.SysInfo;
import com.ixtenor.control.UserData;

public class ScriptUtil {

	private ScriptUtil() {
	}

	/**
	 * Parses a rule profile's stored parameter string: "name=value" entries separated by line
	 * breaks or ';'. Names and values are trimmed; an entry without '=' has the value "".
	 * A null or empty string gives an empty table.
	 */
	public static Hashtable<String, Object> parseParameters(String parameters) {
		Hashtable<String, Object> retValue = new Hashtable<String, Object>();
		if (parameters == null)
			return retValue;
		for (String entry : parameters.split("[;\\r\\n]+")) {
			if (entry.trim().isEmpty())
				continue;
			int eq = entry.indexOf('=');
			String name = (eq < 0 ? entry : entry.substring(0, eq)).trim();
			String value = eq < 0 ? "" : entry.substring(eq + 1).trim();
			if (!name.isEmpty())
				retValue.put(name, value);
		}
		return retValue;
	}

	/**
	 * The folder of the rule scripts (with the sub-folder appended when not empty): the system
	 * property tsutil.stub.scriptFolder, else "scripts" in the deployment folder that SysInfo
	 * holds; null when neither is set.
	 */
	public static String getScriptFolder(UserData userData, String subFolder) {
		String base = System.getProperty("tsutil.stub.scriptFolder");
		if (base == null || base.trim().isEmpty()) {
			String context = SysInfo.getContextPath();
			if (context == null)
				return null;
			base = new File(context, "scripts").getPath();
		}
		if (subFolder == null || subFolder.trim().isEmpty())
			return base;
		return new File(base, subFolder).getPath();
	}
}
