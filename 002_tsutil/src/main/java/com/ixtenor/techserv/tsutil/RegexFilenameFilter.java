package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Filters based on the basename of a file.
 *
 * This filter does not support cascading.
 */

public class RegexFilenameFilter implements FilenameFilter {
    /**
     * While null, every name is accepted.
     */
    private Pattern regex;

    /**
     * Default Constructor
     */

    public RegexFilenameFilter()
    {
    }

    /**
     * Constructor
     *
     * @param pattern  A regular expression.
     */

    public RegexFilenameFilter( String pattern ) throws RuleError
    {
        setPattern( pattern );
    }

    /**
     * Tests whether a file should be included in a file list.
     *
     * @param dir  The directory containing the file.
     * @param name The name of the file.
     *
     * @return true  If the file should be included.
     * @return false If the file should not included.
     */
    @Override
    public boolean accept(File dir, String name) {
        boolean retValue = true;

        if (Log.libTraceMax())
            Log.beginLibTrace( "Dir: " + dir + ", File: " + name );

        try {
            // The directory is not consulted. The whole name must match, ignoring case.
            if (regex != null)
                retValue = regex.matcher( name ).matches();
        }
        finally {
            if (Log.libTraceMax())
                Log.endLibTrace( Boolean.valueOf( retValue ) );
        }

        return retValue;
    }

    /**
     * Sets the filter pattern.
     *
     * @param pattern Filter pattern.
     */
    protected void setPattern( String pattern ) throws RuleError
    {
        Log.beginLibTrace( pattern );
        try {
            Util.check( pattern, "Pattern string may not be null or empty" );
            // Case-insensitive. An invalid expression throws PatternSyntaxException.
            regex = Pattern.compile( pattern, Pattern.CASE_INSENSITIVE );
        }
        finally {
            Log.endLibTrace();
        }
    }

    /**
     * Gets the filter pattern.
     */
    public String getPattern() {
        return regex == null ? null : regex.pattern();
    }

    @Override
    public String toString() {
        // Returns null when no pattern has been set.
        return getPattern();
    }
}
