/* Stand-in for the suite server's com.ixtenor.buslogic.invoice.InvoiceAuditRuleService: the service running invoice audit rules (named by the rule service settings) (tsutil host stand-in). */
package com.ixtenor.buslogic.invoice;

public class InvoiceAuditRuleService {
}
