package com.ixtenor.techserv.tsutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * The body is built from sections. All section data sits in one map keyed by section name plus
 * valuesSuffix or detailsSuffix.
 */
public class ComplexEmail extends BasicEmail {

	/**
	 * Section name under which global values are stored, as "%%global%%.values".
	 */
	public static final String globalsGroup = "%%global%%";

	public static final String detailsSuffix = ".details";

	public static final String valuesSuffix = ".values";

	protected Collection<TextSection> bodySections = new ArrayList<TextSection>();

	protected Collection<SubstitutionToken> globalTokens = new ArrayList<SubstitutionToken>();

	/**
	 * Keys ignore case, so "Order.values" and "ORDER.Values" are the same entry.
	 */
	protected final Map<String, Object> valuesMap = new CaseInsensitiveMap();

	/**
	 * Sets the global values that are populated into the tokens of every
	 * section.
	 * 
	 * @param valuesMap
	 * @throws Exception
	 */
	public void setGlobalVariableValues(Map<String, Object> valuesMap)
			throws Exception {
		setSectionValues(globalsGroup, valuesSuffix, valuesMap);
	}

	/**
	 * Sets values for a section of the email that are used to populate simple
	 * non-repeating tokens found in that section. These values are specific to
	 * the particular section that they are given for.
	 * 
	 * @param sectionName
	 * @param valuesMap
	 * @throws Exception
	 */
	public void setSectionVariableValues(String sectionName,
			Map<String, Object> valuesMap) throws Exception {
		setSectionValues(sectionName, valuesSuffix, valuesMap);
	}

	/**
	 * Sets values for a section of the email that are used to populate repeating
	 * tokens found in that section.
	 * 
	 * @param sectionName
	 * @param valuesMap
	 * @throws Exception
	 */
	public void setSectionDetails(String sectionName,
			Collection<Map<String, Object>> valuesMap) throws Exception {
		setSectionValues(sectionName, detailsSuffix, valuesMap);
	}

