/* Stand-in for the suite server's com.ixtenor.importexport.ImportEngine: holds the variables of an import run
   (tsutil host stand-in). */
package com.ixtenor.importexport;

public class ImportEngine
{
	private final VariableEngine variableEngine = new VariableEngine();

	public ImportEngine()
	{
	}

	public VariableEngine getVariableEngine()
	{
		return variableEngine;
	}
}
