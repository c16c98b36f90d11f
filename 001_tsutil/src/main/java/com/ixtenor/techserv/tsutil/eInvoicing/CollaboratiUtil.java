/*
 * Wraps a Collaborati REST client: connect builds the client by reflection and loads the
 * connection settings from the current user's configuration, and the lookup methods fetch
 * invoices, vendors and vendor email addresses through it. The client is created lazily, because
 * every lookup goes through getClient, which calls connect while no client is held. connect runs
 * initCollaboratiClient and then collaboratiParams. If either step throws, connect drops the
 * client and wraps the failure in RuleConfigurationError, so the next lookup starts over. The URL,
 * user, password, attachment and grace-period fields are filled only by collaboratiParams, and
 * their getters do not connect, so they return null until a connect has succeeded.
 */
package com.ixtenor.techserv.tsutil.eInvoicing;

import com.bridgeway.api.utilities.Strings;
import com.ixtenor.control.UserData;
import com.ixtenor.datalogic.invoice.collaborati.CollaboratiClient;
import com.ixtenor.datalogic.invoice.collaborati.CollaboratiSettings;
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

public class CollaboratiUtil {

	// connection properties
	
	private String baseURL;
	/**
	 * Filled by collaboratiParams, like the other connection values here; it stays null until
	 * connect has run.
	 */
	private String userName ; 
	private String password;
	private String attachmentLocation;
	private String allowAttachment;
	/**
	 * Grace period held as text: the configured value, or "0" when the setting is null or empty.
	 */
	private String periodDays;
	
	/**
	 * Lazily built client; null means either not yet connected or the last connect failed, and
	 * getClient treats both as a reason to connect.
	 */
	private CollaboratiClientClient client;
	/**
	 * Holds whichever settings object was loaded last; collaboratiParams replaces the one created
	 * in initCollaboratiClient with a freshly loaded copy.
	 */
	private CollaboratiSettings eBillingSettings;
	
	/**
	 * Connect to the Collaborati server.
	 */
	public void connect() throws RuleConfigurationError {
		Log.beginLibTrace();
		try {
			// When a client is already held nothing is reloaded, so repeated calls only cost the
			// trace logging.
			if (client == null) {
				UserData userData;
				userData = Util.getUserData();
				initCollaboratiClient(userData);	
				collaboratiParams(userData);
			}
		} catch(Exception e) {
			// initCollaboratiClient may already have stored a client before collaboratiParams
			// failed, for example because the integration is not activated. Clearing it makes
			// getClient retry connect instead of using a half-configured client.
			setClient(null);
			throw new RuleConfigurationError(e);
		} finally {
			Log.endLibTrace();
		}
	}
	
	public Invoice getCollaboratiInvoice(String cbInvoiceId) throws RuleError {
		Invoice retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(cbInvoiceId, "Collaborati Invoice Id");
			// getClient may connect first, so a configuration problem surfaces here as
			// RuleConfigurationError rather than as a failed lookup.
			retValue = getClient().getInvoice(cbInvoiceId);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;		
	}
	
	public ClientVendor getCollaboratiVendor(String cbVendorId) throws RuleError {
		ClientVendor retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(cbVendorId, "Collaborati Vendor Id");
			retValue = getClient().getVendor(cbVendorId);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;		
	}
	
