package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class that contains various "common" utility routines. This class is meant to be used
 * statically.&nbsp; Never construct an object of this class!
 */
public class MiscUtil
   {

    /**
     * Retrieve and return the object from the Map for a given key string ignoring case differences.
     * @param   map  The map of objects to search.
     * @param   key  The key to search for.
     * @return  The object for the first key encountered that, in case-insensitive comparison, matches
     * the specified key. If none found returns null.
     */
    static public Object getIgnoreCase( Map<String, ?> map, String key )
        {
        Object           retValue  = null;

        if( ( map != null ) && ( key != null ) )
            {
            // This is a linear scan. If the map holds keys that differ only by case, whichever one
            // the map's iteration order yields first wins.
            for( Map.Entry<String, ?> entry : map.entrySet(  ) )
                {
                if( entry.getKey(  ).equalsIgnoreCase( key ) )
                    {
                    retValue   = entry.getValue(  );
                    break;
                    }
                }
            }
        return retValue;
        }

    /**
     * Test whether the specified key appears in the supplied map, ignoring case.
     * @param map The key map.
     * @param key The key.
     * @return True if the key is present, otherwise false.
     */
    static public boolean containsKeyIgnoreCase( Map<String, ?> map, String key )
        {
        boolean          retValue  = false;

        // Same scan as getIgnoreCase. A null map or key gives false rather than an exception.
        if( ( map != null ) && ( key != null ) )
            {
            for( Map.Entry<String, ?> entry : map.entrySet(  ) )
                {
                if( entry.getKey(  ).equalsIgnoreCase( key ) )
                    {
                    retValue   = true;
                    break;
                    }
                }
            }
        return retValue;
        }

    /**
     * This method provides for testing whether a string matches any of the specified regular expression
     * values. It takes as input one or more regular expressions, a value to test, and a
     * case-sensitive/insensitive flag. For each regular expression, it tests whether the value matches
     * and if it does, returns true.
     * @param  patterns    The regular expressions.
     * @param  testValue   The value to test.
     * @param  ignoreCase  False = case sensitive test, true = not case sensitive.
     * @return  True if the supplied value testValue matches any of the supplied patterns.&nbsp;  If no
     * patterns are specified false is returned, so use caution (see Java String matches method for
     * valid pattern syntax - in RegEx format).
     */
    static public boolean matches( String[] patterns, String testValue, boolean ignoreCase )
        {
        boolean          retValue    = false;
        Log.beginLibTrace(  );
        try
        {
            // An empty pattern array or a null value gives false without compiling anything.
            if( !Util.isEmpty( patterns ) && ( testValue != null ) )
            {
                Pattern          pattern   = null;
                Matcher          matcher   = null;
                // The same flags apply to every pattern in the array.
                int              flags     = ( ignoreCase ) ? ( Pattern.CASE_INSENSITIVE ) : ( 0 );
                for( String expr : patterns )
                    {
                    // Each pattern is compiled on every call, and an invalid expression throws
                    // PatternSyntaxException out of this method.
                    pattern = Pattern.compile( expr, flags );
                    matcher = pattern.matcher( testValue );
                    // find() accepts a match anywhere in the value, so "abc" matches "xabcx".
                    // Anchor with ^ and $ to require a whole-value match.
                    if( matcher.find(  ) )
                        {
                        retValue   = true;
                        break;
                        }
                    }
            }
        }
        finally { Log.endLibTrace( retValue ); }
        return retValue;
        }

    /**
     * This method provides for testing whether a string matches any of the specified regular expression
     * values. It takes as input one or more regular expressions, a value to test, and a
     * case-sensitive/insensitive flag. For each regular expression, it tests whether the value matches
     * and if it does, returns true.
     * @param  patterns    The regular expressions.
     * @param  testValue   The value to test.
     * @param  ignoreCase  False = case sensitive test, true = not case sensitive.
     * @return  True if the supplied value testValue matches any of the supplied patterns.&nbsp;  If
     * patterns is empty false is returned, so use caution (see Java String matches method for valid
     * pattern syntax - in RegEx format).
     */
    static public boolean matches( Collection<String> patterns, String testValue, boolean ignoreCase )
        {
        // patterns must not be null. An empty collection yields false through the array overload.
        return matches( patterns.toArray( new String[ 0 ] ), testValue, ignoreCase );
        }

    /**
     * This method tests whether an array contains a specified value.
     *
     * @param  values      The search values. IMPLEMENTATION NOTE: the objects must both have correctly
     *                     implemented overrides of toString for the ignore case test (when supplied).
     * @param  testValue   The value to test.
     * @param  ignoreCase  False = case sensitive test, true = not case sensitive
     * @return  True if the supplied array values contain the test value.
     */
    static public boolean contains( Object[] values, Object testValue, boolean ignoreCase )
        {
        boolean          retValue  = false;

        if( !Util.isEmpty( values ) && ( testValue != null ) )
            {
            for( Object value : values )
                {
                // Null elements are skipped and never match.
                if( value != null )
                    {
                    if( ignoreCase )
                        {
                        // Both sides are compared by toString, so Integer 5 matches "5" here but
                        // not in the equals branch.
                        retValue   = value.toString(  ).equalsIgnoreCase( testValue.toString(  ) );
                        }
                    else
                        {
                        retValue   = value.equals( testValue );
                        }
                    }
                // retValue is overwritten for each element, so the loop must stop at the first
                // match or a later mismatch would reset it.
                if( retValue )
                    {
                    break;
                    }
                }
            }
        return retValue;
        }

    /**
     * This method tests whether a collection contains a specified value.
     * @param  values  The search values.
     * @param  value   The value to test.
     * @param  ignoreCase  False = case sensitive test, true = not case sensitive
     * @return  True if the supplied collection contains the test value.
     */
    static public boolean contains( Collection<?> values, Object value, boolean ignoreCase )
        {
        // A null collection yields false instead of throwing.
        return values != null ? contains( values.toArray(  ), value, ignoreCase ) : false;
        }

    /**
     * Test whether a collection of objects contains a specified value, ignoring case differences. It
     * calls the MiscUtil.contains method. The objects must both have correctly implemented overrides of
     * toString for the ignore case test to work (but there is no check for this requirement).
     *
     * @param values  The search values.
     * @param value The value to test.
     * @return  True if the specified collection contains an object whose string value matches the
     * specified test value exactly, ignoring case differences.
     */
    static public boolean containsIgnoreCase( Collection<?> values, String value )
        {
        return contains( values, value, true );
        }

    /**
     * Test whether an array of objects contains a specified value, ignoring case differences. It calls
     * the MiscUtil.contains method. The objects must both have correctly implemented overrides of
     * toString for the ignore case test to work (but there is no check for this requirement).
     *
     * @param values  The search values.
     * @param value The value to test.
     * @return  True if the specified array contains an object whose string value matches the specified
     * test value exactly, ignoring case differences.
     */
    static public boolean containsIgnoreCase( Object[] values, String value )
        {
        return contains( values, value, true );
        }

    /**
     * Checks if the <i>arrayToTest</i> array contains all of the values specified in the <i>searchVals</i>
     * array. The objects must both have correctly implemented overrides of toString for the ignore
     * case test to work (but there is no check for this requirement).
     * @param  arrayToTest  The array to test.
     * @param  searchValues  The values that must exist in the array to test arrayToTest.
     * @param  ignoreCase   True to ignore, false not to.
     * @return              True if all of the specified values exist in the supplied array.
     */
    static public boolean containsAll(
        Object[]         arrayToTest,
        Object[]         searchValues,
        boolean          ignoreCase )
        {
        boolean          retValue = true;

        // An empty searchValues yields true, while a null one throws. Every search value triggers
        // a full scan, so the cost is the product of the two lengths.
        for( Object obj : searchValues )
            {
            if( !MiscUtil.contains( arrayToTest, obj, ignoreCase ) )
                {
                retValue   = false;
                break;
                }
            }
        return retValue;
        }

    /**
     * Checks if the <i>arrayToTest</i> collection contains all of the values specified in the <i>searchValues</i>
     * collection. The objects must both have correctly implemented overrides of toString for the ignore
     * case test to work (but there is no check for this requirement).
     * @param  collToTest  The collection to test.
     * @param  searchValues  The values that must exist in the array to test arrayToTest.
     * @param  ignoreCase   True to ignore case, false not to.
     * @return              True if all of the specified values exist in the supplied array (ignoring
     * case sensitivity ONLY if the ignoreCase flag is set to true).
     */
    static public boolean containsAll( Collection collToTest, Collection searchValues, boolean ignoreCase )
        {
        // Neither collection may be null.
        final Object[]        array1         = collToTest.toArray(  );
        final Object[]        array2         = searchValues.toArray(  );

        return containsAll( array1, array2, ignoreCase );
        }


    /**
     * Checks if the <i>arrayToTest</i> array contains all of the values specified in the <i>searchVals</i>
     * array.&nbsp; The objects must both have correctly implemented overrides of toString for the ignore
     * case test to work (but there is no check for this requirement).
     * @param  arrayToTest  The array to test.
     * @param  searchVals  The values that must exist in the array to test arrayToTest.
     * @return      True if all of the specified values exist in the supplied array.
     */
    static public boolean containsAllIgnoreCase( Object[] arrayToTest, String[] searchVals )
        {
        return MiscUtil.containsAll( arrayToTest, searchVals, true );
        }

    /**
     * Checks if the <i>arrayToTest</i> collection contains all of the values specified in the <i>searchValues</i>
     * collection. The objects must both have correctly implemented overrides of toString for the ignore
     * case test to work (but there is no check for this requirement).
     * @param   collToTest  The values to search.
     * @param   searchValues  The values that must exist in the array to test arrayToTest.
     * @return  True if all of the specified values exist in the supplied array, ignoring case.
     */
    static public boolean containsAllIgnoreCase(
        Collection<?>         collToTest,
        Collection<String>    searchValues )
        {
        final Object[]        array1         = collToTest.toArray(  );
        final String[]        array2         = searchValues.toArray( new String[ 0 ] );

        return MiscUtil.containsAllIgnoreCase( array1, array2 );
        }

    /**
     * Tests if a value is "included" in a supplied list of values. If all values are included (wildcard) then
     * true is returned.
     * @param  inclusionList  The list of values to include.
     * @param  value          The value to test.
     * @param  includeAllToken  A Value in the supplied list that may be used to indicate all values are included.
     * @return True if the specified value is in the supplied inclusion list, or the inclusion list has
     * only the include all token value in it.
     */
    static public boolean isIncluded( Collection<String> inclusionList, String value, String includeAllToken )
        {
        // Null means undecided, so the wildcard check can settle the result before the list lookup
        // runs.
        Boolean retValue = null;
        Log.beginLibTrace(  );
        try
            {
            // An empty value or list means not included, even when includeAllToken is given.
            if( Util.isEmpty( value ) || Util.isEmpty( inclusionList ) )
                {
                Log.debug( "Value and/or inclusion list is null or empty" );
                retValue = false;
                }
            else
                {
                // The wildcard counts only as the sole entry. Mixed with other values it is
                // matched like an ordinary entry.
                if( ( !Util.isEmpty( includeAllToken ) ) && ( inclusionList.size() == 1 ) &&
                    ( inclusionList.iterator(  ).next().toString(  ).equalsIgnoreCase( includeAllToken ) ) )
                    {
                    Log.debug( "All values are included" );
                    retValue = true;
                    }
                if( retValue == null )
                    {
                    if( Util.containsIgnoreCase( inclusionList, value ) )
                        {
                        Log.debug( "Value is on the inclusion list" );
                        retValue = true;
                        }
                    else
                        {
                        Log.debug( "Value is not on the inclusion list" );
                        retValue = false;
                        }
                    }
                }
            }
        finally
            {
            Log.endLibTrace( retValue );
            }
        return retValue;
        }

    /**
     * Tests if a value is "excluded" from a supplied list of values. If the list holds only the exclude
     * none token then false is returned.
     * @param  exclusionList  The list of values to exclude.
     * @param  value          The value to test.
     * @param  excludeNoneToken  A Value in the supplied list that may be used to indicate no values are excluded.
     * @return True if the specified value is in the supplied exclusion list and the exclusion list is
     * not only the exclude none token value.
     */
    static public boolean isExcluded( Collection<String> exclusionList, String value, String excludeNoneToken )
        {
        Boolean retValue = null;
        Log.beginLibTrace(  );
        try
            {
            // An empty value or list means nothing is excluded.
            if( Util.isEmpty( value ) || Util.isEmpty( exclusionList ) )
                {
                Log.debug( "Value and/or exclusion list is null or empty" );
                retValue = false;
                }
            else
                {
                // As in isIncluded, the exclude-none token counts only as the sole entry.
                // Alongside other values it is matched like any other entry.
                if( ( !Util.isEmpty( excludeNoneToken ) ) && ( exclusionList.size() == 1 ) &&
                    ( exclusionList.iterator(  ).next().toString(  ).equalsIgnoreCase( excludeNoneToken ) ) )
                    {
                    Log.debug( "No values are excluded" );
                    retValue = false;
                    }
                if( retValue == null )
                    {
                    if( Util.containsIgnoreCase( exclusionList, value ) )
                        {
                        Log.debug( "Value is on the exclusion list" );
                        retValue = true;
                        }
                    else
                        {
                        Log.debug( "Value is not on the exclusion list" );
                        retValue = false;
                        }
                    }
                }
            }
        finally
            {
            Log.endLibTrace( retValue );
            }
        return retValue;
        }

    /**
     * Tests if anything in the current execution stack was called by the specified class/methodName.
     * @param clazz Class to test for being in the current call stack.
     * @param methodName Method to test for being in the current call stack, or null.
     * @return True if the class/method specified is in the current call stack, else false.
     */
    static public boolean calledBy( Class<?> clazz, String methodName )
        {
        boolean retValue = false;
        if( clazz != null )
            {
            final String className = clazz.getName(  );
            if( !Util.isEmpty( className ) )
                {
                // Frames are scanned from the innermost outward, and the first frame of the class
                // (and method, if given) ends the search.
                for( StackTraceElement stackElement : Thread.currentThread(  ).getStackTrace(  ) )
                    {
                    if( className.equals( stackElement.getClassName(  ) ) )
                        {
                        // With no method name, any method of the class counts. Names are matched
                        // exactly, so overloads are not told apart.
                        if( !Util.isEmpty( methodName ) )
                            {
                            if( methodName.equals( stackElement.getMethodName(  ) ) )
                                {
                                retValue = true;
                                break;
                                }
                            }
                        else
                            {
                            retValue = true;
                            break;
                            }
                        }
                    }
                }
            }
        return retValue;
        }

    /**
     * Tests if anything in the current execution stack was called by the specified class.
     * @param cls Class to test for being in the current call stack.
     * @return True if the class specified is in the current call stack, else false.
     */
    static public boolean calledBy( Class<?> cls )
        {
        return calledBy( cls, null );
        }

    /**
     * This method returns true if the Operating System is a Window variant, based upon the os.name system property.
     * @return  True = current OS is a Windows variant.
     */
    static public boolean isWindows(  )
        {
        // The prefix check is case-sensitive.
        return System.getProperty( "os.name" ).startsWith( "Windows" );
        }

    /**
     * Dummy private constructor to prevent accidental creation of an object.
     */
    private MiscUtil(  )
        {
        }
    /**
     * Utility method to check for invalid parameters.
     * @param obj Object to check.
     * @param objName Name of the object (for error message).
     * @throws RuleError If the object is null or the string is null or empty.
     */
    static public void check( Object obj, String objName ) throws RuleError
        {
        String msg = null;
        // Only a zero-length string is rejected; whitespace-only text passes.
        if( obj == null )
            {
            msg = "Object is null";
            }
        else if( obj instanceof String && ((String)obj).length() == 0 )
            {
            msg = "String value is null or empty";
            }
        if( msg != null )
            {
            // The message always ends with a name, e.g. "Object is null: <unspecified>" when none
            // is given.
            if( objName == null )
                {
                objName = "<unspecified>";
                }
            throw new RuleError( msg + ": " + objName );
            }
        }

    /**
     * Utility method to check and throw an error if a test expression is false.
     * @param boolExpr Result of the test expression - true or false.
     * @param errMsg Error text with details of the result of the test, to be thrown as a RuleError.
     * @throws RuleError Thrown if the test expression is false.
     */
    static public void check(boolean boolExpr,String errMsg) throws RuleError
        {
        if( !boolExpr )
            {
            throw new RuleError(errMsg);
            }
        }

    /**
     * This method adds to the "to" collection each non-null element of the "from" collection that
     * it does not already contain, ignoring case.
     * @param <T> Type of the generic objects in the collections.
     * @param collection1 Collection to add objects to.
     * @param collection2 Collection to add objects from.
     * @return The supplied "to" collection, or the "from" collection if the "to" collection is null.
     */
    static public <T> Collection<T> addAllIgnoreCase( Collection<T> collection1, Collection<T> collection2 )
        {
        // With a null target, the source collection itself is returned (not a copy) and nothing is
        // added.
        Collection<T> retValue = (collection1 != null) ? collection1 : collection2;
        Log.beginLibTrace(  );
        try
            {
            if( collection1 != null && ! Util.isEmpty( collection2 ) )
                {
                for( T cl2Elem : collection2 )
                    {
                    // Each element is checked against the growing target, so duplicates inside
                    // collection2 are added only once. Null elements are dropped.
                    if( cl2Elem != null && ! containsIgnoreCase( collection1, cl2Elem.toString(  ) ) )
                        {
                        collection1.add( cl2Elem );
                        }
                    }
                }
            }
        finally
            {
            Log.endLibTrace( retValue );
            }
        return retValue;
        }

    /**
     * Gets the major java version. E.g. "1.7.0_45" returns 7, "1.7" returns 7, "1.6.1" returns 6.
     * @return Major java version, or -1 if the java version cannot be determined.
     * @throws NumberFormatException Thrown if the version cannot be parsed, usually a programming error.
     */
    static public int getJavaMajorVersion(  ) throws NumberFormatException
    {
       int retValue = -1;
       String version=System.getProperty( "java.version");
       if( !Util.isEmpty(version))
       {
          // Legacy "1.x" versions keep the single character after "1.", e.g. "1.8.0_45" gives 8.
          if( version.startsWith( "1." ))
          {
             version = version.substring( 2, 3 );
          }
          else
          {
             // Newer versions keep the text before the first dot, e.g. "11.0.2" gives 11. With no
             // dot the whole string is parsed, e.g. "17" gives 17.
             int dotpos = version.indexOf( "." );
             if( dotpos != -1 )
             {
                version = version.substring( 0, dotpos );
             }
          }
          // Any non-digit text left in the part makes parseInt throw NumberFormatException.
          retValue = Integer.parseInt( version );
       }
       return retValue;
    }
    }
