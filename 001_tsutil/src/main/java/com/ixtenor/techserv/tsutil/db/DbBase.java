package com.ixtenor.techserv.tsutil.db;


import com.ixtenor.techserv.tsutil.BidiMap;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.error.DbModuleIdRequiredException;
import com.ixtenor.techserv.tsutil.error.DbMultipleMatchesException;
import com.ixtenor.techserv.tsutil.error.DbNoSuchColumnException;
import com.ixtenor.techserv.tsutil.error.DbUnsupportedSelectionCriteriaException;
import com.ixtenor.techserv.tsutil.error.DbUnsupportedSortCriteriaException;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.LogUtils;
import com.ixtenor.techserv.tsutil.suite.LookupCodeUtil;
import com.ixtenor.techserv.tsutil.MiscUtil;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.TextUpdateBehavior;
import com.ixtenor.techserv.tsutil.Util;
import TOPLink.Public.Expressions.Expression;
import TOPLink.Public.Expressions.ExpressionBuilder;
import TOPLink.Public.QueryFramework.ReadAllQuery;
import TOPLink.Public.Sessions.UnitOfWork;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.DataClassHelper;
import com.ixtenor.dataclasses.bsicommon.Address;
import com.ixtenor.dataclasses.bsicommon.AlertProfile_Users;
import com.ixtenor.dataclasses.bsicommon.LongComments;
import com.ixtenor.dataclasses.bsicommon.PhaseHelper;
import com.ixtenor.dataclasses.bsicommon.Tab;
import com.ixtenor.dataclasses.bsicommon.TabHelper;
import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.dataclasses.bsicommon.UserFieldHelper;
import com.ixtenor.dataclasses.bsicommon.UserFieldProfile;
import com.ixtenor.dataclasses.bsicommon.UserHomePageTab;
import com.ixtenor.dataclasses.bsicommon.UserHomePageTabHelper;
import com.ixtenor.dataclasses.bsicommon.UserHomePageTab_Widget;
import com.ixtenor.dataclasses.bsicommon.UserHomePageTab_WidgetHelper;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.dataclasses.invoice.InvoiceDetail;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.Phase;
import com.ixtenor.dataclasses.matter.Task;
import com.ixtenor.dataclasses.matter.TaskHelper;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.datalogic.DataChangeLogic;
import com.ixtenor.datalogic.DeleteLogic;
import com.ixtenor.datalogic.ListLogic;
import com.ixtenor.datalogic.ModuleLogic;
import com.ixtenor.datalogic.UpdateLogic;
import com.ixtenor.datalogic.ViewLogic;
import com.ixtenor.datalogic.admin.CurrentIdObject;
import com.ixtenor.datalogic.admin.LookupCodeList;
import com.ixtenor.datalogic.contactinfo.AddressDelete;
import com.ixtenor.datalogic.contactinfo.AddressList;
import com.ixtenor.datalogic.contactinfo.AddressUpdate;
import com.ixtenor.datalogic.contactinfo.CommunicationDelete;
import com.ixtenor.datalogic.contactinfo.CommunicationList;
import com.ixtenor.datalogic.contactinfo.CommunicationUpdate;
import com.ixtenor.datalogic.contactinfo.CommunicationView;
import com.ixtenor.datalogic.contactinfo.EntityAddressDelete;
import com.ixtenor.datalogic.contactinfo.EntityAddressList;
import com.ixtenor.datalogic.contactinfo.EntityAddressUpdate;
import com.ixtenor.datalogic.contactinfo.EntityAddressView;
import com.ixtenor.datalogic.document.DocumentDelete;
import com.ixtenor.datalogic.document.DocumentFileDelete;
import com.ixtenor.datalogic.document.DocumentFileList;
import com.ixtenor.datalogic.document.DocumentFileUpdate;
import com.ixtenor.datalogic.document.DocumentFileView;
import com.ixtenor.datalogic.document.DocumentList;
import com.ixtenor.datalogic.document.DocumentUpdate;
import com.ixtenor.datalogic.document.DocumentView;
import com.ixtenor.datalogic.ecounsel.eCounselLogicHelper;
import com.ixtenor.datalogic.invoice.InvoiceApprovalDelete;
import com.ixtenor.datalogic.peopleentity.AddressView;
import com.ixtenor.datalogic.secretariat.SecrLogicHelper;
import com.ixtenor.datalogic.userfield.UserFieldList;
import com.ixtenor.datalogic.userfield.UserFieldView;
import com.ixtenor.repository.DataCapsule;
import com.ixtenor.techserv.tsutil.suite.InvoiceUtil;
import com.ixtenor.techserv.tsutil.suite.OnDemandRecord;
import com.ixtenor.techserv.tsutil.suite.UserFieldProfileUtil;
import com.ixtenor.techserv.tsutil.suite.UserFieldUtil;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DataClassParser;
import com.ixtenor.util.FieldData;
import com.ixtenor.util.SearchCondition;
import com.ixtenor.util.SortCondition;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**<pre>
 * DbBase
 * 
 * Base class for basic database operations. The following methods are provided
 * for common database operations:
 * 
 *  getFieldNames - return a list of fields for a data class
 *  
 *  retrieveDataList - return a list of data objects based on the specified
 *          selection criteria and fields
 *  retrieveUniqueObject - return a single data object based on the specified
 *          selection criteria and fields
 *  retrieveObjectById - return a data object based on an id value
 *  retrieveDatasetIterator - return a DatasetIterator object (for processing
 *          large sets of objects)
 *  
 *  insertDataObject - insert a new data object into the database
 *  saveDataObject - update or insert a data object in the database. If the
 *          id value for the object is specified and not -99 it is updated.
 *          Otherwise a new object is inserted.
 *  deleteDataObject - delete the specified object from the database
 *  
 *  numberSequenceExists - check if a number sequence exists in the database
 *  createNumberSequence - create a database-based number sequence
 *  
 *  isNewObject - check if the specified id value is to be used for inserting
 *          a new object.
 *  putParam - add a value to the input parameter table used for database update
 *          operations
 *  validateFieldName - check that a field name is valid for the specified data
 *          class and return the canonical name. This field name can then be
 *          used in the putParam method.
 *  retrieveComments - retrieve the contents of the comments field
 *  
 *  A mapping is provided for defining how database fields (with
 *  particularly mismatched names) map to the data class field names.
 * </pre>
 */

public class DbBase 
{
	/** the id value to be used when inserting a new object */
	public static final int newObjectId = -99;
	/** indicates that a module id is not needed for the operation */
	public static final int noModuleNeeded = -1;
	
	/** default size for specifying DatasetIterator objects */
	public static final int defaultPageSize = 100;
	
    /** the starting value for the next_id value of a new CurrentIdObject */
    public static final int startingIdValue = 10000;

	/** field names to ignore when processing update parameters (kept sorted for binary search) */
	private static final String[] ignoreFields = { "idValue", 
			"masterIdValue", "module_id", "overrideModuleId",
			"progNoteExclusive", "userIds" };
	/** list of classes that require that a module id be specified */
	private static final Class<?>[] classesThatRequireModuleId = {
			AddressDelete.class, AddressList.class, AddressUpdate.class,
			CommunicationDelete.class, CommunicationList.class,
			CommunicationUpdate.class, CommunicationView.class,
			EntityAddressDelete.class, EntityAddressList.class, 
			EntityAddressUpdate.class, EntityAddressView.class,
			DocumentDelete.class, DocumentList.class, DocumentUpdate.class,
			DocumentView.class, DocumentFileDelete.class, DocumentFileList.class,
			DocumentFileUpdate.class, DocumentFileView.class
			};
    /** data parser instances for data classes */
    private static final Map<Class<? extends BaseDataClass>,DataClassParser> parserCache = 
        new HashMap<Class<? extends BaseDataClass>,DataClassParser>();
    
    /** maps class names to DataClassHelper implementations */    
    private static Map<String,DataClassHelper> dataClassHelpers;
    
	/**
	 * Maintains a mapping of data class name to database
	 * fields that have mismatching names. Usually this will be a field where
	 * the database column name differs from the attribute name in the class
	 * or the attribute is part of a primary key "fake sub-class".
	 */
	protected static Map<Class,BidiMap> dbColumnsToObjectFields;
	
	/**
	 * Returns the mapping of data classes to their mismatched database
	 * column names. The mapping is built on first use.
	 * 
	 * @return the mapping of data class to database column/field name map
	 */
	protected static Map<Class,BidiMap> getDbColumnsToObjectFields()
	{
		if (null == dbColumnsToObjectFields)
		{
			// The map is stored in the field before it is filled. A failure in the block below
			// leaves only the entries already added. Later calls see a non-null field and never
			// rebuild it.
			dbColumnsToObjectFields = new HashMap<Class,BidiMap>();
			try {
				// Keys are upper-case database column names and values are data class field names.
				// Each class gets its own BidiMap, even where the entries are the same as another
				// class's, because lookups are keyed by the exact Class.
				BidiMap<String,String> bdMap = new BidiMap<String,String>();
				dbColumnsToObjectFields.put(Invoice.class, bdMap);
				bdMap.put("ADJUSTEDNATIVEAMOUNTPRETAX", "adjustedPreTaxNativeAmount");
				bdMap.put("TAXINVOICE", "taxInvoiceNote");
				
				bdMap = new BidiMap<String,String>();
				dbColumnsToObjectFields.put(MatterInvoice.class, bdMap);
				bdMap.put("ADJUSTEDNATIVEAMOUNTPRETAX", "adjustedPreTaxNativeAmount");

				bdMap = new BidiMap<String,String>();
				dbColumnsToObjectFields.put(InvoiceDetail.class, bdMap);
				bdMap.put("ADJUSTEDNATIVEAMOUNTPRETAX", "adjustedPreTaxNativeAmount");
				bdMap.put("ISTAXABLE", "taxable");

				bdMap = new BidiMap<String,String>();
				dbColumnsToObjectFields.put(UserField.class, bdMap);
				bdMap.put("ENTITYFIELD_EID", "entity_eid");
				bdMap.put("MATTERFIELD_ID", "matterNumber_id");
			} catch (Exception ex) { // ignore errors
			} // end catch
		} // end if
		return dbColumnsToObjectFields;
	} // end getDbColumnsToObjectFields
	
	/**
	 * Returns the data class field name for a database column name that does
	 * not match the field name. If there is no such mapping the specified
	 * name is returned unchanged.
	 * 
	 * @param dataClass		the data class that the field belongs to
	 * @param fldName		the field (or column) name
	 * @return the mapped field name, or fldName if not mapped
	 * @throws Exception
	 */
	@SuppressWarnings(value = "unchecked")
	protected static <T extends BaseDataClass> String handleMismatchedFields(Class<T> dataClass,
			String fldName) throws Exception
	{
		String retValue = fldName;
		// The lookup uses the exact Class and the exact key. A subclass of Invoice, or a column
		// name written in lower case, finds no entry and passes through unchanged.
		BidiMap<String,String> bdMap = getDbColumnsToObjectFields().get(dataClass);
		if (null != bdMap)
		{
			String tmp = bdMap.getValueForKey(fldName);
			if (null != tmp)
				retValue = tmp;
		} // end if
		return retValue;
	} // end handleMismatchedFields
	
	/**
	 * Returns a unique list of data class helpers that this class is aware of.
	 * These helpers provide important metadata about a data class, such as
	 * the logic classes and the key field name.
	 * 
	 * @return the unique list of DataClassHelper objects
	 */
	public static Map<String,DataClassHelper> getDataClassHelpers()
	{
		if (dataClassHelpers == null)
		{
			// The field is assigned before registerDataClassHelpers runs because each registration
			// calls back into this method. Assigning it afterwards would make those calls build a
			// new map again, without end. With the case-insensitive order, two class names that
			// differ only in case share one entry.
			dataClassHelpers = new TreeMap<String,DataClassHelper>(String.CASE_INSENSITIVE_ORDER);
			registerDataClassHelpers();
		} // end if
		return dataClassHelpers;
	} // end getDataClassHelpers
	
	/**
	 * Registers a DataClassHelper instance for the specified data class name.
	 * 
	 * @see DataClassHelper
	 * @param className the class name of the data class
	 * @param helper the DataClassHelper instance for the data class
	 * @return the previous DataClassHelper instance (if it existed)
	 */
	public static DataClassHelper registerDataClassHelper(String className,
			DataClassHelper helper) 
	{
		// Registering a name that already exists, in any case, replaces that entry and returns the
		// old helper.
		return getDataClassHelpers().put(className, helper);
	} // end registerDataClassHelper

	/**
	 * Unregisters the DataClassHelper instance for a given data class name.
	 * 
	 * @see DataClassHelper
	 * @param className the class name of the data class
	 * @return the previous DataClassHelper instance (if it existed)
	 */
	public static DataClassHelper unregisterDataClassHelper(String className) 
	{
		return getDataClassHelpers().remove(className);
	} // end unregisterDataClassHelper

	/**
	 * Creates and returns a Hashtable populated with the essential 
	 * input parameters from the Util.logicCreator instance.
	 * 
	 * @return a set of essential input parameters
	 * @throws Exception
	 */
	public static Hashtable<String,Object> createInputParameters() throws Exception
	{
		Util.check(Util.getLogicCreator(), "Logic creator");
		return Util.getLogicCreator().getEssentialInputParams();
	} // end createInputParameters
	
