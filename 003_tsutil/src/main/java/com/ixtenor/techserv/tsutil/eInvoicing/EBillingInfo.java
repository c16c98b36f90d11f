package com.ixtenor.techserv.tsutil.eInvoicing;

import java.util.Set;

/**
 * A vendor's eBilling state as read by EBillingUtil: active flag, cost management id and
 * notification emails. The id and emails may be null if they were never set.
 */
public class EBillingInfo
{
	private Integer vendorId;
	private boolean eBillingActive;
	private Integer costManagementId;
	private Set<String> notificationEmails;

	public EBillingInfo( Integer vendorId )
	{
		this.setVendorId( vendorId );
	}

	public Integer getVendorId()
	{
		return vendorId;
	}

	/** Called from the constructor. */
	public void setVendorId( Integer vendorId )
	{
		this.vendorId = vendorId;
	}

	/**
	 * Primitive, so false until set.
	 */
	public boolean iseBillingActive()
	{
		return eBillingActive;
	}

	public void seteBillingActive( boolean eBillingActive )
	{
		this.eBillingActive = eBillingActive;
	}

	/**
	 * CostManagementId is the costManagementId column value on costManagement, the parent
	 * of an Invoice.
	 * 
	 * @return The CostMangementId for an invoice for the given vendor id 
	 */
	public Integer getCostManagementId()
	{
		return costManagementId;
	}

	public void setCostManagementId( Integer costManagementId )
	{
		this.costManagementId = costManagementId;
	}

	/**
	 * NotificationEmails are the list of emails for a given vendor. 
	 * 
	 * @return A set of notification emails
	 */
	public Set<String> getNotificationEmails()
	{
		return notificationEmails;
	}

	/**
	 * Stores the given set itself, without a copy.
	 */
	public void setNotificationEmails( Set<String> notificationEmails )
	{
		this.notificationEmails = notificationEmails;
	}

	@Override
	public String toString()
	{
		return "EBillingInfo [vendorId=" + vendorId + ", eBillingActive=" + eBillingActive +
			", costManagementId=" + costManagementId + ", notificationEmails=" + notificationEmails + "]";
	}

}
