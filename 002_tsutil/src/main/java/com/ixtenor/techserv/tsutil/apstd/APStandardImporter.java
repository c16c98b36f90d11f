package com.ixtenor.techserv.tsutil.apstd;

import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;

/**
 * Imports the payment files returned by the A/P system.
 */
public interface APStandardImporter
{
	public void importPaymentFiles() throws RuleConfigurationError;
}
