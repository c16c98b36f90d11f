/*
 * Script command that appends one or more values to a named installer property. It reuses the
 * property name and value list parsed by SetPropertyValues, and changes only the execute step, the
 * usage text and the command token.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

public class AddPropertyValues extends SetPropertyValues 
{
	private static final long serialVersionUID = 6212410481884708974L;

	public AddPropertyValues() { super(); }

    @Override
	public void execute() throws Exception
	{
	    getProperties().addPropertyValue(getPropertyName(), getPropertyValues());

	    info("Appended value(s) to property \"" + getPropertyName() + "\"."
				 + " New value(s): \"" + getPropertyValues() + "\"");
	    
	}

	@Override
	public String usage() {
		return cmdToken() + " <property-name> <value-to-add1>[, <value-to-add2>]...";
	}
	
	@Override
	public String toString()
	{
		return cmdToken() + " [propName="   + getPropertyName() 
    			           + ", propValue=" + getPropertyValues()  + "]";
	}

    @Override
    public String cmdToken() { return "AddPropertyValues"; }

}
