/*
 * Looks up UserFieldProfile rows by id, caches each loaded profile with its Tab attached, and
 * derives facts from profiles: description, field type and whether the field sits on a child tab.
 * Every lookup by profile id goes through retrieveUserFieldProfilesByIds. It serves cached
 * profiles and fetches the rest in one IN query through the internal method, which fills the
 * cache. The cache is a HashMap kept in Util's custom params under a class-named key.
 * SearchCriteria calls getUserFieldType to choose its columns and literals.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.UserFieldProfile;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UserFieldProfileUtil {

    private final static String userFieldProfileCacheParamName = UserFieldProfileUtil.class.getCanonicalName() + ".Cache";

    /**
     * Ids are de-duplicated and nulls dropped; each cached id is taken and removed from the set,
     * so only misses are queried. Example: [3, null, 3, 7] with 3 cached returns the cached
     * profile 3 and queries for 7 alone. Cached profiles come first, in set order rather than
     * input order, and ids with no row are left out of the result.
     */
    public static Collection<UserFieldProfile> retrieveUserFieldProfilesByIds(Collection<Integer> ufpIds) throws Exception {
        Collection<UserFieldProfile> retValue = new ArrayList<UserFieldProfile>();
        Log.beginLibTrace();
        try {
            if (!Util.isEmpty(ufpIds)) {
                Set<Integer> ufpIdSet = new HashSet<Integer>();
                ufpIdSet.addAll(ufpIds);
                for (Iterator<Integer> it = ufpIdSet.iterator(); it.hasNext();) {
                    Integer ufpId = it.next();
                    if (ufpId == null) {
                        Log.debug("Ignoring null UserFieldProfile Id in list");
                        it.remove();
                        continue;
                    }
                    UserFieldProfile uf = getUserFieldProfileCache().get(ufpId);
                    if (uf != null) {
                        retValue.add(uf);
                        it.remove();
                    }
                }
                if (!Util.isEmpty(ufpIdSet)) {
                    // there are values to retrieve
                    Collection<UserFieldProfile> ufpColl = retrieveUserFieldProfilesByIdsInternal(ufpIdSet);
                    retValue.addAll(ufpColl);
                }
            } else {
                Log.debug("UserFieldProfile Id list is empty");
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    public static Collection<UserFieldProfile> retrieveUserFieldProfilesByIds(Integer[] ufpIds) throws Exception {
        return retrieveUserFieldProfilesByIds(Arrays.asList(ufpIds));
    }

    public static UserFieldProfile retrieveUserFieldProfileById(Integer ufpId) throws Exception {
        UserFieldProfile retValue = null;
        Log.beginLibTrace();
        try {
            // Uses the bulk path so the cache is shared, and takes the first element of the
            // result.
            Collection<UserFieldProfile> ufpColl = retrieveUserFieldProfilesByIds(new Integer[] { ufpId });
            if (!Util.isEmpty(ufpColl)) {
                retValue = ufpColl.iterator().next();
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    @Deprecated
    public static UserFieldProfile getUserFieldProfileForId(int ufpId) throws Exception {
        // The int is boxed, so this behaves exactly like retrieveUserFieldProfileById.
        return retrieveUserFieldProfileById(ufpId);
    }

    /**
     * Runs one query with the ids written into the IN list, so there are no bind parameters.
     */
    private static Collection<UserFieldProfile> retrieveUserFieldProfilesByIdsInternal(Collection<Integer> ufpIds) throws Exception {
        Collection<UserFieldProfile> retValue = new ArrayList<UserFieldProfile>();
        Log.beginLibTrace(ufpIds);
        try {
            if (!Util.isEmpty(ufpIds)) {
                Set<Integer> ufpIdSet = new HashSet<Integer>();
                ufpIdSet.addAll(ufpIds);
                Log.debug("Retrieving UserFieldProfiles for ids " + ufpIdSet);
                String sql = "SELECT :COLNAMES: FROM :TQ:UserFieldProfile WHERE (UserFieldProfile_ID IN (@UFPIDS@))";
                sql = sql.replace("@UFPIDS@", Sql.toSqlStringList(ufpIdSet));
                Object[] params = new Object[0];
                String[] fields = new String[0];
                retValue = Sql.select(sql, params, fields, UserFieldProfile.class);
                // Each profile gets its Tab through TabUtil before it is cached here, so profiles
                // served from the cache already carry their Tab.
                for (UserFieldProfile ufp : retValue) {
                    Integer tabId = ufp.getTab_id();
                    ufp.setTab(TabUtil.retrieveTabById(tabId));
                    Integer ufpId = ufp.getUserFieldProfile_id();
                    getUserFieldProfileCache().put(ufpId, ufp);
                }
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Selects only the id column, and returns null rather than an empty array when the tab has no
     * profiles.
     */
    public static Integer[] retrieveUserFieldProfileIdsForTab(Integer tabId) throws Exception {
        Integer[] retValue = null;
        Log.beginLibTrace(tabId);
        try {
            Util.check(tabId, "Tab Id");
            String sql = "SELECT :COLNAMES: FROM :TQ:UserFieldProfile WHERE (Tab_ID = ?)";
            Object[] params = new Object[] { tabId };
            String[] colNames = new String[] { "userFieldProfile_id" };
            Collection<Integer> ufpIds = Sql.select(sql, params, colNames, Integer.class);
            if (!Util.isEmpty(ufpIds)) {
                retValue = ufpIds.toArray(new Integer[0]);
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    public static boolean isOnChildTab(Integer ufpId) throws Exception {
        boolean retValue = false;
        Log.beginLibTrace();
        try {
            Util.check(ufpId, "UserFieldProfile Id");
            UserFieldProfile ufp = retrieveUserFieldProfileById(ufpId);
            // A profile is on a child tab when its Tab has a parent tab id; a missing profile or
            // Tab gives false.
            if ((ufp != null) && (ufp.getTab() != null) && (ufp.getTab().getParentTab_id() != null)) {
                retValue = true;
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    private static Map<Integer, UserFieldProfile> getUserFieldProfileCache() {
        HashMap<Integer, UserFieldProfile> cache = null;
        cache = (HashMap<Integer, UserFieldProfile>) Util.getCustomParam(userFieldProfileCacheParamName);
        if (cache == null) {
            cache = new HashMap<Integer, UserFieldProfile>();
            Util.putCustomParam(userFieldProfileCacheParamName, cache);
        }
        return cache;
    }

    /**
     * Retrieves the description associated with the specified UserFieldProfile_ID from the UserFieldProfile table.
     * If nothing is found, null is returned. null is also returned if an exception
     * occurrs during retrieval.
     */
    public static String getUserFieldDescription(Integer ufpId) {
        String retValue = null;
        try {
            if (ufpId != null) {
                UserFieldProfile ufp = retrieveUserFieldProfileById(ufpId);
                if (ufp != null) {
                    retValue = ufp.getDescription();
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        }
        return retValue;
    }

    /**
     * Maps the profile's data type through UserFieldType.create. A failure is logged and yields
     * null, as does a missing profile or an unknown data type.
     */
    public static UserFieldType getUserFieldType(Integer ufpId) {
        UserFieldType retValue = null;
        try {
            if (ufpId != null) {
                UserFieldProfile ufp = retrieveUserFieldProfileById(ufpId);
                if (ufp != null) {
                    retValue = UserFieldType.create(ufp.getDataType());
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        }
        return retValue;
    }
}
