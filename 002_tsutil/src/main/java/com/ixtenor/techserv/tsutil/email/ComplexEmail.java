package com.ixtenor.techserv.tsutil.email;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.text.SubstitutionToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * Class used to provide functionality to generate an email from a template. This class can accommodate the following
 * scenarios:
 * <ol>
 * <li>Email does not contain a repeated section element (Header; Body; Footer)</li>
 * <li>Email contains a repeated section element (Header; Detail 1; Detail 2; Detail N; Footer)</li>
 * </ol>
 *
 * <p><strong>To use this class:</strong> <br>
 * <ol>
 * <li>Obtain an instance of the class</li>
 * <li>Register the body sections of the template with <code>setBodySections()</code> or
 * <code>addBodySection()</code>.</li>
 * <li>For each section in the template set its substitution values. These are kept in the internal
 * <code>valuesMap</code>.
 * <br>For sections without repeating groups use the <code>setSectionVariableValues()</code> method.
 * <br>For groups that have repeating sections, use the <code>setSectionDetails()</code> method to repeat the section
 * for each set of data.
 * <br>Values common to all sections are set with <code>setGlobalVariableValues()</code>.
 * </li>
 * <li>Call the <code>generateBody()</code> method.</li>
 * </ol>
 * </p>
 */
public class ComplexEmail extends BasicEmail
{
  /**
   * Reserved section name used for global substitution values.
   */
  public static final String globalsGroup = "%%global%%";
  /**
   * Keys in valuesMap are the section name plus one of these suffixes, e.g. "Items.values" and
   * "Items.details", so one section can hold plain values and detail maps side by side.
   */
  public static final String detailsSuffix = ".details";
  public static final String valuesSuffix = ".values";

  // Stores text sections that have been parsed from the template
  protected Collection<TextSection> bodySections;

  // Holds the substitution values for above sections
  protected final Map<String, Object> valuesMap;

  // Tokens that are valid for every section of the email.
  protected Collection<SubstitutionToken> globalTokens;

  public ComplexEmail()
  {
    bodySections = new ArrayList<TextSection>();
    globalTokens = new ArrayList<SubstitutionToken>();
    // The values map is case-insensitive, so "header.values" and "Header.values" are the same
    // entry.
    valuesMap = new CaseInsensitiveMap();
  }

  /**
   * Sets the common substitution values for this email.
   *
   * @param valuesMap values to replace
   * @throws Exception
   */
  public void setGlobalVariableValues(final Map<String, Object> valuesMap) throws Exception
  {
    // Globals are stored under "%%global%%.values" and read back by addGlobals through
    // getSectionValues.
    setSectionValues( globalsGroup, valuesSuffix, valuesMap );
  }

  /**
   * Sets the substitution values for the section represented by <code>sectionName</code>.
   *
   * @param sectionName name of template section. (i.e. Header, Body, Footer)
   * @param valuesMap substitution values
   * @throws Exception
   */
  public void setSectionVariableValues(final String sectionName, final Map<String, Object> valuesMap) throws Exception
  {
    setSectionValues( sectionName, valuesSuffix, valuesMap );
  }

  /**
   * Repeats the section represented by <code>sectionName</code> <code>values.size()</code> number of times. Each detail
   * map will be used against the section to create the repeated text blocks.
   *
   * @param sectionName name of template section. (i.e. Header, Body, Footer)
   * @param valuesMap Map of detail maps.
   * @throws Exception
   */
  public void setSectionDetails(final String sectionName, final Collection<Map<String, Object>> valuesMap) throws Exception
  {
    // Stored under the ".details" key, where getSectionDetailValues later requires a Collection.
    setSectionValues( sectionName, detailsSuffix, valuesMap );
  }

