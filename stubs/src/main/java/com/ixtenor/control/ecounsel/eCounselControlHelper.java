/* Stand-in for the suite server's com.ixtenor.control.ecounsel.eCounselControlHelper: page addresses of the application's modules (tsutil host stand-in). */
package com.ixtenor.control.ecounsel;

import com.ixtenor.common.LogicCreator;

public class eCounselControlHelper {

	public eCounselControlHelper() {
	}

	/**
	 * The address (relative to a page of the application) of the summary page of a module,
	 * for one object of it when the object id is given; null without a module.
	 */
	public String getSummaryPageUrl(LogicCreator lc, Integer moduleId, Integer objectId) {
		if (moduleId == null)
			return null;
		StringBuilder sb = new StringBuilder("../servlet/com.ixtenor.servlets.ModuleServlet?cmd=summary&module_id=")
			.append(moduleId);
		if (objectId != null)
			sb.append("&idValue=").append(objectId);
		return sb.toString();
	}
}