	public Set<String> getVendorEmails(String cbVendorId) throws RuleError {
		Set<String> retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Log.beginLibTrace();
		try {
			Util.check(cbVendorId, "Collaborati Vendor Id");
			// Goes through getCollaboratiVendor, which repeats the id check and connects if
			// needed.
			ClientVendor vendor = getCollaboratiVendor(cbVendorId);
			if (vendor  != null) {
				List<ContactEmail> emails = vendor.getContact().getEmailList();
				if (!Util.isEmpty(emails)) {
					for (ContactEmail email : emails) {
						retValue.add(email.getEmail());
					} 
				} else {
					Log.debug("No emails found for vendor: " + cbVendorId);
				}
			} else {
				Log.debug("No Collaborati vendor found for id: \"" + cbVendorId + "\"");
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;		
	}
		
	/**
	 * Initialize the client.
	 * 
	 * This method has been specially implemented so that it will work regardless of the version
	 * of the Collaborati connector that is used.
	 */
	protected void initCollaboratiClient(UserData userData) throws Exception {
		Log.beginLibTrace();
		try {
			Log.debug("Initializing Collaborati Client...");
			eBillingSettings = new CollaboratiSettings();
			eBillingSettings.loadSettings(userData, CollaboratiSettings.DONT_CHECK_SETTINGS);
			CollaboratiClient cc = new CollaboratiClient();
			
			CollaboratiClientClient collabClient = null;
			Method newClient = null;
			try {
				// try "new-style" initialization method
				Log.debug("Looking for \"new style\" newClient method...");
				// Prefer the two-argument newClient(settings, userData). A NoSuchMethodException
				// only leaves newClient null, so the one-argument form is tried next.
				newClient = CollaboratiClient.class.getMethod("newClient", CollaboratiSettings.class, UserData.class);
				Log.debug("\"New style\" newClient method found");
				collabClient = (CollaboratiClientClient)(newClient.invoke(cc, eBillingSettings, userData));
			} catch (NoSuchMethodException ex) {
				// ignore and try older method
			}
			try {
				// The old form is tried only when the new method does not exist, not when it
				// exists but returned null. In that case collabClient stays null and the error
				// below is thrown.
				if (newClient == null) {
					// tried "new-style" method and it failed, so try the "old-style"
					Log.debug("Looking for \"old style\" newClient method...");
					newClient = CollaboratiClient.class.getMethod("newClient", CollaboratiSettings.class);
					Log.debug("\"Old style\" newClient method found");
					collabClient = (CollaboratiClientClient)(newClient.invoke(cc, eBillingSettings));
				}
			} catch (NoSuchMethodException ex) {
				// ignore and error below
			}
			if (collabClient == null) {
				throw new RuleConfigurationError("Unable to initialize Collaborati Client. No compatible version found.");
			}
			setClient(collabClient);
			Log.debug("Collaborati Client initialized successfully...");
		} finally {
			Log.endLibTrace();
		}
	}
	
	protected void collaboratiParams(UserData userData)throws Exception {
		Log.beginLibTrace();
		try {
			Util.check(userData, "UserData");
			eBillingSettings = new CollaboratiSettings();
			eBillingSettings.loadSettings(userData, CollaboratiSettings.DONT_CHECK_SETTINGS);

			// Both flags must read "true", in any letter case. Anything else aborts, and connect
			// then discards the client created just before.
			if (!eBillingSettings.getCollaboratiActivated().equalsIgnoreCase("true") ||
					!eBillingSettings.getCollaboratiInstalled().equalsIgnoreCase("true")) {
					throw new RuleConfigurationError("Collaborati integration is not installed or activated");
			}
			
			baseURL = eBillingSettings.getCollaboratiWebServiceAddress();
			
			userName = eBillingSettings.getCollaboratiClientUser();
			String pswdEncrypt = eBillingSettings.getCollaboratiClientPassword();
			// The stored password is decrypted here, so getPassword hands out the usable value
			// rather than the stored form.
			pswdEncrypt = BSICryptRC4SHA1.DecryptString(pswdEncrypt, "<DECRYPTION_KEY>", "MD5");
			password = pswdEncrypt;
			allowAttachment = eBillingSettings.getCollaboratiAllowAttachments();
			attachmentLocation = eBillingSettings.getCollaboratiAttachmentsLocation();
			
			// grace period in days, defaults to 0
			if (!Strings.isNullOrEmpty(eBillingSettings.getCollaboratiMatterPlayerGracePeriod())) {
				periodDays = eBillingSettings.getCollaboratiMatterPlayerGracePeriod();
			} else {
				periodDays = "0";
			}
		} finally {
			Log.endLibTrace();
		}
	} 
	
	/**
	 * The lookup methods reach the client only through this method; it triggers the lazy connect
	 * and returns whatever connect left in the field.
	 */
	private CollaboratiClientClient getClient()  throws  RuleConfigurationError {
		if (client == null) {
			connect();
		}
		return client;
	}
	
	private void setClient(CollaboratiClientClient value) {
		client = value;
	}
	
	public  String getBaseURL() {
		return baseURL;
	}
	public  String getUserName() {
		return userName;
	}
	public  String getPassword() {
		return password;
	}
	public  String getAttachmentLocation() {
		return attachmentLocation;
	}
	public  String getAllowAttachment() {
		return allowAttachment;
	}
	public  String getPeriodDays() {
		return periodDays;
	}
	
		public CollaboratiSettings geteBillingSettings() {
			return eBillingSettings;
		}
}
