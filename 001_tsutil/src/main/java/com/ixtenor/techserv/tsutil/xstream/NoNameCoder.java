/*
 * Name coder that writes "$" and "_" in element names unchanged.
 */
package com.ixtenor.techserv.tsutil.xstream;

import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;

public class NoNameCoder extends XmlFriendlyReplacer {

	public NoNameCoder() {
		super("$", "_");
	}
}
