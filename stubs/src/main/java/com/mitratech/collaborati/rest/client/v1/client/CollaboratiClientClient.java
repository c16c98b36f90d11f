/* Stand-in for the e-billing REST client's com.mitratech.collaborati.rest.client.v1.client.CollaboratiClientClient:
   the e-billing service is not rebuilt, so invoices and vendors are built from the ids asked for; a vendor's
   contact has no email addresses (tsutil host stand-in). */
package com.mitratech.collaborati.rest.client.v1.client;

import com.mitratech.collaborati.rest.client.v1.model.ClientVendor;
import com.mitratech.collaborati.rest.client.v1.model.Contact;
import com.mitratech.collaborati.rest.client.v1.model.ContactEmail;
import com.mitratech.collaborati.rest.client.v1.model.Invoice;

import java.util.Collections;

public class CollaboratiClientClient
{
	private final String baseURL;
	private final String user;

	public CollaboratiClientClient(String baseURL, String user)
	{
		this.baseURL = baseURL;
		this.user = user;
	}

	public Invoice getInvoice(String invoiceId)
	{
		return new Invoice(checkId(invoiceId));
	}

	public ClientVendor getVendor(String vendorId)
	{
		return new ClientVendor(checkId(vendorId), new Contact(Collections.<ContactEmail>emptyList()));
	}

	private String checkId(String id)
	{
		if (id == null || id.trim().length() == 0)
		{
			throw new IllegalArgumentException("An id must be given");
		}
		return id.trim();
	}

	@Override
	public String toString()
	{
		return "CollaboratiClientClient[" + user + "@" + baseURL + "]";
	}
}
