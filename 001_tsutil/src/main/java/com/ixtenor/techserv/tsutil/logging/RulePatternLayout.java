/*
 * A log4j PatternLayout whose only change is to parse patterns with RulePatternParser, so layouts
 * also accept its rule conversion characters.
 */
package com.ixtenor.techserv.tsutil.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

public class RulePatternLayout extends PatternLayout 
{
	public RulePatternLayout()
	{
		super();
	}

	public RulePatternLayout(String pattern)
	{
		super(pattern);
	}
	
	protected PatternParser createPatternParser(String pattern) 
	{
		return new RulePatternParser(pattern);
	}

}
