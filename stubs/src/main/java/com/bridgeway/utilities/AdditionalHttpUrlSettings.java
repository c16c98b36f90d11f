/* Stand-in for the suite server's com.bridgeway.utilities.AdditionalHttpUrlSettings: a connection set-up that changes nothing unless overridden (tsutil host stand-in). */
package com.bridgeway.utilities;

import java.net.HttpURLConnection;

public class AdditionalHttpUrlSettings implements IAdditionalHttpUrlSettings {

	public AdditionalHttpUrlSettings() {
	}

	@Override
	public void setupConnection(HttpURLConnection connection) throws Exception {
	}
}
