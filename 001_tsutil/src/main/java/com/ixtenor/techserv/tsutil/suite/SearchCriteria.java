/*
 * Turns search conditions on user fields into SQL WHERE fragments. A SearchCriteria ties a
 * UserFieldProfile id to one or more Condition objects joined by AND or OR. buildClause resolves
 * the field's UserFieldType once through UserFieldProfileUtil. Each Condition then uses that type
 * to pick the value column and render its literal, and the pieces are joined. The constructors are
 * protected, so instances come from the static isEqual, or, and and toEquals factories. The clause
 * tests only value columns; it names no table and does not itself filter by the profile id.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class SearchCriteria {

    /**
     * Comparison operators, each mapped to one SQL operator in Condition.buildClause; only EQUALS
     * and NOTEQUALS are accepted against an empty value.
     */
    public static enum Op {
        EQUALS, NOTEQUALS, LESSTHAN, LESSOREQUAL, GREATERTHAN, GREATEROREQUAL,
    }

    /**
     * One comparison of a user field against a value. The op and value are public and mutable, and
     * the type is supplied only when buildClause renders the SQL, so the same Condition can be
     * rendered for any field type.
     */
    public static class Condition {
        public Op op;
        public Object value;

        /**
         * Only the op is passed to Util.check here and the value is kept as given, so isEqual,
         * notEquals and isNull can carry a null value.
         */
        public Condition(Op test, Object value) throws RuleError {
            Util.check(test, "Condition must be specified");
            this.op = test;
            this.value = value;
        }

        public static Condition isEqual(Object value) throws RuleError {
            return new Condition(Op.EQUALS, value);
        }

        public static Condition notEquals(Object value) throws RuleError {
            return new Condition(Op.NOTEQUALS, value);
        }

        /**
         * The ordering factories pass the value through Util.check first, because buildClause
         * throws RuleError for LESSTHAN and the other ordering ops when the value is empty.
         */
        public static Condition lessThan(Object value) throws RuleError {
            Util.check(value, "Value must not be null or empty");
            return new Condition(Op.LESSTHAN, value);
        }

        public static Condition lessOrEqual(Object value) throws RuleError {
            Util.check(value, "Value must not be null or empty");
            return new Condition(Op.LESSOREQUAL, value);
        }

        public static Condition greaterThan(Object value) throws RuleError {
            Util.check(value, "Value must not be null or empty");
            return new Condition(Op.GREATERTHAN, value);
        }

        public static Condition greaterOrEqual(Object value) throws RuleError {
            Util.check(value, "Value must not be null or empty");
            return new Condition(Op.GREATEROREQUAL, value);
        }

        /**
         * Same as isEqual(null): an EQUALS condition with no value.
         */
        public static Condition isNull() throws RuleError {
            return new Condition(Op.EQUALS, null);
        }

        /**
         * Renders the comparison with the column and literal for the given type. When Util.isEmpty
         * reports the value as empty, EQUALS becomes a test for '' or IS NULL, NOTEQUALS becomes
         * its negation, and any other op throws RuleError. Example: isEqual("O'Brien") on a STRING
         * field yields (StringField = 'O''Brien').
         */
        public String buildClause(UserFieldType type) throws Exception {
            String clause = "";
            if (!Util.isEmpty(value)) {
                if (op == Op.EQUALS) {
                    clause = "(@COLNAME@ = @VALUE@)";
                } else if (op == Op.NOTEQUALS) {
                    clause = "(@COLNAME@ != @VALUE@)";
                } else if (op == Op.LESSTHAN) {
                    clause = "(@COLNAME@ < @VALUE@)";
                } else if (op == Op.LESSOREQUAL) {
                    clause = "(@COLNAME@ <= @VALUE@)";
                } else if (op == Op.GREATERTHAN) {
                    clause = "(@COLNAME@ > @VALUE@)";
                } else if (op == Op.GREATEROREQUAL) {
                    clause = "(@COLNAME@ >= @VALUE@)";
                } else {
                    throw new RuleError("Unsupported Search Condition: "
                            + op);
                }
                // The literal is typed and escaped by getValueForUserFieldType, which also throws
                // RuleError when the value doesn't fit the type.
                clause = clause.replace("@VALUE@",
                        getValueForUserFieldType(type, value));
            } else {
                if (op == Op.EQUALS) {
                    clause = "((@COLNAME@ = '') OR (@COLNAME@ IS NULL))";
                } else if (op == Op.NOTEQUALS) {
                    clause = "((@COLNAME@ != '') AND (@COLNAME@ IS NOT NULL))";
                } else {
                    throw new RuleError(
                            "Search Condition not valid for empty values: " + op);
                }
            }
            // Both branches use @COLNAME@, so the column is filled in last; COMMENT and
            // MULTISELECT fail here with RuleError even for empty values.
            clause = clause.replace("@COLNAME@", getFieldForUserFieldType(type));
            return clause;
        }

        /**
         * Maps a field type to the column that holds its value: MATTER, ENTITY and PERSON use id
         * columns, and STRING and LOOKUP share StringField.
         */
        protected String getFieldForUserFieldType(UserFieldType type)
                throws RuleError {
            Util.check(type, "UserField Type");
            String retValue = "UserFieldValue";
            switch (type) {
            case COMMENT:
            case MULTISELECT:
                throw new RuleError("UserField type not supported for search: "
                        + type);
            case STRING:
            case LOOKUP:
                retValue = "StringField";
                break;
            case MATTER:
                retValue = "MatterField_ID";
                break;
            case ENTITY:
            case PERSON:
                retValue = "EntityField_EID";
                break;
            case NUMBER:
                retValue = "NumberField";
                break;
            case LOGICAL:
                retValue = "LogicalField";
                break;
            case HYPERLINK:
                retValue = "URLField";
                break;
            case DATETIME:
                retValue = "DateField";
                break;
            default:
            }
            return retValue;
        }

        /**
         * Renders a value as a SQL literal for the type. STRING, LOOKUP and HYPERLINK keep the
         * default quoted literal. The id types and NUMBER become bare, unquoted numbers, and
         * LOGICAL and DATETIME get their own forms.
         */
        protected String getValueForUserFieldType(UserFieldType type, Object obj)
                throws Exception {
            Util.check(type, "UserField Type");
            // quoted literal; embedded single quotes are doubled
            String retValue = (obj == null ? "''" : "'" + obj.toString().replace("'", "''") + "'");
            // A null value keeps the empty literal ''.
            if (obj != null) {
                switch (type) {
                case COMMENT:
                case MULTISELECT:
                    throw new RuleError(
                            "UserField type not supported for search: " + type);

                case MATTER:
                case ENTITY:
                case PERSON:
                    if (obj instanceof String) {
                        try {
                            // Trims the text and parses it as an int, so " 42 " becomes 42; any
                            // other text, including a fraction, becomes a RuleError.
                            retValue = String.valueOf(Integer.parseInt(((String) obj).trim()));
                        } catch (NumberFormatException e) {
                            throw new RuleError("Value not valid for UserField type: "
                                    + type);
                        }
                    } else if (obj instanceof Number) {
                        // intValue truncates, so 3.9 becomes 3.
                        retValue = String.valueOf(((Number) obj).intValue());
                    } else {
                        throw new RuleError("Value not valid for UserField type: "
                                + type);
                    }
                    break;

                case NUMBER:
                    if (obj instanceof String) {
                        try {
                            // BigDecimal keeps the scale of the text, so " 12.50 " renders as
                            // 12.50, and toPlainString writes 1E+3 as 1000.
                            retValue = new BigDecimal(((String) obj).trim()).toPlainString();
                        } catch (NumberFormatException e) {
                            throw new RuleError("Value not valid for UserField type: "
                                    + type);
                        }
                    } else if (obj instanceof Number) {
                        retValue = Convert.toBigDecimal(obj).toPlainString();
                    } else {
                        throw new RuleError("Value not valid for UserField type: "
                                + type);
                    }
                    break;

                // Logical values are written as a quoted 'T' or 'F'.
                case LOGICAL:
                    retValue = (Convert.toBoolean(obj) ? "'T'" : "'F'");
                    break;

                case DATETIME:
                    if (obj instanceof String) {
                        String s = (String) obj;
                        // an already quoted literal is used as given, otherwise it is quoted
                        if (s.matches("'([^']|'')*'")) {
                            // Example: the string 'a''b' is already quoted and is kept, while a'b
                            // does not match and keeps the default literal 'a''b'.
                            retValue = s;
                        }
                    } else if (obj instanceof Date) {
                        // Date values are formatted by Sql.formatDateForQuery; any type other than
                        // String or Date throws RuleError.
                        retValue = Sql.formatDateForQuery((Date) obj);
                    } else {
                        throw new RuleError("Value not valid for UserField type: "
                                + type);
                    }
                    break;

                default:
                }
            }
            return retValue;
        }

        @Override
        public String toString() {
            return "Condition [op=\"" + op + "\", value=\"" + value + "\"]";
        }
    }

    /**
     * Required at construction; getType uses it to look up the field's profile.
     */
    private Integer ufpId;
    /**
     * Filled lazily by getType.
     */
    private UserFieldType type;
    /**
     * Chooses the joiner that buildClause puts between conditions: OR when true, AND otherwise.
     */
    private boolean isOrExpression;
    private Condition[] conditions;
    private String colName = "UserFieldValue";

    /**
     * Both the id and the condition array go through Util.check. The single-condition constructor
     * passes false, but with one condition no joiner is ever written.
     */
    protected SearchCriteria(Integer ufpId, Condition[] conditions,
            boolean isOrExpression) throws RuleError {
        Util.check(ufpId, "UserFieldProfile Id must be provided");
        Util.check(conditions, "Search Conditions must be provided");
        this.ufpId = ufpId;
        this.conditions = conditions;
        this.isOrExpression = isOrExpression;
    }

    protected SearchCriteria(Integer ufpId, Condition condition)
            throws RuleError {
        this(ufpId, new Condition[] { condition }, false);
    }

    public static SearchCriteria isEqual(Integer ufpId, Object value)
            throws RuleError {
        return new SearchCriteria(ufpId, Condition.isEqual(value));
    }

    /**
     * The length check requires at least two conditions; a single comparison goes through isEqual
     * or the protected constructors instead.
     */
    public static SearchCriteria or(Integer ufpId, Condition[] values)
            throws RuleError {
        Util.check(values, "Value must not be null or empty");
        Util.check(values.length > 1, "Values must contain at least two items");
        return new SearchCriteria(ufpId, values, true);
    }

    public static SearchCriteria and(Integer ufpId, Condition[] values)
            throws RuleError {
        Util.check(values, "Value must not be null or empty");
        Util.check(values.length > 1, "Values must contain at least two items");
        return new SearchCriteria(ufpId, values, false);
    }

    public Integer getUfpId() {
        return ufpId;
    }

    /**
     * Builds one single-EQUALS criteria per map entry, keyed by profile id, in the map's iteration
     * order; an empty map gives an empty collection.
     */
    public static Collection<SearchCriteria> toEquals(Map<Integer, Object> criteria)
            throws RuleError {
        Collection<SearchCriteria> retValue = new ArrayList<>();
        if (!Util.isEmpty(criteria)) {
            for (Map.Entry<Integer, Object> condition : criteria.entrySet()) {
                retValue.add(new SearchCriteria(condition.getKey(),
                        Condition.isEqual(condition.getValue())));
            }
            return retValue;
        }
        return retValue;
    }

    /**
     * @return the isOrExpression
     */
    public boolean isOrExpression() {
        return isOrExpression;
    }

    /**
     * @param isOrExpression the isOrExpression to set
     */
    public void setOrExpression(boolean isOrExpression) {
        this.isOrExpression = isOrExpression;
    }

    /**
     * @return the conditions
     */
    public Condition[] getConditions() {
        return conditions;
    }

    /**
     * @param conditions the conditions to set
     */
    public void setConditions(Condition[] conditions) {
        this.conditions = conditions;
    }

    /**
     * Looks up the type once through UserFieldProfileUtil and keeps it. A null result is not kept,
     * so the lookup runs again on the next call.
     */
    public UserFieldType getType() {
        if (type == null) {
            type = UserFieldProfileUtil.getUserFieldType(ufpId);
        }
        return type;
    }

    /**
     * Joins the conditions' clauses with AND or OR, and wraps the result in parentheses only when
     * there is more than one condition. Example: or(5, [isEqual("A"), isEqual("B")]) on a STRING
     * field gives ((StringField = 'A') OR (StringField = 'B')), while a single isEqual("A") gives
     * (StringField = 'A').
     */
    public String buildClause() throws Exception {
        String clause = "";
        StringBuilder sb = new StringBuilder();
        String op = isOrExpression() ? " OR " : " AND ";
        for (Condition c : getConditions()) {
            // The joiner goes before every clause except the first.
            if (sb.length() > 0) {
                sb.append(op);
            }
            sb.append(c.buildClause(getType()));
        }
        if (getConditions().length > 1) {
            clause = "(" + sb.toString() + ")";
        } else {
            clause = sb.toString();
        }
        return clause;
    }

    @Override
    public String toString() {
        return "SearchCriteria [ufpId=\"" + ufpId + "\", isOrExpression=\""
                + isOrExpression + "\", conditions=\""
                + Arrays.toString(conditions) + "]";
    }

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}
}
