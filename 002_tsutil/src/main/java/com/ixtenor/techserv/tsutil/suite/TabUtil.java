/*
 * Loads tab records by id from the Tabs table and answers two yes/no questions about a tab.
 * retrieveTabById checks a map kept under a custom parameter of Util before it queries. Both
 * isOnDemand checks go through that method, so repeated checks on the same id reuse the Tab
 * already loaded.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.Tab;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;

import java.util.HashMap;
import java.util.Map;

public class TabUtil
{
	/**
	 * Key for storing the tab map with Util.putCustomParam; it is built from this class's
	 * canonical name, so it differs from the key UserFieldProfileUtil uses for its own map.
	 */
	private static final String tabCacheParamName = TabUtil.class.getCanonicalName() + ".Cache";
	
	public static Tab retrieveTabById(Integer tabId) throws Exception
	{
		Tab retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(tabId, "Tab Id");
			
			retValue = getTabCache().get(tabId);
			if(retValue == null)
			{
				retValue = retrieveTabByIdInternal(tabId);
				// A null result is stored as well, but get returns null for it, so an id with no
				// row is queried again on every call.
				getTabCache().put(tabId, retValue);
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static boolean isOnDemandTab(Tab tab)
	{
		// Compares the tab's GUID string, ignoring case, with a fixed constant; a null tab or a
		// null GUID gives false.
		if((tab != null) && (tab.getGuidString() != null) && tab.getGuidString().equalsIgnoreCase("{E91141FF-9579-4341-9BD6-CF15F0C939C3}"))
			return true;
		
		return false;
	}
	
	public static boolean isOnDemandTab(Integer tabId) throws Exception
	{
		return isOnDemandTab(retrieveTabById(tabId));
	}
	
	public static boolean isOnDemandChildTab(Integer tabId) throws Exception
	{
		boolean retValue = false;
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(tabId, "Tab Id");
			if(isOnDemandTab(tabId))
			{
				// The map filled by isOnDemandTab serves this second lookup, so it adds no query
				// for a tab that was found.
				Tab tab = retrieveTabById(tabId);
				// True only when the tab passed the GUID test and also has a parent tab id.
				if((tab != null) && (tab.getParentTab_id() != null))
					retValue = true;
			}
		}
		finally
		{
			Log.endLibTrace();
		}
		
		return retValue;
	}
	
	private static Tab retrieveTabByIdInternal(Integer tabId) throws Exception
	{
		Tab retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(tabId, "Tab Id");
			Log.debug("Retrieving Tab for id " + tabId);
			
			String sql = "SELECT :COLNAMES: FROM :TQ:Tabs WHERE (Tab_ID = ?)";
			Object[] params = { tabId };
			String[] colNames = {};
			
			retValue = Sql.selectUnique(sql, params, colNames, Tab.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	@SuppressWarnings("unchecked")
	private static Map<Integer, Tab> getTabCache()
	{
		HashMap<Integer, Tab> cache = null;
		
		cache = (HashMap<Integer, Tab>)Util.getCustomParam(tabCacheParamName);
		// On first use the map is created and registered, and later calls find it under the same
		// key.
		if(cache == null)
		{
			cache = new HashMap<Integer, Tab>();
			Util.putCustomParam(tabCacheParamName, cache);
		}
		
		return cache;
	}
}
