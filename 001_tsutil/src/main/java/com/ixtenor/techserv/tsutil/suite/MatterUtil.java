/*
 * Looks up matter rows by id and builds a display label from a matter number and name. Both
 * lookups select one Matter row by MatterNumber_ID through Sql.selectUnique and trace entry and
 * exit with Log; retrieveMatterDisplayName passes its two selected columns to
 * getMatterDisplayName.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.Util;

public class MatterUtil {
     /**
      * The caller's colNames choose which columns the query selects into the returned Matter.
      */
     public static Matter retrieveMatterById(Integer matterId, String[] colNames) throws Exception {
          Matter retValue = null;
          Log.beginLibTrace();
          try {
               Util.check(matterId,"Matter Id");

               String sql = "SELECT :COLNAMES: FROM :TQ:Matter WHERE (MatterNumber_ID = ?)";
               Object[] params = {
                    matterId
               };
               retValue = Sql.selectUnique(sql,params,colNames,Matter.class);
          }
          finally {
               Log.endLibTrace(retValue);
          }
          return retValue;
     }

    public static String retrieveMatterDisplayName(Integer matterId) throws Exception {
        String retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(matterId,"Matter Id");
            String sql = "SELECT :COLNAMES: FROM :TQ:Matter WHERE (MatterNumber_ID = ?)";
            Object[] params = {
                    matterId
            };

            String [] colNames= {"MatterName","MatterNumber"};

            Matter m = Sql.selectUnique(sql, params, colNames, Matter.class);
            // When no row matches, retValue stays null rather than becoming an empty label.
            if(null != m){
                retValue = getMatterDisplayName(m.getMatterNumber(),m.getMatterName());
            }
        }
        finally {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }

    /**
     * Example: ("M-12","Acme") gives "M-12 (Acme)", (null,"Acme") gives "Acme", and both empty
     * give "".
     */
    public static String getMatterDisplayName(String matterNumber, String matterName){
        StringBuilder sb =new StringBuilder();
        if(!Util.isEmpty(matterNumber))
            sb.append(matterNumber);
        if(!Util.isEmpty(matterName)){
            // The name is wrapped in parentheses only when a number was already appended before
            // it.
            boolean addParens = sb.length() > 0;
            if(addParens)
                sb.append(" (");
            sb.append(matterName);
            if(addParens)
                sb.append(")");
        }
        return sb.toString();
    }
}
