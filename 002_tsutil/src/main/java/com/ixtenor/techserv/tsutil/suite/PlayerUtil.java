/*
 * Reads, checks for and creates rows that link an entity to a matter in a given role.
 * retrieveMatterPlayers lists rows for a matter, optionally filtered by role codes and by a
 * missing end date. createMatterPlayer first calls playerExists with the same matter, entity, role
 * and start date, and throws a RuleError on a match. Otherwise it fills a parameter map and saves
 * a new MatterPlayer through DbBase.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.matter.MatterPlayer;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

public class PlayerUtil {

	//--------------------------------------------------------------------------
	// METHODS: Matter Players
	//--------------------------------------------------------------------------
	public static Collection<MatterPlayer> retrieveMatterPlayers(Integer matterId, Collection<String> roles, boolean activeOnly) throws Exception {
		// Starts as an empty list but is replaced by the select result. If the query throws, the
		// exception propagates and the empty list is only traced.
		Collection<MatterPlayer> retValue = new ArrayList<MatterPlayer>();
		
		Log.beginLibTrace();
		try {
			Util.check(matterId, "Matter Id");

			// Option(s):
			String sql = "SELECT :COLNAMES: FROM :TQ:MatterPlayer WHERE (MatterNumber_ID = ?)";
			// Role codes are written into the SQL text as a list produced by Sql.toSqlStringList
			// rather than bound as parameters. A null or empty collection adds no role filter, so
			// every role is returned.
			if (!Util.isEmpty(roles)) {
				sql += " AND (Role_CD IN (@ROLES@))";
				sql = sql.replace("@ROLES@", Sql.toSqlStringList(roles));
			}
			// A player counts as active only while its EndDate is NULL.
			if (activeOnly)
				sql += " AND (EndDate IS NULL)";

			Object[] params = { matterId };
			String[] colNames = { "*" };
			retValue = Sql.select(sql, params, colNames, MatterPlayer.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	/**
	 * Single-role form: an empty or null role becomes a null collection, which means no role
	 * filter rather than a filter on an empty code.
	 */
	public static Collection<MatterPlayer> retrieveMatterPlayers(Integer matterId, String role, boolean activeOnly) throws Exception {
		Collection<String> roles = Util.isEmpty(role)? null : Arrays.asList(role);
		return retrieveMatterPlayers(matterId, roles, activeOnly);
	}
	
	/**
	 * All four values are required, and StartDate must match exactly. The same entity in the same
	 * role with a different start date is therefore not a match.
	 */
	public static boolean playerExists(Integer matterId, Integer entityId, String roleCode, Date startDate) throws Exception {
		boolean retValue = false;
		
		Log.beginLibTrace();
		try {
			Util.check(matterId, "Matter Id");
			Util.check(entityId, "Entity Id");
			Util.check(roleCode, "Role Code");
			Util.check(startDate, "Start Date");

			String sql = "SELECT * FROM :TQ:MatterPlayer WHERE (MatterNumber_ID = ?) AND (Entity_EID = ?) AND (Role_CD = ?) AND (StartDate = ?)";
			Object[] params = { matterId, entityId, roleCode, startDate };
			// Any row count above zero counts as existing.
			retValue = Sql.count(sql, params) > 0;
		} finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public static MatterPlayer createMatterPlayer(Integer matterId, Integer entityId, String typeCode, String roleCode, Date startDate, Hashtable<String, Object> addlParams) throws Exception {
		MatterPlayer retValue = null;
		
		Log.beginLibTrace();
		try {
			Util.check(matterId, "Matter Id");
			Util.check(entityId, "Entity Id");
			Util.check(typeCode, "Player Type Code");
			Util.check(roleCode, "Player Role Code");
			
			// Defaults the start date before the duplicate check, so the check and the saved row
			// use the same date.
			if (startDate == null)
				startDate = Dates.today();
			
			if (playerExists(matterId, entityId, roleCode, startDate)) {
				throw new RuleError("Unable to create Matter Player. A matching player already exists");
			} else {
				Class<MatterPlayer> dataClass = MatterPlayer.class;
				// When the caller passes a map, the entries below are written into that same map,
				// overwriting any keys of the same name it already holds.
				if (addlParams == null)
					addlParams = DbBase.createInputParameters();
				DbBase.putParam(dataClass, addlParams, "matterNumber_ID", matterId);
				DbBase.putParam(dataClass, addlParams, "entity_EID", entityId);
				DbBase.putParam(dataClass, addlParams, "playerType_CD", typeCode);
				DbBase.putParam(dataClass, addlParams, "role_CD", roleCode);
				DbBase.putParam(dataClass, addlParams, "startDate", startDate);

				// The same objectId value is both stored under "idValue" and passed to
				// saveDataObject, so the two must stay equal.
				Integer objectId = -99;
				DbBase.putParam(dataClass, addlParams, "idValue", objectId);
				// Stamps last-change fields with the current rule tag before saving.
				DbBase.putLastChangeValues(dataClass, addlParams, Util.getRuleTag());
				retValue = (MatterPlayer)DbBase.saveDataObject(dataClass, objectId, addlParams);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}

	/**
	 * Older form without a player type code: "playerType_CD" is set only if the caller's
	 * addlParams already carries it.
	 */
	@Deprecated
	public static MatterPlayer createMatterPlayer(Integer matterId, Integer entityId, String roleCode, Date startDate, Hashtable<String, Object> addlParams) throws Exception {
		MatterPlayer retValue = null;
		
		Log.beginLibTrace();
		try {
			Util.check(matterId, "Matter Id");
			Util.check(entityId, "Entity Id");
			Util.check(roleCode, "Player Role Code");
			
			if (startDate == null)
				startDate = Dates.today();
			
			if (playerExists(matterId, entityId, roleCode, startDate)) {
				throw new RuleError("Unable to create Matter Player. A matching player already exists");
			} else {
				Class<MatterPlayer> dataClass = MatterPlayer.class;
				if (addlParams == null)
					addlParams = DbBase.createInputParameters();
				DbBase.putParam(dataClass, addlParams, "matterNumber_ID", matterId);
				DbBase.putParam(dataClass, addlParams, "entity_EID", entityId);
				DbBase.putParam(dataClass, addlParams, "role_CD", roleCode);
				DbBase.putParam(dataClass, addlParams, "startDate", startDate);

				Integer objectId = -99;
				DbBase.putParam(dataClass, addlParams, "idValue", objectId);
				DbBase.putLastChangeValues(dataClass, addlParams, Util.getRuleTag());
				retValue = (MatterPlayer)DbBase.saveDataObject(dataClass, objectId, addlParams);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
}
