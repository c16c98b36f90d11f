package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This abstract class has been designed to allow scripts to create their own
 * data containers so that they all behave in a predictable manner. Class users
 * only have a limited set of methods to worry about when loading data. Class
 * developers only need to know the object's expected field collection and how
 * to process data associated with each.
 */
public abstract class LoadableObject {
	
	// Set this to false to reject records with more fields than expected.
	private boolean ignoreExtraneousData = true;
	/**
	 * Off by default, so a record with too few fields is rejected unless this is enabled.
	 */
	private boolean treatMissingDataAsNull = false;
	// Collection of errors encountered in this object.
	private RuleErrorList errors;
	
	/**
	 * Cached only after the duplicate check in getNames passes.
	 */
	private String[] names;

	/**
	 * Returns the zero-based index position associated with a named field. If
	 * the field name cannot be found then -1 is returned.
	 * 
	 * @param fieldName
	 * @return The zero based index of the field with the specified name.
	 */
	public int getFieldIndex(String fieldName) throws RuleError {
		// Zero-based, unlike getFieldName. With names {"id","amt"}, getFieldIndex("amt") is 1 and
		// getFieldName(2) is "amt".
		int retValue = -1;

		if (!Util.isEmpty(fieldName)) {
			String[] fieldNames = getNames();
			for (int i = 0; i < fieldNames.length; i++) {
				if (fieldNames[i].equals(fieldName)) {
					return i;
				}
			}
		}

		return retValue;
	}

	/**
	 * Returns the name associated with a one-based field index. If the fieldNum
	 * is not recognized then null is returned.
	 * 
	 * @param fieldNumber
	 * @return The name of the field associated with a one-based field index.
	 */
	public String getFieldName(int fieldNumber) throws RuleError {
		String retValue = null;

		String[] fieldNames = getNames();
		if ((fieldNames != null) && (fieldNumber > 0) && (fieldNumber <= fieldNames.length)) {
			retValue = fieldNames[fieldNumber - 1];
		}

		return retValue;
	}

	/**
	 * Populates this instance's data members with a collection of field data.
	 * 
	 * @throws Exception
	 */
	protected abstract void loadObject(String[] fieldData) throws Exception;

	/**
	 * Populates this instance's data members with a collection of field data.
	 * This method is similar to loadObject(String[]); the only difference is
	 * that this method expects a List instead of a String[].
	 * 
	 * @param fieldData
	 */
	public void loadObject(List<String> fieldData) throws Exception {
		loadObject(fieldData.toArray(new String[0]));
	}

