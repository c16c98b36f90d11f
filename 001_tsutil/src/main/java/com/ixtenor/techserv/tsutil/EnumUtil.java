package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.error.RuleError;
import java.util.Arrays;

public class EnumUtil
{
	/**
	 * This is the same as calling getEnumForString(class, value, true).
	 * @param enumClass Class of enum to return value for.
	 * @param value String value to convert to an enum constant.
	 * @return Enum constant
	 * @throws RuleError if value is not valid
	 */
	public static <E extends Enum> E getEnumForString(Class<E> enumClass, String value)
	throws RuleError
	{
		return getEnumForString(enumClass, value, true);
	}

	/**
	 * Returns the Enum constant that is equal to the string passed in.
	 * @param enumClass Class of enum to return value for.
	 * @param value String value to convert to an enum constant.
	 * @param lenient Indiciates whether to look for partial matches as well.
	 * @return Enum constant matching string
	 * @throws RuleError if value is not valid
	 */
	public static <E extends Enum> E getEnumForString(Class<E> enumClass, String value, boolean lenient)
	throws RuleError
	{
		E retValue = null;
		boolean ambiguous = false;

		if(!Util.isEmpty(value))
		{
			String typeName = enumClass.getSimpleName();
			String testValue = value.replace(" ", "_").toUpperCase();

			for(E enumValue : enumClass.getEnumConstants())
			{
				String enumName = enumValue.name().toUpperCase();
				if(enumName.equalsIgnoreCase(testValue))
				{
					retValue = enumValue;
					ambiguous = false;
					break;
				}
				else if(lenient && enumName.startsWith(testValue))
				{
					if(retValue != null)  //check for ambiguous match
					{
						ambiguous = true;
					}

					retValue = enumValue;
				}
			}

			if(ambiguous)
			{
				String msg = "Ambiguous value for "+ typeName +": \""+ value +"\". " +
						"Valid values are: " + getEnumValueNamesString(enumClass);
				throw new RuleError(msg);
			}

			if(retValue == null)
			{
				String msg = "Invalid value for "+ typeName +": \""+ value +"\". " +
						"Valid values are: " + getEnumValueNamesString(enumClass);
				throw new RuleError(msg);
			}
		}

		return retValue;
	}

	public static <E extends Enum> boolean isValidEnumValue(Class<E> enumClass, String value, boolean lenient)
	{
		boolean retValue = false;

		try
		{
			Enum test = getEnumForString(enumClass, value, lenient);
			if(test != null) retValue = true;
		}
		catch(Throwable e)
		{ /*Just ignore; retValue already set*/ }

		return retValue;
	}

	public static <E extends Enum> String getEnumValueNamesString(Class<E> enumClass)
	{
		String[] names = getEnumValueNames(enumClass);
		return Arrays.toString(names).replaceAll("[\\[\\]]", "");
	}

	public static <E extends Enum> String[] getEnumValueNames(Class<E> enumClass)
	{
		String[] retValue = null;

		if(enumClass != null)
		{
			Enum[] values = enumClass.getEnumConstants();

			retValue = new String[values.length];

			for(int i = 0; i < values.length; i++)
			{
				retValue[i] = values[i].name();
			}
		}

		return retValue;
	}

}
