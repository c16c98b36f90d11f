/*
 * Loads user field profiles by id, with a lookup map in front of the database, and attaches each
 * profile's Tab through TabUtil. It also answers type questions about a profile. Id lookups funnel
 * into retrieveUserFieldProfilesByIds, which serves cached profiles and sends only the remaining
 * ids to retrieveUserFieldProfilesByIdsInternal; that method runs one IN query and caches what it
 * loads. The type checks go through getUserFieldType, which catches and logs any exception and
 * returns null, so they report false on failure instead of throwing.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.UserFieldProfile;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UserFieldProfileUtil
{
	private static final String userFieldProfileCacheParamName = UserFieldProfileUtil.class.getCanonicalName() + ".Cache";
	
	public static Collection<UserFieldProfile> retrieveUserFieldProfilesByIds(Collection<Integer> ufpIds) throws Exception
	{
		Collection<UserFieldProfile> retValue = new ArrayList<UserFieldProfile>();
		
		Log.beginLibTrace();
		
		try 
		{
			if(!Util.isEmpty(ufpIds))
			{
				// Copying into a set drops duplicate ids, so each id is looked up once. The result
				// lists cache hits first and then query results, not the caller's order.
				Set<Integer> ufpIdSet = new HashSet<Integer>();
				ufpIdSet.addAll(ufpIds);
				for(Iterator<Integer> it = ufpIdSet.iterator(); it.hasNext();)
				{
					Integer ufpId = it.next();
					if(ufpId == null)
					{
						Log.debug("Ignoring null UserFieldProfile Id in list");
						// Removing through the iterator shrinks the set safely while it is being
						// walked, and whatever remains is exactly the ids still to fetch. For
						// example, ids 5, 5, null, 7 with 5 cached leave a set holding only 7.
						it.remove();
						continue;
					}
					UserFieldProfile uf = getUserFieldProfileCache().get(ufpId);
					if(uf != null)
					{
						retValue.add(uf);
						it.remove();
					}
				}
					
				if(!Util.isEmpty(ufpIdSet))
				{
					// An id with no matching row is simply absent from the result; no error is
					// raised for it.
					Collection<UserFieldProfile> ufpColl = retrieveUserFieldProfilesByIdsInternal(ufpIdSet);
					retValue.addAll(ufpColl);
				}
			}
			else
				Log.debug("UserFieldProfile Id list is empty");
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static Collection<UserFieldProfile> retrieveUserFieldProfilesByIds(Integer[] ufpIds) throws Exception
	{
		return retrieveUserFieldProfilesByIds(Arrays.asList(ufpIds));
	}
	
	public static UserFieldProfile retrieveUserFieldProfileById(Integer ufpId) throws Exception
	{
		UserFieldProfile retValue = null;
		
		Log.beginLibTrace();
		
		try 
		{
			// A null id is dropped by the collection method, so it gives null here; otherwise the
			// first profile in the result is returned, or null if none came back.
			Collection<UserFieldProfile> ufpColl = retrieveUserFieldProfilesByIds(new Integer[] { ufpId });
			if(!Util.isEmpty(ufpColl))
				retValue = ufpColl.iterator().next();
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	@Deprecated
	public static UserFieldProfile getUserFieldProfileForId(int ufpId) throws Exception
	{
		// The int is boxed to an Integer, so this path never passes a null id.
		return retrieveUserFieldProfileById(ufpId);
	}
	
	private static Collection<UserFieldProfile> retrieveUserFieldProfilesByIdsInternal(Collection<Integer> ufpIds) throws Exception
	{
		Collection<UserFieldProfile> retValue = new ArrayList<UserFieldProfile>();
		
		Log.beginLibTrace(ufpIds);
		
		try
		{
			if(!Util.isEmpty(ufpIds))
			{
				Set<Integer> ufpIdSet = new HashSet<Integer>();
				ufpIdSet.addAll(ufpIds);
				
				Log.debug("Retrieving UserFieldProfiles for ids " + ufpIdSet);
				
				String sql = "SELECT :COLNAMES: FROM :TQ:UserFieldProfile WHERE (UserFieldProfile_ID IN (@UFPIDS@))";
				// The ids are written into the SQL text as the list built by Sql.toSqlStringList
				// rather than bound as parameters, which is why params stays empty.
				sql = sql.replace("@UFPIDS@", Sql.toSqlStringList(ufpIdSet));
				Object[] params = new Object[] {};
				String[] fields = new String[] {};
				retValue = Sql.select(sql, params, fields, UserFieldProfile.class);
				for(UserFieldProfile ufp : retValue)
				{
					// attach the tab and cache the UserFieldProfile
					Integer tabId = ufp.getTab_id();
					// Tabs come through TabUtil's own map, so profiles on the same tab reuse one
					// Tab once it has been found.
					ufp.setTab(TabUtil.retrieveTabById(tabId));
					Integer ufpId = ufp.getUserFieldProfile_id();
					// The profile is cached after its tab is attached, so later cache hits already
					// carry their Tab.
					getUserFieldProfileCache().put(ufpId, ufp);
				}
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static Integer[] retrieveUserFieldProfileIdsForTab(Integer tabId) throws Exception
	{
		Integer[] retValue = null;
		
		Log.beginLibTrace(tabId);
		
		try
		{
			Util.check(tabId, "Tab Id");
			
			String sql = "SELECT :COLNAMES: FROM :TQ:UserFieldProfile WHERE (Tab_ID = ?)";
			Object[] params = { tabId };
			String[] colNames = { "userFieldProfile_id" };
			
			// Ids are read straight from the table, so this lookup bypasses the profile map.
			Collection<Integer> ufpIds = Sql.select(sql, params, colNames, Integer.class);
			// When no rows are found the result is null, not an empty array.
			if(!Util.isEmpty(ufpIds))
				retValue = ufpIds.toArray(new Integer[0]);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static boolean isOnOnDemandChildTab(Integer ufpId) throws Exception
	{
		boolean retValue = false;
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(ufpId, "UserFieldProfile Id");
			
			UserFieldProfile ufp = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
			// A profile that is missing or has no tab id gives false without calling TabUtil.
			if((ufp != null) && (ufp.getTab_id() != null))
			{
				retValue = TabUtil.isOnDemandChildTab(ufp.getTab_id());
			}
		}
		finally
		{
			Log.endLibTrace(Boolean.valueOf(retValue));
		}
		
		return retValue;
	}
	
	@SuppressWarnings("unchecked")
	private static Map<Integer, UserFieldProfile> getUserFieldProfileCache()
	{
		HashMap<Integer, UserFieldProfile> cache = null;
		
		cache = (HashMap<Integer, UserFieldProfile>)Util.getCustomParam(userFieldProfileCacheParamName);
		if(cache == null)
		{
			cache = new HashMap<Integer, UserFieldProfile>();
			Util.putCustomParam(userFieldProfileCacheParamName, cache);
		}
		
		return cache;
	}
	
	public static String getUserFieldDescription(Integer ufpId)
	{
		String retValue = null;
		
		try
		{
			if(ufpId != null)
			{
				UserFieldProfile ufp = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
				if(ufp != null)
					retValue = ufp.getDescription();
			}
		}
		catch(Exception e)
		{
			// Any lookup failure is logged and swallowed, so the caller gets null, the same as for
			// an unknown id.
			Log.exception(e);
		}
		
		return retValue;
	}
	
	public static UserFieldType getUserFieldType(Integer ufpId)
	{
		UserFieldType retValue = null;
		
		try
		{
			if(ufpId != null)
			{
				UserFieldProfile ufp = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
				if(ufp != null)
					retValue = UserFieldType.create(ufp.getDataType());
			}
		}
		catch(Exception e)
		{
			Log.exception(e);
		}
		
		return retValue;
	}
	
	public static boolean isFieldType(Integer ufpId, UserFieldType type)
	{
		UserFieldType fieldType = getUserFieldType(ufpId);
		// A null type, whether from a null id, a missing profile or a failed lookup, makes every
		// is...Field check below return false.
		return (fieldType != null) && fieldType.equals(type);
	}
	
	public static boolean isMatterSelectField(Integer ufpId)
	{
		return isFieldType(ufpId, UserFieldType.MATTER);
	}
	
	public static boolean isEntitySelectField(Integer ufpId)
	{
		return isFieldType(ufpId, UserFieldType.ENTITY);
	}
	
	public static boolean isPersonSelectField(Integer ufpId)
	{
		return isFieldType(ufpId, UserFieldType.PERSON);
	}
	
	public static boolean isMultiSelectField(Integer ufpId)
	{
		return isFieldType(ufpId, UserFieldType.MULTISELECT);
	}
	
	public static boolean isDateTimeField(Integer ufpId)
	{
		return isFieldType(ufpId, UserFieldType.DATETIME);
	}
	
	public static boolean isHyperlinkField(Integer ufpId)
	{
		return isFieldType(ufpId, UserFieldType.HYPERLINK);
	}
	
	public static boolean isLogicalField(Integer ufpId)
	{
		return isFieldType(ufpId, UserFieldType.LOGICAL);
	}
	
	public static boolean isLookupField(Integer ufpId)
	{
		return isFieldType(ufpId, UserFieldType.LOOKUP);
	}
	
	public static boolean isNumberField(Integer ufpId)
	{
		return isFieldType(ufpId, UserFieldType.NUMBER);
	}
	
	public static boolean isStringField(Integer ufpId)
	{
		return isFieldType(ufpId, UserFieldType.STRING);
	}
	
	public static boolean isCommentField(Integer ufpId)
	{
		return isFieldType(ufpId, UserFieldType.COMMENT);
	}
}
