package com.ixtenor.techserv.tsutil.text;

import com.ixtenor.techserv.tsutil.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class SubstitutionToken provides support for replacing "substitition" tokens (ie: tokens in the form "@token@") in strings.  The replacement token in the
 * template must match/equal the getToken() string. Here are
 * some examples of valid substitition token strings (in a template string), in these examples the token is "Me"):
 * <ul>
 * <li><b>@Me@</b> (assuming default special character is "@")</li>
 * <li><b>&lt;~Me~&gt;</b> (assuming getPrefixDelimiter set to "&lt;~" and getSuffixDelimiter set to "~&gt;")</li>
 * </ul>
 */

public class SubstitutionToken {

	// default delimiter (do not change this unless all templates change to match)

	public static final String defaultDelimiter = "@";

	// protected members

	protected String token;				// the token without the enclosing special token characters (ie: the token's name)
	protected String formattedToken;	// token name with special token characters (see token below); see getFormattedToken
	protected String quotedToken;		// token name with special token characters suitable for use in Pattern class
	protected String prefixDelimiter;	// prefix delimiter e.g. "@" for "@token@"
	protected String suffixDelimiter;	// suffix delimiter e.g. "@" for "@token@"
	/**
	 * Negative width means truncate to abs(width); setWidth(w, true) stores that negative form.
	 */
	protected int width;				// optional width of replacement value (0:=natural width of replacement, '>0':=pad if length of replacement value < abs(width) or truncate to abs(width), <0: truncate to abs(width))
	protected char padChar = ' ';		// character used for padding when Width is specified and length of replacement value is less than the specified width;
	protected Text.Justify justify = Text.Justify.Left;	// justification for replacement text (may matter if width > replacement text lenght)
	/**
	 * Patterns built from this are case insensitive, so names such as "Date" match despite the
	 * lower-case class.
	 */
	protected String tokenNameRegex = "[a-z][\\w.]*";

	/**
	 * Constructs a new object but does not set a token name.  getSuffixDelimiter will return {@link #defaultDelimiter} and
	 * getPrefixDelimiter will return defaultDelimiter.
	 */
	public SubstitutionToken() {
		this(null);
	}

	/**
	 * Constructs a new object.  getSuffixDelimiter will return {@link #defaultDelimiter} and
	 * getPrefixDelimiter will return defaultDelimiter.
	 * @param token the token name (without delimiters); e.g. "sigma" not "@sigma@"
	 */
	public SubstitutionToken(String token) {
		setToken(token);
		// The formatted token is built lazily, so delimiters set after setToken still apply on
		// first use.
		setDelimiters(defaultDelimiter, defaultDelimiter);
	}

	/**
	 * Constructs a new object.  getSuffixDelimiter will return {@link #defaultDelimiter} and
	 * getPrefixDelimiter will return defaultDelimiter.
	 * @param token the token name (without delimiters); e.g. "sigma" not "@sigma@"
	 * @param width optional width of replacement value (0:=natural width of replacement, '>0':=pad if length of replacement value < width, <0: truncate to abs(width))
	 * @param justification the desired justification of text within field described by width
	 */
	public SubstitutionToken(String token, int width, Text.Justify justification) {
		setToken(token);
		setDelimiters(defaultDelimiter, defaultDelimiter);
		setWidth(width);
		setJustify(justification);
	}

	/**
	 * Gets a regular expression for valid token names. The default is [a-z][\w.]*, but can be overridden using {@link #setTokenNameRegex}.
	 * @return a pattern for a legal token (token name only, not including any delimiters).
	 */
	public String getTokenNameRegex() {
		return tokenNameRegex;
	}

	/**
	 * Sets a regular expression for valid token names.
	 * @param A pattern for a legal token (token name only, not including any delimiters).
	 */
	public void setTokenNameRegex(String regex) {
		this.tokenNameRegex = regex;
	}
	
	/**
	 * Gets a regular expression suitable for matching/capturing token names in substitution templates. Note that the expression "groups"
	 * the actual token name, so the name of a token can be read from group 1 of a matcher that matches
	 * the token. For example,
	 * <pre>Matcher m = getContainsTokenReferencePattern().matcher(template);
	 * if (m.matches()) {
	 *   tokenName = m.group(1);
	 *   ...
	 * }
	 * </pre>.
	 * <br>
	 */
	public String getContainsTokenReferenceRegex() {
		String prefix = Pattern.quote(getPrefixDelimiter());
		String suffix = Pattern.quote(getSuffixDelimiter());
		// With "@" delimiters this matches "@ Date @" and captures "Date" in group 1; spaces
		// inside the delimiters are allowed.
		return prefix + "\\s*(" + getTokenNameRegex() + ")\\s*" + suffix;
	}

