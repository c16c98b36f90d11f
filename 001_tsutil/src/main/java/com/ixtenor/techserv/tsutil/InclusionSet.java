package com.ixtenor.techserv.tsutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>This class implements an inclusion set, a set of string values that dictates
 * which values are 'valid' and which are not.</p>
 * 
 * <p>It is possible to make the inclusion set only return that all or no values should 
 * be included, independent of the specific contents of the inclusion set. This is
 * done by putting specific token strings into the inclusion set and enabling the ability
 * to make the inclusion set handle specific language in a certain way through the
 * properties allowAllValues and allowNoValues.
 * 
 * </p>
 */
public class InclusionSet
{
	
	
	// ------------------------------------------------------------
	// . . . Fields
	// ------------------------------------------------------------
	

    private Set<String> includedValues;
    /**
     * Both flags default to false, so the tokens act as ordinary values until a flag is enabled.
     */
    private boolean allowAllValues;
    /**
     * The token setters keep the current token when given an empty string.
     */
    private String allValuesToken = defaultIncludeAllToken;
	public static final String defaultIncludeAllToken = "all";
	private boolean allowNoValues;
    private String noValuesToken = defaultIncludeNoneToken;
	public static final String defaultIncludeNoneToken = "none";

    
    
	// ------------------------------------------------------------
	// . . . Constructors
	// ------------------------------------------------------------
	
	
    /**
     * Creates an empty InclusionSet.
     */
    public InclusionSet()
    {
    	
    }
    
    /**
     * Creates an InclusionSet and initializes it to have
     * the specified values in it.
     */
    public InclusionSet(Collection<String> includedValues) 
    {
        this();
        if (allowNoValues() && Util.isEmpty(includedValues))
        {
        	includedValues = new ArrayList<String>();
        	includedValues.add(noValuesToken);
        }
        getIncludedValues().addAll(includedValues);
    }
    
    
    /**
     * Creates an InclusionSet and initializes it to have
     * the specified values in it.
     */
    public InclusionSet(String[] includedValues) 
    {
        this(Arrays.asList(includedValues));
    }

    
    
	// ------------------------------------------------------------
	// . . . Other Methods
	// ------------------------------------------------------------
	
	
	/**
	 * Adds a value to the inclusion set.
	 */
	public void addIncludedValue(String value) 
	{
	    getIncludedValues().add(value);
	}

	
	/**
     * Add a collection of values to the inclusion set.
	 */
	public void addIncludedValues(Collection<String> values) 
	{
    	getIncludedValues().addAll(values);
	}

	
	/**
	 * Add a collection of values to the inclusion set.
	 */
	public void addIncludedValues(String[] values) 
	{
	    getIncludedValues().addAll(Arrays.asList(values));
	}

	
	/**
	 * Get a reference to the underlying set that contains
	 * the inclusion set values.
	 */
	public Set<String> getIncludedValues() 
	{
		if (includedValues == null)
    	{
	        // Case-insensitive TreeSet, so "ALL" and "all" are one entry and contains ignores
	        // case. Adding null throws NullPointerException from the comparator.
	        includedValues = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    	}
	    return includedValues;
	}

	
	/**
	 * Replaces the current set of values in the inclusion set with
	 * the specified collection of values. 
	 */
	public void setIncludedValues(Collection<String> includedValues) 
	{
		// Drops the old set instead of clearing it. A set obtained earlier from getIncludedValues
		// no longer tracks this object.
		this.includedValues = null;
	    getIncludedValues().addAll(includedValues);
	}
	
	
	/**
	 * Replaces the current set of values in the inclusion set with
	 * the specified values. 
	 */
	public void setIncludedValues(String[] includedValues) 
	{
	    setIncludedValues(Arrays.asList(includedValues));
	}

	
	/**
	 * Checks if the specified value is "included", i.e. it is a value in the
	 * underlying set of values.
	 */
	public boolean isIncludedValue(String testValue) 
	{
    	// If we're supposed to say yes to all values, go ahead
    	// and fall through here...
    	if (allValuesIncluded())
    	{
    		// The all check runs first. If both flags are on and both tokens are the same string,
    		// every value is included.
    		return true;
    	}
    	else if (noValuesIncluded())
    	{
    		return false;
    	}
    	else
	    {
	    	// contains(null) would throw with the case-insensitive comparator. After this mapping,
	    	// null matches only if "" was added.
	    	if (testValue == null) testValue = "";
	        return getIncludedValues().contains(testValue);
	    }
	}

    
	/**
	 * Checks if the specified value is an "excluded" value, 
	 * i.e., the opposite of "included". 
	 */
    public boolean isExcludedValue(String testValue) 
    {
        return !isIncludedValue(testValue);
    }

    
    /**
     * Checks to see if this inclusion set should return true for all values,
     * without regard to what the underlying set of values contains. This occurs
     * when the underlying set of values only contains the allValuesToken AND
     * the allowAllValues property is true.  
     */
    public boolean allValuesIncluded()
    {
    	boolean retValue = false;

    	// The token counts only when it is the sole value. {"all", "x"} treats "all" as an
    	// ordinary value.
    	if (getIncludedValues().size() == 1)
    	{
    		String value = getIncludedValues().iterator().next();
    		if (allowAllValues() && value.equalsIgnoreCase(getAllValuesToken()))
    		{
    			retValue = true;
    		}
    	}
    	
    	return retValue;
    }
    

