package com.ixtenor.techserv.tsutil;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names a properties section by name and optional id, written as "[name:id]" in headers.
 */
public class PropertiesSectionIdentifier implements Serializable {

	private static final long serialVersionUID = -3047188786811304050L;

	public static final String sectionHeaderPrefix = "[";
	public static final String sectionHeaderSuffix = "]";

	/*
	 * Matched against entire line, so need to check content on first group using 
	 * strict equality.
	 */
	public static final String headerRegex = "^\\s*\\[([^]]+)\\].*$";
	/**
	 * Group 1 is the bracketed text, untrimmed. Leading whitespace is allowed and anything after
	 * the closing bracket is ignored, so "  [Db: Main] x" yields "Db: Main". MULTILINE lets ^ and
	 * $ match at each line of a multi-line text.
	 */
	public static Pattern headerPattern = Pattern.compile(headerRegex, Pattern.MULTILINE);
	
	public static Matcher matcher(String text) {
		return headerPattern.matcher(text);
	}
	
	/**
	 * Uses the normalized composite name: ("My Db", "Main") gives "[mydb:main]".
	 */
	public static String sectionHeader(String name, String id) {
		String compositeName = new PropertiesSectionIdentifier(name, id).getCompositeName();
		return sectionHeaderPrefix+compositeName+sectionHeaderSuffix;
	}

	/**
	 * Static, so changing it affects parsing and formatting for every instance.
	 */
	protected static String compositeSeparator = ":";
	protected String sectionName;
	protected String sectionId;
	
	public PropertiesSectionIdentifier(String sectionName, String sectionId) {
		this.sectionName = sectionName;
		this.sectionId = sectionId;
	}
	
	public PropertiesSectionIdentifier(String compositeName) {
		setCompositeName(compositeName);
	}
	
	public String getSectionName() {
		return sectionName;
	}
	
	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}
	
	public String getSectionId() {
		return sectionId;
	}
	
	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}
	
	public static String getCompositeSeparator() {
		return compositeSeparator;
	}
	
	public String getCompositeName() {
		return getCompositeName(true);
	}
	
	/**
	 * With normalize, "My Db" and "Main" give "mydb:main"; without it, "My Db:Main". The separator
	 * is omitted when the id is empty.
	 */
	public String getCompositeName(boolean normalize) {
		String retValue;
		String name = normalize ? normalizeName(sectionName) : sectionName;
		String id = normalize ? normalizeName(sectionId) : sectionId;
		if (Util.isEmpty(id)) {
			retValue = name;
		}
		else {
			retValue = name+compositeSeparator+id;
		}
		return retValue;
	}
	
	/**
	 * Keeps the original spelling and adds a space after the separator, as in "[My Db: Main]", so
	 * toString differs from sectionHeader.
	 */
	public String getDisplayName() {
		String compositeName;
		if (Util.isEmpty(sectionId)) {
			compositeName = sectionName;
		}
		else {
			compositeName = sectionName+compositeSeparator+" "+sectionId;
		}
		return sectionHeaderPrefix+compositeName+sectionHeaderSuffix;
	}
	
	public void setCompositeName(String compositeName) {
		String[] parts = parseCompositeName(compositeName);
		setSectionName(parts[0]);
		setSectionId(parts[1]);
	}
	
	/**
	 * Always returns two trimmed elements, and the id is "" when there is no separator. Example:
	 * "db: a:b" gives "db" and "a:b".
	 */
	public static String[] parseCompositeName(String compositeName) {
		String[] retValue = new String[] { "", "" };
		Log.beginLibTrace(compositeName);
		/*
		 * The expectation is that the primary key is the name, with an optional 
		 * secondary key as the ID, separated by the composite separator. Thus, we 
		 * split the name on the first separator.
		 */
		try {
			if (!Util.isEmpty(compositeName)) {
				/*
				 * Note that using split this way means if the specified name contains 
				 * the separator, it would only split the first occurrence. The rest 
				 * would appear in the second element of the array, which would include
				 * all subsequent content, including literal separators.
				 */
				String[] tmp = compositeName.split(Pattern.quote(compositeSeparator), 2);
				retValue[0] = tmp.length > 0 ? tmp[0].trim() : "";
				retValue[1] = tmp.length > 1 ? tmp[1].trim() : "";
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	public static void setCompositeSeparator(String compositeSeparator) {
		PropertiesSectionIdentifier.compositeSeparator = compositeSeparator;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
	
	/**
	 * Compares trimmed values case-sensitively without normalizing, so "Db" and "db" differ even
	 * though their composite names match.
	 */
	@Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof PropertiesSectionIdentifier))
            return false;
        PropertiesSectionIdentifier other = (PropertiesSectionIdentifier)obj;
        if (!Util.trimToEmpty(this.sectionName).equals(Util.trimToEmpty(other.sectionName)))
            return false;
        if (!Util.trimToEmpty(this.sectionId).equals(Util.trimToEmpty(other.sectionId)))
            return false;
        return true;
    }

	@Override
	public int hashCode() {
		return 31 * Util.trimToEmpty(sectionName).hashCode() + Util.trimToEmpty(sectionId).hashCode();
	}
    
    /**
     * Removes all whitespace, not just the ends: " My Db " becomes "mydb".
     */
    public static String normalizeName(String name) {
		String retValue = name;
		if (!Util.isEmpty(name)) {
			retValue = name.replaceAll("\\s", "").toLowerCase();
		}
		return retValue;
	}
    
}
