/*
 * Maps each field type to a display label and resolves a label back to its constant, ignoring
 * case; create scans the constants in order and returns the first match, or null for an empty or
 * unknown code.
 */
package com.ixtenor.techserv.tsutil;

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
	
	UserFieldType(final String code) {
		this.typeCode = code;
	}
	
	@Override
	public String toString() {
		return typeCode;
	}
	
	/**
	 * This overloads equals with a String parameter rather than overriding Object.equals; null
	 * gives false, and "logical" matches LOGICAL.
	 */
	public boolean equals(final String code) {
		if ( code != null && typeCode.equalsIgnoreCase(code) ) {
			return true;
		}
		
		return false;
	}
	
	public static UserFieldType create(final String code) {
		UserFieldType retValue = null;
	
		Log.beginLibTrace(code);
		
		try {
			if ( !Util.isEmpty(code) ) {
			
				for ( UserFieldType type : UserFieldType.values() ) {
					if ( type.equals(code) ) {
						retValue = type;
						break;
					}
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
