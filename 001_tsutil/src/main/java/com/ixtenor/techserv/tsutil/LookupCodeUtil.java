/*
 * Resolves lookup-code categories and the code names inside them, and caches both in static
 * synchronized maps. getLookupCodeCategoryId first normalizes the attribute name through DbBase.
 * It then checks categoryIdMaps, and on a miss asks the UpdateLogic class registered for the data
 * class and module. getLookupCodeValues(Integer) loads a category's code names by SQL into a
 * case-insensitive TreeSet and caches the set only if it is non-empty. The validation and
 * exact-match methods build on these sets and compare without regard to case. Parent-code lookup
 * and expense-code extraction are separate helpers that touch neither cache.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.datalogic.UpdateLogic;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public class LookupCodeUtil {
	/**
	 * Category ids are cached for the life of the class, keyed as "<class name>.<attribute>.<module id>"
	 * without regard to case. A null id is stored too, but get cannot tell it from a miss, so a
	 * null id is looked up again on every call.
	 */
	private static Map<String, Integer> categoryIdMaps = Collections.synchronizedMap(new CaseInsensitiveMap());
	/**
	 * Maps a category id to its code names, and holds only non-empty sets. The cached set itself
	 * is returned to every caller, so a caller that changes it changes the cache for everyone.
	 */
	private static Map<Integer, Set<String>> lookupCodeValuesMap = Collections.synchronizedMap(new HashMap<Integer, Set<String>>());
	

	/**
	 * Requires all three arguments. The cache is consulted before any database or UpdateLogic
	 * work, so after the first call for a key, later calls cost only a map lookup.
	 */
	public static Integer getLookupCodeCategoryId(Class dataClass, String attributeName, Integer moduleId) throws Exception {
		Integer retValue = null ;

		Log.beginLibTrace();
		try {
			Util.check(dataClass,"Data Class");
			Util.check(attributeName,"Field Name");
			Util.check(moduleId,"Module Id");

			// The key is built from the name returned here rather than the caller's text. For
			// class com.x.Order, attribute "status" and module 3, the key is
			// "com.x.Order.status.3".
			attributeName = DbBase.validateFieldName(dataClass, attributeName);
			String key = dataClass.getName() + "." + attributeName + "." + moduleId;
			retValue = categoryIdMaps.get(key);
			if (retValue == null) {
				retValue = retrieveLookupCodeCategoryId(dataClass, attributeName, moduleId);
				categoryIdMaps.put(key, retValue);
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * A category that cannot be resolved is logged and gives null rather than an exception.
	 */
	public static <T extends BaseDataClass> Set<String> getLookupCodeValues(Class<T> dataClass, String attributeName, Integer moduleId) throws Exception {
		Set<String> retValue = null ;

		Log.beginLibTrace();
		try {
			Integer categoryId = getLookupCodeCategoryId(dataClass, attributeName, moduleId);
			if (categoryId != null) {
				retValue = getLookupCodeValues(categoryId);
			}
			else {
				Log.error("Unable to find lookup code category");
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	public static Set<String> getLookupCodeValues(Integer categoryId) throws Exception {
		Set<String> retValue = null ;

		Log.beginLibTrace();
		try {
			Util.check(categoryId,"Lookup Code Category Id");

			retValue = lookupCodeValuesMap.get(categoryId);
			if (retValue == null) {
				retValue = retrieveLookupCodes(categoryId);
				// An empty set is returned but not stored, so a category with no codes is queried
				// again on every call.
				if (!Util.isEmpty(retValue)) {

					lookupCodeValuesMap.put(categoryId, retValue);
				}
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * The name-to-id query runs on every call; only the resulting value set is cached.
	 */
	public static Set<String> getLookupCodeValues(String categoryName) throws Exception {
		return getLookupCodeValues(retrieveCategoryIdForName(categoryName));
	}

	/**
	 * Returns true only when an exact case-insensitive match exists. Any exception, including a
	 * failed argument check or a database error, is logged and gives false instead of propagating.
	 */
	public static boolean isValidLookupCodeValue(int categoryId, String value) {
		boolean retValue = false;

		Log.beginLibTrace();
		try {
			if (getExactLookupCodeValue(categoryId,value) != null) {
				retValue = true;
			}
		} 
		catch (Exception ex) {
			Log.exception(ex);
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * A null category id gives false.
	 */
	public static boolean isValidLookupCodeValue(Class dataClass, String attributeName, Integer moduleId, String value) throws Exception {
		// Unlike the int overload, exceptions from resolving the category propagate to the caller
		// here.
		Integer categoryId = getLookupCodeCategoryId(dataClass, attributeName, moduleId);
		return categoryId != null && isValidLookupCodeValue(categoryId.intValue(), value);
	}

	public static String getExactLookupCodeValue(Class dataClass, String attributeName, Integer moduleId, String valueToFind) throws Exception {
		Integer categoryId = getLookupCodeCategoryId(dataClass, attributeName, moduleId);
		// The category id is passed on as resolved, and any null handling is left to
		// getLookupCodeValues(Integer).
		return getExactLookupCodeValue(categoryId, valueToFind);
	}


	/**
	 * Returns the code as stored, not as given. For example, "open" against a set holding "Open"
	 * returns "Open". It returns null when nothing matches or no set is found.
	 */
	public static String getExactLookupCodeValue(Integer categoryId, String value) throws Exception {
		String retValue = null;

		Log.beginLibTrace();
		try {
			Util.check(value,"Value to find");

			Set<String> lookupCodes = getLookupCodeValues(categoryId);
			if (lookupCodes != null) {
				for (String lookupCode : lookupCodes) {
					if (value.equalsIgnoreCase(lookupCode)) {
						retValue = lookupCode;
						break;
					}
				}
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Looks up the id of the LookupCodeCategory row whose CategoryName equals the name exactly.
	 */
	public static Integer retrieveCategoryIdForName(String categoryName) throws Exception {
		Integer retValue = null;

		Log.beginLibTrace();
		try {
			Util.check(categoryName,"Lookup Code Category Name");

			String sql = "select :COLNAMES: from :TQ:LookupCodeCategory where (CategoryName = ?)";
			Object[] params = { categoryName };
			String[] colNames = { "LookupCodeCategory_ID" };
			retValue = Sql.selectUnique(sql, params, colNames, Integer.class);
			
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * This method calls the UpdateLogic directly on every call, so callers that use it skip the
	 * category-id cache.
	 */
	public static <T extends BaseDataClass> Integer retrieveLookupCodeCategoryId(Class<T> dataClass, String attributeName,
			Integer moduleId) throws Exception {
		Integer retValue = null;

		Log.beginLibTrace();
		try {
			Util.check(dataClass,"Data Class");
			Util.check(attributeName,"Attribute Name");

			// getLookupCodeCategoryId has already checked the module id, so only direct callers
			// reach this branch with null, which becomes -1.
			if (moduleId == null) {
				moduleId = -1;
			}

			Class<? extends BaseLogic> updateClass = DbBase.getUpdateClass(dataClass, moduleId);
			Util.check(updateClass,"No UpdateLogic class found for data class " + dataClass.getSimpleName());
			UpdateLogic update = (UpdateLogic) DbBase.initLogicClass(updateClass);

			retValue = update.getLookupCatId(dataClass, attributeName, moduleId);
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * The left joins let a child with no subcategory row still match, and it then yields a null
	 * parent name. Null is also returned when no child row matches the code and category.
	 */
	public static String retrieveParentLookupCode(String childCode, Integer childCategoryId) throws Exception {
		String retValue = null;

		Log.beginLibTrace();
		try {
			Util.check(childCode,"Child Code");
			Util.check(childCategoryId,"Child Category Id");

			String sql = ""
					+"SELECT :COLNAMES: FROM :TQ:LookupCode child "
					+" LEFT JOIN :TQ:LookupCodeSubcategory sub on (sub.SubCode_id = child.LookupCode_id) "
					+"  LEFT JOIN :TQ:LookupCode parent on (parent.LookupCode_id = sub.ParentCode_id) " 
					+" WHERE (child.CodeName = ?) AND (child.LookupCodeCategory_id = ?)";

			Object[] params = { childCode, childCategoryId };
			String[] colNames = { "parent.CodeName"};

			retValue = Sql.selectUnique(sql, params, colNames, String.class);

		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Keeps the leading run of letters and digits, up to the first other character. For example,
	 * "AB12 - Travel" gives "AB12" and "-X" gives "". Null or blank input gives "".
	 */
	public static String extractExpenseCode(String expenseCodeLookupValue) {
		String retValue = "";

		expenseCodeLookupValue = Util.trimToEmpty(expenseCodeLookupValue);
		if (!Util.isEmpty(expenseCodeLookupValue)) {
			retValue = expenseCodeLookupValue.replaceFirst("[^A-Za-z0-9].*","");
		}
		return retValue;
	}

	protected LookupCodeUtil() {}

	/**
	 * With no rows the result is an empty HashSet. Otherwise it is a case-insensitive TreeSet, in
	 * which rows differing only by case, such as "Open" and "OPEN", collapse to the first one
	 * added.
	 */
	private static Set<String> retrieveLookupCodes(Integer categoryId) throws Exception {
		Set<String> retValue = new HashSet<String>(); 

		Log.beginLibTrace();
		try {
			Util.check(categoryId,"Lookup Code Category Id");

			String sql = "select :COLNAMES: from :TQ:LookupCode where (LookupCodeCategory_id = ?)";
			Object[] params = {categoryId};
			String[] colNames = { "codeName" };
			Collection<String> coll = Sql.select(sql, params, colNames, String.class);
			if (!Util.isEmpty(coll)) {
				retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				retValue.addAll(coll);
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
}
