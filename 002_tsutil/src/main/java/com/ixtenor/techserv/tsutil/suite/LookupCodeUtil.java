package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.datalogic.UpdateLogic;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Sql;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public class LookupCodeUtil extends DbBase {

	/**
	 * Shared by all callers and never cleared, so a category id stays cached for the life of the
	 * class. Keys are "dataClassName.attributeName.moduleId" and match regardless of case, so each
	 * module keeps its own id.
	 */
	private static Map<String, Integer> categoryIdMaps = Collections.synchronizedMap(new CaseInsensitiveMap());
	/**
	 * Holds only non-empty value sets (see getLookupCodeValues(Integer)); the cached set itself is
	 * handed to every caller.
	 */
	private static Map<Integer, Set<String>> lookupCodeValuesMap = Collections.synchronizedMap(new HashMap<Integer, Set<String>>());

	/**
	 * Retrieves the LookupCodeCategory Id that stores the picklist values for the provided Data Class and field
	 * name.
	 * 
	 * @param dataClass
	 *            The data class
	 * @param attributeName
	 *            Data Class field name; The database field name must be in the format of:
	 * 
	 *            <ADDRESS STYLE="white-space: pre;">
	 *            'Program Name' + "/" +
	 *            'Program Version Number' + "/" +
	 *            'Data Class Field`. <br>For Example:
	 *            'AD303/1.0/BranchOffice_CD'
	 * 
	 *            </ADDRESS>
	 * @param moduleId
	 *            The module manager ID
	 * @return Integer LookupCodeCategory Id
	 * @throws Exception
	 */
	public static Integer getLookupCodeCategoryId(Class dataClass, String attributeName, Integer moduleId) throws Exception {

		Integer retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(dataClass, "Data Class");
			Util.check(attributeName, "Field Name");
			Util.check(moduleId, "Module Id");

			// The name returned here, not the caller's argument, builds the cache key and is
			// passed on to the retrieval.
			attributeName = validateFieldName(dataClass, attributeName);

			// For example, class com.x.Foo with attribute BranchOffice_CD and module 5 gives the key
			// "com.x.Foo.BranchOffice_CD.5".
			String key = new StringBuilder(dataClass.getName()).append(".").append(attributeName).append(".").append(moduleId).toString();

			retValue = (Integer) categoryIdMaps.get(key);

			// A null retrieval result is stored, but it reads back as null, so each later call for
			// that key queries again.
			if (retValue == null) {
				retValue = retrieveLookupCodeCategoryId(dataClass, attributeName, moduleId);

				// cache the value for later retrieval
				categoryIdMaps.put(key, retValue);
			}

		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Retrieves the text descriptors for the items stored in the LookupCode category for the provided data class and
	 * attribute name.
	 * 
	 * @param dataClass
	 *            The data class
	 * @param attributeName
	 *            Data class attribute
	 * @param moduleId
	 *            The module manager ID
	 * @return Set of text descriptors for the items, or null if no category was found
	 * @throws Exception
	 */
	public static <T extends BaseDataClass> Set<String> getLookupCodeValues(Class<T> dataClass, String attributeName, Integer moduleId)
			throws Exception {
		Set<String> retValue = null;
		Log.beginLibTrace();
		try {
			Integer categoryId = getLookupCodeCategoryId(dataClass, attributeName, moduleId);

			if (categoryId != null) {
				retValue = getLookupCodeValues(categoryId);
			} else {
				Log.error("Unable to find lookup code category");
			}
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Retrieves the text descriptors for the items stored in the LookupCode category.
	 * 
	 * <pre>
	 * 
	 * Ex.
	 * 	getLookupCodeValues(100);
	 * </pre>
	 * 
	 * @param categoryId
	 *            The LoookupCodeCategory Id
	 * @return Set of text descriptors for the items
	 * @throws Exception
	 */
	public static Set<String> getLookupCodeValues(Integer categoryId) throws Exception {

		Set<String> retValue = null;
		Log.beginLibTrace();

		try {

			Util.check(categoryId, "Lookup Code Category Id");

			// Callers receive this same set instance, so changing it changes the cached values for
			// everyone.
			retValue = (Set<String>) lookupCodeValuesMap.get(categoryId);

			if (retValue == null) {
				retValue = retrieveLookupCodes(categoryId);

				// An empty result is not cached, so a category with no codes is queried again on
				// every call.
				if (!Util.isEmpty(retValue)) {
					lookupCodeValuesMap.put(categoryId, retValue);
				}
			}
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * The name-to-id lookup is not cached and runs a query on every call.
	 */
	public static Set<String> getLookupCodeValues(String categoryName) throws Exception {
		return getLookupCodeValues(retrieveCategoryIdForName(categoryName));
	}

	/**
	 * Determines if the provided value is a valid value from the LookupCode category.
	 * 
	 * <pre>
	 * 
	 * Ex.
	 * 	isValidLookupCodeValue(110, "TE001");
	 * </pre>
	 * 
	 * @param categoryId
	 *            The LoookupCodeCategory Id
	 * @param value
	 *            The value to find
	 * @return boolean true if the value is valid, false otherwise
	 */
	public static boolean isValidLookupCodeValue(int categoryId, String value) {

		boolean retValue = false;

		Log.beginLibTrace();

		try {
			if (getExactLookupCodeValue(categoryId, value) != null) {
				retValue = true;
			}

		} catch (Exception e) {
			// error, assume value is invalid
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Determines if the provided value is a valid value for a LookupCode category based on the data class and
	 * attribute name.
	 * 
	 * @param dataClass
	 *            Data class
	 * @param attributeName
	 *            Data class attribute
	 * @param moduleId
	 *            ID
	 * @param value
	 *            to verify
	 * @return boolean true if the value is valid, false otherwise
	 */
	public static boolean isValidLookupCodeValue(Class dataClass, String attributeName, Integer moduleId, String value) throws Exception {
		Integer categoryId = getLookupCodeCategoryId(dataClass, attributeName, moduleId);
		return categoryId != null && isValidLookupCodeValue(categoryId.intValue(), value);
	}

	/**
	 * Finds the exact LookupCode value as stored in the database for a LookupCode category based on the provided
	 * input value. Find is case-insensitive.
	 * 
	 * 
	 * @param dataClass
	 *            Data class
	 * @param attributeName
	 *            Data class attribute
	 * @param moduleId
	 *            ID
	 * @param valueToFind
	 *            to verify
	 * @return The exact value or null if value not found
	 */
	public static String getExactLookupCodeValue(Class dataClass, String attributeName, Integer moduleId, String valueToFind) throws Exception {
		Integer categoryId = getLookupCodeCategoryId(dataClass, attributeName, moduleId);
		return getExactLookupCodeValue(categoryId, valueToFind);
	}

	/**
	 * Finds the exact LookupCode value for a LookupCode category based on the provided category and input value.
	 * Find is case-insensitive.
	 * 
	 * @param categoryId
	 *            LookupCodeCat id
	 * @param value
	 *            to find
	 * @return The exact value or null if value not found
	 */
	public static String getExactLookupCodeValue(Integer categoryId, String value) throws Exception {
		String retValue = null;
		Log.beginLibTrace();

		try {
			Util.check(value, "Value to find");

			Set<String> lookupCodes = getLookupCodeValues(categoryId);

			if (lookupCodes != null) {
				// The scan returns the spelling stored in the database, e.g. "te001" yields
				// "TE001". If two stored codes differ only in case, the set keeps only one of
				// them.
				for (String lookupCode : lookupCodes) {
					if (value.equalsIgnoreCase(lookupCode)) {
						retValue = lookupCode;
						break;
					}
				}
			}

		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Retrieves the LookupCodeCategory Id for the Category Name.
	 */
	public static Integer retrieveCategoryIdForName(String categoryName) throws Exception {
		Integer retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(categoryName, "Lookup Code Category Name");

			final String sql = "select :COLNAMES: from :TQ:LookupCodeCategory where (CategoryName = ?)";

			Object[] params = { categoryName };

			String[] colNames = {

			"LookupCodeCategory_ID"

			};

			retValue = (Integer) Sql.selectUnique(sql, params, colNames, Integer.class);
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Retrieves the LookupCodeCategory Id that stores the picklist values for the provided Data Class and field
	 * name.
	 * 
	 * @param dataClass
	 *            The data class
	 * @param attributeName
	 *            Data Class field name; The database field name must be in the format of:
	 * 
	 *            <ADDRESS STYLE="white-space: pre;">
	 *            'Program Name' + "/" +
	 *            'Program Version Number' + "/" +
	 *            'Data Class Field`. <br>For Example:
	 *            'AD303/1.0/BranchOffice_CD'
	 * 
	 *            </ADDRESS>
	 * @param moduleId
	 *            The module manager ID
	 * @return Integer LookupCodeCategory Id
	 * @throws Exception
	 */
	public static <T extends BaseDataClass> Integer retrieveLookupCodeCategoryId(Class<T> dataClass, String attributeName, Integer moduleId)
			throws Exception {

		Integer retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(dataClass, "Data Class");
			Util.check(attributeName, "Attribute Name");

			// getLookupCodeCategoryId checks moduleId before calling here, so -1 is mainly reached
			// by direct callers.
			if (moduleId == null) {
				// look for a "default" twin update class
				moduleId = -1;
			}

			// Get the UpdateClass
			Class<? extends BaseLogic> updateClass = getUpdateClass(dataClass, moduleId);

			Util.check(updateClass, "No UpdateLogic class found for data class " + dataClass.getSimpleName());

			// The located class must be an UpdateLogic, or this cast throws ClassCastException.
			UpdateLogic update = (UpdateLogic) initLogicClass(updateClass);

			retValue = update.getLookupCatId(dataClass, attributeName, moduleId);

		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	public static String retrieveParentLookupCode(String childCode, Integer childCategoryId) throws Exception {

		String retValue = null;
		Log.beginLibTrace();

		try {
			Util.check(childCode, "Child Code");
			Util.check(childCategoryId, "Child Category Id");

			// The LEFT JOINs still return a row when the child code has no parent. In that case
			// parent.CodeName is null, which is the same result as an unknown child code.
			final String sql = "SELECT :COLNAMES: " + "FROM :TQ:LookupCode child "
					+ " LEFT JOIN :TQ:LookupCodeSubcategory sub on (sub.SubCode_id = child.LookupCode_id) "
					+ " LEFT JOIN :TQ:LookupCode parent on (parent.LookupCode_id = sub.ParentCode_id) "
					+ " WHERE (child.CodeName = ?) AND (child.LookupCodeCategory_id = ?)";

			Object[] params = { childCode, childCategoryId };

			String[] colNames = {

			"parent.CodeName"

			};

			retValue = (String) Sql.selectUnique(sql, params, colNames, String.class);

		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Extracts the expense code from a LookupCode value. Expense code is all alphanumeric characters to the left of
	 * the first non-alphanumeric character
	 * 
	 * <pre>
	 * <ADDRESS STYLE="white-space: pre;">
	 * Example: 
	 * 		Expense Code		Lookupcode value
	 * 		TAX 				TAX	- Tax Processing
	 * 		ACC					ACC:Accounting
	 * 
	 * </ADDRESS>
	 * </pre>
	 * 
	 * @param expenseCodeLookupValue
	 *            the LookupCode value
	 * @return the expense code, or an empty string if the value is empty
	 */
	public static String extractExpenseCode(String expenseCodeLookupValue) {
		String retValue = "";

		expenseCodeLookupValue = Util.trimToEmpty(expenseCodeLookupValue);

		if (!Util.isEmpty(expenseCodeLookupValue)) {
			// Removes the first character that is not an ASCII letter or digit and everything
			// after it on that line. For example, "TAX - Tax" gives "TAX", "AB_C" gives "AB", and
			// "-X" gives "". Because "." does not cross line breaks, "AB-x\ny" gives "AB\ny".
			retValue = expenseCodeLookupValue.replaceFirst("[^A-Za-z0-9].*", "");
		}
		return retValue;
	}

	/**
	 * Hide the constructor from outsiders
	 */
	protected LookupCodeUtil() {

	}

	private static Set<String> retrieveLookupCodes(Integer categoryId) throws Exception {
		Set<String> retValue = null;
		Log.beginLibTrace();
		try {
			// Starts empty, so a category with no rows yields an empty set rather than null.
			retValue = new HashSet();

			Util.check(categoryId, "Lookup Code Category Id");

			final String sql = "select :COLNAMES: from :TQ:LookupCode where (LookupCodeCategory_id = ?)";

			Object[] params = { categoryId };

			String[] colNames = {

			"codeName"

			};

			Collection<String> coll = Sql.select(sql, params, colNames, String.class);

			// A TreeSet built with CASE_INSENSITIVE_ORDER drops codes that differ only in case and
			// keeps the first one added.
			if (!Util.isEmpty(coll)) {
				// create a case-insensitive tree set to hold the values
				retValue = new TreeSet(String.CASE_INSENSITIVE_ORDER);
				// populate the list with the returned values
				retValue.addAll(coll);
			}
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}
}
