/* Stand-in for the e-billing REST client's com.mitratech.collaborati.rest.client.v1.model.Invoice: an e-billing
   invoice, identified by its id (tsutil host stand-in). */
package com.mitratech.collaborati.rest.client.v1.model;

public class Invoice
{
	private final String id;

	public Invoice(String id)
	{
		this.id = id;
	}

	@Override
	public String toString()
	{
		return "Invoice[" + id + "]";
	}
}
