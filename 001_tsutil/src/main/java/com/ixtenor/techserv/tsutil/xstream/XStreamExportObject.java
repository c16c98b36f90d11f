package com.ixtenor.techserv.tsutil.xstream;

import com.thoughtworks.xstream.XStream;

/**
 * Object used in XML export tasks
 *
 */
public class XStreamExportObject {

    //
    // Class level attributes
    //

    protected static boolean writeEmptyElementsForNullObjects;

    /**
     * If object is null but writeEmptyElementsForNullObjects of this 
     * is true, return empty string, otherwise returns the object.
     *
     * @param obj
     * @return object if non-null, or empty string if null and
     * writeEmptyElementsForNullObjects returns true.
     */
    public Object valueOf(Object obj) {
    	return (obj == null && writeEmptyElementsForNullObjects()) ? "" : obj;
    }

    //
    // Class methods
    //

    static boolean writeEmptyElementsForNullObjects() {
	    return writeEmptyElementsForNullObjects;
    }

    static void setWriteEmptyElementsForNullObjects(XStream xstream, boolean writeEmptyElementsForNullObjects) {
	    XStreamExportObject.writeEmptyElementsForNullObjects = writeEmptyElementsForNullObjects;
        if (writeEmptyElementsForNullObjects) {
        	xstream.aliasSystemAttribute(null, "class");
        } else {
        	xstream.aliasSystemAttribute("class", "class");
        }
    }
}
