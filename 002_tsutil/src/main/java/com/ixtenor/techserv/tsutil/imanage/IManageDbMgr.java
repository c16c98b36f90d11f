package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;

import java.util.Collection;
import java.util.Date;

/**
 * Base class that provides database-specific methods and utilities for retrieving and/or modifying data used by IManageExport plugins.
 */
public abstract class IManageDbMgr extends DbBase {

  public abstract Collection<? extends IManageMatterInfo> retrieveMattersForExport() throws Exception;
  
  /**
   * Does nothing when no Date user field ID is configured. Otherwise it writes the date to that
   * user field, tagged with the rule tag.
   */
  public void setDateSentToIManage(Integer matterId, Date date) throws RuleConfigurationError, Exception {
    if (configMgr().dateSentToIManageUfpId() != null) {
      setUserFieldValue(
        matterId, configMgr().dateSentToIManageUfpId(), 1, date, Util.getRuleTag());
    }    
  }
  
  ///// Start Protected Utility Methods /////
  
  protected IManageConfigurationMgr configMgr() {
    return IManageUtil.configMgr();
  }

}
