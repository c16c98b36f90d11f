package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

/**
 * A class to help maintain the relationship between Matter Status and Matter Close date:
 * 
 * <ol>
 * <li>Status becomes Closed => Close Date is set to the current system date</li>
 * <li>Status becomes Active => Close Date is set to null</li>
 * <li>Close Date becomes non-null => Status is updated to Closed</li>
 * <li>Close Date becomes null => Status is updated to Active</li>
 * </ol>
 * <h1>Status precedence</h1>
 * The class supports the concept of Matter Status precedence.
 * If the status precedence flag {@link #setStatusHasPrecedence(boolean)} is true,
 * the status rules take precedence over the close date rules.
 * By default, the status rules take precedence over the close date rules.
 * 
 * <h1>Matter Type processing</h1>
 * By default, all Matter Types are processed
 * This can be modified by configuration in two ways:
 * <ul>
 * <li>List one or more Matter Types to be included</li>
 * <li>List one or more Matter Types to be excluded</li>
 * </ul>
 * Note: These settings are mutually exclusive;
 * setting an "inclusion list" to ALL clears any excluded filter 
 * 
 * <h1>Transition enabling</h1>
 * By default, all transitions are NOT processed
 * Every transition type must be separately enabled in order for it to be processed
 */
public class MatterStatusCloseDateSync 
{
	/**
	 * A special token to indicate all matter types or transitions
	 */
	public static final String allToken = "ALL";
	
	/**
	 * A special token to indicate no matter type or transition
	 */
	public static final String noneToken = "NONE";
	
	/**
	 * All four transition flags start false, so no rule fires until one is enabled.
	 */
	private boolean handleCloseDateToNonNullTransition;
	private boolean handleCloseDateToNullTransition;
	private boolean handleStatusToClosedTransition;
	private boolean handleStatusToActiveTransition;
	private boolean handleMatterTypeTransition;

	private Set<String> filteredMatterTypes;
	private boolean isExclusionList;
	private boolean statusHasPrecedence;
	
	/**
	 * Create and configure a MatterStatusCloseDate synchronizer
	 */
	public MatterStatusCloseDateSync()
	{
		// By default -- meaning that no out-of-the-box
		// configuration will be done -- a complete set of matter types
		// will be processed and no transition processing will be done
		setFilteredMatterTypes(Arrays.asList("NONE"), true);
		// Matter-type transitions are on by default, but they only simulate a change. Nothing is
		// saved unless the matching status or close-date rule is also enabled.
		setHandleMatterTypeTransition(true);
		// Precedence is read only when simulating a matter-type transition, to choose whether the
		// old status or the old close date is faked. The four rules always run in the same order.
		setStatusHasPrecedence(true);
	}
	
