/*
 * Identifies a section of a file by a name plus an optional qualifier, and builds and matches the
 * header line that marks that section. Each setter stores the raw text and also a normalized copy
 * with whitespace removed and letters lowercased. Identity is based only on the normalized copies:
 * equals, hashCode and compareTo all use them. A composite string is split at the first separator.
 * The header regex is built from the prefix and suffix and cached until either one changes.
 */
package com.ixtenor.techserv.tsutil;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Section header parsing and retrieval From a File.
 * 
 * 
 */
public class FileSectionIdentifier implements Serializable, Comparable<FileSectionIdentifier> {
    private static final long serialVersionUID = -3047188786811304050L;

    /**
     * These delimiters feed both getHeaderRegex and getFormatted, so changing one changes how
     * headers are both matched and written.
     */
    protected String sectionHeaderPrefix = "[", sectionHeaderSuffix = "]";

    /**
     * Cached regex and pattern, null until first use; the prefix and suffix setters reset both so
     * they are rebuilt.
     */
    protected String headerRegex;
    protected Pattern headerPattern;

    protected String compositeSeparator = ":";

    protected String sectionName;
    protected String sectionQualifier;

    /**
     * Kept in step with sectionName and sectionQualifier by their setters; equals and hashCode
     * read only these two fields.
     */
    protected String normalizedName;
    protected String normalizedQualifier;

    public FileSectionIdentifier() {
        setSectionName("");
        setSectionQualifier("");
    }

    public FileSectionIdentifier(String sectionName, String sectionQualifier) {
        setSectionName(sectionName);
        setSectionQualifier(sectionQualifier);
    }

    /**
     * Parsing here uses the default ":" separator, because field initializers run before this
     * body.
     */
    public FileSectionIdentifier(String compositeName) {
        setCompositeName(compositeName);
    }

