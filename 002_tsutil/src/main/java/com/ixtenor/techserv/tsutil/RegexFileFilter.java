package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Filters based on a regular expression.
 *
 * This filter can be cascaded with another FileFilter.
 */

public class RegexFileFilter implements FileFilter {
    /**
     * While null, accept() lets every name through the regex step.
     */
    private Pattern regex;
    private FileFilter fileFilter;

    /**
     * Default Constructor
     */

    public RegexFileFilter() {

    }

    /**
     * Constructor
     *
     * @param regex  A regular expression.
     */

    public RegexFileFilter( String regex ) throws RuleError
    {
        setPattern( regex );
    }

    /**
     * Constructor
     *
     * @param fileFilter  A file filter. This can be null.
     */

    public RegexFileFilter( FileFilter fileFilter ) {
        this.fileFilter = fileFilter;
    }

    /**
     * Constructor
     *
     * @param fileFilter  A file filter. This can be null.
     * @param regex  A regular expression.
     */

    public RegexFileFilter( FileFilter fileFilter, String regex ) throws RuleError
    {
        this.fileFilter = fileFilter;
        setPattern( regex );
    }

    /**
     * Tests whether the specified abstract pathname should be included in a pathname list.
     *
     * @param pathname The abstract pathname to be tested.
     *
     * @return true if and only if pathname should be included
     */

    public boolean accept( File pathname ) {
        boolean retValue = true;

        if (Log.libTraceMax())
            Log.beginLibTrace( "Path: " + pathname );

        try {
            // Only the last name element is tested, and the whole name must match, ignoring case.
            // For example, ".*\.txt" accepts "A.TXT" in any folder.
            if (regex != null)
                retValue = regex.matcher( pathname.getName() ).matches();
        }
        finally {
            if (Log.libTraceMax())
                Log.endLibTrace( Boolean.valueOf( retValue ) );
        }

        // The cascaded filter is consulted only when the regex accepts the name. It runs outside
        // the trace block.
        if (retValue && fileFilter != null)
            retValue = fileFilter.accept( pathname );

        return retValue;
    }

    /**
     * Get a string representation of the object.
     *
     * @return The pattern string.
     */
    @Override
    public String toString() {
        // Returns null when no pattern has been set.
        return getPattern();
    }


    /**
     * Sets the filter pattern.
     *
     * @param pattern Filter pattern.
     */
    public void setPattern( String pattern ) throws RuleError
    {
        Log.beginLibTrace( pattern );
        try {
            Util.check( pattern, "Pattern string may not be null or empty");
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

}