    /**
     * Checks to see if this inclusion set should return false for all values,
     * without regard to what the underlying set of values contains. This occurs
     * on ANY of the following:
     * <li>The underlying set contains no values 
     * <li>The underlying set only contains the noValuesToken AND
     *     the allowNoValues property is true. 
     */
    public boolean noValuesIncluded()
    {
    	boolean retValue = false;
    	
    	// An empty set also means that no values are included.
    	if (getIncludedValues().size() == 0)
    	{
    		// This holds whether or not allowNoValues is set.
    		retValue = true;
    	}
    	else if (getIncludedValues().size() == 1)
    	{
    		String value = getIncludedValues().iterator().next();
    		if (allowNoValues() && value.equalsIgnoreCase(getNoValuesToken()))
    		{
    			retValue = true;
    		}
    	}
    	
    	return retValue;
    }

    
    
    // ------------------------------------------------------------
	// . . . Property Get/Set Methods
	// ------------------------------------------------------------
    
    
	/**
	 * @return the allowAllValues
	 */
	public boolean allowAllValues() {
		return allowAllValues;
	}

	/**
	 * @param allowAllValues the allowAllValues to set
	 */
	public void setAllowAllValues(boolean allowAllValues) {
		this.allowAllValues = allowAllValues;
	}

	/**
	 * @return the allValuesToken
	 */
	public String getAllValuesToken() {
		return allValuesToken;
	}

	/**
	 * @param allValuesToken the allValuesToken to set
	 */
	public void setAllValuesToken(String allValuesToken) {
		if (!Util.isEmpty(allValuesToken))
			this.allValuesToken = allValuesToken;
	}

	/**
	 * @return the allowNoValues
	 */
	public boolean allowNoValues() {
		return allowNoValues;
	}

	/**
	 * @param allowNoValues the allowNoValues to set
	 */
	public void setAllowNoValues(boolean allowNoValues) {
		this.allowNoValues = allowNoValues;
	}

	/**
	 * @return the noValuesToken
	 */
	public String getNoValuesToken() {
		return noValuesToken;
	}

	/**
	 * @param noValuesToken the noValuesToken to set
	 */
	public void setNoValuesToken(String noValuesToken) {
		if (!Util.isEmpty(noValuesToken))
			this.noValuesToken = noValuesToken;
	}

	@Override
	public String toString() 
	{
		String retValue;
		// Reports the effective mode, not the raw contents. A set holding only an enabled token
		// prints ALL or NONE.
		if (allValuesIncluded())
		{
			retValue = "ALL";
		}
		else if (noValuesIncluded())
		{
			retValue = "NONE";
		}
		else
			retValue = Arrays.toString(getIncludedValues().toArray());
		
		return retValue;
	}

}
