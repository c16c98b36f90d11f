package com.ixtenor.techserv.tsutil.eInvoicing;

import com.ixtenor.control.UserData;
import com.ixtenor.datalogic.invoice.collaborati.CollaboratiClient;
import com.ixtenor.datalogic.invoice.collaborati.CollaboratiSettings;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.BSICryptRC4SHA1;
import com.mitratech.collaborati.rest.client.v1.client.CollaboratiClientClient;
import com.mitratech.collaborati.rest.client.v1.model.ClientVendor;
import com.mitratech.collaborati.rest.client.v1.model.ContactEmail;
import com.mitratech.collaborati.rest.client.v1.model.Invoice;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Wraps a Collaborati REST client built from the stored Collaborati settings. The constructor
 * connects at once and throws RuleConfigurationError if no client can be built.
 */
public class CollaboratiUtil
{
	private CollaboratiClientClient client;
	private CollaboratiSettings eBillingSettings;
	private boolean connected;
	private Boolean collaboratiInstalled;
	private Boolean collaboratiActivated;

	/**
	 * Default Construction initializes and connects the Collaborati Client.
	 */
	public CollaboratiUtil() throws RuleConfigurationError
	{
		this.connect();
	}

	/**
	 * Get a Collaborati invoice by its invoice id
	 */
	public Invoice getCollaboratiInvoice( String cbInvoiceId ) throws RuleError
	{
		Invoice retValue = null;
		Log.beginLibTrace();
		try
		{
			Util.check( cbInvoiceId, "Collaborati Invoice Id" );
			// Throws RuleError before any remote call if connect() never succeeded.
			this.checkConnected();
			retValue = this.getClient().getInvoice( cbInvoiceId );
		}
		finally
		{
			Log.endLibTrace( retValue );
		}
		return retValue;
	}

	/**
	 * Get a Collaborati vendor by its vendor id
	 */
	public ClientVendor getCollaboratiVendor( String cbVendorId ) throws RuleError
	{
		ClientVendor retValue = null;
		Log.beginLibTrace();
		try
		{
			Util.check( cbVendorId, "Collaborati Vendor Id" );
			this.checkConnected();
			retValue = this.getClient().getVendor( cbVendorId );
		}
		finally
		{
			Log.endLibTrace( retValue );
		}
		return retValue;
	}

