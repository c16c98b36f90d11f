package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * FilenameFilter implementation that applies a case-insensitive 
 * regex match to filenames passed as arguments to the accept method.
 */
public class RegexFilenameFilter implements FilenameFilter {
	
	/**
	 * Stays null until setPattern succeeds. Until then, every file is accepted.
	 */
	private Pattern regex;

    /**
     * Initializes a blank instance.
     */
    public RegexFilenameFilter() {}

    /**
     * Initializes an instance for a specified pattern.
     * @param pattern regex pattern to use for matching
     */
    public RegexFilenameFilter(String pattern) throws RuleError { 
    	super();
    	setPattern(pattern);
    }

    /**
     * Tests if a specified file should be included in a file list.
     * @param dir the directory containing the file
     * @param filename name of the file in the directory
     * @return  true if and only if the specified file matches set regex
     */
    public boolean accept(File dir, String filename) { 
   		boolean retValue = true;
		if (Log.libTraceMax()) Log.beginLibTrace("Dir: " + dir + ", File: " + filename);
    	try { 
    		// The directory is ignored. The whole file name must match, case-insensitively:
    		// ".*\\.txt" accepts "A.TXT" but not "a.txt.bak".
    		if (regex != null)
    			retValue = regex.matcher(filename).matches();
    	} finally {
    		if (Log.libTraceMax()) Log.endLibTrace(retValue);
    	}
    	return retValue; 
    }         

    /**
     * Sets a pattern for filename matching.
     * @param pattern Regex pattern for match
     * @throws RuleError if pattern is invalid
     */
    protected void setPattern(String pattern) throws RuleError {
		// Each call replaces the earlier pattern. An invalid pattern leaves the previous one in
		// place, because compilation fails before the assignment.
		Log.beginLibTrace(pattern);
		try {
			Util.check(pattern, "Pattern string may not be null or empty");
			regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		} finally {
			Log.endLibTrace();
		}
    }

    /**
     * Gets pattern for this filter.
     * @return pattern as a string
     */
    public String getPattern() {
    	// Null when no pattern is set, so toString can also return null.
    	return (regex == null) ? null : regex.pattern();
    }
    
    /**
     * Returns pattern
     * @return string of regular expression
     */
	@Override
	public String toString() {
		return getPattern();
	}
	
}
