package com.ixtenor.techserv.tsutil.text;


import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.DarUtil;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * Holds registered tokens and their values, and substitutes them into template text. Tokens it
 * does not own are delegated to registered helpers. Token names are compared case-insensitively,
 * both through the maps and through convertKey.
 */
public class BaseTokenReplacer<T extends SubstitutionToken> {

	private Class<? extends SubstitutionToken> tokenClass = SubstitutionToken.class;
	protected Map<String, T> registeredTokenMap = new CaseInsensitiveMap();
	protected Map<String, Object> valuesMap = new CaseInsensitiveMap();
	protected String noValueString = "";
	protected Map<String, String> aliasMap = new CaseInsensitiveMap();
	protected Set<BaseTokenReplacer> registeredHelpers;
	protected DateFormat dateFormatter;
	protected DateFormat dateTimeFormatter;
	protected NumberFormat currencyFormatter;
	protected boolean autoRegisterTokens;

	public BaseTokenReplacer() {
		// Do nothing
	}

	public BaseTokenReplacer(T[] tokenArray) throws Exception {
		registerTokens(tokenArray);
	}
	
	public BaseTokenReplacer(String[] tokenArray) throws Exception {
		registerTokens(tokenArray);
	}
	
	/**
	 * The cast is unchecked, so a subclass whose T is narrower than SubstitutionToken must call
	 * setTokenClass with a matching class. Otherwise the instances created in
	 * registerToken(String) will not be of type T.
	 */
	@SuppressWarnings("unchecked")
	protected Class<T> getTokenClass() {
		return (Class<T>) tokenClass;
	}

	protected void setTokenClass(Class<? extends SubstitutionToken> tokenClass) {
		this.tokenClass = tokenClass;
	}
	
	/*************************** Registered Token Methods ####################################*/

