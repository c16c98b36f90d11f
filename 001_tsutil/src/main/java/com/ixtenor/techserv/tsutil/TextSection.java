package com.ixtenor.techserv.tsutil;

import java.util.Map;

/**
 * A {@code TextSection} object controls the body text of one section in a
 * complex email message based on a text template. The section's template text
 * is extracted from the template by its tag, and tokens in it are replaced by
 * values when the section is generated.
 *
 */
public class TextSection {

	/**
	 * Value returned and set for the section tag.
	 */
	protected String sectionTag;

	/**
	 * Template text for this section, as loaded from the template file.
	 */
	protected String sectionTemplateText;

	/**
	 * This replacer is shared across calls to generate, and each call overwrites its values before
	 * replacing tokens.
	 */
	protected BaseTokenReplacer tokenReplacer;

	/**
	 *
	 * Creates a section identified by the given tag, with a default token replacer
	 * that registers tokens automatically.
	 *
	 * @param tag
	 */
	public TextSection(String tag) {
		super();
		this.setSectionTag(tag);

		// create a default token replacer
		@SuppressWarnings({ "rawtypes", "unchecked" })
		BaseTokenReplacer defaultTokenReplacer = new BaseTokenReplacer();

		// The default replacer auto-registers tokens, so tokens in the template can be replaced
		// without being declared first.
		defaultTokenReplacer.setAutoRegisterTokens(true);
		this.setTokenReplacer(defaultTokenReplacer);
	}

	/**
	 * Returns the formatted tag for this section.
	 *
	 * @return Formatted tag.
	 * @throws Exception
	 *             Thrown if a problem occurs. Failure likely indicates that the
	 *             {@code sectionTag} property on the object has not been set
	 *             correctly.
	 */
	public String sectionTag() throws Exception {
		// The tag must be set before this is called. Template loading depends on it.
		return ComplexEmail.getFormattedTag(this.getSectionTag());
	}

	/**
	 * Loads the section template from the given template text.
	 *
	 * @param templateText
	 *            Template text
	 * @throws Exception
	 *             Thrown if an error occurs loading the section template data
	 */
	public void loadSectionTemplate(String templateText) throws Exception {
		Log.beginLibTrace(templateText);
		try {
			// This replaces any template text loaded earlier for this section.
			this.setSectionTemplateText(ComplexEmail.extractSection(templateText, this.sectionTag()));
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Generates a single section of the document body.
	 *
	 * @param values
	 *            Map containing lookup names and values to be used by the token
	 *            replacement.
	 * @return Section text
	 *
	 * @throws Exception
	 *             Thrown if something goes wrong
	 */
	protected String generate(Map<String, Object> values) throws Exception {
		// A section whose conditions fail produces an empty string, not null.
		String retValue = "";
		Log.beginLibTrace();
		try {
			if (this.checkConditions(values)) {

				BaseTokenReplacer tr = this.getTokenReplacer();

				if (tr != null) {
					tr.setValues(values);

					// The values are set on the replacer before replacement, so tokens see this
					// call's map.
					retValue = tr.replaceTokens(this.getSectionTemplateText());
				} else {
					// Without a replacer the raw template text is returned with its tokens still
					// in place.
					retValue = this.getSectionTemplateText();
				}

			} else {
				Log.libTrace("Section will not be generated because condition check failed: " + this.getSectionTag());
			}
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Subclasses can optionally override this method in order to error check the
	 * section so that it is not generated when conditions are not met.
	 *
	 * @param values
	 *            Values to token replacers are checked.
	 *
	 * @return True if the section is generated, false if not. This base class always
	 *         returns true.
	 *
	 * @throws Exception
	 *             Thrown if an error occurs
	 */
	protected boolean checkConditions(Map<String, Object> values) throws Exception {
		// base class does no checks -- always include the section
		return true;
	}

	/**
	 * @return the sectionTemplateText
	 */
	public String getSectionTemplateText() {
		return this.sectionTemplateText;
	}

	/**
	 * @param newValue
	 *            the sectionTemplateText to set
	 */
	public void setSectionTemplateText(String newValue) {
		this.sectionTemplateText = newValue;
	}

	/**
	 * @return the tokenReplacer
	 */
	public BaseTokenReplacer getTokenReplacer() {
		return this.tokenReplacer;
	}

	/**
	 * @param newValue
	 *            the tokenReplacer to set
	 */
	public void setTokenReplacer(BaseTokenReplacer newValue) {
		this.tokenReplacer = newValue;
	}

	/**
	 * @return the sectionTag
	 */
	public String getSectionTag() {
		return sectionTag;
	}

	/**
	 * @param sectionTag
	 *            the sectionTag to set
	 */
	public void setSectionTag(String sectionTag) {
		this.sectionTag = sectionTag;
	}

}
