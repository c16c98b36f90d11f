package com.ixtenor.techserv.tsutil;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.FieldDictionary;
import com.thoughtworks.xstream.converters.reflection.FieldKeySorter;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.mapper.Mapper;

public class XStreamUtil extends XStream
{

	public XStreamUtil(HierarchicalStreamDriver hierarchicalStreamDriver) 
	{
		super(hierarchicalStreamDriver);
	}//end constructor(hierarchicalStreamDriver)
	
	public XStreamUtil(ClassLoader classLoader) 
	{
		super(null, null, classLoader);
	}//end constructor(classLoader)
	
	public XStreamUtil(HierarchicalStreamDriver hierarchicalStreamDriver, ClassLoader classLoader) 
	{
		super(null, hierarchicalStreamDriver, classLoader);
	}//end constructor(hierarchicalStreamDriver, classLoader)

	public XStreamUtil(FieldKeySorter sorter, HierarchicalStreamDriver hierarchicalStreamDriver) 
	{
		super(new PureJavaReflectionProvider(new FieldDictionary(sorter)), hierarchicalStreamDriver);
	}//end constructor(sorter, hierarchicalStreamDriver

	public XStreamUtil(FieldKeySorter sorter, HierarchicalStreamDriver hierarchicalStreamDriver, ClassLoader classLoader) 
	{
		super(new PureJavaReflectionProvider(new FieldDictionary(sorter)), hierarchicalStreamDriver, classLoader);
	}//end constructor(sorter, hierarchicalStreamDriver, classLoader

	public void registerClass(Class<?> dataClass, String alias) throws RuleError
	{
		registerClass(this, dataClass, alias);
	}//end registerClass(dataClass, alias)

	public static void registerClass(XStream xs,Class<?> dataClass, String alias) throws RuleError
	{
		Util.check(xs, "XStream object");
		Util.check(dataClass, "Data class");
		if (!Util.isEmpty(alias))
			xs.alias(alias, dataClass);

		String name = dataClass.getSimpleName();
		// omit bsh static fields that end up inside objects, and missing static field error during XML processing. 
		xs.omitField(dataClass, "_bshStatic"+name);
		xs.omitField(dataClass, "_bshThis"+name);
	}

	
	public void registerClass(Class<?> dataClass) throws RuleError
	{
		registerClass(this, dataClass);
	}//end registerClass(dataClass)
	
	public static void registerClass(XStream xs,Class<?> dataClass) throws RuleError
	{
		registerClass(xs, dataClass, null);
	}//end registerClass(dataClass)

	public void registerClasses(Class<?>[] classList) throws RuleError
	{
		registerClasses(this, classList);
	}//end registerClasses(classList)

	public static void registerClasses(XStream xs, Class<?>[] classList) throws RuleError
	{
		Util.check(xs, "XStream object");
		if(classList != null)
		{
			for(Class<?> dataClass : classList)
			{
				registerClass(xs, dataClass);
			}//end foreach class to register
		}//end if we have classes to register	
	}//end registerClasses(classList)


	public String getElementTag(Class type)
	{
		Mapper mapper = getMapper();
		return mapper.serializedClass(type);
	}//end getElementTag(Class)


}//end class XStreamUtil
