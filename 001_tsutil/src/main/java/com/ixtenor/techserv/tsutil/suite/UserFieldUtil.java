package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.LongComments;
import com.ixtenor.dataclasses.bsicommon.Tab;
import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.dataclasses.bsicommon.UserFieldLink;
import com.ixtenor.dataclasses.bsicommon.UserFieldProfile;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.DbBase;
import com.ixtenor.techserv.tsutil.DbMultipleMatchesException;
import com.ixtenor.techserv.tsutil.Expr;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.LogUtils;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Text;
import com.ixtenor.techserv.tsutil.Transaction;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.SearchCondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static helpers that read, write, copy and delete UserField values. A value is keyed by profile
 * id, row id, sequence and, on child tabs, parent sequence.
 */
public class UserFieldUtil extends Util {

	/**
	 * Allocates the next available sequence number for a new UserField.
	 * @return the next available sequence number
	 * @throws Exception
	 */
	public static Integer allocateNextUserFieldSequence() throws Exception {
		// Draws from the shared "UserFieldSequence" counter used for every new record's sequence.
		return DbBase.generateNextSequenceNumber("UserFieldSequence");
	}

	/**
	 * Sets the value for the specified userfield on the row represented by the
	 * specified row ID.
	 *
	 * @param rowId The row ID of the tab.
	 * @param sequence The Sequence of the UserField value to be updated.  May be
	 *                 null or -1 if an existing record is not be updated.
	 * @param parentSequence The Sequence of the parent record of the UserField
	 *                  value to be updated.  May be null unless the specified
	 *                  UserFieldProfile identifies a child record.
	 * @param ufpId The UserFieldProfile ID identifying the userfield value to
	 *                  be updated.
	 * @param dataType the DataType of the UserField to update. May be null in
	 *                 which case the DataType of the UserFieldProfile is used.
	 * @param moduleId ModuleId of the row and the UserField to be updated
	 * @param value The new Text value
	 * @param changeBy The user name or login ID of the user who is making the
	 *                 change, which will be recorded along with this update.
	 * @param trans The current transaction
	 * @return the UserField object
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(
			int rowId, Integer sequence, Integer parentSequence, int ufpId,
			String dataType, int moduleId, Object value, String changeBy,
			Transaction trans)
	throws Exception {
		UserField retValue = null;
		Log.beginLibTrace();
		if (Log.libTrace()){
			Log.libTrace("RowId: " + rowId + ", Sequence: " + sequence +
					", Parent Seq: " + parentSequence + ", UfpId: " + ufpId +
					", Value: " + LogUtils.toString(value));
		}
		try {
			Util.check(rowId, "Row Id must be specified");
			Util.check(ufpId, "UserFieldProfile Id must be specified");
			Class<UserField> dataClass = UserField.class;

			UserFieldProfile ufp = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
			Util.check(ufp, "UserFieldProfile not found");

			Tab tab = ufp.getTab();
			Util.check(tab, "UserFieldProfile Tab info not found");
			// A tab is a child tab exactly when it names a parent tab.
			boolean isChildTab = (tab.getParentTab_id() != null);
			boolean isMultiRecordTab = Convert.toBoolean(tab.getAllowMultipleRecords());

			if (isChildTab) {
				// Child tabs need a parent sequence of 10000 or more. Values below that fail here,
				// before any lookup.
				if ((parentSequence == null) || (parentSequence < 10000)) {
					String msg = ("A valid parentSequence value is required " +
							"for this tab as it is a child tab.");
					throw new RuleError(msg);
				}
			}
			else {
				// Non-child tabs ignore any parent sequence the caller passed, so it never reaches
				// the lookup or the saved record.
				parentSequence = null;
			}

			// Sequences below 10000 are rejected unless they are exactly -1. For example, 0 and
			// 9999 throw, while null, -1 and 10000 pass.
			if ((sequence != null) && (sequence != -1) && (sequence < 10000)) {
				String msg = ("The sequence value must be either " +
						"null, -1, or a valid sequence value.");
				throw new RuleError(msg);
			}

			// Only -1 skips the lookup. A null sequence still searches, just without a sequence
			// filter, so an existing value for this row and profile is found and reused.
			boolean checkForExistingRecord = ((sequence == null) || (sequence != -1));

			// Go see if we can find a matching record...
			UserField uf = null;
			if (checkForExistingRecord) {
				SearchCondition seqCondition = null;
				// With no sequence filter, several records for one row and profile make
				// retrieveUniqueObject throw the multiple-matches error handled below.
				if (sequence != null) {
					seqCondition = Expr.isEqual("sequence", sequence);
				}
				SearchCondition parentSeqCondition = null;
				if (isChildTab) {
					// The parent sequence narrows the search only on child tabs.
					parentSeqCondition = Expr.isEqual("parentSequence", parentSequence);
				}
				SearchCondition[] selectionCriteria = {
					Expr.isEqual("row_id", rowId),
					Expr.isEqual("userFieldProfile_id", ufpId),
					seqCondition,									// May be null
					parentSeqCondition								// May be null
				};
				String[] selectionFields = { "userField_id",
					"userFieldValue", "dataType",
					"sequence",
					"parentSequence"
				};

				try {
					uf = DbBase.retrieveUniqueObject(UserField.class, selectionCriteria, selectionFields);
				} catch (DbMultipleMatchesException e) {
					String msg = "Unable to set the UserField value because " +
							e.getMatchesFound() + " " + ufp.getDescription() +
							" UserFields were found on the " + tab.getDescription() +
							" tab when only one was expected.";
					// This rethrows with a message naming the field and tab. It keeps the original
					// type name and match count so callers that inspect them see the same data.
					DbMultipleMatchesException error = new DbMultipleMatchesException(msg);
					error.setTypeName(e.getTypeName());
					error.setMatchesFound(e.getMatchesFound());
					throw error;
				}
				// Reload the full record so typed columns and links are available for comparison.
				if (uf != null) {
					uf = retrieveUserField(ufpId, rowId, uf.getSequence(), parentSequence);
				}
			}

			// Get the userfield ID or indicate this is a new record.
			Integer userfieldId = -99;
			if (uf != null) {
				userfieldId = uf.getUserField_id();
				// An existing record's data type and sequence replace whatever the caller passed.
				// The stored type, not the argument, decides how the value is written.
				dataType = uf.getDataType();
				sequence = uf.getSequence();
			}
			else {
				if (Util.isEmpty(dataType)) {
					dataType = ufp.getDataType();
				}
				if ((sequence == null) || (sequence == -1)) {

					// For a multi-record tab, do not look for existing records
					if (!isMultiRecordTab) {
						// On a single-record tab every field of one row shares a sequence. The new
						// value reuses whichever sequence the tab's other fields on this row
						// already carry, so they stay together.
						sequence = retrieveSequenceForTabAndRow(tab, rowId, parentSequence);
					}

					// If no existing sequence was found, allocate a new one.
					if ((sequence == null) || (sequence == -1)) {
						sequence = allocateNextUserFieldSequence();
					}
				}
			}
			// Here the data type comes from the existing record, the caller or the profile, in
			// that order.
			Util.check(dataType, "UserField Data Type");

			// Prep the parameters...
			Hashtable<String, Object> params = DbBase.createInputParameters();
			// By this point the sequence comes either from the existing record, from the tab's
			// shared sequence or from a fresh allocation.
			Util.check(sequence, "Sequence should not be null here!");
			DbBase.putParam(dataClass, params, "sequence", sequence);

			// Parent Sequence
			if (isChildTab) {
				DbBase.putParam(dataClass, params, "parentSequence", parentSequence);
			}

			String desc = ufp.getDescription();
			// The description is stored with a trailing colon, so "Status" is saved as "Status:".
			// A description that already ends in ':' is not put into the params at all.
			if (!desc.endsWith(":")) {
				DbBase.putParam(dataClass, params, "description", desc + ":");
			}

			// Determine which value has actually changed... If the value has not changed,
			// then stop us from performing an unnecessary update.
			boolean doUpdate = putUserFieldValue(dataClass, params, value, dataType, uf);

			if (doUpdate) {
				// Ids and last-change values are added only when a save follows.
				putUserFieldValues(dataClass, params, ufpId, rowId, moduleId);
				DbBase.putLastChangeValues(dataClass, params, changeBy);
				retValue = DbBase.saveDataObject(dataClass, userfieldId, params, trans);
			}
			else {
				retValue = uf;
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Set the value of an existing UserField. This is a helper method that can
	 * be used when a real UserField object is available.
	 *
	 * @param uf
	 * @param value
	 * @param changeBy
	 * @param trans
	 * @return
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(
			UserField uf, Object value, String changeBy, Transaction trans
			) throws Exception {
		// The row, profile and module IDs are unboxed into int parameters. A null in any of them
		// fails with a NullPointerException before the checks in the main overload run.
		Integer rowId = uf.getRow_id();
		Integer sequence = uf.getSequence();
		Integer parentSequence = uf.getParentSequence();
		Integer ufpId = uf.getUserFieldProfile_id();
		String dataType = uf.getDataType();
		Integer moduleId = uf.getModule_id();
		return setUserFieldValue(rowId, sequence, parentSequence, ufpId, dataType,
				moduleId, value, changeBy, trans);
	}

	/**
	 * Set the value of an existing UserField. This is a helper method that can
	 * be used when a real UserField object is available.
	 *
	 * @param uf
	 * @param value
	 * @param changeBy
	 * @return
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(UserField uf, Object value, String changeBy
			) throws Exception {
		Integer rowId = uf.getRow_id();
		Integer sequence = uf.getSequence();
		Integer parentSequence = uf.getParentSequence();
		Integer ufpId = uf.getUserFieldProfile_id();
		String dataType = uf.getDataType();
		Integer moduleId = uf.getModule_id();
		return setUserFieldValue(rowId, sequence, parentSequence, ufpId, dataType,
				moduleId, value, changeBy, null);
	}

	/**
	 * Sets the value for the specified userfield on the row represented by the
	 * specified row ID.
	 *
	 * @param rowId The row ID of the tab.
	 * @param sequence The Sequence of the UserField value to be updated.  May be
	 *                 null or -1 if an existing record is not be updated.
	 * @param parentSequence The Sequence of the parent record of the UserField
	 *                  value to be updated.  May be null unless the specified
	 *                  UserFieldProfile identifies a child record.
	 * @param ufpId The UserFieldProfile ID identifying the userfield value to
	 *                  be updated.
	 * @param moduleId ModuleId of the row and the UserField to be updated
	 * @param value The new Text value
	 * @param changeBy The user name or login ID of the user who is making the
	 *                 change, which will be recorded along with this update.
	 * @param trans The current transaction
	 * @return the UserField object
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(
			int rowId, Integer sequence, Integer parentSequence, int ufpId,
			int moduleId, Object value, String changeBy, Transaction trans)
	throws Exception {
		return setUserFieldValue(rowId, sequence, parentSequence, ufpId, null,
				moduleId, value, changeBy, trans);
	}

	/**
	 * Sets the value for the specified userfield on the row represented by the
	 * specified row ID.
	 *
	 * @param rowId The row ID of the tab.
	 * @param sequence The Sequence of the UserField value to be updated.  May be
	 *                 null or -1 if an existing record is not be updated.
	 * @param parentSequence The Sequence of the parent record of the UserField
	 *                  value to be updated.  May be null unless the specified
	 *                  UserFieldProfile identifies a child record.
	 * @param ufpId The UserFieldProfile ID identifying the userfield value to
	 *                  be updated.
	 * @param moduleId ModuleId of the row and the UserField to be updated
	 * @param value The new Text value
	 * @param changeBy The user name or login ID of the user who is making the
	 *                 change, which will be recorded along with this update.
	 * @return the UserField object
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(
			int rowId, Integer sequence, Integer parentSequence, int ufpId,
			int moduleId, Object value, String changeBy)
	throws Exception {
		return setUserFieldValue(rowId, sequence, parentSequence, ufpId,
				moduleId, value, changeBy, null);
	}

	/**
	 * Sets the value for the specified userfield on the row represented by the
	 * specified row ID.
	 *
	 * @param rowId The row ID of the tab.
	 * @param sequence The Sequence of the UserField value to be updated.  May be
	 *                 null or -1 if an existing record is not be updated.
	 * @param ufpId The UserFieldProfile ID identifying the userfield value to
	 *                  be updated.
	 * @param moduleId ModuleId of the row and the UserField to be updated
	 * @param value The new Text value
	 * @param changeBy The user name or login ID of the user who is making the
	 *                 change, which will be recorded along with this update.
	 * @param trans The current transaction
	 * @return the UserField object
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(
			int rowId, Integer sequence, int ufpId,
			int moduleId, Object value, String changeBy, Transaction trans)
	throws Exception {
		// No parent sequence is passed, so for a profile on a child tab this always ends in the
		// RuleError above.
		return setUserFieldValue(rowId, sequence, null, ufpId, null,
				moduleId, value, changeBy, trans);
	}

	/**
	 * Sets the value for the specified userfield on the row represented by the
	 * specified row ID.
	 *
	 * @param rowId The row ID of the tab.
	 * @param sequence The Sequence of the UserField value to be updated.  May be
	 *                 null or -1 if an existing record is not be updated.
	 * @param ufpId The UserFieldProfile ID identifying the userfield value to
	 *                  be updated.
	 * @param moduleId ModuleId of the row and the UserField to be updated
	 * @param value The new Text value
	 * @param changeBy The user name or login ID of the user who is making the
	 *                 change, which will be recorded along with this update.
	 * @return the UserField object
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(
			int rowId, Integer sequence, int ufpId,
			int moduleId, Object value, String changeBy)
	throws Exception {
		return setUserFieldValue(rowId, sequence, ufpId, moduleId, value, changeBy, null);
	}

	/**
	 * Sets the value for the specified userfield on the row represented by the
	 * specified row ID.
	 *
	 * @param rowId The row ID of the tab.
	 * @param ufpId The UserFieldProfile ID identifying the userfield value to
	 *                  be updated.
	 * @param moduleId ModuleId of the row and the UserField to be updated
	 * @param value The new Text value
	 * @param changeBy The user name or login ID of the user who is making the
	 *                 change, which will be recorded along with this update.
	 * @param trans The current transaction
	 * @return the UserField object
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(
			int rowId, int ufpId, int moduleId, Object value, String changeBy,
			Transaction trans)
	throws Exception {
		// A null sequence means any existing value for this row and profile is updated, and a new
		// one is created only when none exists.
		return setUserFieldValue(rowId, null, ufpId, moduleId, value, changeBy, trans);
	}

	/**
	 * Sets the value for the specified userfield on the row represented by the
	 * specified row ID.
	 *
	 * @param rowId The row ID of the tab.
	 * @param ufpId The UserFieldProfile ID identifying the userfield value to
	 *                  be updated.
	 * @param moduleId ModuleId of the row and the UserField to be updated
	 * @param value The new Text value
	 * @param changeBy The user name or login ID of the user who is making the
	 *                 change, which will be recorded along with this update.
	 * @return the UserField object
	 * @throws Exception
	 */
	public static UserField setUserFieldValue(int rowId, int ufpId, int moduleId, Object value,
			String changeBy)
	throws Exception {
		return setUserFieldValue(rowId, ufpId, moduleId, value, changeBy, null);
	}

