/*
 * Lists the kinds of rule script, each paired with a display description; create resolves text to
 * a constant through EnumUtil and may raise RuleError.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

public enum RuleType {
  ALERT("Alert"),
  VALIDATION("Validation"),
  WORKFLOW("Workflow"),
  INVOICEAUDIT("Invoice Audit"),
  EXPORTMAPPERSCRIPT("Export Mapper Script"),
  IMPORTMAPPERSCRIPT("Import Mapper Script");

  private String description;

  private RuleType(String desc) {
    this.description = desc;
  }

  public String getDescription() {
    return description;
  }

  public static RuleType create(String desc) throws RuleError {
    return (RuleType)EnumUtil.getEnumForString(RuleType.class, desc);
  }
}
