/*
 * A BaseTokenReplacer with token auto-registration switched on; each constructor sets the flag
 * after the superclass constructor has taken any given tokens.
 */
package com.ixtenor.techserv.tsutil;

public class AutoTokenReplacer extends BaseTokenReplacer {

    public AutoTokenReplacer() {
        setAutoRegisterTokens(true);
    }

    public AutoTokenReplacer(String[] tokenArray) throws Exception {
        super(tokenArray);
        setAutoRegisterTokens(true);
    }

    public AutoTokenReplacer(SubstitutionToken[] tokenArray) throws Exception {
        super(tokenArray);
        setAutoRegisterTokens(true);
    }
}
