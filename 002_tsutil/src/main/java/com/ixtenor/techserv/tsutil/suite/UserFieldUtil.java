/*
 * Reads, writes, copies and deletes user-defined field values held in UserField rows, each keyed
 * by profile id, row id, sequence and, on on-demand child tabs, a parent sequence. Writes go
 * through the nine-argument setUserFieldValue. It validates the sequences, finds or creates the
 * record and picks a sequence, then lets putUserFieldValue convert the value by data type and skip
 * the save when nothing changed. Reads go through retrieveUserFields, which loads matching rows
 * and their multi-select links; typed and printable values are derived from those by data type. On
 * single-record tabs a row's userfields share one sequence, which retrieveSequenceForTabAndRow
 * finds and, when several exist, renumbers to the lowest.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.control.UserData;
import com.ixtenor.customizer.ApplicationViewService;
import com.ixtenor.dataclasses.bsicommon.LongComments;
import com.ixtenor.dataclasses.bsicommon.Tab;
import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.dataclasses.bsicommon.UserFieldLink;
import com.ixtenor.dataclasses.bsicommon.UserFieldProfile;
import com.ixtenor.datalogic.ecounsel.eCounselLogicHelper;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.LogUtils;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Expr;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.db.Transaction;
import com.ixtenor.techserv.tsutil.error.DbMultipleMatchesException;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.Text;
import com.ixtenor.util.Metadata;
import com.ixtenor.util.SearchCondition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds only static helpers; check, isEmpty, isInteger and getLogicCreator are called unqualified
 * here through the Util superclass.
 */
public class UserFieldUtil extends Util {

	/**
	 *  Allocates the next available value from the UserField Sequence generator
	 *  
	 *  @return Integer value to use for UserField Sequence field
	 */
	
	public static Integer allocateNextUserFieldSequence() throws Exception {
        // Each call draws a new value from the generator named UserFieldSequence;
        // setUserFieldValue uses it only when neither an existing record nor the single-record
        // tab's shared sequence supplies one.
        return DbBase.generateNextSequenceNumber("UserFieldSequence");
	}

	/**
	 * Set the userfield value on the userfield specified by the given parameter values,
	 * creating the record if none exists. Single record userfields must be set using
	 * null, -1, or the existing sequence value.
	 * 
	 * @param rowId
	 * @param sequence
	 * @param parentSequence
	 * @param ufpId
	 * @param dataType
	 * @param moduleId
	 * @param value
	 * @param changeBy
	 * @param trans
	 * @return the saved userfield, or the existing one if no update was needed
	 */

