/*
 * An XStreamUtil whose constructors forward their arguments unchanged and whose mapper chain gets
 * one extra wrapper. XStreamImportFile picks it over XStreamUtil when its ignore flag is set; the
 * wrapper answers false for any member said to be defined in Object and defers every other
 * question to the wrapped mapper.
 */
package com.ixtenor.techserv.tsutil.xstream;

import com.thoughtworks.xstream.converters.reflection.FieldKeySorter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

/**
 * Make the unmarshalling ignore unknown elements encountered within XML data providing 
 * version flexibility in marshalling/unmarshalling classes.
 *
 * Used by XStreamImportFile when its ignore unknown elements flag is set.
 *
 */
public class XStreamIgnoringUtil extends XStreamUtil {

	public XStreamIgnoringUtil(ClassLoader classLoader) {
	    super(classLoader);
    }

	public XStreamIgnoringUtil(FieldKeySorter sorter, HierarchicalStreamDriver driver, ClassLoader classLoader) {
	    super(sorter, driver, classLoader);
    }

	public XStreamIgnoringUtil(FieldKeySorter sorter, HierarchicalStreamDriver driver) {
	    super(sorter, driver);
    }

	public XStreamIgnoringUtil(HierarchicalStreamDriver driver, ClassLoader classLoader) {
	    super(driver, classLoader);
    }

	public XStreamIgnoringUtil(HierarchicalStreamDriver driver) {
	    super(driver);
    }

	public XStreamIgnoringUtil(ReflectionProvider reflectionProvider, HierarchicalStreamDriver driver, ClassLoader classLoader) {
	    super(reflectionProvider, driver, classLoader);
    }

	/**
	 * XStream asks about an element it cannot match to a field with Object as the declaring class,
	 * so refusing that case makes such an element skipped rather than an error.
	 */
	static class IgnoreUnknownElementsWrapper extends MapperWrapper {

		public IgnoreUnknownElementsWrapper(Mapper wrapped) {
	        super(wrapped);
        }

		/*
		 * 
		 * @see com.thoughtworks.xstream.mapper.MapperWrapper#shouldSerializeMember(java.lang.Class, java.lang.String)
		 */
		@Override
		public boolean shouldSerializeMember(Class definedIn, String fieldName) {
			if (definedIn == Object.class) {
				return false;
			}
			return super.shouldSerializeMember(definedIn, fieldName);
		}
	}

	/*
	 * 
	 * @see com.ixtenor.techserv.tsutil.xstream.XStreamUtil#wrapMapper(com.thoughtworks.xstream.mapper.MapperWrapper)
	 */

	protected MapperWrapper wrapMapper(MapperWrapper next) {
		// Puts the ignoring wrapper in front of the given chain, so it answers first.
		return new IgnoreUnknownElementsWrapper(next);
	}
}
