/*
 * Looks up, with one parameterized query, the users linked to an alert profile through
 * AlertProfile_Users. The private constructor leaves only the static method.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.Users;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;

import java.util.ArrayList;
import java.util.Collection;

public class AlertUtil {

    private AlertUtil() {
        // Never Called
    }

    /**
     * Returns the users subscribed to the given alert profile.
     * 
     * @param alertProfileId
     * @return
     */
    public static Collection<Users> retrieveSubscribedUsers(Integer alertProfileId) throws Exception {
        Collection<Users> retValue = new ArrayList<Users>();
        Log.beginLibTrace();
        try {
            Util.check(alertProfileId, "Alert Profile Id");
            // The WHERE test on au.AlertProfile_ID drops users without a matching link row, so the
            // left join acts like an inner join and only subscribers come back.
            String sql = "SELECT :COLNAMES: FROM :TQ:Users u LEFT JOIN :TQ:AlertProfile_Users au ON (au.User_ID = u.User_ID) WHERE (au.AlertProfile_ID = ?)";
            Object[] params = new Object[] { alertProfileId };
            String[] colNames = new String[] { "u.User_ID", "u.LoginName" };
            retValue = (Collection<Users>) Sql.select(sql, params, colNames, Users.class);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

}
