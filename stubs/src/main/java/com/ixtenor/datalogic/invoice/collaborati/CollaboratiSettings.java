/* Stand-in for the suite server's com.ixtenor.datalogic.invoice.collaborati.CollaboratiSettings: the e-billing
   settings, read from the suite's system settings named like the getters without "get" (CollaboratiInstalled,
   CollaboratiActivated, CollaboratiWebServiceAddress, CollaboratiClientUser, CollaboratiClientPassword (stored
   encrypted), CollaboratiAttachmentsLocation, CollaboratiAllowAttachments, CollaboratiMatterPlayerGracePeriod)
   (tsutil host stand-in). */
package com.ixtenor.datalogic.invoice.collaborati;

import com.ixtenor.control.UserData;

import java.util.HashMap;
import java.util.Map;

public class CollaboratiSettings
{
	/** loadSettings flag: do not require the service settings to be complete. */
	public static final boolean DONT_CHECK_SETTINGS = false;

	private final Map<String, String> values = new HashMap<String, String>();

	public CollaboratiSettings()
	{
	}

	/**
	 * Reads the settings of the user's database. With checkSettings true, an installed and activated service
	 * without a web service address is refused.
	 */
	public void loadSettings(UserData userData, boolean checkSettings)
	{
		values.clear();
		for (String name : new String[] {"CollaboratiInstalled", "CollaboratiActivated",
				"CollaboratiWebServiceAddress", "CollaboratiClientUser", "CollaboratiClientPassword",
				"CollaboratiAttachmentsLocation", "CollaboratiAllowAttachments", "CollaboratiMatterPlayerGracePeriod"})
		{
			values.put(name, userData == null ? null : userData.getSystemSetting(name));
		}
		if (checkSettings && isTrue(getCollaboratiInstalled()) && isTrue(getCollaboratiActivated()) &&
				isEmpty(getCollaboratiWebServiceAddress()))
		{
			throw new IllegalStateException("System setting CollaboratiWebServiceAddress is not set");
		}
	}

	public String getCollaboratiInstalled()
	{
		return values.get("CollaboratiInstalled");
	}

	public String getCollaboratiActivated()
	{
		return values.get("CollaboratiActivated");
	}

	public String getCollaboratiWebServiceAddress()
	{
		return values.get("CollaboratiWebServiceAddress");
	}

	public String getCollaboratiClientUser()
	{
		return values.get("CollaboratiClientUser");
	}

	public String getCollaboratiClientPassword()
	{
		return values.get("CollaboratiClientPassword");
	}

	public String getCollaboratiAttachmentsLocation()
	{
		return values.get("CollaboratiAttachmentsLocation");
	}

	public String getCollaboratiAllowAttachments()
	{
		return values.get("CollaboratiAllowAttachments");
	}

	public String getCollaboratiMatterPlayerGracePeriod()
	{
		return values.get("CollaboratiMatterPlayerGracePeriod");
	}

	static boolean isTrue(String value)
	{
		return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("t") ||
				value.trim().equalsIgnoreCase("yes") || value.trim().equalsIgnoreCase("y") || value.trim().equals("1"));
	}

	static boolean isEmpty(String value)
	{
		return value == null || value.trim().length() == 0;
	}
}
