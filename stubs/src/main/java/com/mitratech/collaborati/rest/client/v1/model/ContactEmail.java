/* Stand-in for the e-billing REST client's com.mitratech.collaborati.rest.client.v1.model.ContactEmail: one email
   address of a contact (tsutil host stand-in). */
package com.mitratech.collaborati.rest.client.v1.model;

public class ContactEmail
{
	private final String email;

	public ContactEmail(String email)
	{
		this.email = email;
	}

	public String getEmail()
	{
		return email;
	}
}
