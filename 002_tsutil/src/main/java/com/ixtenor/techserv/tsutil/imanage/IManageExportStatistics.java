/*
 * Export statistics whose token replacer also fills the TotalMatterCount token, with the shared
 * configuration and log managers reached through IManageUtil.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.BaseStatistics;
import com.ixtenor.techserv.tsutil.text.StatisticsTokenReplacer;

public class IManageExportStatistics extends BaseStatistics {
  /**
   * Counts only successes; failed matters are left out, unlike the success-plus-failure total in
   * IManageLogFileManager.logStatistics.
   */
  public int getTotalMatterCount() {
    return getSuccessCount();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public StatisticsTokenReplacer getTokenReplacer() throws Exception {
    return new IManageExportStatisticsTokenReplacer(this);
  }

  protected IManageConfigurationMgr configMgr() {
    return IManageUtil.configMgr();
  }

  protected IManageLogFileManager logFileMgr() throws Exception {
    return IManageUtil.logFileMgr();
  }
}
