package com.ixtenor.techserv.tsutil.db;

import TOPLink.Public.Expressions.Expression;
import TOPLink.Public.Expressions.ExpressionBuilder;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.util.SearchCondition;
import com.ixtenor.util.SortCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Static factory functions for creating SearchCondition and SortCondition objects. The protected functions near the bottom of this class build the underlying TopLink expressions.
 */
@SuppressWarnings("unchecked")
public class Expr {
//------------------------------ CONSTRUCTORS ------------------------------

    protected Expr() {
    }

//------------------------ STATIC METHODS --------------------------

    /**
     * Expression that checks for equivilance between the specified fieldName and Obj. If the object matches the pattern of a String StringBuilder, or StringBuffer. Then the case is ignored.
     * For any other type of object, it is simply passed to TopLink to resolve the relationship.
     *
     * @param fieldName name of the field to compare
     * @param value     value to compare the field against
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isEqual(String fieldName, Object value) throws Exception {
        Log.libTrace("Field: " + fieldName, value);
        // Strings, StringBuilders and StringBuffers are compared case-insensitively; a value
        // Util.isEmpty reports as empty becomes an IS NULL test.
        return new SearchCondition(isEqualExp(fieldName, value));
    }

    /**
     * Expression that checks for inequivilance between the specified fieldName and Obj. If the object matches the pattern of a String, StringBuilder, or StringBuffer. Then the case is
     * ignored. For any other type of object, it is simply passed to TopLink to resolve the relationship.
     *
     * @param fieldName name of the field
     * @param value     value to compare field against
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isNotEqual(String fieldName, Object value) throws Exception {
        Log.libTrace("Field: " + fieldName, value);
        // For an empty value this is IS NOT NULL. Otherwise, under SQL three-valued logic, rows
        // where the field is NULL match neither isEqual nor isNotEqual.
        return new SearchCondition(isEqualExp(fieldName, value).not());
    }

    /**
     * Expression that test to see if the Field is null
     *
     * @param fieldName name of field to check
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isNull(String fieldName) throws Exception {
        Log.libTrace("Field: " + fieldName);
        return new SearchCondition(fieldExp(fieldName).isNull());
    }

    /**
     * Expression that test to see if the Field is not null
     *
     * @param fieldName name of field to check
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isNotNull(String fieldName) throws Exception {
        Log.libTrace("Field: " + fieldName);
        return new SearchCondition(fieldExp(fieldName).isNull().not());
    }

    /**
     * Expression that checks whether the value of the field is one of the given values. String elements are compared case-insensitively.
     *
     * @param fieldName name of the field to compare
     * @param values    accepts a String (appended as SQL), Object[], Collection, or int[].
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isIn(String fieldName, Object values) throws Exception {
        Log.libTrace("Field: " + fieldName, values);
        // Null is rejected here; use isNull to test for a missing value.
        Util.check(values, "Values object");
        return new SearchCondition(isInExp(fieldName, values));
    }

    /**
     * Expression that checks whether the value of the field is none of the given values. String elements are compared case-insensitively.
     *
     * @param fieldName name of the field to compare
     * @param values    accepts a String (appended as SQL), Object[], Collection, or int[].
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isNotIn(String fieldName, Object values) throws Exception {
        Log.libTrace("Field: " + fieldName, values);
        Util.check(values, "Values object");
        // Under SQL rules a NULL field never satisfies NOT IN, so such rows are excluded.
        return new SearchCondition(isInExp(fieldName, values).not());
    }

    /**
     * Checks to see if the value on the field is less than the specified value object
     *
     * @param fieldName name of field
     * @param value     value to compare field against
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isLessThan(String fieldName, Object value) throws Exception {
        Log.libTrace("Field: " + fieldName, value);
        // A null bound is rejected; a comparison against NULL would match no rows in SQL anyway.
        Util.check(value, "Value object");
        return new SearchCondition(fieldExp(fieldName).lessThan(value));
    }

    /**
     * Checks to see if value on the field is less than or equal to the specified value object
     *
     * @param fieldName name of field
     * @param value     value to compare field against
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isLessOrEqualTo(String fieldName, Object value) throws Exception {
        Log.libTrace("Field: " + fieldName, value);
        Util.check(value, "Value object");
        return new SearchCondition(fieldExp(fieldName).lessThanEqual(value));
    }

    /**
     * Checks to see if the value on the field is greater than the specified value object
     *
     * @param fieldName name of field
     * @param value     value to compare field against
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isGreaterThan(String fieldName, Object value) throws Exception {
        Log.libTrace("Field: " + fieldName, value);
        Util.check(value, "Value object");
        return new SearchCondition(fieldExp(fieldName).greaterThan(value));
    }

    /**
     * Checks to see if the value on the field is greater than or equal to the specified value object
     *
     * @param fieldName name of field
     * @param value     value to compare field against
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isGreaterOrEqualTo(String fieldName, Object value) throws Exception {
        Log.libTrace("Field: " + fieldName, value);
        Util.check(value, "Value object");
        return new SearchCondition(fieldExp(fieldName).greaterThanEqual(value));
    }

    /**
     * Creates an expression that determines if the value of the field falls anywhere between value1 and value2. value1 is included in the range, value2 is excluded.
     *
     * @param fieldName name of field
     * @param value1    beginning value
     * @param value2    ending value (this value is excluded from the range)
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isBetween(String fieldName, Object value1, Object value2) throws Exception {
        Log.libTrace("Field: " + fieldName, new Object[]{value1, value2});
        // One field expression is shared by both bounds so they refer to the same builder.
        Expression field = fieldExp(fieldName);
        // Half-open range: isBetween("qty", 10, 20) matches 10 through 19 for integers, so ranges
        // such as 10-20 and 20-30 do not overlap.
        Expression exp = field.greaterThanEqual(value1).and(field.lessThan(value2));
        return new SearchCondition(exp);
    }

    /**
     * Creates an expression that determines if the value of the field falls anywhere between value1 and value2. The range of acceptable values is inclusive.
     *
     * @param fieldName - name of the field
     * @param value1    - begiing value
     * @param value2    - ending value (this value is included in the range)
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isBetweenInclusive(String fieldName, Object value1, Object value2) throws Exception {
        Log.libTrace("Field: " + fieldName, new Object[]{value1, value2});
        Expression field = fieldExp(fieldName);
        // Both ends included: 10 and 20 give 10 through 20.
        Expression exp = field.greaterThanEqual(value1).and(field.lessThanEqual(value2));
        return new SearchCondition(exp);
    }

    /**
     * Creates an expression that determines if the value of the field falls anywhere between value1 and value2. The range of acceptable values is exclusive.
     *
     * @param fieldName - name of the field
     * @param value1    - begiing value (value1 is excluded from the range)
     * @param value2    - ending value (value2 is excluded from the range)
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isBetweenExclusive(String fieldName, Object value1, Object value2) throws Exception {
        Log.libTrace("Field: " + fieldName, new Object[]{value1, value2});
        Expression field = fieldExp(fieldName);
        // Both ends excluded: 10 and 20 give 11 through 19 for integers.
        Expression exp = field.greaterThan(value1).and(field.lessThan(value2));
        return new SearchCondition(exp);
    }

    /**
     * Creates a Like match. This expression is not case sensitive. Searches can be created for matches at the beginning, end, or anywhere withing the field by providing the % sign in
     * the value.
     *
     * @param fieldName name of the field to match
     * @param value     value to match with placeholders
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition isLike(String fieldName, String value) throws Exception {
        Log.libTrace("Field: " + fieldName, value);
        Util.check(value, "Value"); //use "" instead of null
        // The pattern is lowered to match the lowered field below. Any % or _ inside value keeps
        // its LIKE wildcard meaning.
        value = value.toLowerCase();
        return new SearchCondition(fieldExp(fieldName).toLowerCase().like(value));
    }

    /**
     * Creates a like expression that checks a field for a value that begins with the value specified.
     *
     * @param fieldName name of field to check
     * @param value     value to compare
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition beginsWith(String fieldName, String value) throws Exception {
        Log.libTrace("Field: " + fieldName, value);
        Util.check(value, "Value");
        // For "ab" the pattern is "ab%"; isLike applies the lowering.
        return isLike(fieldName, value + "%");
    }

    /**
     * Creates a like expression that checks a field for a value that ends with the value specified.
     *
     * @param fieldName name of field to check
     * @param value     value to compare
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition endsWith(String fieldName, String value) throws Exception {
        Log.libTrace("Field: " + fieldName, value);
        Util.check(value, "Value");
        // For "ab" the pattern is "%ab".
        return isLike(fieldName, "%" + value);
    }

    /**
     * Creates a like expression that checks a field for a value that contains the value specified.
     *
     * @param fieldName name of field to check
     * @param value     value to compare
     * @return SearchCondition expression
     * @throws Exception passed through
     */
    public static SearchCondition contains(String fieldName, String value) throws Exception {
        Log.libTrace("Field: " + fieldName, value);
        Util.check(value, "Value");
        // For "ab" the pattern is "%ab%".
        return isLike(fieldName, "%" + value + "%");
    }

