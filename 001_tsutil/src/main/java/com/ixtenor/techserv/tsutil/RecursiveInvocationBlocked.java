package com.ixtenor.techserv.tsutil;

/**
 * Signals that a recursive rule invocation was ignored. This is an informational exception only, and does not indicate a failure.
 */
public class RecursiveInvocationBlocked extends RuleInfo {

    /**
     * This is fixed so the serialized form stays compatible when the class changes.
     */
    private static final long serialVersionUID = -1177445691961637818L;

    /**
     * @param name
     *            name of rule being invoked
     */
    public RecursiveInvocationBlocked(String name) {
        super("Ignoring recursive rule invocation: " + name);
    }

}
