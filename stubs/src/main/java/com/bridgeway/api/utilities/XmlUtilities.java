/* Stand-in for the suite server's com.bridgeway.api.utilities.XmlUtilities: XPath evaluation through the JDK (tsutil host stand-in). */
package com.bridgeway.api.utilities;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class XmlUtilities {

	private XmlUtilities() {
	}

	/**
	 * Evaluates the XPath expression against the node. The result type is one of "String",
	 * "Number", "Boolean", "Node" or "NodeSet" (case-insensitive; null means "String").
	 */
	public static Object xpathEvaluate(String expression, Node node, String resultType) throws Exception {
		QName type;
		String t = resultType == null ? "string" : resultType.toLowerCase();
		switch (t) {
		case "string":
			type = XPathConstants.STRING;
			break;
		case "number":
			type = XPathConstants.NUMBER;
			break;
		case "boolean":
			type = XPathConstants.BOOLEAN;
			break;
		case "node":
			type = XPathConstants.NODE;
			break;
		case "nodeset":
			type = XPathConstants.NODESET;
			break;
		default:
			throw new IllegalArgumentException("Unknown XPath result type: " + resultType);
		}
		XPath xpath = XPathFactory.newInstance().newXPath();
		return xpath.evaluate(expression, node, type);
	}
}
