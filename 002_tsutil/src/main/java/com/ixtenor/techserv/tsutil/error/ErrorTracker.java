/*
 * Contract for objects that gather errors of any kind into a RuleErrorList and report whether any
 * exist.
 */
package com.ixtenor.techserv.tsutil.error;

public interface ErrorTracker {

    public RuleErrorList getErrors();
    
    public void addError(Object error);
    
    public boolean hasErrors();
    
}
