/*
 * Stand-in for the suite server's com.ixtenor.customizer.bsicommon.ApplicationViewServiceImpl (tsutil host stand-in).
 * The stand-in has no field-level permissions or type-profile field rules, so it keeps no view
 * caches and leaves each field's metadata as the caller built it.
 */
package com.ixtenor.customizer.bsicommon;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.control.UserData;
import com.ixtenor.customizer.ApplicationViewService;
import com.ixtenor.util.Metadata;

public class ApplicationViewServiceImpl implements ApplicationViewService {

	public ApplicationViewServiceImpl() {
	}

	@Override
	public void refreshViewProfileModuleCacheForUser(LogicCreator lc) {
	}

	@Override
	public void refreshMetadataCacheForUser(LogicCreator lc) {
	}

	@Override
	public void refreshMetadataCacheForRule(LogicCreator lc) {
	}

	@Override
	public void refreshRuleProfile_LookupCodeCache(LogicCreator lc) {
	}

	@Override
	public void customizeMetadataForUser(UserData userData, Metadata metadata) {
	}

	@Override
	public void customizeMetadataForRule(Integer moduleId, String typeProfile, LogicCreator lc, Metadata metadata) {
	}
}
