package com.ixtenor.techserv.tsutil;

import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;

/**
 * Replacer for XML names that leaves '$' and '_' unchanged.
 */
public class NoNameCoder extends XmlFriendlyReplacer {
	
    public NoNameCoder() {
        // Maps "$" and "_" to themselves, so names keep them unchanged.
        super("$", "_");
    }

}
