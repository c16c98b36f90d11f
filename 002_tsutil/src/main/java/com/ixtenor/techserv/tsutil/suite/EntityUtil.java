/*
 * Reads Entity rows by Entity_EID through Sql.selectUnique. The result is either an Entity holding
 * only the columns the caller asks for, or a LkupEntity with a fixed set of lookup columns.
 * retrieveName builds on retrieveEntity by asking for the Name column alone.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.LkupEntity;
import com.ixtenor.dataclasses.peopleentity.Entity;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;

/**
 * Provides methods common to Entity and LkupEntity instances.
 */
public class EntityUtil
{
    public static String retrieveName (Integer entityId) throws Exception
    {
        String retValue = null;
        // Only Name is requested, so the other fields of the Entity stay unset; when no Entity
        // comes back, the name returned is null.
        Entity en = retrieveEntity (entityId, new String[] {"Name"});
        if (en != null)
            retValue = en.getName ();
        return retValue;
    }

    /**
     * The colNames array goes to Sql.selectUnique together with the :COLNAMES: query, so the
     * caller chooses which fields of the returned Entity are filled.
     */
    public static Entity retrieveEntity (Integer entityId, String[] colNames) throws Exception
    {
        Entity retValue = null;
        Log.beginLibTrace ();
        try
        {
            Util.check (entityId, "Entity Id");
            String sql = "SELECT :COLNAMES: FROM :TQ:Entity WHERE (Entity_EID = ?)";
            Object[] params = new Object[] {entityId};
            retValue = Sql.selectUnique (sql, params, colNames, Entity.class);
        }
        finally
        {
            Log.endLibTrace (retValue);
        }
        return retValue;
    }

    public static LkupEntity retrieveLkupEntity (Integer entityId) throws Exception
    {
        LkupEntity retValue = null;
        Log.beginLibTrace ();
        try
        {
            Util.check (entityId, "Entity Id");
            String sql = "SELECT :COLNAMES: FROM :TQ:Entity WHERE (Entity_EID = ?)";
            Object[] params = new Object[] {entityId};
            // This column list is fixed and is passed to Sql.selectUnique exactly as written, in
            // lower camel case.
            String[] colNames = new String[] {
                    "entity_eid",
                    "name",
                    "shortName",
                    "status_cd",
                    "folder_cd",
                    "logicalGroup_id",
                    "federalNumber"
            };
            retValue = Sql.selectUnique (sql, params, colNames, LkupEntity.class);
        }
        finally
        {
            Log.endLibTrace (retValue);
        }
        return retValue;
    }

}
