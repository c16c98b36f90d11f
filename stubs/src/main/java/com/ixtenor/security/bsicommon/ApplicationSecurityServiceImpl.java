/* Stand-in for the suite server's com.ixtenor.security.bsicommon.ApplicationSecurityServiceImpl (tsutil host stand-in). */
package com.ixtenor.security.bsicommon;

import com.ixtenor.security.ApplicationSecurityService;

public class ApplicationSecurityServiceImpl implements ApplicationSecurityService {

	public ApplicationSecurityServiceImpl() {
	}
}
