package com.ixtenor.techserv.tsutil;

import java.io.File;

/**
 * Base class for logging exceptions encountered during file processing. When
 * an exception occurs during a file parse that should be logged to notify user
 * the mesage text should be categorized and written generically, and the line
 * and column where the error was encountered, along with any helpful diagnostic
 * information should be returned to caller for proper display and context.
 *
 */
//--****************************************************************************
public class BaseFileParseError extends RuleError
//--****************************************************************************
{
  /**
   * Token names that may appear in the message text. Their values come from the setters below and
   * are filled in each time the message is read.
   */
  public static final String fileNameToken = "FileName";
  public static final String errorLineToken = "ErrorLine";
  public static final String errorColumnToken = "ErrorColumn";
  public static final String errorValueToken = "ErrorValue";

  /**
   * Fixed value so serialized instances keep a stable class identity.
   */
  private static final long serialVersionUID = -4613250449750920326L;

  private File fileName;
  private String errorLine;
  private String errorColumn;
  private String errorValue;

//----ctor--------------------------------------------------------------------
/**
  * Constructor.
  * @param msg (String) The message, which may contain substitution tokens.
  */
public BaseFileParseError(String msg)
{
  // The message is stored raw. Tokens are replaced only when getMessage() is called, so setters
  // called after construction still appear in the text.
  super(msg);
}

//----getMessage--------------------------------------------------------------
/**
  * Returns the message with the parse error tokens replaced, using the
  * formatMessage() method.
  * @return (String)
  */
@Override
public String getMessage()
{
  // Each call builds a new replacer from the current fields, so the text always reflects the
  // latest setter values.
  return formatMessage();
}

//----formatMessage-----------------------------------------------------------
/**
  * Format the message using the tokens.
  * @return String
  */
protected String formatMessage()
{
  // super.getMessage() returns the raw text. Calling getMessage() here would recurse back into
  // this method.
  String retValue = super.getMessage();

  Log.beginLibTrace();

  try
  {
    BaseTokenReplacer tr = getTokenReplacer();

    // If building the replacer failed and returned null, the raw message is returned unchanged.
    if (tr != null)
    {
      retValue = tr.replaceTokens(retValue);
    }
  }
  finally
  {
    Log.endLibTrace(retValue);
  }

  return retValue;
}

//----getTokenReplacer--------------------------------------------------------
/**
  * This helper method creates a token replacer and poplates it with content
  * based on fields that may have been set for a parse error.
  * @return (BaseTokenReplacer)
  */
protected BaseTokenReplacer getTokenReplacer()
{
  BaseTokenReplacer retValue = null;

  try
  {
    retValue = new BaseTokenReplacer();

    retValue.registerToken(fileNameToken);
    retValue.registerToken(errorLineToken);
    retValue.registerToken(errorColumnToken);
    retValue.registerToken(errorValueToken);

    // Only the file name is substituted, not the full path: "/in/data.csv" gives "data.csv".
    String name = fileName != null ? fileName.getName() : null;

    // Fields that were never set are put as null, and BaseTokenReplacer decides how null renders.
    retValue.putValue(fileNameToken, name);
    retValue.putValue(errorLineToken, errorLine);
    retValue.putValue(errorColumnToken, errorColumn);
    retValue.putValue(errorValueToken, errorValue);
  }
  catch (Exception e)
  {
    // Exceptions are logged and not rethrown, so reading the message does not fail here. A partly
    // filled replacer may be returned.
    Log.exception(e);
  }

  return retValue;
}

//----setFileName-------------------------------------------------------------
/**
  * Set the file name.
  * @param fileName (File)
  */
public void setFileName(File fileName)
{
  this.fileName = fileName;
}

//----setErrorLine------------------------------------------------------------
/**
  * Set the error line.
  * @param errorLine (String)
  */
public void setErrorLine(String errorLine)
{
  this.errorLine = errorLine;
}

//----setErrorColumn----------------------------------------------------------
/**
  * Set the error column.
  * @param errorColumn (String)
  */
public void setErrorColumn(String errorColumn)
{
  this.errorColumn = errorColumn;
}

//----setErrorValue-----------------------------------------------------------
/**
  * Set the error value.
  * @param errorValue (String)
  */
public void setErrorValue(String errorValue)
{
  this.errorValue = errorValue;
}

//----getFileName-------------------------------------------------------------
/**
  * Get the file name.
  * @return (File)
  */
public File getFileName()
{
  return fileName;
}

//----getErrorLine-----------------------------------------------------------
/**
  * Get the error line.
  * @return (String)
  */
public String getErrorLine()
{
  return errorLine;
}

//----getErrorColumn---------------------------------------------------------
/**
  * Get the error column.
  * @return (String)
  */
public String getErrorColumn()
{
  return errorColumn;
}

//----getErrorValue----------------------------------------------------------
/**
  * Get the error value.
  * @return (String)
  */
public String getErrorValue()
{
  return errorValue;
}
}
