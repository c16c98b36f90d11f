/*
 * Run statistics for the iManage export. The total matter count is reported as the success count,
 * and the token replacer exposes it as an extra token. The configuration and log helpers are
 * obtained from IManageUtil.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.Statistics;
import com.ixtenor.techserv.tsutil.StatisticsTokenReplacer;

public class IManageExportStatistics extends Statistics {

    // realistically this is the same value as successCount() so just return that
    public int getTotalMatterCount() {
        return getSuccessCount();
    }

    @Override
    public StatisticsTokenReplacer getTokenReplacer() throws Exception {
        // A new replacer is built on each call, so the count it holds is the one current at that
        // moment.
        return new IManageExportStatisticsTokenReplacer(this);
    }


    protected IManageConfigurationMgr configMgr() {
        return IManageUtil.configMgr();
    }
    
    
    protected IManageLogFileManager logFileMgr() throws Exception {
        return IManageUtil.logFileMgr();
    }
    
}
