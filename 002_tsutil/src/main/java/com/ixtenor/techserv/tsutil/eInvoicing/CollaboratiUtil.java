/*
 * Wraps a Collaborati REST client for looking up invoices, vendors and vendor contact emails, and
 * exposes the Collaborati eBilling settings of the current user. The constructor connects at once,
 * building the client by reflection over whichever newClient signature CollaboratiClient offers,
 * so a failure there aborts construction with a RuleConfigurationError. Settings are loaded lazily
 * on first access and cached. The connected flag, set by a successful connect, gates every lookup
 * through checkConnected.
 */
package com.ixtenor.techserv.tsutil.eInvoicing;

import com.ixtenor.control.UserData;
import com.ixtenor.datalogic.invoice.collaborati.CollaboratiClient;
import com.ixtenor.datalogic.invoice.collaborati.CollaboratiSettings;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.util.BSICryptRC4SHA1;
import com.mitratech.collaborati.rest.client.v1.client.CollaboratiClientClient;
import com.mitratech.collaborati.rest.client.v1.model.ClientVendor;
import com.mitratech.collaborati.rest.client.v1.model.ContactEmail;
import com.mitratech.collaborati.rest.client.v1.model.Invoice;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CollaboratiUtil
{
  /**
   * Built once by initCollaboratiClient; while it is null, connect and getClient will try to build
   * it again.
   */
  private CollaboratiClientClient client;
  private CollaboratiSettings eBillingSettings;
  private boolean connected;
  /**
   * Null until the settings are first loaded; once set, geteBillingSettings no longer reloads even
   * when the settings were not kept.
   */
  private Boolean collaboratiInstalled;
  private Boolean collaboratiActivated;

  public CollaboratiUtil() throws RuleConfigurationError
  {
    connect();
  }

  public Invoice getCollaboratiInvoice(String cbInvoiceId) throws RuleError
  {
    Invoice retValue = null;
    Log.beginLibTrace();
    try
    {
      // Both the id check and the connection check run before the client is touched, so a missing
      // id or an unconnected instance fails before any remote call.
      Util.check(cbInvoiceId, "Collaborati Invoice Id");
      checkConnected();
      retValue = getClient().getInvoice(cbInvoiceId);
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  public ClientVendor getCollaboratiVendor(String cbVendorId) throws RuleError
  {
    ClientVendor retValue = null;
    Log.beginLibTrace();
    try
    {
      Util.check(cbVendorId, "Collaborati Vendor Id");
      checkConnected();
      retValue = getClient().getVendor(cbVendorId);
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  public Set<String> getVendorEmails(String cbVendorId) throws RuleError
  {
    Set<String> retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    Log.beginLibTrace();
    try
    {
      Util.check(cbVendorId, "Collaborati Vendor Id");
      ClientVendor vendor = getCollaboratiVendor(cbVendorId);
      if (vendor != null)
      {
        List<ContactEmail> emails = vendor.getContact().getEmailList();
        if (!Util.isEmpty(emails))
        {
          for (ContactEmail email : emails)
          {
            retValue.add(email.getEmail());
          }
        }
        else
        {
          Log.debug("No emails found for vendor: " + cbVendorId);
        }
      }
      else
      {
        Log.debug("No Collaborati vendor found for id: \"" + cbVendorId + "\"");
      }
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  public String getBaseURL()
  {
    return geteBillingSettings() != null ? geteBillingSettings().getCollaboratiWebServiceAddress() : null;
  }

  public String getUserName()
  {
    return geteBillingSettings() != null ? geteBillingSettings().getCollaboratiClientUser() : null;
  }

  public String getPassword() throws Exception
  {
    String retValue = null;
    if (geteBillingSettings() != null)
    {
      String pswdEncrypt = geteBillingSettings().getCollaboratiClientPassword();
      // The stored password is kept encrypted and is decrypted here with BSICryptRC4SHA1 using a
      // fixed key and the "MD5" argument; the result is null when the settings are unavailable.
      retValue = BSICryptRC4SHA1.DecryptString(pswdEncrypt, "PASSWORD_DECRYPTION_KEY_PLACEHOLDER", "MD5");
    }
    return retValue;
  }

  public String getAttachmentLocation()
  {
    return geteBillingSettings() != null ? geteBillingSettings().getCollaboratiAttachmentsLocation() : null;
  }

  public String getAllowAttachment()
  {
    return geteBillingSettings() != null ? geteBillingSettings().getCollaboratiAllowAttachments() : null;
  }

  /**
   * Returns null when the settings are unavailable, 0 when the stored value is blank, and
   * otherwise the converted text; a RuleError from Convert.toInteger reaches the caller.
   */
  public Integer getMatterPlayerGracePeriodDays() throws RuleError
  {
    Integer retValue = null;
    if (geteBillingSettings() != null)
    {
      String value = geteBillingSettings().getCollaboratiMatterPlayerGracePeriod();
      if (!Util.isEmpty(value))
      {
        retValue = Convert.toInteger(value);
      }
      else
      {
        retValue = 0;
      }
    }
    return retValue;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public Boolean isCollaboratiInstalled()
  {
    return collaboratiInstalled;
  }

  public Boolean isCollaboratiActivated()
  {
    return collaboratiActivated;
  }

  protected CollaboratiSettings geteBillingSettings()
  {
    // Loads only on the first call, because afterwards both flags are non-null and the condition
    // is false. Settings are kept only when installed and activated are both true; for example,
    // installed true and activated false caches null, so every getter built on this method returns
    // null from then on.
    if (eBillingSettings == null && isCollaboratiInstalled() == null && isCollaboratiActivated() == null)
    {
      CollaboratiSettings settings = new CollaboratiSettings();
      settings.loadSettings(Util.getUserData(), CollaboratiSettings.DONT_CHECK_SETTINGS);
      boolean installed = Convert.toBoolean(settings.getCollaboratiInstalled());
      setCollaboratiInstalled(installed);
      boolean activated = Convert.toBoolean(settings.getCollaboratiActivated());
      setCollaboratiActivated(activated);
      if (installed && activated)
      {
        seteBillingSettings(settings);
      }
    }
    return eBillingSettings;
  }

  protected void seteBillingSettings(CollaboratiSettings eBillingSettings)
  {
    this.eBillingSettings = eBillingSettings;
  }

  protected void setConnected(boolean connected)
  {
    this.connected = connected;
  }

  protected void setCollaboratiInstalled(Boolean collaboratiInstalled)
  {
    this.collaboratiInstalled = collaboratiInstalled;
  }

  protected void setCollaboratiActivated(Boolean collaboratiActivated)
  {
    this.collaboratiActivated = collaboratiActivated;
  }

  /**
   * Does nothing once a client exists. Any exception from building the client, including a failed
   * reflective invocation, is wrapped in RuleConfigurationError, and connected is then not set.
   */
  protected void connect() throws RuleConfigurationError
  {
    Log.beginLibTrace();
    try
    {
      if (client == null)
      {
        UserData userData = Util.getUserData();
        initCollaboratiClient(userData);
        setConnected(true);
      }
    }
    catch (Exception e)
    {
      throw new RuleConfigurationError(e);
    }
    finally
    {
      Log.endLibTrace();
    }
  }

  protected void initCollaboratiClient(UserData userData) throws Exception
  {
    Log.beginLibTrace();
    try
    {
      Log.debug("Initializing Collaborati Client...");
      CollaboratiClient cc = new CollaboratiClient();
      CollaboratiClientClient collabClient = null;

      Method newClient = null;
      // Try to get the new style newClient method
      try
      {
        Log.debug("Looking for \"new style\" newClient method...");
        // The two-argument signature is preferred; the one-argument signature is tried only if
        // this lookup throws NoSuchMethodException.
        newClient = CollaboratiClient.class.getMethod("newClient", CollaboratiSettings.class, UserData.class);
        Log.debug("\"New style\" newClient method found");
        collabClient = (CollaboratiClientClient) newClient.invoke(cc, geteBillingSettings(), userData);
      }
      catch (NoSuchMethodException e)
      {
        // DO NOTHING not found
      }

      // If the new style not found, get the old style
      try
      {
        // Testing newClient rather than collabClient means that if the new-style method exists but
        // returns null, the old style is not tried and the null check below throws.
        if (newClient == null)
        {
          Log.debug("Looking for \"old style\" newClient method...");
          newClient = CollaboratiClient.class.getMethod("newClient", CollaboratiSettings.class);
          Log.debug("\"Old style\" newClient method found");
          collabClient = (CollaboratiClientClient) newClient.invoke(cc, geteBillingSettings());
        }
      }
      catch (NoSuchMethodException e)
      {
        // DO NOTHING not found
      }
      // Also reached with null when neither signature exists.
      if (collabClient == null)
      {
        throw new RuleConfigurationError("Unable to initialize Collaborati Client. No compatible version found.");
      }
      setClient(collabClient);
      Log.debug("Collaborati Client initialized successfully...");
    }
    finally
    {
      Log.endLibTrace();
    }
  }

  protected void checkConnected() throws RuleError
  {
    if (!this.isConnected())
    {
      throw new RuleError("Not connected to Collaborati");
    }
  }

  /**
   * Connects lazily when there is no client yet; a failed connect surfaces as
   * RuleConfigurationError.
   */
  protected CollaboratiClientClient getClient() throws RuleConfigurationError
  {
    if (client == null)
    {
      connect();
    }
    return client;
  }

  protected void setClient(CollaboratiClientClient value)
  {
    client = value;
  }
}
