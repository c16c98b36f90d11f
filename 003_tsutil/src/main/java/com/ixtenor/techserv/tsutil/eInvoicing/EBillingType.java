package com.ixtenor.techserv.tsutil.eInvoicing;

/**
 * Supported eBilling systems. Each one maps to its own suite "installed" setting in EBillingUtil.
 */
public enum EBillingType
{
	EMAIL,  // Also known as E-Billing
	CORRIDOR,
	COLLABORATI;
}