  /**
   * Adds values for a section. Sets either global, section or detail values that get processed internally.
   *
   * @param sectionName name of template section. (i.e. Header, Body, Footer).
   * @param sectionSuffix suffix used to denote the type of variables used for substitution. (global, detail, section)
   * @param values substitution values
   * @throws Exception
   */
  public void setSectionValues(final String sectionName, final String sectionSuffix, final Object values) throws Exception
  {
    Log.beginLibTrace( "Section: " + sectionName + ", Suffix: " + sectionSuffix );
    try {
      // Each argument goes through Util.check before anything is stored.
      Util.check( sectionName, "Email Section Name" );
      Util.check( sectionSuffix, "Email Section Name Suffix" );
      Util.check( values, "Email Section values" );

      String sectionFullName = sectionName + sectionSuffix;
      // A second call for the same name and suffix, in any letter case, replaces the earlier
      // values. Only a trace message records the replacement.
      if( getValuesMap().put( sectionFullName, values ) != null ) {
        Log.libTrace( "addSectionValues: Possible error: Overrode values for section " + sectionFullName
            + " with new values" );
      }
    }
    finally {
      Log.endLibTrace();
    }
  }

  /**
   * Gets the values for the given section
   *
   * @param sectionName email section name for which to get values
   * @return section values
   * @throws Exception
   */
  public Map<String, Object> getSectionValues(final String sectionName) throws Exception
  {
    Map<String, Object> retValue = null;
    Object obj = getSectionValues( sectionName, valuesSuffix );
    // A section with no stored values gets a new empty map, not null, so callers can add to the
    // result without a null check.
    if( obj == null ) {
      retValue = new CaseInsensitiveMap();
    }
    else {
      // Anything stored under ".values" that is not a Map raises RuleError, e.g. a collection
      // passed to setSectionValues with the values suffix.
      if( !(obj instanceof Map) ) {
        throw new RuleError( "Values map: Expected Map but got " + obj.getClass().getName() );
      }
      retValue = (Map<String, Object>) obj;
    }

    return retValue;
  }

  /**
   * Gets the detail values for the given section
   *
   * @param sectionName email section name for which to get values
   * @return section detail values
   * @throws Exception
   */
  public Collection<Map<String, Object>> getSectionDetailValues(final String sectionName) throws Exception
  {
    Collection<Map<String, Object>> retValue = null;
    Object obj = getSectionValues( sectionName, detailsSuffix );
    // A section with no detail values gets an empty list, which generateBody treats as nothing to
    // render.
    if( obj == null ) {
      retValue = new ArrayList<Map<String, Object>>();
    }
    else {
      if( !(obj instanceof Collection<?>) ) {
        throw new RuleError( "Values map: Expected Collection but got " + obj.getClass().getName() );
      }
      retValue = (Collection<Map<String, Object>>) obj;
    }

    return retValue;
  }

  /**
   * Gets the values that have been set for the given section.
   *
   * @param sectionName email section name for which to get values
   * @param sectionSuffix suffix used to denote the type of variables used for substitution. (global, detail, section)
   * @return section values
   * @throws Exception
   */
  public Object getSectionValues(final String sectionName, final String sectionSuffix) throws Exception
  {
    Util.check( sectionName, "Email Section Name" );
    Util.check( sectionSuffix, "Email Section Name Suffix" );

    String sectionFullName = sectionName + sectionSuffix;
    return getValuesMap().get( sectionFullName );
  }

