/*
 * Writes developer log messages to the console: debug and info go to standard output unchanged,
 * warnings and errors get a level prefix, and errors and exceptions go to standard error. A null
 * message is swapped for a configurable replacement text, "Empty message" by default, before
 * anything is printed.
 */
package com.ixtenor.techserv.tsutil.devtools;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

public class ConsoleLogger implements DevToolLogger
{

  private String nullMessageReplacement;

  public ConsoleLogger()
  {
    setNullMessageReplacement("Empty message");
  }

  public void debug(String msg)
  {
    if (msg == null)
    {
      msg = nullMessageReplacement();
    }
    System.out.println(msg);
  }

  public void info(String msg)
  {
    if (msg == null)
    {
      msg = nullMessageReplacement();
    }
    System.out.println(msg);
  }

  public void warning(String msg)
  {
    if (msg == null)
    {
      msg = nullMessageReplacement();
    }
    // The prefix is added only when Util.isEmpty reports the text as non-empty, so text it treats
    // as empty is printed without a level tag.
    if (!Util.isEmpty(msg))
    {
      msg = "WARNING: " + msg;
    }
    System.out.println(msg);
  }

  public void error(String msg)
  {
    if (msg == null)
    {
      msg = nullMessageReplacement();
    }
    if (!Util.isEmpty(msg))
    {
      msg = "ERROR: " + msg;
    }
    System.err.println(msg);
  }

  public void exception(Throwable e)
  {
    String msg;
    if (e != null && e.getMessage() != null)
    {
      msg = Util.getMessage(e);
    }
    else
    {
      msg = nullMessageReplacement();
    }
    System.err.println(msg);
    // A RuleError, or any subclass of it, prints only its message; every other throwable also gets
    // its stack trace on standard error.
    if (e != null && !(e instanceof RuleError))
    {
      e.printStackTrace(System.err);
    }
  }

  public String nullMessageReplacement()
  {
    return nullMessageReplacement;
  }

  public void setNullMessageReplacement(String nullMessageReplacement)
  {
    this.nullMessageReplacement = nullMessageReplacement;
  }
}  // End of class ConsoleLogger