	/**
	 * Creates one object of the given class for each record in the list.
	 * Records for which no object is created are skipped.
	 * 
	 * @param records
	 */
	public static <LO extends LoadableObject> List<LO> createObjects(List<List<String>> records, Class<LO> dc)
			throws Exception {
		List<LO> retValue = new ArrayList<LO>();

		Log.beginLibTrace();
		List<String> fieldData = null;

		try {
			Util.check(records, "Record list");
			Util.check(dc, "Data class");

			Log.debug("Number of input records: " + records.size());
			Log.debug("Object type to be created: " + dc.getSimpleName());

			// A record that throws stops the loop, so no objects are returned for the remaining
			// records.
			retValue = new ArrayList<LO>(records.size());
			Iterator<List<String>> it = records.iterator();
			while (it.hasNext()) {
				fieldData = it.next();

				LO obj = createObject(fieldData, dc);
				// Only an override of handleObjectCreationException can produce null here, and
				// such records are skipped.
				if (obj != null) {
					retValue.add(obj);
				}
			}
		} finally {
			// Runs in finally, so the count is logged even when a record throws.
			Log.debug("Number of objects created: " + retValue.size());
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Creates a new instance of the class passed into this method. The values
	 * contained in fields are applied to the new object before being returned.
	 * 
	 * @param <LO>
	 * @param fields
	 * @param dc
	 * @return LO
	 * @throws Exception
	 */
	public static <LO extends LoadableObject> LO createObject(List<String> fields, Class<LO> dc) throws Exception {

		LO retValue = null;
		Log.beginLibTrace();

		try {
			Util.check(fields, "Record");
			// Needs an accessible no-argument constructor. If it fails there is no object to
			// handle the error, so it is rethrown.
			retValue = dc.newInstance();
			retValue.loadObject(fields.toArray(new String[0]));
		} catch (Exception e) {
			Log.exception(e);
			if (retValue == null) {
				throw e;
			} else {
				// A loading failure goes to the object itself. The default rethrows, while an
				// override may return an object or null.
				retValue = (LO) retValue.handleObjectCreationException(fields, e);
			}
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * This method is called to allow the object an opportunity to act on any
	 * errors it encountered during the class creation and loading process. By
	 * default this method throws a RuleError containing the message of the
	 * original exception and the field data. User code can override this
	 * method to handle whatever exceptions they want in a manner that they see
	 * fit, for example by saving them into the error list for the item.
	 * 
	 * @param fields
	 * @param e
	 * @return The object created.
	 */
	public LoadableObject handleObjectCreationException(List<String> fields, Throwable e)
			throws Exception {

		// Unwrap the exception so that we can get the real exception object.
		e = Util.unwrapException(e);

		// Example: "Bad amount; [12, abc]".
		String msg = Util.getMessage(e) + "; " + Arrays.toString(fields.toArray());
		throw new RuleError(msg);
	}

	/**
	 * Returns a boolean describing whether or not additional data values should
	 * be ignored instead of being interpreted as an error.
	 * 
	 * @return Whether or not to ignore extra data in the input.
	 */
	public boolean ignoreExtraneousData() {
		return ignoreExtraneousData;
	}

	/**
	 * Sets whether or not additional data values should be ignored instead of
	 * being interpreted as an error.
	 * 
	 * @param ignoreExtraneousData
	 */
	public void setIgnoreExtraneousData(boolean ignoreExtraneousData) {
		this.ignoreExtraneousData = ignoreExtraneousData;
	}

	/**
	 * @return the treatMissingDataAsNull
	 */
	public boolean treatMissingDataAsNull() {
		return treatMissingDataAsNull;
	}

	/**
	 * @param treatMissingDataAsNull
	 *            the treatMissingDataAsNull to set
	 */
	public void setTreatMissingDataAsNull(boolean treatMissingDataAsNull) {
		this.treatMissingDataAsNull = treatMissingDataAsNull;
	}

	public RuleErrorList getErrors() {
		// Created on first use, so callers never get null.
		if (errors == null) {
			errors = new RuleErrorList();
		}

		return errors;
	}

	public void addError(Object errorObj) {
		getErrors().addError(errorObj);
	}

	public boolean hasErrors() {
		return getErrors().failed();
	}

	protected abstract String[] fieldNames();

	/**
	 * Returns the value of an individual field. The name of the field is
	 * defined by fieldNames(). This value is returned exactly as it was passed
	 * into the object. If the field name cannot be found then the method
	 * returns null.
	 * 
	 * @param fields
	 * @param fieldName
	 * @return The value associated with a named field.
	 */

	protected String getField(String[] fields, String fieldName) throws RuleError {
		String retValue = null;

		Util.check(fields, "Fields");
		Util.check(fieldName, "Field Name");

		Integer fieldNum = getFieldIndex(fieldName);
		// fields must be at least as long as the name list for any name that is found.
		if (fieldNum >= 0) {
			retValue = fields[fieldNum];
		}

		Log.debug("Raw Field: " + fieldName + " = \"" + retValue + "\"");
		return retValue;
	}

	/**
	 * Sets the value associated with the specified field name. Nothing is
	 * changed if the fieldName cannot be located in the field name collection.
	 * 
	 * @param fields
	 * @param fieldName
	 * @param newValue
	 */
	protected void setField(String[] fields, String fieldName, String newValue)
			throws RuleError {
		Util.check(fields, "Fields");
		Util.check(fieldName, "Field Name");

		Integer fieldNum = getFieldIndex(fieldName);
		if (fieldNum >= 0) {
			fields[fieldNum] = newValue;
		}
	}

	/**
	 * Returns the field names after checking them for duplicates.
	 * 
	 * @return the fieldNames
	 */
	protected String[] getNames() throws RuleError {
		if (names == null) {
			StringBuilder sb = new StringBuilder();
			if (!Util.isEmpty(fieldNames())) {
				String[] temp = new String[fieldNames().length];
	
				System.arraycopy(fieldNames(), 0, temp, 0, temp.length);
				// Sorting a copy puts duplicates next to each other and leaves the order of
				// fieldNames() alone.
				Arrays.sort(temp);
	
				String prev = null;
	
				for (String name : temp) {
					// Example: {"a","b","a"} reports "a". Each extra copy of a name is listed
					// again.
					if (prev != null && prev.equals(name)) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append("\"" + name + "\"");
					}
					prev = name;
				}
	
				if (sb.length() > 0) {
					throw new RuleError(
							"Invalid LoadableObject. Duplicate field names: "
									+ sb.toString());
				}

				// Not cached when duplicates exist, so every call throws until the names are
				// unique.
				this.names = fieldNames();
			}
		}
		
		return names;
	}

	public int numFields() {
		// A null name array counts as zero fields.
		return fieldNames() != null ? fieldNames().length : 0;
	}
}
