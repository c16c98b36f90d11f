package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.dataclasses.BaseDataClass;

import java.util.Collection;
import java.util.Map;



/**
 * Null-tolerant helpers for emptiness, equality, naming and ordering of arbitrary objects.
 */
public class ObjectUtil {

/**
 * Null, and zero-length arrays, collections, maps, strings and builders, count as empty. So do the
 * character '\0' and a RuleErrorList with no errors. Any other object, e.g. Integer 0, is never
 * empty.
 */
public static boolean isEmpty (Object obj) {
    boolean retValue = false;

    if (obj == null) {
      retValue = true;
    }
    else if (obj.getClass().isArray()) {
      // Primitive arrays are not Object[], so each primitive type needs its own cast.
      if( obj instanceof Object[] )
        retValue = ( (Object[]) obj ).length == 0 ;
      else if( obj instanceof boolean[] )
        retValue = ( (boolean[]) obj ).length == 0 ;
      else if( obj instanceof byte[] )
        retValue = ( (byte[]) obj ).length == 0 ;
      else if( obj instanceof short[] )
        retValue = ( (short[]) obj ).length == 0 ;
      else if( obj instanceof char[] )
        retValue = ( (char[]) obj ).length == 0 ;
      else if( obj instanceof int[] )
        retValue = ( (int[]) obj ).length == 0 ;
      else if( obj instanceof long[] )
        retValue = ( (long[]) obj ).length == 0 ;
      else if( obj instanceof float[] )
        retValue = ( (float[]) obj ).length == 0 ;
      else if( obj instanceof double[] )
        retValue = ( (double[]) obj ).length == 0 ;
    }
    else if( obj instanceof Collection ) {
      retValue = ((Collection) obj).isEmpty();
    }
    else if( obj instanceof Map ) {
      retValue = ((Map) obj).size() == 0;
    }
    else if( obj instanceof String ) {
      retValue = ((String) obj).length() == 0;
    }
    else if( obj instanceof StringBuilder ) {
      retValue = ((StringBuilder) obj).length() == 0;
    }
    else if( obj instanceof StringBuffer ) {
      retValue = ((StringBuffer) obj).length() == 0;
    }
    else if( obj instanceof Character ) {
      retValue = (Character)obj == (char)0;
    }
    else if( obj instanceof RuleErrorList) {
      retValue = ((RuleErrorList)obj).getErrors().isEmpty();
    }

    return(retValue);
}

public static String toString( Object obj ) {
  return( obj == null ? "null" : obj.toString() );
}


/**
 * Two nulls are equal; a null and a non-null are not.
 */
public static boolean equals( Object o1, Object o2 ) {
  if( o1 == o2 ) {
    return true;
  }
  else if( o1 == null || o2 == null ) {
    return false;
  }

  return o1.equals( o2 );
}

/**
 * Tests if a class is a subclass of another class
 *
 * @param child a <code>Class</code> child class
 * @param parent a <code>Class</code> potential parent class
 *
 * @return <code>boolean</code> true if <i>child</i> is a
 * subclass of <i>parent</i>; otherwise returns false
 *
 */
 public static boolean isSubclassOf(Class child, Class parent) {
  boolean retValue = false;

  if (child != null && parent != null) {
    retValue = parent.isAssignableFrom(child);
  }

  return(retValue);
}

/**
 * Gets the class name of an object
 *
 * @param obj an <code>Object</code> instance
 *
 * @return <code>String</code> the simple class name for the Object
 *
 */
public static String getClassName(Object obj) {
  // Null gives the text "(null object)". A Class gives its own simple name, not "Class".
  String retValue = "(null object)";

  if (obj instanceof Class) {
    retValue = ((Class)obj).getSimpleName();
  } else if (obj != null) {
    retValue = obj.getClass().getSimpleName();
  }

  return(retValue);
}

/**
 * Tests two objects for equivalence
 *
 * @param obj1 the <code>Object</code> first object
 * @param obj2 the <code>Object</code> second object
 *
 * @return <code>boolean</code> true if <i>obj1</i> is equal to
 * <i>obj2</i>; otherwise, returns false
 *
 */
public static boolean areEqual(Object obj1, Object obj2) {
  // Data-class objects use isTheSameAs instead of equals. Only obj1's type decides which test
  // runs.
  boolean retValue = false;

  if (obj1 == obj2) {
    retValue = true;
  } else if (obj1 != null && obj2 != null) {
    if (obj1 instanceof BaseDataClass) {
      retValue = ((BaseDataClass)obj1).isTheSameAs(obj2);
    } else {
      retValue = obj1.equals(obj2);
    }
  }

  return(retValue);
}


/**
 * Compares two objects for ordering
 *
 * @param obj1 Object The first object being compared
 * @param obj2 Object The second object being compared
 *
 * @return int negative, zero or positive as <i>obj1</i> sorts before,
 * equal to or after <i>obj2</i>; null sorts first
 *
 */
public static int compare( Object obj1, Object obj2 ) {
  // Null sorts before any value. Objects that are not Comparable are compared by their toString()
  // form. Strings and builders are trimmed and lowercased first, so " Abc" and "abc" compare as
  // equal.
  int retValue = 0;
  // The finally block ends the trace with the result even when compareTo throws.
  Log.beginLibTrace();

  try {
    // check null cases
    if( obj1 == null && obj2 == null ) {
      retValue = 0;
    }
    else if( obj1 == null ) {
      retValue = -1;
    }
    else if( obj2 == null ) {
      retValue = 1;
    }
    else {
      // fall back to the string form for non-comparable objects
      if( !( obj1 instanceof Comparable ) )
        obj1 = obj1.toString();
      if( !( obj2 instanceof Comparable ) )
        obj2 = obj2.toString();

      if( obj1 instanceof String || obj1 instanceof StringBuilder || obj1 instanceof StringBuffer )
        obj1 = Util.trimToEmpty( obj1.toString() ).toLowerCase() ;
      if(  obj2 instanceof String || obj2 instanceof StringBuilder || obj2 instanceof StringBuffer )
        obj2 = Util.trimToEmpty( obj2.toString() ).toLowerCase() ;

      // do compare
      Comparable cmp1 = (Comparable)obj1;
      Comparable cmp2 = (Comparable)obj2;
      retValue = cmp1.compareTo( cmp2 );
    }
  }
  finally {
    Log.endLibTrace( retValue );
  }
  return retValue;
}

}//end class