	/**
	 * Sets values or the values group for a section
	 * 
	 * @param sectionName
	 *            section
	 * @param sectionSuffix
	 *            values or details suffix. Use valuesSuffix or detailsSuffix
	 *            fields
	 * @param values
	 *            values to set
	 * @throws Exception
	 */
	public void setSectionValues(String sectionName, String sectionSuffix,
			Object values) throws Exception {
		Log.beginLibTrace("Section: " + sectionName + ", Suffix: "
				+ sectionSuffix);

		try {
			Util.check(sectionName, "Email Section Name");
			Util.check(sectionSuffix, "Email Section Name Suffix");
			Util.check(values, "Email Section values");

			String sectionFullName = sectionName + sectionSuffix;
			// An earlier value for the same key is replaced, not rejected, so the last call wins.
			// The replacement is only traced.
			if (getValuesMap().put(sectionFullName, values) != null) {
				Log.libTrace("addSectionValues: Possible error: Overrode values for section "
						+ sectionFullName + " with new values");
			}
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Returns the values for a section of the email
	 * 
	 * @param sectionName
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> getSectionValues(String sectionName)
			throws Exception {
		// A section with no values gives a new empty map, never null. When values were set, the
		// stored map itself is returned.
		Map<String, Object> retValue = null;
		Object obj = getSectionValues(sectionName, valuesSuffix);
		if (obj == null) {
			retValue = new CaseInsensitiveMap();
		} else {
			if (obj instanceof Map) {
				retValue = (Map) obj;
			} else {
				// Reached when setSectionValues stored something other than a Map under the values
				// suffix.
				throw new RuleError("Values map: Expected Map but got "
						+ obj.getClass().getName());
			}
		}
		return retValue;
	}

	/**
	 * Returns the detail values for a section of the email
	 * 
	 * @param sectionName
	 * @return
	 * @throws Exception
	 */
	public Collection<Map<String, Object>> getSectionDetailValues(
			String sectionName) throws Exception {
		// A section with no details gives a new empty list. Otherwise the stored collection itself
		// is returned.
		Collection<Map<String, Object>> retValue = null;
		Object obj = getSectionValues(sectionName, detailsSuffix);
		if (obj == null) {
			retValue = new ArrayList<Map<String, Object>>();
		} else {
			if (obj instanceof Collection) {
				retValue = (Collection) obj;
			} else {
				throw new RuleError("Values map: Expected Collection but got "
						+ obj.getClass().getName());
			}
		}
		return retValue;
	}

	/**
	 * Returns values for a section of the email by its section name and type
	 * 
	 * @param sectionName
	 *            section
	 * @param sectionSuffix
	 *            values or details suffix. Use valuesSuffix or detailsSuffix
	 *            fields
	 * @return values for section. Can be Map or Collection type
	 * @throws Exception
	 */
	public Object getSectionValues(String sectionName, String sectionSuffix)
			throws Exception {
		Util.check(sectionName, "Email Section Name");
		Util.check(sectionSuffix, "Email Section Name Suffix");
		return getValuesMap().get(sectionName + sectionSuffix);
	}

	/**
	 * Overrides method in BasicEmail to add support for sections
	 */
	@Override
	public String generateBody() throws Exception {

		Log.beginLibTrace();
		try {
			// load email template body from file
			loadTemplate();

			StringBuilder sb = new StringBuilder();

			for (TextSection section : getBodySections()) {
				// Only these two section kinds are supported; any other TextSection subclass stops
				// generation with a RuleError.
				if (section instanceof NonRepeatingTextSection) {
					NonRepeatingTextSection es = (NonRepeatingTextSection) section;

					// tmp may be the stored section map, so putAll writes the replacer's values
					// into the stored section values.
					Map<String, Object> tmp = getSectionValues(es
							.getSectionTag());

					// if token replacer provided, add its values map
					BaseTokenReplacer tr = es.getTokenReplacer();
					if (tr != null) {
						tmp.putAll(es.getTokenReplacer().getValuesMap());
					}

					// Globals are added last, so they override same-named section and replacer
					// values.
					Map<String, Object> values = addGlobals(tmp);
					sb.append(es.generate(values));
				} else if (section instanceof RepeatingTextSection) {
					RepeatingTextSection es = (RepeatingTextSection) section;

					Map<String, Object> tmp = getSectionValues(es
							.getSectionTag());

					// if token replacer provided, add its values map
					BaseTokenReplacer tr = es.getTokenReplacer();
					if (tr != null) {
						tmp.putAll(es.getTokenReplacer().getValuesMap());
					}

					Map<String, Object> values = addGlobals(tmp);
					Collection<Map<String, Object>> details;

					details = getSectionDetailValues(es.getSectionTag());

					// With no details, a repeating section adds nothing to the body.
					if (!Util.isEmpty(details)) {
						sb.append(es.generate(values, details));
					}
				} else {
					throw new RuleError("Unsupported Email Section: "
							+ section.getClass().getName());
				}
			}

			// Set only when every section succeeded; on an exception emailBody keeps its earlier
			// value.
			emailBody = sb.toString();
		} finally {
			Log.endLibTrace(emailBody);
		}
		return emailBody;

	}

	/**
	 * Returns a Map of key/value pairs where the global values are added after
	 * the given values. This is done so global values take precedence over
	 * other names that may match global values. This method returns a new map
	 * and does not alter the given map.
	 * 
	 * @param values
	 *            values map
	 * @return copy of values map containing global values
	 * @throws Exception
	 */
	public Map<String, Object> addGlobals(Map<String, Object> values)
			throws Exception {
		// A fresh map is built on each call, so the caller's map is never changed.
		Map<String, Object> retValue = new CaseInsensitiveMap();

		Log.beginLibTrace();
		try {
			if (!Util.isEmpty(values)) {
				retValue.putAll(values);
			}

			// global values take precedence over same-named local variables
			Map<String, Object> tmp = getSectionValues(globalsGroup);
			if (!Util.isEmpty(tmp)) {
				retValue.putAll(tmp);
			}
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	@Override
	protected void parseTemplateText() throws Exception {
		super.parseTemplateText();

		// tell each section what the template text is
		for (TextSection section : getBodySections()) {
			// Runs after the parent parse, and every section receives the whole template body.
			section.loadSectionTemplate(getTemplateBody());
		}
	}

	/**
	 * Returns the collection of tokens that contain global values.
	 * 
	 * @return the globalTokens field.
	 */
	public Collection<SubstitutionToken> getGlobalTokens() {
		return globalTokens;
	}

	/**
	 * Sets the collection of tokens that contain global values.
	 * 
	 * @param newValue
	 *            the new value for globalTokens field.
	 */
	public void setGlobalTokens(Collection<SubstitutionToken> newValue) {
		globalTokens = newValue;
	}

	/**
	 * Replaces the body sections with the given array of TextSection objects
	 * 
	 * @param sections
	 *            the array of TextSection objects to add
	 */
	public void setBodySections(TextSection[] sections) {

		Log.beginLibTrace(sections);
		try {
			// Clears first, so this replaces the sections. A null or empty array leaves no
			// sections.
			getBodySections().clear();

			if (!Util.isEmpty(sections)) {
				for (TextSection sec : sections) {
					addBodySection(sec);
				}
			} else {
				Log.debug("Given token array is empty. No tokens to register.");
			}

		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Adds a single TextSection
	 * 
	 * @param sec
	 *            TextSection
	 */
	public void addBodySection(TextSection sec) {
		// Neither null nor duplicate sections are rejected.
		getBodySections().add(sec);
	}

	/**
	 * Returns the collection of sections for the body of the email.
	 * 
	 * @return the section collection.
	 */
	public Collection<TextSection> getBodySections() {
		return bodySections;
	}

	/**
	 * Returns the values map for this email.
	 */
	public Map<String, Object> getValuesMap() {
		return valuesMap;
	}
}
