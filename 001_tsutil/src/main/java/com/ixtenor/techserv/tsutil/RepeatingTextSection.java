package com.ixtenor.techserv.tsutil;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * Text section that generates a repeating block of detail text,
 * one repetition per map of values.
 * <p>
 * Unlike NonRepeatingTextSection, allows optional
 * header and footer text sections to be specified.
 * Such optional subsections can be specified when instantiating 
 * a repeating section or via calls to setHeader and setFooter.
 * The header and footer are only generated when detail text 
 * was produced.
 */
public class RepeatingTextSection extends TextSection {
	
	/**
	 * Either subsection may be null. A null subsection is simply left out of the output.
	 */
	protected NonRepeatingTextSection			header;
	protected NonRepeatingTextSection			footer;

	/**
	 * Fully qualified constructor.
	 * Pass null for header or footer if not used.
	 * @param tag Tag to use for section.
	 * @param hdr Header section, or null
	 * @param ftr Footer section, or null
	 */
	public RepeatingTextSection(String tag, NonRepeatingTextSection hdr, NonRepeatingTextSection ftr) {
		super(tag);
		header		= hdr;
		footer		= ftr;
	}

	/** 
	 * Basic constructor.
	 * Set header and footer post-construction if needed.
	 * @param tag Tag to use for section
	 */
	public RepeatingTextSection(String tag) {
		super(tag);
	}
	
	/**
	 * Loads the template text specified and passes it to similar functions in header and footer. 
	 * Overrides base class method.
	 */
	@Override
	public void loadSectionTemplate(String templateText) throws Exception {
		Log.beginLibTrace(templateText);
		try {
			// Header and footer receive the same template text as this section itself.
			super.loadSectionTemplate(templateText);
			if (header != null)
				header.loadSectionTemplate(templateText);
			if (footer != null)
				footer.loadSectionTemplate(templateText);
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Generates the section value from a map.
	 * @param allSectionValues a map of all section values
	 * @param detailMaps list of maps of substitution values, one per detail row
	 * @return generated template given section values
	 */
	@SuppressWarnings("unchecked")	//initialization of temporary instance v in for loop
	protected String generate(Map<String, Object> allSectionValues, Collection<Map<String, Object>> detailMaps) throws Exception {
		String retValue = null;
		Log.beginLibTrace();
		try {
			// checkConditions rejects a null value map or a null detail collection before anything
			// is generated.
			if (checkConditions(allSectionValues, detailMaps)) {
				StringBuilder sb = new StringBuilder();
				
				//generate detail text, then header and footer if details available
				if (!Util.isEmpty(detailMaps)) {
					StringBuilder detailText = new StringBuilder();
					// Each row is copied into a CaseInsensitiveMap, so template keys match
					// regardless of case. The caller's row maps are never modified.
					for (Object obj : detailMaps) {
						Map<String, Object> v = new CaseInsensitiveMap();
						v.putAll((Map) obj);
						detailText.append(generate(v));
					}
					// Header and footer appear only if the rows produced some text. If every row
					// generates an empty string, the section is empty.
					if (!Util.isEmpty(detailText)) {
						if (header != null) {
							// Header and footer are filled from allSectionValues, never from the
							// row maps.
							sb.append(header.generate(allSectionValues));
						}
						sb.append(detailText);
						if (footer != null) {
							sb.append(footer.generate(allSectionValues));
						}
					}
				} else {
					Log.debug("No details to include in section");
				}
				// Empty detail yields an empty string. Null is returned only when the condition
				// check fails.
				retValue = sb.toString();
			} else {
				Log.libTrace("Section will not be generated because condition check failed: " + getSectionTag()); 
			}				
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Test section conditions to determine whether it would be appropriate to generate the section.
	 * Stub method that always allows generation to proceed.
	 * Override in subclasses to implement needed condition checks.
	 * @param allSectionValues a map of all section values
	 * @param detailMaps list of maps of all substitution values for all rows
	 * @return true if generation should be attempted
     * @throws RuleError if null arguments
	 */
	protected boolean checkConditions(Map<String, Object> allSectionValues, Collection<Map<String, Object>> detailMaps) throws RuleError {
		// Overrides that add their own checks should keep these null checks, or generate may reach
		// a null collection.
		Util.check(allSectionValues, "All Section Values map");
		Util.check(detailMaps, "Detail section maps");
		return true;
	}
	
	/**
	 * Gets header subsection.
	 * @return header section or null if none.
	 */
	public NonRepeatingTextSection getHeader() {
		return header;
	}

	/**
	 * Sets subsection to use for header.
	 * @param newValue header subsection or null
	 */
	public void setHeader(NonRepeatingTextSection newValue) {
		header = newValue;
	}

	/**
	 * Gets footer subsection.
	 * @return footer section or null if none
	 */
	public NonRepeatingTextSection getFooter() {
		return footer;
	}

	/**
	 * Sets subsection to use for footer.
	 * @param newValue footer subsection or null
	 */
	public void setFooter(NonRepeatingTextSection newValue) {
		footer = newValue;
	}

}