	public static UserField setUserFieldValue(int rowId, Integer sequence, Integer parentSequence, int ufpId, String dataType, int moduleId, Object value, String changeBy, Transaction trans) throws Exception {
		
		UserField retValue = null;	
		Log.beginLibTrace();
		if (Log.libTrace())
			Log.libTrace("RowId: " + rowId + ", Sequence: " + sequence + ", Parent Seq: " + parentSequence + ", UfpId: " + ufpId + ", Value: " + LogUtils.toString(value));		
		
		try {
			// Both ids are checked before the profile is read; the profile then supplies the tab,
			// the default data type and the label used below.
			Util.check(rowId, "Row Id must be specified");
			Util.check(ufpId, "UserFieldProfile Id must be specified");


            Class<UserField> dataClass = UserField.class;
			UserFieldProfile ufp = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
			Util.check(ufp,"UserFieldProfile not found");

			Tab tab = ufp.getTab();
			Util.check(tab,"UserFieldProfile Tab info not found");
			
			// The tab decides two things: whether a parent sequence must be given (on-demand child
			// tab) and whether the row may hold several records, which controls how a missing
			// sequence is filled in.
			boolean isOnDemandChildTab = TabUtil.isOnDemandChildTab(tab.getTab_id());
     		boolean isMultiRecordTab = Convert.toBoolean(tab.getAllowMultipleRecords());
			
			// validate the parent sequence (if in/on-demand child tab)
     		
     		if (isOnDemandChildTab) {
     			// Example: parentSequence 10012 passes, while null or 500 throws RuleError; on any
     			// other tab the given parent sequence is dropped, so it never reaches the lookup
     			// or the save.
     			if ((parentSequence == null) || (parentSequence < 10000)) {     				
     				String msg = "A valid parentSequence value is required for this tab as it is an child userfield tab.";
     				throw new RuleError(msg);
     			}
     		} else {
     			parentSequence = null;
     		}     		

			// validate the sequence
     		
			if ((sequence != null) && (sequence != -1) && (sequence < 10000)) {
				// Accepted sequences are null (find or reuse), -1 (always create a new record) or
				// a value of 10000 or more; 42, for instance, is rejected here.
				String msg = "The sequence value must be either null, -1, or a valid sequence value.";
				throw new RuleError(msg);
			}		

			// if the caller did not specify a sequence value of -1, look for an existing record with the specified values
			
			boolean checkForExistingRecord = ((sequence == null) || (sequence != -1));
			// With -1 the lookup is skipped, so uf stays null and a new record is saved even when
			// matching records already exist.
			UserField uf = null;
			
			if (checkForExistingRecord) {
		
				// With a null sequence no sequence condition is built, so the lookup covers any
				// sequence for this row and profile and relies on the uniqueness check below.
				SearchCondition seqCondition = null;
				
				if (sequence != null)
					seqCondition = Expr.isEqual("sequence", sequence);
				
				SearchCondition parentSeqCondition = null;
				
				if (isOnDemandChildTab)
					parentSeqCondition = Expr.isEqual("parentSequence", parentSequence);
				
	            SearchCondition[] selectionCriteria = {
	                Expr.isEqual("row_id", rowId),
	                Expr.isEqual("userFieldProfile_id", ufpId),
	                seqCondition,
	                parentSeqCondition
	            };

	            String[] selectionFields = {
		                "userField_id",
		                "userFieldValue",
		                "dataType",
		                "sequence",
		                "parentSequence"
		        };

	            try {
	            	// Only a few columns are read here; more than one match is rethrown as a
	            	// DbMultipleMatchesException naming the field and tab, keeping the original
	            	// type name and match count.
	            	uf = DbBase.retrieveUniqueObject(UserField.class, selectionCriteria, selectionFields);
	            } catch (DbMultipleMatchesException e) {
	            	String msg = "Unable to set the UserField value because " + e.getMatchesFound() + " " + ufp.getDescription() +
	            				" UserFields were found on the " + tab.getDescription() + " tab when only one was expected.";
	            	DbMultipleMatchesException error = new DbMultipleMatchesException(msg);
	            	error.setTypeName(e.getTypeName());
	            	error.setMatchesFound(e.getMatchesFound());
	            	throw error;
	            }
	            // Reload the full record so typed columns and links are available for comparison.
	            if (uf != null)
	            	uf = retrieveUserField(ufpId, rowId, uf.getSequence(), parentSequence);
			}
			
			// -99 remains the id passed to saveDataObject when no existing record was found.
			Integer userfieldId = -99;

			// set the userfield field values if existing record found
			
			if (uf != null) {
				// An existing record keeps its own stored data type and sequence, so a dataType
				// argument that differs from the stored one is ignored.
				userfieldId = uf.getUserField_id();
				dataType = uf.getDataType();
				sequence = uf.getSequence();
			} else {
				// For a new record the caller's dataType is used, and the profile's type fills in
				// when none is given.
				if (Util.isEmpty(dataType))
					dataType = ufp.getDataType();			
				
				// is a new sequence number needed?
				if ((sequence == null) || (sequence == -1)) {
					// On a single-record tab a new field joins the sequence already used by the
					// row's other fields there; if they use 10020, the new one also gets 10020. A
					// multi-record tab, or a single-record tab with no usable sequence yet, gets a
					// freshly allocated number.
					if (!isMultiRecordTab)
						sequence = retrieveSequenceForTabAndRow(tab, rowId, parentSequence);
					if ((sequence == null) || (sequence == -1)) 
						sequence = allocateNextUserFieldSequence();
				}
				
			}
			
			// build the save parameters
			
			Util.check(dataType, "UserField Data Type");
			// Parameters are gathered in this table and handed to saveDataObject at the end; which
			// columns are included depends on the tab and on putUserFieldValue.
			Hashtable<String, Object> params = DbBase.createInputParameters();
			
			Util.check(sequence,"Sequence should not be null here!");
			DbBase.putParam(dataClass, params, "sequence", sequence);
			
			if (isOnDemandChildTab) 
				DbBase.putParam(dataClass, params, "parentSequence", parentSequence);

			// force old pad colons onto the userfield label (if not aleady there)
			
			String desc = ufp.getDescription();

			// The label is written only when it lacks a trailing colon: a profile description
			// Budget is saved as Budget:, while Budget: leaves description out of the parameters.
			if (!desc.endsWith(":"))
				DbBase.putParam(dataClass, params, "description", desc + ":");
			
			// note: if existing record found, false is returned when no update is needed
			boolean doUpdate = putUserFieldValue(dataClass, params, value, dataType, uf);
			if (doUpdate) {
				// Row, profile and module ids are added on every save, updates included, and the
				// module id is validated only on this path.
				putUserFieldValues(dataClass, params, ufpId, rowId, moduleId);
				DbBase.putLastChangeValues(dataClass, params, changeBy);
				// trans may be null; the overloads without a transaction pass null here.
				retValue = DbBase.saveDataObject(dataClass, userfieldId, params, trans);
			} else 
				retValue = uf;
		}
		finally {
			// The trace opened at the start is closed whether the method returns or throws.
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}

	/**
	 * Rebuilds the full argument list from the given UserField, so its own identifiers decide
	 * which record is written; row and profile ids must be set because they are unboxed to int.
	 */
	public static UserField setUserFieldValue(UserField uf, Object value, String changeBy, Transaction trans) throws Exception {
		Integer rowId = uf.getRow_id();
		Integer sequence = uf.getSequence();
		Integer parentSequence = uf.getParentSequence();
		Integer ufpId = uf.getUserFieldProfile_id();
		String dataType = uf.getDataType();
		Integer moduleId = uf.getModule_id();
		return setUserFieldValue(rowId, sequence, parentSequence, ufpId, dataType, moduleId, value, changeBy, trans);		
	}	
	
	/**
	 * Same as the overload above, but with a null transaction.
	 */
	public static UserField setUserFieldValue(UserField uf, Object value, String changeBy) throws Exception {
		Integer rowId = uf.getRow_id();
		Integer sequence = uf.getSequence();
		Integer parentSequence = uf.getParentSequence();
		Integer ufpId = uf.getUserFieldProfile_id();
		String dataType = uf.getDataType();
		Integer moduleId = uf.getModule_id();
		return setUserFieldValue(rowId, sequence, parentSequence, ufpId, dataType, moduleId, value, changeBy, null);	
	}
	
	// overload without the dataType param (taken from the existing record or the profile)

	public static UserField setUserFieldValue(int rowId, Integer sequence, Integer parentSequence, int ufpId, int moduleId, Object value, String changeBy, Transaction trans) throws Exception {
		// A null dataType makes the main method use the stored record's type, or the profile's
		// type for a new record.
		return setUserFieldValue(rowId, sequence, parentSequence, ufpId, null, moduleId, value, changeBy, trans);
	}
	
	// overload without the dataType or trans params

	public static UserField setUserFieldValue(int rowId, Integer sequence, Integer parentSequence, int ufpId, int moduleId, Object value, String changeBy) throws Exception {
		return setUserFieldValue(rowId, sequence, parentSequence, ufpId, moduleId, value, changeBy, null);
	}

	// overload without the parentSequence param
	
	public static UserField setUserFieldValue(int rowId, Integer sequence, int ufpId, int moduleId, Object value, String changeBy, Transaction trans) throws Exception {
		// A null parentSequence only suits tabs that are not on-demand children; on such a tab the
		// main method throws RuleError.
		return setUserFieldValue(rowId, sequence, null, ufpId, null, moduleId, value, changeBy, trans);
	}

	// overload without the parentSequence or trans params
	
	public static UserField setUserFieldValue(int rowId, Integer sequence, int ufpId, int moduleId, Object value, String changeBy) throws Exception {
		return setUserFieldValue(rowId, sequence, ufpId, moduleId, value, changeBy, null);
	}
	
	// overload without the parentSequence or sequence params
	
	public static UserField setUserFieldValue(int rowId, int ufpId, int moduleId, Object value, String changeBy, Transaction trans) throws Exception {
		// A null sequence means find the single matching record for row and profile, or create one
		// with a reused or newly allocated sequence.
		return setUserFieldValue(rowId, null, ufpId, moduleId, value, changeBy, trans);
	}

	// overload without the parentSequence, sequence or trans params
	
	public static UserField setUserFieldValue(int rowId, int ufpId, int moduleId, Object value, String changeBy) throws Exception {
		return setUserFieldValue(rowId, ufpId, moduleId, value, changeBy, null);
	}

	/**
	 * Adds the identifying columns shared by every save; a module outside the accepted list is
	 * refused with RuleError before anything is put.
	 */
	public static <T extends UserField> void putUserFieldValues(Class<T> dataClass, Hashtable<String, Object> params, Integer userFieldProfileId, Integer rowId, Integer moduleId) throws Exception {
		Log.beginLibTrace("UFPID: " + userFieldProfileId + ", Row: " + rowId + ", Module: " + moduleId);
		try {
			Util.check(userFieldProfileId, "UserField Profile Id");
			Util.check(rowId, "Row Id");
			Util.check(moduleId, "Module Id");

			// moduleId is checked first because isValidModuleForUserFields switches on it and
			// would throw NullPointerException on null.
			if (!isValidModuleForUserFields(moduleId))
				throw new RuleError("Invalid module id for userfields: " + moduleId);

			DbBase.putParam(dataClass, params, "userFieldProfile_id", userFieldProfileId);
			DbBase.putParam(dataClass, params, "row_id", rowId);
			DbBase.putParam(dataClass, params, "module_id", moduleId);
		}
		finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Add parameters to the provided params object according to the datatype and value.  If an
	 * existing userfield is specified, only add the value parameter if it is different from 
	 * the current value
	 * 
	 * @param dataClass
	 * @param params
	 * @param value
	 * @param dataType
	 * @param currentUserField
	 * @return
	 * @throws Exception
	 */
	public static <T extends UserField> boolean putUserFieldValue(Class<T> dataClass, Hashtable<String, Object> params, Object value, String dataType, UserField currentUserField) throws Exception {
		
		// Starts true, so a data type with no comparison, such as Comment, or any call with no
		// current record reports that a save is needed.
		boolean updateRequired = true;
		Log.beginLibTrace();
		try {
			Util.check(dataClass, "Data Class");
			Util.check(params, "Parameters");
			Util.check(dataType, "Data Type");

			// convert null values to empty strings and convert BigDecimals to Strings
			if (value == null) {
				// After this block null becomes an empty string, a BigDecimal such as 1.50E+3
				// becomes 1500, strings and enum constants are trimmed, and a UserField
				// contributes its stored value text; other types such as Date, Boolean or String[]
				// pass through untouched.
				value = "";
			} else if (value instanceof BigDecimal) {
				value = ((BigDecimal) value).toPlainString();
			} else if ((value instanceof String) || (value instanceof Enum)) {
				value = Util.trimToEmpty(value.toString());
			} else if (value instanceof UserField) {
				value = ((UserField) value).getUserFieldValue();
			}
			
			// set data value
			if (dataType.equalsIgnoreCase("String")) {
				// String, Number and Hyperlink compare the text with the stored userFieldValue
				// exactly, so a change of case or, for numbers, another notation such as 10
				// against 10.0 counts as a change.
				if ((currentUserField != null) && (value.toString().equals(currentUserField.getUserFieldValue())))
						updateRequired = false;
				else
					DbBase.putParam(dataClass, params, "userFieldValue", value.toString());
				
			} else if (dataType.equalsIgnoreCase("Number")) {
				if ((currentUserField != null) && (value.toString().equals(currentUserField.getUserFieldValue())))
					updateRequired = false;
				else
					DbBase.putParam(dataClass, params, "userFieldValue", value.toString());
				
			} else if (dataType.equalsIgnoreCase("Date/Time")) {
				// The stored dateField is compared with the value as given; the new value is
				// written as text, formatted by Dates.formatDateTime when it is a Date.
				if ((currentUserField != null) && (Util.areEqual(currentUserField.getDateField(), value)))
					updateRequired = false;
				else {
					if (value instanceof Date)
						value = Dates.formatDateTime((Date) value);
					else
						value = value.toString();
					DbBase.putParam(dataClass, params, "userFieldValue", value);
				}
				
			} else if (dataType.equalsIgnoreCase("Lookup")) {
				// Lookup values are compared against stringField rather than userFieldValue.
				if ((currentUserField != null) && (Util.areEqual(currentUserField.getStringField(), value.toString())))
					updateRequired = false;
				else
					DbBase.putParam(dataClass, params, "userFieldValue", value.toString());
				
			} else if (dataType.equalsIgnoreCase("Logical")) {
				// Logical values are normalized before comparing: Boolean.TRUE becomes True, null
				// or empty becomes False, and any other text goes through Text.capitalize.
				if (value instanceof Boolean)
					value = (((Boolean) value).booleanValue() ? "True" : "False");
				else if (Util.isEmpty(value))
					value = "False";
				else
					value = Text.capitalize(value.toString());
				if ((currentUserField != null) && (Util.areEqual(currentUserField.getUserFieldValue(), value)))
					updateRequired = false;
				else
					DbBase.putParam(dataClass, params, "userFieldValue", value);
				
			} else if (dataType.equalsIgnoreCase("Comment")) {
				// Comment values are always written, with no comparison, so updateRequired stays
				// true.
				DbBase.putParam(dataClass, params, "userFieldValue", value.toString());
				
			} else if (dataType.equalsIgnoreCase("Multi-Select")) {
				// A String is taken as already joined, a String[] such as {A, B} is joined with
				// the _ARRAYSEPARATOR_ text, and any other type, such as Integer, is refused with
				// RuleError.
				String newValue = null;
				if (value instanceof String) 
					newValue = (String) value;
				else if (value instanceof String[]) 
					newValue = Convert.toDelimitedString((String[]) value, "_ARRAYSEPARATOR_");
				else {
					String msg = "Value for Multi-Select userfield must be null, a String[], or a String with embedded DarUtil.arraySeparator separators";
					throw new RuleError(msg);
				}
				
				// The stored links are joined in their stored order by the private toString below,
				// so the same codes in another order count as a change.
				if ((currentUserField != null) && (Util.areEqual(toString(currentUserField.getUserFieldLinks()), newValue)))
					updateRequired = false;
				else
					DbBase.putParam(dataClass, params, "userFieldValue", newValue);
				
			} else if (dataType.equalsIgnoreCase("Hyperlink")) {
				if ((currentUserField != null) && (value.toString().equals(currentUserField.getUserFieldValue())))
					updateRequired = false;
				else
					DbBase.putParam(dataClass, params, "userFieldValue", value.toString());
				
			} else if (dataType.equalsIgnoreCase("Select - Entity")) {

				// Empty values skip the integer check and are put as they are; non-empty text must
				// pass isInteger and is converted to Integer before it is compared with the stored
				// id.
				if (!Util.isEmpty(value)) {
					if (!isInteger(value.toString())) {
						throw new RuleError("Value is not an integer; Specify the entity_eid for a Select - Entity userfield");
					} else {
						value = Convert.toInteger(value);
					}
				}	
			
				if ((currentUserField != null) && (Util.areEqual(currentUserField.getEntity_eid(), value)))
					updateRequired = false;
				else
					DbBase.putParam(dataClass, params, "entity_eid", value);
				
			} else if (dataType.equalsIgnoreCase("Select - Person")) {

				if (!Util.isEmpty(value)) {
					if (!isInteger(value.toString())) {
						throw new RuleError("Value is not an integer; Specify the person_id for a Select - Person userfield");
					} else {
						value = Convert.toInteger(value);
					}
				}			
				
				// Person values are stored and compared in the same entity_eid column as entity
				// values.
				if ((currentUserField != null) && (Util.areEqual(currentUserField.getEntity_eid(), value)))
					updateRequired = false;
				else
					DbBase.putParam(dataClass, params, "entity_eid", value);
				
			} else if (dataType.equalsIgnoreCase("Select - Matter")) {

				if (!Util.isEmpty(value)) {
					if (!isInteger(value.toString())) {
						throw new RuleError("Value is not an integer; Specify the matterNumber_id for a Select - Matter userfield");
					} else {
						value = Convert.toInteger(value);
					}
				}							
				
				// Matter values use matterNumber_id, the alias that retrieveUserFields gives to
				// matterField_id.
				if ((currentUserField != null) && (Util.areEqual(currentUserField.getMatterNumber_id(), value)))
					updateRequired = false;
				else
					DbBase.putParam(dataClass, params, "matterNumber_id", value);
												
			} else 
				throw new RuleError("Unrecognized userfield datatype: " + dataType);	
			
		} finally {
			// Only logs; the returned flag carries the same answer.
			if (!updateRequired)
				Log.debug("UserFieldValue not changed; No update needed...");
			
			Log.endLibTrace(updateRequired);			
		}
		
		return updateRequired;
	}

	/**
	 * For callers with no existing record: the type comes from the profile and no comparison is
	 * made, so this returns true unless a conversion rule throws.
	 */
	public static <T extends UserField> boolean putUserFieldValue(Class<T> dataClass, Hashtable<String, Object> params, Integer ufpId, Object value) throws Exception {
		
		// retrieve UserFieldProfile to determine the data type
		UserFieldProfile ufp = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
		String dataType = ufp.getDataType();
		
		return putUserFieldValue(dataClass, params, value, dataType, null);
	}
	
	public static Collection<UserField> retrieveUserFields(Integer[] ufpIds, Integer rowId, Integer sequence, Integer parentSequence) throws Exception {
		
		Collection<UserField> retValue = new ArrayList<UserField>();
		Log.beginLibTrace();
		try {
			Util.check(ufpIds, "UserField Profile Ids");
			Util.check(rowId, "Row Id");

			// Profile ids are written into the IN list as text by Sql.toSqlStringList, while row,
			// sequence and parent sequence are bound as parameters in the order added below.
			String sql = "SELECT :COLNAMES: FROM :TQ:UserField WHERE (" +
							"UserFieldProfile_ID IN (" + Sql.toSqlStringList(ufpIds) + ")) and (" +
							"row_id = ?)";
			
			List<Object> params = new ArrayList<Object>();
			params.add(rowId);

			// A null sequence or parent sequence leaves that condition out, so the query then
			// spans every sequence or parent for the row.
			if (sequence != null) {
				sql += " and (sequence = ?)";
				params.add(sequence);
			}

			if (parentSequence != null) {
				sql += " and (parentSequence = ?)";
				params.add(parentSequence);
			}
			
			// The two aliased columns rename entityField_eid and matterField_id to entity_eid and
			// matterNumber_id, the names behind getEntity_eid and getMatterNumber_id used
			// elsewhere in this class.
			String[] colNames = {
				"comments_id",
				"dataType",
				"dateField",
				"description",
				"entityField_eid as entity_eid",
				"fieldPosition",
				"logicalField",
				"lookupCategory",
				"matterField_id as matterNumber_id",
				"module_id",
				"numberField",
				"parentSequence",
				"row_id",
				"sequence",
				"stringField",
				"tab_id",
				"type_cd",
				"urlField",
				"userEditMask",				
				"userField_id",
				"userFieldProfile_id", 
				"userFieldValue"};

			retValue = Sql.select(sql, params.toArray(), colNames, UserField.class);
			
			// Retrieve UF linked values for multiselect user fields
			if (!Util.isEmpty(retValue)) {
				// Links are loaded here for multi-select fields, one extra query per such field,
				// so getTypedUserFieldValue and the change check in putUserFieldValue find them
				// already set.
				for (UserField uf: retValue) {
					if (UserFieldType.MULTISELECT.equals(uf.getDataType())) {
						uf.setUserFieldLinks(retrieveUserFieldLinks(uf.getUserField_id()));			
					}				
				}				
			}			
			
		} finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}

	/**
	 * Retrieves a list of UserFields matching the given criteria.
	 * 
	 * @param ufpId
	 * @param rowId
	 * @param sequence (optional)
	 * @param parentSequence (optional)
	 * @return
	 * @throws Exception
	 */
	public static Collection<UserField> retrieveUserFields(Integer ufpId, Integer rowId, Integer sequence, Integer parentSequence) throws Exception {
		return retrieveUserFields(new Integer[] {ufpId}, rowId, sequence, parentSequence);
	}

	/**
	 * Returns null when nothing matches and throws RuleError when more than one does, so a null
	 * sequence on a multi-record tab fails once a second record exists.
	 */
	public static UserField retrieveUserField(Integer ufpId, Integer rowId, Integer sequence, Integer parentSequence) throws Exception {
		UserField retValue = null;
		Collection<UserField> ufList = retrieveUserFields(ufpId, rowId, sequence, parentSequence);
		if (!Util.isEmpty(ufList)) {
			if (ufList.size() > 1)
				throw new RuleError("Multiple UserFields matched the selection criteria");
			retValue = ufList.iterator().next();
		}
		return retValue;
	}

	/**
	 * Retrieves a userfield value typed according to the userfield's data type.
	 * 
	 * @param ufpId
	 * @param rowId
	 * @param sequence (optional)
	 * @param parentSequence (optional)
	 * @return
	 * @throws Exception
	 */
	public static java.io.Serializable retrieveTypedUserFieldValue(Integer ufpId, Integer rowId, Integer sequence, Integer parentSequence)throws Exception{
		java.io.Serializable retValue = null;
		// Null when no field matches; otherwise the value is typed by getTypedUserFieldValue.
		UserField uf = retrieveUserField(ufpId, rowId, sequence, parentSequence);
		if (uf != null)
			retValue = getTypedUserFieldValue(uf);
		
		return retValue;
	}
	
	/**
	 * Retrieves a printable userfield value based on the stored data type.
	 * 
	 * @param ufpId
	 * @param rowId
	 * @param sequence (optional)
	 * @param parentSequence (optional)
	 * @return
	 * @throws Exception
	 */
	public static String retrieveUserFieldValue(Integer ufpId, Integer rowId, Integer sequence, Integer parentSequence)throws Exception{
		
		String retValue = null;
		UserField uf = retrieveUserField(ufpId, rowId, sequence, parentSequence);
		if (uf != null) {
			// Starts from the stored text and replaces it for types whose value lives in another
			// column; String, Number, Date/Time and the other types keep userFieldValue.
			retValue = uf.getUserFieldValue();
			if (!Util.isEmpty(uf.getDataType())) {
				UserFieldType type = UserFieldType.create(uf.getDataType());
				switch (type) {
				case MATTER:
					retValue = uf.getMatterNumber_id() == null ? null : uf.getMatterNumber_id().toString();
					break;
				case ENTITY:  
				case PERSON:   
					retValue = uf.getEntity_eid() == null ? null : uf.getEntity_eid().toString();
					break;
				case MULTISELECT:
					// Links are read fresh and joined with |; the case-insensitive set sorts them,
					// so links b and A print as A|b.
					Set<String> values = retrieveUserFieldLinkValues(uf.getUserField_id());
					retValue = Convert.toDelimitedString(values, "|");
					break;
				case COMMENT:
					retValue = DbBase.retrieveComments(uf.getComments_id());
					break;
				default:
					break;
				}
			}
		}
				
		return retValue;
	}
	
	/**
	 * Copies a userfield value from the specified source to the specified destination.
	 * The source and destination may reference userfields from the same tab/module or
	 * from different ones.
	 * 
	 * @param srcIdentifier
	 * @param dstIdentifier
	 * @return
	 * @throws Exception
	 */
	public static UserField copyUserField(UserFieldIdentifier srcIdentifier, UserFieldIdentifier dstIdentifier) throws Exception {
		// Both flags false: a missing source only logs, and an empty source value is still written
		// to the destination.
		return copyUserField(srcIdentifier, dstIdentifier, false, false);
	}

	/**
	 * Copies a userfield value from the specified source to the specified destination.
	 * The source and destination may reference userfields from the same tab/module, or
	 * from different ones.
	 * 
	 * @param srcIdentifier specifies the Userfield source of the copy, must not be null.
	 * 
	 * @param dstIdentifier specifies the Userfield destination of the copy, must not be null.
	 * 
	 * @param ignoreMissingFields only selects the message logged when the source userfield
	 * cannot be found; nothing is copied in either case.
	 * 
	 * @param ignoreEmptyFields if true, does not copy source userfield if their values are
	 * null or empty strings (depending on the data type). If false, the 
	 * userfield in the dst userfield will be updated to reflect the empty/null value of the 
	 * src userfield.  If true, no update occurs.
	 * 
	 * @return the destination userfield
	 * @throws Exception
	 */
	public static UserField copyUserField(UserFieldIdentifier srcIdentifier, UserFieldIdentifier dstIdentifier, boolean ignoreMissingFields, boolean ignoreEmptyFields) throws Exception {
		UserField retValue = null;
		Log.beginLibTrace();
		try {
			// Validate these items
			Util.check(srcIdentifier,"Source Identifier");
			Util.check(srcIdentifier.getUserFieldProfileId(),"Source UserFieldProfile ID");
			// Each side needs a profile id plus a row id or a sequence.
			Util.check( ((srcIdentifier.getRowId()!=null) || (srcIdentifier.getSequence() !=null)), "Source Row ID or Sequence");
			Util.check(dstIdentifier,"Destination Identifier");
			Util.check(dstIdentifier.getUserFieldProfileId(),"Destination UserFieldProfile ID");
			Util.check( ((dstIdentifier.getRowId()!=null) || (dstIdentifier.getSequence() !=null)), "Destination Row ID or Sequence");
			
			// start by retrieving the source userfield value
			Integer ufpId = srcIdentifier.getUserFieldProfileId();
			Integer rowId = srcIdentifier.getRowId();
			Integer sequence = srcIdentifier.getSequence();
			
			Log.debug("Retrieving source UserField");
			// A null parent sequence is passed, so that condition is not applied to the source
			// lookup.
			UserField srcUserField = retrieveUserField(ufpId, rowId, sequence, null);
			if (srcUserField != null) {
				Log.debug("Source UserField exists.");
				
				Object value = getTypedUserFieldValue(srcUserField);
				// Emptiness is judged on the typed value, not on the stored text.
				if (Util.isEmpty(value) && ignoreEmptyFields) {
					Log.debug("Source UserField value is null or empty. UserField not copied.");
				} else {
					
					Log.debug("Source UserField value: " + value);
					
					// now have destination userfield
					ufpId = dstIdentifier.getUserFieldProfileId();
					UserFieldProfile ufp = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
					// The module comes from the destination profile, so a copy across modules
					// writes the destination's module id.
					int moduleId = ufp.getModule_id();
					rowId = dstIdentifier.getRowId();
					sequence = dstIdentifier.getSequence();
					
					Log.debug("Retrieving destination UserField");
					UserField dstUserField = retrieveUserField(ufpId, rowId, sequence, null);
					// A new destination gets a null parent sequence, so a destination on an
					// on-demand child tab must already exist or setUserFieldValue throws
					// RuleError.
					Integer parentSequence = null;
					
					if (dstUserField == null)
						Log.debug("Destination userfield does not exist. A new one will be created.");
					else {
						Log.debug("Destination userfield exists. It will be updated with the new value.");
						parentSequence = dstUserField.getParentSequence();
					}
					
					// The typed value is converted again by setUserFieldValue for the
					// destination's data type; the change is attributed to Util.getRuleTag() and
					// runs without a transaction.
					retValue = setUserFieldValue(rowId, sequence, parentSequence, ufpId, moduleId, value, Util.getRuleTag());
				}
			} else if (!ignoreMissingFields) {
				// Both branches only log; neither throws, and the method returns null.
				Log.debug("Source UserField does not exist. UserField copy failed.");
			} else {
				Log.debug("Source UserField not found. UserField not copied.");
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Retrieve the collection of UserFieldLinks for the specified UserField.
	 * 
	 * @param userFieldId
	 * @return empty collection if no links found
	 */
	public static Collection<UserFieldLink> retrieveUserFieldLinks(Integer userFieldId)  {
		// Starts empty, so a null id or a failed read still leaves a list for the trace.
		Collection<UserFieldLink> retValue = new ArrayList<UserFieldLink>();
		Log.beginLibTrace();
		try {
			Util.check(userFieldId, "UserField Id");

			String sql = "SELECT :COLNAMES: FROM :TQ:UserFieldLink" +
					" WHERE (UserField_ID = ?)";
			
			Object[] params = { userFieldId };
			String[] colNames = { "LookupCode" };
			// Only LookupCode is read, so the returned links carry just their lookup codes.
			retValue.addAll(Sql.select(sql, params, colNames, UserFieldLink.class));	
			
		} catch (Exception e) {
			Log.exception(e);
			// A missing id only gives an empty list; a failed read is passed on.
			if (userFieldId != null)
				throw new RuntimeException(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;		
	}

	public static Set<String> retrieveUserFieldLinkValues(Integer userFieldId)  {
		// Case-insensitive ordering sorts the codes and merges codes that differ only in case: A
		// and a yield one entry.
		Set<String> retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (UserFieldLink link : retrieveUserFieldLinks(userFieldId)) {
			retValue.add(link.getLookupCode());
		}		
		return retValue;	
	}
	
	public static Integer retrieveTabIdForUfpId(Integer ufpId) throws Exception {
		Integer retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(ufpId, "UserFieldProfile Id");

			String sql = "SELECT :COLNAMES: FROM :TQ:UserFieldProfile" +
					" WHERE (UserFieldProfile_ID = ?)";
			
			Object[] params = { ufpId };
			String[] colNames = { "tab_id" };

			// selectUnique reads the single tab_id stored for the profile.
			retValue = Sql.selectUnique(sql, params, colNames, Integer.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	public static void deleteUserField(UserField uf) throws Exception {
		Log.beginLibTrace();
		
		try {
			Util.check(uf, "UserField");
			Integer userFieldId = uf.getUserField_id();
			Util.check(userFieldId, "UserField Id");
			Integer moduleId = uf.getModule_id();
			Util.check(moduleId, "Module Id");

			// Only the record id and module id are checked; both must be set or Util.check stops
			// the delete.
			DbBase.deleteDataObject(UserField.class, userFieldId, uf, moduleId);
			
		} finally {
			Log.endLibTrace();
		}		
	}
	
	public static void deleteUserField(Integer ufpId, Integer rowId, Integer sequence, Integer parentSequence) throws Exception {
		Log.beginLibTrace();
		
		try {
			Util.check(ufpId, "UserFieldProfile Id");
			Util.check(rowId, "Row Id");
			
			// A missing record is not an error and nothing is deleted; more than one match makes
			// retrieveUserField throw before any delete.
			UserField uf = retrieveUserField(ufpId, rowId, sequence, parentSequence);
			if (uf != null) {
				Integer userFieldId = uf.getUserField_id();
				Util.check(userFieldId, "UserField Id");
				Integer moduleId = uf.getModule_id();
				Util.check(moduleId, "Module Id");

				DbBase.deleteDataObject(UserField.class, userFieldId, uf, moduleId);
			}
		} finally {
			Log.endLibTrace();
		}		
	}
	
	public static void deleteUserFields(Integer[] ufpIds, Integer rowId, Integer sequence, Integer parentSequence) throws Exception {
		Log.beginLibTrace();
		
		try {
			Util.check(ufpIds, "Ufp Ids");
			Util.check(rowId, "Row Id");
			
			// Each match is deleted in turn through deleteUserField; a throw partway stops the
			// loop after the deletes already made.
			Collection<UserField> ufList = retrieveUserFields(ufpIds, rowId, sequence, parentSequence);
			if (!Util.isEmpty(ufList)) {
				Log.libTrace("UserFields found to delete: " + ufList.size());
				for (UserField uf : ufList) 
					deleteUserField(uf);
			} else {
				Log.libTrace("No UserFields found to delete");
			}			
			
		} finally {
			Log.endLibTrace();
		}		
	}

	public static boolean isUserFieldVisible(Integer ufpId, Integer rowId) throws Exception {
		// Visible unless a customization pass hides the field.
		boolean retValue = true;
		Log.beginLibTrace();
		
		try {
			Util.check(ufpId, "UserFieldProfile Id");
			Util.check(rowId, "Row Id");

			UserFieldProfile ufp = DbBase.retrieveUserFieldProfileById(ufpId);
			Integer moduleId = ufp.getModule_id();
			Integer tabId = ufp.getTab_id();
			Metadata md = new Metadata();
			// The metadata identifies the field by its profile id as text plus its tab id.
			md.setCodeLabel(ufpId.toString());
			md.setTab_id(tabId);
			
			UserData ud = Util.getUserData();
			ApplicationViewService avs = ud.getViewService();
			// User-level customization runs first; the rule-level pass, which needs the row's type
			// profile and so an extra lookup, runs only if the field is still visible.
			avs.customizeMetadataForUser(ud, md);
			retValue = !(md.isHidden()); 
			
			if (retValue == true) {
				LogicCreator lc = getLogicCreator();
				avs.customizeMetadataForRule(moduleId, getTypeProfile(moduleId, rowId), lc, md);
				retValue = !md.isHidden();
			}
				
		} finally {
			Log.endLibTrace(retValue);
		}
				
		return retValue;
	}

	public static java.io.Serializable getTypedUserFieldValue(UserField uf) {
		java.io.Serializable retValue = null;
		Log.beginLibTrace();
		String debugMsg = null;
		try {
			// A null uf gives null, with a message for the trace.
			if (uf == null) {
				debugMsg = "UserField is null.";
			} else {
				
				debugMsg = "DataType: " + uf.getDataType();
				
				// A RuleError from here or from any conversion below makes the catch return the
				// raw userFieldValue text.
				UserFieldType type = UserFieldType.create(uf.getDataType());
				switch (type) {
				case STRING:
				case LOOKUP:
					retValue = uf.getStringField();
					break;
				case NUMBER:
					retValue = uf.getNumberField();
					// Mask Integer gives an Integer, Currency or a null mask gives a BigDecimal,
					// and any other mask, including the empty string returned when the profile
					// read fails, keeps numberField as stored.
					String editMask = getEditMaskForUfpId(uf.getUserFieldProfile_id());
					
					// the profile's edit mask decides between Integer and BigDecimal
					if (editMask != null) {
						
						debugMsg += ", EditMask: " + editMask;
						
						if (editMask.equalsIgnoreCase("Integer"))
							retValue = Convert.toInteger(retValue);
						else if (editMask.equalsIgnoreCase("Currency"))
							retValue = Convert.toBigDecimal(retValue);
					} else 
						retValue = Convert.toBigDecimal(retValue);
					
					break;
				case ENTITY:  
				case PERSON:   
					retValue = uf.getEntity_eid();
					break;
				case MATTER:
					retValue = uf.getMatterNumber_id();
					break;
				case MULTISELECT:
					Set<String> values = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
					// Links loaded by retrieveUserFields are reused; a record without them gets a
					// fresh read.
					Collection<UserFieldLink> links = uf.getUserFieldLinks();
					if (links == null) 
						links = retrieveUserFieldLinks(uf.getUserField_id());
					for (UserFieldLink link : links) 
						values.add(link.getLookupCode());
					// The result is a sorted String[]: links b and A give {A, b}.
					retValue = values.toArray(new String[] {});
					break;		
				case HYPERLINK:
					retValue = uf.getUrlField();
					break;
				case COMMENT:
					// Text already on the attached LongComments is preferred; if it has none its
					// comments id is returned instead, and with nothing attached the text is read
					// by id.
					LongComments lc = uf.getComments();
					if (lc != null) {
						if (lc.getComments() != null)
							retValue = lc.getComments();
						else
							retValue = lc.getComments_id();
					} else if (uf.getComments_id() != null)
							retValue = DbBase.retrieveComments(uf.getComments_id());
					break;
				case LOGICAL:
					// logicalField is turned into a Boolean through Convert.toBoolean.
					retValue = Convert.toBoolean(uf.getLogicalField());
					break;
				case DATETIME:
					retValue = uf.getDateField();
					break;
				}
			}
		} catch (RuleError e) {
			Log.exception(e);
			// Only reached with a non-null uf, since the null branch makes no call that can throw.
			retValue = uf.getUserFieldValue();
		} finally {
			
			if (debugMsg != null) {
				// Arrays from multi-select fields are printed element by element so the trace
				// shows the codes.
				if (retValue instanceof Object[])
					debugMsg = Arrays.toString((Object[]) retValue) + " (" + debugMsg + ")";
				else
					debugMsg = String.valueOf(retValue) + " (" + debugMsg + ")";
			} else 
				debugMsg = String.valueOf(retValue);
			
			Log.endLibTrace(debugMsg);
		}
		return retValue;
	}

	/**
	 * Delegates to eCounselLogicHelper with the shared logic creator; isUserFieldVisible passes
	 * the result to the rule customization pass.
	 */
	public static String getTypeProfile(Integer moduleId, Integer rowId) throws Exception{
		String retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(moduleId, "Module Id");
			Util.check(rowId, "Row Id");
			
			LogicCreator lc = getLogicCreator();
			eCounselLogicHelper lh = new eCounselLogicHelper();
			retValue = lh.getCustomizationType(moduleId, rowId, lc);	
		} finally {
			Log.endLibTrace(retValue);
		}		
		return retValue;
	}

	/**
	 * Returns an empty string for a null id, a missing profile or a failed read, so it can feed
	 * messages without null checks.
	 */
	static String getUserFieldName(Integer ufpId) {
		String retValue = "";
		try {
			if (ufpId != null) {
				UserFieldProfile ufp = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
				if (ufp != null)
					retValue = ufp.getDescription();
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		return retValue;
	}

	
	// Finds the sequence already used by the userfields of a single-record tab for the row;
	// if several sequences exist, the lowest one is kept and the others are renumbered to it.
	
	private static Integer retrieveSequenceForTabAndRow(Tab tab, int rowId, Integer parentSequence) throws Exception {
		
		Integer retValue = null;
		Log.beginLibTrace();
		
		try {
			Util.check(tab, "Tab");
			Util.check(rowId, "Row Id");

			Integer tabId = tab.getTab_id();
			Util.check(tabId, "Tab Id");
			boolean allowsMultiRecords = Convert.toBoolean(tab.getAllowMultipleRecords());
			
			// Only single-record tabs share one sequence per row, so a multi-record tab is
			// refused.
			if (allowsMultiRecords)
				throw new RuleError("Cannot determine Sequence for a tab that allows multiple records.");
			
			// check to see if this tab is a child ondemand tab
			if (TabUtil.isOnDemandChildTab(tabId)) 
				if (parentSequence == null)
					throw new RuleError("Parent sequence is required");

			// string and params
			List params = new ArrayList();
			// DISTINCT with ORDER BY gives one entry per sequence used on this tab for the row;
			// fields at 10005, 10002 and 10002 give [10002, 10005].
			String sql = "SELECT DISTINCT :COLNAMES: FROM :TQ:UserField WHERE " +
							"(Tab_ID = ?) AND (" +
							"Row_ID = ?)";

			params.add(tabId);
			params.add(rowId);

			// add the parent sequence if present
			if (parentSequence != null) {
				sql += " AND (ParentSequence = ?)";
				params.add(parentSequence);
			}

			sql += " ORDER BY Sequence ASC";
			
			String[] colNames = { "Sequence" };
			Collection<Integer> values = Sql.select(sql, params, colNames, Integer.class);

			// An empty result leaves null, and the caller then allocates a new sequence.
			if (!isEmpty(values)) {
				retValue = getMinValue(values);
				// All-null sequences also return null, so the caller allocates a fresh value for
				// the new field and the null-sequence fields are left as they are.
				if (retValue == null) {
					String msg = "Tab " + tab.getDescription() + "(id: " + tab.getTab_id() + ") does not allow multiple records and all sequence numbers are null, so null will be used.";
					Log.warn(msg);
				} else if (values.size() > 1) {
					// With [10002, 10005], 10002 is returned and every other field on the tab and
					// row is moved to it; a null beside a real sequence is renumbered as well.
					String msg = "Tab " + tab.getDescription() + "(id: " + tab.getTab_id() + ") does not allow multiple records but has multiple sequence numbers associated with it: " + values.toString();
					Log.warn(msg);
					values.remove(retValue);
					fixUserFieldSequences(tabId, rowId, parentSequence, retValue);
				}
			}
			
		} finally {
			Log.endLibTrace(retValue);			
		}

		return retValue;
	} 

	private static void fixUserFieldSequences(Integer tabId, int rowId, Integer parentSequence, Integer newValue) throws Exception {
		Log.beginLibTrace();
		
		try {
			Log.info("Setting all sequence numbers userfields with tab id: " + tabId + ", row id: " + rowId +
					 ", parent sequence: " + parentSequence + " to " + newValue);
			
			// string and params
			List params = new ArrayList();
			// Sequence IS NULL is tested separately because a NULL sequence never satisfies
			// Sequence != ? in SQL, and those rows must be renumbered too.
			String sql = "UPDATE :TQ:UserField SET Sequence = "+newValue+" WHERE " +
												"((Sequence IS NULL) OR (Sequence != ?)) AND " +
												"(Tab_ID = ?) AND (Row_ID = ?)";

			params.add(newValue);
			params.add(tabId);
			params.add(rowId);

			// add the parent sequence if present
			if (parentSequence != null) {
				sql += " AND (ParentSequence = ?)";
				params.add(parentSequence);
			}

			// The count of changed rows is only logged.
			int updateCount = Sql.update(sql, params);
			Log.info("UserFields updated: " + updateCount);
			
		} finally {
			Log.endLibTrace();			
		}
	} 

	/**
	 * Nulls are skipped: [null, 10004, 10001] gives 10001, while all-null or empty input gives
	 * null.
	 */
	private static Integer getMinValue(Collection<Integer> values) {
		Integer retValue = null;
		for (Integer value : values) {
			if ((value != null) && ((retValue == null) || (value < retValue)))
				retValue = value;
		}
		return retValue;
	}
	
	/**
	 * Returns null for no links rather than an empty string; otherwise joins lookup codes with the
	 * separator text that putUserFieldValue passes to Convert.toDelimitedString, so A and B give
	 * A_ARRAYSEPARATOR_B.
	 */
	private static String toString(Collection<UserFieldLink> userFieldLinks) {
		String retValue = null;

		if (!isEmpty(userFieldLinks)) {
			StringBuilder sb = new StringBuilder();
			for (UserFieldLink link: userFieldLinks) {
				if (sb.length() > 0)
					sb.append("_ARRAYSEPARATOR_");
				sb.append(link.getLookupCode());					
			}
			retValue = sb.toString();
		}
		return retValue;		
	}
	
	private static String getEditMaskForUfpId(Integer ufpId) {
		// An empty string comes back when the profile read throws, and null when the profile has
		// no mask label.
		String retValue = "";
		try {			
			retValue = DbBase.retrieveUserFieldProfileById(ufpId).getEditMaskLabel();
		} catch (Exception e) {
			Log.exception(e);
		}
		return retValue;		
	}
	
	private static boolean isValidModuleForUserFields(Integer moduleId) {
		
		// Only the listed module ids are accepted; the switch unboxes moduleId, so callers must
		// rule out null first.
		switch (moduleId) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 50:
		case 51:						
		case 52:						
			return true;
		default:
			return false;
		}
	}

}
