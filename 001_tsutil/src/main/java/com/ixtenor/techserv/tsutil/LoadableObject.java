package com.ixtenor.techserv.tsutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * <p>LoadableObject is meant to be a class template for an object that is meant
 * to be used in generic import, as well as a generic 'loading' mechanism.</p>
 */
public abstract class LoadableObject
{
	/**
	 * Subclasses load one record here. The public Collection overload converts the record and
	 * delegates.
	 */
	protected abstract void loadObject(String[] fieldData) throws Exception;
	
	
	// ------------------------------------------------------------
	// . . . Fields
	// ------------------------------------------------------------
	
	
	private boolean ignoreExtraneousData = true;
	/**
	 * By default extra fields are ignored, but missing fields are an error until this is set.
	 */
	private boolean treatMissingDataAsNull;
	
	/**
	 * The backing field for the list of errors associated with this
	 * object, i.e., errors related to the processing of the current object.
	 */
	private RuleErrorList errors;
	
	/**
	 * The backing field for the cached set of field names for this object.
	 * <p>Note: This has the effect of making subsequent changes to the field names
	 * to be ignored.</p>
	 */ 
	private String[] names;
	
	
	// ------------------------------------------------------------
	// . . . Methods
	// ------------------------------------------------------------
	
	
	public int getFieldIndex(String fieldName) throws RuleError
	{
		// Exact, case-sensitive match. Empty or unknown names give -1.
		if (!Util.isEmpty(fieldName))
		{
			String[] fieldNames = getNames(); 
			for (int i = 0; i < fieldNames.length; i++)
			{
				if (fieldNames[i].equals(fieldName))
					return i;
			}
			return -1;
		}
		else
			return -1;
	}
	
	
	/**
	 * Loads a single record of field values into this LoadableObject.
	 */
	public void loadObject(Collection<String> fields) throws Exception
	{
		loadObject(fields.toArray(new String[]{}));
	}
	
	
	/**
	 * Gets the set of names associated with this structure.
	 */
	protected abstract String[] fieldNames(); 
	
	
	
