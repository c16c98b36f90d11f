/* Stand-in for the e-billing REST client's com.mitratech.collaborati.rest.client.v1.client.CollaboratiClientClient:
   the e-billing service is not rebuilt, so an invoice is built from the id asked for, and a vendor and its
   contact's email addresses come from the stand-in table CollaboratiVendorContact (Vendor_ID, Email) of the
   user's database; a vendor without rows there is unknown (null) (tsutil host stand-in). */
package com.mitratech.collaborati.rest.client.v1.client;

import com.ixtenor.control.UserData;
import com.ixtenor.util.DarUtil;
import com.mitratech.collaborati.rest.client.v1.model.ClientVendor;
import com.mitratech.collaborati.rest.client.v1.model.Contact;
import com.mitratech.collaborati.rest.client.v1.model.ContactEmail;
import com.mitratech.collaborati.rest.client.v1.model.Invoice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CollaboratiClientClient
{
	private final String baseURL;
	private final String user;
	private final UserData userData;

	public CollaboratiClientClient(String baseURL, String user, UserData userData)
	{
		this.baseURL = baseURL;
		this.user = user;
		this.userData = userData;
	}

	public Invoice getInvoice(String invoiceId)
	{
		return new Invoice(checkId(invoiceId));
	}

	public ClientVendor getVendor(String vendorId)
	{
		String id = checkId(vendorId);
		List<ContactEmail> emails = new ArrayList<ContactEmail>();
		boolean found = false;
		try (Connection con = DarUtil.getConnectionFromCommonPool(userData);
				PreparedStatement ps = con.prepareStatement("SELECT Email FROM CollaboratiVendorContact WHERE Vendor_ID = ?"))
		{
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					found = true;
					if (rs.getString(1) != null)
					{
						emails.add(new ContactEmail(rs.getString(1)));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Vendor " + id + " could not be read: " + e.getMessage(), e);
		}
		return found ? new ClientVendor(id, new Contact(emails)) : null;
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
