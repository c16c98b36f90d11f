/*
 * Declares a contract for collecting errors of any object type and reporting them.
 */
package com.ixtenor.techserv.tsutil;

public interface ErrorTracker
{
	public RuleErrorList getErrors();
	public void addError(Object errObj);
	public boolean hasErrors();
	
}
