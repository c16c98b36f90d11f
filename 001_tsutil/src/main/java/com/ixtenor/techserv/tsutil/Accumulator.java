/*
 * Keeps a running BigDecimal total that starts at zero and adds values one at a time, with
 * optional debug logging of each step. The total can be rounded to a configured scale and rounding
 * mode.
 */
package com.ixtenor.techserv.tsutil;

import java.math.BigDecimal;

public class Accumulator {

    private BigDecimal  value        = BigDecimal.ZERO;
    private String      name;
    private int         roundingMode = BigDecimal.ROUND_HALF_UP;
    private int         decimals     = 2;

    public Accumulator(String variableName) {
        this.name = variableName;
    }

    /**
     * Null augends are ignored. The log text is built before the new total is stored, so it reads
     * old + augend = new, e.g. 1.20 + 0.305 = 1.505.
     */
    public void add(BigDecimal augend) {
        if (augend != null) {
            BigDecimal newValue;
            newValue = this.value.add(augend);
            if (Log.logDebug()) {
                Log.debug(this.name
                        + ": "
                        + this.value.toPlainString()
                        + " + "
                        + augend.toPlainString()
                        + " = "
                        + newValue.toPlainString());
            }
            this.value = newValue;
        }
    }

    public BigDecimal value() {
        return value;
    }

    public void round() {
        // Rounds the stored total in place; with the defaults of 2 decimals and half-up, 1.505
        // becomes 1.51. Until this is called the total keeps full scale.
        this.value = this.value.setScale(decimals, roundingMode);
    }

    public String getName() {
        return this.name != null ? this.name : "(unnamed variable)";
    }

    public void setName(String newValue) {
        this.name = newValue;
    }

    public int getDecimals() {
        return this.decimals;
    }

    public void setDecimals(int newValue) {
        this.decimals = newValue;
    }

    public int getRoundingMode() {
        return this.roundingMode;
    }

    public void setRoundingMode(int newValue) {
        this.roundingMode = newValue;
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
