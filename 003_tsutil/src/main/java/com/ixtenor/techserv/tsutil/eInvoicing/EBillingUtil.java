package com.ixtenor.techserv.tsutil.eInvoicing;

import com.bridgeway.SimpleStringWrapper;
import com.ixtenor.dataclasses.invoice.CostManagementEmail;
import com.ixtenor.datalogic.peopleentity.BillingInfoView;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads a vendor's eBilling settings for the one eBilling type fixed at construction.
 */
public class EBillingUtil
{
	private EBillingType eBillingType;

	public EBillingUtil( EBillingType type ) throws RuleError
	{
		// Rejects a null type here, so the instance type is always set.
		Util.check( type, "EBillingType must be set" );
		this.eBillingType = type;
	}

	/**
	 * Checks if the eBilling system of this util's type is installed in the current client database.
	 * @return True when the eBilling system of this util's type is installed. 
	 * @throws RuleError 
	 */
	public boolean isEBillingSystemInstalled() throws RuleError
	{
		return isEBillingSystemInstalled( this.getEBillingType() );
	}

	/**
	 * Get the stored eBilling information for a vendor.
	 * For a non-installed eBilling system, or on an error, you will get null returned.
	 * @param vendorId
	 * @return EBillingInfo, or null when eBilling is not installed or the lookup failed.
	 */
	public EBillingInfo getEBillingInfoForVendor( Integer vendorId )
	{
		EBillingInfo retValue = null;
		Log.beginLibTrace();
		try
		{
			// Any exception in this block, including a failed check, is logged and leaves a null
			// result.
			Util.check( vendorId, "Vendor Id" );
			EBillingType type = this.getEBillingType();
			if ( isEBillingSystemInstalled( type ) )
			{
				// The BillingInfoView holds the billing settings and notification lists of the vendor.
				BillingInfoView view = (BillingInfoView)Util.getLogicCreator().initLogicClass( BillingInfoView.class, true );
				view.executeById( vendorId.toString() );
				// Each type reads its own keys from the same view; see the create methods.
				if ( type == EBillingType.COLLABORATI )
				{
					retValue = this.createCollaboratiEBillingInfo( vendorId, view );
				}
				else if ( type == EBillingType.CORRIDOR )
				{
					retValue = this.createCorridorEBillingInfo( vendorId, view );
				}
				else if ( type == EBillingType.EMAIL )
				{
					retValue = this.createEmailEBillingInfo( vendorId, view );
				}
			}
			else
			{
				Log.debug( "EBilling system is not installed: " + this.getEBillingType() );
			}
		}
		catch ( Exception e )
		{
			Log.exception( e );
		}
		finally
		{
			Log.endLibTrace( retValue );
		}
		return retValue;
	}

	public EBillingType getEBillingType()
	{
		return eBillingType;
	}

	/** 
	 * Returns the supported eBilling system that is installed in the current client database.
	 * If more than one eBilling system is found, Collaborati takes precedence over Corridor,
	 * and Corridor over E-Billing.  
	 * @return one of the known EBillingTypes or null if the system could not be determined. 
	 */
	public static EBillingType getEBillingSystemInstalled()
	{
		EBillingType retValue = null;
		Log.beginLibTrace();
		try
		{
			// Returns null when none of the three settings converts to true.
			if ( Convert.toBoolean( Util.getSuiteSystemSetting( "CLBRT_INSTALLED" ) ) )
			{
				retValue = EBillingType.COLLABORATI;
			}
			else if ( Convert.toBoolean( Util.getSuiteSystemSetting( "CORRIDOR INSTALLED" ) ) )
			{
				retValue = EBillingType.CORRIDOR;
			}
			else if ( Convert.toBoolean( Util.getSuiteSystemSetting( "E-BILLING INSTALLED" ) ) )
			{
				retValue = EBillingType.EMAIL;
			}
			Log.debug( "Detected eBilling system: " + retValue );
		}
		finally
		{
			Log.endLibTrace( retValue );
		}
		return retValue;
	}

