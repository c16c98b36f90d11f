/*
 * Formats amounts as currency strings. A non-null value is converted to a BigDecimal through its
 * string form. Given a usable ISO 4217 code, the amount is formatted by the default locale's
 * currency NumberFormat using that currency's standard fraction digits; otherwise
 * DarUtil.getFormattedCurrency formats it with Util.getUserData. A null value returns null.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.util.DarUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

public class Format
{
	public static String currency( Object value, String isoCurrencyCode) throws Exception
	{
		String ret = null;
		String strValue = null;
		if ( value == null )
		{
			strValue = null;
		}
		else if ( value instanceof BigDecimal )
		{
			// toPlainString avoids exponent notation; for any other type, toString must give text
			// that BigDecimal can parse, or the constructor throws NumberFormatException.
			strValue = ((BigDecimal) value).toPlainString();
		}
		else
		{
			strValue = value.toString();
		}
		if ( strValue != null )
		{
			final BigDecimal bdValue = new BigDecimal( strValue );
			if ( !Util.isEmpty( isoCurrencyCode) )
			{
				// Currency.getInstance throws IllegalArgumentException for an unknown code, so
				// such a code fails instead of reaching the fallback.
				final Currency currency = Currency.getInstance( isoCurrencyCode);
				// getDefaultFractionDigits is -1 for pseudo-currencies, which leaves ret null and
				// routes them to the fallback below.
				if (( currency != null ) && ( currency.getDefaultFractionDigits() >= 0 ))
				{
					final NumberFormat fmt = NumberFormat.getCurrencyInstance();
					fmt.setCurrency( currency );
					// Setting both the minimum and the maximum fixes the decimals, e.g. 2 for USD
					// and 0 for JPY, and the value is rounded to fit.
					fmt.setMinimumFractionDigits( currency.getDefaultFractionDigits() );
					fmt.setMaximumFractionDigits( currency.getDefaultFractionDigits() );
					ret = fmt.format( bdValue );
				}
			}
			if (ret == null)
			{
				ret = DarUtil.getFormattedCurrency( bdValue, Util.getUserData() );
			}
		}
		return ret;
	}
	
	public static String currency( Object value) throws Exception
	{
		return currency( value, (String) null);
	}
	
	public static void main(String[] args)
	{
		final String[] codes = { "USD", "JPY", "OMR", "GBP", "FRF" };
		BigDecimal value = new BigDecimal( "-987123.456789" );

		Currency c;

		NumberFormat fmt;
		fmt = NumberFormat.getCurrencyInstance();
		for ( final String code : codes )
		{
			c = Currency.getInstance( code );
			// One NumberFormat is reused for every code, so its currency and digits are reset on
			// each pass.
			fmt.setCurrency( c );
			fmt.setMinimumFractionDigits( c.getDefaultFractionDigits() );
			fmt.setMaximumFractionDigits( c.getDefaultFractionDigits() );
			System.out.println( code + ": " + fmt.format( value ) );
		}
	}
}
