/*
 * Static helpers that turn log details into short, single-line text: they cut fully qualified
 * method or class names down, find the calling method from the thread's stack, and render
 * arbitrary objects and DarExceptions as readable strings. The stack offset used for caller lookup
 * is worked out on the first non-rule call and cached for every later one. The shared date
 * formatter is used only inside a synchronized block.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.DataClassHelper;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.text.Text;
import com.ixtenor.util.DarException;

import java.util.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.TimeZone;

public class LogUtils
{
  /**
   * A value of -1 means the offset has not been computed yet; getCallerInfoInternal fills it on
   * first use and reuses it afterwards.
   */
  private static int stackOffset = -1;

  // Not thread-safe
  protected static final SimpleDateFormat dateFormatter;

  static
  {
    dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
    // Dates are always rendered in GMT, whatever the JVM's default time zone is.
    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
  }
  
  /**
   * Returns the name of the fully qualified class containing the specified method.
   * @param methodName fully qualified method name (e.g., com.ixtenor.myFile.MyClass.myMethod).
   * @return the name of the fully qualified class (e.g., com.ixtenor.myFile.MyClass).
   */
  public static String getClassNameForMethod(String methodName)
  {
    String retValue = methodName;
    // Everything before the last dot is kept, so "a.b.MyClass.myMethod" gives "a.b.MyClass". A
    // name with no dot is returned unchanged.
    int pos = methodName.lastIndexOf(".");
    if (pos >= 0)
    {
      retValue = methodName.substring(0,pos);
    }
    return retValue;
  }
  //----------------------------------------------------------

  /**
   * Returns the name of the class (without package information)
   * containing the specified method.
   * @param methodName fully qualified method name (e.g., com.ixtenor.myFile.MyClass.myMethod).
   * @return the name of the class (e.g., MyClass).
   */
  public static String getSimpleClassNameForMethod(String methodName)
  {
    String retValue = methodName;
    int pos = methodName.lastIndexOf(".");
    if (pos >= 0)
    {
      retValue = methodName.substring(0,pos);
    }
    // Strips the method part first, then the package, so "a.b.MyClass.myMethod" ends up as
    // "MyClass".
    return getSimpleClassNameForClass(retValue);
  }
  //----------------------------------------------------------

  public static String getSimpleClassNameForClass(String className)
  {
    String retValue = className;
    int pos = className.lastIndexOf(".");
    if (pos >= 0)
    {
      pos++;
      // A name ending in a dot, such as "a.b.", is returned whole instead of as an empty string.
      if (pos < className.length())
      {
        retValue = className.substring(pos);
      }
    }
    return retValue;
  }
  //----------------------------------------------------------


  public static String getCallerInfoInternal(boolean inRuleCode)
  {
    String retValue = "<unknown method>";
    if (inRuleCode)
    {
      retValue = Util.getCurrentMethod();
    }
    else
    {
      if (stackOffset == -1)
      {
        String myMethodName = "getCallerInfoInternal";
        // The index comes from the frame of this method, and the increment moves it one frame
        // further out. If the lookup returns -1, the offset becomes 0 and the check below leaves
        // "<unknown method>".
        stackOffset = Util.getStackOffset(LogUtils.class,myMethodName);
        stackOffset++; // Go one level beyond the calling method
      }
      if (stackOffset > 0)
      {
        StackTraceElement[] tmp = Thread.currentThread().getStackTrace();
        // A stack shorter than the cached offset also leaves the default "<unknown method>".
        if (tmp.length > stackOffset)
        {
          StackTraceElement ste = tmp[stackOffset];
          String className = getSimpleClassNameForClass(ste.getClassName());
          String methodName = ste.getMethodName();
          retValue = className + "." + methodName;
        }
      }
    }
    return retValue;
  }
  //----------------------------------------------------------

  /**
   * Returns a string representation of an arbitrary object, with some special formatting.
   */
  public static String toString(Object obj)
  {
    String retValue = "";
    if (obj == null)
    {
      retValue = "(null object)";
    }
    else if (obj instanceof String)
    {
      retValue = Text.textSnippet((String)obj);
    }
    else if (obj instanceof Class)
    {
      retValue = Util.getClassName(obj);
    }
    else if (obj instanceof Date)
    {
      // SimpleDateFormat keeps mutable state, so every call on the shared formatter is serialized.
      synchronized (dateFormatter)
      {
        retValue = dateFormatter.format(obj);
      }
    }
    else if (obj instanceof Collection)
    {
      Collection<?> c = (Collection<?>)obj;
      // Uses "item" only when the size is exactly 1, and "items" for every other size, including
      // 0.
      retValue = Util.getClassName(obj) + " of " + c.size() + " item" + (c.size() == 1 ? "" : "s") + ": " + Arrays.toString(c.toArray());
    }
    else if (obj instanceof Object[])
    {
      Object[] c = (Object[])obj;
      retValue = Util.getClassName(obj) + " of " + c.length + " item" + (c.length == 1 ? "" : "s") + ": " + Arrays.toString(c);
    }
    else if (obj instanceof BaseDataClass)
    {
      String dataClassName = Util.getClassName(obj);
      try
      {
        BaseDataClass bdc = (BaseDataClass)obj;
        DataClassHelper helper = DbBase.getHelper(bdc.getClass());
        // With no helper, obj stays the data object itself, so its own toString goes inside the
        // braces. Any exception falls back to toString as well.
        if (helper != null)
        {
          obj = ((BaseDataClass)obj).getValue(helper.getKeyFieldName());
        }
      }
      catch (Exception e)
      {
        obj = obj.toString();
      }
      retValue = dataClassName + "{id=" + obj + "}";
    }
    else if (obj.toString() != null)
    {
      // Line breaks become spaces so each value stays on one log line. Note that toString is
      // called a second time here.
      retValue = obj.toString().replaceAll(Util.newLineRegex()," ");
    }
    else
    {
      // Reached only when toString returns null.
      retValue = obj.getClass().getSimpleName() + " object";
    }
    return retValue;
  }
  //----------------------------------------------------------

  public static String formatDarException(DarException e)
  {
    String retValue = "";
    if (e == null)
    {
      retValue = "<<null exception>>";
    }
    else
    {
      StringBuilder sb = new StringBuilder();
      String userDescription = e.getUserDescription();
      if (!Util.isEmpty(userDescription))
      {
        sb.append(userDescription);
      }
      String techDescription = e.getTechnicalDescription();
      if (!Util.isEmpty(techDescription))
      {
        sb.append(" [Technical Description: " + techDescription + "]");
      }

      String className = Util.trimToEmpty(e.getExceptionSourceClassName());
      String methodName = Util.trimToEmpty(e.getExceptionSourceMethodName());

      // The source part is always appended, even when both the class and method names are empty.
      sb.append("{" + className + "." + methodName + "}");

      if (e.getCause() != null)
      {
        // Only the cause's message is included, not its stack trace or nested causes.
        sb.append("[Cause: " + e.getCause().getMessage() + "]");
      }
      retValue = sb.toString();
    }
    return retValue;
  }
  //----------------------------------------------------------

}
