package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.error.RuleError;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * This is a bi-directional search map, intended for use when you anticipate the
 * need to look-up a key based on value or a value based on key. Mappings are
 * case insensitive. Either duplicate keys or duplicate values may be allowed,
 * but not both. You cannot store (null) keys or values. The contents ONLY
 * consist of the "keysToValues" and "valuesToKeys" maps.
 * 
 * @param <K> the key type; keys and values are strings
 * @param <V> the value type
 */
public class BidiMap<K, V> {

	/**
	 * The map where keys are mapped to values.
	 */
	private Map<String, String> keysToValues = new CaseInsensitiveMap();

	/**
	 * The inverse map where values are mapped to keys.
	 */
	private Map<String, String> valuesToKeys = new CaseInsensitiveMap();

	/**
	 * Do we allow duplicate keys? If not, this will be a unique one-to-one
	 * cross reference.
	 */
	private boolean allowDuplicateKeys;

	/**
	 * Do we allow duplicate values? If not, this will be a unique one-to-one
	 * cross reference.
	 */
	private boolean allowDuplicateValues;

	/**
	 * Do we split a combined key into separate key values.
	 */
	private boolean splitCombinedKeys;

	/**
	 * Do we split a combined data value into separate data values.
	 */
	private boolean splitCombinedValues;

	/**
	 * The regex string used to split combined keys or values.
	 */
	private String subDelimiter = ",";

	/**
	 * An optional name for this map. This is useful if there is a problem and
	 * you want to use the name as part of an error message.
	 */
	private String mapName;

	/**
	 * Neither duplicates flag is set, so the map is one-to-one.
	 */
	public BidiMap() {

	}

	/**
	 * Passing true for both flags throws, because the second setter rejects duplicates on both
	 * sides.
	 */
	public BidiMap(String name, boolean allowDupKeys, boolean allowDupValues)
			throws RuleError {
		this.mapName = name;
		setAllowDuplicateKeys(allowDupKeys);
		setAllowDuplicateValues(allowDupValues);
	}

	/**
	 * Put a key and value into the list.
	 * 
	 * @param key
	 *            The key.
	 * @param value
	 *            The value.
	 * @throws Exception
	 *             If a disallowed duplicate key or value is inserted, or if
	 *             either key or value is blank.
	 */
	public void put(String key, String value) throws Exception {
		// keysToValues is filled only when keys are unique, and valuesToKeys only when values are
		// unique. Each stores the other side in its original case.
		Log.beginLibTrace("Key: " + key + ", Value: " + value);
		try {

			Util.check(key, "Key");
			Util.check(value, "Value");

			/** Make sure the key and the value are in lower case. */
			String lowerKey = key.toLowerCase();
			String keys[] = { lowerKey };
			// Splitting applies only to the side whose partner may repeat. With duplicate values
			// allowed, key "a,b" adds "a" and "b", each mapped to the value.
			if (this.allowDuplicateValues && this.splitCombinedKeys) {
				keys = lowerKey.toString().split(this.subDelimiter);
			}
			String lowerValue = value.toLowerCase();
			String values[] = { lowerValue };

			if (this.allowDuplicateKeys && this.splitCombinedValues) {
				values = lowerValue.toString().split(this.subDelimiter);
			}

			/**
			 * If we do not allow duplicate keys, then the key must be unique.
			 * The mapping either exists already or creates a new entry.
			 */

			if (!this.allowDuplicateKeys) {
				for (String subKey : keys) {
					/** Check if the key duplicates an existing key. */
					String oldValue = this.keysToValues.get(subKey);
					// Putting the same pair again, even in another case, is accepted: put("A","x")
					// then put("a","X").
					if (oldValue != null && !oldValue.equalsIgnoreCase(value)) {
						StringBuilder sb = new StringBuilder();
						sb.append("There was an attempt to insert a duplicate key value");
						if (!Util.isEmpty(this.mapName)) {
							sb.append(" into the cross reference table named "
									+ this.mapName);
						}
						sb.append(". This cross reference table does not allow duplicate key values.");
						sb.append(" The duplicate key value that caused the error was: \""
								+ key.toString() + "\"");
						throw new RuleError(sb.toString());
					}
				}
			}

			/**
			 * If we do not allow duplicate values, make sure the value is
			 * unique.
			 */
			if (!this.allowDuplicateValues) {
				for (String subValue : values) {
					/**
					 * When we look up the value in the map, if the
					 * value already exists, "oldKey" will contain the old key.
					 * If the oldKey is not the same as the submitted key, then
					 * this would be a duplicate value, which is not allowed.
					 */
					String oldKey = this.valuesToKeys.get(subValue);
					if (oldKey != null && !oldKey.equalsIgnoreCase(key)) {
						StringBuilder sb = new StringBuilder();
						sb.append("There was an attempt to insert a duplicate data value");
						if (!Util.isEmpty(this.mapName)) {
							sb.append(" into the cross reference table named "
									+ this.mapName);
						}
						sb.append(". This table does not allow duplicate data values.");
						sb.append(" The duplicate data value that caused the error was: \""
								+ value.toString() + "\"");
						throw new RuleError(sb.toString());
					}
				}
			}

			if (!this.allowDuplicateKeys) {
				for (String subKey : keys) {
					this.keysToValues.put(subKey, value);
				}
			}
			if (!this.allowDuplicateValues) {
				for (String subValue : values) {
					this.valuesToKeys.put(subValue, key);
				}
			}

		} finally {
			Log.endLibTrace();
		}

	}

