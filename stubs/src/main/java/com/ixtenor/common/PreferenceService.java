/* Stand-in for the suite server's com.ixtenor.common.PreferenceService: the service interface of user preferences (tsutil host stand-in). */
package com.ixtenor.common;

public interface PreferenceService {
}
