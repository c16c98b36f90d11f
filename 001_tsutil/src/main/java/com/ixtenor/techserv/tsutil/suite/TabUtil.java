/*
 * Loads Tab rows by id through a per-id cache, and tells whether a tab is an on-demand tab or an
 * on-demand child tab. retrieveTabById reads the cache first and runs the query in
 * retrieveTabByIdInternal only on a miss, then stores the result. The cache is a HashMap kept in
 * Util's custom params under a class-named key and created on first use.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.Tab;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;

import java.util.HashMap;
import java.util.Map;

public class TabUtil {

	private final static String tabCacheParamName = TabUtil.class.getCanonicalName() + ".Cache";
	
	/**
	 * A null result is stored too, but a later get still returns null, so the query runs again for
	 * ids that have no row.
	 */
	public static Tab retrieveTabById(Integer tabId) throws Exception {
		Tab retValue = null;
        Log.beginLibTrace();
        try {
        	Util.check(tabId,"Tab Id");
        	retValue = getTabCache().get(tabId);
            if (retValue == null) {
            	retValue = retrieveTabByIdInternal(tabId);
            	getTabCache().put(tabId, retValue);
            }
		} finally{
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	public static boolean isOnDemandTab(Tab tab){
		if((tab!=null)){
			// A tab counts as on-demand only when its GUID equals this fixed value, compared
			// ignoring case.
			if((tab.getGuidString() != null) && (tab.getGuidString().equalsIgnoreCase("{E91141FF-9579-4341-9BD6-CF15F0C939C3}"))){
				return true;
			}
		}
		return false;
	}
	public static boolean isOnDemandTab(Integer tabId) throws Exception{
		return (isOnDemandTab(retrieveTabById(tabId)));
	}
	public static boolean isOnDemandChildTab(Integer tabId) throws Exception{
		boolean retValue = false;
		 Log.beginLibTrace();
	        try {
	        	Util.check(tabId,"Tab Id");
	        	// retrieveTabById is called twice, and the second call is served from the cache; a
	        	// child tab is one that has a parent tab id.
	        	if(TabUtil.isOnDemandTab(tabId)){
	        		Tab tab = TabUtil.retrieveTabById(tabId);
	        		if((tab != null) && (tab.getParentTab_id() != null )){
	        			retValue = true;
	        		}
	        	}
			} finally{
				Log.endLibTrace();
			}
			return retValue;
	}
	private static Tab retrieveTabByIdInternal(Integer tabId) throws Exception {
		Tab retValue = null;
        Log.beginLibTrace();
        try {
        	Util.check(tabId,"Tab Id");
        	Log.debug("Retrieving Tab for id "+ tabId);
        	// The :COLNAMES: and :TQ: tokens and the empty column-name array are passed to
        	// Sql.selectUnique unchanged; the id is bound as the only parameter.
        	String sql ="SELECT :COLNAMES: FROM :TQ:Tabs WHERE (Tab_ID = ?)";
        	Object[] params = new Object[]{tabId};
        	String[] colNames = new String[0];
        	retValue = Sql.selectUnique(sql, params, colNames, Tab.class);
		} finally{
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	private static Map<Integer,Tab> getTabCache() {
        HashMap<Integer,Tab> cache = null;
        // Unchecked cast: the value stored under this key must be a HashMap from Integer to Tab.
        cache = (HashMap<Integer,Tab>)Util.getCustomParam(tabCacheParamName);
        if (cache == null) {
            cache = new HashMap<>();
            Util.putCustomParam(tabCacheParamName, cache);
        }
        return cache;
    }
}
