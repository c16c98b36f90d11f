/*
 * Static helpers for case-insensitive map lookups and membership tests. They also cover
 * include/exclude lists with a special all/none token, call-stack inspection, argument checks, and
 * case-insensitive merging of collections. The contains family compares either with equals or,
 * when ignoring case, with the toString forms of the elements. containsAll and its overloads run
 * contains once per search value.
 */
package com.ixtenor.techserv.tsutil;

import java.util.Collection;
import java.util.Map;

public class MiscUtil {

	/**
	 * Scans every entry, so the cost grows with map size. If several keys differ only by case, the
	 * first one found in the map's iteration order wins. A null map or key gives null.
	 */
	public static Object getIgnoreCase(Map<String, ?> map, String key) {
		Object retValue = null;

		if (map != null && key != null) {
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(key)) {
					retValue = entry.getValue();
					break;
				}
			}
		}
		return retValue;
	}

	public static boolean containsKeyIgnoreCase(Map<String, ?> map, String key) {
		boolean retValue = false;

		if (map != null && key != null) {
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(key)) {
					retValue = true;
					break;
				}
			}
		}
		return retValue;
	}

	/**
	 * Null elements are skipped. When ignoring case, Integer 5 matches "5" because their toString
	 * forms are compared; with equals it does not.
	 */
	public static boolean contains(Object[] values, Object testValue, boolean ignoreCase) {
		boolean retValue = false;

		if (!Util.isEmpty(values) && testValue != null) {
			for (Object value : values) {
				if (value != null) {
					if (ignoreCase) {
						retValue = value.toString().equalsIgnoreCase(testValue.toString());
					} else {
						retValue = value.equals(testValue);
					}
					if (retValue) {
						break;
					}
				}
			}
		}
		return retValue;
	}

	public static boolean contains(Collection<?> values, Object value, boolean ignoreCase) {
		return values != null ? contains(values.toArray(), value, ignoreCase) : false;
	}

	public static boolean containsIgnoreCase(Collection<?> values, String value) {
		return contains(values, value, true);
	}

	public static boolean containsIgnoreCase(Object[] values, String value) {
		return contains(values, value, true);
	}

	/**
	 * An empty searchValues array gives true. A null search value gives false, because contains
	 * rejects a null test value.
	 */
	public static boolean containsAll(Object[] arrayToTest, Object[] searchValues, boolean ignoreCase) {
		boolean retValue = true;

		for (Object obj : searchValues) {
			if (!contains(arrayToTest, obj, ignoreCase)) {
				retValue = false;
				break;
			}
		}
		return retValue;
	}

	@SuppressWarnings("rawtypes")
	public static boolean containsAll(Collection collToTest, Collection searchValues, boolean ignoreCase) {
		return containsAll(collToTest.toArray(), searchValues.toArray(), ignoreCase);
	}

	public static boolean containsAllIgnoreCase(Object[] arrayToTest, String[] searchValues) {
		return containsAll(arrayToTest, searchValues, true);
	}

	public static boolean containsAllIgnoreCase(Collection<?> collToTest, Collection<String> searchValues) {
		return containsAllIgnoreCase(collToTest.toArray(), searchValues.toArray(new String[] {}));
	}

	/**
	 * A list whose only entry matches includeAllToken, ignoring case, includes every non-empty
	 * value. For example, token "ALL" with list ["all"] accepts "X". With ["ALL","X"] the token is
	 * treated as an ordinary entry.
	 */
	public static boolean isIncluded(Collection<String> inclusionList, String value, String includeAllToken) {
	Boolean retValue = null;

	Log.beginLibTrace();
	try {
		if (!Util.isEmpty(value) && !Util.isEmpty(inclusionList)) {
			if (!Util.isEmpty(includeAllToken) && (inclusionList.size() == 1)) {
				if (inclusionList.iterator().next().toString().equalsIgnoreCase(includeAllToken)) {
					Log.debug("All values are included");
					retValue = true;
				}
			}
			// Still null here means the all-token did not apply, so plain case-insensitive
			// membership decides.
			if (retValue == null) {
				if (Util.containsIgnoreCase(inclusionList, value)) {
					Log.debug("Value is on the inclusion list");
					retValue = true;
				} else {
					Log.debug("Value is not on the inclusion list");
					retValue = false;
				}
			}
		}
		else {

			Log.debug("Value and/or inclusion list is null or empty");
			retValue = false;
		}
	}
	finally {
		Log.endLibTrace(retValue);
		}
	return retValue;
	}
	
	/**
	 * Mirrors isIncluded: a list whose only entry is excludeNoneToken excludes nothing. Setting
	 * false there also stops the membership test below from running.
	 */
	public static boolean isExcluded(Collection<String> exclusionList, String value, String excludeNoneToken) {
		Boolean retValue = null;

		Log.beginLibTrace();
		try {
			if (!Util.isEmpty(value) && !Util.isEmpty(exclusionList)) {

				if (!Util.isEmpty(excludeNoneToken) && (exclusionList.size() == 1)) {
					if (exclusionList.iterator().next().toString().equalsIgnoreCase(excludeNoneToken)) {
						Log.debug("No values are excluded");
						retValue = false;
					}
				}
				if (retValue == null) {
					if (Util.containsIgnoreCase(exclusionList, value)) {
						Log.debug("Value is on the exclusion list");
						retValue = true;
					} else {
						Log.debug("Value is not on the exclusion list");
						retValue = false;
					}
				}
			}
			else {
				Log.debug("Value and/or exclusion list is null or empty");
				retValue = false;
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Matches exact class names, so frames of a nested class Outer$Inner do not count as Outer.
	 * The scanned stack includes this method's own frame, so calledBy(MiscUtil.class) is always
	 * true.
	 */
	public static boolean calledBy(Class<?> clazz, String methodName) {
		boolean retValue = false;

		if (clazz != null) {
			String className = clazz.getName();
			if (!Util.isEmpty(className)) {
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				for (StackTraceElement ste : stackTrace) {

					if (className.equals(ste.getClassName())) {
						if (Util.isEmpty(methodName) || methodName.equals(ste.getMethodName())) {
							retValue = true;
							break;
						}
					}
				}
			}
		}
		return retValue;
	}

	public static boolean calledBy(Class<?> clazz) {
		return calledBy(clazz, null);
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}
	
	
	/**
	 * Whitespace-only strings pass. check("", "Name") throws "String value is null or empty:
	 * Name", and a null name becomes "<unspecified>".
	 */
	public static void check(Object obj, String objName) throws RuleError {
		String msg = null;
		if (obj == null) {
			msg = "Object is null";
		}
		else if ((obj instanceof String) && (((String) obj).length() == 0)) {
			msg = "String value is null or empty";
		}
		if (msg != null) {
			if (objName == null) {
				objName = "<unspecified>";
			}
			throw new RuleError(msg + ": " + objName);
		}
	}

	public static void check(boolean testResults, String msg) throws RuleError {
		if (!testResults) {
			throw new RuleError(msg);
		}
	}

	/**
	 * Adds to coll1 in place and returns it; if coll1 is null, coll2 comes back unchanged.
	 * Elements are compared by toString ignoring case, so "ABC" is not added when coll1 holds
	 * "abc". Since coll1 grows during the loop, duplicates within coll2 are also dropped, and null
	 * elements are skipped.
	 */
	public static <T> Collection<T> addAllIgnoreCase(Collection<T> coll1, Collection<T> coll2) {
		Collection<T> retValue = (coll1 != null) ? coll1 : coll2;
		
    	Log.beginLibTrace();
    	try {
    		if (coll1 != null && !Util.isEmpty(coll2)) {
    			for (T obj : coll2) {
    				if (obj != null && !containsIgnoreCase(coll1, obj.toString())) {
    					coll1.add(obj);
    				}
    			}
    		}
    	}
    	finally {
    		Log.endLibTrace(retValue);
    	}
    	return retValue;
	}

	private MiscUtil() {

	}

}
