/* Stand-in for the suite server's com.ixtenor.customizer.ApplicationViewService: the service interface of screen/field customisation (tsutil host stand-in). */
package com.ixtenor.customizer;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.control.UserData;
import com.ixtenor.util.Metadata;

public interface ApplicationViewService {

	void refreshViewProfileModuleCacheForUser(LogicCreator lc);

	void refreshMetadataCacheForUser(LogicCreator lc);

	void refreshMetadataCacheForRule(LogicCreator lc);

	void refreshRuleProfile_LookupCodeCache(LogicCreator lc);

	/** Applies the user's field permissions to the field's metadata (e.g. hides it). */
	void customizeMetadataForUser(UserData userData, Metadata metadata);

	/** Applies the module's type-profile rules to the field's metadata (e.g. hides it). */
	void customizeMetadataForRule(Integer moduleId, String typeProfile, LogicCreator lc, Metadata metadata);
}
