/*
 * Holds a token name with prefix and suffix delimiters and replaces every delimited occurrence of
 * it in a text with a value padded to a set width. The delimited form and its regex-quoted form
 * are cached lazily and cleared by each setter of the token or a delimiter, so they always follow
 * the current settings. A separate token-name regex builds patterns that check names and pull the
 * name out of a reference such as "@name@". The sign of the width also carries whether truncation
 * is allowed.
 */
package com.ixtenor.techserv.tsutil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubstitutionToken {

	/**
	 * Default leading and trailing delimiters that indicate that we are looking for
	 * a substitution token in a string. For example, using a delimeter of "@"
	 * would cause the token "@SubstituteName@" in the string
	 * "xyz@SubstituteName@abc" to be replaced by its value: "xyz<value>abc".
	 */
	public static final String defaultDelimiter = "@";

	protected String token;
	/**
	 * Cache of the delimited token; null means it must be rebuilt from the current token and
	 * delimiters.
	 */
	protected String formattedToken;
	protected String quotedToken;
	protected String prefixDelimiter;
	protected String suffixDelimiter;
	protected int width;
	protected char padChar = ' ';
	protected Text.Justify justify = Text.Justify.Left;
	/**
	 * A letter followed by word characters or dots; the patterns compile it case-insensitively, so
	 * "Name.x" also passes.
	 */
	protected String tokenNameRegex = "[a-z][\\w.]*";

	public SubstitutionToken() {
		this(null);
	}

	public SubstitutionToken(String token) {
		this.setToken(token);
		this.setDelimiters(SubstitutionToken.defaultDelimiter, SubstitutionToken.defaultDelimiter);
	}

	public SubstitutionToken(final String token, final int width, final Text.Justify justification) {
		this.setToken(token);
		this.setDelimiters(SubstitutionToken.defaultDelimiter, SubstitutionToken.defaultDelimiter);
		this.setWidth(width);
		this.setJustify(justification);
	}

	public String getTokenNameRegex() {
		return tokenNameRegex;
	}

	public void setTokenNameRegex(final String regex) {
		this.tokenNameRegex = regex;
	}

	public String getContainsTokenReferenceRegex() {
		String prefix = Pattern.quote(this.getPrefixDelimiter());
		String suffix = Pattern.quote(this.getSuffixDelimiter());
		// Whitespace is allowed inside the delimiters: with "@" delimiters, "@ order.id @" matches
		// and group 1 is "order.id".
		return prefix + "\\s*(" + getTokenNameRegex() + ")\\s*" + suffix;
	}

	public Pattern getTokenNamePattern() {
		return Pattern.compile(tokenNameRegex, Pattern.CASE_INSENSITIVE);
	}

	public Pattern getContainsTokenReferencePattern() {
		return Pattern.compile(this.getContainsTokenReferenceRegex(), Pattern.CASE_INSENSITIVE);
	}

	public boolean isValidTokenName(final String name) {
		return this.getTokenNamePattern().matcher(name).matches();
	}

	public String getRawToken(String text) {
		String retValue = text;

		Pattern p = this.getContainsTokenReferencePattern();
		Matcher m = p.matcher(text);

		// matches() needs the whole text to be one reference, so "x@a@" comes back unchanged
		// rather than as "a".
		if (m.matches()) {
			retValue = m.group(1);
		}

		return retValue;
	}

	/**
	 * Replaces every occurrence of this token in the text (ignoring case) with the
	 * value, padded to the token's width.
	 *
	 * @param text
	 * @param value
	 * @return
	 */
	public String doSubstitutions(String text, String value) {
		String retValue = null;

		Log.beginLibTrace("Template text: " + text + ", Value: " + value );
		try {
			if (value == null) {
				value = "";
			}

			// pad the result with leading/trailing blanks as required
			value = Text.padToWidth(value, Math.abs(this.getWidth()), this.getJustify(), this.getPadChar(),
					this.getWidth() < 0);

			// "(?i)" makes the token match case-insensitively, and quoteReplacement keeps "$" or
			// "\" in the value from being read as group references.
			retValue = text.replaceAll("(?i)" + this.getQuotedToken(), Matcher.quoteReplacement(value));

		} finally {
			Log.endLibTrace(retValue);
	    }

		return retValue;

	}

	public String getToken() {
		return token;
	}

	public void setToken(String newValue) {
		// A null token is stored as "", so getFormattedToken can call startsWith on it.
		token = (newValue != null) ? newValue : "";
		formattedToken = null;
		quotedToken = null;
	}

	public String getFormattedToken() {
		if (formattedToken == null) {
			formattedToken = token;

			String prefix = this.getPrefixDelimiter();
			String suffix = this.getSuffixDelimiter();

			// Delimiters are added only when the token has neither one: "name" becomes "@name@",
			// while "@name" stays "@name".
			if (!formattedToken.startsWith(prefix) && !formattedToken.endsWith(suffix)) {
				formattedToken = prefix + formattedToken + suffix;
			}
		}
		return formattedToken;
	}

	public String getQuotedToken() {
		if (quotedToken == null) {
			quotedToken = Pattern.quote(this.getFormattedToken());
		}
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

	protected void setDelimiters(String prefix, String suffix) {
		this.setPrefixDelimiter(prefix);
		this.setSuffixDelimiter(suffix);

	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.setWidth(width, false);
	}

	public void setWidth(int width, boolean allowTruncation) {
		// Truncation is stored as a negative width: setWidth(5, true) and setWidth(-5, true) both
		// store -5. A negative width given with false is kept as is, so it also reads as
		// truncation allowed.
		this.width = allowTruncation ? Math.abs(width) * -1 : width;
	}

	public char getPadChar() {
		return padChar;
	}

	public void setPadChar(char padChar) {
		this.padChar = padChar;
	}

	public Text.Justify getJustify() {
		return justify;
	}

	public void setJustify(Text.Justify justify) {
		this.justify = justify;
	}

	@Override
	public String toString() {
		return this.getFormattedToken();
	}

}
