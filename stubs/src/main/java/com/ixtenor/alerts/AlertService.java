/* Stand-in for the suite server's com.ixtenor.alerts.AlertService: an alert rule written as a Java class (tsutil host stand-in). */
package com.ixtenor.alerts;

import com.ixtenor.common.RuleService;

public interface AlertService extends RuleService {
}
