/* Stand-in for the suite server's com.ixtenor.datalogic.admin.LookupCategoryCache: the server's cache of lookup code categories, per database (tsutil host stand-in). */
package com.ixtenor.datalogic.admin;

/** Kept apart from the lookup code cache, with the same per-database behaviour. */
public class LookupCategoryCache extends LookupCache {
	private static final LookupCategoryCache instance = new LookupCategoryCache();

	public static LookupCategoryCache getInstance() {
		return instance;
	}
}
