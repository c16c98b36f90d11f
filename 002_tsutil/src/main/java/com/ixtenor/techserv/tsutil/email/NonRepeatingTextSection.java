package com.ixtenor.techserv.tsutil.email;

/**
 * Represents a section in an email template where that section does not contain any repeating elements. (i.e. no detail
 * maps are required to generate this template section).
 */
public class NonRepeatingTextSection extends TextSection
{
  /**
   * Creates a new instance of a non-repeated section in a template.
   *
   * @param tag identifier of the section that will be populated with data.
   */
  public NonRepeatingTextSection(String tag)
  {
    // Adds nothing to TextSection. ComplexEmail renders this type once, using section and global
    // values.
    super( tag );
  }
}