	/**
	 * @param type - the eBillingType
	 * @return true when the specified eBillingType is installed in the current client database, false otherwise.
	 */
	public static boolean isEBillingSystemInstalled( EBillingType type ) throws RuleError
	{
		boolean retValue = false;
		Log.beginLibTrace();
		try
		{
			// A null type throws NullPointerException from the switch, not the RuleError below.
			switch ( type )
			{
				case EMAIL:
					// These setting names must match the ones in getEBillingSystemInstalled.
					retValue = Convert.toBoolean( Util.getSuiteSystemSetting( "E-BILLING INSTALLED" ) );
					break;
				case CORRIDOR:
					retValue = Convert.toBoolean( Util.getSuiteSystemSetting( "CORRIDOR INSTALLED" ) );
					break;
				case COLLABORATI:
					retValue = Convert.toBoolean( Util.getSuiteSystemSetting( "CLBRT_INSTALLED" ) );
					break;
				default:
					throw new RuleError( "Unsupported EBillingType: " + type );
			}
			Log.debug( type + " is installed: " + retValue );
		}
		finally
		{
			Log.endLibTrace( retValue );
		}
		return retValue;
	}

	/// begin protected methods

	protected EBillingInfo createCollaboratiEBillingInfo( Integer vendorId, BillingInfoView view )
	{
		EBillingInfo retValue = new EBillingInfo( vendorId );
		Log.beginLibTrace();
		try
		{
			// Collaborati uses the email activated flag and CMID with the corridor notify list
			retValue.seteBillingActive( this.getBoolean( view, "EMAIL_ACTIVATED" ) );
			retValue.setCostManagementId( this.getInteger( view, "EMAIL_CMID" ) ); 
			// Unlike the Email type, this takes the Corridor notify list.
			retValue.setNotificationEmails( this.toEmailSet( view.corridorNotifyList() ) );
		}
		finally
		{
			Log.endLibTrace( retValue );
		}
		return retValue;
	}

	protected EBillingInfo createCorridorEBillingInfo( Integer vendorId, BillingInfoView view )
	{
		EBillingInfo retValue = new EBillingInfo( vendorId );
		Log.beginLibTrace();
		try
		{
			retValue.seteBillingActive( this.getBoolean( view, "CORR_ACTIVATED" ) );
			retValue.setCostManagementId( this.getInteger( view, "CORR_CMID" ) );
			retValue.setNotificationEmails( this.toEmailSet( view.corridorNotifyList() ) );
		}
		finally
		{
			Log.endLibTrace( retValue );
		}
		return retValue;
	}

	protected EBillingInfo createEmailEBillingInfo( Integer vendorId, BillingInfoView view )
	{
		EBillingInfo retValue = new EBillingInfo( vendorId );
		Log.beginLibTrace();
		try
		{
			retValue.seteBillingActive( this.getBoolean( view, "EMAIL_ACTIVATED" ) );
			retValue.setCostManagementId( this.getInteger( view, "EMAIL_CMID" ) );
			retValue.setNotificationEmails( this.toEmailSet( view.emailEBillingNotifyList() ) );
		}
		finally
		{
			Log.endLibTrace( retValue );
		}
		return retValue;
	}

	/**
	 * Returns null for a null view or empty key. Otherwise it converts the named custom object,
	 * unwrapping a SimpleStringWrapper to its string first.
	 */
	protected Boolean getBoolean( BillingInfoView view, String key )
	{
		Boolean retValue = null;
		if ( ( view != null ) && !Util.isEmpty( key ) )
		{
			Object value = view.getCustomObjects().get( key );
			// Unwrap to a plain string before converting
			if ( value instanceof SimpleStringWrapper )
			{
				value = ( (SimpleStringWrapper)value ).getStringValue();
			}
			else if ( value != null )
			{
				value = value.toString();
			}
			// A missing key passes null to the conversion.
			retValue = Convert.toBoolean( value );
		}
		return retValue;
	}

	protected Integer getInteger( BillingInfoView view, String key )
	{
		Integer retValue = null;
		if ( ( view != null ) && !Util.isEmpty( key ) )
		{
			Object value = view.getCustomObjects().get( key );
			// Unwrap to a plain string before converting
			if ( value instanceof SimpleStringWrapper )
			{
				value = ( (SimpleStringWrapper)value ).getStringValue();
			}
			else if ( value != null )
			{
				value = value.toString();
			}
			// A value that cannot be converted is logged and yields null instead of an exception.
			try
			{
				retValue = Convert.toInteger( value );
			}
			catch ( RuleError e )
			{
				Log.exception( e );
			}
		}

		return retValue;
	}

	/** Always returns a set, empty when there are no emails. */
	protected Set<String> toEmailSet( Collection<CostManagementEmail> cmeList )
	{
		// Case-insensitive: addresses differing only in case are kept once, sorted ignoring case.
		Set<String> retValue = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );
		if ( !Util.isEmpty( cmeList ) )
		{
			for ( CostManagementEmail cme : cmeList )
			{
				retValue.add( cme.getEmail() );
			}
		}
		return retValue;
	}

}
