/* Stand-in for the suite server's com.bridgeway.utilities.IAdditionalHttpUrlSettings: extra set-up of an HTTP connection before it is used (tsutil host stand-in). */
package com.bridgeway.utilities;

import java.net.HttpURLConnection;

public interface IAdditionalHttpUrlSettings {

	void setupConnection(HttpURLConnection connection) throws Exception;
}
