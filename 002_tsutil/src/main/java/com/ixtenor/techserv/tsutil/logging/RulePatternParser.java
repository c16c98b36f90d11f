package com.ixtenor.techserv.tsutil.logging;

import com.ixtenor.techserv.tsutil.Util;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A Log4j Conversion Pattern Parser that adds additional %-based tags specific
 * to Rules.
 * 
 */
public class RulePatternParser extends PatternParser {
  /*
   * Logger Attribute Conversion Chars (also called conversion tags). These are supported by
   * this class, in addition to what Log4j already supports.
   */
  
  /**
   * Tag for attribute %T that will be used in patterns for writing a log4j entry that
   * includes the name of the currently executing rule: <code>%T</code>.
   */
  public static final char RULE_TAG_CHAR = 'T';
  
  /**
   * Tag for attribute %V that will be used in patterns for writing a log4j entry that
   * includes the version of the currently executing rule: <code>%V</code>.
   */
  public static final char RULE_VERSION_CHAR = 'V';
  
  /**
   * Tag for attribute %R that will be used in patterns for writing a log4j entry that
   * includes the nested recursion level of the currently executing rule: <code>%R</code>.
   */
  public static final char RULE_RECURSION_DEPTH_CHAR = 'R';
  
  /**
   * These values are read from Util once, in the constructor, and are returned by the getters.
   * The converters read the rule context from Util at the time of each event.
   */
  private String ruleTag;
  private String ruleVersion;
  private String recursionDepth;

  /**
   * Constructs the parser for the given pattern.
   * 
   * @param pattern Log4j LoggingEvent log-entry pattern.
   */
  public RulePatternParser(String pattern) {
    super(pattern);

    setRuleTag(Util.getRuleTag());
    setRuleVersion(Util.getRuleVersion());
    setRuleRecursionDepth(Util.getRuleRecursionDepth());
  }
  
  /**
   * @return This rule's tag.
   */
  public String getRuleTag()
  {
    return ruleTag;
  }
  
  /**
   * Sets the rule tag, e.g. the name of the currently executing rule.
   * 
   * @param ruleTag The tag of the given rule.
   */
  public void setRuleTag(String ruleTag)
  {
    this.ruleTag = ruleTag;
  }
  
  /**
   * @return This rule's version.
   */
  public String getRuleVersion()
  {
    return ruleVersion;
  }
  
  /**
   * Sets the rule version, e.g. the major and minor version of the currently
   * executing rule.
   * 
   * @param ruleVersion The ruleVersion of the given rule.
   */
  public void setRuleVersion(String ruleVersion)
  {
    this.ruleVersion = ruleVersion;
  }
  
  /**
   * @return The recursion depth (0=top-level, 1=1st nested call, 2=2nd nested call, etc.).
   */
  public String getRuleRecursionDepth()
  {
    return recursionDepth;
  }
  
  /**
   * Sets the recursion depth (0=top-level, 1=1st nested call, 2=2nd nested call, etc.).
   * 
   * @param recursionDepth The recursion depth (0=top-level, 1=1st nested call, 2=2nd nested 
   *                       call, etc.).
   */
  public void setRuleRecursionDepth(int recursionDepth)
  {
    // The depth is stored as text once, so a depth of 2 becomes "2".
    this.recursionDepth = Integer.toString(recursionDepth);
  }

  /**
   * An inner class, so convert reads the current rule context from Util and ignores the
   * event itself.
   */
  private class RuleTagPatternConverter extends PatternConverter 
  {
    RuleTagPatternConverter(FormattingInfo formattingInfo) 
    {
      super(formattingInfo);
    }

    protected String convert(LoggingEvent event) 
    {
      return Util.getRuleTag();
    }
  }

  private class RuleVersionPatternConverter extends PatternConverter 
  {
    RuleVersionPatternConverter(FormattingInfo formattingInfo) 
    {
      super(formattingInfo);
    }

    protected String convert(LoggingEvent event) 
    {
      return Util.getRuleVersion();
    }
  }

  private class RuleRecursionDepthPatternConverter extends PatternConverter 
  {
    RuleRecursionDepthPatternConverter(FormattingInfo formattingInfo) 
    {
      super(formattingInfo);
    }

    protected String convert(LoggingEvent event) 
    {
      return String.valueOf(Util.getRuleRecursionDepth());
    }
  }

  @Override
  protected void finalizeConverter(char c) 
  {
    PatternConverter pc = null;
    
    // The three rule chars are checked before log4j's own handling, so they take precedence over
    // any built-in letter with the same char.
    switch  (c) 
    {
    case RULE_TAG_CHAR:
      //
      // Instantiate the attribute converter and clear the current literal
      // being processed for the rule tag string (we want a %T, not %<literal>T) 
      //
      pc = new RuleTagPatternConverter(formattingInfo);
      // These converters are built with the parsed formatting info, so modifiers such as %-10T
      // are applied to these tags.
      this.currentLiteral.setLength(0);
      break;

    case RULE_VERSION_CHAR:
      //
      // Instantiate the attribute converter and clear the current literal
      // being processed for the rule version string (we want a %V, not %<literal>V)
      //
      pc = new RuleVersionPatternConverter(formattingInfo);
      this.currentLiteral.setLength(0);
      break;

    case RULE_RECURSION_DEPTH_CHAR:
      //
      // Instantiate the attribute converter and clear the current literal
      // being processed for the rule recursion depth string (we want a %R, not %<literal>R)
      //
      pc = new RuleRecursionDepthPatternConverter(formattingInfo);
      this.currentLiteral.setLength(0);
      break;

    default:
      // Every other char, including the d, p and m used in the default formats, goes to log4j's
      // parser.
      super.finalizeConverter(c);
    }
    
    //
    // If a new converter has been created, add it to the
    // log4j parser's converter list.
    //
    if (pc != null) 
    {
      // addConverter also resets the parser's state and formatting info, so parsing carries on
      // with the next literal text.
      addConverter(pc);
    }
  }
}