  /**
   * Generates the email body from the template sections and the substitution values set for each of them.
   *
   * @return the generated email body
   * @throws Exception
   */
  @Override
  public String generateBody() throws Exception
  {
    Log.beginLibTrace();
    try {
      loadTemplate();

      // Sections are rendered in the order they were registered, and the body is their
      // concatenation.
      StringBuilder sb = new StringBuilder();
      for( Object obj : getBodySections() ) {
        TextSection section = (TextSection) obj;
        if( section instanceof NonRepeatingTextSection ) {
          NonRepeatingTextSection nonRepeatingSection = (NonRepeatingTextSection) section;
          // A copy, so the caller's stored section values stay as they were set.
          Map<String, Object> tmp = new CaseInsensitiveMap( getSectionValues( nonRepeatingSection.getSectionTag() ) );
          BaseTokenReplacer tr = nonRepeatingSection.getTokenReplacer();
          // Token replacer values are added after the section values, so they win on a shared key.
          // addGlobals then lets globals win over both.
          if( tr != null )
            tmp.putAll( nonRepeatingSection.getTokenReplacer().getValuesMap() );
          Map<String, Object> values = addGlobals( tmp );
          sb.append( nonRepeatingSection.generate( values ) );
        }
        else if( section instanceof RepeatingTextSection ) {
          RepeatingTextSection repeatingSection = (RepeatingTextSection) section;

          Map<String, Object> tmp = new CaseInsensitiveMap( getSectionValues( repeatingSection.getSectionTag() ) );
          BaseTokenReplacer tr = repeatingSection.getTokenReplacer();
          if( tr != null )
            tmp.putAll( repeatingSection.getTokenReplacer().getValuesMap() );
          Map<String, Object> values = addGlobals( tmp );
          Collection<Map<String, Object>> details = getSectionDetailValues( repeatingSection.getSectionTag() );

          // A repeating section with no detail maps, or whose conditions fail (null), adds nothing,
          // not even its header or footer.
          if( !Util.isEmpty( details ) ) {
            String text = repeatingSection.generate( values, details );
            if( text != null ) {
              sb.append( text );
            }
          }
        }
        else {
          // Any TextSection subclass other than these two fails the whole body.
          throw new RuleError( "Unsupported Email Section: " + section.getClass().getName() );
        }
      }

      // emailBody is assigned only after every section succeeds. If generation throws, the finally
      // logs whatever value emailBody held before.
      emailBody = sb.toString();
    }
    finally {
      Log.endLibTrace( emailBody );
    }

    return emailBody;
  }

  /**
   * returns substitution values for the given section, plus any global values. Global values override section values,
   * where values are duplicated.
   *
   * @param vals substitution values
   * @return section values plus global values.
   * @throws Exception
   */
  public Map<String, Object> addGlobals(final Map<String, Object> vals) throws Exception
  {
    // A new map is built on each call, so the maps passed in and the stored global map are only
    // read, not changed.
    Map<String, Object> retValue = new CaseInsensitiveMap();
    Log.beginLibTrace();
    try {
      if( !Util.isEmpty( vals ) ) {
        retValue.putAll( vals );
      }
      // Globals are applied last, so they replace section values that share a key, compared
      // case-insensitively.
      Map<String, Object> tmp = getSectionValues( globalsGroup );
      if( !Util.isEmpty( tmp ) ) {
        retValue.putAll( tmp );
      }
    }
    finally {
      Log.endLibTrace( retValue );
    }

    return retValue;
  }

  @Override
  protected void parseTemplateText() throws Exception
  {
    super.parseTemplateText();

    // Each section takes its text from getTemplateBody, so this loop must run after the base
    // parse.
    for( TextSection section : getBodySections() ) {
      section.loadSectionTemplate( getTemplateBody() );
    }
  }

  /**
   * @return the globalTokens
   */
  public Collection<SubstitutionToken> getGlobalTokens()
  {
    return this.globalTokens;
  }

  /**
   * @param newValue the globalTokens to set
   */
  public void setGlobalTokens(final Collection<SubstitutionToken> newValue)
  {
    this.globalTokens = newValue;
  }

  /**
   * Replaces the body sections of this email with the given sections.
   *
   * @param sections sections of the email representing named sections that each have the ability to accept their own
   * sets of substitution tokens
   */
  public void setBodySections(final TextSection[] sections)
  {
    Log.beginLibTrace( sections );
    try {
      // Existing sections are cleared even when the new array is null or empty.
      getBodySections().clear();

      if( !Util.isEmpty( sections ) ) {

        for( TextSection sec : sections ) {
          addBodySection( sec );
        }
      }
      else {
        Log.debug( "Given token array is empty. No tokens to register." );
      }
    }
    finally {
      Log.endLibTrace();
    }
  }

  /**
   * Adds the given section to the collection of body sections.
   *
   * @param sec the section to add
   */
  public void addBodySection(final TextSection sec)
  {
    getBodySections().add( sec );
  }

  /**
   * @return the bodySections
   */
  public Collection<TextSection> getBodySections()
  {
    return bodySections;
  }

  /**
   * @return the valuesMap
   */
  public Map<String, Object> getValuesMap()
  {
    return valuesMap;
  }
}