	/**
	 * Validates fieldNames() once and caches the result. While duplicates exist nothing is cached,
	 * so every call repeats the check and throws.
	 */
	protected String[] getNames() throws RuleError
	{
		if (names == null)
		{
            StringBuilder sb = new StringBuilder();
            if (!Util.isEmpty(fieldNames()))
            {
            	// Sorting a copy leaves fieldNames() unchanged and puts duplicates next to each
            	// other. {"a","b","a","a"} reports "\"a\", \"a\"".
            	String[] temp = new String[fieldNames().length];
            	System.arraycopy(fieldNames(), 0, temp, 0, temp.length);
            	Arrays.sort(temp);
            	
            	String prev = null;
            	for (String name : temp)
            	{
            		if (prev != null && prev.equals(name))
            		{
                        if (sb.length() > 0) sb.append(", ");
                        sb.append("\"" + name + "\"");
            		}
                    prev = name;
            	}
            	
            	if (sb.length() > 0)
            	{
            		throw new RuleError("Invalid LoadableObject. Duplicate field names: " + sb.toString());
            	}
            	else
            	{
        			// Caches the array returned by the first successful call, so later changes to
        			// fieldNames() are ignored.
        			names = fieldNames();
            	}            	

            }
		}
	
		return names;
	}

	
	protected String getField(String[] fields, String fieldName) throws RuleError
	{
		String retValue = null;
		
		Util.check(fields, "Fields");
		Util.check(fieldName, "Field Name");
		
		// An unknown name yields null rather than an error. A known index past the end of fields
		// throws ArrayIndexOutOfBoundsException.
		Integer fieldNum = getFieldIndex(fieldName);
		if (fieldNum >= 0)
			retValue = fields[fieldNum];
		Log.debug("Raw Field: " + fieldName + " = \"" + retValue  + "\"");
		return retValue;
	}
	
	
	protected void setField(String[] fields, String fieldName, String newValue) throws RuleError
	{
		Util.check(fields, "Fields");
		Util.check(fieldName, "Field Name");
		
		Integer fieldNum = getFieldIndex(fieldName);
		// Writes into the caller's array. Unknown names are ignored without error.
		if (fieldNum >= 0)
			fields[fieldNum] = newValue;
	}
	
	
	/**
	 * Gets the number of fields associated with this structure.
	 */
	protected int numFields()
	{
		// Uses fieldNames() directly, bypassing the cache and the duplicate check.
		return fieldNames() != null ? fieldNames().length : 0;
	}

	
	/**
	 * Creates and loads one object of the given type for each record supplied.
	 * 
	 * @param <LO> the actual type of the LoadableObject this function will create and load;
	 * must be a subclass of LoadableObject
	 * @param records the list of Collections of String each of which represent an individual record
	 * to load [each String is a field value]
	 * @param dc any Class value representing the type of object we wish to load into. The given 
	 * class value must have a zero-parameter constructor.
	 * @return A Collection of 'Loadable Objects', any one of which can be cast as an object
	 * of either 'LO' or any subclass of 'LO'
	 * 
	 * @throws Exception
	 * 
	 * @see #createObject(Collection, Class)
	 */
	public static <LO extends LoadableObject> Collection<LO> createObjects(Collection<Collection<String>> records,
			Class<LO> dc) throws Exception
	{
		Collection<LO> retValue = new ArrayList<LO>();
		
		Log.beginLibTrace();
		Collection<String> fieldData = null;
		
		try
		{
			Util.check(records, "Record list");
			Util.check(dc, "Data class");
		
			Log.debug("Number of input records: " + records.size());
			Log.debug("Object type to be created: " + dc.getSimpleName());
			
			// Replaced only after the checks pass, so a rejected call still logs a count of 0 in
			// the finally block.
			retValue = new ArrayList<LO>(records.size());
			for (Iterator<Collection<String>> it = records.iterator(); it.hasNext(); )
			{
				fieldData = it.next();
	        	LO obj = createObject(fieldData, dc);
	        	// A null result from a handleObjectCreationException override drops the record.
	        	// The default handler throws, which ends the whole batch.
	        	if (obj != null)
	        	{
        			retValue.add(obj);
	        	}
			}
		}
		finally
		{
			Log.debug("Number of objects created: " + retValue.size());
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	

	/**
	 * This method creates a single object of the given type, given a single field list 
	 * of input data.
	 * 
	 * @param <LO> the actual type of the LoadableObject this function will create and load;
	 * must be a subclass of LoadableObject
	 * @param fields the field values of the record to load
	 * @param dc any Class value representing the type of object we wish to load into
	 * @return the created object, or the result of its handleObjectCreationException
	 * if loading failed
	 * 
	 * @throws Exception
	 * 
	 * @see #createObjects(Collection, Class)
	 */
	public static <LO extends LoadableObject> LO createObject(Collection<String> fields, Class<LO> dc) throws Exception 
	{
		LO retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(fields, "Record");
			
            // Needs an accessible no-argument constructor. A failure here leaves retValue null, so
            // the exception is rethrown.
            Object o = dc.newInstance();
			retValue = (LO) o;
			retValue.loadObject(fields.toArray(new String[]{}));
		}
		catch (Exception e)
		{
			Log.exception(e);
			
			// If the object was never successfully created, then, we're out of luck, just throw
			// the exception
			if (retValue == null)
			{
				throw e;
			}
			else
			{
				// Whatever the handler returns, including null or a different object, becomes the
				// result.
				retValue = (LO) retValue.handleObjectCreationException(fields, e);
			}			
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	
	/**
	 * This function is meant to be overridden to handle specific exceptions that result from
	 * loading this LoadableObject subclass. By default it throws a RuleError containing
	 * the exception message and the field values.
	 */
	public LoadableObject handleObjectCreationException(Collection<String> fields, Throwable e) throws Exception
	{
		e = Util.unwrapException(e);
		// For example: "Bad value; [1, x]".
		String msg = Util.getMessage(e) + "; " + Arrays.toString(fields.toArray());
		throw new RuleError(msg);
	}

	
	public boolean ignoreExtraneousData() {
		return ignoreExtraneousData;
	}


	public void setIgnoreExtraneousData(boolean ignoreExtraneousData) {
		this.ignoreExtraneousData = ignoreExtraneousData;
	}

	
	/**
	 * If the line is missing fields, should the missing fields
	 * be treated as nulls?
	 */
	public boolean treatMissingDataAsNull() {
		return treatMissingDataAsNull;
	}

	
	/**
	 * If the line is missing fields, should the missing fields
	 * be treated as nulls?
	 */
	public void setTreatMissingDataAsNull(boolean treatMissingDataAsNull) {
		this.treatMissingDataAsNull = treatMissingDataAsNull;
	}

	
	/**
	 * Gets a collection of errors that have occurred as a result of processing
	 * this object.
	 */
	public RuleErrorList getErrors()
	{
		if (errors == null)
			errors = new RuleErrorList();
		return errors;
	}
	
	
	public void addError(Object errorObj)
	{
		getErrors().addError(errorObj);
	}
	
	
	public boolean hasErrors()
	{
		// LoadableBean skips property loading when this returns true.
		return getErrors().failed();
	}
	
}
