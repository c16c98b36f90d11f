package com.ixtenor.techserv.tsutil.error;

/**
 * This informational exception is triggered when a rule is invoked recursively
 * within the same stack.
 * 
 */
public class RecursiveInvocationBlocked extends RuleInfo {
    private static final long serialVersionUID = -1177445691961637818L;

    /**
     * Extends RuleInfo, not RuleError, so handlers that catch RuleError do not see it.
     */
    public RecursiveInvocationBlocked (String name) {
        super("Ignoring recursive rule invocation: " + name);
    }

}
