/* Stand-in for the suite server's com.bridgeway.utilities.URLConnectionHelper: opens a URL connection through the JDK (tsutil host stand-in). */
package com.bridgeway.utilities;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class URLConnectionHelper {

	private URLConnectionHelper() {
	}

	/**
	 * Opens a connection to the URL. For HTTP the request method is set ("GET" when null), the
	 * request properties are added, and the settings object sets the connection up (a POST
	 * writes its body there).
	 */
	public static URLConnection getURLConnection(String url, String method, Map<String, String> requestProperties,
			IAdditionalHttpUrlSettings settings, boolean useCaches) throws Exception {
		URLConnection connection = new URL(url).openConnection();
		connection.setUseCaches(useCaches);
		if (requestProperties != null) {
			for (Map.Entry<String, String> e : requestProperties.entrySet())
				connection.setRequestProperty(e.getKey(), e.getValue());
		}
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			http.setRequestMethod(method == null ? "GET" : method.toUpperCase());
			if (settings != null)
				settings.setupConnection(http);
		}
		return connection;
	}
}
