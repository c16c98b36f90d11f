package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.LongComments;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Expr;
import com.ixtenor.util.SearchCondition;

/**
 * Lookups of long comment text by comments id.
 */
public class CommentsUtil {

    /**
     * Returns the comment text for the given comments id, or null if none is found.
     * 
     * @return
     */
    public static String retrieveComments(Integer commentsId) {
        // Null covers both a missing record and a failed lookup, because retrieveLongComments logs
        // errors and does not rethrow them.
        String retValue = null;
        LongComments lc = retrieveLongComments(commentsId);
        if (lc != null) {
            retValue = lc.getComments();
        }
        return retValue;
    }

    /**
     * Returns the LongComments record for the given comments id; errors are logged and yield null.
     * 
     * @param commentsId
     * @return
     */
    public static LongComments retrieveLongComments(Integer commentsId) {
        LongComments retValue = null;
        Log.beginLibTrace();
        try {
            // A null id fails this check. The catch below logs it, so the caller gets null rather
            // than an exception.
            Util.check(commentsId, "Comments Id");
            SearchCondition[] criteria = { Expr.isEqual("comments_id", commentsId), };
            // Only the comment text is loaded.
            String[] fields = { "comments" };
            retValue = (LongComments) DbBase.retrieveUniqueObject(LongComments.class, criteria, fields);
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
}
