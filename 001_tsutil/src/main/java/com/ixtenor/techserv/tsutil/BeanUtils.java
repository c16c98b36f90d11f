package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.error.RuleError;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Static helpers that read and write bean properties by reflection. With noStrict set, names are
 * compared ignoring case, after the exclusion pattern has stripped the requested name.
 */
public class BeanUtils {

	/**
	 * Removes every character other than underscore, ASCII letters and digits, so "first-name"
	 * becomes "firstname".
	 */
	public static final String defaultNameExclusionsRegex = "[^_a-zA-Z0-9]";

	protected BeanUtils() {
		super();
		/** Do nothing. All methods in this object are static. */
	}

    /**
     * Every failure, including a null bean, reaches the caller as a RuleError. Only zero-argument
     * "get" methods are found, matched loosely by name.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	public static Object getProperty(Object bean, String propertyName) throws RuleError {
		Object retValue = null;
		Log.beginLibTrace();
		try {
			Method getter = getGetter(bean, propertyName);
			if (getter == null) {
				// When the bean is null, the getter lookup returns null and this line's
				// bean.getClass() fails; the catch below wraps that failure.
				throw new RuleError("Unable to find getter method for property \"" + propertyName + "\" in class " + bean.getClass().getSimpleName());
			}
			retValue = getter.invoke(bean);
		} catch (Exception e) {
			Log.exception(e);
			if (e instanceof RuleError) {
				throw (RuleError) e;
			} else {
				throw new RuleError(e);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
    /**
     * Order matters: the declared type picks the conversion, the conversion picks the setter's
     * parameter type, and the value is converted only after a setter is found.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	public static void setSimpleProperty(Object bean, String propertyName, Object value, boolean noStrict, boolean noConversion) throws Exception {
		
		/** Make sure input is valid. */
		Util.check(bean, "Object");
		Util.check(propertyName, "Property name");

		/** Get property characteristics. */
		Class srcType = value != null ? value.getClass() : null;
		Class destType = getPropertyType(bean, propertyName, noStrict);
		boolean doConvert = !noConversion && hasConversion(srcType, destType);
		// A null value with conversion enabled looks up the setter by the declared property type.
		// An unknown property or noConversion leaves a null type, which matches no setter, so only
		// the Object fallback can succeed.
		Class<?> setterType = doConvert ? destType : srcType;
		
		/**  Get the setter that will do what we want. */
		Method setter = getSetter(bean, propertyName, new Class[] { setterType }, noStrict);
		
		/**
		 * If the setter was not found, try again using a generic
		 * object as the parameter.
		 */
		if (setter == null) {
			// Parameter types are compared by class identity, so a value whose class is a subclass
			// of the setter's type only gets here through this Object-typed fallback.
			setter = getSetter(bean, propertyName, new Class[] { Object.class }, noStrict);
		}
		