	/**
	 * Get all the emails for a Collaborati vendor given its vendor id
	 */
	public Set<String> getVendorEmails( String cbVendorId ) throws RuleError
	{
		Set<String> retValue = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );
		Log.beginLibTrace();
		try
		{
			Util.check( cbVendorId, "Collaborati Vendor Id" );
			// This lookup repeats the id check and also checks the connection.
			ClientVendor vendor = this.getCollaboratiVendor( cbVendorId );
			if ( vendor != null )
			{
				List<ContactEmail> emails = vendor.getContact().getEmailList();
				if ( !Util.isEmpty( emails ) )
				{
					for ( ContactEmail email : emails )
					{
						retValue.add( email.getEmail() );
					}
				}
				else
				{
					Log.debug( "No emails found for vendor: " + cbVendorId );
				}
			}
			else
			{
				Log.debug( "No Collaborati vendor found for id: \"" + cbVendorId + "\"" );
			}
		}
		finally
		{
			Log.endLibTrace( retValue );
		}
		return retValue;
	}

	public String getBaseURL()
	{
		// Each settings getter returns null unless Collaborati is both installed and activated,
		// because the settings are only kept in that case.
		return this.geteBillingSettings() != null ? this.geteBillingSettings().getCollaboratiWebServiceAddress() : null;
	}

	public String getUserName()
	{
		return this.geteBillingSettings() != null ? this.geteBillingSettings().getCollaboratiClientUser() : null;
	}

	/**
	 * Returns null when settings are unavailable. Decryption failures pass out as Exception.
	 */
	public String getPassword() throws Exception
	{
		String retValue = null;
		if ( this.geteBillingSettings() != null )
		{
			String pswdEncrypt = this.geteBillingSettings().getCollaboratiClientPassword();
			retValue = BSICryptRC4SHA1.DecryptString( pswdEncrypt, "<ENCRYPTION_KEY>", "MD5" );
		}
		return retValue;
	}

	public String getAttachmentLocation()
	{
		return this.geteBillingSettings() != null ? this.geteBillingSettings().getCollaboratiAttachmentsLocation() : null;
	}

	public String getAllowAttachment()
	{
		return this.geteBillingSettings() != null ? this.geteBillingSettings().getCollaboratiAllowAttachments() : null;
	}

	/**
	 * Get the configured number of matter player grace period days.
	 */
	public Integer getMatterPlayerGracePeriodDays() throws RuleError
	{
		// Null only when the settings are unavailable. A non-numeric stored value can make
		// Convert.toInteger throw RuleError.
		Integer retValue = null;
		if ( this.geteBillingSettings() != null )
		{
			String value = this.geteBillingSettings().getCollaboratiMatterPlayerGracePeriod();
			if ( !Util.isEmpty( value ) )
			{
				retValue = Convert.toInteger( value );
			}
			else
			{
				// Without a stored value, return the default to avoid nulls.
				retValue = 0;
			}
		}
		return retValue;
	}

	/**
	 * Return whether or not the TechServ Client is connected to the Collaborati
	 * web service.
	 * 
	 * @return true if we are connected, false if not.
	 */
	public boolean isConnected()
	{
		return this.connected;
	}

	/**
	 * Get if Collaborati is installed in the client database.
	 */
	public Boolean isCollaboratiInstalled()
	{
		return this.collaboratiInstalled;
	}

	/**
	 * Get if Collaborati is activated in the client database.
	 */
	public Boolean isCollaboratiActivated()
	{
		return this.collaboratiActivated;
	}

	/// begin non-public methods
	protected CollaboratiSettings geteBillingSettings()
	{
		if ( this.eBillingSettings == null )
		{
			// The flags are read only once. After a load where either flag was false, the settings
			// are never loaded again and this returns null for the life of the object.
			if ( ( this.isCollaboratiInstalled() == null ) && ( this.isCollaboratiActivated() == null ) ) // these are just data members to speed up the check. Are not expected to initially be set.
			{
				CollaboratiSettings settings = new CollaboratiSettings();
				settings.loadSettings( Util.getUserData(), CollaboratiSettings.DONT_CHECK_SETTINGS );
				boolean installed = Convert.toBoolean( settings.getCollaboratiInstalled() );
				this.setCollaboratiInstalled( installed );
				boolean activated = Convert.toBoolean( settings.getCollaboratiActivated() );
				this.setCollaboratiActivated( activated );

				// Settings are kept only when both flags are true.
				if ( installed && activated )
				{
					this.seteBillingSettings( settings );
				}
			}
		}
		return this.eBillingSettings;
	}

	protected void seteBillingSettings( CollaboratiSettings eBillingSettings )
	{
		this.eBillingSettings = eBillingSettings;
	}

	protected void setConnected( boolean connected )
	{
		this.connected = connected;
	}

	protected void setCollaboratiInstalled( Boolean collaboratiInstalled )
	{
		this.collaboratiInstalled = collaboratiInstalled;
	}

	protected void setCollaboratiActivated( Boolean collaboratiActivated )
	{
		this.collaboratiActivated = collaboratiActivated;
	}

	protected void connect() throws RuleConfigurationError
	{
		Log.beginLibTrace();
		try
		{
			// Builds the client once; later calls with a client already set do nothing.
			if ( this.client == null )
			{
				UserData userData = Util.getUserData();
				this.initCollaboratiClient( userData );

				// Set only after the client is built, so a failure leaves the object not
				// connected.
				this.setConnected( true );
			}
		}
		catch ( Exception e )
		{
			// Every failure, including reflection errors, surfaces as RuleConfigurationError.
			throw new RuleConfigurationError( e );
		}
		finally
		{
			Log.endLibTrace();
		}
	}

	/**
	 * Init Collaborati Client, supporting both the old and the new newClient signature.
	 * 
	 * @param userData
	 * @throws Exception if the client can't be initialized.
	 */
	protected void initCollaboratiClient( UserData userData ) throws Exception
	{
		Log.beginLibTrace();
		try
		{
			Log.debug( "Initializing Collaborati Client..." );
			CollaboratiClient cc = new CollaboratiClient();
			CollaboratiClientClient collabClient = null;
			// newClient stays null only when the two-argument method is absent. That is what
			// selects the old-style lookup below.
			Method newClient = null;
			// Determine compatibility of API call - older versions have a different signature for the Client initialization.
			try
			{
				Log.debug( "Looking for \"new style\" newClient method..." );
				newClient = CollaboratiClient.class.getMethod( "newClient", new Class[] { CollaboratiSettings.class, UserData.class } );
				Log.debug( "\"New style\" newClient method found" );
				// An exception thrown inside newClient arrives wrapped in
				// InvocationTargetException. It is not caught here and reaches connect().
				collabClient = (CollaboratiClientClient)newClient.invoke( cc, this.geteBillingSettings(), userData );
			}
			catch ( NoSuchMethodException nsme )
			{
				// Not an error return nothing.
			}
			try
			{
				// If the new-style method exists, the old style is never tried, even when the new
				// style returned null.
				if ( newClient == null )
				{
					Log.debug( "Looking for \"old style\" newClient method..." );
					newClient = CollaboratiClient.class.getMethod( "newClient", new Class[] { CollaboratiSettings.class } );
					Log.debug( "\"Old style\" newClient method found" );
					collabClient = (CollaboratiClientClient)newClient.invoke( cc, this.geteBillingSettings() );
				}
			}
			catch ( NoSuchMethodException nsme )
			{
				// Not an error just use collabClient null to indicate that we can't continue.
			}

			// Also reached when the method found returned null.
			if ( collabClient == null )
			{
				throw new RuleConfigurationError( "Unable to initialize Collaborati Client. No compatible version found." );
			}

			this.setClient( collabClient );
			Log.debug( "Collaborati Client initialized successfully..." );
		}
		finally
		{
			Log.endLibTrace();
		}
	}

	protected void checkConnected() throws RuleError
	{
		if ( !this.isConnected() )
		{
			throw new RuleError( "Not connected to Collaborati" );
		}
	}

	/**
	 * Connects lazily. A failure throws RuleConfigurationError instead of returning null.
	 */
	protected CollaboratiClientClient getClient() throws RuleConfigurationError
	{
		if ( this.client == null )
		{
			this.connect();
		}
		return this.client;
	}

	protected void setClient( CollaboratiClientClient value )
	{
		this.client = value;
	}

}
