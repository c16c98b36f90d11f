/* Stand-in for the suite server's com.ixtenor.alerts.AlertUtil: the alert module's helper class (tsutil host stand-in). */
package com.ixtenor.alerts;

public class AlertUtil {

	private AlertUtil() {
	}
}
