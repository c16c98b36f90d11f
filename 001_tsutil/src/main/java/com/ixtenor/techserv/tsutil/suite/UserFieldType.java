/*
 * Lists the user field data types, ties each to the code stored as a profile's data type, and maps
 * such codes back to constants.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

public enum UserFieldType {
	MATTER("Select - Matter"),
	ENTITY("Select - Entity"),
	PERSON("Select - Person"),
	MULTISELECT("Multi-Select"),
	DATETIME("Date/Time"),
	HYPERLINK("Hyperlink"),
	LOGICAL("Logical"),
	LOOKUP("Lookup"),
	NUMBER("Number"),
	STRING("String"),
	COMMENT("Comment");
	
	private String typeCode;
	
	private UserFieldType(String code) {
		this.typeCode = code;
	}

	@Override
	public String toString() {
		return typeCode;
	}
	/**
	 * Overloads equals with a String parameter rather than overriding Object.equals; compares
	 * against the code ignoring case and returns false for null.
	 */
	public boolean equals(String code) {
		if (code!= null && this.typeCode.equalsIgnoreCase(code)) {
			return true;
		} else {
			return false;
		}
		
    }
    /**
     * Returns the first constant whose code matches ignoring case, so "date/time" gives DATETIME;
     * an empty or unmatched code gives null.
     */
    public static UserFieldType create(String code) {
    	UserFieldType retValue = null;
    	Log.beginLibTrace(code);
    	try {
	    	if (!Util.isEmpty(code)) {
		        for (UserFieldType userFieldType : UserFieldType.values()) {
		            if (userFieldType.equals(code)) {
		                retValue = userFieldType;
		                break;
		            }
		        }
		        if (retValue == null) {
		        	Log.debug("No match found");
		        }
	        } else {
	        	Log.debug("Code is null or empty");
	        }
    	} finally {
    		Log.endLibTrace(retValue);
    	}
        return retValue;
    }
}
