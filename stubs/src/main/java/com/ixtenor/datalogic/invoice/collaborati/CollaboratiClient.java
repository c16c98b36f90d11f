/* Stand-in for the suite server's com.ixtenor.datalogic.invoice.collaborati.CollaboratiClient: creates the
   e-billing REST client for the loaded settings (tsutil host stand-in). */
package com.ixtenor.datalogic.invoice.collaborati;

import com.ixtenor.control.UserData;
import com.mitratech.collaborati.rest.client.v1.client.CollaboratiClientClient;

public class CollaboratiClient
{
	public CollaboratiClient()
	{
	}

	/** Fails when there are no settings (service not installed and activated) or no web service address. */
	public CollaboratiClientClient newClient(CollaboratiSettings settings, UserData userData)
	{
		if (settings == null)
		{
			throw new IllegalStateException("The e-billing service is not installed and activated");
		}
		if (CollaboratiSettings.isEmpty(settings.getCollaboratiWebServiceAddress()))
		{
			throw new IllegalStateException("System setting CollaboratiWebServiceAddress is not set");
		}
		return new CollaboratiClientClient(settings.getCollaboratiWebServiceAddress().trim(),
				settings.getCollaboratiClientUser(), userData);
	}
}