	/**
	 * Same semantics as {@link #getTokenNameRegex()} but compiled to a case insensitive Pattern suitable for matching token names.
	 */
	public Pattern getTokenNamePattern() {
		// A new Pattern is compiled on every call.
		return Pattern.compile(tokenNameRegex, Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Same semantics as {@link #getContainsTokenReferenceRegex()} but compiled to a case insensitive Pattern suitable for matching token names.
	 */
	public Pattern getContainsTokenReferencePattern() {
		return Pattern.compile(getContainsTokenReferenceRegex(), Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Determines whether name is valid token name according to {@link #getTokenNameRegex()}
	 * @param name to test
	 * @return true if name is valid token name according to {@link #getTokenNameRegex()}, false otherwise.
	 */
	public boolean isValidTokenName(String name) {
		// The whole name must match; a null name throws NullPointerException.
		return getTokenNamePattern().matcher(name).matches();
	}
	
	/**
	 * Extracts the token name from text, if necessary [if token references are wrapped in token prefix/suffix strings]).
	 * @param text which may have token references within prefix/suffix delimiters.
	 * @return the token name extracted from text or text if prefix/suffix token wrappers are not found.
	 */
	public String getRawToken(String text) {
		String retValue = text;
		Matcher m = getContainsTokenReferencePattern().matcher(text);
		// matches() needs the whole text to be one reference, so "@Me@" yields "Me" while "x @Me@"
		// is returned unchanged.
		if (m.matches())
			retValue = m.group(1);
		return retValue;
	}

	// public methods

	/**
	 * Do substitutions for this object's token string in text (matched case insensitively).
	 * @param text the template text in which to perform token substitutions.
	 * @param value the value to be used for replacements (@Me@ replaced with value); null is treated as an empty string
	 * @return the template text with all instances of this object's token string replaced with the padded value.
	 */
	public String doSubstitutions(String text, String value) {
		String retValue = null;
		Log.beginLibTrace(new StringBuilder("Template text: ").append(text).append(", Value: ").append(value).toString());
		try {
			if (value == null)
				value = "";

			// A negative width passes its magnitude plus a truncate flag, so -3 and 3 share one
			// field size.
			value = Text.padToWidth(value, Math.abs(getWidth()), getJustify(), getPadChar(), getWidth() < 0);
			// The quoted token matches literally and only in the exact formatted form, ignoring
			// case. quoteReplacement keeps "$" and "\" in value literal.
			retValue = text.replaceAll("(?i)" + getQuotedToken(), Matcher.quoteReplacement(value));

		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String newValue) {
		// A null name becomes "", and the cached forms are cleared so they are rebuilt from the
		// new name.
		token = (newValue != null ? newValue : "");
		formattedToken = null;
		quotedToken = null;
	}

	/**
	 * Returns this object's token string (name surrounded by prefix/suffix delimiters).
	 * @return this object's token string (name surrounded by prefix/suffix delimiters).
	 */
	public String getFormattedToken() {
		if (formattedToken == null) {
			formattedToken = token;
			String prefix = getPrefixDelimiter();
			String suffix = getSuffixDelimiter();
			// A name already wrapped is kept as is, so "Me" becomes "@Me@" and "@Me@" stays
			// "@Me@".
			if (!formattedToken.startsWith(prefix) && !formattedToken.endsWith(suffix))
				formattedToken = prefix + formattedToken + suffix;
		}
		return formattedToken;
	}

	/**
	 * Returns this object's quoted token string (name surrounded by prefix/suffix delimiters and quoted for use with String.matches, et. al.).
	 * @return this object's quoted token string (name surrounded by prefix/suffix delimiters and quoted for use with String.matches, et. al.).
	 */
	public String getQuotedToken() {
		if (quotedToken == null)
			quotedToken = Pattern.quote(getFormattedToken());
		return quotedToken;
	}

	public String getPrefixDelimiter() {
		return prefixDelimiter;
	}

	public void setPrefixDelimiter(String prefixDelimiter) {
		this.prefixDelimiter = prefixDelimiter;
		formattedToken = null;
		quotedToken = null;
	}

	public String getSuffixDelimiter() {
		return suffixDelimiter;
	}

	public void setSuffixDelimiter(String suffixDelimiter) {
		this.suffixDelimiter = suffixDelimiter;
		formattedToken = null;
		quotedToken = null;
	}

	/**
	 * Sets this object's delimiters for prefix and suffix tokens.
	 * @param prefix the prefix delimiter to set
	 * @param suffix the suffix delimiter to set
	 */
	protected void setDelimiters(String prefix, String suffix) {
		setPrefixDelimiter(prefix);
		setSuffixDelimiter(suffix);
	}

	/**
	 * Optional width of replacement value, see {@link #setWidth(int)}
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Sets the width of the desired replacement value. If the width specified is larger than the replacement value, the replacement value is padded to the
	 * specified width; if the width specified is smaller than the replacement value the replacement value is truncated to fit the specified width.
	 * @param width (0:=natural width of replacement, '>0'=pad (left) or truncate to width from right, '<0'=truncate to abs(width) from right)
	 */
	public void setWidth(int width) {
		setWidth(width, false);
	}
	
	/**
	 * Sets the width of the desired replacement value. If the width specified is larger than the replacement value, the replacement value is padded to the
	 * specified width; if the width specified is smaller than the replacement value the replacement value is truncated to fit the specified width.
	 * @param width (0:=natural width of replacement, '>0'=pad (left) or truncate to width from right if allowTruncation is false, '<0'=truncate to abs(width) from right)
	 * @param allowTruncation (false:=no truncation even if replacement value is wider than specified width if width > 0; if true and replacement value is wider than specified width, replacement value is truncated to fit width).
	 */
	public void setWidth(int width, boolean allowTruncation) {
		// For example, setWidth(5, true) stores -5, the same as setWidth(-5, false).
		this.width = allowTruncation ? Math.abs(width) * -1 : width;
	}

	public char getPadChar() {
		return padChar;
	}

	public void setPadChar(char padChar) {
		this.padChar = padChar;
	}

	/**
	 * Get the justification used when padding replacement text, see {@link Text.Justify}.
	 * @return justification used when padding replacement text.
	 */
	public Text.Justify getJustify() {
		return justify;
	}

	/**
	 * Set the justification used when padding replacement text.
	 * @param justify the desired justification.
	 */
	public void setJustify(Text.Justify justify) {
		this.justify = justify;
	}


	// java.lang.Object methods and overrides

	@Override
	public String toString() {
		return getFormattedToken();
	}
}