	/**
	 * Iterates through the given token array and registers each token in turn
	 * 
	 * @param tokenArray
	 * @throws Exception
	 */
	public void registerTokens(T[] tokenArray) throws Exception {
		Log.beginLibTrace(tokenArray);
		try {
			if (!Util.isEmpty(tokenArray)) {
				for (T token : tokenArray) {
					registerToken(token);
				}
			} else {
				Log.libTrace("Given token array is empty. No tokens to register.");
			}
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Iterates through the given token array and registers each token in turn
	 * 
	 * @param rawTokenArray
	 * @throws Exception
	 */
	public void registerTokens(String[] rawTokenArray) throws Exception {
		Log.beginLibTrace(rawTokenArray);
		try {
			if (!Util.isEmpty(rawTokenArray)) {
				for (String token : rawTokenArray) {
					registerToken(token);
				}
			} else {
				Log.libTrace("Given token array is empty. No tokens to register.");
			}
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Registers the given token text
	 * 
	 * @param rawToken
	 * @throws Exception
	 */
	public void registerToken(String rawToken) throws Exception {
		// The token class needs an accessible no-argument constructor. The exception from
		// newInstance is passed on to the caller.
		T token = getTokenClass().newInstance();
		rawToken = convertKey(rawToken);
		token.setToken(rawToken);
		registerToken(token);
	}

	/**
	 * Registers the given token. Values for a registered token can be put later on with a
	 * call to method putValue()
	 * 
	 * @param token
	 * @throws Exception
	 */
	public void registerToken(T token) throws Exception {
		Log.beginLibTrace(token);
		try {
			Util.check(token, "Substitution Token");
			String rawToken = convertKey(token.getToken());
			// The duplicate check includes aliases and every registered helper. A name known
			// anywhere in the chain cannot be registered a second time.
			BaseTokenReplacer tr = findReplacerForToken(rawToken, true);
			if (tr != null) {
				throw new RuleError("Duplicate token or alias name. A token with this name (" + rawToken
						+ ") is already registered by " + tr.getClass().getSimpleName());
			}
			registeredTokenMap.put(rawToken, token);
			// Registering stores an explicit null value. hasValue therefore returns true right
			// after registration, and replaceTokens substitutes noValueString for the token until
			// a real value is put.
			putValue(rawToken, null);
		} finally {
			Log.endLibTrace();
		}
	}

	public void registerHelper(BaseTokenReplacer helper) {
		if (helper != null) {
			if (isValidHelper(helper)) {
				getRegisteredHelpers().add(helper);
			}
		} else {
			Log.ruleError("Helper is null");
		}
	}
	
	public void registerHelpers(Collection<BaseTokenReplacer> helpers) {
		if (!Util.isEmpty(helpers)) {
			for (BaseTokenReplacer helper : helpers) {
				registerHelper(helper);
			}
		}
	}
	
	public void registerHelpers(BaseTokenReplacer[] helpers) {
		if (!Util.isEmpty(helpers)) {
			registerHelpers(Arrays.asList(helpers));
		}
	}

	public void unregisterHelper(BaseTokenReplacer helper) {
		if (helper != null) {
			getRegisteredHelpers().remove(helper);
		}
	}

	public T getToken(String rawToken) {
		T retValue = null;
		if (!Util.isEmpty(rawToken)) {
			retValue = (T) registeredTokenMap.get(convertKey(rawToken));
		}
		return retValue;
	}

	public String getFormattedToken(String rawToken) {
		String retValue = "";
		T token = getToken(rawToken);
		if (token != null) {
			retValue = token.getFormattedToken();
		}
		return retValue;
	}

	public String getRawToken(String formattedToken) {
		String retValue = null;
		try {
			if (!Util.isEmpty(formattedToken)) {
				// A throwaway token instance is used only to parse the formatted text. Any failure
				// is logged and null is returned.
				SubstitutionToken token = getTokenClass().newInstance();
				retValue = token.getRawToken(formattedToken);
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		return retValue;
	}

	/************************  Values method *****************************/
	
	/**
	 * Resets all values, then sets a map of keys and values to use as replacement values in the text
	 * 
	 * @param values
	 * @throws Exception
	 */
	public void setValues(Map<String, Object> values) throws Exception {
		// Registered tokens are kept. Only their values go back to null before the new map is
		// applied.
		resetValues();
		addValues(values);
	}

	/**
	 * Adds a map of keys and values to use as replacement values in the text
	 * 
	 * @param values
	 * @throws Exception
	 */
	public void addValues(Map<String, Object> values) throws Exception {
		Log.beginLibTrace(values);
		try {
			if (!Util.isEmpty(values)) {
				for (Entry<String, Object> entry : values.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					putValue(key, value);
				}
			} else {
				Log.libTrace("Values map is empty");
			}
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Adds a new value mapped to the given token. If the token is already registered, it
	 * replaces the current value. If the token is not already registered and auto
	 * registration is enabled, it is registered automatically and the value is accepted.
	 * If auto registration is not enabled, a rule error is thrown
	 * 
	 * @param rawToken
	 * @param value
	 * @return whatever value was already in that spot
	 * @throws Exception
	 */
	protected Object putValue(String rawToken, Object value) throws Exception {
		Object retValue = null;
		Log.beginLibTrace("Token: " + rawToken + ", Value: " + value);
		try {
			Util.check(rawToken, "Token Text");
			rawToken = convertKey(rawToken);
			BaseTokenReplacer tr = findReplacerForToken(rawToken, false);
			if (tr == null) {
				if (autoRegisterTokens) {
					Log.libTrace("Auto-registering token: \"" + rawToken + "\"");
					// After auto-registration the token belongs to this instance, never to a
					// helper, so the value is stored locally.
					registerToken(rawToken);
					tr = this;
				} else {
					throw new RuleError("Attempt to add value for unregistered token: " + rawToken);
				}
			}
			// String values are trimmed before storing. For example, " abc " is stored as "abc".
			if (value instanceof String) {
				value = Util.trimToEmpty((String) value);
			}
			if (tr == this) {
				retValue = valuesMap.put(rawToken, value);
				if (Log.libTrace() && !Util.isEmpty(retValue)) {
					Log.libTrace("New value \"" + value + "\" replaces existing value \"" + retValue + "\"");
				}
			} else {
				// The helper that owns the token stores the value. This instance's valuesMap is
				// left untouched.
				retValue = tr.putValue(rawToken, value);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Adds a new value mapped to the given token. If the token is already registered, it
	 * replaces the current value. If the token is not already registered and auto
	 * registration is enabled, it is registered automatically and the value is accepted.
	 * If auto registration is not enabled, a rule error is thrown
	 * 
	 * @param rawToken
	 * @param string
	 * @return
	 * @throws Exception
	 */
	public Object putStringValue(String rawToken, String string) throws Exception {
		return putValue(rawToken, string);
	}

	/**
	 * Adds a new value mapped to the given token. If the token is already registered, it
	 * replaces the current value. If the token is not already registered and auto
	 * registration is enabled, it is registered automatically and the value is accepted.
	 * If auto registration is not enabled, a rule error is thrown
	 * 
	 * @param rawToken
	 * @param date
	 * @return
	 * @throws Exception
	 */
	public Object putDateValue(String rawToken, Date date) throws Exception {
		return putValue(rawToken, formatDate(date));
	}
	
	/**
	 * Adds a new value mapped to the given token. If the token is already registered, it
	 * replaces the current value. If the token is not already registered and auto
	 * registration is enabled, it is registered automatically and the value is accepted.
	 * If auto registration is not enabled, a rule error is thrown
	 * 
	 * @param rawToken
	 * @param dateTime
	 * @return
	 * @throws Exception
	 */
	public Object putDateTimeValue(String rawToken, Date dateTime) throws Exception {
		return putValue(rawToken, formatDateTime(dateTime));
	}
	
	/**
	 * Adds a new value mapped to the given token. If the token is already registered, it
	 * replaces the current value. If the token is not already registered and auto
	 * registration is enabled, it is registered automatically and the value is accepted.
	 * If auto registration is not enabled, a rule error is thrown
	 * 
	 * @param rawToken
	 * @param currencyAmount
	 * @return
	 * @throws Exception
	 */
	public Object putCurrencyValue(String rawToken, Number currencyAmount) throws Exception {
		return putValue(rawToken, formatCurrency(currencyAmount));
	}

	/**
	 * Adds a new value mapped to the given token. If the token is already registered, it
	 * replaces the current value. If the token is not already registered and auto
	 * registration is enabled, it is registered automatically and the value is accepted.
	 * If auto registration is not enabled, a rule error is thrown
	 * 
	 * @param rawToken
	 * @param integerAmount
	 * @return
	 * @throws Exception
	 */
	public Object putIntegerValue(String rawToken, Integer integerAmount) throws Exception {
		return putValue(rawToken, integerAmount);
	}

	/**
	 * Adds a new value mapped to the given token. If the token is already registered, it
	 * replaces the current value. If the token is not already registered and auto
	 * registration is enabled, it is registered automatically and the value is accepted.
	 * If auto registration is not enabled, a rule error is thrown
	 * 
	 * @param rawToken
	 * @param decimalAmount
	 * @return
	 * @throws Exception
	 */
	public Object putDecimalValue(String rawToken, Number decimalAmount) throws Exception {
		return putValue(rawToken, formatDecimal(decimalAmount));
	}

	/**
	 * Returns the value mapped to the given token
	 * 
	 * @param rawToken
	 * @return
	 * @throws Exception
	 */
	public Object getValue(String rawToken) throws Exception {
		Object retValue = getNoValueString();
		Log.beginLibTrace(rawToken);
		try {
			Util.check(rawToken, "Token Text");
			rawToken = convertKey(rawToken);
			BaseTokenReplacer tr = findReplacerForToken(rawToken, false);
			if (tr == null) {
				if (autoRegisterTokens) {
					Log.libTrace("Auto-registering token: \"" + rawToken + "\"");
					registerToken(rawToken);
					tr = this;
				} else {
					throw new RuleError("Attempt to get value for unregistered token: " + rawToken);
				}
			}
			if (tr == this) {
				// A registered token with no value yields null, not noValueString. noValueString
				// is applied only during replaceTokens.
				retValue = valuesMap.get(rawToken);
			} else {
				retValue = tr.getValue(rawToken);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Indicates whether the given token has been put with a value
	 * 
	 * @param rawToken
	 * @return
	 * @throws RuleError
	 */
	public boolean hasValue(String rawToken) throws RuleError {
		boolean retValue = false;
		Log.beginLibTrace(rawToken);
		try {
			Util.check(rawToken, "Token Text");
			rawToken = convertKey(rawToken);
			BaseTokenReplacer tr = findReplacerForToken(rawToken, false);
			// Unlike getValue, this never auto-registers and never throws for an unknown token. It
			// returns false.
			if (tr == this) {
				retValue = valuesMap.containsKey(rawToken);
			} else if (tr != null) {
				retValue = tr.hasValue(rawToken);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Replaces substitution tokens in the text with the current field values
	 * 
	 * @param templateText
	 * @return
	 */
	public String replaceTokens(Object templateText) {
		String retValue = null;
		Log.beginLibTrace(templateText);
		try {
			String strValue = (templateText != null) ? templateText.toString() : "";
			if (!Util.isEmpty(strValue)) {
				if (!Util.isEmpty(valuesMap)) {
					// Aliases must be rewritten to their target's formatted token before
					// substitution. Otherwise the alias text would be replaced by the alias
					// token's own value, which is null or noValueString.
					strValue = replaceAliases(strValue);
					for (Entry<String, Object> entry : valuesMap.entrySet()) {
						String rawToken = convertKey(entry.getKey());
						Object value = entry.getValue();
						// Tokens without a value are replaced with noValueString. If noValueString
						// was set to null, such tokens are left in the text.
						if (value == null) {
							value = noValueString;
						}
						T t = registeredTokenMap.get(rawToken);
						if (t != null) {
							if (value != null) {
								strValue = t.doSubstitutions(strValue, value.toString());
							}
						} else {
							Log.error("No Substitution Token found for token: " + rawToken); 
						}
					}
				} else {
					Log.libTrace("Values list is empty");
				}
				
				if (!Util.isEmpty(getRegisteredHelpers())) {
					// Helpers run after this instance, each on the output of the previous one.
					// Helpers sit in a HashSet, so their order is not fixed.
					for (BaseTokenReplacer helper : getRegisteredHelpers()) {
						strValue = helper.replaceTokens(strValue);
					}
				} else {
					Log.libTrace("No helpers registered"); 
				}
			} else {
				Log.libTrace("Template text is empty");
			}
			retValue = strValue;
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	protected String replaceAliases(String templateText) {
		String retValue = templateText;
		Log.beginLibTrace(templateText);
		try {
			if (!Util.isEmpty(retValue) && !Util.isEmpty(aliasMap)) {
				for (Entry<String, String> entry : aliasMap.entrySet()) {
					// The alias is quoted so it matches literally. quoteReplacement keeps
					// characters such as $ and \ in the target from being read as group
					// references.
					String aliasToken = Pattern.quote(entry.getKey());
					String origToken = Matcher.quoteReplacement(entry.getValue());
					// The match ignores case, in line with the case-insensitive token maps.
					retValue = retValue.replaceAll("(?i)" + aliasToken, origToken);
				}
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Indicates whether this instance is managing the given token
	 * 
	 * @param rawToken
	 * @return
	 */
	public boolean isRegisteredToken(String rawToken) {
		rawToken = convertKey(rawToken);
		if (!Util.isEmpty(rawToken) && registeredTokenKeys(false).contains(rawToken)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Indicates whether this instance is managing the given alias
	 * 
	 * @param rawAlias
	 * @return
	 */
	public boolean isRegisteredAlias(String rawAlias) {
		rawAlias = convertKey(rawAlias);
		if ((!Util.isEmpty(rawAlias))
				&& (Util.containsIgnoreCase(aliasMap.keySet(), getFormattedToken(rawAlias)))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Indicates whether the given template contains the given token
	 * 
	 * @param templateText
	 * @param rawToken
	 * @return
	 */
	public boolean containsToken(String templateText, String rawToken) {
		boolean retValue = false;
		if (!Util.isEmpty(templateText) && !Util.isEmpty(rawToken)) {
			// Both sides are upper-cased, so the check ignores case. An unregistered rawToken
			// gives an empty formatted token, which every non-empty template contains.
			retValue = templateText.toUpperCase().contains(getFormattedToken(rawToken).toUpperCase());
		}
		return retValue;
	}

	/**
	 * Returns a set of registered token names
	 * 
	 * @param includeHelpers
	 * @return
	 */
	public Set<String> registeredTokenKeys(boolean includeHelpers) {
		Set<String> retValue = new HashSet<String>();
		Log.beginLibTrace(includeHelpers);
		try {
			retValue.addAll(registeredTokenMap.keySet());
			if (includeHelpers) {
				for (BaseTokenReplacer tr : getRegisteredHelpers()) {
					retValue.addAll(tr.registeredTokenKeys(includeHelpers));
				}
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Removes the given token from registered tokens
	 * 
	 * @param rawToken
	 * @throws RuleError
	 */
	public void unregisterToken(String rawToken) throws RuleError {
		Log.beginLibTrace(rawToken);
		try {
			Util.check(rawToken, "Token");
			rawToken = convertKey(rawToken);
			BaseTokenReplacer tr = findReplacerForToken(rawToken, false);
			if (tr == null) {
				Log.libTrace("Not a registered token: \"" + rawToken + "\"");
			} else if (tr == this) {
				if (registeredTokenMap.remove(rawToken) != null) {
					Log.libTrace("Registered Token removed: \"" + rawToken + "\"");
				}
				if (valuesMap.remove(rawToken) != null) {
					Log.libTrace("Registered Token values removed: \"" + rawToken + "\"");
				} else {
					Log.libTrace("No values registered for \"" + rawToken + "\"");
				}
			} else {
				tr.unregisterToken(rawToken);
			}
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Removes the given alias token if registered
	 * 
	 * @param rawAlias
	 * @throws RuleError
	 */
	public void unregisterAlias(String rawAlias) throws RuleError {
		Log.beginLibTrace(rawAlias);
		try {
			Util.check(rawAlias, "Alias");
			rawAlias = convertKey(rawAlias);
			BaseTokenReplacer tr = findReplacerForAlias(rawAlias);
			if (tr == null) {
				Log.libTrace("No replacer found for alias: " + rawAlias);
			} else if (tr == this) {
				String alias = getFormattedToken(rawAlias);
				if (aliasMap.remove(alias) != null) {
					Log.libTrace("Registered alias removed: \"" + rawAlias + "\"");
				}
			} else {
				tr.unregisterAlias(rawAlias);
			}
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Register an alias name so it can be used in place of the given registered token as
	 * pre-requisite to token substitution
	 * 
	 * @param rawRegisteredToken
	 * @param rawNewAliasToken
	 * @throws Exception
	 */
	public void registerAlias(String rawRegisteredToken, String rawNewAliasToken) throws Exception {
		Log.beginLibTrace("Registered Token: " + rawRegisteredToken + ", Alias: " + rawNewAliasToken);
		try {
			// The new alias must not already be an alias here or in a helper.
			BaseTokenReplacer tmp = findReplacerForAlias(rawNewAliasToken);
			if (tmp != null) {
				throw new RuleError("Alias (" + rawNewAliasToken + ") is already registered with "
						+ tmp.getClass().getSimpleName());
			} else {
				// Aliases are also registered as tokens, so an existing alias passes this check.
				// resolveAlias then follows it to the final token.
				BaseTokenReplacer tr = findReplacerForToken(rawRegisteredToken, false);
				if (tr == null) {
					throw new RuleError("Token name not registered: " + rawRegisteredToken);
				}
				// Chains are flattened, so each alias always points at a real token and never at
				// another alias.
				rawRegisteredToken = resolveAlias(rawRegisteredToken);
				if (tr == this && !isRegisteredToken(rawNewAliasToken)) {
					// The alias is also registered as a token by the replacer that owns the target,
					// so later duplicate checks and putValue calls recognise the name.
					registerToken(rawNewAliasToken);
				}
				if (tr == this) {
					String registeredToken = getFormattedToken(rawRegisteredToken);
					String aliasToken = getFormattedToken(rawNewAliasToken);
					// Both sides are stored in formatted form, because replaceAliases works on
					// template text.
					aliasMap.put(aliasToken, registeredToken);
				} else {
					// The alias mapping and its token are stored by the helper that owns the
					// target token, so this instance does not blank the alias before the helper runs.
					tr.registerAlias(rawRegisteredToken, rawNewAliasToken);
				}
			}
		} finally {
			Log.endLibTrace();
		}
	}

	protected String resolveAlias(String rawToken) {
		String retValue = rawToken;
		Log.beginLibTrace();
		try {
			// The loop repeats until the name is no longer an alias. A chain such as a -> b -> c
			// resolves to c.
			while (isRegisteredAlias(retValue)) {
				retValue = getTargetForAlias(retValue);
			}
			return retValue;
		} finally {
			Log.endLibTrace(retValue);
		}
	}

	protected String getTargetForAlias(String rawToken) {
		String retValue = rawToken;
		if (!Util.isEmpty(rawToken)) {
			String target = aliasMap.get(getFormattedToken(rawToken));
			// The stored target is a formatted token, so it is parsed back into a raw token.
			retValue = getRawToken(target);
		}
		return retValue;
	}

	/**
	 * Looks through this instance as well as any registered helpers to find one that recognizes the
	 * given token. If includeAliases is true, aliases as well as token names are searched.
	 * 
	 * @param rawToken
	 * @param includeAliases
	 * @return
	 */
	protected BaseTokenReplacer findReplacerForToken(String rawToken, boolean includeAliases) {
		BaseTokenReplacer retValue = null;
		Log.beginLibTrace("Token: " + rawToken + ", IncAliases: " + includeAliases);
		try {
			rawToken = convertKey(rawToken);
			if (!Util.isEmpty(rawToken)) {
				// This instance is searched first, then its helpers. The first helper that knows
				// the token wins, and aliases are checked only when no token matched.
				if (!isRegisteredToken(rawToken)) {
					for (BaseTokenReplacer tr : getRegisteredHelpers()) {
						if (tr.isRegisteredToken(rawToken)) {
							retValue = tr;
							break;
						}
					}
				} else {
					retValue = this;
				}
				if ((retValue == null) && includeAliases) {
					retValue = findReplacerForAlias(rawToken);
				}
			} else {
				Log.libTrace("Token is empty");
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	protected BaseTokenReplacer findReplacerForAlias(String rawAlias) {
		BaseTokenReplacer retValue = null;
		Log.beginLibTrace(rawAlias);
		try {
			if (!Util.isEmpty(rawAlias)) {
				if (!isRegisteredAlias(rawAlias)) {
					for (BaseTokenReplacer tr : getRegisteredHelpers()) {
						if (tr.isRegisteredAlias(rawAlias)) {
							retValue = tr;
							break;
						}
					}
				} else {
					retValue = this;
				}
			} else {
				Log.libTrace("Alias is empty");
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Returns a flag indicating whether the given helper can be registered with this instance
	 * 
	 * @param tr
	 * @return
	 */
	protected boolean isValidHelper(BaseTokenReplacer tr) {
		boolean retValue = true;
		Log.beginLibTrace(tr);
		try {
			if (tr != null) {
				for (String rawToken : registeredTokenMap.keySet()) {
					// A helper is rejected if it already knows any of this instance's tokens, by
					// name or alias, directly or through its own helpers.
					if (tr.findReplacerForToken(rawToken, true) != null) {
						String msg = "Helper (" + tr.getClass().getSimpleName()
							+ ") cannot be registered with this class (" 
							+ getClass().getSimpleName() + ").";
						msg += " Both support the token \"" 
							+ rawToken + "\"";
						Log.ruleError(msg);
						retValue = false;
						break;
					}
				}
			} else {
				retValue = false;
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Resets the values for all registered tokens including any from
	 * registered helpers
	 */
	public void resetValues() {
		Log.beginLibTrace();
		try {
			for (Entry<String, T> entry : registeredTokenMap.entrySet()) {
				String token = entry.getKey();
				Log.libTrace("Resetting value for token: " + token);
				// This also resets tokens added by auto-registration. Values go to null, not to
				// noValueString.
				putValue(token, null);
			}
	
			for (BaseTokenReplacer tr : getRegisteredHelpers()) {
				String helper = tr.getClass().getSimpleName();
				Log.libTrace("Resetting values for helper: " + helper);
				tr.resetValues();
			}
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			Log.endLibTrace();
		}
	}

	public String getNoValueString() {
		return noValueString;
	}
	
	public void setNoValueString(String newValue) {
		noValueString = newValue;
		// The new value reaches only the helpers registered now. Helpers added later keep their
		// own setting.
		for (BaseTokenReplacer tr : getRegisteredHelpers()) {
			tr.setNoValueString(newValue);
		}
	}
	
	/**
	 * Returns a map from formatted tokens to their values including values mapped from registered helpers
	 * 
	 * @return
	 */
	public Map<String, Object> getValuesMap() {
		// Returns a copy. Helper values are added afterwards and would overwrite a local value
		// stored under the same key.
		Map<String, Object> retValue = new CaseInsensitiveMap(valuesMap);
		for (BaseTokenReplacer helper : getRegisteredHelpers()) {
			retValue.putAll(helper.getValuesMap());
		}
		return retValue;
	}

	public String formatDate(Date value) throws Exception {
		String retValue = null;
		if (value == null) {
			retValue = null;
		} else {
			// The time of day is dropped before formatting.
			value = Dates.discardTimeComponents(value);
			if (dateFormatter != null) {
				retValue = dateFormatter.format(value);
			} else {
				retValue = DarUtil.getDateAsString(value);
			}
		}
		return retValue;
	}

	public String formatDateTime(Date value) throws Exception {
		String retValue = null;
		if (value == null) {
			retValue = null;
		} else {
			if (dateTimeFormatter != null) {
				retValue = dateTimeFormatter.format(value);
			} else {
				retValue = DarUtil.getDateTimeAsString(value);
			}
		}
		return retValue;
	}

	public String formatDecimal(Number value) {
		String retValue = null;
		if (value != null) {
			if (value instanceof BigDecimal) {
				retValue = ((BigDecimal) value).toPlainString();
			} else {
				// Converting through toString avoids the binary expansion of doubles. For example,
				// 0.1 becomes "0.1", not a long fraction. toPlainString avoids exponent form, so
				// 1.0E10 becomes "10000000000".
				retValue = new BigDecimal(value.toString()).toPlainString();
			}
		}
		return retValue;
	}

	public String formatCurrency(Number value) throws Exception {
		String retValue = null;
		if (value == null) {
			retValue = null;
		} else {
			if (currencyFormatter != null) {
				retValue = currencyFormatter.format(value);
			} else {
				// Like formatDecimal, this goes through toString so that double inputs keep their
				// decimal digits.
				BigDecimal bdValue = new BigDecimal(value.toString());
				retValue = DarUtil.getFormattedCurrency(bdValue, Util.getUserData());
			}
		}
		return retValue;
	}

	public String formatObject(Object obj) {
		// Null is rendered as an empty string, not as noValueString.
		return obj == null ? "" : obj.toString();
	}

	public DateFormat getDateFormatter() {
		return dateFormatter;
	}

	public void setDateFormatter(DateFormat dateFormatter) {
		this.dateFormatter = dateFormatter;
	}

	public DateFormat getDateTimeFormatter() {
		return dateTimeFormatter;
	}

	public void setDateTimeFormatter(DateFormat dateTimeFormatter) {
		this.dateTimeFormatter = dateTimeFormatter;
	}

	public NumberFormat getCurrencyFormatter() {
		return currencyFormatter;
	}

	public void setCurrencyFormatter(NumberFormat currencyFormatter) {
		this.currencyFormatter = currencyFormatter;
	}

	public boolean autoRegisterTokens() {
		return autoRegisterTokens;
	}

	public void setAutoRegisterTokens(boolean autoRegisterTokens) {
		this.autoRegisterTokens = autoRegisterTokens;
	}
	
	/**
	 * Returns the given key converted as needed to match the case sensitivity of this instance
	 *  
	 * @param key
	 * @return
	 */
	protected String convertKey(String key) {
		// Stored raw token text is always lower case. Subclasses may override this to change how
		// keys are normalised.
		return key != null ? key.toLowerCase() : null;
	}

	public Set<BaseTokenReplacer> getRegisteredHelpers() {
		// The helper set is created lazily, so callers always get a usable, modifiable set.
		if (registeredHelpers == null) {
			registeredHelpers = new HashSet<BaseTokenReplacer>();
		}
		return registeredHelpers;
	}

	@Override
	public String toString() {
		return "BaseTokenReplacer [registeredTokenMap=" + registeredTokenMap + ", valuesMap=" + valuesMap
				+ ", noValueString=" + noValueString + ", aliasMap=" + aliasMap
				+ ", registeredHelperReplacers=" + registeredHelpers + ", dateFormatter=" + dateFormatter
				+ ", dateTimeFormatter=" + dateTimeFormatter + ", currencyFormatter=" + currencyFormatter
				+ ", autoRegisterTokens=" + autoRegisterTokens + "]";
	}
}
