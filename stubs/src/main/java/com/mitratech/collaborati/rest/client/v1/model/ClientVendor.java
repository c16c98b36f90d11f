/* Stand-in for the e-billing REST client's com.mitratech.collaborati.rest.client.v1.model.ClientVendor: a vendor
   of the client, identified by its id, with its contact (tsutil host stand-in). */
package com.mitratech.collaborati.rest.client.v1.model;

public class ClientVendor
{
	private final String id;
	private final Contact contact;

	public ClientVendor(String id, Contact contact)
	{
		this.id = id;
		this.contact = contact;
	}

	public Contact getContact()
	{
		return contact;
	}

	@Override
	public String toString()
	{
		return "ClientVendor[" + id + "]";
	}
}