    /**
     * Implementation of the isIn functionality. This is used by isIn and isNotIn.
     *
     * @param fieldName - name of the field
     * @param values    - accepts a String, Object[], Collection, or int[].
     * @return Expression is in expression
     * @throws Exception passed through
     */
    protected static Expression isInExp(String fieldName, Object values) throws Exception {
        Expression retValue = null;
        Log.beginLibTrace("Field: " + fieldName + ", Values: " + values);
        try {
            Util.check(fieldName, "Field name");

            // tmp collects list-style input; int[] bypasses it and builds the expression directly.
            Object[] tmp = null;
            if (values instanceof Object[]) {
                tmp = (Object[]) values;

            } else if (values instanceof Collection) {
                tmp = ((Collection) values).toArray();

            } else if (values instanceof String) {
                ExpressionBuilder eb = new ExpressionBuilder();
                // A String is not a single value: it is wrapped in parentheses, passed through
                // Util.replaceSqlTokens and appended as raw SQL, e.g. "1,2,3" becomes "(1,2,3)".
                tmp = new Object[]{eb.appendSQL(Util.replaceSqlTokens("(" + values.toString() + ")"))};

            } else if (values instanceof int[]) {
                // int[] goes straight to in() with no lowering or element-type check.
                retValue = fieldExp(fieldName).in((int[]) values);

            } else
                throw new RuleError("Unsupported object type for IsIn expression: " + values.getClass().getSimpleName());

            if (tmp != null) {
                // The first element decides how the whole list is handled, so the list should hold
                // one element type; with a leading String, other element types pass through toLower
                // unchanged. An empty list matches no value.
                if (tmp.length > 0 && tmp[0] instanceof String) {
                    // Both sides are lowered so String matching ignores case, as in isEqual.
                    retValue = toLowerExp(fieldName).in(toLower(tmp));

                } else if (tmp.length > 0 && tmp[0] instanceof Expression) {
                    // Only the appended SQL expression is used; it stands for the whole
                    // parenthesised list.
                    retValue = fieldExp(fieldName).in((Expression) tmp[0]);

                } else {
                    retValue = fieldExp(fieldName).in(tmp);
                }
            }
        }
        finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Converts every possible element of an Object[] to lower case.
     *
     * @param array an array of objects
     * @return mogrified array
     */
    protected static Object[] toLower(Object[] array) {
        // Input Util.isEmpty reports as empty is returned as is; otherwise a new array is built,
        // leaving the caller's array and builders unchanged.
        Object[] retValue = array;
        if (!Util.isEmpty(array)) {
            ArrayList<Object> tmp = new ArrayList<Object>();
            for (Object obj : array) {
                if (obj instanceof String) {
                    tmp.add(((String) obj).toLowerCase());
                }
                else if (obj instanceof StringBuilder) {
                    tmp.add(new StringBuilder(((StringBuilder) obj).toString().toLowerCase()));
                }
                else if (obj instanceof StringBuffer) {
                    tmp.add(new StringBuffer(((StringBuffer) obj).toString().toLowerCase()));

                } else {
                    tmp.add(obj);
                }
            }
            retValue = tmp.toArray();
        }
        return retValue;
    }

    /**
     * Creates an expression for the field and applies ToLower() to it, then returns the expression.
     *
     * @param fieldName name of the field
     * @return expression wrapped in a ToLower function
     * @throws Exception passed through
     */
    protected static Expression toLowerExp(String fieldName) throws Exception {
        return fieldExp(fieldName).toLowerCase();
    }

    /**
     * Implementation of the isEqual functionality. This is used by isEqual and isNotEqual. It handles conversions of string expressions to lowercase, maps booleans to "t"/"f" and
     * converts empty values to literal NULL.
     *
     * @param fieldName Name of field to compare
     * @param obj       Object to compare to
     * @return Expression for equations
     * @throws Exception passed through
     */
    protected static Expression isEqualExp(String fieldName, Object obj) throws Exception {
        Expression retValue = null;
        Log.beginLibTrace("Field: " + fieldName + ", Obj: " + obj);
        try {
            // NULL case
            if (Util.isEmpty(obj)) {
                // Emptiness is tested before the type checks, so anything Util.isEmpty reports as
                // empty becomes IS NULL whatever its type.
                retValue = fieldExp(fieldName).isNull();
                // string cases
            } else if (obj instanceof String || obj instanceof StringBuilder || obj instanceof StringBuffer) {
                // The field is lowered in SQL and the value in Java, so "ABC" matches a stored
                // "abc".
                retValue = toLowerExp(fieldName).equal(obj.toString().toLowerCase());
                // boolean cases
            } else if (obj instanceof Boolean) {
                // Booleans are compared as "t"/"f" text; lowering the field lets "T" and "F" match
                // too.
                retValue = toLowerExp(fieldName).equal(((Boolean) obj) ? "t" : "f");
                // any other condition -- numeric, date, (and other object types) are passed straight through to TopLink
            } else
                retValue = fieldExp(fieldName).equal(obj);
        }
        finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Builds the TopLink expression for a field name. Dot-separated names are resolved as a chain of get() calls.
     *
     * @param fieldName - name of the field to refernece
     * @return The concrete java expression of the field name
     * @throws Exception passed through
     */
    protected static Expression fieldExp(String fieldName) throws Exception {
        Expression retValue = null;
        Log.beginLibTrace(fieldName);
        try {
            Util.check(fieldName, "Field name");
            // split takes a regex, so the dot is quoted; unquoted, "." would match every
            // character.
            String[] components = fieldName.split(Pattern.quote("."));
            for (String fld : components)
                retValue = (retValue == null) ? new ExpressionBuilder().get(fld) : retValue.get(fld);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Creates an Expression containing all of the Or's in the list.
     *
     * @param exprList existing expressions
     * @return SearchCondition list wrapped in an Or clause
     */
    public static SearchCondition or(Collection<SearchCondition> exprList) {
        return new SearchCondition(exprList);
    }

    /**
     * Creates an Or clause with an array of exressions
     *
     * @param exprArray expression array to wrap in a "Or" clause
     * @return SearchCondition
     */
    public static SearchCondition or(SearchCondition[] exprArray) {
        return new SearchCondition(Arrays.asList(exprArray));
    }

    /**
     * Creates an Or clause with two expressions
     *
     * @param exp1 expression
     * @param exp2 expression
     * @return SearchCondition
     */
    public static SearchCondition or(SearchCondition exp1, SearchCondition exp2) {
        SearchCondition[] tmp = new SearchCondition[]{exp1, exp2};
        return new SearchCondition(Arrays.asList(tmp));
    }

    /**
     * Create an ascending sort-by condition
     *
     * @param fieldName name of the field
     * @return SortCondition for the fieldname
     * @throws Exception - passed through RuleError
     */
    public static SortCondition sortAscending(String fieldName) throws Exception {
        Log.libTrace("Field: " + fieldName);
        Util.check(fieldName, "Field name");
        // SortCondition direction code 1 is used for ascending; sortDescending uses 2.
        return new SortCondition(fieldName, 1);
    }

    /**
     * Create an descending sort-by condition
     *
     * @param fieldName Name of field
     * @return SortCondition for the fieldname
     * @throws Exception - passed through RuleError
     */
    public static SortCondition sortDescending(String fieldName) throws Exception {
        Log.libTrace("Field: " + fieldName);
        Util.check(fieldName, "Field name");
        return new SortCondition(fieldName, 2);
    }
}
