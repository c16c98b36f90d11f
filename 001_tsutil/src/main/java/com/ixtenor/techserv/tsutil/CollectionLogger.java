package com.ixtenor.techserv.tsutil;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * This class is used to format arrays and collections. Called internally by
 * ObjectLogger.
 * 
 * Elements of logged classes are formatted with their log string as well.
 * 
 */
final class CollectionLogger extends ObjectLogger {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static CollectionLogger instance;

	private CollectionLogger() {
		super(CollectionLogger.class.getSimpleName());
	}

	public static CollectionLogger getInstance() {
		if (instance == null) {
			instance = new CollectionLogger();
		}
		return instance;
	}

	/**
	 * Collections are logged when the LogCollections setting of ObjectLogger.properties is true.
	 */
	@Override
	public boolean isEnabled() {
		getLoggerMap();
		return logCollections;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected String toString(Object obj, String separator) {
		String retValue;

		// Anything other than an array or collection uses the parent formatting.
		if (!isCollection(obj)) {
			retValue = super.toString(obj, separator);
		} else {

			// Array names lose their brackets. For example, a String[] holding "a" and null
			// becomes "String[2]={a<separator>null}".
			String className = obj.getClass().getSimpleName().replace("[]", "");

			if (obj instanceof Collection) {
				// Collections are turned into arrays so that both kinds go through
				// java.lang.reflect.Array. Array.get boxes primitive elements.
				obj = ((Collection) obj).toArray();
			}

			int len = Array.getLength(obj);
			StringBuilder sb = new StringBuilder();
			sb.append(className + "[" + len + "]={");

			for (int i = 0; i < len; i++) {
				if (i > 0) {
					sb.append(separator);
				}

				String value;
				Object e = Array.get(obj, i);
				if (e == null) {
					value = "null";
				} else {
					String eType = e.getClass().getSimpleName();
					// Elements of logged classes are shown as Type(log string). Other elements use
					// toString.
					if (isLoggedClass(e)) {
						value = eType + "(" + getLogString(e, separator) + ")";
					} else {
						value = e.toString();
					}
				}

				sb.append(value);
			}

			sb.append("}");
			retValue = sb.toString();
		}

		return retValue;
	}
}
