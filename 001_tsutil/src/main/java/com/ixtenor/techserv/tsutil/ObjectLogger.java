/*
 * Writes debug log lines of selected field values for data objects, one logger per data class,
 * configured by an ObjectLogger.properties file in the config folder. The static entry points pick
 * a logger with getLogger: collections and arrays go to CollectionLogger, and BaseDataClass
 * subclasses go to a per-class instance from a shared case-insensitive map that is filled from the
 * properties file on first use. Each instance writes only when enabled. It turns its raw field
 * list into fieldsToLog the first time it formats an object, and only then does it learn the
 * logged class.
 */
package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.common.RulesEngine;
import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.util.DataClassParser;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ObjectLogger {
  /**
   * Suffixes of keys of the form "ClassName.Option", while logCollectionsProperty is matched as a
   * whole key.
   */
  public static final String enableLoggerProperty = "EnableLogger";
  public static final String fieldsToLogProperty = "FieldsToLog";
  public static final String logCollectionsProperty = "LogCollections";

  /**
   * Keyed by the lowercase simple class name, with case-insensitive lookup, and shared by every
   * caller.
   */
  protected static Map<String, ObjectLogger> loggerMap;
  /**
   * Last-modified time of the properties file when it was last loaded; it stays null until a load
   * happens.
   */
  protected static Long propertiesFileModificationTime;
  protected static File propertiesFile;
  protected static boolean logCollections;

  protected boolean enabled;
  protected Class<? extends BaseDataClass> dataClass;
  protected String loggedClassName;
  /**
   * Either a comma-separated list of field names or "*". Setting it resets fieldsToLog, which is
   * rebuilt from it the next time an object is formatted.
   */
  protected String rawFieldNameList;
  protected Set<String> fieldsToLog;
  protected String fieldDelimiter = "|";





  public ObjectLogger(final String loggedClassName, final String rawFieldNameList, final boolean enabled) {
    setLoggedClassName(loggedClassName);
    setRawFieldNameList(rawFieldNameList);
    setEnabled(enabled);
  }
  public ObjectLogger(final String loggedClassName) {
    // No field list and disabled by default.  The values are filled in afterwards from
    // the ObjectLogger.properties file in the application's config folder, if one is found.
    this(loggedClassName, null, false);
  }








  /**
   * Does nothing when no logger matches the object, so unconfigured classes cost only a map
   * lookup.
   */
  public static void logObject(String descriptiveTag, Object obj) {
    ObjectLogger logger = getLogger(obj);
    if (logger != null)
      logger.log(descriptiveTag, obj);
  }

  /**
   * The new item is tried first and the original item second, only to find the class. An insert
   * logs the new item, an update logs old then new, and a delete logs the old item. Exceptions are
   * logged and never propagated to the rules engine.
   */
  public static void logObject(RulesEngine ruleEngine) {
    try {
      if (ruleEngine != null) {
        Object newObject = ruleEngine.getNewItem();
        Object oldObject = ruleEngine.getOriginalItem();
        Object obj = (newObject != null ? newObject : oldObject);
        if (obj != null) {
          Class dataClass = obj.getClass();
          ObjectLogger logger = getLogger(dataClass);
          if (logger != null) {
            if (ruleEngine.isInsert()) {
              logger.log("INSERT", newObject);
            } else if (ruleEngine.isUpdate()) {
              logger.log("UPDATE(OLD)", oldObject);
              logger.log("UPDATE(NEW)", newObject);
            } else if (ruleEngine.isDelete()) {
              logger.log("DELETE", oldObject);
            }
          }
        }
      }
    } catch (Exception e) {
      Log.exception(e);
    }
  }





  /**
   * Resolves the class from an instance or a Class. For example, an object whose simple class name
   * is OrderItem is looked up under "orderitem". Returns null for classes that are neither
   * collections nor BaseDataClass subclasses.
   */
  protected static ObjectLogger getLogger(Object obj) {
    ObjectLogger retValue = null;
    Class dataClass = getClass(obj);
    if (isCollection(dataClass)) {
      retValue = CollectionLogger.getInstance();
    } else if (Util.isSubclassOf(dataClass, BaseDataClass.class)) {
      String simpleName = dataClass.getSimpleName().toLowerCase();
      retValue = getLoggerMap().get(simpleName);
    }

    return retValue;
  }

  /**
   * Arrays are detected by simple name, because an array class such as String[] has the simple
   * name "String[]".
   */
  protected static boolean isCollection(Object obj) {
    boolean retValue = false;
    Class clazz = getClass(obj);
    if (clazz != null) {
      if (Util.isSubclassOf(clazz, Collection.class)) {
        retValue = true;
      } else {
        String className = clazz.getSimpleName();
        retValue = className.endsWith("[]");
      }
    }
    return retValue;
  }

  protected static Class getClass(Object obj) {
    Class retValue = null;
    if (obj instanceof Class)
      retValue = (Class)obj;
    else if (obj != null)
      retValue = obj.getClass();
    return retValue;
  }

  public static boolean isLoggedClass(Object obj) {
    if (getLogger(obj) != null)
      return true;

    return false;
  }

  /**
   * The file is read only while loggerMap is null, and only if it is readable and newer than the
   * last load. Otherwise the empty map just created is kept.
   */
  protected static Map<String, ObjectLogger> getLoggerMap() {
    if (loggerMap == null) {
      loggerMap = new TreeMap<String, ObjectLogger>(String.CASE_INSENSITIVE_ORDER);
      if (propertiesFile == null)
        propertiesFile = new File(Paths.configFolder(), ObjectLogger.class.getSimpleName() + ".properties");

      if (Paths.isReadableFile(propertiesFile)) {
        long modTime = propertiesFile.lastModified();
        if (propertiesFileModificationTime == null || propertiesFileModificationTime < modTime) {
          loggerMap = loadPropertiesFile(propertiesFile);
          propertiesFileModificationTime = modTime;
        }
      }
    }
    return loggerMap;
  }

  /**
   * A key such as "OrderItem.FieldsToLog=id,name" creates or reuses the logger "orderitem" and
   * sets its raw list. If an exception occurs, the loggers parsed up to that point are still
   * returned.
   */
  private static Map<String, ObjectLogger> loadPropertiesFile(File propFile) {
    Map<String, ObjectLogger> retValue = new TreeMap<String, ObjectLogger>(String.CASE_INSENSITIVE_ORDER);
    try {
      PropertyMgr propMgr = new PropertyMgr();
      propMgr.mergePropertiesFile(propFile, false);
      for (Map.Entry<String, Object> p : propMgr.getProperties().entrySet()) {
        String key = p.getKey();
        // Note:  Keys are in the form of "ClassName.ObjectPropertyName", thus the
        //        call to the String.split() method below returning an array of 2 elements.
        if (key.equalsIgnoreCase(logCollectionsProperty)) {
          logCollections = propMgr.getBooleanProperty(key);
          continue;
        }
        // The limit of 2 keeps dots after the first one, so "A.B.C" gives option "B.C". That
        // option matches neither name, so nothing is set, but a disabled logger for "a" is still
        // created.
        String[] pieces = key.split("\\.", 2);
        if (pieces.length < 2)
          continue;

        String simpleName = pieces[0].toLowerCase();
        ObjectLogger logger = retValue.get(simpleName);
        if (logger == null) {
          logger = new ObjectLogger(simpleName);
          retValue.put(simpleName, logger);
        }

        String opt = pieces[1];
        if (opt.equalsIgnoreCase(enableLoggerProperty)) {
          logger.setEnabled(propMgr.getBooleanProperty(key));
        } else if (opt.equalsIgnoreCase(fieldsToLogProperty)) {
          logger.setRawFieldNameList(propMgr.getStringProperty(key));
        }
      }
    } catch (Exception e) {
      Log.exception(e);
    }

    return retValue;
  }

  /**
   * Registers under the logger's own name, replacing any entry that matches case-insensitively,
   * and returns the replaced logger or null. The map is loaded from the file first, so file-based
   * entries can be overridden.
   */
  public static ObjectLogger addLogger(ObjectLogger logger) {
    ObjectLogger retValue = null;
    if (logger != null) {
      String name = logger.getLoggedClassName();
      retValue = getLoggerMap().put(name, logger);
    }
    return retValue;
  }






  protected void log(final String descriptiveTag, final Object obj) {
    if (isEnabled())
      logFieldValues(descriptiveTag, obj);
  }

  public Class<? extends BaseDataClass> getDataClass() {
    return dataClass;
  }

  /**
   * Acts only while fieldsToLog is null and a raw list exists, so the list is parsed once per
   * setRawFieldNameList call. Any exception is logged and leaves fieldsToLog unset.
   */
  protected void setDataClass(final Class<? extends BaseDataClass> dc) {
    try {
      // The dataClass will get set in this ObjectLogger instance
      // when the first object is logged and its class is known.  This
      // is also an opportune time to parse through the rawFieldNameList.
      //
      // A list of "*" sets up the fieldsToLog set with all the
      // field names in the dataClass object.
      if (getFieldsToLog() == null && getRawFieldNameList() != null && dc != null) {
        Util.check((getDataClass() == null || dc == getDataClass()), "Attempt to change dataclass for ObjectLogger");
        dataClass = dc;
        if (getRawFieldNameList().equals("*")) {
          // A LinkedHashSet is used so that the original field name order
          // is preserved, even after duplicates from the list are removed.
          List<String> fieldList = Arrays.asList(DbBase.getFieldNames(getDataClass()));
          setFieldsToLog(new LinkedHashSet<>(fieldList));
        } else {
          setFieldsToLog(Convert.toStringSet(getRawFieldNameList(), ",", false));
        }
      }
    } catch (Exception e) {
      Log.exception(e);
    }
  }

  protected void logFieldValues(final String descriptiveTag, final Object obj) {
    // Produces for example INSERT|orderitem|id="7"|name="Bolt". Loggers built from the file carry
    // the lowercase class name.
    Log.debug(descriptiveTag + getFieldDelimiter() + getLoggedClassName() + getFieldDelimiter() + toString(obj));
  }

  protected String toString(final Object obj) {
    return toString(obj, getFieldDelimiter());
  }

  /**
   * A null object gives "Null Object" and a non-data object gives its toString(). A data object of
   * the wrong class, or one with no fields to log, gives "".
   */
  protected String toString(final Object obj, final String separator) {
    String retValue = "";
    if (obj == null) {
      retValue = "Null Object";
    } else if (obj instanceof BaseDataClass) {
      BaseDataClass suiteObject = (BaseDataClass)obj;

      Class dc = getClass(obj);
      setDataClass(dc);
      // isAssignableFrom lets subclasses of the bound class through and rejects other data
      // classes.
      if (getDataClass() != null && !getDataClass().isAssignableFrom(dc)) {
        Log.error("Object is wrong type. Expected " + getDataClass().getSimpleName());
      } else if (!Util.isEmpty(getFieldsToLog())) {
        StringBuilder sb = new StringBuilder();
        for (String field : getFieldsToLog()) {
          appendFieldValue(sb, suiteObject, field, separator);
        }
        retValue = sb.toString();
        return retValue;
      }
    } else {
      retValue = obj.toString();
    }
    return retValue;
  }

  /**
   * Formats the object whether or not the logger is enabled, and returns "" when no logger
   * matches.
   */
  public static String getLogString(final Object obj) {
    return getLogString(obj, null);
  }

  public static String getLogString(final Object obj, final String delimiter) {
    String retValue = "";
    ObjectLogger logger = getLogger(obj);
    if (logger != null) {
      retValue = logger.toString(obj, delimiter);
    }
    return retValue;
  }

  /**
   * The separator goes before every field except the first, so the builder must start empty. A
   * null separator joins fields with nothing between them.
   */
  protected void appendFieldValue(final StringBuilder sb, final Object object, final String field, final String separator) {
    String sep = separator;
    if (sep == null)
      sep = "";

    if (sb.length() > 0)
      sb.append(sep);

    if (!Util.isEmpty(field))
      sb.append(field + "=");

    String value = null;
    try {
      if (object instanceof BaseDataClass) {
        BaseDataClass suiteObject = (BaseDataClass)object;
        value = new DataClassParser(suiteObject).getFieldValue(field);
        // The parser result is used only as a null test. When it is not null, the text comes from
        // the object's getValue, so a field shows as (null) or as the quoted value, for example
        // id="7".
        if (value != null) {
          value = suiteObject.getValue(field);
        }
      } else if (object != null) {
        value = object.toString();
      }

      if (value == null)
        value = "(null)";
      else
        value = "\"" + value + "\"";
    }
    catch (Throwable e) {
      //This allows different object loggers to attempt to output a field value
      //when it may not exist in the object that's currently being logged.
      value = "<<Unrecognized " + getLoggedClassName() + " Field>>";
    }

    sb.append(value);
  }



  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public Set<String> getFieldsToLog() {
    return fieldsToLog;
  }

  public void setFieldsToLog(final Set<String> fieldsToLog) {
    this.fieldsToLog = fieldsToLog;
  }

  public String getFieldDelimiter() {
    return fieldDelimiter;
  }

  public void setFieldDelimiter(final String fieldDelimiter) {
    this.fieldDelimiter = fieldDelimiter;
  }

  public String getLoggedClassName() {
    return loggedClassName;
  }

  protected void setLoggedClassName(final String loggedClassName) {
    this.loggedClassName = loggedClassName;
  }

  public String getRawFieldNameList() {
    return rawFieldNameList;
  }

  /**
   * dataClass is kept, so the new list is parsed against the same class on the next formatted
   * object.
   */
  public void setRawFieldNameList(final String rawFieldNameList) {
    this.rawFieldNameList = rawFieldNameList;
    setFieldsToLog(null);
  }
}
