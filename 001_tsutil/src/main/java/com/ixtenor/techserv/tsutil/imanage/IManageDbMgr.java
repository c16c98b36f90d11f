/*
 * Database access for the iManage export. Subclasses supply the matters to export, and this class
 * records when a matter was sent, using the user-field id from the shared configuration manager
 * obtained through IManageUtil.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.DbBase;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.Util;

import java.util.Collection;
import java.util.Date;

public abstract class IManageDbMgr extends DbBase {
    
    public abstract Collection<? extends IManageMatterInfo> retrieveMattersForExport() throws Exception;


    public void setDateSentToIManage(Integer matterId, Date date) 
            throws RuleConfigurationError, Exception {
        // check to see if we should write date-sent-to-imanage to TS
        if (configMgr().dateSentToIManageUfpId() != null) {
            setUserFieldValue(matterId, configMgr().dateSentToIManageUfpId(), 
                    1, date, Util.getRuleTag());
        }
    }

    protected IManageConfigurationMgr configMgr() {
        return IManageUtil.configMgr();
    }   

}
