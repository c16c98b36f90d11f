package com.ixtenor.techserv.tsutil;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.control.UserData;
import com.ixtenor.customizer.ApplicationViewService;
import com.ixtenor.dataclasses.bsicommon.Tab;
import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.datalogic.ecounsel.eCounselLogicHelper;
import com.ixtenor.util.Currency;
import com.ixtenor.util.Metadata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Provies Access to an on demand Record
 */
public class OnDemandRecord {
    // Fields
    protected boolean trackOldAndNew;
    protected Integer tabId;
    protected Integer moduleId;
    protected Integer [] ufpIdList = new Integer[0];
    protected Map<String, Object> valueMap = new HashMap();
    protected Integer sequence;
    protected String typeProfile;
    /**
     * Defaults to the shared custom-param store. Records built by createOnDemandRecordForTab keep
     * their values in valueMap instead.
     */
    private boolean useUserDataStore = true;
    
    /**
     * Type Constraints for Constructors
     * @param idList
     * @param seq 
     */
    public OnDemandRecord(Integer[] idList, Integer seq, Integer tabId, Integer moduleId, boolean useUserDataStore) throws RuleError {
        initObject(idList, seq, tabId, moduleId, useUserDataStore);
    }
    /**
     * Type Constraints for Constructors
     * @param idList 
     * @param seq 
     */
    public OnDemandRecord(Integer [] idList, Integer seq) throws RuleError {
        this(idList, seq, null, null, true);
    }
    /**
     * Type Constraints for Constructors
     * @param idList 
     */
    public OnDemandRecord(Integer[] idList) throws RuleError {
        this(idList, null, null, null, true);
    }
    /**
     * Constructor
     *  This will constrain the records to the same tab & module & sequence number (if passed in)
     * @param idList - List of UserField Profile IDs included in this record
     * @param seq - Optional - constrains ALL UserFields to be from the same sequence number
     */
    public OnDemandRecord(Integer[] idList, Integer seq, Integer tabId, Integer moduleId) throws RuleError {
        this(idList, seq, tabId, moduleId, true);
    }
    /**
     * Leaves the record unset until initObject runs. Subclasses passed to
     * createOnDemandRecordForTab need a no-argument constructor that Class.newInstance can reach.
     */
    protected OnDemandRecord() {
        // Needed for createOnDemandRecordForTab
    }
    /**
     * Create a record covering all the UserField profiles of an on demand tab
     * @param tabId
     * @return the new record, which does not use the user data store
     */
    public static <T extends OnDemandRecord> T createOnDemandRecordForTab(Class<T> dataClass, Integer tabId) throws Exception {
        T retValue = null;
        Log.beginLibTrace(tabId);
        try {
            // Validate that it is a OnDemand Record - Bail if Not
            if (!Util.isOnDemandTab(tabId)) {
                throw new RuleError("Tab is not an On Demand Tab");
            }
            // Retrieve the tab & UFP List
            Tab tab = retrieveTab(tabId);
            // initObject rejects an empty result, so a tab with no profiles fails here.
            Integer[] idList = DbBase.retrieveUserFieldProfileIdsForTab(tabId);
            retValue = dataClass.newInstance();
            // Passing false keeps values private to this instance, and the tab's module id is
            // fixed up front.
            retValue.initObject(idList, null, tabId, tab.getModule_id(), false);
        } finally {
            // In finally, so the trace closes on failure too, with a null result.
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
    /**
     * init the instance variables from the constructor
     * @param idList
     * @param seq 
     */
    protected void initObject(Integer[] idList, Integer seq, Integer tabID, Integer moduleID, boolean userDataStore) throws RuleError {
        Util.check(idList, "Id List");
        Util.check(idList.length > 0, "Id List");
        this.tabId = tabID;
        this.moduleId = moduleID;
        this.ufpIdList = idList;
        this.sequence = seq;
        this.useUserDataStore = userDataStore;
    }
    
    protected static Tab retrieveTab(Integer tabID) throws Exception {
        Tab retValue = null;
        Log.beginLibTrace(tabID);
        try {
            Util.check(tabID, "Tab Id");
            // Only these four columns are requested, so other Tab properties are not filled.
            String sql = "select :COLNAMES: from :TQ:Tabs where (tab_id = ?)";
            Object [] params = {tabID};
            String [] colNames = {"tab_id", "module_id", "allowMultipleRecords", "parentTab_id"};
            retValue = Sql.selectUnique(sql, params, colNames, Tab.class);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
    
    
    /**
     * Add the UserFields values to the object
     * @param newItem - Item to be retrieved using getNewItem
     * @param oldItem - Item to be retrieved using getOriginalItem. Null = set value to null
     * @throws Exception 
     */
    public void addValue(UserField newItem, UserField oldItem) throws Exception {
        Log.beginLibTrace(newItem);
        try {
            // validate new Item
            Util.check(newItem, "UserField");
            Util.check(newItem.getUserFieldProfile_id(), "UserField - Profile ID");
            Util.check(newItem.getModule_id(), "UserField - Module Id");
            Util.check(newItem.getTab_id(), "UserField - Tab Id");
            Util.check(newItem.getSequence(), "UserField - Sequence");
            Util.check(newItem.getRow_id(), "UserField - Row Id");
            Integer ufpId = newItem.getUserFieldProfile_id();
            // validate that the User Field is one of the IDs identifed in the ID list
            if (!isIncludedUfpId(ufpId)) {
                throw new RuleError("UserFieldProfile " + ufpId + " is not a part of the On Demand Record definition");
            }
            // Check to make use of consistent Module & Sequence
            if (moduleId == null) {
                moduleId = newItem.getModule_id();
            }
            if (sequence == null) {
                sequence = newItem.getSequence();
            }
            if (tabId == null) {
                tabId = newItem.getTab_id();
            }
            // consistent Module, sequence & tab
            validate(newItem);
            if (oldItem != null) {
                // The original item must belong to the same module, sequence and tab as the new
                // one.
                validate(oldItem);
            }            
            // The key depends on sequence, which is guaranteed set by this point.
            String newItemKey = getTagForUserField(ufpId, NEW_ITEM_SUFFIX);
            String oldItemKey = getTagForUserField(ufpId, OLD_ITEM_SUFFIX);
            // Save it to the location
            if (useUserDataStore) {
                Util.putCustomParam(newItemKey, newItem);
                // The old key is written even when oldItem is null, so a stale original from an
                // earlier call is replaced.
                Util.putCustomParam(oldItemKey, oldItem);
            } else {
                valueMap.put(newItemKey, newItem);
                valueMap.put(oldItemKey, oldItem);
            }
            // Get Type Profile
            if (typeProfile == null) {
                LogicCreator lc = Util.getLogicCreator();
                eCounselLogicHelper lh = new eCounselLogicHelper();
                typeProfile = lh.getCustomizationType(this.moduleId, newItem.getRow_id(), lc);
            }
        } finally {
            Log.endLibTrace();
        }
    }
    /**
     * Confirm the user fields are for the same row in the database
     * @param uf
     * @throws RuleError 
     */
    protected void validate(UserField uf) throws RuleError {
        // Assumes module, sequence and tab are already set. A null or different value on the field
        // is rejected.
        if (!moduleId.equals(uf.getModule_id())) {
            throw new RuleError("The module ids for the userfields that defined the On Demand Record aren't all the same");
        }
        if (!sequence.equals(uf.getSequence())) {
            throw new RuleError("The sequence ids for the userfields that define the On Demand Record aren't all the same");
        }
        if (!tabId.equals(uf.getTab_id())) {
            throw new RuleError("The tab ids for the userfields that define the On Demand Record aren't all the same");
        }
    }
    /**
     * Add a UserField value with no original item
     * @param newItem
     * @throws Exception 
     */
    public void addValue(UserField newItem) throws Exception {
        addValue(newItem, null);
    }
    
    /**
     * Optionally uses the Environment to retrieve the userfields and/or removes them
     * 
     * @param doRemove
     * @throws Exception 
     */
    public void loadFromEnvironment(boolean doRemove) throws Exception {
        Log.beginLibTrace(doRemove);
        try {
            if (useUserDataStore) {
                // Clear out the Values
                valueMap.clear();
                // Add All the Values from the Environment
                for (Integer ufpId : ufpIdList) {
                    String newItemKey = getTagForUserField(ufpId, NEW_ITEM_SUFFIX);
                    String oldItemKey = getTagForUserField(ufpId, OLD_ITEM_SUFFIX);
                    Object newItem = Util.getCustomParam(newItemKey);
                    Object oldItem = Util.getCustomParam(oldItemKey);
                    // Only UserField new items are taken. A missing entry is skipped silently, and
                    // the old item is copied whatever its value.
                    if (newItem instanceof UserField) {
                        valueMap.put(newItemKey, newItem);
                        valueMap.put(oldItemKey, oldItem);
                        // Do we need to clean up the environment
                        if (doRemove) {
                            Util.removeCustomParam(newItemKey);
                            Util.removeCustomParam(oldItemKey);
                        }
                    } else if (newItem != null) {
                        Log.ruleError("Wrong class type: " + newItem.getClass());
                    }
                }
            } else {
                Log.ruleError("Load from environment request for an OnDemandRecord not using the environment");
            }
        } finally {
            Log.endLibTrace();
        }
    }
    /**
     * 
     * @return true if the profile id is part of this record's id list
     * @throws Exception
     */
    protected boolean isIncludedUfpId(Integer ufpId) throws Exception {
        Util.check(ufpId, "UserFieldProfile ID");
        // Linear search. Duplicate ids in the list are harmless.
        return Arrays.asList(ufpIdList).contains(ufpId);
    }
    private static final String NEW_ITEM_SUFFIX = "-NEW";
    private static final String OLD_ITEM_SUFFIX = "-OLD";
    /**
     * Build a tag that is used to identify this value in the custom param or hash map
     * 
     * @param ufpId
     * @param suffix appended to the end of the tag, can be null
     * @return
     * @throws Exception 
     */
    public String getTagForUserField(Integer ufpId, String suffix) throws Exception {
        String retValue = null;
        Log.beginLibTrace(ufpId);
        try {
            Util.check(ufpId, "UserFieldProfile ID");
            // A record without a sequence uses "0", so it shares keys with one whose sequence is
            // 0.
            String seqString = (sequence == null) ? "0" : sequence.toString();
            if (suffix == null) suffix = "";
            // For example rule class "R", profile 12, sequence 3 gives "R.12.3-NEW". Records in
            // the same rule class with the same profile and sequence share these keys in the
            // custom-param store.
            retValue = Util.getRuleClassName() + "."
                        + ufpId + "."
                        + seqString + suffix;
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
    
    /**
     * Is the data complete.
     * 
     * Things that may make this return true and not be complete.
     *  1) The Field is marked as hidden before Data Collection. i.e. Field is hidden for this type of counseling.
     * 
     * @return 
     * @throws java.lang.Exception 
     */
    public boolean isComplete() throws Exception {
        // Only visible fields count. If every field is hidden, the record is reported complete.
        boolean retValue = true;
        Log.beginLibTrace();
        try {
            for (Integer ufpId : ufpIdList) {
                // Skip Hidden Fields
                if (isUserFieldVisible(ufpId)) {
                    // Ensure something is in there
                    String newItemKey = getTagForUserField(ufpId, NEW_ITEM_SUFFIX);
                    boolean found = false;
                    // In store mode this checks the environment directly, so no
                    // loadFromEnvironment is needed first.
                    if (useUserDataStore) {
                        found = Util.getCustomParam(newItemKey) != null;
                    } else {
                        found = valueMap.containsKey(newItemKey);
                    }
                    // If Nothing is in the custom field map, then we are not complete
                    if (!found) {
                        retValue = false; break;
                    }
                }
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
    
    /**
     * Retrieve the value of the specified field from the data
     *  <p> Defaults to the NewItem's value
     * @param ufpId
     * @return If the UserField Object is available, it's value. null if it isn't found.
     */
    public Object getFieldValueObject(Integer ufpId) {
        return getFieldValueObject(ufpId, true);
    }

    /**
     * Retrieve the value of the specified field from the data
     * @param ufpId
     * @param getNewItemValue - true = get NewItem Value, false = get originalItem Value
     * @return 
     */
    public Object getFieldValueObject(Integer ufpId, boolean getNewItemValue) {
        Object retValue = null;
        try {
            if (ufpId != null) {
                if (getNewItemValue) {
                    // Reads valueMap only. In store mode, values appear here only after
                    // loadFromEnvironment.
                    retValue = valueMap.get(getTagForUserField(ufpId, NEW_ITEM_SUFFIX));
                } else {
                    retValue = valueMap.get(getTagForUserField(ufpId, OLD_ITEM_SUFFIX));
                }
            }
        } catch (Exception ex) {
            Log.exception(ex);
        }
        return retValue;
    }

    /**
     * @param ufpId - User Field Profile ID of the Userfield to Retrieve
     * @return UserField Or null if one isn't found.
     * @see getUserField(Integer ufpId, boolean getNewItemValue)
     */
    public UserField getUserField(Integer ufpId) {
        // get the new item value by default
        return getUserField(ufpId, true);
    }
    
    /**
     * Get the UserField Object for the specified UserFieldProfile ID
     * 
     * @param ufpId - User Field Profile ID
     * @param getNewItemValue - true = NewItem, false = original Item
     * @return UserField Or null if one isn't found.
     */
    public UserField getUserField(Integer ufpId, boolean getNewItemValue) {
        UserField retValue = null;
        if (ufpId != null) {
            retValue = (UserField)getFieldValueObject(ufpId, getNewItemValue);
        }
        return retValue;
    }
    /**
     * retrieve original UserField
     * @param ufpId
     * @see getUserField(Integer ufpId, boolean getNewItemValue)
     */
    public UserField getOriginalItem(Integer ufpId) {
        return getUserField(ufpId, false);
    }
    /**
     * retrieve New UserField
     * @param ufpId
     * @see getUserField(Integer ufpId, boolean getNewItemValue)
     */
    public UserField getNewItem(Integer ufpId) {
        return getUserField(ufpId, true);
    }
    /**
     * Get the String Value to display for the selected UserFieldProfile
     * @param ufpId
     * @return UserField Value. Note Currency fields get an uncommafied value
     * @throws RuleError if the UserFieldProfile id is missing
     */
    public String getUserFieldValue(Integer ufpId) throws RuleError {
        return getUserFieldValue(ufpId, true);
    }
    /**
     * get the original UserField Value
     * @param ufpId
     * @throws RuleError 
     * @see getUserfieldValue(Integer ufpId, boolean getNewItemValue)
     */
    public String getOriginalValue(Integer ufpId) throws RuleError {
        return getUserFieldValue(ufpId, false);
    }
    /**
     * get the new UserField value
     * @param ufpId
     * @throws RuleError 
     * @see getUserfieldValue(Integer ufpId, boolean getNewItemValue)
     */
    public String getNewValue(Integer ufpId) throws RuleError {
        return getUserFieldValue(ufpId, true);
    }

    /**
     * Get the String Value to display for the selected UserFieldProfile
     * @param ufpId
     * @param getNewItemValue - true = new Item, false = original Item
     * @return UserField Value. Note Currency fields get an uncommafied value
     * @throws RuleError if the UserFieldProfile id is missing
     */
    public String getUserFieldValue(Integer ufpId, boolean getNewItemValue) throws RuleError {
        String retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(ufpId, "UserFieldProfile Id");
            UserField uf = getUserField(ufpId, getNewItemValue);
            if (uf != null) {
                UserFieldType dataType = UserFieldType.create(uf.getDataType());
                String editMask = Util.trimToEmpty(uf.getUserEditMask());
                // undo the Currency
                if (editMask.equalsIgnoreCase("Currency")) {
                    try {
                        Currency c = new Currency(uf.getUserFieldValue());
                        retValue = c.getUnFormattedBigDecimal().toPlainString();
                    } catch (Exception ex) {
                        // not a parsable currency; the value stays null
                    }
                } else if (dataType == UserFieldType.COMMENT) {
                    if (uf.getComments() != null) {
                        retValue = uf.getComments().getComments();
                    }
                } else {
                    // get the value as is
                    retValue = uf.getUserFieldValue();
                }
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
    
    /**
     * Is the user field currently visible
     * @param ufpId
     * @return true = visible (includes not customized)
     *         false = hidden. Note, we don't differentiate b/w before data collection and other hiding reasons
     * @throws Exception 
     */
    protected boolean isUserFieldVisible(Integer ufpId) throws Exception {
        boolean retValue = true;
        Log.beginLibTrace();
        try {
            // Validate
            Util.check(ufpId, "UserFieldProfile Id");
            // Module and tab must be positive. A record built without them fails here until a
            // field has been added.
            Util.check(moduleId, "Module Id");
            Util.check((moduleId.intValue() > 0), "Invalid Module Id");
            Util.check(this.tabId, "Tab Id");
            Util.check((this.tabId.intValue() > 0), "Invalid Tab Id");

            Metadata md = new Metadata();
            md.setCodeLabel(ufpId.toString());
            md.setTab_id(this.tabId);
            UserData ud = Util.getUserData();
            ApplicationViewService avs = ud.getViewService();
            // User-level customization is applied first. Rule-level customization with typeProfile
            // is consulted only if the user level leaves the field visible.
            avs.customizeMetadataForUser(ud, md);
            if (md.isHidden()) {
                retValue = false;
            } else {
                LogicCreator lc = Util.getLogicCreator();
                avs.customizeMetadataForRule(moduleId, typeProfile, lc, md);
                if (md.isHidden()) {
                    retValue =  false;
                }
            }
        } finally {
            Log.endLibTrace();
        }
        return retValue;
    }

    /**
     * Returns the internal array itself, so changes made by callers alter this record's id list.
     */
    public Integer[] getUfpIdList() {
        return this.ufpIdList;
    }

    public Integer getTabId() {
        return this.tabId;
    }

    public Integer getModuleId() {
        return this.moduleId;
    }

    public Integer getSequence() {
        return this.sequence;
    }
    
}