		/**
		 * Still cannot find the right method ... If still null, give up!
		 */
		if (setter == null) {
			throw new RuleError("Unable to find setter method for property \"" + propertyName + "\" in class " + bean.getClass().getSimpleName());
		} else {
			/** Do a conversion if needed. */
			if (doConvert) {
				// A failed conversion returns the original value, so invoke can still reject the
				// argument.
				value = doConversion(value, destType);
			}
			/** We did it! Call the setter. */
			setter.invoke(bean, value);
		}
	}
	
	/**
	 * Conversion is enabled.
	 */
	public static void setSimpleProperty(Object bean, String propertyName, Object value, boolean noStrict) throws Exception {
		setSimpleProperty(bean, propertyName, value, noStrict, false);
	}

	/**
	 * Do these types have a conversion?
	 */
    @SuppressWarnings("rawtypes")
    private static boolean hasConversion(Class srcType, Class destType) {

		// Must list exactly the pairs doConversion handles. A null source counts as convertible so
		// that the declared type chooses the setter.
		boolean retValue = false;

		if (srcType == null) {
			/**
			 * NULL can be converted to anything!
			 */
			retValue = true;
		} else if (srcType == destType) {
			/**
			 * Type xlat isn't needed,
			 * identical types have zero conversion friction.
			 */
			retValue = true;
		} else if (destType == String.class) {
			/**
			 * ANY type can be converted to a String.
			 */
			retValue = true;
		} else if (srcType == String.class) {
			/**
			 * These types can be converted FROM a String.
			 */
			if (destType == Integer.class
					|| destType == BigDecimal.class
					|| destType == Boolean.class
					|| destType == File.class) {
				retValue = true;
			}

		} else if (srcType == Double.class) {
			if (destType == BigDecimal.class) {
				retValue = true;
			}
		} else if (srcType == BigDecimal.class && destType == Double.class) {
			retValue = true;
		}

		return retValue;
	}

	/**
	 * Try to convert the object to the destination type.
	 */
    @SuppressWarnings({"rawtypes", "unchecked"})
	private static Object doConversion(Object obj, Class destType) {

		// Never throws. Unsupported pairs and failed parses (e.g. "abc" to Integer) return obj
		// unchanged.
		Object retValue = obj;		/** Default return is the same object. */

		Log.beginLibTrace();

		try {

			if (obj == null) {
				retValue = null;
			} else {
				
				Class srcType = obj.getClass();
				if (destType == srcType) {
					retValue = obj;
				} else if (destType == String.class) {
					retValue = obj.toString();
				} else if (srcType == String.class) {
					if (destType == Integer.class) {
						retValue = Convert.toInteger(obj);
					} else if (destType == BigDecimal.class) {
						retValue = Convert.toBigDecimal(obj);
					} else if (destType == Boolean.class) {
						retValue = Convert.toBoolean(obj);
					} else if (destType == File.class) {
						// Only wraps the path; the file need not exist.
						retValue = new File(obj.toString());
					}
					/** End if srcType == String. */
				} else if (srcType == Double.class) {
					if (destType == BigDecimal.class) {
						retValue = Convert.toBigDecimal(obj);
					}
				} else if (srcType == BigDecimal.class && destType == Double.class) {
					// Digits beyond double precision are lost.
					retValue = ((BigDecimal) obj).doubleValue();
				}

				/** End if srcType == destType */
			}

		} catch (Exception e) {
			/**
			 * Do not throw anything.
			 * Return the un-converted object.
			 */
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Set a simple property by using a setter method in a bean object.
	 * 
	 * @param bean
	 * @param property
	 * @param value
	 * @throws Exception
	 */
	public static void setSimpleProperty(Object bean, String property,
			Object value) throws Exception {
		// Names are matched loosely and conversion is enabled.
		setSimpleProperty(bean, property, value, true);
	}

	/**
	 * Get the type of the specified property.
	 * 
	 * @param object
	 *            The object to inspect.
	 * @param propertyName
	 *            The name of the property to get the type of.
	 * @return The type of the property, or null if it is not found.
	 */
    @SuppressWarnings("rawtypes")
	public static Class getPropertyType(Object object, String propertyName, boolean noStrict) {
		// Null when the object is null, the property is absent or introspection fails. The object
		// may be a Class, which is then inspected directly.
		Class retValue = null;
		PropertyDescriptor pd = getPropertyDescriptor(object, propertyName, noStrict);
		if (pd != null) {
			retValue = pd.getPropertyType();
		}
		return retValue;

	}
	
    @SuppressWarnings("rawtypes")
	public static Class getPropertyType(Object object, String propertyName) {
		return getPropertyType(object, propertyName, true);
	}

	/**
	 * When the property is unknown, the parameter list holds null and nothing matches, so the
	 * result is null.
	 */
	public static Method getSetter(Object object, String propertyName, boolean noStrict) {

        @SuppressWarnings("rawtypes")
        Class type = getPropertyType(object, propertyName, noStrict);
        return getSetter(object, propertyName, new Class[] { type }, noStrict);

    }

	public static Method getSetter(Object object, String propertyName) {
		return getSetter(object, propertyName, true);
	}

	public static Method getSetter(Object object, String propertyName, Class<?>[] paramTypes, boolean noStrict) {
		return getBeanMethod(object, setterName(propertyName), paramTypes, noStrict);
	}

	public static Method getSetter(Object object, String propertyName, Class<?>[] paramTypes) {
		return getSetter(object, propertyName, paramTypes, true);
	}

	/**
	 * A null parameter list matches only methods with no arguments.
	 */
	public static Method getGetter(Object object, String propertyName, boolean noStrict) {
		return getGetter(object, propertyName, null, noStrict);
	}

	public static Method getGetter(Object object, String propertyName) {
		return getGetter(object, propertyName, true);
	}

	public static Method getGetter(Object object, String propertyName, Class<?>[] paramTypes, boolean noStrict) {
		return getBeanMethod(object, getterName(propertyName), paramTypes, noStrict);
	}

	public static Method getGetter(Object object, String propertyName, Class<?>[] paramTypes) {
		return getGetter(object, propertyName, paramTypes, true);
	}

	/**
	 * Introspection errors are logged and yield null rather than propagating.
	 */
	private static PropertyDescriptor getPropertyDescriptor(Object object, String propertyName, boolean noStrict) {
		PropertyDescriptor retValue = null;
		try {
			if (object != null) {

                @SuppressWarnings("rawtypes")
                Class clazz = (object.getClass() == Class.class) ? (Class) object : object.getClass();
				BeanInfo info = Introspector.getBeanInfo(clazz);
				if (info != null) {
					PropertyDescriptor[] props = info.getPropertyDescriptors();
					if (props != null) {
						retValue = getPropertyBestMatch(props, propertyName, noStrict);
					}
				}
			}
		} catch (IntrospectionException e) {
			Log.exception(e);
		}
		return retValue;
	}

	/**
	 * In loose mode every descriptor is scanned and the last match is returned, unless several
	 * match and one matches exactly, which is then returned. Strict mode returns the first exact
	 * match.
	 */
	private static PropertyDescriptor getPropertyBestMatch(PropertyDescriptor[] props, String propertyName, boolean noStrict) {
		PropertyDescriptor retValue = null;
		if (!Util.isEmpty(props)) {
			for (PropertyDescriptor pd : props) {
				String name = pd.getName();
				if (namesMatch(name, propertyName, noStrict)) {
					if (noStrict && retValue != null) {
						/** Get exact match ... */
						retValue = getPropertyBestMatch(props, propertyName, false);
						if (retValue != null) {
							break;
						}
					}
					retValue = pd;
					/**
					 * Only continue looking with the noStrict option;
					 * the last match found is kept.
					 */
					if (noStrict) {
						continue;
					} else {
						break;
					}
				}
			}
		}
		return retValue;
	}

	private static boolean namesMatch(String nameToMatch,
			String nameToTest, boolean noStrict) {
		boolean retValue = false;
		// Identity covers the case where both names are null.
		if (nameToMatch == nameToTest) {
			retValue = true;
		} else if (nameToMatch == null || nameToTest == null) {
			retValue = false;
		} else if (!noStrict) {
			retValue = nameToMatch.equals(nameToTest);
		} else {
			// Only the requested name is normalized; the bean's own name is compared as it stands.
			nameToTest = normalizePropertyName(nameToTest);
			retValue = nameToMatch.equalsIgnoreCase(nameToTest);
		}
		return retValue;
	}

	/**
	 * Returns the first method whose name matches and whose parameter classes are identical, with
	 * no boxing or widening. In loose mode, setterName("first-name") gives "setFirst-name", which
	 * normalizes to "setFirstname" and matches setFirstName.
	 */
	public static Method getBeanMethod(Object object, String methodName,
            Class<?>[] parameterTypes, boolean noStrict) {
		Method retValue = null;
		try {
			if (object != null && !Util.isEmpty(methodName)) {

                @SuppressWarnings("rawtypes")
                Class clazz = (object.getClass() == Class.class) ? (Class) object : object.getClass();
				BeanInfo info = Introspector.getBeanInfo(clazz);
				if (info != null) {
					MethodDescriptor[] methods = info.getMethodDescriptors();
					if (methods != null) {
						for (MethodDescriptor md : methods) {
							Method method = md.getMethod();
							String name = method.getName();

							if (namesMatch(name, methodName, noStrict)) {

                                @SuppressWarnings("rawtypes")
                                Class[] pTypes = method.getParameterTypes();

								/** Does the length of the list match? */
								int numParams = parameterTypes != null ? parameterTypes.length : 0;
								if (numParams == pTypes.length) {
									boolean matchFound = true;
									for (int k = 0; k < numParams; k++) {
										// A null entry in parameterTypes never equals a real
										// parameter class.
										if (pTypes[k] != parameterTypes[k]) {
											matchFound = false;
											break;
										}
									}
									if (matchFound) {
										retValue = md.getMethod();
										break;
									}
									/** Can only be one. Fast exit! */
								}
							}
						}
					}
				}
			}
		} catch (IntrospectionException e) {

			Log.exception(e);

		}
		return retValue;
	}

	public static String getterName(String property) {
		return methodName(property, "get");
	}

	public static String setterName(String property) {
		return methodName(property, "set");
	}

	public static String methodName(String property, String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		// Upper-cases the first character only: ("name", "get") gives "getName". An empty property
		// throws StringIndexOutOfBoundsException.
		sb.append(property.substring(0, 1).toUpperCase());
		if (property.length() > 1) {
			sb.append(property.substring(1));
		}
		return sb.toString();
	}

	/**
	 * The result is parallel to fieldNames. Each setter must take exactly the property's declared
	 * type and is matched loosely by name.
	 */
	public static Method[] getSettersForType(Class<?> type, String[] fieldNames, boolean ignoreMissingSetters) throws RuleError {

		Method[] retValue = null;

		Log.beginLibTrace();

		try {

			Util.check(type, "Type");
			Util.check(fieldNames, "Field Names");

			retValue = new Method[fieldNames.length];

			int i = 0;
			for (String fieldName : fieldNames) {
				Method setter = BeanUtils.getSetter(type, fieldName, true);
				if (setter == null) {
					if (ignoreMissingSetters) {
						/** Do nothing ... We will be fine. */
					} else {
						/** The Rule Set says you need this setter! */
						String msg = "Class " + type.getSimpleName()
						+ " is missing a setter method for property \""
						+ fieldName + "\"";
						throw new RuleError(msg);
					}
				}
				// A missing setter leaves null at its index, so positions stay aligned with
				// fieldNames.
				retValue[i++] = setter;
			}

		} finally {

			Log.endLibTrace(retValue);

		}

		return retValue;
	}

	public static Method[] getSettersForType(Class<?> type, String[] fieldNames)
			throws RuleError {
		return getSettersForType(type, fieldNames, false);
	}

	/**
	 * The name must be non-null.
	 */
	public static String normalizePropertyName(String name) {
		String retValue = name;
		java.util.regex.Pattern pattern = getNameExclusionsPattern();
		if (pattern != null) {
			java.util.regex.Matcher m = pattern.matcher(name);
			retValue = m.replaceAll("");
		}
		return retValue;
	}

	/**
	 * Shared by all callers; changing it alters every loose lookup.
	 */
	private static Pattern nameExclusionsPattern;

	public static void setNameExclusionsRegex(String nameExclusionsRegex) {
		// An invalid regex throws PatternSyntaxException and leaves the current pattern in place.
		setNameExclusionsPattern(Pattern.compile(nameExclusionsRegex));
	}

	public static Pattern getNameExclusionsPattern() {
		// Setting a null pattern therefore restores the default on next use.
		if (nameExclusionsPattern == null) {
			setNameExclusionsPattern(Pattern.compile(defaultNameExclusionsRegex));
		}
		return nameExclusionsPattern;
	}

	public static void setNameExclusionsPattern(Pattern pattern) {
		nameExclusionsPattern = pattern;
	}

}