	/**
	 * Process a Matter instance per the configuration
	 * 
	 * @param oldInstance
	 * 		The old (current) Matter instance
	 * @param newInstance
	 * 		The new (since the change) Matter instance
	 * @param isInsert 
	 * 		True if the change type was an Insert. False if it was an update.
	 * 
	 * @return 
	 * 		True if a Matter was updated, false otherwise
	 * 
	 * @throws Exception
	 */
	public boolean processMatter(Matter oldInstance, Matter newInstance, boolean isInsert)
		throws Exception
	{
		// Rules run in a fixed order, status rules before close-date rules. Each later rule sees
		// newStatus and newCloseDate as the earlier rules left them. Example: Active to Closed
		// with no close date. The Closed rule sets today and saves; the non-null close-date rule
		// then finds the status already Closed and saves nothing. Each rule that changes something
		// saves separately, so one call can write the matter more than once.
		boolean retValue = false;

		Log.beginLibTrace();
		
		try
		{
			// Both instances are required even for an insert, where the old instance's values are
			// ignored.
			Util.check(oldInstance, "Old Matter");
			Util.check(newInstance, "New Matter");

			Integer matterId = newInstance.getMatterNumber_id();
			Util.check(matterId, "Matter Id must be set");
			String newMatterType = newInstance.getMatter_cd();
			Util.check(newMatterType, "Matter Type must be set");
			
			if (Log.logDebug())
			{
				Log.debug("Configuration:");
				Log.debug("Handle Close Date to Null Transitions: " + handleCloseDateToNullTransition());
				Log.debug("Handle Close Date to Non-Null Transitions: " + handleCloseDateToNonNullTransition());
				Log.debug("Handle Status to Active Transitions: " + handleStatusToActiveTransition());
				Log.debug("Handle Status to Closed Transitions: " + handleStatusToClosedTransition());
				Log.debug("Handle Matter Type Transitions: " + handleMatterTypeTransition());
				Log.debug("Precedence: " + (statusHasPrecedence ? "Status" : "Close Date"));
	
				if (!Util.isEmpty(filteredMatterTypes))
				{
					String filterType = (isExclusionList ? "Excluded" : "Included");
					
					Log.debug(filterType + " Matter Types: " + filteredMatterTypes);
				}

				Log.debug("Processing:");
				Log.debug("Db Operation: " + (isInsert ? "Insert" : "Update"));
				Log.debug(" Matter Type: " + newMatterType);
			}

			int matterUpdates = 0;
			
			// Filtering uses the new matter type, and an empty type always passes.
			if (isIncludedMatterType(newMatterType))
			{
				Log.debug("Matter Type is one to be processed: " + newMatterType);
				
				// If the operation is insert, there is no old value
				// An insert value old close date/status is null/empty
				Date oldCloseDate = (isInsert ? null : oldInstance.getCloseDate());
				Date newCloseDate = newInstance.getCloseDate();
				
				// On insert the old status is blank and the old close date is null. So a new
				// Closed or Active status, or a non-null close date, counts as a transition.
				String oldStatus = (isInsert ? "" : oldInstance.getMatterStatus_cd());
				String newStatus = newInstance.getMatterStatus_cd();

				//
				// If a Matter type transition is detected then we simulate a status or close date
				// transition so that the transition rules below are applied
				//
				
				if (handleMatterTypeTransition() && isMatterTypeTransition(oldInstance, newInstance, isInsert))
				{
					if (statusHasPrecedence())
					{
						Log.debug("Matter Type transition: Status change will be simulated");
						
						// Blanking the old status lets whichever status rule matches the new
						// status fire, if that rule is enabled.
						oldStatus = "";
					}
					else
					{
						// simulate an old close date -- toggling it such that there 
						// will be a transition to non-NULL or to NULL
						//
						Log.debug("Matter Type transition: Close Date change will be simulated");
						
						// If the new close date is set, the old one becomes null and the non-null
						// rule applies. If the new close date is null, the old one becomes today
						// and the null rule applies.
						oldCloseDate = (newCloseDate != null ? null : Dates.today());
					}
				}
 
				//
				// Process rules based on Status change which are independent of the Close Date
				if (handleStatusToClosedTransition() && !isClosedStatus(oldStatus) && isClosedStatus(newStatus))
				{
					Log.debug("Handling Status transition to Closed");
					
					// If the old status is not closed and the new status is closed ==> set matter close date to sysdate
					Date today = Dates.today();
					
					// Date.equals compares exact milliseconds, so a close date from today with a
					// different time than Dates.today() is still overwritten.
					if (!today.equals(newCloseDate))
					{
						Log.debug("Setting Matter Close Date to today");
						
						matterUpdates++;

						// Keeping the local value current lets the close-date rules below see
						// today's date. Since the status is already Closed, they make no further
						// save.
						newCloseDate = today;
						
						// Status and close date are always written together, so this save also
						// stores the unchanged new status.
						updateMatter(matterId, newStatus, newCloseDate);
					}
					else
					{
						Log.debug("Matter Close Date is already today's date. No update needed."); 
					}						
				}
				
				if (handleStatusToActiveTransition() && !isActiveStatus(oldStatus) && isActiveStatus(newStatus))
				{
					Log.debug("Handling Status transition to Active");
					
					// If the old status is not active and the new status is active ==> set matter close date to null				
					if (newCloseDate != null)
					{
						Log.debug("Setting Matter Close Date to null");
						
						matterUpdates++;

						// The null close-date rule below then finds the status already Active and
						// saves nothing.
						newCloseDate = null;
						
						updateMatter(matterId, newStatus, newCloseDate);
					}
					else
					{
						Log.debug("Matter Close Date is already null. No update needed."); 
					}
				}

				//
				// Process status rules dependent on the Close Date
				//
				
				if (handleCloseDateToNonNullTransition() && oldCloseDate == null && newCloseDate != null)
				{
					// Uses newCloseDate as possibly rewritten by the status rules above.
					Log.debug("Handling Close Date transition to non-null");

					// If the old close date is null and the new close date is not null ==> set matter status to Closed
					if (!isClosedStatus(newStatus))
					{
						Log.debug("Setting Matter Status to Closed");

						matterUpdates++;
						
						// Stores the text "Closed", from MatterStatus.toString().
						newStatus = MatterStatus.CLOSED.toString();
						
						updateMatter(matterId, newStatus, newCloseDate);
					}
					else
					{
						Log.debug("Matter Status is already Closed. No update needed."); 
					}
				}

				// Also fires when a matter-type transition simulated an old close date of today.
				if (handleCloseDateToNullTransition() && oldCloseDate != null && newCloseDate == null)
				{
					Log.debug("Handling Close Date transition to null");

					// If the old close date is not null and the new close date is null ==> set matter status to Active
					if (!isActiveStatus(newStatus))
					{
						Log.debug("Setting Matter Status to Active");

						matterUpdates++;

						newStatus = MatterStatus.ACTIVE.toString();
						
						updateMatter(matterId, newStatus, newCloseDate);
					}
					else
					{
						Log.debug("Matter Status is already Active. No update needed."); 
					}
				}
			}
			else
			{
				Log.debug("Matter Type is not one to be processed: " + newMatterType);
			}
			
			if (matterUpdates > 0)
			{
				Log.debug("Matter updated (" + matterUpdates + " time(s))");
				
				retValue = true;
			}
			else
			{
				Log.debug("Matter not updated");

				retValue = false;
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}

		return retValue;
	}


	/**
	 * Load a list of one or more Matter Types that will be
	 * excluded from processing for all other operations.
	 * By default all matter types are processed.
	 * Otherwise, this method allows you to control which matter types
	 * The rules engine will skip
	 * 
	 * @param excludedTypes
	 * 		One of:
	 * 			<ul>
	 * 			<li>An empty/null list or a list consisting of just "NONE" means all values are to be processed</li>
	 * 			<li>A single String|seperated String list of valid matter types</li>
	 * 			<li>A single String with a valid type</li>
	 * 			<li>A single Collection with valid types</li>
	 * 			</ul>
	 * @throws RuleConfigurationError
	 * 		Thrown if the list consists of just the token "ALL" because all matter types 
	 * 		can be processed by NOT specifying an includeMatterTypes method call.
	 */
	public void setExcludedMatterTypes(Object excludedTypes)
		throws RuleConfigurationError
	{
		// The set is case-insensitive, so "abc|ABC" yields one entry. Entries are not trimmed, so
		// "A | B" yields "A " and " B". Null or any other argument type leaves the set empty,
		// which means nothing is excluded.
		Set<String> matterTypes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		if (excludedTypes instanceof String)
		{
			// The pipe is escaped because split takes a regular expression, where a bare | means
			// alternation.
			String[] values = ((String)excludedTypes).split("\\|");
			
			matterTypes.addAll(Arrays.asList(values));
		}
		else if (excludedTypes instanceof String[])
		{
			matterTypes.addAll(Arrays.asList((String[]) excludedTypes));
		}
		else if (excludedTypes instanceof Collection<?>)
		{
			// Elements must be Strings, since the case-insensitive comparator throws
			// ClassCastException on anything else.
			matterTypes.addAll((Collection<String>) excludedTypes);
		}
		
		// ALL and NONE are special only as the sole entry. In "ALL|X" they are ordinary type
		// names.
		if (!Util.isEmpty(matterTypes) && matterTypes.size() == 1)
		{
			String type = matterTypes.iterator().next();
			
			if (type.equalsIgnoreCase(allToken))
			{
				throw new RuleConfigurationError("Excluded Matter Types list may not be \"" + allToken + "\"");
			}
			else if (type.equalsIgnoreCase(noneToken))
			{
				// Make all matter types active for processing because there are no exclusions
				matterTypes = Collections.emptySet();
			}
		}
		
		// An empty exclusion list means every matter type is processed. This replaces any earlier
		// inclusion or exclusion list.
		setFilteredMatterTypes(matterTypes, true);
	}


	/**
	 * Load a list of one or more Matter Types that will be
	 * processed for all other operations.
	 * By default all matter types are processed.
	 * Otherwise, this method allows you to control which matter types
	 * The rules engine will process
	 * 
	 * @param includedTypes
	 * 		One of:
	 * 			<ul>
	 * 			<li>A token list with the token "ALL"</li>
	 * 			<li>A single String|seperated String list of valid matter types</li>
	 * 			<li>A single String with a valid type</li>
	 * 			<li>A single Collection with valid types</li>
	 * 			</ul>
	 * @throws RuleConfigurationError
	 * 		Thrown if there is an empty list or the token "NONE" because there's
	 *		no use to specify the list of matter types which will be processed. 
	 */
	public void setIncludedMatterTypes(Object includedTypes)
		throws RuleConfigurationError
	{
		Set<String> matterTypes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		if (includedTypes instanceof String)
		{
			String[] values = ((String)includedTypes).split("\\|");
			
			matterTypes.addAll(Arrays.asList(values));
		}
		else if (includedTypes instanceof String[])
		{
			matterTypes.addAll(Arrays.asList((String[]) includedTypes));
		}
		else if (includedTypes instanceof Collection<?>)
		{
			matterTypes.addAll((Collection<String>) includedTypes);
		}
		
		// Null and unsupported argument types also land here, since they add nothing to the set.
		if (Util.isEmpty(matterTypes))
		{
			throw new RuleConfigurationError("Included Matter Types list may not be empty");
		}
		else if (matterTypes.size() == 1)
		{
			String type = matterTypes.iterator().next();
			
			if (type.equalsIgnoreCase(allToken))
			{
				// ALL becomes an empty exclusion list, which replaces any earlier filter.
				setExcludedMatterTypes(null);

				return;
			}
			else if (type.equalsIgnoreCase(noneToken))
			{
				throw new RuleConfigurationError("Included Matter Types list may not be \"" + noneToken + "\"");
			}
		}
		
		setFilteredMatterTypes(matterTypes, false);
	}


	/**
	 * Determine if the named Matter Type is one that will be included (processed)
	 * 
	 * @param matterType
	 * 		The Matter Type; an empty type is always included
	 * @return
	 * 		True if the matter type is to be processed, false if it is to be ignored
	 */
	public boolean isIncludedMatterType(String matterType)
	{
		boolean retValue = true;
		
		Log.beginLibTrace();
		
		try
		{
			// An empty type skips the filter and is always included.
			if (!Util.isEmpty(matterType))
			{
				if (isExclusionList)
				{
					if (Util.containsIgnoreCase(getFilteredMatterTypes(), matterType))
					{
						retValue = false;
					}
					else
					{
						retValue = true;
					}
				}
				else
				{
					if (Util.containsIgnoreCase(getFilteredMatterTypes(), matterType))
					{
						retValue = true;
					}
					else
					{
						retValue = false;
					}
				}
			}
		}		
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	/**
	 * Set to handle all transitions
	 */
	public void setHandleAllTransitions()
	{
		// Leaves the matter-type transition flag unchanged.
		setHandleCloseDateToNonNullTransition(true);
		setHandleCloseDateToNullTransition(true);
		setHandleStatusToClosedTransition(true);
		setHandleStatusToActiveTransition(true);
	}

	/**
	 * @return the handleCloseDateToNonNullTransition
	 */
	public boolean handleCloseDateToNonNullTransition()
	{
		return handleCloseDateToNonNullTransition;
	}

	/**
	 * @param handleCloseDateToNonNullTransition the handleCloseDateToNonNullTransition to set
	 */
	public void setHandleCloseDateToNonNullTransition(boolean handleCloseDateToNonNullTransition)
	{
		this.handleCloseDateToNonNullTransition = handleCloseDateToNonNullTransition;
	}

	/**
	 * @return the handleCloseDateToNullTransition
	 */
	public boolean handleCloseDateToNullTransition()
	{
		return handleCloseDateToNullTransition;
	}

	/**
	 * @param handleCloseDateToNullTransition the handleCloseDateToNullTransition to set
	 */
	public void setHandleCloseDateToNullTransition(boolean handleCloseDateToNullTransition)
	{
		this.handleCloseDateToNullTransition = handleCloseDateToNullTransition;
	}

	/**
	 * @return the handleStatusToClosedTransition
	 */
	public boolean handleStatusToClosedTransition()
	{
		return handleStatusToClosedTransition;
	}

	/**
	 * @param handleStatusToClosedTransition the handleStatusToClosedTransition to set
	 */
	public void setHandleStatusToClosedTransition(boolean handleStatusToClosedTransition)
	{
		this.handleStatusToClosedTransition = handleStatusToClosedTransition;
	}

	/**
	 * @return the handleStatusToActiveTransition
	 */
	public boolean handleStatusToActiveTransition()
	{
		return handleStatusToActiveTransition;
	}

	/**
	 * @param handleStatusToActiveTransition the handleStatusToActiveTransition to set
	 */
	public void setHandleStatusToActiveTransition(boolean handleStatusToActiveTransition)
	{
		this.handleStatusToActiveTransition = handleStatusToActiveTransition;
	}

	/**
	 * @return the handleMatterTypeTransition
	 */
	public boolean handleMatterTypeTransition()
	{
		return handleMatterTypeTransition;
	}

	/**
	 * @param handleMatterTypeTransition the handleMatterTypeTransition to set
	 */
	public void setHandleMatterTypeTransition(boolean handleMatterTypeTransition)
	{
		this.handleMatterTypeTransition = handleMatterTypeTransition;
	}

	/**
	 * @return the statusHasPrecedence
	 */
	public boolean statusHasPrecedence()
	{
		return statusHasPrecedence;
	}

	/**
	 * @param statusHasPrecedence the statusHasPrecedence to set
	 */
	public void setStatusHasPrecedence(boolean statusHasPrecedence)
	{
		this.statusHasPrecedence = statusHasPrecedence;
	}

	/**
	 * @return the filteredMatterTypes
	 */
	protected Set<String> getFilteredMatterTypes()
	{
		return filteredMatterTypes;
	}

	/**
	 * Set the filtered (excluded or included) Matter Types
	 * 
	 * @param types
	 * 		The Matter Types to filter on
	 * @param isExclusionList
	 * 		True to have the list interpreted as an exclusion list
	 * 		False to have it interpreted as an inclusion list
	 */
	protected void setFilteredMatterTypes(Collection<String> types, boolean isExclusionList)
	{
		// Copies into a new case-insensitive set, so later changes to the caller's collection have
		// no effect. The previous list is discarded.
		this.isExclusionList = isExclusionList;
		filteredMatterTypes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		filteredMatterTypes.addAll(types);
	}
	
	/**
	 * Each call is a separate save of both status and close date, with last-change values tagged
	 * by the rule tag.
	 */
	protected void updateMatter(Integer matterId, String newStatus, Date newCloseDate)
		throws Exception
	{
		Log.beginLibTrace();
		
		try
		{
			@SuppressWarnings("unchecked")
			Class dataClass = Matter.class; 

			// save the Matter Status and Close Date changes back to the database
			Hashtable params = DbBase.createInputParameters();

			DbBase.putParam(dataClass, params, "idValue", matterId);
			DbBase.putLastChangeValues(dataClass, params, Util.getRuleTag());
			
			DbBase.putParam(dataClass, params, "matterStatus_CD", newStatus);
			DbBase.putParamNull(dataClass, params, "closeDate", newCloseDate);

			DbBase.saveDataObject(dataClass, matterId, params);
		}
		finally
		{
			Log.endLibTrace();
		}
	}
	
	protected boolean isClosedStatus(String matterStatus)
	{
		// A null status counts as blank, so it is neither Closed nor Active.
		return Util.trimToEmpty(matterStatus).equalsIgnoreCase(MatterStatus.CLOSED.toString());
	}

	protected boolean isActiveStatus(String matterStatus)
	{
		return Util.trimToEmpty(matterStatus).equalsIgnoreCase(MatterStatus.ACTIVE.toString());
	}

	private boolean isMatterTypeTransition(Matter oldInstance, Matter newInstance, boolean isInsert)
	{
		boolean retValue = false;
		
		Log.beginLibTrace();
		
		try
		{
			// An insert has no old type, so it is never a type transition.
			if (isInsert)
			{
				return false;
			}
			
			// Only a change from an excluded old type counts. processMatter has already checked
			// that the new type is included.
			String oldMatterType = oldInstance.getMatter_cd();

			// A Matter Type transition is expected to be one in which the
			// old value was on exclusion list and the new value is not
			// Only in that case do we expect to process the status transitions 
			// without having a status change which would instigate it
			
			if (isIncludedMatterType(oldMatterType))
			{
				return false;
			}
			
			Date oldCloseDate = oldInstance.getCloseDate();
			Date newCloseDate = newInstance.getCloseDate();
			String oldStatus = oldInstance.getMatterStatus_cd();
			String newStatus = newInstance.getMatterStatus_cd();

			if (!(oldStatus == null ? "" : oldStatus).equalsIgnoreCase(newStatus == null ? "" : newStatus))
			{
				// There has been a Status change ==> this is a normal change
				return false;
			}
			
			// Only null-ness matters here: one non-null date replaced by another counts as
			// unchanged.
			boolean closeDateUnchanged = 
				(oldCloseDate == null && newCloseDate == null) || 
				(oldCloseDate != null && newCloseDate != null);
			
			if (!closeDateUnchanged)
			{
				// There has been a Close Date change ==> this is a normal change
				return false;
			}
			
			Log.debug("The Matter Type has transitioned from an excluded type to an an included type.");
			
			retValue = true;
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
}
