/* Stand-in for the suite server's com.bridgeway.suite.report.boreport.BOReleaseVersion: the release version the
   report web service answered (tsutil host stand-in). */
package com.bridgeway.suite.report.boreport;

public class BOReleaseVersion
{
	private final String version;

	public BOReleaseVersion(String version)
	{
		this.version = version;
	}

	public String getVersion()
	{
		return version;
	}
}
