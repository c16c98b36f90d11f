package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.control.UserData;
import com.ixtenor.customizer.ApplicationViewService;
import com.ixtenor.dataclasses.bsicommon.Tab;
import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.datalogic.ecounsel.eCounselLogicHelper;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.Metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class OnDemandRecord
{

    protected static final String NEW_ITEM_SUFFIX = "-NEW";
    protected static final String OLD_ITEM_SUFFIX = "-OLD";
    private static final Map<String, AtomicLong> instanceIdGenMap =
        new HashMap<String, AtomicLong>();
    protected static final Serializable NULL_OBJECT = "NULL PROXY";

    /**
     * This id is unique among live instances of one runtime class name and is part of every value
     * key. It is set once in the no-arg constructor, which every other constructor calls through
     * this().
     */
    private final long instanceId;
    
    protected Integer tabId;
    protected Integer moduleId;
    protected Integer rowId;
    protected Integer sequence;
    protected Integer parentSequence;
    protected Integer[] recordUfpIdList;
    protected Integer[] requiredUfpIdList;
    protected Map<String, Serializable> valueMap;
    protected Map<Integer, Integer> idMap;
    protected String typeProfile;
    /**
     * Records built through the no-arg constructor use the custom params unless this is changed,
     * as buildInstance and initObject do.
     */
    protected boolean useCustomParamsDataStore = true;
    protected boolean valuesLoadedFromEnvironment;
    protected int oldItemCount;
    protected int newItemCount;
    protected boolean autoSaveAfterSet;
    /**
     * Whole UserField objects are stored by default, so that their ids can be recorded in the id
     * map.
     */
    protected boolean storeUserFieldAsValue = true;

    protected OnDemandRecord()
    {
        instanceId = assignInstanceId();
    }

    public OnDemandRecord(
        Integer[] ufpIdList,
        Integer sequence,
        Integer parentSequence,
        Integer tabId,
        Integer moduleId,
        boolean useCustomParamsDataStore)
    throws Exception
    {
        this();
        initObject(ufpIdList, sequence, parentSequence, tabId, moduleId,
            useCustomParamsDataStore);
    }

    /**
     * <p>Sets the old value for the userfield having userfield profile id 
     * <strong>ufpId</strong> to <strong>value</strong>. The value returned by this
     * method is the userfield value that was previously set, and the value
     * will be <strong>null</strong> if there was no previously set value.</p>
     * 
     * @param ufpId The userfield profile id that corresponds to the data element
     * to set
     * @param value The value to set
     * @return The previously set user field value, or <strong>null</strong> if no
     * previously set value was set.
     */
    public Serializable setOldValue(Integer ufpId, Serializable value)
    throws RuleError
    {
        Serializable retValue = setValue(ufpId, getOldValueKey(ufpId), value);
        if (retValue == null)
        {
            // The count goes up only when setValue returned null. That happens when the key was
            // absent or held null, so overwriting a non-null old value leaves the count unchanged.
            incOldItemCount();
        }
        return retValue;
    }

    /**
     * <p>Returns an indication whether this On-Demand Record instance has an 
     * old value for data element having user field profile id <strong>ufpId</strong>.</p>
     * 
     * @param ufpId The userfield profile id that corresponds to the data element
     * of interest.
     * @return true if an old value is set for this userfield, false if not
     */
    public boolean hasOldValue(Integer ufpId)
    {
        return hasValue(ufpId, getOldValueKey(ufpId));
    }

    /**
     * <p>Returns an indication whether this On-Demand Record instance has a 
     * new value for data element having user field profile id <strong>ufpId</strong>.</p>
     * 
     * @param ufpId The userfield profile id that corresponds to the data element
     * of interest.
     * @return true if an new value is set for this userfield, false if not
     */
    public boolean hasNewValue(Integer ufpId)
    {
        return hasValue(ufpId, getNewValueKey(ufpId));
    }

    /**
     * <p>Stores a <strong>UserField</strong> object in the internal data store providing 
     * value for the new value for the matching data element.
     * <strong>newItem</strong>. This method will overwrite any value that was already 
     * set for this data element.</p>
     * 
     * @param newItem The userfield to store as the new value for this element
     * @throws Exception 
     */
    public void storeNewUserFieldValue(UserField newItem)
    throws Exception
    {
        storeUserFieldValues(null, newItem);
    }

    /**
     * <p>Stores a <strong>UserField</strong> object in the internal data store providing 
     * value for the old value for the matching data element.
     * <strong>oldItem</strong>. This method will overwrite any value that was already 
     * set for this data element.</p>
     * 
     * @param oldItem The userfield to store as the old value for this element
     * @throws Exception 
     */
    public void storeOldUserFieldValue(UserField oldItem)
    throws Exception
    {
        storeUserFieldValues(oldItem, null);
    }

    /**
     * <p>Stores <strong>UserField</strong> objects in the internal data store providing 
     * values for both old and new values for the matching data element.
     * This method will overwrite any values that were already stored for this data element.
     * If the rule is driven by an insert, <strong>oldItem</strong> is ignored; if it is
     * driven by a delete, <strong>newItem</strong> is ignored.</p>
     * 
     * @param oldItem The old value of the matching data element (or <strong>null</strong> if 
     * the userfield is a new value)
     * @param newItem The new value of the matching data element (or <strong>null</strong> if
     * rule is being driven by the deletion of the corresponding item)
     */
    public void storeOldAndNewUserFieldValues(UserField oldItem, UserField newItem)
    throws Exception
    {
    	// Let's make sure we do the right thing for the item and old item
		if (Util.isInsert())
		{
			oldItem = null;
		}
		else if (Util.isDelete())
		{
			newItem = null;
		}
		
		storeUserFieldValues(oldItem, newItem);
    }

    /**
     * <p>Retrieves previously saved data values from the scripting environment
     * into the local value map. This only applies to objects that use the
     * scripting environment as their data store, and is done only once per object.</p>
     * <p><strong>doRemove</strong> controls whether or not to remove the matching items
     * from the environment at the end.</p>
     * @param doRemove if <strong>true</strong>, items are removed after being retrieved.
     */
    public void loadFromEnvironment(boolean doRemove)
    {
        // Get the value map and clear it
        Log.beginLibTrace(doRemove);
        try
        {
	        if (useCustomParamsDataStore())
	        {
	        	if (!valuesLoadedFromEnvironment())
	        	{
			        // Both maps are cleared first, so the environment copy replaces anything
			        // stored locally. This happens only on the first load, because of the flag
			        // checked above.
			        getValueMap().clear();
			        getIdMap().clear();
			        // Only the required ids are copied. Values for record ids outside the required
			        // list stay in the custom params and cannot be read once the flag is set.
			        for (Integer ufpId : getRequiredUfpIdList())
			        {
			            // Retrieve the new and old values from the environment
			            String newValueKey = getNewValueKey(ufpId);
			            Serializable newValue = getCustomParam(newValueKey);
			            // A key is put only where the environment holds one.
			            if (Util.customParamExists(newValueKey))
			                setMappedValue(newValueKey, newValue);
			            String oldValueKey = getOldValueKey(ufpId);
			            Serializable oldValue = getCustomParam(oldValueKey);
			            if (Util.customParamExists(oldValueKey))
			                setMappedValue(oldValueKey, oldValue);
			            // Old, then new values register ids, as when they were stored.
			            setId(ufpId, oldValue);
			            setId(ufpId, newValue);
		                // Now remove the environment object if needed
		                if (doRemove)
		                {
		                    Log.libTrace("Removing item from Custom Params: " + newValueKey);
		                    Util.removeCustomParam(newValueKey);
		                    Log.libTrace("Removing item from Custom Params: " + oldValueKey);
		                    Util.removeCustomParam(oldValueKey);
		                }
			        }
			        // Set this flag
			        setValuesLoadedFromEnvironment(true);
	        	}
	        }
	        else
	        {
	        	Log.ruleError("Load from environment request for an OnDemandRecord" +
	        			" not using the environment");
	        }
        }
        finally
        {
            Log.endLibTrace();
        }
    }
    
    /**
     * <p>Saves the contents of the object back to the database. Every field of the
     * record that has a new value is written.</p> 
     * @throws Exception 
     */
    public void save()
    throws Exception
    {
        Log.beginLibTrace();
        try
        {
            // Some error checking
            Util.check(getRowId(), "Row Id");
            Util.check(getRecordUfpIdList(), "UfpId List");
            Util.check(getModuleId(), "Module Id");
    
            // First, make sure that all fields are initialized
            initializeMissingNewValues();
        
            // Now, let's save the fields if we have values for them
            for (Integer ufpId : getRecordUfpIdList())
            {
                // save(ufpId) skips ids that are outside getRequiredUfpIdList. When a required
                // subset is set, only those fields are written, even though the loop covers the
                // full record list.
                save(ufpId);
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }

    /**
     * <p>Saves the contents of the userfield value in the instance matching 
     * <strong>ufpId</strong>.</p>
     * @param ufpId UserField Profile Id of the userfield to save
     * @return A userfield object holding the contents of the saved field.
     * @throws Exception 
     */
    public UserField save(Integer ufpId)
    throws Exception
    {
        UserField retValue = null;
        Log.beginLibTrace();
        try
        {
	        if (isIncludedUfpId(ufpId))
	        {
		        // Also, if we don't have a new value return
		        if (hasNewValue(ufpId))
		        {
		            Serializable value = getNewValue(ufpId);
		            // A record without a sequence passes -1 for its first field.
		            Integer seq = (getSequence() != null) ? getSequence() : -1;
		            // Write the new value
		            retValue =
		                DbBase.setUserFieldValue(
		                    getRowId(),
		                    seq,
		                    getParentSequence(),
		                    ufpId,
		                    getModuleId(),
		                    value,
		                    Util.getRuleTag());
		            // If we just created the item, let's set its sequence
		            if (getSequence() == null)
		            {
		                // The returned sequence is kept, so the remaining fields of the same
		                // save() go into that sequence instead of each passing -1.
		                setSequence(retValue.getSequence());
		            }
		            setId(ufpId, retValue);
		        }
		        else
		        {
		            Log.debug("Field " + ufpId + " does not have a \"new\" value " + 
		                    "set and will be ignored.");
		        }
	        }
	        else
	        {
	            Log.debug("Field " + ufpId + 
	                    " is not included in this On-demand record");
	            
	        }
        }
        finally
        {
        	Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Sets the new value for the data element identified by <strong>ufpId</strong> to 
     * <strong>newValue</strong>. If <strong>autoSaveAfterSet()</strong> is <strong>false</strong>,
     * the new userfield value will reside in the local data store. If 
     * <strong>autoSaveAfterSet()</strong> is <strong>true</strong>, this object will be immediately
     * saved to the database.
     * @param ufpId The userfield profile id of the data element whose value 
     * is being set
     * @param newValue The new value for the element
     * @throws Exception
     */
    public void setWithAutoSave(Integer ufpId, Serializable newValue)
    throws Exception
    {
        Log.beginLibTrace();
        try
        {
            // Set the new value
            setNewValue(ufpId, newValue);
            
            // If need be, save this item
            if (autoSaveAfterSet())
            {
                // When auto-save is on, save(ufpId) writes only if the id is in the required list
                // and a new value exists, which setNewValue just ensured.
                save(ufpId);
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }
    
    /**
     * Deletes all of the users fields within this record from the database. 
     */
    public void delete()
    {
        // Only fields with a known userfield id are deleted. Ids come from stored or saved
        // userfields, so fields never stored or saved are skipped.
        for (Integer ufpId : getRecordUfpIdList())
        {
            Integer userFieldId = getId(ufpId);
            if (userFieldId != null)
            {
                // Build a UserField with that id and delete it from the database
                UserField uf = new UserField();
                uf.setUserField_id(userFieldId);
                try
                {
                    DbBase.deleteDataObject(
                        UserField.class,
                        userFieldId,
                        uf,
                        moduleId);
                    // Remove it from the collections
                    removeUserField(ufpId);
                }
                catch (Exception e)
                {
                    Log.exception(e);
                }
            }
        }
    }
    
    /**
     * Removes all references to the UserField having the specified <strong>ufpId</strong>.
     * This method does not actually delete any UserField objects from the database.
     * @param ufpId The ufpId of the UserField to remove
     */
    private void removeUserField(Integer ufpId)
    {
        // A null ufpId is ignored.
        if (ufpId != null)
        {
            getIdMap().remove(ufpId);
            getValueMap().remove(getOldValueKey(ufpId));
            getValueMap().remove(getNewValueKey(ufpId));
        }
    }

    /**
     * @return true if the OnDemandRecord has a value set for all of its required
     * user fields that are visible
     */
    public boolean isComplete()
    throws Exception
    {
        boolean retValue = true;
        
        Log.beginLibTrace();
        try
        {
            String keySuffix;
            // isComplete checks the new keys if any new value was ever set, and the old keys
            // otherwise. A record that holds only old values, such as one built from a delete, is
            // judged on its old values.
            if (getNewItemCount() > 0)
            {
                keySuffix = NEW_ITEM_SUFFIX;
            }
            else
            {
                keySuffix = OLD_ITEM_SUFFIX;
            }
            for (Integer ufpId : getRequiredUfpIdList())
            {
                // See whether the user is allowed to save this field
                // eg. is it currently visible
                if (!isUserFieldVisible(ufpId))
                {
                    Log.libTrace("UserField " + ufpId + " is not visible; " + 
                            "Ignoring...");
                }
                else
                {
                    String itemKey = getKeyForUserField(ufpId, keySuffix);
                    // Does it have a value?
                    boolean found = hasValue(ufpId, itemKey);
                    if (!found)
                    {
                        Log.libTrace("No value found for UserField " + ufpId);
                        retValue = false;
                        break;
                    }
                    else if (Log.libTrace())
                    {
                        Log.libTrace("Value found: " + getValue(ufpId, itemKey));
                    }
                }
            }
            // Now, perform any required cleanup
            // Note that we only load anything from the environment
            // if we are complete
            if (retValue)
            {
                if (autoLoadValuesFromEnvironment())
                {
                    loadFromEnvironment(true);
                }
            }
            if (retValue)
            {
                Log.libTrace("OnDemandRecord is complete");
            }
            else
            {
                Log.libTrace("OnDemandRecord is not complete");
            }
        }
        finally
        {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
    
    public Serializable getOldValue(Integer ufpId)
    {
        return getValue(ufpId, getOldValueKey(ufpId));
    }
    
    public Serializable getNewValue(Integer ufpId)
    {
        return getValue(ufpId, getNewValueKey(ufpId));
    }
    
    public Integer getTabId()
    {
        return tabId;
    }
    
    public void setTabId(Integer value)
    {
        tabId = value;
    }
    
    public Integer getModuleId()
    {
        return moduleId;
    }
    
    public void setModuleId(Integer value)
    {
        moduleId = value;
    }
    
    public Integer getSequence()
    {
        return sequence;
    }
    
    public void setSequence(Integer value)
    {
        sequence = value;
    }
    
    /**
     * <p>Returns the id of the row of data to which the data elements within this 
     * on-demand record instance belong or are to belong.</p>
     * 
     * @return The id of the row of data to which the data elements within this 
     * on-demand record instance belong or are to belong.
     */
    public Integer getRowId()
    {
        return rowId;
    }
    
    /**
     * <p>Sets the id of the row of data to which the data elements within this 
     * on-demand record instance belong or are to belong.</p>
     * 
     * @param rowId The id of the row of data to which the data elements within this 
     * on-demand record instance belong or are to belong.
     */
    public void setRowId(Integer rowId)
    {
        this.rowId = rowId;
    }
    
    /**
     * <p>Returns the list of user field profile identifiers that make up this
     * on-demand record instance. Each instance of this class corresponds to a 
     * single item or data point or element that consists of all of the
     * data values for the user field profiles in the list returned by this method.</p>
     * 
     * @return The list of user field profile identifiers that make up this
     * on-demand record instance.
     */
    public Integer[] getRecordUfpIdList()
    {
        // An empty array is substituted so callers can always iterate. It is cached in the field,
        // so initObject or setRecordUfpIdList must replace it.
        if (recordUfpIdList == null)
        {
            recordUfpIdList = new Integer[0];
        }
        return recordUfpIdList;
    }
    
    /**
     * <p>Returns an indication whether a userfield having the specified
     * <strong>ufpId</strong> is visible to the current user, based on the user
     * permissions and on the type profile of the record.</p>
     * 
     * @param ufpId The user field profile identifier of the item to verify
     * @return true if the userfield is visible, false if it is not.
     */
    public boolean isUserFieldVisible(Integer ufpId)
    throws Exception
    {
        boolean retValue = true;
        Log.beginLibTrace();
        try
        {
            // Some error checking
            Util.check(ufpId, "UserFieldProfile Id");
            // Precondition: the id must belong to the record. The module and tab ids must be set
            // and greater than zero, because both are used to look up the field's metadata.
            Util.check(
                Arrays.asList(getRecordUfpIdList()).contains(ufpId),
                "UserFieldProfileId " + ufpId + " is not one of the fields in the " +
                    "OnDemandRecord.");
            Util.check(getModuleId(), "Module Id");
            Util.check(getModuleId() > 0, "Invalid Module Id");
            Util.check(getTabId(), "Tab Id");
            Util.check(getTabId() > 0, "Invalid Tab Id");
            // Create a new Metadata object
            Metadata md = new Metadata();
            // The metadata is identified by the ufpId written as a string, within the record's
            // tab.
            md.setCodeLabel(ufpId.toString());
            md.setTab_id(getTabId());
            // Inspect the user permissions
            UserData ud = Util.getUserData();
            ApplicationViewService avs = ud.getViewService();
            // User permissions are checked first. A field hidden by them is reported hidden
            // without the rule-based check below.
            avs.customizeMetadataForUser(ud, md);
            if (md.isHidden())
            {
                retValue = false;
            }
            else
            {
                // Now determine whether the field is hidden because of its type
                LogicCreator lc = Util.getLogicCreator();
                // The second pass hides fields based on module and type profile. The type profile
                // is null unless a userfield has been stored or it was set directly.
                avs.customizeMetadataForRule(getModuleId(), getTypeProfile(), lc, md);
                if (md.isHidden())
                {
                    retValue = false;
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
     * <p>Returns the sequence of the parent userfield item for this on-demand
     * record instance.</p>
     * 
     * @return The sequence of the parent userfield item for this on-demand
     * record instance.
     */
    public Integer getParentSequence()
    {
        return parentSequence;
    }
    
    /**
     * <p>Sets the sequence of the parent userfield item for this on-demand
     * record instance.</p>
     * 
     * @param parentSequence The sequence of the parent userfield item for this on-demand
     * record instance.
     */
    public void setParentSequence(Integer parentSequence)
    {
        this.parentSequence = parentSequence;
    }

    /**
     * @return Returns the autoSaveAfterSet.
     */
    public boolean autoSaveAfterSet()
    {
        return autoSaveAfterSet;
    }
    /**
     * <p>Sets the new value for <strong>autoSaveAfterSet</strong> and returns 
     * the previous value.
     * 
     * @param autoSaveAfterSet The new value for <strong>autoSaveAfterSet</strong>.
     * @return The previous value for <strong>autoSaveAfterSet</strong>.
     */
    public boolean setAutoSaveAfterSet(boolean autoSaveAfterSet)
    {
        // The previous value is returned so a caller can restore it after a temporary change.
        boolean retValue = this.autoSaveAfterSet;
        this.autoSaveAfterSet = autoSaveAfterSet;
        return retValue;
    }

    /**
     * <p>Returns the values used as the local working set of data within this
     * on-demand record instance. The values saved in the map returned by this
     * method are mapped by the same string key used to store the item in the
     * scripting environment. The map is used whenever the values are not read
     * from the scripting environment custom params collection.</p> 
     * @return The case-insensitive map of values for this record
     */
    public Map<String, Serializable> getValueMap()
    {
        if (valueMap == null)
        {
            // Keys match regardless of case, and the map keeps them in sorted order.
            valueMap = new TreeMap<String, Serializable>(
                    String.CASE_INSENSITIVE_ORDER);
        }
        return valueMap;
    }

    /**
     * <p>Returns a map that links the user field profile ids of this record
     * to the ids of the UserField entities that hold their values. The map is
     * updated as userfields are stored, saved and removed.</p>
     * @return The map of user field profile ids to userfield ids
     */
    public Map<Integer, Integer> getIdMap()
    {
        if (idMap == null)
        {
            idMap = new HashMap<Integer, Integer>();
        }
        return idMap;
    }
    
    /**
     * This method is exposed so that derived classes that employ
     * multiple constructors and/or subsequent initialization methods can call
     * it when a new instance needed to be initialized.
     *
     */
    public void initObject(
        Integer[] ufpIdList,
        Integer seq,
        Integer parentSeq,
        Integer tabId,
        Integer moduleId,
        boolean useCustomParamsStore)
    throws Exception
    {
        // The list must be non-null and non-empty. Duplicate ids are not rejected.
        Util.check(ufpIdList, "Id List");
        Util.check(ufpIdList.length > 0, "Id List");
        setTabId(tabId);
        setModuleId(moduleId);
        setRecordUfpIdList(ufpIdList);
        setSequence(seq);
        setParentSequence(parentSeq);
        setUseCustomParamsDataStore(useCustomParamsStore);
        // Only map-backed records get their null new values at init. A record using custom params
        // starts with no keys, so isComplete sees only what has actually been stored.
        if (!useCustomParamsDataStore())
        {
            initializeMissingNewValues();
        }
    }
    
    /**
     * @param storeUserFieldAsValue the storeUserFieldAsValue to set
     */
    public void setStoreUserFieldAsValue(boolean storeUserFieldAsValue)
    {
        this.storeUserFieldAsValue = storeUserFieldAsValue;
    }

    
    /////////////////////////////////////////////////////
    // Utility Method Associated with this Class
    /////////////////////////////////////////////////////

    /**
     * <p>Returns a user-friendly descriptive string for the data element identified
     * by <strong>ufpId</strong>.</p>
     * 
     * @param ufpId The user field profile id whose description is to be retrieved
     * @return A user-friendly descriptive string for the data element identified
     * by <strong>ufpId</strong>.
     */
    public static String getDescriptionForUfpId(Integer ufpId)
    {
        String retValue = null;
        retValue = UserFieldProfileUtil.getUserFieldDescription(ufpId);
        return retValue;
    }
    
    /**
     * <p>Creates an returns a new instance of an OnDemandRecord derived type
     * having data constructed from matching userfield items based on the contents
     * of <strong>oldItem</strong> or <strong>newItem</strong> and <strong>ufpIdList</strong>.</p> 
     * @param oldItem The value of the old data
     * @param newItem The value of the new data 
     * @param ufpIdList The list of required user field ids or <strong>null</strong> if the
     * list of ufp ids is the entire list of ufp ids for the on demand record class.
     * @return A new instance of the named OnDemandRecord class type if all of the data is
     * present to construct a new instance, or <strong>null</strong> otherwise.
     * @throws Exception 
     */
    public static <T extends OnDemandRecord> T buildInstance(
        Class<T> clazz,
        UserField oldItem,
        UserField newItem,
        Integer[] ufpIdList,
        boolean useCustomParams) throws Exception
    {
        T retValue = null;
        try
        {
            // Make sure we have non-null new / old values
            if ((oldItem == null) && (newItem == null))
            {
                // Both items are checked before instantiating, so a rejected call uses up no
                // instance id.
                throw new RuleError("Both oldItem and newItem are null");
            }
            // newInstance runs the no-arg constructor, which assigns an id but sets no record
            // list. The subclass must set that list. Otherwise any non-empty required list fails
            // the subset check, and storeUserFieldValues rejects every ufpId.
            retValue = clazz.newInstance();
            // Set whether to use custom params
            retValue.setUseCustomParamsDataStore(useCustomParams);
            // Set the required items
            retValue.setRequiredUfpIdList(ufpIdList);
            // Capture the user field values from the new and old items
            retValue.storeOldAndNewUserFieldValues(oldItem, newItem);
            // An incomplete record is thrown away, and its instance id is given back to the class
            // counter. The caller gets null.
            if (!retValue.isComplete())
            {
                retValue.unassignInstanceId();
                retValue = null;
            }
        }
        catch (InstantiationException e)
        {
            Log.exception(e);
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.exception(e);
            throw e;
        }
    	return retValue;
    }

    /**
     * <p>Returns a collection of on-demand records built from the database using
     * the specified search values.</p>
     * 
     * @param odrClass The class of on-demand records to create from the search
     * @param rowId The id of the row to which the on-demand records should belong
     * @param sequence If non-null, an on-demand record from the specified sequence
     * or <strong>null</strong> if all matching on-demand records should be returned
     * @param parentSequence If non-null, on-demand records from the specified parent 
     * sequence or <strong>null</strong> if all matching sequences should be returned 
     * @param ufpIds The list of userfield profile ids that must make up the on-demand
     * record
     * @param criteria A list of search criteria that specifies which items must be 
     * present to include a matching sequence / on-demand record in the collection
     * of items returned. All matching sequences must match on ALL search criteria
     * in the list.
     * @return A non-<strong>null</strong> but possibly empty collection of on-demand
     * record objects meeting the criteria specified by <strong>sequence</strong>, 
     * <strong>parentSequence</strong>, <strong>ufpIds</strong>, and <strong>criteria</strong>
     * @throws Exception 
     */
    public static <T extends OnDemandRecord> Collection<T> retrieveOnDemandRecords(
        Class<T> odrClass,
        Integer rowId,
        Integer sequence,
        Integer parentSequence,
        Integer[] ufpIds,
        Collection<SearchCriteria> criteria)
    throws Exception
    {
        Collection<T> retValue = new ArrayList<T>();
        Log.beginLibTrace("Row Id: " + rowId + "; UfpIds: " + ufpIds);
        try
        {
            // Check the arguments
            Util.check(rowId, "Row Id");
            Util.check(ufpIds, "UserField Profile Ids");
            // An empty array would leave an empty IN list in the SQL.
            Util.check(ufpIds.length > 0, "UserField Profile Ids - Array is empty");
            Util.check(odrClass, "OnDemand Record Class");
            // Allocate necessary structures
            ArrayList<Object> params = new ArrayList<Object>();
            StringBuilder sb = new StringBuilder();
            // Start the SQL
            sb.append("SELECT :COLNAMES: FROM :TQ:UserField WHERE " + 
                    "(UserFieldProfile_ID IN (:UFPIDS:)) AND (Row_ID = ?)");
            params.add(rowId);
            if (sequence != null)
            {
                sb.append(" AND (Sequence = ?)");
                params.add(sequence);
            }
            if (parentSequence != null)
            {
                sb.append(" AND (ParentSequence = ?)");
                params.add(parentSequence);
            }
            // Now, add the search criteria
            if (!Util.isEmpty(criteria))
            {
                String template = " AND (Sequence IN (SELECT Sequence FROM " +
                        ":TQ:UserField WHERE (UserFieldProfile_ID = ?) AND @CONDITION@ ))";
                for (SearchCriteria condition : criteria)
                {
                    // Each criterion adds one subquery. The template's placeholder is bound to the
                    // criterion's ufpId, and the text from buildClause is placed into the SQL as
                    // it stands.
                    String clause = condition.buildClause();
                    clause = template.replace("@CONDITION@", clause);
                    sb.append(clause);
                    // params stays in the order of the ? marks: rowId, then sequence and
                    // parentSequence if given, then one ufpId per criterion.
                    params.add(condition.getUfpId());
                }
            }
            // Need to sort the UserFields so that we get a consistent
            // creation order for the On Demand Records
            sb.append(" ORDER BY Sequence");
            // Build the select statement
            String sql = sb.toString().replace(":UFPIDS:", Sql.toSqlStringList(ufpIds));
            String[] colNames = new String[] { "*" };
            // Perform the select
            Collection<UserField> ufColl = Sql.select(sql, params.toArray(), colNames,
                    UserField.class);
            // Convert the UserFields to On Demand Records
            retValue = createOnDemandRecordsFromUserFields(odrClass, ufpIds, ufColl);
        }
        finally
        {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * <p>Returns an on-demand record built from the database using
     * the specified search values.</p>
     * 
     * @param odrClass The class of on-demand records to create from the search
     * @param rowId The id of the row to which the on-demand record should belong
     * @param sequence If non-null, on-demand record from the specified sequence
     * is returned
     * @param parentSequence If non-null, the specified a parent sequence match the
     * specified value for retrieved on-demand records
     * @param ufpIds The list of userfield profile ids that must make up the on-demand
     * record
     * @param criteria A list of search criteria that the record must match
     * @return The matching on-demand record or <strong>null</strong> if no matching
     * item was found in the database. An error is thrown to indicate that a single
     * record was requested, but multiple on-demand records were found 
     * @throws Exception
     */
    public static <T extends OnDemandRecord> T retrieveOnDemandRecord(
        Class<T> odrClass,
        Integer rowId,
        Integer sequence,
        Integer parentSequence,
        Integer[] ufpIds,
        Collection<SearchCriteria> criteria)
    throws Exception
    {
        T retValue = null;
        Collection<T> odrList =
            retrieveOnDemandRecords(odrClass, rowId, sequence, parentSequence, ufpIds, 
                criteria);
        if (!Util.isEmpty(odrList))
        {
            // The list is known to be non-empty here, so any size other than one means more than
            // one record matched.
            if (odrList.size() != 1)
            {
                throw new RuleError("Multiple OnDemandRecord objects were found " + 
                        "when only one was expected");
            }
            else
            {
                retValue = odrList.iterator().next();
            }
        }
        return retValue;
    }

    /**
     * <p>Returns a collection of on-demand records built from the database for
     * the specified row.</p>
     * 
     * @param odrClass The class of on-demand records to create
     * @param rowId The id of the row to which the on-demand records should belong
     * @param ufpIds The list of userfield profile ids that must make up the on-demand
     * record
     * @return The on-demand record objects found for the row
     * @throws Exception 
     */
    public static <T extends OnDemandRecord> Collection<T> retrieveOnDemandRecords(
        Class<T> odrClass,
        Integer rowId,
        Integer[] ufpIds)
    throws Exception
    {
        Integer sequence = null;
        Integer parentSequence = null;
        Integer tabId = null;
		int moduleId = -1;
        return DbBase.retrieveOnDemandRecords(
        		odrClass, rowId, sequence, parentSequence, tabId, moduleId, ufpIds);
    }

    /**
     * <p>Returns an on-demand record built from the database using
     * the specified search values.</p>
     * 
     * @param odrClass The class of on-demand records to create from the search
     * @param rowId The id of the row to which the on-demand record should belong
     * @param sequence If non-null, on-demand record from the specified sequence
     * is returned
     * @param parentSequence If non-null, the specified a parent sequence match the
     * specified value for retrieved on-demand records
     * @param ufpIds The list of userfield profile ids that must make up the on-demand
     * record
     * @return The matching on-demand record or <strong>null</strong> if no matching
     * item was found in the database. An error is thrown to indicate that a single
     * record was requested, but multiple on-demand records were found 
     * @throws Exception
     */
    public static <T extends OnDemandRecord> T retrieveOnDemandRecord(
        Class<T> odrClass,
        Integer rowId,
        Integer sequence,
        Integer parentSequence,
        Integer[] ufpIds)
    throws Exception
    {
        T retValue = null;
        Integer tabId = null;
		int moduleId = -1;
        Collection<T> coll = 
            DbBase.retrieveOnDemandRecords(odrClass, rowId, sequence, parentSequence, tabId,
            		moduleId, ufpIds);
        if (!Util.isEmpty(coll))
        {
            // More than one match for these search values throws, and none gives null.
            if (coll.size() > 1)
            {
                throw new RuleError("Multiple OnDemandRecords for the same sequence ??");
            }
            else
            {
                retValue = coll.iterator().next();
            }
        }
        return retValue;
    }

    /**
     * <p>Creates an instance of the named <strong>odrClass</strong>
     * using the user field profiles of the specified <strong>tabId</strong>. If
     * <strong>odrClass</strong> is <strong>null</strong>, the default OnDemandRecord
     * class is used.</p>
     * 
     * @param odrClass The class of on-demand record to create
     * @param tabId The id of the tab to be used as the basis for the on-demand
     * record instance created.
     * @return A non-<strong>null</strong> instance of an on-demand records class
     * based on the specified tab
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    public static <T extends OnDemandRecord> T createOnDemandRecordForTab(
        Class<T> odrClass,
        Integer tabId)
    throws Exception
    {
        T retValue = null;
        Log.beginLibTrace(tabId);
        try
        {
            // Retrieve the tab
            Util.check(tabId, "Tab Id");
            // The tab supplies the module id for the new record.
            Tab tab = TabUtil.retrieveTabById(tabId);
            // Retrieve userfield profile ids for the specified tab
            Integer[] idList = 
                UserFieldProfileUtil.retrieveUserFieldProfileIdsForTab(tabId);
            if (odrClass == null)
            {
                // The unchecked cast lets the base class stand in for T when no class is given.
                odrClass = (Class<T>)OnDemandRecord.class;
            }
            retValue = odrClass.newInstance();
            // Tab-based records always use the value map. Every tab field starts with a null new
            // value, and the sequence stays null until the first save.
            retValue.initObject(idList, null, null, tabId, tab.getModule_id(), false);
        }
        finally
        {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * <p>Creates an instance of the OnDemandRecord class
     * using the user field profiles of the specified <strong>tabId</strong>.</p>
     * 
     * <p>This method is equivalent to calling {@link #createOnDemandRecordForTab(Class, 
     * Integer)} with a <strong>null</strong> object type.</p> 
     * @param tabId The id of the tab to be used as the basis for the record
     * @return A new on-demand record based on the specified tab
     * @throws Exception 
     */
    public static <T extends OnDemandRecord> T createOnDemandRecordForTab(Integer tabId)
    throws Exception
    {
        return createOnDemandRecordForTab(null, tabId);
    }

    /**
     * <p>Creates a collection of on-demand record objects from the collection
     * of <strong>UserField</strong> entities passed in to the method. All 
     * userfields in the collection must have the same tab id as well as the
     * same row id and module id. The grouping
     * of the userfields into their respective on-demand records is determined
     * by the sequence information. For a userfield item on a child tab, the
     * parent sequence is also determined by the userfield.</p>
     * 
     * @param odrClass The type of on-demand record to create
     * @param ufpIds The matching list of userfield field identifiers.
     * @param ufColl A collection of userfield items that are
     * used to populate the on-demand record objects. If <strong>ufColl</strong>
     * is empty or <strong>null</strong>, an empty collection is
     * returned by this method
     * @return A non-<strong>null</strong> collection of on-demand record
     * objects equivalent to the items present in <strong>ufColl</strong>. 
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    public static <T extends OnDemandRecord> Collection<T> createOnDemandRecordsFromUserFields(
        Class<T> odrClass,
        Integer[] ufpIds,
        Collection<UserField> ufColl)
    throws Exception
    {
        Collection<T> retValue = new ArrayList<T>();
        Log.beginLibTrace();
        try
        {
            // Error check
            Util.check(odrClass, "OnDemandRecord class must be specified");
            Util.check(ufpIds, "UserFieldProfile Ids must be specified");
            // A null or empty ufColl returns the empty list created above.
            if (Util.isEmpty(ufColl))
            {
                Log.debug("No userfields to create on-demand records from");
            }
            else
            {
                // Retrieve the userfield profiles from the cache
                // to ensure that they are all in the cache
                UserFieldProfileUtil.retrieveUserFieldProfilesByIds(ufpIds);
                // Create a map to keep our records
                Map<Integer, T> odrRecordMap = new HashMap<Integer, T>();
                // The tab id
                Integer tabId = null;
                Integer rowId = null;
                Integer parentSequence = null;
                Integer moduleId = null;
                // Iterate through the userfields
                for (UserField uf : ufColl)
                {
                    // Determine the sequence
                    Integer seq = uf.getSequence();
                    Util.check(seq, "Sequence is not set");
                    Util.check(uf.getTab_id(), "Tab Id is not set");
                    // The tab, row and module of the first userfield become the reference values.
                    // Each later userfield must match them, or Util.check fails.
                    if (tabId == null)
                    {
                        tabId = uf.getTab_id();
                    }
                    else
                    {
                        Util.check(
                            tabId.equals(uf.getTab_id()), 
                            "All UserFields must be on the same tab.");
                    }
                    Util.check(uf.getRow_id(), "Row Id is not set");
                    if (rowId == null)
                    {
                        rowId = uf.getRow_id();
                    }
                    else
                    {
                        Util.check(
                            rowId.equals(uf.getRow_id()), 
                            "All UserFields must belong to the same row.");
                    }
                    Util.check(uf.getModule_id(), "Module Id is not set");
                    if (moduleId == null)
                    {
                        moduleId = uf.getModule_id();
                    }
                    else
                    {
                        Util.check(
                            moduleId.equals(uf.getModule_id()), 
                            "All UserFields must belong to the same module.");
                    }
                    // Each child-tab userfield supplies its own parent sequence, which is passed to
                    // the record created for its sequence.
                    // Records created before the first child-tab field get a null parent sequence.
                    if (UserFieldProfileUtil.isOnOnDemandChildTab(uf.getUserFieldProfile_id()))
                    {
                        Util.check(uf.getParentSequence(), "ParentSequence is not set");
                        parentSequence = uf.getParentSequence();
                    }
                    // Now, retrieve an on-demand record from the collection.
                    // If not present, create one and add to the collection
                    T odr = odrRecordMap.get(seq);
                    if (odr == null)
                    {
                        odr = odrClass.newInstance();
                        // The row id is set before initObject because initObject does not take a
                        // row id.
                        odr.setRowId(rowId);
                        odr.initObject(
                            ufpIds, 
                            seq, 
                            parentSequence, 
                            tabId, 
                            moduleId, 
                            false);
                        odrRecordMap.put(seq, odr);
                    }
                    odr.storeNewUserFieldValue(uf);
                }
                // All finished with this
                retValue = odrRecordMap.values();
            }
        }
        finally
        {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * <p>Copies the new values of <strong>odr</strong> into userfields of the
     * specified row and returns an on-demand record built from the copies.</p>
     * @param odr The on-demand record to copy
     * @param rowId The row to copy the values to
     * @param sequence The sequence to copy to, or <strong>null</strong> for a new one
     * @param parentSequence The parent sequence of the copy
     * @return The on-demand record for the copied values, or <strong>null</strong>
     */
	public static <T extends OnDemandRecord> T copyOnDemandRecord(
			T odr, 
			Integer rowId,
			Integer sequence, Integer parentSequence) throws Exception
	{
		T retValue = null;
		Log.beginLibTrace();
		try
		{
			// Some error checking
			Util.check(odr, "OnDemand Record");
			Util.check(odr.getModuleId(), "OnDemand Record - Module Id");
			Util.check(rowId, "Row Id");
			// Make sure the required UserField profiles are in the cache
            UserFieldProfileUtil.retrieveUserFieldProfilesByIds(
                    odr.getRequiredUfpIdList());
			// Determine the sequence for the new item
			if (sequence == null)
			{
				sequence = -1;
			}
			Integer moduleId = odr.getModuleId();
			Collection<UserField> ufList = new ArrayList<UserField>();
			// Copy the existing user field values into the new copy
			for (Integer ufpId : odr.getRecordUfpIdList())
			{
				// Retrieve the new value for the odr item
				Object value = odr.getNewValue(ufpId);
				Log.debug("Copying " + UserFieldUtil.getUserFieldName(ufpId) + "...");
				// Set the new value for the user field
				UserField uf = UserFieldUtil.setUserFieldValue(
						rowId, 
						sequence,
						parentSequence,
						ufpId, 
						moduleId,
						value, 
						Util.getRuleTag());
				// Only the first field is written with -1. Its returned sequence is reused for the
				// rest, so every copied field ends up in one sequence and forms a single record.
				if (sequence == -1)
				{
					sequence = uf.getSequence();
				}
				ufList.add(uf);
			}
			// Now that all of the user fields are set onto the new livedata, create a new 
			// OnDemand Record as a representation of the new livedata
			Collection<T> odrList =
				createOnDemandRecordsFromUserFields(
						(Class<T>)odr.getClass(), 
						odr.getRecordUfpIdList(), 
						ufList);
			if (!Util.isEmpty(odrList))
			{
				// All copies share one row and one sequence, so at most one record comes back.
				retValue = odrList.iterator().next();
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
    
	// Protected methods
	protected Serializable setMappedValue(String key, Serializable value)
	{
	    // put returns the previous value or null, which the callers use to decide whether to raise
	    // the item counts.
	    return getValueMap().put(key, value);
	}
	
	protected Serializable getMappedValue(String key)
	{
	    return getValueMap().get(key);
	}

    protected void setId(Integer ufpId, Serializable value)
    {
        if ((ufpId != null) && (value != null) && (value instanceof UserField))
        {
            UserField uf = (UserField)value;
            Integer id = uf.getUserField_id();
            if (id != null)
            {
                getIdMap().put(ufpId, id);
            }
        }
    }

    protected Integer getId(Integer ufpId)
    {
        return getIdMap().get(ufpId);
    }

    protected String getNewValueKey(Integer ufpId)
    {
        return getKeyForUserField(ufpId, NEW_ITEM_SUFFIX);
    }

    protected String getOldValueKey(Integer ufpId)
    {
        return getKeyForUserField(ufpId, OLD_ITEM_SUFFIX);
    }

    protected void setRecordUfpIdList(Integer[] ufpIdList)
    {
        recordUfpIdList = ufpIdList;
    }
    
    protected void setValueMap(Map<String, Serializable> valueMap)
    {
        this.valueMap = valueMap;
    }
    
    protected void setIdMap(Map<Integer, Integer> idMap)
    {
        this.idMap = idMap;
    }
    
    /**
     * <p>Indicates whether calling {@link #isComplete()} on this object will
     * automatically load data from the scripting environment once the record
     * is found to be complete.</p>
     * 
     * @return true if calling {@link #isComplete()} will automatically load
     * value from the environment; false otherwise.
     */
    protected boolean autoLoadValuesFromEnvironment()
    {
        // Subclasses can return false so that isComplete never moves values out of the
        // environment.
        return true;
    }

    /**
     * <p>Sets the new value for the data element identified by <strong>ufpId</strong>
     * and returns the previously set value or <strong>null</strong> if none was set.</p>  
     * @param ufpId The userfield profile id of the data element
     * @param value The new value
     * @return The previously set value
     */
	protected Serializable setNewValue(Integer ufpId, Serializable value) throws Exception
	{
		Serializable retValue = null;
		Log.beginLibTrace();
		try
		{
			retValue = setValue(ufpId, getNewValueKey(ufpId), value);
			if (retValue == null)
			{
				// This uses the same rule as the old count. Each null written by
				// initializeMissingNewValues raises the count, so a map-backed record built
				// through initObject starts with a count equal to its number of distinct ufp ids.
				incNewItemCount();
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
    
    protected void initializeMissingNewValues() throws Exception
    {
        // First, make sure that all fields are initialized
        if (getRecordUfpIdList() != null)
        {
            for (Integer ufpId : getRequiredUfpIdList())
            {
                if (!hasNewValue(ufpId))
                {
                    setNewValue(ufpId, null);
                }
            }
        }
    }
    
    /**
     * <p>Indicates whether or not the new/old <strong>UserField</strong> object 
     * values are stored as actual UF objects or as the typed values for the 
     * UserFields.</p>
     * @return true to store userfield objects; false if only the typed value
     * is to be stored.
     */
    protected boolean storeUserFieldAsValue()
    {
        // A record that uses custom params always stores whole UserField objects, whatever
        // storeUserFieldAsValue is set to.
        if (storeUserFieldAsValue || useCustomParamsDataStore())
        {
            return true;
        }
        return false;
    }
	
    
    protected void storeUserFieldValues(UserField oldItem, UserField newItem)
    throws Exception
    {
        Log.beginLibTrace();
        // The new item takes priority as the source of the record-wide ids when both items are
        // given.
        UserField uf = (newItem != null) ? newItem : oldItem;
        try
        {
            // Get the UserField object describing the userfield on which 
            // the rule is based
            if (uf == null)
            {
                throw new RuleError("Both oldItem and newItem are null");
            }
            Util.check(uf,"UserField");
            Util.check(uf.getUserFieldProfile_id(), "UserField - Profile ID");
            Util.check(uf.getModule_id(), "UserField - Module Id");
            Util.check(uf.getTab_id(), "UserField - Tab Id");
            Util.check(uf.getSequence(), "UserField - Sequence");
            Util.check(uf.getRow_id(), "UserField - Row Id");
            // Note that we have an object to work with
            String desc = uf.getDescription();
            Log.debug("Adding values for " + desc);
            // Set the values
            Integer ufpId = uf.getUserFieldProfile_id();
            if (!isIncludedUfpId(ufpId))
            {
                throw new RuleError("UserFieldProfile " + ufpId + " is not a part of " + 
                    "the On Demand Record definition");
            }
            // Handle the global values
            if (getModuleId() == null)
            {
                setModuleId(uf.getModule_id());
            }
            if (getSequence() == null)
            {
                setSequence(uf.getSequence());
            }
            if (getParentSequence() == null)
            {
                setParentSequence(uf.getParentSequence());
            }
            if (getRowId() == null)
            {
                setRowId(uf.getRow_id());
            }
            if (getTabId() == null)
            {
                setTabId(uf.getTab_id());
            }
            // The type profile is computed once, from the module id set just above.
            // isUserFieldVisible then uses it for rule-based hiding.
            if (getTypeProfile() == null)
            {
                LogicCreator lc = Util.getLogicCreator();
                eCounselLogicHelper lh = new eCounselLogicHelper();
                setTypeProfile(lh.getCustomizationType(getModuleId(), uf.getRow_id(), lc));
            }
            if (oldItem != null)
            {
                // validate throws if the item's module, tab or sequence differs from the record.
                // Row id and parent sequence are not compared.
                validate(oldItem);
                // This stores either the UserField object or its typed value, depending on
                // storeUserFieldAsValue().
                Serializable oldItemValue = getUserFieldValueToStore((UserField)oldItem);
                setOldValue(ufpId, oldItemValue);
                // When typed values are stored instead of UserField objects, setValue's own setId
                // sees no UserField. This call is what records the userfield id in that case.
                setId(ufpId, oldItem);
            }
            if (newItem != null)
            {
                validate(newItem);
                Serializable newItemValue = getUserFieldValueToStore((UserField)newItem);
                setNewValue(ufpId, newItemValue);
                // The new item is handled after the old one, so its userfield id replaces the old
                // item's id in the id map.
                setId(ufpId, newItem);
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }

    protected long getInstanceId()
    {
        return instanceId;
    }
	
    /**
     * <p>Returns the collection of <strong>ufpId</strong> values that must be set
     * on an on-demand record instance in order for the on-demand record to be
     * considered complete. A "complete" on-demand rule based on its required
     * user field profile ids has all of the data specified, whereas an "incomplete"
     * or "partial" record is missing at least one value. If no required list is
     * set, the complete list of the record is returned.</p> 
     * @return The array of user field profile identifiers that are required for this
     * on-demand record.
     */
    protected Integer[] getRequiredUfpIdList()
    {
        // With no required list, every record field is required.
        Integer[] retValue =
            !Util.isEmpty(requiredUfpIdList) ? requiredUfpIdList : getRecordUfpIdList();
        return retValue;
    }
    
    protected void setRequiredUfpIdList(Integer[] idList)
    throws RuleConfigurationError
    {
        if (!Util.isEmpty(idList))
        {
            for (Integer id : idList)
            {
                // Every required id must also be in the record list. A null or empty list is
                // accepted and means the full record list is required.
                if (!Util.contains(getRecordUfpIdList(), id, true))
                {
                    throw new RuleConfigurationError("Required UfpId list must " + 
                        "be a subset of the complete list");      
                }
            }
        }
        requiredUfpIdList = idList;
    }
    
    /**
     * <p>Returns an indication whether the specified user field profile id 
     * <strong>ufpId</strong> is included in this on-demand record instance. 
     * Note that if the userfield is not included in this on-demand record, it is an
     * error for any type of data to be saved to an item matching the ufpId.</p> 
     * @param ufpId The user field profile id to verify whether it is included
     * in this on-demand record.
     * @return true if the specified user field profile id is included in this 
     * on-demand record; false otherwise
     */
    protected boolean isIncludedUfpId(Integer ufpId)
    {
        boolean retValue = false;
        // The check is against the required list, not the record list. hasValue and
        // isUserFieldVisible accept any record id, while getValue and setValue accept only
        // required ids.
        if ((ufpId != null) && 
                Arrays.asList(getRequiredUfpIdList()).contains(ufpId))
        {
            retValue = true;
        }
        return retValue;
    }
    
    /**
     * <p>Returns the type profile for this on-demand record instance. The type
     * profile is the token that identifies the type (e.g. sub type) of the
     * record which is used in controlling the visibility of user fields on 
     * the forms.</p>  
     * @return The name of the customization type for derived on-demand classes.
     */
    protected String getTypeProfile()
    {
        return typeProfile;
    }
    
    protected void setTypeProfile(String typeProfile)
    {
        this.typeProfile = typeProfile;
    }
    
    protected Serializable getValue(Integer ufpId, String key)
    {
        Serializable retValue  = null;
        try
        {
            // Some error checking
            Util.check(ufpId, "UserFieldProfile Id");
            Util.check(
                isIncludedUfpId(ufpId),
                "UserFieldProfileId " + ufpId + " is not one of the fields in the " +
                    "OnDemandRecord.");
            if (getValuesFromDataStore())
            {
                Log.libTrace("Getting value from custom parameter with key: " + key);
                retValue = getCustomParam(key);
            }
            else
            {
                Log.libTrace("Getting value from value map with key: " + key);
                retValue = getMappedValue(key);
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return retValue;
    }
    
    protected boolean getValuesFromDataStore()
    {
        // Reads and writes go to the custom params until loadFromEnvironment has run once. After
        // that they go to the value map, even though useCustomParamsDataStore is still true.
        if (useCustomParamsDataStore() && !valuesLoadedFromEnvironment())
        {
            return true;
        }
        return false;
    }
    
    protected boolean hasValue(Integer ufpId, String key)
    {
        boolean retValue = false;
        try
        {
            // Some error checking
            Util.check(ufpId, "UserFieldProfile Id");
            Util.check(
                Arrays.asList(getRecordUfpIdList()).contains(ufpId),
                "UserFieldProfileId " + ufpId + " is not one of the fields in the " +
                    "OnDemandRecord.");
            if (getValuesFromDataStore())
            {
                retValue = Util.customParamExists(key);
            }
            else
            {
                retValue = getValueMap().containsKey(key);
            }
       }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return retValue;
    }
    
    protected Serializable setValue(Integer ufpId, String key, Serializable value)
    throws RuleError
    {
        Serializable retValue = null;
        Log.beginLibTrace();
        try
        {
            // Some error checking
            Util.check(ufpId, "UserFieldProfile Id");
            Util.check(
                isIncludedUfpId(ufpId),
                "UserFieldProfileId " + ufpId + " is not one of the fields in the " +
                    "OnDemandRecord.");
            Util.check(key, "Key");
            if (getValuesFromDataStore())
            {
                Log.libTrace(
                    "Setting custom param for value with key: " + key +
                    ", value: \"" + value + "\"");
                retValue = putCustomParam(key, value);
            }
            else
            {
                Log.libTrace(
                    "Adding item value to value map with key: " + key);
                retValue = setMappedValue(key, value);
            }
            // An id is recorded only when the value is a UserField with a non-null id. A typed
            // value or a null leaves the id map unchanged.
            setId(ufpId, value);
        }
        finally
        {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    private Serializable getUserFieldValueToStore(UserField uf)
    {
        Serializable retValue = null;
        if (uf != null)
        {
            if (storeUserFieldAsValue())
            {
                retValue = uf;
            }
            else
            {
                // Used only when the record is map-backed and storeUserFieldAsValue is false.
                retValue = getTypedUserFieldValue(uf);
            }
        }
        return retValue;
    }
    
    protected Serializable getTypedUserFieldValue(UserField uf)
    {
        return UserFieldUtil.getTypedUserFieldValue(uf);
    }

    protected void validate(UserField uf)
    throws RuleError
    {
        if (uf != null)
        {
            // Some error checking:
            // Validate that the user field is one of the ones that
            // makes up this OnDemandRecord object
            if (!isIncludedUfpId(uf.getUserFieldProfile_id()))
            {
                String msg =
                    "UserFieldProfileId " + uf.getUserFieldProfile_id() + " is not " +
                    "one of the fields in the " + "OnDemandRecord.";
                throw new RuleError(msg);
            }
            // Validate that the module id matches the expected value
            if (!getModuleId().equals(uf.getModule_id()))
            {
                throw new RuleError("The module ids for the userfields that defined the " + 
                    "On Demand Record aren't all the same");
            }
            // Validate that the tab id for the field matches the record
            if (!getTabId().equals(uf.getTab_id()))
            {
                throw new RuleError("The tab ids for the userfields that define the " + 
                    "On Demand Record aren't all the same");
            }
            // Validate that the sequence id for the field matches the record
            if (!getSequence().equals(uf.getSequence()))
            {
                throw new RuleError("The sequence ids for the userfields that define the " + 
                    "On Demand Record aren't all the same");
            }
        }
    }
    
    protected String getKeyForUserField(Integer ufpId, String suffix)
    {
        String retValue = null;
        Log.beginLibTrace(ufpId);
        try
        {
            // A null ufpId or an empty suffix yields a null key. setValue rejects a null key
            // through Util.check, and hasValue and getValue would look up null.
            if ((ufpId != null) && !Util.isEmpty(suffix))
            {
                // The key is the simple class name, the instance id, the ufpId and the suffix,
                // joined as in "Foo.3.120-NEW" for class Foo, instance 3, ufpId 120 and a new
                // value. It is the same key in the value map and in the custom params, so values
                // from different instances of one class never share a key.
                retValue = 
                    getClass().getSimpleName() + "." + getInstanceId() + "." + ufpId + suffix;
            }
        }
        finally
        {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
	
    protected boolean valuesLoadedFromEnvironment()
    {
    	return valuesLoadedFromEnvironment;
    }

	protected void setValuesLoadedFromEnvironment(boolean valuesLoadedFromEnvironment)
	{
		this.valuesLoadedFromEnvironment = valuesLoadedFromEnvironment;
	}

	protected boolean useCustomParamsDataStore()
	{
		return useCustomParamsDataStore;
	}

	protected void setUseCustomParamsDataStore(boolean value)
	{
		useCustomParamsDataStore = value; 
	}
	
	protected long assignInstanceId()
	{
	    // getClass() is the runtime subclass even during construction, so each subclass name gets
	    // its own counter. Counters are keyed by the full class name, while value keys use the
	    // simple name.
	    return assignInstanceId(getClass().getName());
	}

	protected void unassignInstanceId()
	{
	    unassignInstanceId(getClass().getName());
	}
	
	protected int getOldItemCount()
	{
	    return oldItemCount;
	}
	
	protected void incOldItemCount()
	{
	    ++oldItemCount;
	}
	
	protected int getNewItemCount()
	{
	    return newItemCount;
	}
	
	protected void incNewItemCount()
	{
	    ++newItemCount;
	}
	
    protected static long unassignInstanceId(String className)
    {
        // This steps the class counter back by one. If no other instance of the class was created
        // in between, the next instance created receives the same id again.
        return getInstanceIdGen(className).decrementAndGet();
    }
    
    protected Serializable putCustomParam(String key, Serializable value)
    {
        return Util.putCustomParam(key, value); 
    }

    protected Serializable getCustomParam(String key)
    {
        return Util.getCustomParam(key); 
    }

	// Private methods
	
    private static synchronized AtomicLong getInstanceIdGen(String className)
    {
        // The map is shared by every instance of every subclass. An entry is created the first
        // time a class name asks for an id and is never removed.
        AtomicLong instanceIdGen = instanceIdGenMap.get(className);
        if (instanceIdGen == null)
        {
            instanceIdGen = new AtomicLong();
            instanceIdGenMap.put(className, instanceIdGen);
        }
        return instanceIdGen;
    }
    
    private static long assignInstanceId(String className)
    {
        // Each class name starts its own counter at zero, so the first instance of a class gets id
        // 1.
        return getInstanceIdGen(className).incrementAndGet();
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Integer ufpId : getRecordUfpIdList())
        {
            if (hasNewValue(ufpId))
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                Serializable newValue = getNewValue(ufpId);
                // Treat strings as string literals by surrounding them with
                // quotes. For arrays, display the item as an array
                if (newValue instanceof String)
                {
                    // Strings are quoted so an empty or padded value can be seen, and arrays are
                    // printed element by element.
                    newValue = "\"" + newValue + "\"";
                }
                else if (newValue instanceof Object[])
                {
                    newValue = Arrays.toString((Object[])newValue);
                }
                sb.append(
                    getDescriptionForUfpId(ufpId) + "(id:" + getId(ufpId) + ")=" +
                    newValue);
            }
        }
        if (sb.length() > 0)
        {
            sb.append(" ");
        }
        // The instance id is always appended, so a record with no new values prints only
        // "[iid:N]".
        sb.append("[iid:" + instanceId + "]");
        return sb.toString();
    }
}
