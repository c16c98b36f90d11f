/*
 * Loads a bean from a row of string values: onLoadObject first checks the row length against
 * fieldNames(), then each value is assigned to the bean property of the same position, and
 * afterLoadObject runs last as a hook for subclasses.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

public abstract class LoadableBean extends LoadableObject {

	@Override
	public void loadObject(String[] fieldData) throws Exception {

		Log.beginLibTrace(fieldData);
		try {
			Util.check(fieldData, "Field Data");

			fieldData = onLoadObject(fieldData);

			// Property setting is skipped if errors were already recorded, but afterLoadObject
			// below still runs.
			if (!hasErrors()) {
				for (int i = 0; i < numFields(); ++i) {
					// Value i goes to the property named fieldNames()[i]; with extra data ignored,
					// values past numFields() are never read.
					BeanUtils.setSimpleProperty(this, fieldNames()[i],
							fieldData[i], true, false);
				}
			}

			afterLoadObject();
		} finally {
			Log.endLibTrace();
		}
	}

	protected String[] onLoadObject(String[] fieldData) throws Exception {

		String[] retValue = fieldData;

		Log.beginLibTrace(fieldData);
		try {
			if (!ignoreExtraneousData() && (fieldData.length > numFields())) {
				String msg = "Incorrect number of fields. Expected "
						+ numFields() + ", Found " + fieldData.length;
				throw new RuleError(msg);
			} else if (fieldData.length < numFields()) {
				if (treatMissingDataAsNull() == false) {
					String msg = "Insufficient number of fields. Expected "
							+ numFields() + ", Found " + fieldData.length;
					throw new RuleError(msg);
				} else {
					// Pads a short row with nulls, e.g. 5 fields and 3 values give an array whose
					// last 2 entries are null.
					retValue = new String[numFields()];
					System.arraycopy(fieldData, 0, retValue, 0,
							fieldData.length);
				}
			}
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	protected void afterLoadObject() throws Exception {

	}

	/**
	 * Returns the value of the named bean property, or null if the name is
	 * empty or the property cannot be read.
	 * 
	 * @param propertyName
	 * @return Property
	 */
	protected Object getProperty(String propertyName) {
		Object retValue = null;
		
		try {
			if (!Util.isEmpty(propertyName)) {
				retValue = BeanUtils.getProperty(this, propertyName);
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		
		return retValue;
	}
}
