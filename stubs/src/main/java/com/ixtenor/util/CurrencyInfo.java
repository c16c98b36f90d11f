/* Stand-in for the suite server's com.ixtenor.util.CurrencyInfo: the user's base currency (tsutil host stand-in). */
package com.ixtenor.util;

import java.io.Serializable;

public class CurrencyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String currencyCode = "USD";
	private String currencySpecifier = "$";
	private String baseCurrency = "US Dollar - USD";

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getCurrencySpecifier() {
		return currencySpecifier;
	}

	public void setCurrencySpecifier(String currencySpecifier) {
		this.currencySpecifier = currencySpecifier;
	}

	/** The base currency as the suite names it ("<name> - <ISO code>"). */
	public String getBaseCurrency() {
		return baseCurrency;
	}

	public void setBaseCurrency(String baseCurrency) {
		this.baseCurrency = baseCurrency;
	}
}
