package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.DataClassHelper;
import com.ixtenor.util.DarException;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.TimeZone;

/**
 * Basic utility functions for use by Java Library code.
 */
public class LogUtils {

    /**
     * -1 means the offset has not been computed yet. It is computed on the first call with
     * inRuleCode false and reused for the life of the JVM.
     */
    private static int stackOffset = -1;

    /**
     * Takes a method name and extracts the corresponding class name as an fully qualified name. 
     * @param methodName the fully qualified name of a method (pkg.pkg.class.method). 
     * @return the packaged class name, or the passed name if it doesn't follow qualification
     *  convention.
     */
    public static String getClassNameForMethod(String methodName) {
        // example:
        //   methodName = kvp.db.TestUserSettings.test1
        //   returnClassName = kvp.db.TestUserSettings
        String result = methodName;
        // For example, "a.b.C.m" gives "a.b.C". A name without dots is returned unchanged.
        int pos = methodName.lastIndexOf(".");
        if (pos >= 0) result = methodName.substring(0, pos);
        return result;
    }
    
    /**
     * Extracts the class name for a fully qualified method name and returns just the unqualified class name. 
     * @param methodName the fully qualified name of a method (pkg.pkg.class.method). 
     * @return the simple class name, or the passed name if it doesn't follow qualification
     *  convention.
     */
    public static String getSimpleClassNameForMethod(String methodName) {
        String result = methodName;
        int pos = methodName.lastIndexOf(".");
        // For example, "a.b.C.m" gives "C".
        if (pos >= 0) result = methodName.substring(0, pos);
        return getSimpleClassNameForClass(result);
    }
    
    /**
     * Gets the unqualified class name for a fully qualified, packaged class name. 
     * @param className the fully qualified name of a class (pkg.pkg.class). 
     * @return the simple class name, or the passed name if it doesn't follow qualification
     *  convention.
     */
    public static String getSimpleClassNameForClass(String className) {
        String result = className;
        int pos = className.lastIndexOf(".");
        if (pos >= 0) {
            pos += 1;
            // A trailing dot leaves the name unchanged, so "a.b." is returned as "a.b.".
            if (pos < className.length()) result = className.substring(pos);
        }
        return result;
    }
    
    /**
     * Helper method that generates a simple caller string suitable for prefixing a log message register.
     * @param inRuleCode flag that indicates whether you want the result to identify user code that is calling
     *   a library routine or you want to allow the method to attempt to dynamically determine the stack
     *   location that called the log routine itself.
     * <ul>
     * <li><code>true</code>: the result will be the class and method name that is external to the library logging
     *   code.</li>
     * <li><code>false</code>: the result is the actual method containing the Java code that is making the call. This
     *   will be accurate if and only if you have structured your code as described in the library documentation.</li>
     * </ul>
     * @return the results of the lookup.
     */
    public static String getCallerInfoInternal(boolean inRuleCode) {
        String result = "<unknown method>";
        if (inRuleCode) {
            result = Util.getCurrentMethod();
        } else {
            if (stackOffset == -1) {
                String myMethodName = "getCallerInfoInternal";
                stackOffset = Util.getStackOffset(LogUtils.class, myMethodName) + 1;
            }
            // An offset of zero or less skips the lookup, and the result stays "<unknown method>".
            if (stackOffset > 0) {
                // walk back in the call stack by the computed offset to find the caller's frame
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                // Guards against a stack shallower than the cached offset; in that case the
                // default result is kept.
                if (stack.length > stackOffset) {
                    StackTraceElement element = stack[stackOffset];
                    String className = getSimpleClassNameForClass(element.getClassName());
                    String methodName = element.getMethodName();
                    result = className + "." + methodName;
                }
            }
        }
        return result;
    }
    
