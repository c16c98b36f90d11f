/*
 * Rule error raised by installer code, such as for a blank property name in InstallerProperties.
 */
package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.RuleError;

public class InstallerError extends RuleError
{
  private static final long serialVersionUID = 153557055158606612L;

  public InstallerError(String string)
  {
    super(string);
  }

}
