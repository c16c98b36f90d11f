/* Stand-in for the suite server's com.ixtenor.util.email.EmailServerInfo: the SMTP server to send through. The
   address is "host" or "host:port"; without a port, system property tsutil.stub.smtpPort (default 25) applies.
   getEmailServerInfo(UserData) takes the host from the suite's system setting "EmailServerAddress", else from
   system property tsutil.stub.smtpHost (tsutil host stand-in). */
package com.ixtenor.util.email;

import com.ixtenor.control.UserData;

public class EmailServerInfo
{
	private static final String systemSettingName = "EmailServerAddress";
	private static final String hostProperty = "tsutil.stub.smtpHost";
	private static final String portProperty = "tsutil.stub.smtpPort";

	private String emailServerAddress;
	private boolean needAuthentication;
	private String emailServerLogin;
	private String emailServerPassword;

	public EmailServerInfo()
	{
	}

	public static EmailServerInfo getEmailServerInfo(UserData userData)
	{
		String address = null;
		if (userData != null)
		{
			try
			{
				Object setting = userData.getSystemSetting(systemSettingName);
				if (setting != null && setting.toString().trim().length() > 0)
				{
					address = setting.toString().trim();
				}
			}
			catch (Exception e)
			{
				// no such setting: fall back to the system property
			}
		}
		if (address == null)
		{
			address = System.getProperty(hostProperty);
		}
		if (address == null || address.trim().length() == 0)
		{
			throw new IllegalStateException("No email server configured: set system setting \"" + systemSettingName +
					"\" or system property " + hostProperty);
		}
		EmailServerInfo info = new EmailServerInfo();
		info.setEmailServerAddress(address.trim());
		return info;
	}

	public String getEmailServerAddress()
	{
		return emailServerAddress;
	}

	public void setEmailServerAddress(String emailServerAddress)
	{
		this.emailServerAddress = emailServerAddress;
	}

	public boolean isNeedAuthentication()
	{
		return needAuthentication;
	}

	public void setNeedAuthentication(boolean needAuthentication)
	{
		this.needAuthentication = needAuthentication;
	}

	public String getEmailServerLogin()
	{
		return emailServerLogin;
	}

	public void setEmailServerLogin(String emailServerLogin)
	{
		this.emailServerLogin = emailServerLogin;
	}

	public String getEmailServerPassword()
	{
		return emailServerPassword;
	}

	public void setEmailServerPassword(String emailServerPassword)
	{
		this.emailServerPassword = emailServerPassword;
	}

	/** The host part of the address. */
	String host()
	{
		String address = emailServerAddress.trim();
		int colon = address.lastIndexOf(':');
		return (colon > 0 && address.indexOf(':') == colon) ? address.substring(0, colon) : address;
	}

	/** The port given in the address, else system property tsutil.stub.smtpPort, else 25. */
	int port()
	{
		String address = emailServerAddress.trim();
		int colon = address.lastIndexOf(':');
		if (colon > 0 && address.indexOf(':') == colon)
		{
			return Integer.parseInt(address.substring(colon + 1).trim());
		}
		return Integer.parseInt(System.getProperty(portProperty, "25").trim());
	}
}
