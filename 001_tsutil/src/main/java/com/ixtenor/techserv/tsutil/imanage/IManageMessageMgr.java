/*
 * Message manager for the export: message names come from IManageMsg, and dates in messages follow
 * the configured message date format.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.BaseMessageMgr;
import com.ixtenor.techserv.tsutil.text.DateTimeTokenReplacer;

public class IManageMessageMgr extends BaseMessageMgr {	
	public IManageMessageMgr() throws Exception {
		// IManageMsg.class supplies the message names.
		//
		super(IManageUtil.configMgr(), IManageMsg.class);

		DateTimeTokenReplacer tr = new DateTimeTokenReplacer();	
		tr.setDateFormat(IManageUtil.configMgr().dateFormatMessages());
		setTokenReplacer(tr);
	}

}