	/**
	 * Puts the Id values of the userfield object into a parameter hashtable.
	 *
	 * @param dataClass The UserField class
	 * @param params A reference to the hashtable of parameter values where the
	 *               UserField Id values are to be stored
	 * @param userFieldProfileId the UserFieldProfile objectId identifying the
	 *               UserField whose Id values are to be put in the hashtable
	 * @param rowId The row ID
	 * @param moduleId The module Id
	 * @throws Exception
	 */
	public static <T extends UserField> void putUserFieldValues(Class<T> dataClass,
			Hashtable<String, Object> params,
			Integer userFieldProfileId, Integer rowId, Integer moduleId
			) throws Exception {
		Log.beginLibTrace("UFPID: " + userFieldProfileId + ", Row: " + rowId + ", Module: " + moduleId);
		try {
			Util.check(userFieldProfileId, "UserField Profile Id");
			Util.check(rowId, "Row Id");
			Util.check(moduleId, "Module Id");

			// Modules outside the accepted set are rejected before any ids are put.
			if (!isValidModuleForUserFields(moduleId)) {
				throw new RuleError("Invalid module id for userfields: " + moduleId);
			}

			DbBase.putParam(dataClass, params, "userFieldProfile_id", userFieldProfileId);
			DbBase.putParam(dataClass, params, "row_id", rowId);
			DbBase.putParam(dataClass, params, "module_id", moduleId);
		}
		finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Puts the text value in the proper parameter based upon the data type (and
	 * other considerations) of the UserField/UserFieldProfile.
	 *
	 * @param dataClass The data class (e.g. UserField.class)
	 * @param params The parameter values
	 * @param value The value to be set
	 * @param dataType The userfield data type
	 * @param currentUserField the current user field value (so we can determine if we need to do the update)
	 * @return true if there was a net change to the UserField value
	 * @throws RuleError
	 */
	public static <T extends UserField> boolean putUserFieldValue(
			Class<T> dataClass, Hashtable<String, Object> params,
			Object value, String dataType,
			UserField currentUserField
			) throws Exception {
		boolean updateRequired = true;
		Log.beginLibTrace();
		try {
			Util.check(dataClass, "Data Class");
			Util.check(params, "Parameters");
			Util.check(dataType, "Data Type");

			// A null value is turned into "" so every branch below can call toString. For
			// Multi-Select this makes null acceptable as an empty String.
			if (value == null) {
				value = "";
			}
			else if ((value instanceof String) || (value instanceof Enum)) {
				value = Util.trimToEmpty(value.toString());
			}
			else if (value instanceof UserField) {
				// A UserField passed as the value contributes only its stored text value, not its
				// typed fields.
				value = ((UserField)value).getUserFieldValue();
			}

			if (dataType.equalsIgnoreCase("String")) {
				if ((currentUserField != null) && (value.toString().equals(currentUserField.getUserFieldValue()))) {
					updateRequired = false;
				}
				else {
					DbBase.putParam(dataClass, params, "userFieldValue", value.toString());
				}
			}
			else if (dataType.equalsIgnoreCase("Number")) {
				if ((currentUserField != null) && (value.toString().equals(currentUserField.getUserFieldValue()))) {
					updateRequired = false;
				}
				else {
					DbBase.putParam(dataClass, params, "userFieldValue", value.toString());
				}
			}
			else if (dataType.equalsIgnoreCase("Date/Time")) {
				if ((currentUserField != null) && (areEqual(currentUserField.getDateField(), value))) {
					updateRequired = false;
				}
				else {
					if (value instanceof Date) {
						value = Dates.formatDate((Date)value);
					}
					else {
						value = value.toString();
					}
					DbBase.putParam(dataClass, params, "userFieldValue", value);
				}
			}
			else if (dataType.equalsIgnoreCase("Lookup")) {
				if ((currentUserField != null) && (areEqual(currentUserField.getStringField(), value.toString()))) {
					updateRequired = false;
				}
				else {
					DbBase.putParam(dataClass, params, "userFieldValue", value.toString());
				}
			}
			else if (dataType.equalsIgnoreCase("Logical")) {
				// Logical values are normalised before comparing. Boolean true becomes "True", and
				// an empty value becomes "False".
				if (value instanceof Boolean) {
					value = (((Boolean)value).booleanValue()) ? "True" : "False";
				}
				else {
					if (Util.isEmpty(value)) {
						value = "False";
					}
					else {
						value = Text.capitalize(value.toString());
					}
				}
				if ((currentUserField != null) && (areEqual(currentUserField.getUserFieldValue(), value))) {
					updateRequired = false;
				}
				else {
					DbBase.putParam(dataClass, params, "userFieldValue", value);
				}
			}
			else if (dataType.equalsIgnoreCase("Comment")) {
				DbBase.putParam(dataClass, params, "userFieldValue", value.toString());
			}
			else if (dataType.equalsIgnoreCase("Multi-Select")) {
				String newValue = null;
				if (value instanceof String) {
					newValue = (String)value;
				}
				else if (value instanceof String[]) {
					// Array elements are joined with the literal "_ARRAYSEPARATOR_". For example
					// {"A","B"} becomes "A_ARRAYSEPARATOR_B", the same form toString builds from
					// stored links.
					newValue = Convert.toDelimitedString((String[])value, "_ARRAYSEPARATOR_");
				}
				else {
					String msg = "Value for Multi-Select userfield must be " +
							"null, a String[], or a String with embedded " +
							"DarUtil.arraySeparator separators";
					throw new RuleError(msg);
				}
				// This compares the stored links joined in query order with the caller's joined
				// string. The same codes in a different order therefore count as a change and
				// cause a save.
				if ((currentUserField != null) && (areEqual(toString(currentUserField.getUserFieldLinks()), newValue))) {
					updateRequired = false;
				}
				else {
					DbBase.putParam(dataClass, params, "userFieldValue", newValue);
				}
			}
			else if (dataType.equalsIgnoreCase("Hyperlink")) {
				if ((currentUserField != null) && (value.toString().equals(currentUserField.getUserFieldValue()))) {
					updateRequired = false;
				}
				else {
					DbBase.putParam(dataClass, params, "userFieldValue", value.toString());
				}
			}
			else if (dataType.equalsIgnoreCase("Select - Entity")) {
				// An empty value skips integer conversion and is passed on as is. Anything
				// non-empty must parse as an integer or a RuleError is thrown.
				if (!Util.isEmpty(value)) {
					if (!Util.isInteger(value.toString())) throw new RuleError("Value is not an integer; Specify the entity_eid for a Select - Entity userfield");
					value = Convert.toInteger(value);
				}
				if ((currentUserField != null) && (areEqual(currentUserField.getEntity_eid(), value))) {
					updateRequired = false;
				}
				else {
					DbBase.putParam(dataClass, params, "entity_eid", value);
				}
			}
			else if (dataType.equalsIgnoreCase("Select - Person")) {
				if (!Util.isEmpty(value)) {
					if (!Util.isInteger(value.toString())) throw new RuleError("Value is not an integer; Specify the person_id for a Select - Person userfield");
					value = Convert.toInteger(value);
				}
				// Person values share the entity_eid column with Select - Entity.
				if ((currentUserField != null) && (areEqual(currentUserField.getEntity_eid(), value))) {
					updateRequired = false;
				}
				else {
					DbBase.putParam(dataClass, params, "entity_eid", value);
				}
			}
			else if (dataType.equalsIgnoreCase("Select - Matter")) {
				if (!Util.isEmpty(value)) {
					if (!Util.isInteger(value.toString())) throw new RuleError("Value is not an integer; Specify the matterNumber_id for a Select - Matter userfield");
					value = Convert.toInteger(value);
				}
				if ((currentUserField != null) && (areEqual(currentUserField.getMatterNumber_id(), value))) {
					updateRequired = false;
				}
				else {
					DbBase.putParam(dataClass, params, "matterNumber_id", value);
				}
			}
			else {
				// Unknown datatype...
				throw new RuleError("Unrecognized userfield datatype: " + dataType);
			}
		}
		finally {
			if (!updateRequired) {
				Log.debug("UserFieldValue not changed; No update needed...");
			}
			Log.endLibTrace(updateRequired);
		}
		return updateRequired;
	}

	/**
	 * This is a helper method that puts the text value in the proper parameter
	 * based upon the data type (and other considerations) of the
	 * UserField/UserFieldProfile.
	 *
	 * @param dataClass The data class (e.g. UserField.class)
	 * @param params The parameter values
	 * @param ufpId
	 * @param value
	 * @return true if there was a net change to the UserField value
	 * @throws RuleError
	 */
	public static <T extends UserField> boolean putUserFieldValue(
			Class<T> dataClass, Hashtable<String, Object> params,
			Integer ufpId, Object value) throws Exception {
		UserFieldProfile ufp = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
		String dataType = ufp.getDataType();
		// No current field is given, so the result is true for every type that does not throw.
		return putUserFieldValue(dataClass, params, value, dataType, null);
	}

	/**
	 * Retrieves the specified userfield.
	 *
	 * @param ufpId the UserFieldProfile ID of the value to retrieve
	 * @param rowId the Row ID
	 * @param sequence The sequence of the tab/row for UserFields on multi-record tabs (may be null)
	 * @param parentSequence The parent sequence of a child tab row containing the UserField (may be null)
	 * @return The matching UserField or null
	 * @throws Exception
	 */
	public static UserField retrieveUserField(Integer ufpId, Integer rowId,
			Integer sequence, Integer parentSequence
			) throws Exception {
		UserField retValue = null;
		Log.beginLibTrace("UFPId: " + ufpId + ", RowId: " + rowId + ", Seq: " +
				sequence + ", Parent Seq: " + parentSequence);
		try {
			Util.check(ufpId, "UserField Profile Id");
			Util.check(rowId, "Row Id");
			String sql = "select :COLNAMES: from :TQ:UserField where " +
					"(userFieldProfile_id = ?) and (row_id = ?)";

			List<Object> params = new ArrayList<Object>();
			params.add(ufpId);
			params.add(rowId);

			// Null sequence or parent sequence adds no filter, so it matches any value of that
			// column.
			if (sequence != null) {
				sql += " and (sequence = ?)";
				params.add(sequence);
			}

			if (parentSequence != null) {
				sql += " and (parentSequence = ?)";
				params.add(parentSequence);
			}

			// The aliases rename entityField_eid and matterField_id so they fill the entity_eid
			// and matterNumber_id properties read elsewhere.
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
					"userFieldValue"
			};
			retValue = Sql.selectUnique(sql, params.toArray(), colNames, UserField.class);

			// Links are attached here because the Multi-Select comparison in putUserFieldValue
			// reads getUserFieldLinks from the current field.
			if ((retValue != null) && ("Multi-Select".equalsIgnoreCase(retValue.getDataType()))) {
				retValue.setUserFieldLinks(retrieveUserFieldLinks(retValue.getUserField_id()));
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Returns the current value of the specified userfield.
	 *
	 * @param ufpId the UserFieldProfile ID of the value to retrieve
	 * @param rowId the Row ID
	 * @param sequence The sequence of the tab/row for UserFields on multi-record tabs  (may be null)
	 * @param parentSequence The parent sequence of a child tab row containing the UserField (may be null)
	 * @return The current Text value
	 * @throws Exception
	 */
	public static String retrieveUserFieldValue(Integer ufpId, Integer rowId,
			Integer sequence, Integer parentSequence
			) throws Exception {
		String retValue = null;
		UserField uf = retrieveUserField(ufpId, rowId, sequence, parentSequence);
		if (uf != null) {
			retValue = uf.getUserFieldValue();

			// If the data type is not a String (text), get the actual value based upon the data type...
			if (!Util.isEmpty(uf.getDataType())) {
				UserFieldType type = UserFieldType.create(uf.getDataType());
				switch (type) {
					case MATTER:
						retValue = (uf.getMatterNumber_id() == null) ? null : uf.getMatterNumber_id().toString();
						break;
					case PERSON:
					case ENTITY:
						retValue = (uf.getEntity_eid() == null) ? null : uf.getEntity_eid().toString();
						break;
					case MULTISELECT:
						Set<String> values = retrieveUserFieldLinkValues(uf.getUserField_id());
						// Codes come back sorted case-insensitively and joined with "|". This
						// differs from the "_ARRAYSEPARATOR_" form used when storing.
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
	 * Copies UserFields from one field to another. If the destination UserField
	 * does not exist, one will be created and set to the source field's value.
	 * Otherwise the existing destination UserField will have its value set to
	 * that of the source UserField.
	 *
	 * @param srcIdentifier A UserFieldIdentifier with UserFieldProfile
	 *                      ID and either a Row ID or Sequence value.
	 * @param dstIdentifier A UserFieldIdentifier with UserFieldProfile
	 *                      ID and either a Row ID or Sequence value.
	 * @return The newly copied UserField
	 * @throws Exception
	 */
	public static UserField copyUserField(UserFieldIdentifier srcIdentifier,
			UserFieldIdentifier dstIdentifier) throws Exception
	{
		UserField retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(srcIdentifier, "Source Identifier");
			Util.check(srcIdentifier.getUserFieldProfileId(), "Source UserFieldProfile ID");
			Util.check(srcIdentifier.getRowId() != null || srcIdentifier.getSequence() != null, "Source Row ID or Sequence");

			Util.check(dstIdentifier, "Destination Identifier");
			Util.check(dstIdentifier.getUserFieldProfileId(), "Destination UserFieldProfile ID");
			Util.check(dstIdentifier.getRowId() != null || dstIdentifier.getSequence() != null, "Destination Row ID or Sequence");


			Integer ufpId = srcIdentifier.getUserFieldProfileId();
			Integer rowId = srcIdentifier.getRowId();
			Integer sequence = srcIdentifier.getSequence();
			UserField srcUserField;

			Log.debug("Retrieving source UserField");
			// The source is read with no parent sequence filter, so it must be unique for its
			// profile, row and sequence.
			srcUserField = retrieveUserField(ufpId, rowId, sequence, null);
			if (srcUserField != null) {
				ufpId = dstIdentifier.getUserFieldProfileId();

				UserFieldProfile ufp = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
				// The module comes from the destination profile, not from the source field.
				int moduleId = ufp.getModule_id();

				rowId = dstIdentifier.getRowId();
				sequence = dstIdentifier.getSequence();
				Integer parentSequence;

				Log.debug("Retrieving destination UserField");
				UserField dstUserField = retrieveUserField(ufpId, rowId, sequence, null);
				// A missing destination gets no parent sequence. For a child-tab destination the
				// set call therefore throws.
				if (dstUserField == null) {
					Log.debug("Destination userfield does not exist. A new one will be created.");
					parentSequence = null;
				}
				else {
					Log.debug("Destination userfield exists. It will be updated with the new value.");
					parentSequence = dstUserField.getParentSequence();
				}

				Object value = getTypedUserFieldValue(srcUserField);
				// The change is recorded under Util.getRuleTag(). No transaction is passed.
				retValue = setUserFieldValue(rowId, sequence, parentSequence, ufpId, moduleId, value, Util.getRuleTag());
			}
			else {
				Log.debug("Source UserField does not exist. UserField copy failed.");
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Returns the UserField value in the representation that matches its data
	 * type.
	 *
	 * @param uf UserField from which the representative value is retrieved
	 * @return The typed representation of the value of the specified
	 *         UserField
	 */
	public static Serializable getTypedUserFieldValue(UserField uf) {
		Serializable retValue = null;
		Log.beginLibTrace();
		String debugMsg = null;

		try {
			if (uf == null) {
				debugMsg = "UserField is null.";
			}
			else {
				debugMsg = "DataType: " + uf.getDataType();
				UserFieldType type = UserFieldType.create(uf.getDataType());
				switch (type) {
					case MATTER:
						retValue = uf.getMatterNumber_id();
						break;
					case PERSON:
					case ENTITY:
						retValue = uf.getEntity_eid();
						break;
					case MULTISELECT:

						// The case-insensitive set sorts the codes and collapses codes differing
						// only in case. For example, "a" and "A" become one entry.
						Set<String> values = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
						Collection<UserFieldLink> links = uf.getUserFieldLinks();
						// Links already attached to the field are used as they are. They are
						// queried only when none were set.
						if (links == null) {
							links = retrieveUserFieldLinks(uf.getUserField_id());
						}
						for (UserFieldLink link: links) {
							values.add(link.getLookupCode());
						}
						retValue = values.toArray(new String[0]);
						break;
					case DATETIME:
						retValue = uf.getDateField();
						break;
					case HYPERLINK:
						retValue = uf.getUrlField();
						break;
					case LOGICAL:
						retValue = Convert.toBoolean(uf.getLogicalField());
						break;
					case LOOKUP:
					case STRING:
						retValue = uf.getStringField();
						break;
					case NUMBER:
						retValue = uf.getNumberField();

						String editMask = getEditMaskForUfpId(uf.getUserFieldProfile_id());
						// A mask of "Integer" yields an Integer and "Currency" a BigDecimal. Any
						// other non-null mask, including the "" returned when the mask lookup
						// fails, leaves the raw numberField. Only a null mask yields a BigDecimal.
						if (editMask != null) {
							debugMsg += ", EditMask: " + editMask;
							if (editMask.equalsIgnoreCase("Integer")) {
								retValue = Convert.toInteger(retValue);
							}
							else if (editMask.equalsIgnoreCase("Currency")) {
								retValue = Convert.toBigDecimal(retValue);
							}
						}
						else {
							retValue = Convert.toBigDecimal(retValue);
						}
						break;
					case COMMENT:
						LongComments lc = uf.getComments();
						if (lc != null) {
							if (lc.getComments() != null) {
								retValue = lc.getComments();	// Actual comments have been set...
							}
							else {
								// When only the id has been loaded, the result is an Integer
								// rather than the comment text.
								retValue = lc.getComments_id();	// Only the Id has been set
							}
						}
						else if (uf.getComments_id() != null) {
							retValue = DbBase.retrieveComments(uf.getComments_id());
						}
						break;
					default:
						break;
				}
			}
		}
		catch (RuleError e) {
			// This is reached only with a non-null uf, since the null branch throws nothing. The
			// stored text value is returned instead.
			Log.exception(e);
			retValue = uf.getUserFieldValue();	// Fall back on the string value...
		}
		finally {
			if (debugMsg != null) {
				// Multi-Select results are arrays, so Arrays.toString is used to log their
				// elements.
				if (retValue instanceof Object[]) {
					debugMsg = Arrays.toString((Object[])retValue) + " (" + debugMsg + ")";
				}
				else {
					debugMsg = String.valueOf(retValue) + " (" + debugMsg + ")";
				}
			}
			else {
				debugMsg = String.valueOf(retValue);
			}
			Log.endLibTrace(debugMsg);
		}
		return retValue;
	}

	/**
	 * Retrieves all the links for the specified Userfield.
	 *
	 * @param userFieldId the back link to the userField record
	 * @return all UserFieldLink objects
	 */
	public static Collection<UserFieldLink> retrieveUserFieldLinks(Integer userFieldId) {
		Collection<UserFieldLink> retValue = new ArrayList<UserFieldLink>();
		String _methodName = "retrieveUserFieldLinks";
		Log.beginTrace("retrieveUserFieldLinks");
		try {
			Util.check(userFieldId, "UserField Id");
			String sql = "SELECT :COLNAMES: FROM :TQ:UserFieldLink WHERE (UserField_ID = ?)";
			Object[] params = { userFieldId };
			// Only LookupCode is loaded on each link.
			String[] colNames = { "LookupCode" };
			retValue.addAll(Sql.select(sql, params, colNames, UserFieldLink.class));
		} catch (Exception e) {
			Log.exception(e);
			// A missing id only gives an empty list; a failed read is passed on.
			if (userFieldId != null)
				throw new RuntimeException(e);
		}
		finally {
			Log.endTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Same as {@link #retrieveUserFieldLinks(Integer)} but returns a Set of Strings
	 *
	 * @param userFieldId
	 * @return all links of the UserField
	 */
	public static Set<String> retrieveUserFieldLinkValues(Integer userFieldId) {
		Set<String> retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (UserFieldLink link: retrieveUserFieldLinks(userFieldId)) {
			retValue.add(link.getLookupCode());
		}
		return retValue;
	}

	/**
	 * Retrieves the Tab ID for the specified UserFieldProfile ID.
	 *
	 * @param ufpId the UserFieldProfile ID
	 * @return The Tab ID or null if there is no Tab for the specified
	 *         UserFieldProfile
	 * @throws Exception
	 */
	public static Integer retrieveTabIdForUfpId(Integer ufpId) throws Exception {
		Integer retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(ufpId, "UserFieldProfile Id");
			String sql = "SELECT :COLNAMES: FROM :TQ:UserFieldProfile WHERE (UserFieldProfile_ID = ?)";
			Object[] params = { ufpId };
			String[] colNames = { "tab_id" };
			retValue = Sql.selectUnique(sql, params, colNames, Integer.class);
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Returns "" for a null id, a missing profile or any lookup failure, and never throws.
	 */
	static String getUserFieldName(Integer ufpId) {
		String retValue = "";
		try {
			if (ufpId != null) {
				UserFieldProfile ufp = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
				if (ufp != null) {
					retValue = ufp.getDescription();
				}
			}
		}
		catch (Exception e) {
			Log.exception(e);
		}
		return retValue;
	}

	/**
	 * Retrieves the proper Sequence value for the specified tab and row
	 * @param tab The Tab
	 * @param rowId The row Id
	 * @param parentSequence The parent sequence of a child tab
	 * @return The Sequence to use for the tab
	 */
	private static Integer retrieveSequenceForTabAndRow(Tab tab, int rowId, Integer parentSequence)
		throws Exception {
		Integer retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(tab, "Tab");
			Util.check(rowId, "Row Id");

			Integer tabId = tab.getTab_id();
			Util.check(tabId, "Tab Id");

			boolean allowsMultiRecords = Convert.toBoolean(tab.getAllowMultipleRecords());
			// Multi-record tabs have no single sequence per row, so asking for one is a RuleError.
			if (allowsMultiRecords) {
				throw new RuleError("Cannot determine Sequence for a tab that " +
						"allows multiple records.");
			}

			Integer parentTabId = tab.getParentTab_id();
			// Under an on-demand parent tab the parent sequence is mandatory. Otherwise a null
			// parent sequence searches across all parents.
			if ((parentTabId != null) && (TabUtil.isOnDemandTab(parentTabId))) {
				if (parentSequence == null) {
					throw new RuleError("Parent sequence is required");
				}
			}

			List params = new ArrayList();
			String sql = ("SELECT DISTINCT :COLNAMES: FROM :TQ:UserField " +
					"WHERE (Tab_ID = ?) AND (Row_ID = ?)");

			params.add(tabId);
			params.add(rowId);

			if (parentSequence != null) {
				sql += " AND (ParentSequence = ?)";
				params.add(parentSequence);
			}

			sql += " ORDER BY Sequence ASC";
			String[] colNames = { "Sequence" };

			Collection<Integer> values = Sql.select(sql, params, colNames, Integer.class);
			// When no sequence is found, null is returned and the caller allocates a new one.
			if (!Util.isEmpty(values)) {
				// Extra sequences are only logged. The lowest wins, so for {10010, 10020} this
				// warns and returns 10010.
				if (values.size() > 1) {
					String msg = ("Tab " + tab.getDescription() +
							"(id: " + tab.getTab_id() + ") does not allow " +
							"multiple records but has multiple sequence " +
							"numbers associated with it: " + values.toString());
					Log.warn(msg);
				}
				retValue = values.iterator().next();
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Helper method that produces a string where each UserFieldLink's
	 * LookupCode is concatenated by the standard UserField value separator.
	 *
	 * @param userFieldLinks
	 * @return
	 */
	private static String toString(Collection<UserFieldLink> userFieldLinks) {
		String retValue = null;
		// Null or empty links give null, not "".
		if (!Util.isEmpty(userFieldLinks)) {
			StringBuilder sb = new StringBuilder();
			for (UserFieldLink link: userFieldLinks) {
				if (sb.length() > 0) {
					sb.append("_ARRAYSEPARATOR_");
				}
				sb.append(link.getLookupCode());
			}
			retValue = sb.toString();
		}
		return retValue;
	}

	private static String getEditMaskForUfpId(Integer ufpId) {
		String retValue = "";
		try {
			retValue = DbBase.retrieveUserFieldProfileById(ufpId).getEditMaskLabel();
		}
		catch(Exception e) {
			Log.exception(e);
		}
		return retValue;
	}

	/**
	 * Compares the valid module tables with the given moduleId.
	 * @param moduleId
	 * @return
	 */
	private static boolean isValidModuleForUserFields(Integer moduleId) {
		// Only modules 1 to 4 and 50 to 52 accept userfields. The caller has already checked
		// moduleId for null before this unboxing switch.
		switch(moduleId) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 50:
			case 51:
			case 52:
				return true;
			default:
		}
		return false;
	}

	/**
	 * Deletes a UserField value.
	 * @param uf
	 * @throws Exception
	 */
	public void deleteUserField(UserField uf) throws Exception {
		// Requires a non-null UserField carrying both its id and module id.
		Log.beginLibTrace();
		try {
			Util.check(uf, "UserField");

			Integer userFieldId = uf.getUserField_id();
			Util.check(userFieldId, "UserField Id");

			Integer moduleId = uf.getModule_id();
			Util.check(moduleId, "Module Id");

			// Both the UserField id and its module id must be set before deleting.
			DbBase.deleteDataObject(UserField.class, userFieldId, uf, moduleId.intValue());
		}
		finally {
			Log.endLibTrace();
		}
	}
}