	/**
	 * Returns the essential input parameters.
	 * 
	 * @return a set of essential input parameters
	 * @throws Exception
	 * @see #createInputParameters()
	 */
	public static Hashtable<String,Object> getEssentialInputParams() throws Exception
	{
		return createInputParameters();
	} // end getEssentialInputParams
	
    /**
     * Returns an array of field names for a data class. The case of the names
     * is as specified in the underlying Java class.
     * 
     * @param dataClass		the class whose field names are to be retrieved
     * @return an array of field names for the data class
     * @throws Exception 
     */
    public static String[] getFieldNames(Class<? extends BaseDataClass> dataClass) 
    	throws Exception
    {
    	// Null, not an empty array, is returned when dataClass is null or no parser is available.
    	String[] retValue = null;
    	Log.beginLibTrace(dataClass);
    	try {
    		if (null != dataClass)
    		{
    			DataClassParser dcp = getDataClassParser(dataClass);
    			if (null != dcp)
    			{
    				Collection<FieldData> flds = dcp.getFieldsList();
    				retValue = new String[flds.size()];
    				// Names are read by index from the parser, so the array follows the parser's
    				// own field order.
    				for (int i = 0; i < flds.size(); i++)
    					retValue[i] = dcp.getFieldName(i);
    			} // end if
    		} // end if
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end getFieldNames
    
    /**
     * Creates a new CurrentId object with the specified name and next id value.
     * If the CurrentId cannot be created an exception is thrown. This method
     * can be used to create a database-stored number sequence.
     * 
     * @param sequenceName		the tableName value of the CurrentId object
     * @param startingNumber	the next_id value of the CurrentId object
     * @throws Exception
     * @see #generateNextSequenceNumber(String)
     */
     public static void createNumberSequence(String sequenceName, Integer startingNumber) 
     	throws Exception
    {
    	Log.beginLibTrace("Sequence name: " + sequenceName + ", Starting number: " + 
    			startingNumber);
    	try {
    		Util.check(sequenceName, "Sequence Name");
    		Util.check(startingNumber, "Starting Number");

    		// add the CurrentId object
    		String sql = "INSERT INTO :TQ:CurrentId(tableName, next_id) VALUES (?, ?)";
    		Object[] params = { sequenceName, startingNumber };
    		// Exactly one inserted row counts as success; any other count raises a RuleError.
    		if (Sql.update(sql, params) != 1)
    			throw new RuleError("Unable to create new number sequence: " +
    					sequenceName);
    	} finally {
    		Log.endLibTrace();
    	} // end try
    } // end createNumberSequence
    
    /**
     * Checks if a CurrentId object with the specified name exists in the 
     * database.
     * 
     * @param sequenceName		the value of the tableName field of the CurrentId
     * @return true if a CurrentId exists in the database with that name
     * @throws Exception
     * @see #createNumberSequence(String, Integer)
     */
    public static boolean numberSequenceExists(String sequenceName) throws Exception
    {
    	boolean retValue = false;
    	Log.beginLibTrace(sequenceName);
    	try {
    		Util.check(sequenceName, "Sequence Name");
    		
    		// query the number of CurrentId objects with the specified name
    		String sql = "select :COLNAMES: from :TQ:CurrentId where (tableName = ?)";
    		Object[] params = { sequenceName };
    		// Any positive count, duplicates included, counts as existing.
    		retValue = Sql.count(sql, params) > 0;
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end numberSequenceExists
    
    
    /**
     * Inserts a new data object into the database based on the specified 
     * field name and value pairs.
     * <p>
     * The field names in the Hashtable must match the underlying data class
     * field name or a jpql-styled path (ex. Address.entityAddress.entity.cost_code).
     * 
     * @see #createInputParameters()
     * @see #saveDataObject(Class, Integer, Hashtable)
     * @param dataClass		the data class whose data object is being created
     * @param params		the field names/values that are to be set for the
     * 						new data object. Must not be null.
     * @param trans			the transaction to use for the insert (may be null)
     * @return the new data object
     * @throws Exception
     */
    public static <T extends BaseDataClass> T insertDataObject(Class<T> dataClass,
    		Hashtable<String,Object> params, Transaction trans) throws Exception
    {
    	// A null id makes the object count as new, with idValue set to -99 before the view runs.
    	return saveDataObject(dataClass, null, params, trans);
    } // end insertDataObject
    
    public static <T extends BaseDataClass> T insertDataObject(Class<T> dataClass,
    		Hashtable<String,Object> params) throws Exception
    {
    	return saveDataObject(dataClass, null, params);
    } // end insertDataObject
    
    /**
     * Deletes the specified data object from the database.
     * 
     * @param dataClass		the data class of the object to delete
     * @param id			the id value of the object to delete
     * @param obj			the object to delete
     * @param moduleId		the module id for the delete, or noModuleNeeded
     * @param trans			the transaction to use for the delete (may be null)
     * @throws Exception
     */
    public static <T extends BaseDataClass> void deleteDataObject(Class<T> dataClass,
    		Integer id, T obj, int moduleId, Transaction trans) throws Exception
    {
    	Log.beginLibTrace(dataClass);
    	try {
    		Util.check(dataClass, "Data class");
    		// id must be non-null, but the DeleteLogic is given obj, so obj decides which row is
    		// removed.
    		Util.check(id, "Id value");
    		DeleteLogic delete = initDeleteLogic(dataClass, moduleId, trans);
    		if (null != delete)
    		{
    			delete.setObjectToDelete(obj);
    			// initLogicClass has already applied a given module id to ModuleLogic classes;
    			// this sets it directly on the DeleteLogic as well.
    			if (moduleId != noModuleNeeded)
    				delete.setModuleID(moduleId);
    			Log.libTrace("Executing database delete");
    			delete.execute();
    		} // end if
    	} finally {
    		Log.endLibTrace();
    	} // end try
    } // end deleteDataObject
    
    public static <T extends BaseDataClass> void deleteDataObject(Class<T> dataClass,
    		Integer id, T obj, int moduleId) throws Exception
    {
    	deleteDataObject(dataClass, id, obj, moduleId, null);
    } // end deleteDataObject
    
    @Deprecated
    public static <T extends BaseDataClass> void deleteDataObject(Class<T> dataClass,
    		Integer id, T obj) throws Exception
    {
    	deleteDataObject(dataClass, id, obj, noModuleNeeded, null);
    } // end deleteDataObject
    
	/**
     * Determines whether the specified data object id value indicates that
     * the data object is new and should be inserted into the database. This
     * will be true if the id value is null or is equal to newObjectId. Otherwise
     * it will be assumed that an update will take place.
     * 
     * @param idValue 	the id value of the data object
     * @return true if the data object is new
     */
    public static boolean isNewObject(Integer idValue)
    {
    	// Only null and -99 mean a new object. Zero, or any other negative id, is treated as an
    	// existing object.
    	boolean retValue = idValue == null || idValue.equals(newObjectId) ? 
    			true : false;
    	return retValue;
    } // end isNewObject
    
    /**
     * Converts a Date value to the same class used by the database for the 
     * specified field. Most often this would be a java.sql.Date object.
     * 
     * @param dataClass		the data class to which the field belongs
     * @param fieldName		the field name that the Date value is associated with
     * @param date		the Date value
     * @return an object of the database field data type
     * @throws Exception
     */
    public static <T extends BaseDataClass> Object convertDateToFieldType(Class<T> dataClass,
    		String fieldName, Date date) 
    	throws Exception
    {
    	Object retValue = null;
    	Log.beginLibTrace();
    	if (Log.libTrace())
    		Log.libTrace("Field: " + fieldName + ", Date: " + LogUtils.toString(date));
    	
    	try {
    		// fd is used without a null check. dataClass and a non-empty fieldName must be
    		// supplied, and date must be non-null for getTime. Any field type other than the four
    		// below raises a RuleError.
    		FieldData fd = getFieldData(dataClass, fieldName);
    		// convert the date object to the correct database field type
    		// (3 = date, 4 = time, 5 = timestamp, 2 = string)
    		if (fd.FieldType == 3)
    			retValue = new java.sql.Date(date.getTime());
    		else
    			if (fd.FieldType == 4)
    				retValue = new Time(date.getTime());
    			else
    				if (fd.FieldType == 5)
    					retValue = new Timestamp(date.getTime());
    				else
    					if (fd.FieldType == 2) 
    						retValue = Dates.formatDate(date);
    					else
    						throw new RuleError("Value is not compatible with field type");
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end convertDateToFieldType
    
    /**
     * Gets the FieldData object for the specified data class's field. This
     * can provide information about the data type and other characteristics.
     * 
     * @param dataClass		the data class to get the FieldData values for
     * @param fieldName		the field within the data class
     * @return the FieldData object
     * @throws Exception
     * @see FieldData
     */
    public static <T extends BaseDataClass> FieldData getFieldData(Class<T> dataClass,
    		String fieldName) 
    	throws Exception
    {
    	FieldData retValue = null;
    	Log.beginLibTrace(fieldName);
    	try {
    		// A null class or an empty name returns null instead of throwing.
    		if (null != dataClass && !Util.isEmpty(fieldName))
    		{
    			// obtain the field metadata for the data class
    			DataClassParser dcp = getDataClassParser(dataClass);
    			if (null != dcp)
    				retValue = dcp.getFieldData(fieldName);
    		} // end if
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end getFieldData

	/**
	 * Returns a helper for the supplied data class.  This helper provides certain
	 * information about a data class regardless of the type of the data class from
	 * which it is sub-classed.
	 * 
	 * @param dataClass the class whose helper is returned
	 * @return the helper for the class, or null if the data class is null
	 * @throws Exception if no helper is found
	 */
	@SuppressWarnings(value = "unchecked")
	public static <T extends BaseDataClass> DataClassHelper getHelper(Class<T> dataClass)
		throws Exception
	{
    	DataClassHelper retValue = null;
    	Log.beginLibTrace(dataClass);
    	try {
    		if (null != dataClass) {
	    		String className = dataClass.getName();
	    		String simpleName = dataClass.getSimpleName();
	    		
	    		// find the helper for the data class
	    		retValue = getDataClassHelpers().get(className);
	    		// The registered map is checked before DarUtil, so a helper registered here
	    		// overrides DarUtil's for the same class name. A null data class skips the lookup
	    		// and returns null without an error.
	    		if (null == retValue)
	    			retValue = DarUtil.getHelper(className);
	    		if (null == retValue)
	    			throw new RuleError("getHelper: No helper class found for data class " +
	    					simpleName);
    		} // end if
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
	} // end getHelper

    
    /**
     * Register any data class helper objects with this class that would not
     * otherwise be available.
     */
    private static void registerDataClassHelpers()
    {
    	Log.beginLibTrace();
    	try {
            // Helpers are keyed by fully qualified class name because getHelper looks them up with
            // dataClass.getName().
            registerDataClassHelper(Task.class.getName(), new TaskHelper());
            registerDataClassHelper(Phase.class.getName(), new PhaseHelper());
            registerDataClassHelper(UserHomePageTab.class.getName(), new UserHomePageTabHelper());
            registerDataClassHelper(UserHomePageTab_Widget.class.getName(), new UserHomePageTab_WidgetHelper());
            registerDataClassHelper(Tab.class.getName(), new TabHelper());
            registerDataClassHelper(AlertProfile_Users.class.getName(), new AlertProfile_Users_Helper());
    	} finally {
    		Log.endLibTrace();
    	} // end try
    } // end registerDataClassHelpers
    
   
    // ----------------------------------------------------------------- //
    // protected methods
    // ----------------------------------------------------------------- //
    
    protected DbBase()
    {
    } // end constructor
    
    /**
     * Creates a ListLogic object for the specified data class and returns it.
     * This allows subclasses to create the appropriate list class and fully
     * customize the returned ListLogic object as needed.
     * 
     * @param dataClass		the data class whose list result should be returned
     * @return the ListLogic object for the data class
     * @see ListLogic
     */
    protected static <T extends BaseDataClass> ListLogic<T> initListLogic(Class<T> dataClass, int moduleId) 
    	throws Exception
    {
    	ListLogic<T> retValue = null;
    	Log.beginLibTrace(dataClass);
    	try {
	    	// the data class cannot be null
	    	Util.check(dataClass, "Data class");
	    	// The generic bound is not enforced at run time for raw or unchecked callers, so this
	    	// check guards them.
	    	Util.check(BaseDataClass.class.isAssignableFrom(dataClass), 
	    			"Data class is not a BaseDataClass class");
	    	String className = dataClass.getSimpleName();
	    	
	    	// find the ListLogic for the data class
	    	Class<? extends BaseLogic> listClass = getListClass(dataClass);
	    	Util.check(listClass, "No ListLogic class found for data class " +
	    			className);
	    	
	    	// create the ListLogic object
	    	retValue = (ListLogic)initLogicClass(listClass, moduleId, null);
	    	Util.check(retValue, "Unable to initialize ListLogic class for data class " +
	    			className);
	    	
	    	// by default do not obtain a record count
	    	retValue.setNeedTotalCount(false);
	    	
	    	// indicate that the selection fields will overwrite any hardcoded values
	    	retValue.setOverrideBaseSelFields(true);
	    	
	    	// do not apply a customization type to the list
	    	retValue.getInputParameters().remove("customizationType");
        
	    	// These type-specific adjustments run after the general defaults, so the UserFieldList
	    	// branch undoes the override set above.
	    	if (retValue instanceof LookupCodeList) {
	    	    LookupCodeList lucList = (LookupCodeList)retValue;
	    	    lucList.setForceIgnoreCache(true);
	    	} else if (retValue instanceof UserFieldList) {
	    	    // the user field list builds its own selection fields list
	    	    retValue.setOverrideBaseSelFields(false);
	    	} // end if-else
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end initListLogic
    
    /**
     * Creates an UpdateLogic object for the specified data class and returns it.
     * This allows subclasses to create the appropriate update class and fully
     * customize the returned UpdateLogic object as needed.
     * 
     * @param dataClass		the data class whose update operation should be executed
     * @param idValue		the id value that the update will execute on
     * @param params		the parameters that define the new column values
     * @param trans			the transaction to use for the update (may be null)
     * @return the UpdateLogic object for the data class
     * @see UpdateLogic
     */
    protected static <T extends BaseDataClass> UpdateLogic initUpdateLogic(Class<T> dataClass, 
    		Integer idValue, Hashtable<String,Object> params, Transaction trans) throws Exception
    {
    	UpdateLogic retValue = null;
    	Log.beginLibTrace(dataClass);
    	try {
	    	// the data class cannot be null
	    	Util.check(dataClass, "Data class");
	    	Util.check(BaseDataClass.class.isAssignableFrom(dataClass), 
	    			"Data class is not a BaseDataClass class");
	    	
	    	// obtain the existing object being updated or created
	    	BaseDataClass bdc = createDataObject(dataClass, idValue, params, trans);
	    	
	    	String className = dataClass.getSimpleName();
	    	
	    	// make sure that the idValue input parameter is set (if possible)
	    	if (null != idValue)
	    	{
	    		String idField = getKeyFieldName(dataClass);
	    		if (!Util.isEmpty(idField) && !params.containsKey(idField))
	    			putParam(dataClass, params, idField, idValue);
	    	} // end if
	    	
	    	// find the UpdateLogic for the data class
	    	int moduleId = getModuleIdFromParams(params);
	    	Class<? extends BaseLogic> updateClass = getUpdateClass(dataClass, moduleId);
	    	Util.check(updateClass, 
	    			"No UpdateLogic class found for data class " + className);

	    	// create the UpdateLogic object
	    	retValue = (UpdateLogic)initLogicClass(updateClass, moduleId, trans);
	    	Util.check(retValue, 
	    			"Unable to initialize UpdateLogic class for data class " + className);
	    	
	    	// initialize the original clone so that non-changing audit rule info 
	    	// is fully populated
	    	retValue.setOrigCapsule(new DataCapsule(bdc));

	    	// The alert, audit and workflow engines follow global Util flags. The audit engine is
	    	// driven by the validation-rules flag.
	    	retValue.setInvokeAlertEngine(Util.invokeAlertRulesOnUpdates());
	    	retValue.setInvokeAuditRulesEngine(Util.invokeValidationRulesOnUpdates());
	    	retValue.setInvokeWorkflowEngine(Util.invokeWorkflowRulesOnUpdates());
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end initUpdateLogic
    
    protected static <T extends BaseDataClass> UpdateLogic initUpdateLogic(Class<T> dataClass,
    		Hashtable<String,Object> params, Transaction trans) throws Exception
    {
    	return initUpdateLogic(dataClass, null, params, trans);
    } // end initUpdateLogic
    
    protected static <T extends BaseDataClass> UpdateLogic initUpdateLogic(Class<T> dataClass,
    		Hashtable<String,Object> params) throws Exception
    {
    	return initUpdateLogic(dataClass, null, params, null);
    } // end initUpdateLogic
    
    /**
     * Creates a DeleteLogic object for the specified data class and returns it.
     * This allows subclasses to create the appropriate delete class and fully
     * customize the returned DeleteLogic object as needed.
     * 
     * @param dataClass		the data class whose delete operation should be executed
     * @param moduleId		the module id for the delete, or noModuleNeeded
     * @param trans			the transaction to use for the delete (may be null)
     * @return the DeleteLogic object for the data class
     * @see DeleteLogic
     */
    protected static <T extends BaseDataClass> DeleteLogic initDeleteLogic(Class<T> dataClass, 
            int moduleId, Transaction trans) 
        throws Exception
    {
    	DeleteLogic retValue = null;
    	Log.beginLibTrace(dataClass);
    	try {
	    	// the data class cannot be null
	    	Util.check(dataClass, "Data class");
	    	Util.check(BaseDataClass.class.isAssignableFrom(dataClass), 
	    			"Data class is not a BaseDataClass class");
	    	// Only the exact Address class is refused here; subclasses fall through to the normal
	    	// helper lookup.
	    	if (dataClass == Address.class)
	    		throw new RuleError("Address objects cannot be deleted directly. " +
	    				"Delete the EntityAddress instead.");
	    	
	    	String className = dataClass.getSimpleName();
	    	
	    	// find the DeleteLogic for the data class
	    	Class<? extends BaseLogic> deleteClass = getDeleteClass(dataClass);
	    	Util.check(deleteClass, "No DeleteLogic class found for data class " +
	    			className);
	    	
	    	// create the DeleteLogic object
	    	retValue = (DeleteLogic)initLogicClass(deleteClass, moduleId, trans);
	    	Util.check(retValue, 
	    			"Unable to initialize DeleteLogic class for data class " + className);
	    	
	    	retValue.setInvokeAlertEngine(Util.invokeAlertRulesOnUpdates());
	    	retValue.setInvokeAuditRulesEngine(Util.invokeValidationRulesOnUpdates());
	    	retValue.setInvokeWorkflowEngine(Util.invokeWorkflowRulesOnUpdates());
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end initDeleteLogic
    
    protected static <T extends BaseDataClass> DeleteLogic initDeleteLogic(Class<T> dataClass, int moduleId) 
    	throws Exception
    {
    	return initDeleteLogic(dataClass, moduleId, null);
    } // end initDeleteLogic
    
    protected static <T extends BaseDataClass> DeleteLogic initDeleteLogic(Class<T> dataClass) 
    	throws Exception
    {
    	return initDeleteLogic(dataClass, noModuleNeeded, null);
    } // end initDeleteLogic
    
    protected static <T extends BaseDataClass, L extends BaseLogic<T>> BaseLogic<T> 
		initLogicClass(Class<L> logicClass) 
		throws Exception
	{
    	return initLogicClass(logicClass, noModuleNeeded, null);
	} // end initLogicClass
	
    /**
     * Retrieve the object with the specified database id (primary key) value.
     * 
     * @param dataClass		the data class of the object to retrieve
     * @param id			the id value of the object
     * @param selectionFields the fields to be retrieved (either a single string,
     * 						collection of strings, or an array of strings)
     * @see #retrieveUniqueObject(Class, Object, Object, int)
     * @return the object with that id
     * @throws Exception
     */
    public static <T extends BaseDataClass> T retrieveObjectById(Class<T> dataClass,
    		Integer id, Object selectionFields) throws Exception
    {
    	T retValue = null;
    	Log.beginLibTrace(id);
    	try {
    		Util.check(dataClass, "Data class must be specified");
    		Util.check(id, "Id must be specified");
    		Util.check(selectionFields, "Selection fields not specified");
    		
    		// generate the selection criteria based on the key field for the data class
    		String keyField = getKeyFieldName(dataClass);
    		Util.check(keyField, "Unable to determine key field for class " +
    				dataClass.getSimpleName());
    		Expression exp = new ExpressionBuilder().get(keyField).equal(id);
    		retValue = retrieveUniqueObject(dataClass, exp, selectionFields);
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end retrieveObjectById
    
    /**
     * Insert or update a data object in the DB using the supplied name/value
     * update parameters. If the id value indicates an existing object then an
     * update operation is performed. Otherwise an insert operation is 
     * performed.
     * 
     * @param dataClass		the data class whose object is updated
     * @param idValue		the id value of the object to update
     * @param updateValues	the field names/values to set on the data object
     * @param trans			the transaction to use for the update (may be null)
     * @return the saved data object
     * @throws Exception
     */
    public static <T extends BaseDataClass> T saveDataObject(Class<T> dataClass,
    		Integer idValue, Hashtable<String, Object> updateValues, Transaction trans) throws Exception
    {    										
    	T retValue = null;
    	Log.beginLibTrace(dataClass);
    	try {
	    	Util.check(updateValues, "Update values");
	    	
	    	// find the UpdateLogic for the data class
	    	UpdateLogic update = initUpdateLogic(dataClass, idValue, updateValues, trans);
	    	if (null != update)
	    	{
	    		// This is the caller's own table. By now it also carries idValue and, for an
	    		// existing id, the key field added during initialisation.
	    		update.setInputParameters(updateValues);
				Log.libTrace("Executing database update");
				update.execute();
	    		// The result is whatever getOrigClone holds after execute, cast to T without a
	    		// check.
	    		retValue = (T)update.getOrigClone();
	    	} // end if
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end saveDataObject
    
    public static <T extends BaseDataClass> T saveDataObject(Class<T> dataClass,
    		Integer idValue, Hashtable<String, Object> updateValues) throws Exception
    {
    	return saveDataObject(dataClass, idValue, updateValues, null);
    } // end saveDataObject
    
    /**
     * Retrieves a single, unique object from the database based on the
     * specified selection criteria and fields. If no object is found then
     * null is returned. 
     * 
     * @param dataClass			the data class to which to object belongs
     * @param selectionCriteria	the data object selection criteria (either a single
     * 							object or a collection of objects)
     * @param selectionFields 	the fields to be retrieved (either a single string,
     * 							collection of strings, or an array of strings)
     * @param moduleId			the id of the module that contains the object to
     * 							retrieveDataList. Used for data classes that are 
     * 							module specific.
     * @return the object that matches the selection criteria
     * @throws Exception
     * @see #retrieveDataList(Class, Object, Object, int)
     */
    public static <T extends BaseDataClass> T retrieveUniqueObject(Class<T> dataClass,
    		Object selectionCriteria, Object selectionFields, int moduleId) 
    	throws Exception
    {
    	T retValue = null;
    	Log.beginLibTrace(dataClass);
    	try {
	    	// retrieve the list of objects
	    	Collection<T> list = retrieveDataList(dataClass, selectionCriteria, selectionFields,
	    			moduleId);
	    	// The else below belongs to the size check, not to the isEmpty check. An empty or null
	    	// list therefore returns null, and only two or more matches throw. For three matches
	    	// the exception records setMatchesFound(3) and the full class name as its type.
	    	if (!Util.isEmpty(list))
		    	if (list.size() == 1)
		    		retValue = list.iterator().next();
			else
			{
				// more than one object is an unexpected occurrence
				String typeName = dataClass.getName();
				String msg = "Multiple (" + list.size() + ")" + dataClass.getSimpleName() +
						" objects were found when only one was expected.";
				DbMultipleMatchesException e = new DbMultipleMatchesException(msg);
				e.setTypeName(typeName);
				e.setMatchesFound(list.size());
				throw e;
			} // end if-else
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end retrieveUniqueObject

    public static <T extends BaseDataClass> T retrieveUniqueObject(Class<T> dataClass,
    		Object selectionCriteria, Object selectionFields) throws Exception
    {
    	return retrieveUniqueObject(dataClass, selectionCriteria, selectionFields, noModuleNeeded);
    } // end retrieveUniqueObject
    
    /**
     * Retrieves a DatasetIterator that provides a way to process large numbers
     * of objects without overburdening available memory resources. The value of
     * the pageSize parameter indicates the number of objects read per database
     * list query.
     * 
     * @param dataClass		the data class to which to object belongs
     * @param selectionCriteria	the data object selection criteria (either a single
     * 							object or a collection of objects)
     * @param selectionFields 	the fields to be retrieved (either a single string,
     * 							collection of strings, or an array of strings)
     * @return the iterator object used to obtain the data set
     * @param moduleId 		the module id that is needed for the retrieve operation. If
     * 						the value is not needed use noModuleNeeded.
     * @param sortCriteria 	the order in which the objects should be returned. If this
     * 						param is null, then any sort order is acceptable
     * @param pageSize 		the maximum number of objects to read in a single query. If
     * 						this is null then a default value is used.
     * @see DatasetIterator
     */
    public static <T extends BaseDataClass> DatasetIterator<T> retrieveDatasetIterator(Class<T> dataClass,
			int moduleId, Object selectionCriteria, Object selectionFields, Object sortCriteria,
			Integer pageSize)
    {
    	DatasetIterator<T> retValue = null;
    	Log.beginLibTrace(dataClass);
    	try {
	    	// create the list logic object
	    	ListLogic<T> list = initListLogic(dataClass, moduleId);
	    	if (null != list)
	    	{
		    	// process all of the selection criteria
				processSelectionCriteria(dataClass, list, selectionCriteria);
				
				// process the fields to be retrieved
				processSelectionFields(dataClass, list, selectionFields);
				
				// process the sort criteria
				processSortCriteria(dataClass, list, sortCriteria);
				
				// A null page size becomes defaultPageSize (100).
				if (null == pageSize)
					pageSize = defaultPageSize;
				retValue = new DatasetIterator<T>(list, pageSize);
	    	} // end if
    	} catch (Exception ex) {
    		Log.exception(ex);
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end retrieveDatasetIterator

    public static <T extends BaseDataClass> DatasetIterator<T> retrieveDatasetIterator(Class<T> dataClass,
			Object selectionCriteria, Object selectionFields)
    {
    	return retrieveDatasetIterator(dataClass, noModuleNeeded, selectionCriteria, 
    			selectionFields, null, null);
    } // end retrieveDatasetIterator

    /**
     * Retrieves objects from the database based on the specified criteria and
     * field list. If no objects are found then an empty collection is returned.
     * Otherwise a collection of the class type is returned.
     * <p>Note, some logic classes require that the value of the moduleId
     * parameter be set.
     * 
     * @param dataClass		the data class to which the object belongs
     * @param selectionCriteria	the data object selection criteria (either a single
     * 							object or a collection of objects)
     * @param selectionFields 	the fields to be retrieved (either a single string,
     * 							collection of strings, or an array of strings)
     * @param moduleId		the id of the module that contains the objects to
     * 						retrieveDataList. Used for data classes that are 
     * 						module specific.
     * @return the collection of objects matching the selection criteria (if any)
     * @throws Exception
     */
    public static <T extends BaseDataClass> Collection<T> retrieveDataList(Class<T> dataClass,
    		Object selectionCriteria, Object selectionFields, int moduleId) 
    	throws Exception
    {
    	return retrieveDataList(dataClass, selectionCriteria, selectionFields, null,
    			moduleId);
    } // end retrieveDataList
    
    public static <T extends BaseDataClass> Collection<T> retrieveDataList(Class<T> dataClass,
    		Object selectionCriteria, Object selectionFields) 
    	throws Exception
    {
    	return retrieveDataList(dataClass, selectionCriteria, selectionFields, noModuleNeeded);
    } // end retrieveDataList
    
    /**
     * Retrieves objects from the database based on the specified criteria, field
     * list, and sort criteria.  If no objects are found then an empty collection is 
     * returned. Otherwise a collection of the class type is returned.
     * 
     * @param dataClass		the data class to which the object belongs
     * @param selectionCriteria	the data object selection criteria (either a single
     * 							object or a collection of objects)
     * @param selectionFields 	the fields to be retrieved (either a single string,
     * 							collection of strings, or an array of strings)
     * @param sortCriteria 	the order in which the objects should be returned. If this
     * 						param is null, or no sort order, then any sort order is 
     * 						acceptable
     * @return the collection of objects matching the selection criteria (if any)
     * @throws Exception
     */
    public static <T extends BaseDataClass> Collection<T> retrieveDataList(Class<T> dataClass,
    		Object selectionCriteria, Object selectionFields, Object sortCriteria) 
		throws Exception
	{
		return retrieveDataList(dataClass, selectionCriteria, selectionFields, sortCriteria, noModuleNeeded);
	} // end retrieveDataList
    
    public static <T extends BaseDataClass> Collection<T> retrieveDataList(Class<T> dataClass,
    		Object selectionCriteria, Object selectionFields, Object sortCriteria, int moduleId) 
    	throws Exception
    {
    	// select the collection of data objects
    	Collection<T> retValue = new ArrayList<T>();
    	Log.beginLibTrace(dataClass);
    	try {
	    	// create the list logic object
	    	ListLogic<T> list = initListLogic(dataClass, moduleId);
	    	if (null != list)
	    	{
		    	// process all of the selection criteria
				processSelectionCriteria(dataClass, list, selectionCriteria);
				
				// process the fields to be retrieved
				processSelectionFields(dataClass, list, selectionFields);
				
				// process the sort criteria
				processSortCriteria(dataClass, list, sortCriteria);
				
				Log.libTrace("Executing database list query");
				// After execute, the result comes from dataCollection, which returns null when the
				// capsule holds no collection. In that case callers get null rather than the empty
				// list created above.
				list.execute();
		    	
				// retrieve the list of objects
				retValue = dataCollection(list);
	    	} // end if
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end retrieveDataList
    
    /* ************************************************************ */

    /**
     * Sets a parameter value for the data object. The field name can be in
     * any case (upper, lower, mixed) and must be a valid field name.
     * 
     * @param dataClass		the data class to which the field belongs
     * @param params		the Hashtable containing the field name/value pairs
     * @param paramName		the field name associated with the value
     * @param value			the value to use for the field
     * @throws Exception
     */
    public static <T extends BaseDataClass> void putParam(Class<T> dataClass,
    		Hashtable<String,Object> params, String paramName, Object value) 
    	throws Exception
    {
    	if (Log.libTrace())
    	{
    		String msg = "Key: " + paramName + ", Value: " + value;
    		if (null != value)
    			msg += " (" + value.getClass().getSimpleName() + ")";
    		Log.libTrace(msg);
    	} // end if
    	Util.check(dataClass, "Data class");
		Util.check(params, "Parameter table");
	    Util.check(paramName, "Parameter key");
	    // Null values are rejected. putParamNull and putParamIfNotSet store an empty string in
	    // place of null.
	    Util.check(null != value, "Parameter value for key \"" + paramName + "\"");
	    
	    // some values are not fields in the data object. these must be ignored.
	    if (!paramName.contains(".") && !paramName.contains("$") && 
	    		Arrays.binarySearch(ignoreFields, paramName) < 0
				)
	    	 paramName = validateFieldName(dataClass, paramName);
	    // A String is stored unchanged. A Calendar or Date becomes the field's database type. A
	    // Number becomes its decimal text, so Integer 42 gives "42". An Enum becomes its toString,
	    // a Boolean becomes "T" or "F", and anything else is stored as is. java.sql.Date, Time and
	    // Timestamp are Date subclasses, so they are converted again to the field's own type.
	    if (value instanceof String)
	    	params.put(paramName, value); 
	    else
	    	if (value instanceof Calendar)
	    		params.put(paramName, convertDateToFieldType(dataClass, paramName, 
	    				((Calendar)value).getTime()));
	    	else
	    		if (value instanceof Date)
	    			params.put(paramName, convertDateToFieldType(dataClass, paramName, (Date)value));
	    		else
	    			if (value instanceof Number)
	    				params.put(paramName, ((Number)value).toString());
	    			else
	    				if (value instanceof Enum)
	    					params.put(paramName, value.toString());
	    				else
	    					if (value instanceof Boolean)
	    						params.put(paramName, ((Boolean)value).booleanValue() ? "T" : "F");
	    					else
	    						params.put(paramName, value); // a data field that isn't a standard type
    } // end putParam
    
    
    /**
     * Sets a parameter value for the data object (set an empty string if the
     * value is null). The field name can be in any case (upper, lower, mixed) 
     * and must be a valid field name.
     * 
     * @param dataClass		the data class to which the field belongs
     * @param params		the Hashtable containing the field name/value pairs
     * @param paramName		the field name associated with the value
     * @param value			the value to use for the field
     * @throws Exception
     */
    public static <T extends BaseDataClass> void putParamNull(Class<T> dataClass,
    		Hashtable<String,Object> params, String paramName, Object value) 
    	throws Exception
    {
    	// Null becomes an empty string so that putParam's null check passes.
    	if (null == value)
    		value = "";
    	putParam(dataClass, params, paramName, value);
    } // end putParamNull
    
    /**
     * Sets a parameter value for the data object (set an empty string if the
     * value is null) if the table has not already set a value for the parameter. 
     * The field name can be in any case (upper, lower, mixed) 
     * and must be a valid field name. If the table already has the value a new
     * value is not set - existing field values are never overridden. 
     * 
     * @param dataClass		the data class to which the field belongs
     * @param params		the Hashtable containing the field name/value pairs
     * @param paramName		the field name associated with the value
     * @param value			the value to use for the field
     * @throws Exception
     */
    public static <T extends BaseDataClass> void putParamIfNotSet(Class<T> dataClass,
    		Hashtable<String,Object> params, String paramName, Object value) 
    	throws Exception
    {
    	if (null == value)
    		value = "";
    	// The presence check ignores case and uses the name as passed, before any canonical
    	// mapping. An existing "LASTCHANGE" key keeps "lastChange" from being set, and an existing
    	// value is never replaced.
    	if (!MiscUtil.containsKeyIgnoreCase(params, paramName))
    		putParam(dataClass, params, paramName, value);
    } // end putParamIfNotSet
    
    /**
     * Validate that a field name is valid for the referenced data class
     * and return the canonical name value. The canonical value is the native
     * field name (e.g. Matter.matterNumber, AddressLog.log_info, etc.).
     * 
     * @param dataClass		the data class that the field belongs to
     * @param fldName 		the field name
     * @return the canonical name of the field
     * @throws Exception
     */
    public static <T extends BaseDataClass> String validateFieldName(Class<T> dataClass,
    		String fldName) throws Exception
	{
		String retValue = null;
		Util.check(dataClass, "Data Class");
        Util.check(fldName, "Field Name");

        // Errors are collected in this variable so the finally block throws exactly one exception.
        // An unknown field raises DbNoSuchColumnException, and the outer catch then wraps it in a
        // RuleError built from it. Callers therefore always see a RuleError, even for a missing
        // column. If no parser is available, null is returned without any error.
        Exception error = null;
        try {
        	// handle mismatched fields
        	fldName = handleMismatchedFields(dataClass, fldName);
        	
	        DataClassParser dcp = getDataClassParser(dataClass);
	        if (null != dcp)
	        	try {
	        		retValue = dcp.getFieldName(fldName);
	        	} catch (Exception ex) { 
	        		error = new DbNoSuchColumnException(dataClass.getName(), fldName);
	        		throw error;
	        	} // end try
        } catch (Exception ex) {
        	error = new RuleError(ex);
        } finally {
        	if (null != error)
        		throw error;
        } // end try
        return retValue;
	} // end validateFieldName

    /**
     * Return true if the supplied field name is a valid field name, false if not.
     * This method differs from <code>validateFieldName</code> in that an Exception is 
     * not thrown if the field name is invalid.  This is useful in cases where
     * you're checking that the field name is valid and, if not, take some alternate 
     * action.
     * 
     * @param dataClass		The data class this field belongs to
     * @param fldName 		The data class field name to be validated
     * @return <code>true</code> if the field name is valid, <code>false</code> if not.
     */
    public static <T extends BaseDataClass> boolean isValidFieldName(Class<T> dataClass,
    		String fldName)
	{
		boolean retValue = false;
		try {
			if (null != dataClass && !Util.isEmpty(fldName))
			{
	        	// handle mismatched fields
	        	fldName = handleMismatchedFields(dataClass, fldName);
		        DataClassParser dcp = getDataClassParser(dataClass);
		        if (null != dcp) {
		        	// Only whether this throws matters; the returned name is discarded.
		        	dcp.getFieldName(fldName);
		        	retValue = true;
		        } // end if
			} // end if
        } catch (Exception ex) { // ignore
        	retValue = false;
        } // end try
        return retValue;
	} // end isValidFieldName
    
    /**
     * Add a lastChange and changeBy value to the input parameter table. The
     * lastChange value will be the current time. The changeBy value will be 
     * the specified value. If this value is empty, then the current rule tag 
     * is used.
     * 
     * @param dataClass		the data class that the params specify the changes for
     * @param params		the Hashtable parameter value list
     * @param changeBy		the name to use for the changeBy value (if different from
     * 						the rule tag)
     * @throws Exception
     */
    public static <T extends BaseDataClass> void putLastChangeValues(Class<T> dataClass,
    		Hashtable<String,Object> params, String changeBy) throws Exception
    {
       	// set the current last change time and the value to use for change by
        putParam(dataClass, params, "lastChange", Dates.now());
        // An empty changeBy falls back to the current rule tag.
        if (Util.isEmpty(changeBy))
        	changeBy = Util.getRuleTag();
        putParam(dataClass, params, "changeBy", changeBy);
    } // end putLastChangeValues
    
    /**
     * Retrieve a UserField object based on the specified userFieldProfileId, 
     * rowId, sequence, and parent sequence values.
     * 
     * @param userFieldProfileId	the id of the UserFieldProfile object
     * @param rowId					the id value of the object
     * @param sequence				the sequence of the UserField object
     * @param parentSequence		the sequence of the parent field (if any)
     * @return the matching UserField object
     * @throws Exception
     */
    public static UserField retrieveUserField(Integer userFieldProfileId,
    		Integer rowId, Integer sequence, Integer parentSequence) throws Exception
    {
    	return UserFieldUtil.retrieveUserField(userFieldProfileId, rowId, sequence, parentSequence);
    } // end retrieveUserField
    
    /**
     * Retrieves the value of the user-defined field (UserField) for the 
     * specified UserFieldProfile id and rowId, sequence, and parentSequence 
     * values.
     *  
     * @param ufpId			the UserFieldProfile id
     * @param rowId			the rowId of the tab
     * @param sequence		the sequence of the UserField object
     * @param parentSequence the sequence of the parent field (if any)
     * @return the value of the UserField matching the search criteria
     * @throws Exception
     */
    public static String retrieveUserFieldValue(Integer ufpId, Integer rowId,
    		Integer sequence, Integer parentSequence) throws Exception
    {
    	return UserFieldUtil.retrieveUserFieldValue(ufpId, rowId, sequence, parentSequence);
    } // end retrieveUserFieldValue
    
    /**
     * Gets the module id from the params hashtable, or returns -1 if it is not
     * set.  Returns null if params is null.
     */
    protected static Integer getModuleIdFromParams(Hashtable<String,Object> params)
        throws RuleError
    {
        Integer retValue = null;
        // An absent module_id yields noModuleNeeded (-1). A null table yields null, which would
        // fail with a NullPointerException when unboxed into the int that callers use.
        if (null != params)
        {
            retValue = Convert.toInteger(params.get("module_id"));
            if (null == retValue)
                retValue = noModuleNeeded; 
        } // end if
        return retValue;
    }
    
    /**
     * Creates an existing data object based on a specified id value and
     * optional set of input parameters.
     * 
     * @param dataClass		the data class of the object
     * @param idValue		the id value of the object (null for a new object)
     * @param params		the input parameters (if any)
     * @param trans			the transaction to use (may be null)
     * @return the object based on the id value and parameters
     * @throws Exception
     */
    protected static <T extends BaseDataClass> BaseDataClass createDataObject(Class<T> dataClass,
    		Integer idValue, Hashtable<String,Object> params, Transaction trans)
		throws Exception		
	{
    	BaseDataClass retValue = null;
    	Log.beginLibTrace(dataClass);
    	try {
	    	// add the id value to the input parameters so that the view logic can find the existing
	    	// object
	    	if (null == idValue)
	    		idValue = newObjectId;
	    	putParam(dataClass, params, "idValue", idValue);
	    	
	    	// create the ViewLogic object. this tells us if an existing object exists in the database
	    	int moduleId = getModuleIdFromParams(params);
	    	BaseLogic<T> view = initViewLogic(dataClass, moduleId, trans);
	    	
	    	// user field objects are created through their own view handling
	    	if (view instanceof UserFieldView)
	    		retValue = createUserFieldDataObject(view, idValue, params);
	    	else
	    		retValue = createDataObject(view, params);
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end createDataObject
    
    protected static <T extends BaseDataClass> BaseDataClass createDataObject(Class<T> dataClass,
    		Hashtable<String,Object> params, Transaction trans) throws Exception
    {
    	return createDataObject(dataClass, null, params, trans);
    } // end createDataObject
    
    /**
     * Obtains the key field name for a data class using the DataClassHelper
     * implementation for the specified data class. 
     * 
     * @param dataClass		the data class whose key field name is being determined
     * @return the key field name for the data class
     * @throws Exception
     * @see DataClassHelper
     */
    protected static <T extends BaseDataClass> String getKeyFieldName(Class<T> dataClass) throws Exception
	{
    	String retValue = null;
    	Log.beginLibTrace(Util.getClassName(dataClass));
    	try {
    		DataClassHelper helper = getHelper(dataClass);
    		if (null != helper)
    		{
    			// special treatment of userfield helpers since they are handled
    			// differently than any other class
    			if (helper instanceof UserFieldHelper)
    				retValue = "userField_id";
    			else
    				if (!Util.isEmpty(helper.getKeyFieldName()))
    					retValue = helper.getKeyFieldName();
    				else
    					if (null != helper.getTableMetadata())
    						retValue = helper.getTableMetadata().getKeyField();
    		} // end if
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
	} // end getKeyFieldName

    /**
     * Retrieves an existing object from the unit of work by its id.
     * 
     * @param dataClass		the data class of the object
     * @param id			the unique id value that identifies the object
     * 						in the data class table
     * @return the retrieved object from the unit of work or null if
     * 		not found
     * @throws Exception
     */
    protected static <T extends BaseDataClass> T retrieveObjectFromUnitOfWorkById(Class<T> dataClass,
    		Integer id) 
    	throws Exception
	{
    	T retValue = null;
    	Log.beginLibTrace(id);
    	try {
	    	Util.check(dataClass, "Data Class"); 
	        Util.check(id, "Object id");
	        String keyField = getKeyFieldName(dataClass);
	        Util.check(keyField, 
	        		"Unable to get determine primary key for class " +
	        		dataClass.getName());
	        
	        // do a toplink query against the unit of work. if any objects
	        // match the specified expresion as part of that query then
	        // the unit of work returns the object
	        Expression exp = new ExpressionBuilder().get(keyField).equal(id);
	        Collection<T> list = retrieveObjectsFromUnitOfWork(dataClass, exp);
	        // The else pairs with the inner size check. No objects gives null, one object returns
	        // it, and two or more raise a RuleError that names the id.
	        if (list.size() > 0)
	        	if (list.size() == 1)
	        		retValue = list.iterator().next();
	        	else
	        		throw new RuleError("Multiple objects were found for id: " + id);
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
	} // end retrieveObjectFromUnitOfWorkById

    /**
     * Retrieves the objects matching the expression from the unit of work of
     * the current logic creator, which must be an UpdateLogic.
     * 
     * @param dataClass		the data class of the objects
     * @param exp			the selection expression
     * @return the objects matching the expression
     * @throws Exception
     */
    @SuppressWarnings(value = "unchecked")
    protected static <T extends BaseDataClass> Collection<T> retrieveObjectsFromUnitOfWork(Class<T> dataClass,
    		Expression exp) 
    	throws Exception
    {
    	Collection<T> retValue = new ArrayList<T>();
    	Log.beginLibTrace(exp);
    	try {
    		Util.check(dataClass, "Data Class");
    		Util.check(exp, "Expression");
    		
    		// query the objects conforming the results in the unit of work
    		ReadAllQuery query = new ReadAllQuery();
    		query.setReferenceClass(dataClass);
    		query.setSelectionCriteria(exp);
    		// Conforming makes the query also match objects registered or changed in the unit of
    		// work but not yet committed.
    		query.conformResultsInUnitOfWork();
    		LogicCreator lc = Util.getLogicCreator();
    		// This works only while the current logic creator is an UpdateLogic, because the unit
    		// of work is taken from it.
    		Util.check(lc instanceof UpdateLogic, "Logic Creator is not an Update Logic");
    		UnitOfWork uow = ((UpdateLogic)lc).getUow();
    		retValue = (Collection<T>)uow.executeQuery(query);
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end retrieveObjectsFromUnitOfWork

    /**
     * Creates a ViewLogic object for the specified data class and returns it.
     * This allows subclasses to create the appropriate view class and fully
     * customize the returned ViewLogic object as needed.
     * 
     * @param dataClass		the data class whose view result should be returned
     * @return the ViewLogic object for the data class
     * @see ViewLogic
     */
    protected static <T extends BaseDataClass> BaseLogic<T> 
		initViewLogic(Class<T> dataClass, int moduleId, Transaction trans) 
		throws Exception
	{
    	BaseLogic<T> retValue = null;
    	Log.beginLibTrace(dataClass);
    	try {
	    	// the data class cannot be null
	    	Util.check(dataClass, "Data class");
	    	String className = dataClass.getSimpleName();
	    	
	    	// find the ViewLogic for the data class
	    	Class<? extends BaseLogic> viewClass = getViewClass(dataClass);
	    	Util.check(viewClass, "No ViewLogic class found for data class " +
	    			className);
	    	
	    	// create the ViewLogic object
	    	retValue = initLogicClass(viewClass, moduleId, trans);
	    	Util.check(retValue, "Unable to initialize ViewLogic class for data class " +
	    			className);
	    	
	    	// always create the new data value object
	    	if (retValue instanceof ViewLogic) {
	    		ViewLogic vl = (ViewLogic)retValue;
	    		// createNewIfEmpty makes the view return a new object when no row matches. This is
	    		// what turns the -99 id into an insert in saveDataObject. setCustomDataClass
	    		// requests the caller's data class rather than the view's default.
	    		vl.createNewIfEmpty = true;
	    		vl.setCustomDataClass(dataClass);
	    	} // end if
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
	} // end initViewLogic
    
    protected static <T extends BaseDataClass> BaseLogic<T> 
		initViewLogic(Class<T> dataClass, int moduleId) throws Exception
	{
    	return initViewLogic(dataClass, moduleId, null);
	} // end initViewLogic
    
    /**
     * Creates a ViewLogic object for the specified data class and returns it.
     * This allows subclasses to create the appropriate view class and fully
     * customize the returned ViewLogic object as needed.
     * 
     * @param dataClass		the data class whose view result should be returned
     * @return the ViewLogic object for the data class
     * @see ViewLogic
     */
    protected static <T extends BaseDataClass> BaseLogic<T> 
		initViewLogic(Class<T> dataClass) throws Exception
	{
    	return initViewLogic(dataClass, noModuleNeeded, null);
	} // end initViewLogic

	/**
	 * Processes selection criteria and applies it to the list object. The
	 * selection criteria can be specified either as a single object or a 
	 * collection or array of objects. As a single object the criteria can
	 * be specified as a SearchCondition or Expression object. As a collection
	 * or array, the elements must be SearchCondition objects. Any objects
	 * that are not valid selection criteria will cause an exception.
	 * 
	 * @param dataClass		the data class to which the object belongs
	 * @param list			the list object to set the conditions on
	 * @param criteria		the selection criteria
	 * @throws Exception
	 */
	protected static <T extends BaseDataClass> void processSelectionCriteria(Class<T> dataClass,
			ListLogic<T> list, Object criteria) throws Exception
	{
		Log.beginLibTrace();
		try {
			if (null != criteria)
			{
		    	// convert the selection criteria into a valid list
		    	Object[] objArray = null;
		    	// Any object array, including SearchCondition[], takes this branch. Only a single
		    	// Expression is wrapped; an Expression inside an array or a collection is rejected
		    	// below. Null elements are skipped.
		    	if (criteria instanceof Object[])
		    		objArray = (Object[])criteria;
		    	else
		    		if (criteria instanceof Collection)
		    			objArray = ((Collection)criteria).toArray();
		    		else
		    			if (criteria instanceof SearchCondition)
		    			{
		    				objArray = new Object[1];
		    				objArray[0] = criteria;
		    			} 
		    			else
		    				if (criteria instanceof Expression)
		    				{
		    					// A lone Expression is wrapped in a one-element SearchCondition
		    					// array, so the loop below sees the same type as for the other
		    					// inputs.
		    					objArray = new SearchCondition[1];
		    					objArray[0] = new SearchCondition((Expression)criteria);
		    				}
		    				else {
		    					String msg = "Unsupported type for selection criteria: " +
		    							criteria.getClass().getSimpleName();
		    					DbUnsupportedSelectionCriteriaException e = new DbUnsupportedSelectionCriteriaException(msg);
		    					e.setTypeName(criteria.getClass().getName());
		    					throw e;
		    				} // end if-else-if

		    	// insert each of the elements in the list into the search condition collection 
		    	for (Object obj : objArray)
		    		if (null != obj)
		    			if (obj instanceof SearchCondition)
		    				list.addToSearchConditions((SearchCondition)obj);
		    			else {
		    				String msg = "Unsupported type for selection criteria: " +
		    						obj.getClass().getSimpleName();
		    				DbUnsupportedSelectionCriteriaException e = new DbUnsupportedSelectionCriteriaException(msg);
		    				e.setTypeName(obj.getClass().getName());
		    				throw e;
		    			} // end if-else
			} // end if
		} finally {
			Log.endLibTrace();
		} // end try
	} // end processSelectionCriteria
	
	/**
	 * Processes selection fields and applies it to the list object. The
	 * selection fields can be specified either as a single object or a 
	 * collection or array of objects. As a single object the fields list can
	 * be specified as a String, StringBuilder, StringBuffer object. As a 
	 * collection or as an array, multiple object types may be present within
	 * the list (for example strings or Expressions).
	 * 
	 * @param dataClass		the data class to which the object belongs
	 * @param list			the list object to set the conditions on
	 * @param fields		the list of fields to retrieve
	 * @throws Exception
	 */
	protected static <T extends BaseDataClass> void processSelectionFields(Class<T> dataClass,
			ListLogic<T> list, Object fields) throws Exception
	{
		Log.beginLibTrace();
		try {
			if (null != fields)
			{
		    	// convert the selection criteria into a valid list
		    	Object[] objArray = null;
		    	// Accepted forms are any object array, a collection, or one String, StringBuilder
		    	// or StringBuffer.
		    	if (fields instanceof Object[])
		    		objArray = (Object[])fields;
		    	else
		    		if (fields instanceof Collection)
		    			objArray = ((Collection)fields).toArray();
		    		else
		    			if ((fields instanceof String) || 
		    					(fields instanceof StringBuilder) ||
		    					(fields instanceof StringBuffer)
		    					)
		    			{
		    				objArray = new Object[1];
		    				objArray[0] = fields.toString();
		    			} // end if
		    	// Any other single type, a lone Expression included, is rejected here with a plain
		    	// RuleError rather than a Db exception.
		    	if (null == objArray)
		    		throw new RuleError("Unsupported type for selection field list: " +
							fields.getClass().getSimpleName());

		    	// insert each of the elements in the list into the search condition collection 
		    	for (Object obj : objArray)
		    		if (null != obj)
		    		{
		    			// Builders found inside an array or collection are turned into Strings so
		    			// they get the same prefix splitting.
		    			if ((obj instanceof StringBuilder) || 
		    				(obj instanceof StringBuffer))
		    			{
		    				obj = obj.toString();
		    			} // end if

	    				// Entries that are not strings, such as the getAllowingNull expressions
	    				// built for user field joins, are passed through unchanged via a raw cast.
	    				if (obj instanceof String) {
	    					// must break up the string into an array such that
	    					// all of the elements are added (this is for toplink only)
	    					// ex. user.bigness becomes
	    					// user, user.bigness
	    					String[] parts = ((String)obj).split(Pattern.quote("."));
	    					// A string made only of dots splits to an empty array and adds
	    					// nothing.
	    					if (!Util.isEmpty(parts)) {
	    						StringBuilder tmp = new StringBuilder();
	    						for (String part : parts) {
    								if (tmp.length() == 0) {
    									tmp.append(part);
    								} else {
    									tmp.append("." + part);
    								} // end if-else
    								list.addToSelectionFields(tmp.toString());
	    						} // end for
	    					} // end if
	    				} else {
	    				    ((ListLogic)list).addToSelectionFields(obj);
	    				} // end if-else
		    		} // end if
			} // end if
		} finally {
			Log.endLibTrace();
		} // end try
	} // end processSelectionFields
	
	/**
	 * Processes sort criteria and applies it to the list object. The
	 * sort criteria can be specified either as a single object or a 
	 * collection or array of objects. As a single object the criteria can
	 * be specified as a SortCondition or String (StringBuilder, StringBuffer)
	 * object. As a collection or array, the elements must be SortCondition
	 * objects.
	 * 
	 * @param dataClass		the data class to which the object belongs
	 * @param list			the list object to set the conditions on
	 * @param criteria		the sort criteria
	 * @throws RuleError
	 */
	protected static <T extends BaseDataClass> void processSortCriteria(Class<T> dataClass,
			ListLogic<T> list, Object criteria) throws RuleError
	{
		Log.beginLibTrace();
		try {
			if (null != criteria)
			{
		    	// convert the selection criteria into a valid list
		    	Object[] objArray = null;
		    	if (criteria instanceof Object[])
		    		objArray = (Object[])criteria;
		    	else
		    		if (criteria instanceof Collection)
		    			objArray = ((Collection)criteria).toArray();
		    		else
		    			if (criteria instanceof SortCondition)
		    			{
		    				objArray = new Object[1];
		    				objArray[0] = criteria;
		    			} 
		    			else
		    				if ((criteria instanceof String) || 
		    						(criteria instanceof StringBuilder) ||
		    						(criteria instanceof StringBuffer)
		    						)
		    				{
			    				objArray = new Object[1];
			    				// A single string is handed whole to SortCondition. Strings inside
			    				// an array or a collection are rejected below, because only
			    				// SortCondition elements are accepted there.
			    				objArray[0] = new SortCondition(criteria.toString());
		    				}
		    				else {
		    					String msg = "Unsupported type for sort criteria: " +
		    							criteria.getClass().getSimpleName();
		    					DbUnsupportedSortCriteriaException e = new DbUnsupportedSortCriteriaException(msg);
		    					e.setTypeName(criteria.getClass().getName());
		    					throw e;
		    				} // end if-else-if

		    	if (null != objArray)
			    	// insert each of the elements in the list into the sort condition collection 
			    	for (Object obj : objArray)
			    		if (null != obj)
			    			if (obj instanceof SortCondition)
			    				list.addToSortConditions((SortCondition)obj);
			    			else {
			    				String msg = "Unsupported type for sort criteria: " +
			    						obj.getClass().getSimpleName();
			    				DbUnsupportedSortCriteriaException e = new DbUnsupportedSortCriteriaException(msg);
			    				e.setTypeName(obj.getClass().getName());
			    				throw e;
			    			} // end if-else
			} // end if
		} finally {
			Log.endLibTrace();
		} // end try
	} // end processSortCriteria
	
	/**
	 * Retrieves the list of data objects from the list logic and returns
	 * it. This method empties the contents of the collection from the
	 * data capsule so that each invocation returns its own collection.
	 * 
	 * @param list		the list containing the objects
	 * @return the collection of objects, or null if there is none
	 */
	@SuppressWarnings(value = "unchecked")
	protected static <T extends BaseDataClass> Collection<T> dataCollection(
			ListLogic<T> list)
	{
		Collection<T> retValue = null;
		Log.beginLibTrace(Util.getClassName(list));
		try {
			// make sure that the capsule holds a data collection
			if ((null != list) && 
				(null != list.getDataCapsule()) &&
				(null != list.getDataCapsule().getDataColl()))	{
				DataCapsule<T> capsule = (DataCapsule<T>)list.getDataCapsule();
				retValue = capsule.getDataColl();
			 	// Setting the capsule's collection to null detaches the returned collection from
			 	// the list logic. Any exception here is swallowed and yields null. Null is also
			 	// returned when the capsule holds no collection.
			 	capsule.setDataColl(null);
			} // end if
		} catch (Exception ex) { // ignore errors
		} finally {
			Log.endLibTrace(retValue);
		} // end try
		return retValue;
	} // end dataCollection

    /**
     * Returns the DataClassParser object that is used for parsing and
     * managing the a data class reflection. If the DataClassParser object
     * has not been created yet then a new instance is created and stored
     * for reuse.
     * 
     * @param dataClass		the data class for the DataClassParser
     * @return the data class parser associated with the data class
     * @throws Exception
     */
	protected static <T extends BaseDataClass> DataClassParser getDataClassParser(Class<T> dataClass) 
		throws Exception
	{
		DataClassParser retValue = null;
		Log.beginLibTrace(dataClass);
		try {
			if (null != dataClass)
			{
		        // Parsers are cached per exact class. Each is built once from a fresh instance, so
		        // every data class needs a no-argument constructor that newInstance can call.
		        // Entries are never removed.
		        retValue = parserCache.get(dataClass);
		        if (null == retValue)
		        {
		        	retValue = new DataClassParser(dataClass.newInstance());
		        	parserCache.put(dataClass, retValue);
		        } // end if
			} else
				Log.ruleError("DataClass is null");
		} finally {
			Log.endLibTrace(retValue);
		} // end try
		return retValue;
	} // end getDataClassParser
	
	/**
	 * Find the ViewLogic class for the specified data class. UserField and
	 * Address classes use fixed view classes; other classes are resolved
	 * through their DataClassHelper.
	 * 
	 * @param dataClass the data class to find the view logic class for
	 * @return the ViewLogic class for the data class, or null if not found
	 * @throws Exception
	 * @see ViewLogic
	 */
	protected static <T extends BaseDataClass> Class<? extends BaseLogic> getViewClass(Class<T> dataClass) 
		throws Exception
	{
		Class<? extends BaseLogic> retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(dataClass, "Data class");
			String className = dataClass.getSimpleName();
			// UserField and Address, including their subclasses, map to fixed view classes and
			// need no registered helper.
			if (UserField.class.isAssignableFrom(dataClass))
				retValue = UserFieldView.class;
			else
				if (Address.class.isAssignableFrom(dataClass))
					retValue = AddressView.class;
				else
				{
					// find the helper for the data class
					DataClassHelper helper = getHelper(dataClass);
					Util.check(helper, "Unable to get helper class for " + className);
					
					// find the ViewLogic for the data class
					retValue = helper.getTableMetadata().getViewLogicClass();
				} // end if-else
		} finally {
			Log.endLibTrace(retValue);
		} // end try
		return retValue;
	} // end getViewClass
	
	/**
	 * Find the ListLogic class for the specified data class through its
	 * DataClassHelper.
	 * 
	 * @param dataClass the data class to find the list logic class for
	 * @return the ListLogic class for the data class, or null if not found
	 * @throws Exception
	 * @see ListLogic
	 */
	protected static <T extends BaseDataClass> Class<? extends BaseLogic<T>> getListClass(Class<T> dataClass)
		throws Exception
	{
		Class<? extends BaseLogic<T>> retValue = null;
		Log.beginLibTrace();
		try {
			String className = dataClass.getSimpleName();
			
			// find the helper for the data class
			DataClassHelper helper = getHelper(dataClass);
			Util.check(helper, "Unable to get helper class for " + className);

			// find the ListLogic for the data class
			retValue = helper.getTableMetadata().getListLogicClass();
		} finally {
			Log.endLibTrace(retValue);
		} // end try
		return retValue;
	} // end getListClass
	
	/**
	 * Find the UpdateLogic class for the specified data class. UserField
	 * classes use the program specific update class; other classes are
	 * resolved through their DataClassHelper.
	 * 
	 * @param dataClass the data class to find the update logic class for
	 * @return the UpdateLogic class for the data class, or null if not found
	 * @throws Exception
	 * @see UpdateLogic
	 */
	protected static <T extends BaseDataClass> Class<? extends BaseLogic<T>> 
		getUpdateClass(Class<T> dataClass, int moduleId) 
		throws Exception
	{
		Class<? extends BaseLogic<T>> retValue = null;
		Log.beginLibTrace();
		try {
			String className = dataClass.getSimpleName();
			
			if (UserField.class.isAssignableFrom(dataClass))
				retValue = getUserFieldUpdateClass(moduleId);
			else
			{
				// find the helper for the data class
				DataClassHelper helper = getHelper(dataClass);
				Util.check(helper, "No helper class found for data class " +
						className);
				
				// find the UpdateLogic for the data class
				retValue = (Class<? extends BaseLogic<T>>)helper.getTableMetadata().getUpdateLogicClass();
			} // end if-else
		} finally {
			Log.endLibTrace(retValue);
		} // end try
		return retValue;
	} // end getUpdateClass
	
	/**
	 * Find the UpdateLogic class for the UserField object.
	 * 
	 * @param moduleId the current module id
	 * @return the UpdateLogic class for the UserField objects
	 * @throws Exception
	 * @see UpdateLogic
	 */
	@SuppressWarnings(value = "unchecked")
	protected static <T extends BaseDataClass> Class<? extends BaseLogic<T>> 
		getUserFieldUpdateClass(int moduleId) 
		throws Exception
	{
		Class<? extends BaseLogic<T>> retValue = null;
		Log.beginLibTrace();
		try {
			// program id 2 is the secretariat program
			if (RuleContext.getCurrent().getProgramId() == 2)
				retValue = (Class<? extends BaseLogic<T>>)new SecrLogicHelper().getUserFieldUpdateClass(moduleId);
			else
				retValue = (Class<? extends BaseLogic<T>>)new eCounselLogicHelper().getUserFieldUpdateClass(moduleId);
		} finally {
			Log.endLibTrace(retValue);
		} // end try
		return retValue;
	} // end getUserFieldUpdateClass
	
	/**
	 * Find the DeleteLogic class for the specified data class. InvoiceApproval
	 * uses a fixed delete class; other classes are resolved through their
	 * DataClassHelper.
	 * 
	 * @param dataClass the data class to find the delete logic class for
	 * @return the DeleteLogic class for the data class, or null if not found
	 * @throws Exception
	 * @see DeleteLogic
	 */
	protected static <T extends BaseDataClass> Class<? extends BaseLogic> getDeleteClass(Class<T> dataClass)
		throws Exception
	{
		Class<? extends BaseLogic> retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(dataClass, "Data class");
			String className = dataClass.getSimpleName();
			
			// Only the exact InvoiceApproval class takes the fixed delete class. Its subclasses go
			// through their helper.
			if (dataClass == InvoiceApproval.class)
				retValue = InvoiceApprovalDelete.class;
			else
			{
				// find the helper for the data class
				DataClassHelper helper = getHelper(dataClass);
				Util.check(helper, "No helper class found for data class " +
						className);
				
				// find the DeleteLogic for the data class
				retValue = helper.getTableMetadata().getDeleteLogicClass();
			} // end if-else
		} finally {
			Log.endLibTrace(retValue);
		} // end try
		return retValue;
	} // end getDeleteClass

    // ----------------------------------------------------------------- //
    // private methods
    // ----------------------------------------------------------------- //
    
    /**
     * Creates a logic object for the specified class and returns it.
     * This allows subclasses to create the appropriate logic class and fully
     * customize the returned logic object as needed.
     * 
     * @param logicClass	the logic class that needs to be created
     * @return the logic object
     * @see ViewLogic
     */
    private static <T extends BaseDataClass,L extends BaseLogic<T>> BaseLogic<T> 
		initLogicClass(Class<L> logicClass, int moduleId, Transaction trans) 
		throws Exception
	{
    	BaseLogic<T> retValue = null;
    	// create the logic object
    	Log.beginLibTrace(logicClass);
    	try {
	    	Util.check(logicClass, "Logic Class");
	    	retValue = Util.getLogicCreator().initLogicClass(logicClass, true);
	    	Util.check(retValue, "Unable to initialize logic class for " +
	    			Util.getClassName(logicClass));
	    	retValue.setSystemOp(true);
	    	retValue.setRuleType(null);
	    	retValue.setDatasetIgnoreCustomizeData(true);
	    	// The module-id requirement is checked only for ModuleLogic instances. A listed class
	    	// that is not a ModuleLogic is never checked. isAssignableFrom means subclasses of the
	    	// listed logic classes also require a module id.
	    	if (retValue instanceof ModuleLogic)
	    	{
	    		// make sure that a module id is set if needed for the module logic object
	    		for (Class<?> clazz : classesThatRequireModuleId)
	    			if (clazz.isAssignableFrom(logicClass))
	    				if (moduleId == noModuleNeeded)
	    				{
	    					String msg = "Module Id must be set for the " + 
	    			    			logicClass.getSimpleName() + " class.";
	    			    	DbModuleIdRequiredException e = new DbModuleIdRequiredException(msg);
	    			    	e.setTypeName(logicClass.getName());
	    			    	throw e;
	    				} // end if
	    		ModuleLogic modLogic = (ModuleLogic)retValue;
	    		// With noModuleNeeded the module id is left untouched rather than being set to -1.
	    		if (moduleId != noModuleNeeded)
	    			modLogic.setModuleID(moduleId);
	    		modLogic.setIgnoreDataNotAvailable(true);
	    	} // end if
	    	initTransaction(retValue, trans);
    	} finally {
    		Log.endLibTrace(Util.getClassName(retValue));
    	} // end try
    	return retValue;
	} // end initLogicClass
    
    /**
     * Initialize the transaction for the supplied logic class.
     * 
     * @param lc  the logic to be performed
     * @param trans the transaction to which lc is to be added
     * 
     * @throws Exception if the trans doesn't have a unit of work set.
     */
    private static <T extends BaseDataClass> void initTransaction(BaseLogic<T> lc, Transaction trans) throws Exception {
        // With no transaction, nothing is bound. The first logic added to a transaction acquires
        // the unit of work from its own client session, and later logics share it. Only
        // DataChangeLogic instances are registered as updaters and handed the unit of work; views
        // and lists can only seed it.
        if (null != trans) {
            if (null == trans.getUnitOfWork()) {
                trans.setUnitOfWork(lc.getClientSession().acquireUnitOfWork());
            }
            if (lc instanceof DataChangeLogic) {
                DataChangeLogic dcl = (DataChangeLogic)lc;
                trans.addUpdater(dcl);
                // This can trigger only if acquireUnitOfWork returned null above, because a unit
                // of work once set is never cleared here.
                if (null == trans.getUnitOfWork()) {
                    throw new Exception("initTransaction: Unit of work is null for update request");
                } // end if
                dcl.setUow(trans.getUnitOfWork());            
            } // end if
        }
    } // end initTransaction

    /**
     * Creates an object using the specified ViewLogic object and 
     * parameters. If an object matching the parameters does not exist
     * in the database then a new record object is created for the
     * ViewLogic class.
     * <p>Note it is the caller's responsibility to set valid parameters 
     * for the view object (user code, user program, username, user 
     * program group id, and role).
     * 
     * @param view			the view object to use to create the object
     * @param params		the view parameters (if null then the essential
     * 						input parameters are used)
     * @return the created data object based on the view and parameters
     * @throws Exception
     */
    private static <T extends BaseDataClass> T createDataObject(BaseLogic<T> view, Hashtable<String,Object> params) 
    	throws Exception
    {
    	T retValue = null;
    	Log.beginLibTrace(Util.getClassName(view));
    	try {
	    	// validate the view object. at this point it must be a ViewLogic object
	    	Util.check(view, "View object");
	    	
	    	if (!(view instanceof ViewLogic))
	    		throw new RuleError("View is not an instance of a ViewLogic class");
	    	
	    	ViewLogic vLogic = (ViewLogic)view;
	    	
	    	// for case of update/delete it is assumed that one of the derived
	    	// initViewLogic methods have set the input parameters. it is also assumed
	    	// that the input parameters have set the idValue field if an update is
	    	// being performed
	    	if (params == null)
	    	    // build an empty list
	    	    params = createInputParameters();
    		view.setInputParameters(params);

	    	// view the data using the binding parameters that are available
			Log.libTrace("Executing database view query");
			view.execute();

			// Because initViewLogic set createNewIfEmpty, this is a new object when no row
			// matched.
			retValue = (T)vLogic.getViewObject();
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
	} // end createDataObject
    
    /**
     * Creates a UserField object and returns it. Depending on whether the
     * specified UserField object is new or not either the object is created
     * through the view or selected from the database.
     * <p>Note the following parameters must be set for a new UserField object:
     * <ul>
     *   <li> userFieldProfile_id</li>
     *   <li> row_id</li>
     * </ul>
     * 
     * @param view			the view object used to retrieve the UserField object
     * @param idValue		the id value of the UserField. if this value is 
     * 						null or DbBase.newObjectId then the object is new.
     * @param params		the view parameters
     * @return the UserField object
     * @throws Exception
     */
    private static <T extends BaseDataClass> BaseDataClass createUserFieldDataObject(BaseLogic<T> view, 
    		Integer idValue, Hashtable<String,Object> params) throws Exception
    {
    	BaseDataClass retValue = null;
    	Log.beginLibTrace(Util.getClassName(view));
    	try {
	    	// validate the view object. at this point it must be a UserFieldView object
	    	Util.check(view, "View object");
	    	if (!(view instanceof UserFieldView))
	    		throw new RuleError("View object must be a UserFieldView");
	    	UserFieldView ufView = (UserFieldView)view;
	    	// A new UserField needs userFieldProfile_id and row_id in params. row_id is copied
	    	// into masterIdValue, which putParam stores without validation because it is in
	    	// ignoreFields.
	    	if (isNewObject(idValue))
	    	{
	        	if (Util.isEmpty(params))
	        		throw new RuleError("Input parameters not set");
	        	Integer userFieldProfileId = Convert.toInteger(params.get("userFieldProfile_id"));
	        	if (userFieldProfileId == null) {
	        	    throw new RuleError("userFieldProfile_id value must be set in params for UserField objects");
	        	}
	        	ufView.setUserFieldProfileId(userFieldProfileId);
	        	Integer row_id = Convert.toInteger(params.get("row_id"));
	        	if (row_id == null) {
	        	    throw new RuleError("row_id value must be set in params for UserField objects");
	        	}
	        	putParam(UserField.class, params, "masterIdValue", row_id);
	    		view.setInputParameters(params);

				Log.libTrace("Executing database view query");
	    		view.execute();		    	

	    		retValue = ufView.getUserField();
	    	} else {
	    		// retrieve the UserField for the idValue
	    		final SearchCondition[] criteria = {
	    			Expr.isEqual("userField_id", idValue) };
	    		final String[] fields = { "userField_id", "dataType", "module_id", "userFieldValue", "sequence" };
	    		retValue = retrieveUniqueObject(UserField.class, criteria, fields);
	    	} // end if
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end createUserFieldDataObject
    

    /**
     * Obtains the distinct data type names of the specified UserFieldProfile
     * objects. 
     * 
     * @param ufpIds	the UserFieldProfile ids
     * @return the user-defined field data type names
     * @throws Exception 
     */
    private static Collection<String> retrieveDistinctDataTypes(Integer[] ufpIds) throws Exception
    {
    	Collection<String> retValue = new ArrayList<String>();
    	Log.beginLibTrace();
    	try {
	    	String sql = "select :COLNAMES: from :TQ:UserFieldProfile " +
	    			"where (userFieldProfile_id in (" + Sql.toSqlStringList(ufpIds) + "))";
	    	Object[] params = { };

	    	// Only distinct dataType values are selected, so each type appears once however many
	    	// profiles share it.
	    	String[] colNames = { "distinct(dataType) as dataType" };
	    	retValue = Sql.select(sql, params, colNames, String.class);
    	} finally {
    		Log.endLibTrace(retValue);
    	} // end try
    	return retValue;
    } // end retrieveDistinctDataTypes
    
	// ----------------------------------------------------------------- //
    // START user field methods
	// ----------------------------------------------------------------- //
    
	/**
	 * Allocate and return the next free value for the sequence of an
	 * UserField object.
	 * 
	 * @return the unique sequence value
	 * @throws Exception
	 */
	public static Integer allocateNextUserFieldSequence() 
		throws Exception
	{
		return UserFieldUtil.allocateNextUserFieldSequence();
	} // end allocateNextUserFieldSequence
     
	/**
	 * Set or update the value for an UserField object.
	 * 
	 * @see #allocateNextUserFieldSequence()
	 * @param rowId		        the value of the rowId attribute
	 * @param sequence         sequence number for the UserField object
	 * @param parentSequence   the sequence value of the parent field (if any)
	 * @param ufpId		        the value of the ufpId attribute
	 * @param dataType		    the dataType attribute value
	 * @param moduleId          value of the module_id attribute
	 * @param value			    the value to use for the userFieldValue attribute
	 * @param changeBy          the changeBy value
	 * @param trans             the transaction instance to use for the update
	 * @return the UserField object that was added or updated
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(int rowId, Integer sequence, Integer parentSequence,
			int ufpId, String dataType, int moduleId, Object value, 
			String changeBy, Transaction trans) 
		throws Exception
	{
		return UserFieldUtil.setUserFieldValue(rowId, sequence, parentSequence, ufpId, dataType, moduleId, value, changeBy, trans);
	} // end setUserFieldValue
	
	/**
	 * Set or update the value for an UserField object.
	 * 
	 * @param uf		        the UserField object to be updated
	 * @param value			    the value to use for the userFieldValue attribute
	 * @param changeBy          the changeBy value
	 * @param trans             the transaction instance to use for the update
	 * @return the UserField object that was added or updated
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(UserField uf, Object value, 
			String changeBy, Transaction trans) 
		throws Exception
	{
		return UserFieldUtil.setUserFieldValue(uf, value, changeBy, trans);
	} // end setUserFieldValue
	
	/**
	 * Set or update the value for an UserField object.
	 * 
	 * @param uf		        the UserField object to be updated
     * @param value             the value to use for the userFieldValue attribute
     * @param changeBy          the changeBy value
	 * @return the UserField object that was added or updated
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(UserField uf, Object value, String changeBy) 
		throws Exception
	{
		return UserFieldUtil.setUserFieldValue(uf, value, changeBy);
	} // end setUserFieldValue
	
	/**
	 * Set or update the value for an UserField object.
	 * 
	 * @see #allocateNextUserFieldSequence()
	 * @param rowId		        the value of the rowId attribute
	 * @param sequence         sequence number for the UserField object
	 * @param parentSequence   the sequence value of the parent field (if any)
	 * @param ufpId		        the value of the ufpId attribute
	 * @param moduleId          value of the module_id attribute
	 * @param value			    the value to use for the userFieldValue attribute
	 * @param changeBy          the changeBy value
	 * @param trans             the transaction instance to use for the update
	 * @return the UserField object that was added or updated
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(int rowId, Integer sequence, Integer parentSequence,
			int ufpId, int moduleId, Object value, 
			String changeBy, Transaction trans) 
		throws Exception
	{
		return UserFieldUtil.setUserFieldValue(rowId, sequence, parentSequence, ufpId, moduleId, value, changeBy, trans);
	} // end setUserFieldValue
	
	/**
     * Set or update the value for an UserField object.
     * 
     * @see #allocateNextUserFieldSequence()
     * @param rowId     the value of the rowId attribute
     * @param sequence  sequence number for the UserField object
     * @param parentSequence   the sequence value of the parent field (if any)
     * @param ufpId     the value of the ufpId attribute
     * @param moduleId          value of the module_id attribute
     * @param value     the value to use for the userFieldValue attribute
     * @param changeBy          the changeBy value
     * @return the UserField object that was added or updated
     * @throws Exception
     */
	public static UserField setUserFieldValue(int rowId, Integer sequence, Integer parentSequence,
			int ufpId, int moduleId, Object value, 
			String changeBy) 
		throws Exception
	{
		return UserFieldUtil.setUserFieldValue(rowId, sequence, parentSequence, ufpId, moduleId, value, changeBy);
	} // end setUserFieldValue
	
	public static UserField setUserFieldValue(int rowId, Integer sequence,
			int ufpId, int moduleId, Object value, 
			String changeBy, Transaction trans) 
		throws Exception
	{
		return UserFieldUtil.setUserFieldValue(rowId, sequence, ufpId, moduleId, value, changeBy, trans);
	} // end setUserFieldValue
	
	public static UserField setUserFieldValue(int rowId, Integer sequence,
            int ufpId, int moduleId, Object value, 
            String changeBy) 
        throws Exception
    {
	    return UserFieldUtil.setUserFieldValue(rowId, sequence, ufpId, moduleId, value, changeBy);
    } // end setUserFieldValue
	
	/**
	 * Set or update the value for an UserField object.
	 * 
	 * @see #allocateNextUserFieldSequence()
	 * @param rowId		        the value of the rowId attribute
	 * @param ufpId		        the value of the ufpId attribute
	 * @param moduleId          value of the module_id attribute
	 * @param value			    the value to use for the userFieldValue attribute
	 * @param changeBy          the changeBy value
	 * @param trans             the transaction instance to use for the update
	 * @return the UserField object that was added or updated
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(int rowId,
            int ufpId, int moduleId, Object value, 
            String changeBy, Transaction trans) 
        throws Exception
    {
	    return UserFieldUtil.setUserFieldValue(rowId, ufpId, moduleId, value, changeBy, trans);
    } // end setUserFieldValue
	
	public static UserField setUserFieldValue(int rowId,
            int ufpId, int moduleId, Object value, 
            String changeBy) 
        throws Exception
    {
	    return UserFieldUtil.setUserFieldValue(rowId, ufpId, moduleId, value, changeBy);
    } // end setUserFieldValue
	
    /**
     * Places the user field values for the specified profile and row in the
     * supplied hashtable.
     *
     * @param dataClass          the UserField data class
     * @param params             the hashtable of parameters to be used in the update
     * @param userFieldProfileId the UserFieldProfile id
     * @param rowId              the row id
     * @param moduleId           the module id
     * @throws Exception
     */
    public static <T extends UserField> void putUserFieldValues(Class<T> dataClass,
        Hashtable<String,Object> params, Integer userFieldProfileId, Integer rowId, int moduleId) 
        throws Exception
    {
        UserFieldUtil.putUserFieldValues(dataClass, params, userFieldProfileId, rowId, moduleId);
    } // end putUserFieldValues
    
    /**
     * Places the value of an UserField object in the supplied hashtable
     * to be used during an update.
     *
     * @see #allocateNextUserFieldSequence()
     * @param dataClass      the value of the dataClass attribute
     * @param params         the hashtable of parameters to be used in the update
     * @param value             the value to use for the userFieldValue attribute
     * @param dataType          the dataType attribute value
     * @param currentUserField  the UserField object, if already existing
     * @return true if data is valid
     * @throws Exception
     */
    public static <T extends UserField> boolean putUserFieldValue(Class<T> dataClass,
        Hashtable<String,Object> params, Object value, String dataType, UserField currentUserField) 
        throws Exception
    {
        return UserFieldUtil.putUserFieldValue(dataClass, params, value, dataType, currentUserField);
    } // end putUserFieldValue
    
    /**
     * Places the value of an UserField object in the supplied hashtable
     * to be used during an update.
     *
     * @see #allocateNextUserFieldSequence()
     * @param dataClass      the value of the dataClass attribute
     * @param params         the hashtable of parameters to be used in the update
     * @param ufpId          the UserFieldProfile id
     * @param value             the value to use for the userFieldValue attribute
     * @return true if data is valid
     * @throws Exception
     */
    public static <T extends UserField> boolean putUserFieldValue(Class<T> dataClass,
        Hashtable<String,Object> params, Integer ufpId, Object value) 
        throws Exception
    {
        return UserFieldUtil.putUserFieldValue(dataClass, params, ufpId, value);
    } // end putUserFieldValue
    
    /**
	 * Retrieves a UserFieldProfile object by its id value.
	 * 
	 * @param ufpId 		the id of the UserFieldProfile object
	 * @return the UserFieldProfile object matching the id
	 * @throws Exception
	 * @deprecated Use {@link #retrieveUserFieldProfileById(Integer)} instead
	 */
    @Deprecated    
    public static UserFieldProfile getUserFieldProfileForId(int ufpId) 
		throws Exception 
	{ 
        return UserFieldProfileUtil.getUserFieldProfileForId(ufpId);
    } // end getUserFieldProfileForId

    /**
	 * Retrieves a UserFieldProfile object by its id value.
	 * 
	 * @param ufpId 		the id of the UserFieldProfile object
	 * @return the UserFieldProfile object matching the id
	 * @throws Exception
	 */
    public static UserFieldProfile retrieveUserFieldProfileById(Integer ufpId) 
        throws Exception 
    { 
        return UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
    } // end retrieveUserFieldProfileById

    /**
     * Retrieves the UserFieldProfile ids for the specified tab.
     * 
     * @param tabID The tab ID to retrieve the profile ids for.
     * @return An array of UserFieldProfile IDs for the given tab.
     * @throws Exception
     */
    public static Integer[] retrieveUserFieldProfileIdsForTab (Integer tabID) 
        throws Exception
    {
        return UserFieldProfileUtil.retrieveUserFieldProfileIdsForTab(tabID);
    } // end retrieveUserFieldProfileIdsForTab
	
	// ----------------------------------------------------------------- //
    // END user field methods
	// ----------------------------------------------------------------- //
    
	// ----------------------------------------------------------------- //
    // START invoice methods
	// ----------------------------------------------------------------- //

	/**
	 * Rejects an invoice in the system and returns it.
	 * 
	 * @param invoiceId				Invoice.invoice_id value
	 * @param rejectionComments		rejection comments for the invoice
	 * @return the Invoice that was processed
	 */
    public static Invoice rejectInvoice(Integer invoiceId, String rejectionComments) 
    	throws Exception
    {
        return InvoiceUtil.rejectInvoice(invoiceId, rejectionComments);
    } // end rejectInvoice
	
	/**
	 * Puts an invoice on hold in the system and returns it.
	 * 
	 * @param invoiceId				Invoice.invoice_id value
	 * @return the Invoice that was processed
	 */
    public static Invoice putInvoiceOnHold(Integer invoiceId)
    	throws Exception
    {
        return InvoiceUtil.putInvoiceOnHold(invoiceId);
    } // end putInvoiceOnHold

	/**
	 * Puts an invoice on hold in the system and returns it.
	 * 
	 * @param updateValues a set of optional values to use for the update
	 * @param invoiceId	    Invoice.invoice_id value
	 * @return the Invoice that was processed
	 */
    public static Invoice putInvoiceOnHold(Hashtable<String,Object> updateValues, Integer invoiceId) 
    	throws Exception
    {
        return InvoiceUtil.putInvoiceOnHold(invoiceId, updateValues);
    } // end putInvoiceOnHold

	/**
	 * Posts an invoice in the system and returns it.
	 * 
	 * @param invoiceId	    Invoice.invoice_id value
	 * @return the Invoice that was posted
	 */
    public static Invoice postInvoice(Integer invoiceId)
    	throws Exception
    {
        return InvoiceUtil.postInvoice(invoiceId);
    } // end postInvoice

	/**
	 * Posts an invoice in the system and returns it.
	 * 
	 * @param invoiceId	    Invoice.invoice_id value
	 * @param updateValues a set of optional values to use for the update
	 * @return the Invoice that was posted
	 */
    public static Invoice postInvoice(Integer invoiceId, Hashtable<String,Object> updateValues) 
    	throws Exception
    {
        return InvoiceUtil.postInvoice(invoiceId, updateValues);
    } // end postInvoice

    /**
	 * Writes (or appends) audit rule warning text to an Invoice object and stores
	 * the update in the database.
	 * 
	 * @param invoiceId		the invoiceId of the object to update
	 * @param msg			the text to update
	 * @param behavior		the behavior to use when writing the text
	 * @throws Exception
	 */
    public static void updateInvoiceAuditWarning(Integer invoiceId, 
    		String msg, TextUpdateBehavior behavior) 
    	throws Exception
	{
        InvoiceUtil.updateInvoiceAuditWarning(invoiceId, msg, behavior);
	} // end updateInvoiceAuditWarning  

    public static void recalcInvoiceAllocations(MatterInvoice mi) 
    	throws Exception
    {
        InvoiceUtil.recalcMatterInvoiceAllocations(mi);
    } // end recalcInvoiceAllocations  
   
	/**
	 * Gets the LookupCodeCategory_id for the lookup code type described by
	 * the supplied arguments.
	 * 
	 * @param domainClass           the class of the domain instance
	 * @param attributeName         the name of the attribute within the domain whose
	 * 							    LookupCodeCategory should be returned
	 * @param moduleId              the module_id associated with the supplied domain object
	 * @return                      the LookupCodeCategory id
	 * @see                         #getLookupCodeValues(Class, String, int)
	 * @throws Exception
	 */
    public static Integer getLookupCodeCategoryId(Class domainClass, String attributeName,
    		int moduleId) throws Exception
    {
    	return LookupCodeUtil.getLookupCodeCategoryId(domainClass, attributeName, Integer.valueOf(moduleId));
    } // end getLookupCodeCategoryId

	/**
	 * Gets the lookup code values associated with the domain class and attributeName.
	 * 
	 * @param domainClass           the class of the domain instance
	 * @param attributeName         the name of the attribute within the domain whose
	 * 							    LookupCodeCategory should return the values
	 * @param moduleId              the module_id associated with the supplied domain object
	 * @return                      the set of lookup code strings
	 * @see                         #getLookupCodeCategoryId(Class, String, int)
	 * @throws Exception
	 */
	public static <T extends BaseDataClass> Set<String> getLookupCodeValues(Class<T> domainClass, String attributeName,
			int moduleId) throws Exception
	{
		return LookupCodeUtil.getLookupCodeValues(domainClass, attributeName, Integer.valueOf(moduleId));
	} // end getLookupCodeValues

	// ----------------------------------------------------------------- //
    // END invoice methods
	// ----------------------------------------------------------------- //
	
    /**
     * Retrieves the On-Demand Records built from the UserField objects that
     * match the specified row, sequence, tab, and UserFieldProfile ids. If the
     * tab id or module id is not given it is taken from the first
     * UserFieldProfile.
     * 
     * @param odrClass the OnDemandRecord class to create
     * @param rowId query criteria
     * @param sequence query criteria
     * @param parentSequence query criteria
     * @param tabId query criteria
     * @param moduleId query criteria
     * @param ufpIds query criteria
     * @return retrieved requested odr objects
     * @throws Exception if query criteria is bad
     */
    public static <T extends OnDemandRecord> Collection<T> retrieveOnDemandRecords(Class<T> odrClass,
            Integer rowId, Integer sequence, Integer parentSequence, Integer tabId, int moduleId, 
            Integer[] ufpIds) 
        throws Exception
    {
        Collection<T> retValue = new ArrayList<T>();
        Log.beginLibTrace("Row: " + rowId + ", Sequence: " + sequence + 
                ", Tab: " + tabId + ", UfpIds: " + ufpIds);
        try {
            Util.check(odrClass, "OnDemandRecord class");
            Util.check(rowId != null || sequence != null, "Either the Row Id or Sequence number must be specified");
            Util.check(ufpIds, "UserField Profile Ids");
            Util.check(ufpIds.length > 0, "UserField Profile Ids list is empty");
            // If either the tab id or the module id is missing, both are taken from the first
            // profile, replacing the one that was given. For example, tabId null with moduleId 7
            // ends with the first profile's tab and module.
            if (null == tabId || moduleId == noModuleNeeded) {
                // take the tab and module from the first profile
                UserFieldProfile ufp = retrieveUserFieldProfileById(ufpIds[0]);
                Util.check(ufp, "Unable to determine tab id. Invalid userfieldprofile id: " + ufpIds[0]);
                tabId = ufp.getTab_id();
                moduleId = ufp.getModule_id();
                Util.check(tabId, "Tab Id");
                Util.check(moduleId, "Module Id");
            } // end if
            
            // because there are important constraints that need to be set on 
            // the ListLogic object it needs to be retrieved directly
            final Class<UserField> dataClass = UserField.class;
            final UserFieldList list = (UserFieldList)initListLogic(dataClass, 
                    moduleId);
            
            List<SearchCondition> criteria = new ArrayList<SearchCondition>();
            // add the required conditions
            criteria.add(Expr.isEqual("tab_id", tabId));
            criteria.add(Expr.isIn("userFieldProfile_id", ufpIds));
            // add a constraint on the row/sequence that was specified
            if (null != rowId)
                criteria.add(Expr.isEqual("row_id", rowId));
            if (null != sequence)
                criteria.add(Expr.isEqual("sequence", sequence));
            if (null != parentSequence)
                criteria.add(Expr.isEqual("parentSequence", parentSequence));
            
            Object[] simpleFields = {"userFieldProfile_id", "userFieldValue", "dataType",
                    "userEditMask", "dateField", "logicalField",
                    "numberField", "stringField", "urlField", "sequence", "parentSequence"};
            // getAllowingNull builds outer joins, so user fields without a comment, entity or
            // matter still come back.
            Object[] commentFields = {"comments_id", new ExpressionBuilder().getAllowingNull("comments")};
            Object[] entityFields = {"entity_eid", new ExpressionBuilder().getAllowingNull("entity")};
            Object[] matterFields = {"matterNumber_id", new ExpressionBuilder().getAllowingNull("matter")};
            List<Object> fields = new ArrayList<Object>(Arrays.asList(simpleFields));
            
            Collection<String> dataTypes = retrieveDistinctDataTypes(ufpIds);
            // Type names are matched ignoring case, and "Select - Entity" and "Select - Person"
            // both use the entity join. Extra fields and joins are added only for data types
            // present among the given profiles.
            if (Util.containsIgnoreCase(dataTypes, "Comment")) 
            {
                fields.addAll(Arrays.asList(commentFields));
                list.setJoinWithLongComments(true);
            } // end if
            if (Util.containsIgnoreCase(dataTypes, "Select - Entity") || 
                    Util.containsIgnoreCase(dataTypes, "Select - Person")) 
            {
                fields.addAll(Arrays.asList(entityFields));
                list.setJoinWithEntity(true);
            } // end if
            if (Util.containsIgnoreCase(dataTypes, "Select - Matter")) 
            {
                fields.addAll(Arrays.asList(matterFields));
                list.setJoinWithMatter(true);
            } // end if
            
            // process all of the selection criteria
            processSelectionCriteria(dataClass, list, criteria);
            
            // process the fields to be retrieved
            processSelectionFields(dataClass, list, fields);		
            
            Log.libTrace("Executing database list query");
            list.execute();
            
            // retrieve the list of objects
            Collection<UserField> ufColl = dataCollection(list);
            // ufColl is null when the list capsule held no collection.
            retValue = OnDemandRecord.createOnDemandRecordsFromUserFields(odrClass, 
                    ufpIds, ufColl);
        } finally {
            Log.endLibTrace(retValue);
        } // end try
        return retValue;
    } // end retrieveOnDemandRecords
    
    /**
     * Obtain the next number in the sequence associated with name. This
     * method requires that a database sequence has already been
     * created/populated.
     *  
     * @param sequenceName		the name of the sequence from which to get the next number
     * @return the next number associated with the sequence
     */
    public static int generateNextSequenceNumber(String sequenceName)
        throws Exception
    {
        // The named sequence must already exist; see createNumberSequence and
        // numberSequenceExists.
        int retValue = CurrentIdObject.getAndResetNextId(sequenceName, 
                Util.getUserData());                
        return retValue;
    } // end generateNextSequenceNumber
    
    /**
     * Retrieve the contents of the comments field.
     * 
     * @param commentsId     value of the comments_id attribute
     * @return               the contents of the comments field, or null
     */
    public static String retrieveComments(Integer commentsId)
    {
        String retValue = null;
        Log.beginLibTrace();
        try {
            // Every failure, including a null id and more than one match, is logged and becomes a
            // null return.
            Util.check(commentsId, "Comments Id");
            final SearchCondition[] criteria = { 
                Expr.isEqual("comments_id", commentsId) };
            final String[] fields = { "comments" };
            final LongComments comments = retrieveUniqueObject(LongComments.class, 
                    criteria, fields);
            if (comments != null)
                retValue = comments.getComments();
        } catch (Exception ex) {
            Log.exception(ex);
        } finally {
            Log.endTrace(retValue);
        } // end try
        return retValue;
    } // end retrieveComments
}
