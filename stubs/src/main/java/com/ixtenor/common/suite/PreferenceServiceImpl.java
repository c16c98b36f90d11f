/* Stand-in for the suite server's com.ixtenor.common.suite.PreferenceServiceImpl (tsutil host stand-in). */
package com.ixtenor.common.suite;

import com.ixtenor.common.PreferenceService;

public class PreferenceServiceImpl implements PreferenceService {

	public PreferenceServiceImpl() {
	}
}
