/* Stand-in for the e-billing REST client's contact model class (com.mitratech.collaborati.rest.client.v1.model):
   the contact of a vendor with its email addresses (tsutil host stand-in). */
package com.mitratech.collaborati.rest.client.v1.model;

import java.util.ArrayList;
import java.util.List;

public class Contact
{
	private final List<ContactEmail> emailList;

	public Contact(List<ContactEmail> emailList)
	{
		this.emailList = new ArrayList<ContactEmail>(emailList);
	}

	public List<ContactEmail> getEmailList()
	{
		return emailList;
	}
}
