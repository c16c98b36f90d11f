package com.ixtenor.techserv.tsutil.logging;

import com.ixtenor.techserv.tsutil.RuleContext;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class RulePatternParser extends PatternParser 
{
	
	public static final char RULE_TAG_CHAR = 'T';
	public static final char RULE_VERSION_CHAR = 'V';
	public static final char RULE_RECURSION_DEPTH_CHAR = 'R';
	
	private String ruleTag;
	private String ruleVersion;
	private String recursionDepth;
	
	/**
	 * Rule values are read from the current RuleContext once, when the pattern is parsed. Each
	 * formatted event shows the values of the RuleContext current when it is formatted.
	 */
	public RulePatternParser(String pattern)
	{
		super(pattern);
		
		RuleContext rc = RuleContext.getCurrent();
		
		setRuleTag(rc.getRuleTag());
		setRuleVersion(rc.getRuleVersion());
		setRuleRecursionDepth(rc.getRuleRecursionDepth());
	}
	
	public String getRuleTag()
	{
		return ruleTag;
	}

	public void setRuleTag(String ruleTag)
	{
		this.ruleTag = ruleTag;
	}

	public String getRuleVersion()
	{
		return ruleVersion;
	}

	public void setRuleVersion(String ruleVersion)
	{
		this.ruleVersion = ruleVersion;
	}

	public String getRuleRecursionDepth()
	{
		return recursionDepth;
	}

	public void setRuleRecursionDepth(int recursionDepth)
	{
		// Stored as text because pattern converters must return a String.
		this.recursionDepth = Integer.toString(recursionDepth);
	}

	/**
	 * Ignores the event. These converters are built with the parsed formatting info, so width
	 * and alignment modifiers on %T, %V and %R are applied.
	 */
	private class RuleTagPatternConverter extends PatternConverter 
	{
	    RuleTagPatternConverter(FormattingInfo formattingInfo) 
	    {
	    	super(formattingInfo);
	    }

	    protected String convert(LoggingEvent event) 
	    {
	    	return RuleContext.getCurrent().getRuleTag();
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
	    	return RuleContext.getCurrent().getRuleVersion();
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
	    	return Integer.toString(RuleContext.getCurrent().getRuleRecursionDepth());
	    }
	}

	/**
	 * Overridden from PatternParser.
	 * 
	 * Keys off the pattern chars I added to the layout.
	 */
    protected void finalizeConverter(char c) 
    {
    	// Stays null for the default case, because the base parser adds its own converter.
    	PatternConverter pc = null;
    	
    	switch (c) 
    	{
	   		case RULE_TAG_CHAR:
	   			pc = new RuleTagPatternConverter(formattingInfo);
	   			// Clears the buffered conversion text, as the base parser does, so the consumed
	   			// characters are not later emitted as literal output.
	   			currentLiteral.setLength(0);
	   			break;
	   		case RULE_VERSION_CHAR:
	   			pc = new RuleVersionPatternConverter(formattingInfo);
	   			currentLiteral.setLength(0);
	   			break;
	   		case RULE_RECURSION_DEPTH_CHAR:
	   			pc = new RuleRecursionDepthPatternConverter(formattingInfo);
	   			currentLiteral.setLength(0);
	   			break;
	   		default:
	   			super.finalizeConverter(c);
	   			break;
    	}

    	if (pc != null)
    		addConverter(pc);
    }
}
