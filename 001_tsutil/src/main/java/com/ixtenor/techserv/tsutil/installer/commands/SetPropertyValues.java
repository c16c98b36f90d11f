/*
 * Assigns a script property from two arguments, a name and a value string. init runs first: it
 * rejects internal properties and refuses to change an immutable property that already holds a
 * different value. For immediate properties, init also calls execute at once, so the value is in
 * place during setup. execute writes the value through the script's properties and logs it, and a
 * null value is written as an empty string.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.installer.InstallScriptError;
import com.ixtenor.techserv.tsutil.installer.InstallerProperties;

/**
 * Sets a property to its specified value.
 */
public class SetPropertyValues extends InstallerCommand
{
    private static final long serialVersionUID = 4989523633234994570L;

    /** Stores whether the command was executed already. */
    private boolean commandExecuted;

    private String propertyName;
    /**
     * Holds the second argument whole, so a comma-separated list stays one string.
     */
    private String propertyValues;


    //*************************************************************************
    @Override
    public void execute() throws Exception
    {
        setProperty(getPropertyName(), getPropertyValues());
        info("Property \"" + getPropertyName() + "\" set to \"" + getPropertyValues() + "\"");
    }


    //*************************************************************************
    @Override
    public String usage()
    {
        return cmdToken() + " <property-name> <value-to-set1>[, <value-to-set2>]...";
    }


    //*************************************************************************
    @Override
    public int minArguments()
    {
        return 2;
    }


    //*************************************************************************
    @Override
    public int maxArguments()
    {
        return 2;
    }


    //*************************************************************************
    public String getPropertyName()
    {
        return propertyName;
    }


    //*************************************************************************
    public void setPropertyName(String propertyName)
    {
        this.propertyName = propertyName;
    }


    //*************************************************************************
    public String getPropertyValues()
    {
        // Null maps to "" so that execute, toString and the immutable check never see null.
        return this.propertyValues != null ? this.propertyValues : "";
    }


    //*************************************************************************
    public void setPropertyValues(String propertyValues)
    {
        this.propertyValues = propertyValues;
    }


    //*************************************************************************
    @Override
    public String toString()
    {
        return cmdToken() + " [propertyName=" + getPropertyName() + ", propertyValues=" + getPropertyValues() + "]";
    }


    //*************************************************************************
    @Override
    public String cmdToken()
    {
        return "SetPropertyValues";
    }


    //*************************************************************************
    @Override
    public void setArguments(String[] args) throws Exception
    {
        super.setArguments(args);
        setPropertyName(args[0]);
        // The superclass has already required exactly two arguments. The inherited parser keeps
        // commas inside an argument and drops spaces after them, so the arguments "Colors red,
        // blue" give the name "Colors" and the value "red,blue".
        setPropertyValues(args[1]);
    }


    //*************************************************************************
    @Override
    public void init() throws Exception
    {
        super.init();

        // The name comes from setArguments, so the arguments must be set before init is called.
        String propName = getPropertyName();

        // Ensure that the property is not an internal property.
        if (InstallerProperties.isInternalProperty(propName))
        {
            String msg = "Script error: The " + propName +
                " property is an internal property and cannot be set by the script.";
            throw new InstallScriptError(msg);
        }

        // If the property is immutable, ensure that the property doesn't already have a different value.
        if (InstallerProperties.isImmutableProperty(propName))
        {
            // An unset immutable property, or one that already holds the same value, passes: with
            // a current value of "A", setting "A" is allowed and setting "B" throws.
            String currentValue = getProperty(propName);

            if (currentValue != null && !Util.areEqual(currentValue, getPropertyValues()))
            {
                String msg = "Script error: The " + propName + " property cannot be changed once set.";
                throw new InstallScriptError(msg);
            }
        }

        // If the property is required immediately, then execute the command immediately.
        if (InstallerProperties.isImmediateProperty(propName) && !commandExecuted())
        {
            // The flag is read only in init, so it keeps a repeated init from setting the property
            // twice; execute itself does not check the flag.
            execute();
            setCommandExecuted(true);
        }
    }


    //*************************************************************************
    /**
     * Gets a flag that indicates whether the command was executed already.
     *
     * @return Command executed flag.
     */
    protected boolean commandExecuted()
    {
        return this.commandExecuted;
    }


    //*************************************************************************
    /**
     * Sets a flag that indicates whether the command was executed already.
     *
     * @param commandExecuted Command executed flag.
     */
    protected void setCommandExecuted(boolean commandExecuted)
    {
        this.commandExecuted = commandExecuted;
    }
}
