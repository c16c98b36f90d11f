package com.ixtenor.techserv.tsutil.xstream;

import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.FieldDictionary;
import com.thoughtworks.xstream.converters.reflection.FieldKeySorter;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.XppDriver;

/**
 * XStream subclass whose instance registerClass methods run the static helpers on this object.
 */
public class XStreamUtil extends XStream {
    public XStreamUtil(HierarchicalStreamDriver hierarchicalStreamDriver) {
        super(hierarchicalStreamDriver);
    }

    public XStreamUtil(ClassLoader classLoader) {
        super(null, new XppDriver(), classLoader);
    }

    public XStreamUtil(HierarchicalStreamDriver hierarchicalStreamDriver, ClassLoader classLoader) {
        super(null, hierarchicalStreamDriver, classLoader);
    }

    public XStreamUtil(ReflectionProvider reflectionProvider, HierarchicalStreamDriver hierarchicalStreamDriver, ClassLoader classLoader) {
        super(reflectionProvider, hierarchicalStreamDriver, classLoader);
    }

    public XStreamUtil(FieldKeySorter fieldKeySorter, HierarchicalStreamDriver hierarchicalStreamDriver) {
        // The sorter decides the order in which each class's fields are written. This form keeps
        // XStream's default class loader.
        super(new PureJavaReflectionProvider(new FieldDictionary(fieldKeySorter)), hierarchicalStreamDriver);
    }

    public XStreamUtil(FieldKeySorter fieldKeySorter, HierarchicalStreamDriver hierarchicalStreamDriver, ClassLoader classLoader) {
        super(new PureJavaReflectionProvider(new FieldDictionary(fieldKeySorter)), hierarchicalStreamDriver, classLoader);
    }

    public void registerClass(Class<?> cls, String label) throws RuleError {
        registerClass(this, cls, label);
    }

    /**
     * Registers a data class with an XStream object.
     *
     * @param xstream XStream object
     * @param cls     Class to register for usage
     * @param label   Alias for the class, ignored if empty
     * @throws RuleError Thrown on error
     */
    public static void registerClass(XStream xstream, Class<?> cls, String label) throws RuleError {
        Util.check(xstream, "XStream object");
        Util.check(cls, "Data class");

        // A null or empty label adds no alias, and the class keeps its default serialized name.
        if (!Util.isEmpty(label)) {
            xstream.alias(label, cls);
        }

        // XStream 1.4.18+ reads only the types it is allowed to; a registered class is one of them
        xstream.allowTypes(new Class[] {cls});
        // This runs after the explicit alias, so an alias annotation on cls is applied second.
        xstream.processAnnotations(cls);
        // XStream 1.4.18 and later read only the types that were allowed.
        xstream.allowTypes(new Class[] { cls });
        String baseName = cls.getSimpleName();
        xstream.omitField(cls, "_bshStatic" + baseName); // Keep the _bshStaticXXXXX field out of serialization
        xstream.omitField(cls, "_bshThis" + baseName);   // Keep the _bshThisXXXXX field out of serialization
    }

    public void registerClass(Class<?> cls) throws RuleError {
        registerClass(this, cls);
    }

    /**
     * Registers a data class with an XStream object, without an alias.
     *
     * @param xstream XStream object
     * @param cls     Class to register for usage
     * @throws RuleError Thrown on error
     */
    public static void registerClass(XStream xstream, Class<?> cls) throws RuleError {
        registerClass(xstream, cls, null);
    }

    public void registerClasses(Class<?>[] list) throws RuleError {
        registerClasses(this, list);
    }

    /**
     * Register a list of class to use as data classes for an xstream object
     *
     * @param xstream XStream object
     * @param list    List of classes
     * @throws RuleError Thrown on error
     */
    public static void registerClasses(XStream xstream, Class<?>[] list) throws RuleError {
        Util.check(xstream, "XStream object");
        // A null list registers nothing. Entries are registered in order, so if one throws, the
        // loop stops and the classes before it stay registered.
        if (list != null) {
            for (Class<?> cls : list) {
                registerClass(xstream, cls);
            }
        }
    }

    /**
     * Get the xml tag that will be used by XStream
     *
     * @param type Class to look up
     * @return Serialized name of the class
     */
    public String getElementTag(Class type) {
        // The result includes aliases added through registerClass, so call this only after
        // registration.
        return getMapper().serializedClass(type);
    }

}
