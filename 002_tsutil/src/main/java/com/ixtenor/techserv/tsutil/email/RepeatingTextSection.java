package com.ixtenor.techserv.tsutil.email;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * Represents a section in an email template whose content is repeated once for each detail map, wrapped by an
 * optional header and footer.
 *
 */
public class RepeatingTextSection extends TextSection
{
  // optional header placed before the repeated content
  protected NonRepeatingTextSection header;

  // optional footer placed after the repeated content
  protected NonRepeatingTextSection footer;

  /**
   * Creates a new instance of a repeated section in a template.
   *
   * @param tag reference to section in template. (i.e. Header, Body, Footer)
   * @param hdr header information to include before the repeated content.
   * @param ftr footer information to include after the repeated content.
   */
  public RepeatingTextSection(final String tag, final NonRepeatingTextSection hdr, final NonRepeatingTextSection ftr)
  {
    super( tag );
    // Header and footer may be null; generate and loadSectionTemplate then skip them.
    this.header = hdr;
    this.footer = ftr;
  }

  /**
   * Creates a new instance of a repeated section in a template.
   *
   * @param tag reference to section in template. (i.e. Header, Body, Footer)
   */
  public RepeatingTextSection(final String tag)
  {
    super( tag );
  }

  @Override
  public void loadSectionTemplate(final String templateText) throws Exception
  {
    Log.beginLibTrace( templateText );
    try {
      // Header and footer load from the same template text as the repeated section.
      super.loadSectionTemplate( templateText );
      if( header != null ) {
        header.loadSectionTemplate( templateText );
      }
      if( footer != null ) {
        footer.loadSectionTemplate( templateText );
      }
    }
    finally {
      Log.endLibTrace();
    }
  }

  /**
   * Generates the body text for a repeating section.
   *
   * @param allSectionValues global values plus values for this particular section. These values are used to
   * generate the header and footer.
   * @param detailMaps values for the repeating parts of the email, one map per repetition.
   * @return the body of the email as a single string.
   * @throws Exception
   */
  protected String generate(final Map<String, Object> allSectionValues,
                            final Collection<Map<String, Object>> detailMaps) throws Exception
  {
    String retValue = null;
    Log.beginLibTrace();
    try {
      // Determine whether the text for this part should be generated.
      if( checkConditions( allSectionValues, detailMaps ) ) {
        StringBuilder sb = new StringBuilder();
        if( !Util.isEmpty( detailMaps ) ) {
          StringBuilder detailText = new StringBuilder();
          // Each row sees only its own detail map, copied into a case-insensitive map. Section and
          // global values are not merged into the rows.
          for( Object obj : detailMaps ) {
            Map<String, Object> v = new CaseInsensitiveMap();
            v.putAll( (Map<String, Object>) obj );
            detailText.append( generate( v ) );
          }

          // Header and footer are added only when the rows produced text. E.g. three detail maps
          // that all render empty give "".
          if( !Util.isEmpty( detailText ) ) {
            if( header != null ) {
              sb.append( header.generate( allSectionValues ) );
            }

            sb.append( detailText );
            if( footer != null ) {
              sb.append( footer.generate( allSectionValues ) );
            }
          }
        }
        else {
          Log.debug( "No details to include in section" );
        }

        // When checkConditions passes this is a string, possibly empty. When it fails, null is
        // returned instead.
        retValue = sb.toString();
      }
      else {
        Log.libTrace( "Section will not be generated because condition check failed: " + getSectionTag() );
      }
    }
    finally {
      Log.endLibTrace( retValue );
    }
    return retValue;
  }

  /**
   * Allows subclasses to control the logic behind what causes a section to be generated or not.
   *
   * @param allSectionValues global values plus values for this particular section
   * @param detailMaps values for the repeating parts of the email.
   * @return true if the section should be generated.
   * @throws RuleError when either argument is not specified
   */
  protected boolean checkConditions(final Map<String, Object> allSectionValues,
                                    final Collection<Map<String, Object>> detailMaps) throws RuleError
  {
    // Make sure the all values properties aren't empty
    Util.check( allSectionValues, "All Section Values map" );
    Util.check( detailMaps, "Detail section maps" );

    // Subclasses return false to skip the whole section, header and footer included.
    return true;
  }

  /**
   * @return the header
   */
  public NonRepeatingTextSection getHeader()
  {
    return this.header;
  }

  /**
   * @param newValue the header to set
   */
  public void setHeader(final NonRepeatingTextSection newValue)
  {
    this.header = newValue;
  }

  /**
   * @return the footer
   */
  public NonRepeatingTextSection getFooter()
  {
    return this.footer;
  }

  /**
   * @param newValue the footer to set
   */
  public void setFooter(final NonRepeatingTextSection newValue)
  {
    this.footer = newValue;
  }
}
