/* Stand-in for the suite server's com.ixtenor.report.service.client.BOWebServiceServerImpl: talks HTTP to the
   report web service at <report root URL>/BOWebService. The version check is a GET of
   "<service URL>?cmd=getBOReleaseVersion"; the first line of the answer is the version, and an answer whose
   first line is "Exception:" (or an HTTP error status) fails with the message on the next line
   (tsutil host stand-in). */
package com.ixtenor.report.service.client;

import com.bridgeway.suite.report.boreport.BOReleaseVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class BOWebServiceServerImpl implements BOWebServiceServer
{
	private static final String servicePath = "BOWebService";
	private static final int timeoutMs = 10000;

	private String url;

	public BOWebServiceServerImpl()
	{
	}

	@Override
	public String assembleBOWebServiceURL(String reportRootURL)
	{
		String root = reportRootURL.trim();
		while (root.endsWith("/"))
		{
			root = root.substring(0, root.length() - 1);
		}
		return root + "/" + servicePath;
	}

	@Override
	public void setBOWebServiceURL(String url)
	{
		this.url = url;
	}

	@Override
	public BOReleaseVersion processBOVersionCheck() throws Exception
	{
		if (url == null)
		{
			throw new IllegalStateException("No web service URL set");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") +
				"cmd=getBOReleaseVersion").openConnection();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		connection.setRequestMethod("GET");
		try
		{
			int status = connection.getResponseCode();
			InputStream body = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
			String first = null;
			String second = null;
			if (body != null)
			{
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8)))
				{
					first = reader.readLine();
					second = reader.readLine();
				}
			}
			if (status >= 400)
			{
				throw new IOException("Web service answered HTTP " + status + " " + connection.getResponseMessage() +
						(first != null ? ": " + first : ""));
			}
			if (first == null || first.trim().length() == 0)
			{
				throw new IOException("Web service gave no version");
			}
			if (first.trim().equals("Exception:"))
			{
				throw new IOException("Web service exception: " + second);
			}
			return new BOReleaseVersion(first.trim());
		}
		finally
		{
			connection.disconnect();
		}
	}
}
