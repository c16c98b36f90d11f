/* Stand-in for the suite server's com.ixtenor.security.ApplicationSecurityService: the service interface of user security (tsutil host stand-in). */
package com.ixtenor.security;

public interface ApplicationSecurityService {
}
