/*
 * Keeps a fixed-width date/time field's value as a Date when the text matches the field's format
 * pattern, and otherwise keeps the trimmed text and records a parse error. For output, it reads
 * the Date back, formats it with the same pattern, pads it to the field width and rejects results
 * wider than the field. Both constructors store the pattern, which parsing and formatting both
 * depend on.
 */
package com.ixtenor.techserv.tsutil;

import java.util.Date;

/**
 * Object that represents a fixed-width date/time field for use in a PositionalRecord.<br />
 * Provides date parsing and formatting based on a format pattern.
 */
public class PositionalDateTimeField extends PositionalTextField
{
  protected String dateTimeFormatPattern;

  public PositionalDateTimeField(String name, int width, String format)
                          throws RuleError
  {
    super(name, width);

    setFormatPattern(format);
  }

  public PositionalDateTimeField(String name, int width, String format, char fill, Text.Justify justifyType) throws RuleError
  {
    super(name, width, fill, justifyType);

    setFormatPattern(format);
  }

  /**
   * Returns null for an empty value and for unparsable text; for unparsable text it first passes
   * the text back through setFieldValue so the parse error is set again.
   */
  public Date getDateTimeValue()
  {
    Date retValue = null;

    Log.beginLibTrace();

    try
    {
      Object obj = getFieldValue();

      if (obj instanceof Date)
      {
        retValue = (Date) obj;
      }
      else if (obj != null)
      {
        // The field value must have been a string and a parse error.
        // We must call setFieldValue to set the parse error so there is a record
        // of this (string validation happens on output).
        setFieldValue(obj);
      }
    }
    finally
    {
      Log.endLibTrace(retValue);
    }

    return retValue;
  }

  @Override
  public void setFieldValue(Object newValue)
  {
    Object value = null;

    Log.beginLibTrace(newValue);

    try
    {
      if (newValue instanceof Date)
      {
        value = newValue;
      }
      else if (newValue != null)
      {
        String strValue = newValue.toString().trim();

        // Null, empty or whitespace-only input leaves value null, which clears the field.
        if (!Util.isEmpty(strValue))
        {
          if (Dates.isValidDate(strValue, getFormatPattern()))
          {
            value = Dates.parseDate(strValue, getFormatPattern());
          }
          else
          {
            value = strValue;
            setParseError("Value is not a valid date or is not in the expected format: " + strValue);
          }
        }
      }
    }
    catch (RuleError re)
    {
      // A RuleError from the date check or parse is only logged; the finally block still stores
      // whatever value was reached, possibly null.
      Log.exception(re);
    }
    finally
    {
      // Runs in finally so the stored value is always replaced, even after an exception.
      super.setFieldValue(value);

      Log.endLibTrace();
    }
  }

  @Override
  public String getFormattedValue() throws RuleError
  {
    String retValue = "";

    Log.beginLibTrace();

    try
    {
      String value = "";

      Date dateValue = getDateTimeValue();

      // Unparsable text yields no Date, so only padding is written.
      if (dateValue != null)
      {
        value = Dates.formatDate(dateValue, getFormatPattern());
      }

      retValue = Text.padToWidth(value, fieldWidth, justify, fillChar, true);

      // An over-long result raises an error naming the field rather than shifting later fields.
      if (retValue.length() > getFieldWidth())
      {
        throw new RuleError(getFieldName() + ": Formatted field value (\"" + retValue + "\") " +
                            "exceeds maximum field width (" + fieldWidth + ")");
      }

    }
    finally
    {
      Log.endLibTrace(retValue);
    }

    return retValue;
  }

  public void setFormatPattern(String formatPattern)
  {
    this.dateTimeFormatPattern = formatPattern;
  }

  public String getFormatPattern()
  {
    return dateTimeFormatPattern;
  }
}
