package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.matter.MatterPlayer;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.DbBase;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

public class PlayerUtil {
	/**
	 * Retrieve all players for a given matter
	 * @param matterId Matter Id
	 * @param roles a Collection of roles for which to filter (optional)
	 * @param activeOnly Set to true to return only those players that are currently active (i.e., end date is null)
	 * @return a Collection of MatterPlayer instances
	 * @throws Exception
	 */
	public static Collection<MatterPlayer> retrieveMatterPlayers(Integer matterId, Collection<String> roles, boolean activeOnly) throws Exception {
		Collection<MatterPlayer> retValue = new ArrayList<MatterPlayer>();
		Log.beginLibTrace();
		try {
			Util.check(matterId,"Matter Id");
			/*
			 * Build sql
			 */
			String sql = "SELECT :COLNAMES: FROM :TQ:MatterPlayer WHERE (MatterNumber_ID = ?)";
			// The role codes are inlined as a literal list, not bound as parameters. A null or
			// empty collection means no role filter.
			if (Util.isEmpty(roles) == false){
				sql += " AND (Role_CD IN (@ROLES@))";
				sql = sql.replace("@ROLES@", Sql.toSqlStringList(roles));				
			}
			// "Active" means only that EndDate is null. A future end date still counts as inactive
			// here.
			if (activeOnly == true){
				sql += " AND (EndDate IS NULL)";
			}
			/*
			 * Build params
			 */
			Object [] params = {
				matterId
			};
			/*
			 * Build column names
			 */
			String [] colNames = {"*"};
			retValue = Sql.select(sql, params, colNames, MatterPlayer.class);
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	/**
	 * 
	 * @param matterId Matter Id
	 * @param role role for which to filter (optional)
	 * @param activeOnly Set to true to return only those players that are currently active (i.e., end date is null)
	 * @return
	 * @throws Exception
	 */
	public static Collection<MatterPlayer> retrieveMatterPlayers(Integer matterId, String role, boolean activeOnly) throws Exception {
		// A null or empty role becomes a null collection, which disables role filtering rather
		// than matching nothing.
		Collection<String> roles = Util.isEmpty(role) ? (Collection<String>) null :
			Arrays.asList(new String[]{role});
		return retrieveMatterPlayers(matterId,roles,activeOnly);
	}
	/**
	 * Look for a player given matterId, entityId, roleCode and startDate
	 * @return true if found or false if not
	 */
	public static boolean playerExists(Integer matterId, Integer entityId, String roleCode, Date startDate) throws Exception {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			Util.check(matterId,"Matter Id");
			Util.check(entityId,"Entity Id");
			Util.check(roleCode,"Role Code");
			Util.check(startDate,"Start Date");
			// StartDate is compared by exact equality. A player with the same matter, entity and
			// role but a different start date does not count as a match, and the type code is not
			// compared.
			String sql = "SELECT * FROM :TQ:MatterPlayer WHERE (MatterNumber_ID = ?) AND (Entity_EID = ?) AND (Role_CD = ?) AND (StartDate = ?)";
			Object [] params = {
				matterId,
				entityId,
				roleCode,
				startDate
			};
			retValue = Sql.count(sql,params) > 0;
		}
		finally {
			Log.endLibTrace(retValue);
		}		
		return retValue;
	}
	/**
	 * Create a new Matter Player
	 */
	public static MatterPlayer createMatterPlayer(Integer matterId, Integer entityId, String typeCode, String roleCode, Date startDate, Hashtable<String,Object> addlParams) throws Exception {
		MatterPlayer retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(matterId,"Matter Id");
			Util.check(entityId,"Entity Id");
			Util.check(typeCode,"Player Type Code");
			Util.check(roleCode,"Player Role Code");
			// The default is applied before the duplicate check so that the check and the insert
			// use the same date.
			if (startDate == null){
				startDate = Dates.today();
			}
			/*
			 * If a matching player exists, do not insert. 
			 */
			if (PlayerUtil.playerExists(matterId,entityId,roleCode,startDate)){
				// A duplicate raises RuleError instead of returning the existing player.
				throw new RuleError("Unable to create Matter Player. A matching player already exists");
			}
			/*
			 * Create new matter player
			 */
			Class dataClass = MatterPlayer.class;
			// A caller-supplied Hashtable is filled in place, so it comes back holding the keys
			// written below.
			if (addlParams == null){
				addlParams = DbBase.createInputParameters();
			} 
			DbBase.putParam(dataClass,addlParams,"matterNumber_ID",matterId);
			DbBase.putParam(dataClass,addlParams,"entity_EID",entityId);
			DbBase.putParam(dataClass,addlParams,"playerType_CD",typeCode);
			DbBase.putParam(dataClass,addlParams,"role_CD",roleCode);
			DbBase.putParam(dataClass,addlParams,"startDate",startDate);
			// The same -99 is passed both as the idValue parameter and as the object id given to
			// saveDataObject.
			Integer objectId = -99;
			DbBase.putParam(dataClass, addlParams, "idValue", objectId);
			// This stamps last-change values with the current rule tag before the save.
			DbBase.putLastChangeValues(dataClass, addlParams, Util.getRuleTag());
			retValue = (MatterPlayer) DbBase.saveDataObject(dataClass, objectId, addlParams);
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	/**
	 * @deprecated
	 * Create a new Matter Player
	 */
	@Deprecated
	public static MatterPlayer createMatterPlayer(Integer matterId, Integer entityId, String roleCode, Date startDate, Hashtable<String,Object> addlParams) throws Exception {
		MatterPlayer retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(matterId,"Matter Id");
			Util.check(entityId,"Entity Id");
			Util.check(roleCode,"Player Role Code");
			if (startDate == null){
				startDate = Dates.today();
			}
			/*
			 * If a matching player exists, do not insert. 
			 */
			if (PlayerUtil.playerExists(matterId,entityId,roleCode,startDate)){
				throw new RuleError("Unable to create Matter Player. A matching player already exists");
			}
			/*
			 * Create new matter player
			 */
			Class dataClass = MatterPlayer.class;
			if (addlParams == null){
				addlParams = DbBase.createInputParameters();
			} 
			DbBase.putParam(dataClass,addlParams,"matterNumber_ID",matterId);
			DbBase.putParam(dataClass,addlParams,"entity_EID",entityId);
			DbBase.putParam(dataClass,addlParams,"role_CD",roleCode);
			DbBase.putParam(dataClass,addlParams,"startDate",startDate);
			Integer objectId = -99;
			DbBase.putParam(dataClass, addlParams, "idValue", objectId);
			DbBase.putLastChangeValues(dataClass, addlParams, Util.getRuleTag());
			retValue = (MatterPlayer) DbBase.saveDataObject(dataClass, objectId, addlParams);
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
}