    protected static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
    static {
        // Dates are rendered in GMT, with the zone name included in the output.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    /**
     * A subset of the logging functionality is the string output value of an
     * object. The toString() method for various object or classes don't all
     * behave consistently. The simple expedient of using obj.toString()
     * sometimes results in too much information being presented or, in the case
     * of exceptions, not really preserving any value if the exception was
     * subclassed oddly. This method, then, does a lot of checking to see if the
     * object we were given is one of "our" objects; does some other value
     * checks for common classes; and finally falls-back on simply trying to run
     * obj.toString().
     * <p>
     * The code in this is still evolving. You should never assume that the
     * output format is going to remain constant. If it is not covered in a
     * consistent fashion for all of your desired classes please report it to
     * the TechServ group for enhancement so we can potentially improve the
     * mapping. For your own classes, consider overriding toString so you don't
     * have to rely on our auto-conversion logic.
     * @param obj the object to map
     * @return the string represening the object
     */
    public static String toString(Object obj) {
        String result = "";
        if (obj == null) {
            result = "(null object)";
        } else if (obj instanceof String) {
            // Strings go through textSnippet and skip the newline replacement further down.
            result = Text.textSnippet((String) obj);
        } else if (obj instanceof Class) {
            result = Util.getClassName(obj);
        } else if (obj instanceof java.util.Date) {
            synchronized (dateFormatter) {
                result = dateFormatter.format(obj);
            }
        } else if (obj instanceof Collection) {
            Collection collection = (Collection) obj;
            // The count picks singular or plural: 1 item gives "item", any other count gives
            // "items".
            result = Util.getClassName(obj) + " of " + collection.size() + " item" + (collection.size() == 1 ? "" : "s") + ": " + Arrays.toString(collection.toArray());
        } else if (obj instanceof Object[]) {
            Object[] array = (Object[]) obj;
            result = Util.getClassName(obj) + " of " + array.length + " item" + (array.length == 1 ? "" : "s") + ": " + Arrays.toString(array);
        } else if (obj instanceof BaseDataClass) {
            String dataClassName = Util.getClassName(obj);
            try {
                BaseDataClass bdc = (BaseDataClass) obj;
                DataClassHelper helper = DbBase.getHelper(bdc.getClass());
                if (helper != null) {
                    // For data classes, the key field value stands in for the whole object in the
                    // output.
                    obj = bdc.getValue(helper.getKeyFieldName());
                }
            } catch (Exception e) {
                // fall back to the object's own string form
                obj = obj.toString();
            }
            result = dataClassName + "{id=" + obj + "}";
        } else if (obj.toString() != null) {
            // replace any newlines embedded in the message with spaces if we get to this point in the routine
            result = obj.toString().replaceAll(Util.newLineRegex(), " ");
        } else {
            result = obj.getClass().getSimpleName() + " object";
        }
        return result;
    }

    /**
     * Provides more information about the DarException passed in, including the
     * contents of any cause from the exception, the class that generated the
     * exception, and the user and technical descriptions of the exception.
     * @param e The BSI exception to format
     * @return the formatted string representing the exception
     */
    public static String formatDarException(DarException e) {
        String result = "";
        if(e == null) {
            result = "<<null exception>>";
        } else {
            StringBuilder sb = new StringBuilder();
            String userDescription = e.getUserDescription();
            if(!Util.isEmpty(userDescription)) sb.append(userDescription);
            String techDescription = e.getTechnicalDescription();
            if(!Util.isEmpty(techDescription)) sb.append(" [Technical Description: " + techDescription + "]");
            String className = Util.trimToEmpty(e.getExceptionSourceClassName());
            String methodName = Util.trimToEmpty(e.getExceptionSourceMethodName());
            // The braces are always appended, giving "{.}" when both source names are empty.
            sb.append("{" + className + "." + methodName + "}");
            // Only the immediate cause's message is included; deeper causes are not.
            if(e.getCause() != null) 
                sb.append("[Cause: " + e.getCause().getMessage() + "]");
            result = sb.toString();
        }
        return result;
    }
}
