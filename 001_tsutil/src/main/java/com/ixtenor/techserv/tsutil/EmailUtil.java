package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.bsicommon.Communication;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static lookups of email addresses. The protected constructor keeps code outside the package and
 * its subclasses from instantiating it.
 */
public class EmailUtil {

    public static final int EBILLING_EMAIL_TYPE_NOTIFICATION = 2;
    private static String[] defaultEmailTypeCodes = new String[] {
            "Email", "E-mail" };

    /**
     * Returns a Set (with case-insensitive comparisons) of email addresses
     * for all active players on the specified matter with the specified roles.
     * Note that the primary is added first if the Sql to retrieve this
     * data is run in the correct order.
     *
     * @param matterId
     * @param roles
     * @param primaryOnly
     * @param typeCodes
     * @return Set of emails (may be empty but never null)
     * @throws Exception
     */
    public static Set<String> retrieveAllEmailsForActivePlayersWithRoles(
            Integer matterId, Set<String> roles,
            boolean primaryOnly, String[] typeCodes) throws Exception {
        // LinkedHashSet keeps the query's row order, so with ORDER BY IsPrimary DESC the 'T' rows
        // come first.
        Set<String> retValue = new LinkedHashSet<String>();
        Log.beginLibTrace();
        try {
            Util.check(matterId, "Matter Id");
            Util.check(roles, "Player Roles");

            // Null or empty typeCodes fall back to the shared defaults.
            if (Util.isEmpty(typeCodes)) {
                typeCodes = defaultEmailTypeCodes;
            }

            // The condition on c.CommunicationType_CD drops players with no matching communication
            // row despite the LEFT JOIN. EndDate IS NULL limits results to active players.
            String sql = "SELECT :COLNAMES: FROM :TQ:MatterPlayer mp LEFT "
                    + "JOIN Communication c ON (c.Entity_EID = "
                    + "mp.Entity_EID) WHERE (mp.MatterNumber_ID = ?) AND "
                    + "(mp.Role_CD IN (@ROLES@)) AND (c.CommunicationType_CD "
                    + "IN (@TYPES@)) AND (mp.EndDate IS NULL)";
            // Placeholders are replaced before the clauses below are appended; only matterId is a
            // bound parameter.
            sql = sql.replace("@ROLES@", Sql.toSqlStringList(roles));
            sql = sql.replace("@TYPES@", Sql.toSqlStringList(typeCodes));
            // primaryOnly keeps only primary rows and leaves their order unspecified; otherwise
            // rows are ordered by IsPrimary descending.
            if (primaryOnly) {
                sql += " AND (IsPrimary = 'T')";
            } else {
                sql += " ORDER BY IsPrimary DESC";
            }
            Object[] params = new Object[] {
                    matterId
            };
            String[] colNames = new String[] { "commNumber" };
            Collection<String> emails =
                    Sql.select(sql, params,
                            colNames, String.class);
            MiscUtil.addAllIgnoreCase(retValue, emails);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Returns a Set (with case-insensitive comparisons) of email addresses
     * for all active players on the specified matter with the specified roles.
     * Note that the primary is added first if the Sql to retrieve this
     * data is run in the correct order.
     * Note: calls retrieveAllEmailsForActivePlayersWithRoles with typeCodes
     * set to the default.
     *
     * @param matterId
     * @param roles
     * @param primaryOnly
     * @return Set of emails (may be empty but never null)
     * @throws Exception
     */
    public static Set<String> retrieveAllEmailsForActivePlayersWithRoles(
            Integer matterId, Set<String> roles,
            boolean primaryOnly) throws Exception {
        return retrieveAllEmailsForActivePlayersWithRoles(matterId, roles,
                primaryOnly, null);
    }

    /**
     * Returns a Set (with case-insensitive comparisons) of email addresses
     * for the specified entity. Note that the primary is added first if
     * the Sql to retrieve this data is run in the correct order.
     *
     * @param entityId
     * @param primaryOnly
     * @param typeCodes
     * @return Set of emails (may be empty but never null)
     * @throws Exception
     */
    public static Set<String> retrieveEmailAddressesForEntity(Integer entityId,
            boolean primaryOnly, String[] typeCodes) throws Exception {
        Set<String> retValue = new LinkedHashSet<String>();
        Log.beginLibTrace();
        try {
            Util.check(entityId, "Entity Id");
            if (Util.isEmpty(typeCodes)) {
                typeCodes = defaultEmailTypeCodes;
            }
            // Here the primaryOnly clause is appended before @TYPES@ is replaced. This works
            // because the appended clauses never contain the placeholder.
            String sql = "SELECT :COLNAMES: FROM :TQ:Communication WHERE "
                    + "(Entity_EID = ?) AND (CommunicationType_CD IN (@TYPES@))";
            if (primaryOnly) {
                sql += " AND (IsPrimary = 'T')";
            } else {
                sql += " ORDER BY IsPrimary DESC";
            }
            sql = sql.replace("@TYPES@", Sql.toSqlStringList(typeCodes));
            Object[] params = new Object[] {
                    entityId
            };
            String[] colNames = new String[] { "CommNumber" };
            Collection<String> emails = Sql.select(sql,
                    params, colNames, String.class);
            MiscUtil.addAllIgnoreCase(retValue, emails);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Returns a Set (with case-insensitive comparisons) of email addresses
     * for the specified entity. Note that the primary is added first if
     * the Sql to retrieve this data is run in the correct order.
     * (Note: calls retrieveEmailAddressesForEntity() with typeCodes
     * defaulted.)
     *
     * @param entityId
     * @param primaryOnly
     * @return Set of emails (may be empty but never null)
     * @throws Exception
     */
    public static Set<String> retrieveEmailAddressesForEntity(Integer entityId,
            boolean primaryOnly) throws Exception {
        return retrieveEmailAddressesForEntity(entityId,
                primaryOnly, null);
    }

    /**
     * Returns a Collection of Communication records for the specified entity
     * with the specified criteria.
     *
     * @param entityId
     * @param primaryOnly
     * @param typeCodes
     * @return Collection of Communication items (may be empty but never null)
     * @throws Exception
     */
    public static Collection<Communication> retrieveEmailsForEntity(
            Integer entityId, boolean primaryOnly, String[] typeCodes)
            throws Exception {
        Collection<Communication> retValue =
                new LinkedHashSet<Communication>();
        Log.beginLibTrace();
        try {
            Util.check(entityId, "Entity Id");
            if (Util.isEmpty(typeCodes)) {
                typeCodes = defaultEmailTypeCodes;
            }
            String sql = "SELECT :COLNAMES: FROM :TQ:Communication WHERE "
                    + "(Entity_EID = ?) AND (CommunicationType_CD IN (@TYPES@))";
            if (primaryOnly) {
                sql += " AND (IsPrimary = 'T')";
            } else {
                sql += " ORDER BY IsPrimary DESC";
            }
            sql = sql.replace("@TYPES@", Sql.toSqlStringList(typeCodes));
            Object[] params = new Object[] {
                    entityId
            };
            String[] colNames = new String[] {
                    "Entity_EID", "CommNumber",
                    "CommunicationType_CD", "IsPrimary"
            };
            // The returned collection is the one Sql.select builds. The initial empty set reaches
            // the trace only if the select throws.
            retValue = Sql.select(sql,
                    params, colNames, Communication.class);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Returns a Collection of Communication records for the specified entity
     * with the specified criteria.
     * (Note: calls retrieveEmailsForEntity() with typeCodes defaulted.)
     *
     * @param entityId
     * @param primaryOnly
     * @return Collection of Communication items (may be empty but never null)
     * @throws Exception
     */
    public static Collection<Communication> retrieveEmailsForEntity(
            Integer entityId, boolean primaryOnly)
            throws Exception {
        return retrieveEmailsForEntity(entityId, primaryOnly, null);
    }

    public static Set<String> retrieveEBillingNotificationEmails(Integer entityId)
            throws Exception {
        Set<String> retValue = new HashSet<String>();
        Log.beginLibTrace();
        try {
            Util.check(entityId, "Entity Id");
            // The condition on cme.Type excludes entities without CostManagementEmail rows, so
            // both LEFT JOINs act as inner joins here.
            String sql = "SELECT :COLNAMES: FROM :TQ:Entity en LEFT JOIN "
                    + ":TQ:CostManagement cm on (cm.Entity_EID = en.Entity_EID) "
                    + "LEFT JOIN :TQ:CostManagementEmail cme on (cme.CostManagement_ID = "
                    + "cm.CostManagement_ID) WHERE (cme.Type = ?) AND (en.Entity_EID = ?)";
            Object[] params = new Object[] {
                    EBILLING_EMAIL_TYPE_NOTIFICATION,
                    entityId
            };
            String[] colNames = new String[] { "email" };
            Collection<String> emails =
                Sql.select(sql, params, colNames, String.class);
            if (!Util.isEmpty(emails)) {
                retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                retValue.addAll(emails);
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Returns the shared array itself; changing its elements changes the defaults used by every
     * lookup.
     */
    public static String[] getDefaultEmailTypeCodes() {
        return defaultEmailTypeCodes;
    }

    protected EmailUtil() {
        super();
    }

}
