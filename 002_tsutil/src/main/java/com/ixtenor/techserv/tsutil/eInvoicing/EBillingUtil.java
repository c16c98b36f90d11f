/*
 * Reports which eBilling system (Collaborati, Corridor or plain email) the suite has installed and
 * builds per-vendor EBillingInfo for the system type given at construction. Installation is
 * decided by suite system setting flags. For an installed type, the vendor's BillingInfoView is
 * loaded, and its custom objects and notify lists are mapped to an activation flag, a cost
 * management id and a case-insensitive set of notification emails. The static methods need no
 * instance, so they can be used to pick a type first.
 */
package com.ixtenor.techserv.tsutil.eInvoicing;

import com.bridgeway.SimpleStringWrapper;
import com.ixtenor.dataclasses.invoice.CostManagementEmail;
import com.ixtenor.datalogic.peopleentity.BillingInfoView;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class EBillingUtil
{
  private EBillingType eBillingType;

  public EBillingUtil(EBillingType type) throws RuleError
  {
    Util.check(type, "EBillingType must be set");
    this.eBillingType = type;
  }

  public boolean isEBillingSystemInstalled() throws RuleError
  {
    return isEBillingSystemInstalled(getEBillingType());
  }

  /**
   * Any exception, including a failed vendor id check or a failed view load, is logged rather than
   * thrown. A null result can therefore mean the system is not installed, the lookup failed, or
   * the type matched none of the branches.
   */
  public EBillingInfo getEBillingInfoForVendor(Integer vendorId)
  {
    EBillingInfo retValue = null;
    Log.beginLibTrace();
    try
    {
      Util.check(vendorId, "Vendor Id");
      EBillingType type = getEBillingType();
      if (isEBillingSystemInstalled(type))
      {
        BillingInfoView view = (BillingInfoView) Util.getLogicCreator().initLogicClass(BillingInfoView.class, true);
        view.executeById(vendorId.toString());
        if (type == EBillingType.COLLABORATI)
        {
          retValue = createCollaboratiEBillingInfo(vendorId, view);
        }
        else if (type == EBillingType.CORRIDOR)
        {
          retValue = createCorridorEBillingInfo(vendorId, view);
        }
        else if (type == EBillingType.EMAIL)
        {
          retValue = createEmailEBillingInfo(vendorId, view);
        }
      }
      else
      {
        Log.debug("EBilling system is not installed: " + getEBillingType());
      }
    }
    catch (Exception e)
    {
      Log.exception(e);
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  public EBillingType getEBillingType()
  {
    return eBillingType;
  }

  /**
   * The checks run in a fixed order, so when several flags are true Collaborati wins over Corridor
   * and Corridor wins over email; when none is true the result is null.
   */
  public static EBillingType getEBillingSystemInstalled()
  {
    EBillingType retValue = null;
    Log.beginLibTrace();
    try
    {
      if (Convert.toBoolean(Util.getSuiteSystemSetting("CLBRT_INSTALLED")))
      {
        retValue = EBillingType.COLLABORATI;
      }
      else if (Convert.toBoolean(Util.getSuiteSystemSetting("CORRIDOR INSTALLED")))
      {
        retValue = EBillingType.CORRIDOR;
      }
      else if (Convert.toBoolean(Util.getSuiteSystemSetting("E-BILLING INSTALLED")))
      {
        retValue = EBillingType.EMAIL;
      }
      Log.debug("Detected eBilling system: " + retValue);
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  /**
   * A null type makes the switch throw NullPointerException before any setting is read; enum
   * constants without a case fall through to the RuleError branch.
   */
  public static boolean isEBillingSystemInstalled(EBillingType type) throws RuleError
  {
    boolean retValue = false;
    Log.beginLibTrace();
    try
    {
      switch (type)
      {
        case EMAIL:
          retValue = Convert.toBoolean(Util.getSuiteSystemSetting("E-BILLING INSTALLED"));
          break;
        case CORRIDOR:
          retValue = Convert.toBoolean(Util.getSuiteSystemSetting("CORRIDOR INSTALLED"));
          break;
        case COLLABORATI:
          retValue = Convert.toBoolean(Util.getSuiteSystemSetting("CLBRT_INSTALLED"));
          break;
        default:
          throw new RuleError("Unsupported EBillingType: " + type);
      }
      Log.debug(type + " is installed: " + retValue);
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  /**
   * Activation and cost management id come from the vendor's custom objects through getBoolean and
   * getInteger, and the notification set comes from the view's notify list through toEmailSet.
   */
  protected EBillingInfo createCollaboratiEBillingInfo(Integer vendorId, BillingInfoView view)
  {
    EBillingInfo retValue = new EBillingInfo(vendorId);
    Log.beginLibTrace();
    try
    {
      retValue.seteBillingActive(getBoolean(view, "EMAIL_ACTIVATED"));
      retValue.setCostManagementId(getInteger(view, "EMAIL_CMID"));
      retValue.setNotificationEmails(toEmailSet(view.corridorNotifyList()));
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }


  protected EBillingInfo createCorridorEBillingInfo(Integer vendorId, BillingInfoView view)
  {
    EBillingInfo retValue = new EBillingInfo(vendorId);
    Log.beginLibTrace();
    try
    {
      retValue.seteBillingActive(getBoolean(view, "CORR_ACTIVATED"));
      retValue.setCostManagementId(getInteger(view, "CORR_CMID"));
      retValue.setNotificationEmails(toEmailSet(view.corridorNotifyList()));
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  protected EBillingInfo createEmailEBillingInfo(Integer vendorId, BillingInfoView view)
  {
    EBillingInfo retValue = new EBillingInfo(vendorId);
    Log.beginLibTrace();
    try
    {
      retValue.seteBillingActive(getBoolean(view, "EMAIL_ACTIVATED"));
      retValue.setCostManagementId(getInteger(view, "EMAIL_CMID"));
      retValue.setNotificationEmails(toEmailSet(view.emailEBillingNotifyList()));
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  /**
   * A custom value may be a SimpleStringWrapper or another object; either way it is reduced to a
   * string first so Convert.toBoolean sees text, and a missing key passes null on. A null view or
   * an empty key returns null without a lookup.
   */
  protected Boolean getBoolean(BillingInfoView view, String key)
  {
    Boolean retValue = null;
    if (view != null && !Util.isEmpty(key))
    {
      Object value = view.getCustomObjects().get(key);
      if (value instanceof SimpleStringWrapper)
      {
        value = ((SimpleStringWrapper) value).getStringValue();
      }
      else if (value != null)
      {
        value = value.toString();
      }
      retValue = Convert.toBoolean(value);
    }
    return retValue;
  }

  protected Integer getInteger(BillingInfoView view, String key)
  {
    Integer retValue = null;
    if (view != null && !Util.isEmpty(key))
    {
      Object value = view.getCustomObjects().get(key);
      if (value instanceof SimpleStringWrapper)
      {
        value = ((SimpleStringWrapper) value).getStringValue();
      }
      else if (value != null)
      {
        value = value.toString();
      }
      // Conversion errors are logged and swallowed, so one bad custom value leaves the id null
      // instead of failing the whole EBillingInfo.
      try
      {
        retValue = Convert.toInteger(value);
      }
      catch (RuleError e)
      {
        Log.exception(e);
      }
    }
    return retValue;
  }

  /**
   * Addresses that differ only in case are stored once, and when Util.isEmpty reports the
   * collection empty, the result is an empty set, never null.
   */
  protected Set<String> toEmailSet(Collection<CostManagementEmail> cmeList)
  {
    Set<String> retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    if (!Util.isEmpty(cmeList))
    {
      for (CostManagementEmail cme : cmeList)
      {
        retValue.add(cme.getEmail());
      }
    }
    return retValue;
  }
}
