/* Stand-in for the suite server's com.ixtenor.importexport.VariableEngine: the named text variables of an import
   run (tsutil host stand-in). */
package com.ixtenor.importexport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class VariableEngine implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<String, String> values = new HashMap<String, String>();

	public VariableEngine()
	{
	}

	/** The variable's value, or null when it is not set. */
	public String getValue(String name)
	{
		return values.get(name);
	}

	public void putValue(String name, String value)
	{
		values.put(name, value);
	}
}