	/**
	 * Remove the mapping from the lists.
	 * 
	 * @param key
	 *            The key
	 * @throws Exception
	 *             If the key is blank.
	 */
	public void remove(String key) throws Exception {

		Log.beginLibTrace("Key: " + key);

		try {

			/**
			 * If both of the requested key or value do not exist in their
			 * respective maps, no error is thrown. You could consider that an
			 * error, but in this application, it is more convenient to not
			 * enforce the issue.
			 */

			Util.check(key, "Key");

			/** Make sure the key is in lower case. */
			String lowerKey = key.toLowerCase();

			// The value entry is found through the value that the key maps to. Without
			// keysToValues there is none to remove.
			String mappedValue = null;
			if (!this.allowDuplicateKeys) {
				mappedValue = this.keysToValues.remove(lowerKey);
				if (mappedValue == null) {
					Log.debug("Key not found: " + lowerKey);
				}
			}
			if (mappedValue != null) {
				// The maps ignore case; lower-casing only keeps the debug text uniform.
				mappedValue = mappedValue.toLowerCase();
			}
			if (!this.allowDuplicateValues) {
				String oldKey = this.valuesToKeys.remove(mappedValue);
				if (oldKey == null) {
					Log.debug("Value not found: " + mappedValue);
				}
			}

		} finally {

			Log.endLibTrace();

		}

	}

	/**
	 * Get the key for the specified value.
	 * 
	 * @param value
	 *            The data value to look up.
	 * @return The key for the specified value.
	 * @throws Exception
	 *             If the value is blank or the map allows duplicate values.
	 */
	public String getKeyForValue(String value) throws Exception {
		String retValue = null;
		Log.beginLibTrace(value);
		try {

			Util.check(value, "Value");

			// Rejected because valuesToKeys is never filled when values may repeat.
			if (this.allowDuplicateValues) {
				throw new RuleError("The Cross reference table \""
						+ this.mapName
						+ "\" allows duplicate data values"
						+ " so the requested operation is invalid.");
			}

			/** Make sure the value is in lower case. */
			value = value.toLowerCase();

			// Null when absent. The key comes back in the case it was put.
			retValue = this.valuesToKeys.get(value);

		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Get the value for the specified key.
	 * 
	 * @param key
	 *            The key to look up.
	 * @return The value for the specified key.
	 * @throws Exception
	 *             If the key is blank or the map allows duplicate keys.
	 */
	public String getValueForKey(String key) throws Exception {
		String retValue = null;
		Log.beginLibTrace(key);
		try {

			Util.check(key, "Key");

			// Rejected because keysToValues is never filled when keys may repeat.
			if (this.allowDuplicateKeys) {
				throw new RuleError("The Cross reference table \""
						+ this.mapName
						+ "\" allows duplicate key values,"
						+ " so the requested operation is invalid.");
			}

			/** Make sure the key is in lower case. */
			key = key.toLowerCase();

			retValue = this.keysToValues.get(key);

		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String newValue) {
		this.mapName = newValue;
	}

	public boolean duplicateKeysAllowed() {
		return allowDuplicateKeys;
	}

	public void setAllowDuplicateKeys(boolean allowDuplicateKeys)
			throws RuleError {
		Log.beginLibTrace(allowDuplicateKeys);
		try {

			// Flags are fixed once data exists, since earlier entries were not recorded in the map
			// the new setting would need.
			if (this.keysToValues.size() > 0 || this.valuesToKeys.size() > 0) {
				throw new RuleError("Map is not empty; "
						+ "Cannot configure duplicates" + " after items have been added.");
			}
			// Only duplicates on both sides are refused.
			if (allowDuplicateKeys && this.allowDuplicateValues) {
				throw new RuleError("Map allows duplicate values; "
						+ "Either the keys or the values must be unique.");
			}

			this.allowDuplicateKeys = allowDuplicateKeys;

		} finally {
			Log.endLibTrace();
		}
	}

	public boolean duplicateValuesAllowed() {
		return allowDuplicateValues;
	}

	public void setAllowDuplicateValues(boolean allowDuplicateValues)
			throws RuleError {
		Log.beginLibTrace(allowDuplicateValues);
		try {

			if (this.keysToValues.size() > 0 || this.valuesToKeys.size() > 0) {
				throw new RuleError("Map is not empty; "
						+ "Cannot configure duplicates"
						+ " after items have been added.");
			}
			if (allowDuplicateValues && this.allowDuplicateKeys) {
				throw new RuleError("Map allows duplicate keys; "
						+ "Either the keys or the values must be unique.");
			}

			this.allowDuplicateValues = allowDuplicateValues;

		} finally {
			Log.endLibTrace();
		}
	}

	public boolean splitCombinedKeys() {
		return this.splitCombinedKeys;
	}

	/**
	 * Takes effect only while duplicate values are allowed.
	 */
	public void setSplitCombinedKeys(boolean splitCombinedKeys) {
		this.splitCombinedKeys = splitCombinedKeys;
	}

	public boolean splitCombinedValues() {
		return this.splitCombinedValues;
	}

	public void setSplitCombinedValues(boolean splitCombinedValues) {
		this.splitCombinedValues = splitCombinedValues;
	}

	public String getSubDelimiter() {
		return this.subDelimiter;
	}

	/**
	 * Used as a regex by String.split, so "|" must be escaped. Unescaped, it splits between every
	 * character.
	 */
	public void setSubDelimiter(String subDelimiter) {
		this.subDelimiter = subDelimiter;
	}

}
