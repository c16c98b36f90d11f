/*
 * Token replacer for a matter, built from the matter ID alone through the suite-level matter
 * replacer.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.suite.MatterTokenReplacer;

public class IManageMatterInfoTokenReplacer extends MatterTokenReplacer {

	public IManageMatterInfoTokenReplacer(IManageMatterInfo matterInfo) throws Exception {
		super(matterInfo.getMatterId());
	}

}