    public Matcher matcher(String text) {
        return getHeaderPattern().matcher(text);
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(final String sectionName) {
        this.sectionName = sectionName;
        normalizedName = normalizeName(sectionName);
    }

    public String getSectionQualifier() {
        return sectionQualifier;
    }

    public void setSectionQualifier(final String sectionQualifier) {
        this.sectionQualifier = sectionQualifier;
        normalizedQualifier = normalizeName(sectionQualifier);
    }

    public String getCompositeSeparator() {
        return compositeSeparator;
    }

    public String getCompositeName() {
        return getCompositeName(true);
    }

    /**
     * Drops the separator when the qualifier is empty; e.g. name "My Sec", qualifier "A 1" gives
     * "mysec:a1" normalized, or "My Sec:A 1" raw.
     */
    public String getCompositeName(boolean normalize) {
        final String name = normalize ? getNormalizedName() : getSectionName();
        final String id = normalize ? getNormalizedQualifier() : getSectionQualifier();

        String retValue;

        if (Util.isEmpty(id)) {
            retValue = name;
        } else {
            retValue = name + getCompositeSeparator() + id;
        }

        return retValue;
    }

    /**
     * Used for display purposes. Returns the full composite name, but with original case preserved and original whitespace retained.
     * 
     * @return Returns name, if qualifier empty, or a string of the form: [name][sep][qualifier]
     */
    public String getDisplayName() {
        return getCompositeName(false);
    }

    public void setCompositeName(final String compositeName) {
        final String[] parts = parseCompositeName(compositeName);

        setSectionName(parts[0]);
        setSectionQualifier(parts[1]);
    }

    /**
     * Always returns a two-element array; empty input yields {"", ""}.
     */
    public String[] parseCompositeName(final String compositeIdentifier) {
        final String[] retValue = new String[] { "", "" };

        Log.beginLibTrace(compositeIdentifier);

        try {
            if (!Util.isEmpty(compositeIdentifier)) {
                // Pattern.quote makes a separator such as "." or "|" match literally, and the
                // limit of 2 keeps later separators in the qualifier: "a:b:c" gives {"a", "b:c"}.
                final String[] tmp = compositeIdentifier.split(Pattern.quote(getCompositeSeparator()), 2);

                // Each part is trimmed, so " Net : eth0 " gives {"Net", "eth0"}.
                retValue[0] = tmp.length > 0 ? tmp[0].trim() : "";
                retValue[1] = tmp.length > 1 ? tmp[1].trim() : "";
            }
        } finally {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }

    /**
     * Existing name and qualifier are not re-split; only later composite building and parsing use
     * the new separator.
     */
    public void setCompositeSeparator(String compositeSeparator) {
        this.compositeSeparator = compositeSeparator;
    }

    public String toString() {
        return getDisplayName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((normalizedQualifier == null) ? 0 : normalizedQualifier.hashCode());
        result = prime * result + ((normalizedName == null) ? 0 : normalizedName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FileSectionIdentifier other = (FileSectionIdentifier) obj;
        if (normalizedQualifier == null) {
            if (other.normalizedQualifier != null) {
                return false;
            }
        } else if (!normalizedQualifier.equals(other.normalizedQualifier)) {
            return false;
        }
        if (normalizedName == null) {
            if (other.normalizedName != null) {
                return false;
            }
        } else if (!normalizedName.equals(other.normalizedName)) {
            return false;
        }
        return true;
    }

    /**
     * Input that Util.isEmpty treats as empty is returned unchanged, without being lowercased.
     */
    public static String normalizeName(final String name) {
        if (Util.isEmpty(name)) {
            return name;
        }

        // Removes every whitespace character, not only the ends, so " Foo  Bar " becomes "foobar".
        return name.replaceAll("\\s", "").toLowerCase();
    }

    public String getSectionHeaderPrefix() {
        return sectionHeaderPrefix;
    }

    /**
     * NOTE: This clears the header regex, and header pattern, so that the next time matching is performed on the header, the regex and pattern will be regenerated with the updated prefix/suffix.
     * 
     * @param sectionHeaderPrefix
     */
    public void setSectionHeaderPrefix(String sectionHeaderPrefix) {
        this.sectionHeaderPrefix = sectionHeaderPrefix;

        headerRegex = null;
        headerPattern = null;
    }

    public String getSectionHeaderSuffix() {
        return sectionHeaderSuffix;
    }

    /**
     * NOTE: This clears the header regex, and header pattern, so that the next time matching is performed on the header, the regex and pattern will be regenerated with the updated prefix/suffix.
     * 
     * @param sectionHeaderSuffix
     */
    public void setSectionHeaderSuffix(String sectionHeaderSuffix) {
        this.sectionHeaderSuffix = sectionHeaderSuffix;

        headerRegex = null;
        headerPattern = null;
    }

    public String getHeaderRegex() {
        // The capture group is greedy, so with the default delimiters the line "[a]b]" captures
        // "a]b".
        if (headerRegex == null) {
            /*
             * Match a whole line: optional whitespace, the header prefix, at least one character captured as the section
             * identifier, the header suffix, then optional whitespace.
             */
            headerRegex = "^\\s*" + Pattern.quote(getSectionHeaderPrefix()) + "(.+)" + Pattern.quote(getSectionHeaderSuffix()) + "\\s*$";
        }

        return headerRegex;
    }

    public Pattern getHeaderPattern() {
        if (headerPattern == null) {
            // MULTILINE lets ^ and $ anchor at each line, so a matcher can find headers anywhere
            // inside a whole file's text.
            headerPattern = Pattern.compile(getHeaderRegex(), Pattern.MULTILINE);
        }

        return headerPattern;
    }

    /**
     * Writes the raw display name, not the normalized one, so the header keeps the original case
     * and spacing.
     */
    public String getFormatted() {
        return getSectionHeaderPrefix() + getDisplayName() + getSectionHeaderSuffix();
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public String getNormalizedQualifier() {
        return normalizedQualifier;
    }

    @Override
    public int compareTo(final FileSectionIdentifier other) {
        // Compares the normalized composite strings, so "My Sec:A" and "mysec:a" sort as equal.
        final String s1 = getCompositeName().trim().toLowerCase(), s2 = other.getCompositeName().trim().toLowerCase();

        return s1.compareTo(s2);
    }
}
