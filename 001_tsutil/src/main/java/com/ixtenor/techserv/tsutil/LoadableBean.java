package com.ixtenor.techserv.tsutil;

/**
 * <p>LoadableBean is a LoadableObject that loads its field data directly into
 * the bean properties named by its field names.</p>
 */
public abstract class LoadableBean extends LoadableObject
{


	// ------------------------------------------------------------
	// . . . Constructors
	// ------------------------------------------------------------
	
	
	/**
	 * Constructs an empty LoadableBean.
	 */
	public LoadableBean()
	{
		
	}

	
	/**
	 * Loads by position: fieldData[i] goes to the bean property fieldNames()[i]. Fields past
	 * numFields() are never read.
	 */
	@Override
	public void loadObject(String[] fieldData) throws Exception
	{
		Log.beginLibTrace(fieldData);
		
		try
		{
			Util.check(fieldData, "Field Data");
			// onLoadObject may return a new, padded array, so its result must replace fieldData.
			fieldData = onLoadObject(fieldData);
			
			// Don't load the object if it was determined that this data record failed
			// to run successfully. In this case, we assume that the criteria for failure
			// have been properly logged elsewhere.
        	if (!hasErrors())
        	{
    			for (int i = 0; i < numFields(); i++)
    			{
    				BeanUtils.setSimpleProperty(this, fieldNames()[i], fieldData[i], true, false);
    			}
        	}
			
			// Runs even when errors caused the property loading to be skipped.
			afterLoadObject();
		}
		finally
		{
			Log.endLibTrace();
		}
	}

	
	/**
	 * This is the event that occurs BEFORE a LoadableBean is actually loaded.
	 * Note: If this method makes any changes to the underlying fieldData array, they must be returned, 
     * otherwise they will not propagate up to the next level in the processing. 
	 */
	protected String[] onLoadObject(String[] fieldData) throws Exception
	{
		String[] retValue = fieldData;
		
		Log.beginLibTrace(fieldData);
		
		try
		{
			// CHECK: Is the number of fields supplied equal to number expected
			if (!ignoreExtraneousData())
			{
				// With ignoreExtraneousData on, which is the default, extra fields pass this check
				// and the loader ignores them.
				if (fieldData.length > numFields())
				{
					String msg = "Incorrect number of fields. Expected " + numFields() + ", Found " + fieldData.length;
					throw new RuleError(msg);
				}
			}

			// CHECK: Is the number of fields supplied FEWER than is expected
			if (fieldData.length < numFields())
			{
				// If we're allowed to make up for missing fields by getting nulls in there...
				if (treatMissingDataAsNull())
				{
					// If 4 fields are expected and 2 are supplied, this gives a 4-element array
					// whose last two entries are null.
					String[] newFieldData = new String[numFields()];
					System.arraycopy(fieldData, 0, newFieldData, 0, fieldData.length);
					retValue = newFieldData;
				}
				else
				{
					String msg = "Insufficient number of fields. Expected " + numFields() + ", Found " + fieldData.length;
					throw new RuleError(msg);
				}
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	};

	
	/**
	 * This function can be used for anything that must be done "AFTER" data has been 
	 * loaded into the current object. Note that it is called even if the object
	 * has errors and its properties were therefore not loaded.
	 */
	protected void afterLoadObject() throws Exception
	{
		
	}
	
	
	/**
	 * A convenience method. If the given propertyName cannot be found, an error is logged,
	 * and null is returned. This may not be the desired behavior in all cases.
	 */
	protected Object getProperty(String propertyName)
	{
		// Empty names and lookup failures both return null. Failures are logged, not thrown.
		Object retValue = null;
		
		try
		{
			if (!Util.isEmpty(propertyName))
				retValue = BeanUtils.getProperty(this, propertyName);
		}
		catch (Exception e)
		{
			Log.exception(e);
		}
		
		return retValue;
	}

}
