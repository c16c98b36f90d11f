package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * FileFilter that matches the file name (not the full path) case-insensitively against a regex. It
 * can be chained with a second filter that is consulted only after the regex accepts.
 */
public class RegexFileFilter implements FileFilter {
	
	private Pattern regex;
	private FileFilter fileFilter;

    /**
     * With no pattern and no delegate filter, every file is accepted.
     */
    public RegexFileFilter() { }

    public RegexFileFilter(String regex) throws RuleError { 
    	super();
    	setPattern(regex);
    }

    public RegexFileFilter(FileFilter fileFilter) { 
    	super();
    	this.fileFilter = fileFilter;
    }

    public RegexFileFilter(FileFilter fileFilter, String regex) throws RuleError { 
    	super();
    	this.fileFilter = fileFilter;
    	setPattern(regex);
    }

    /**
     * Tests whether or not the specified abstract pathname
     * should be included in a pathname list.
     *
     * @param   pathname  The abstract pathname to be tested
     * @return  <code>true</code> if and only if <code>pathname</code>
     *          should be included
     */
    public boolean accept(File pathname) { 
   		boolean retValue = true;
		if (Log.libTraceMax()) Log.beginLibTrace("Path: " + pathname);
    	try { 
    		// The whole name must match. For example, "report.*\\.csv" accepts "Report_1.CSV" but
    		// not "Report_1.csv.bak".
    		if (regex != null)
    			retValue = regex.matcher(pathname.getName()).matches();
    	} finally {
    		if (Log.libTraceMax()) Log.endLibTrace(retValue);
    	}
    	// The delegate runs only when the regex accepted, and outside the trace. The trace
    	// therefore records only the regex result.
    	if (retValue && (fileFilter != null))
    		retValue = fileFilter.accept(pathname);
    	return retValue; 
    }         

    /**
     * Sets a pattern for filename matching.
     * @param pattern Regex pattern for match
     * @throws RuleError if pattern is invalid
     */
    public void setPattern(String pattern) throws RuleError {
		Log.beginLibTrace(pattern);
		try {
			Util.check(pattern, "Pattern string may not be null or empty");
			// Each call replaces any earlier pattern.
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
