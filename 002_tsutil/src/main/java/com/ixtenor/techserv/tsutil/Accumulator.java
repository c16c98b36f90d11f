/*
 * A running BigDecimal total with a display name, a scale and a rounding mode. add() folds each
 * non-null augend into the value, treating a null value as zero, and logs the step when debug
 * logging is on. round() applies the scale and mode only when it is called. The constructors
 * default the value to zero, the mode to half-up and the scale to 2.
 */
package com.ixtenor.techserv.tsutil;

import java.math.BigDecimal;

/**************************************************************************
 * Accumulates a named BigDecimal value and holds its rounding and
 * decimal settings.
 *************************************************************************/
public class Accumulator
    {
    /**
     * May be null when a null initial value is passed; add() then starts from zero, while round()
     * and toString() skip it.
     */
    private BigDecimal value;
    private String name;
    /**
     * A BigDecimal rounding-mode int constant passed straight to setScale in round(), which
     * rejects invalid values with IllegalArgumentException.
     */
    private int roundingMode;
    private int decimals;


    public Accumulator()
        {
        this(null, BigDecimal.ZERO);
        setRoundingMode(BigDecimal.ROUND_HALF_UP);
        setDecimals(2);
        }


    public Accumulator(String name)
        {
        this(name, BigDecimal.ZERO);
        }


    public Accumulator(String name, BigDecimal initialValue)
        {
        setValue(initialValue);
        setName(name);
        setRoundingMode(BigDecimal.ROUND_HALF_UP);
        setDecimals(2);
        }


    /*************************************************************************
     * Override this method if you need custom accumulator math.
     * The default implementation simply adds values and (optionally) logs 
     * the result.
     *************************************************************************/
    public void add(BigDecimal augend)
        {
        String msg;

        // a null augend is ignored
        if ((augend != null))
            {
            // 'getValue()' may return null.  that is OK
            BigDecimal oldValue = (getValue() != null) ? getValue() : BigDecimal.ZERO;
            // No rounding happens here, so the scale grows with the inputs: 1.25 plus 0.005 gives
            // 1.255, and a later round() at 2 decimals half-up makes it 1.26.
            BigDecimal newValue = oldValue.add(augend);

            // The guard skips building the message string when debug output is off.
            if (Log.logDebug())
                {
                msg = getName() + ": " + oldValue.toPlainString() + " + " + augend.toPlainString() + " = " + newValue.toPlainString();
                Log.debug(msg);
                }

            setValue(newValue);
            }
        }


    public BigDecimal getValue()
        {
        return this.value;
        }


    protected void setValue(BigDecimal value)
        {
        this.value = value;
        }


    /**********************************************************************
     * Rounds the accumulator value according to its decimal and rounding
     * mode settings.
     *********************************************************************/
    public void round()
        {
        if (getValue() != null)
            setValue(getValue().setScale(getDecimals(), getRoundingMode()));
        }


    public String getName()
        {
        // The fallback keeps log messages from add() readable when no name was set.
        return (this.name != null) ? this.name : "(unnamed accumulator)";
        }


    public void setName(String newValue)
        {
        this.name = newValue;
        }


    public int getDecimals()
        {
        return (this.decimals);
        }


    public void setDecimals(int newValue)
        {
        this.decimals = newValue;
        }


    public int getRoundingMode()
        {
        return (this.roundingMode);
        }


    public void setRoundingMode(int newValue)
        {
        this.roundingMode = newValue;
        }


    @Override
    public String toString()
        {
        // Yields null rather than a string when the value is null.
        return (getValue() != null) ? getValue().toPlainString() : null;
        }
    }
