package com.ixtenor.techserv.tsutil;

/**
 * This class adds no behaviour of its own and differs from TextSection only by type.
 */
public class NonRepeatingTextSection extends TextSection {

	/**
	 * Create a section with the specified tag.
	 *
	 * @param tag The section tag.
	 */
	public NonRepeatingTextSection(String tag) {
		super(tag);
	}

}
