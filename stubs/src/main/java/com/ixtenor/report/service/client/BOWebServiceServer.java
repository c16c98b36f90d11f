/* Stand-in for the suite server's com.ixtenor.report.service.client.BOWebServiceServer: the client of the report
   server's web service (tsutil host stand-in). */
package com.ixtenor.report.service.client;

import com.bridgeway.suite.report.boreport.BOReleaseVersion;

public interface BOWebServiceServer
{
	/** The web service URL for the report application's root URL. */
	String assembleBOWebServiceURL(String reportRootURL);

	void setBOWebServiceURL(String url);

	/** Asks the web service for the report server's release version. */
	BOReleaseVersion processBOVersionCheck() throws Exception;
}
