package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.delimited.DelimitedRecord;
import java.util.Arrays;

/**
 * Implementation of class for using pipe '|' character as delimiter.<br />
 * <br />
 * This class is the base for pipe-delimited record processors.
 */
public abstract class PipeDelimitedRecord<E> extends DelimitedRecord
{


  /**
   * Values are joined into one string with the pipe character as the delimiter.
   */
  @Override
  public String formatRecord(String[] values)
  {
    String retValue = null;

    Log.beginLibTrace(values);

    try
    {
      retValue = Convert.toDelimitedString(Arrays.asList(values), "|");
    }
    finally
    {
      Log.endLibTrace(retValue);
    }

    return retValue;
  }
}
