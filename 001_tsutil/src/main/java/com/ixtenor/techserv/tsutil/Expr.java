/*
 * Builds TOPLink query conditions from dotted field names and plain Java values, each public
 * factory wrapping an Expression in a SearchCondition or a SortCondition. fieldExp turns a name
 * such as "customer.address.city" into a chain of get calls on a fresh ExpressionBuilder, and
 * isEqualExp and isInExp add the rules for each value type on top of it. Text comparisons
 * lowercase both the column and the value, so matches ignore case. Every helper that builds an
 * expression logs its entry and result through Log in a try/finally, so the exit trace is written
 * even when a check throws.
 */
package com.ixtenor.techserv.tsutil;

import TOPLink.Public.Expressions.Expression;
import TOPLink.Public.Expressions.ExpressionBuilder;

import com.ixtenor.util.SearchCondition;
import com.ixtenor.util.SortCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

public class Expr
  {
    /**
     * Protected, so outside code uses the static methods while subclasses can still be created and
     * reach the protected helpers.
     */
    protected Expr()
      {
      }
    /**
     * Delegates to isEqualExp, so an empty value becomes a null test and text is compared without
     * regard to case.
     */
    public static SearchCondition isEqual(String fieldName, Object obj) throws Exception
      {
        Log.libTrace("Field: " + fieldName, obj);
        return new SearchCondition(isEqualExp(fieldName, obj));
      }

    /**
     * Negates the whole isEqualExp result, so an empty value gives a negated null test and a
     * String gives a case-insensitive inequality.
     */
    public static SearchCondition isNotEqual(String fieldName, Object obj) throws Exception
      {
        Log.libTrace("Field: " + fieldName, obj);
        return new SearchCondition(isEqualExp(fieldName, obj).not());
      }
    public static SearchCondition isNull(String fieldName) throws Exception
      {
        Log.libTrace("Field: " + fieldName);
        return new SearchCondition(fieldExp(fieldName).isNull());
      }
    public static SearchCondition isNotNull(String fieldName) throws Exception
      {
        Log.libTrace("Field: " + fieldName);
        return new SearchCondition(fieldExp(fieldName).isNull().not());
      }
    /**
     * Rejects a null values object up front, because isInExp would otherwise reach
     * values.getClass() on it.
     */
    public static SearchCondition isIn(String fieldName, Object values) throws Exception
      {
        Log.libTrace("Field: " + fieldName, values);
        Util.check(values, "Values object");
        return new SearchCondition(isInExp(fieldName, values));
      }
    /**
     * Accepts the same value types as isIn; the negation wraps the whole IN expression.
     */
    public static SearchCondition isNotIn(String fieldName, Object values) throws Exception
      {
        Log.libTrace("Field: " + fieldName, values);
        Util.check(values, "Values object");
        return new SearchCondition(isInExp(fieldName, values).not());
      }
    /**
     * The ordering comparisons pass the value through as given, with no lowercasing, unlike
     * isEqual and isLike.
     */
    public static SearchCondition isLessThan(String fieldName, Object obj) throws Exception
      {
        Log.libTrace("Field: " + fieldName, obj);
        Util.check(obj, "Value object");
        return new SearchCondition(fieldExp(fieldName).lessThan(obj));
      }
    public static SearchCondition isLessOrEqualTo(String fieldName, Object obj) throws Exception
      {
        Log.libTrace("Field: " + fieldName, obj);
        Util.check(obj, "Value object");
        return new SearchCondition(fieldExp(fieldName).lessThanEqual(obj));
      }
    public static SearchCondition isGreaterThan(String fieldName, Object obj) throws Exception
      {
        Log.libTrace("Field: " + fieldName, obj);
        Util.check(obj, "Value object");
        return new SearchCondition(fieldExp(fieldName).greaterThan(obj));
      }
    public static SearchCondition isGreaterOrEqualTo(String fieldName, Object obj) throws Exception
      {
        Log.libTrace("Field: " + fieldName, obj);
        Util.check(obj, "Value object");
        return new SearchCondition(fieldExp(fieldName).greaterThanEqual(obj));
      }
    /**
     * Half-open range: value1 is included and value2 is not, so with 10 and 20 a field of 10
     * matches and 20 does not. The field expression is built once and used on both sides of the
     * AND.
     */
    public static SearchCondition isBetween(String fieldName, Object value1, Object value2) throws Exception
      {
        Log.libTrace("Field: " + fieldName, new Object[] { value1, value2 });
        Expression field = fieldExp(fieldName);
        Expression exp = field.greaterThanEqual(value1).and(field.lessThan(value2));
        return new SearchCondition(exp);
      }
    /**
     * Closed range: with 10 and 20, both 10 and 20 match.
     */
    public static SearchCondition isBetweenInclusive(String fieldName, Object value1, Object value2) throws Exception
      {
        Log.libTrace("Field: " + fieldName, new Object[] { value1, value2 });
        Expression field = fieldExp(fieldName);
        Expression exp = field.greaterThanEqual(value1).and(field.lessThanEqual(value2));
        return new SearchCondition(exp);
      }
    /**
     * Open range: with 10 and 20, neither end matches, only values strictly between them.
     */
    public static SearchCondition isBetweenExclusive(String fieldName, Object value1, Object value2) throws Exception
      {
        Log.libTrace("Field: " + fieldName, new Object[] { value1, value2 });
        Expression field = fieldExp(fieldName);
        Expression exp = field.greaterThan(value1).and(field.lessThan(value2));
        return new SearchCondition(exp);
      }
    /**
     * The pattern is lowercased here and the column through toLowerCase, so "AB%" and "ab%" find
     * the same rows.
     */
    public static SearchCondition isLike(String fieldName, String obj) throws Exception
      {
        Log.libTrace("Field: " + fieldName, obj);
        Util.check(obj, "Value");
        obj = obj.toLowerCase();
        return new SearchCondition(fieldExp(fieldName).toLowerCase().like(obj));
      }
    /**
     * Appends the wildcard before calling isLike, so "Ab" becomes the pattern "ab%" after
     * lowercasing; the value is checked first because concatenating a null would give the text
     * "null%".
     */
    public static SearchCondition beginsWith(String fieldName, String obj) throws Exception
      {
        Log.libTrace("Field: " + fieldName, obj);
        Util.check(obj, "Value");
        return isLike(fieldName, obj + "%");
      }
    /**
     * Leading wildcard only: "Ab" gives the pattern "%ab".
     */
    public static SearchCondition endsWith(String fieldName, String obj) throws Exception
      {
        Log.libTrace("Field: " + fieldName, obj);
        Util.check(obj, "Value");
        return isLike(fieldName, "%" + obj);
      }
    /**
     * Wildcards on both sides: "Ab" gives "%ab%", matching the text anywhere in the column.
     */
    public static SearchCondition contains(String fieldName, String obj) throws Exception
      {
        Log.libTrace("Field: " + fieldName, obj);
        Util.check(obj, "Value");
        return isLike(fieldName, "%" + obj + "%");
      }

    /**
     * An empty array or Collection matches no value. Otherwise the first
     * element alone decides the comparison. If it is a String, the column and every text element
     * are lowercased. Otherwise all elements are compared as given.
     */
    protected static Expression isInExp(String fieldName, Object values) throws Exception
      {
        Expression retValue = null;
        Log.beginLibTrace("Field: " + fieldName + ", Values: " + values);
        try
          {
            Util.check(fieldName, "Field name");
            Object[] tmp = null;
            if (values instanceof Object[])
              {
                tmp = (Object[]) values;
              }
            else if (values instanceof Collection)
              {
                tmp = ((Collection)values).toArray();
              }
            else if (values instanceof String)
              {
                ExpressionBuilder eb = new ExpressionBuilder();
                // A String is taken as a raw SQL list: it is wrapped in parentheses, passed
                // through Util.replaceSqlTokens and appended through the builder, so "1,2,3"
                // becomes "(1,2,3)" before token replacement. When the builder returns an
                // Expression, the Expression branch below uses it as the IN operand.
                tmp = new Object[] { eb.appendSQL(Util.replaceSqlTokens("(" + values.toString() + ")")) };
              }
            else if (values instanceof int[])
              {
                // int[] goes through the dedicated in(int[]) overload.
                retValue = fieldExp(fieldName).in((int[]) values);
              }
            else
                throw new RuleError("Unsupported object type for IsIn expression: " + values.getClass().getSimpleName());
            // tmp stays null only for int[], whose expression is already built.
            if (tmp != null)
            {
                // Only tmp[0] is inspected, so for a mixed array such as {"A", 5} the column is
                // lowercased and the 5 is compared unchanged.
                if (tmp.length > 0 && tmp[0] instanceof String)
                {
                    retValue = toLowerExp(fieldName).in(toLower(tmp));
                }
                else if (tmp.length > 0 && tmp[0] instanceof Expression)
                {
                  retValue = fieldExp(fieldName).in((Expression) tmp[0]);
                }
                else
                {
                    retValue = fieldExp(fieldName).in(tmp);
                }
            }
          }
        finally
          {
            Log.endLibTrace(retValue);
          }
        return retValue;
      }

    /**
     * Returns the same array when Util.isEmpty reports it empty, otherwise a new array;
     * StringBuilder and StringBuffer elements are replaced by new lowercased instances, so the
     * caller's objects are not modified.
     */
    protected static Object[] toLower(Object[] array)
      {
        Object[] retValue = array;
        if (!Util.isEmpty(array))
          {
            ArrayList<Object> tmp = new ArrayList<Object>();
            for(Object obj : array)
              {
                if (obj instanceof String)
                  {
                    tmp.add(((String)obj).toLowerCase());
                  }
                else if (obj instanceof StringBuilder)
                  {
                    tmp.add(new StringBuilder(((StringBuilder)obj).toString().toLowerCase()));
                  }
                else if (obj instanceof StringBuffer)
                  {
                    tmp.add(new StringBuffer(((StringBuffer)obj).toString().toLowerCase()));
                  }
                else
                  {
                    tmp.add(obj);
                  }
              }
            retValue = tmp.toArray();
          }
        return retValue;
      }

    protected static Expression toLowerExp(String fieldName) throws Exception
      {
        return fieldExp(fieldName).toLowerCase();
      }

    /**
     * Text types, including StringBuilder and StringBuffer, are compared through toString against
     * the lowercased column. A Boolean is compared as "t" or "f" against the lowercased column, so
     * a stored "T" also matches true. Any other value uses a plain equal on the raw field.
     */
    protected static Expression isEqualExp(String fieldName, Object obj) throws Exception
      {
        Expression retValue = null;
        Log.beginLibTrace("Field: " + fieldName + ", Obj: " + obj);
        try
          {
            // Checked first, so a value that Util.isEmpty treats as empty never reaches the type
            // tests.
            if (Util.isEmpty(obj))
              {
                retValue = fieldExp(fieldName).isNull();
              }
            else if (obj instanceof String || obj instanceof StringBuilder || obj instanceof StringBuffer)
              {
                retValue = toLowerExp(fieldName).equal(obj.toString().toLowerCase());
              }
            else if (obj instanceof Boolean)
                {
                    retValue = toLowerExp(fieldName).equal(((Boolean)obj) ? "t" : "f"); 
                }
            else
              {
                retValue = fieldExp(fieldName).equal(obj);
              }
          }
        finally
          {
            Log.endLibTrace(retValue);
          }
        return retValue;
      }

    /**
     * Each segment after the first is chained onto the previous expression, so
     * "order.customer.name" yields builder.get("order").get("customer").get("name"), and a name
     * without dots gives a single get.
     */
    protected static Expression fieldExp(String fieldName) throws Exception
      {
        Expression retValue = null;
        Log.beginLibTrace(fieldName);
        try
          {
            Util.check(fieldName, "Field name");
            // Handle dot (.) notation: split, evaluate each part and add to object expression
            for (String part : (fieldName.split(Pattern.quote("."))))
              {
                retValue = (retValue == null) ? new ExpressionBuilder().get(part) : retValue.get(part);
              }
          }
        finally
          {
            Log.endLibTrace(retValue);
          }
        return retValue;
      }

    /**
     * The or overloads only pack their arguments into a list for SearchCondition's collection
     * constructor; the two-argument form builds a two-element array first.
     */
    public static SearchCondition or(Collection<SearchCondition> exprList)
      {
        return new SearchCondition(exprList);
      }
    public static SearchCondition or(SearchCondition[] exprArray)
      {
        return new SearchCondition(Arrays.asList(exprArray));
      }
    public static SearchCondition or(SearchCondition expr1, SearchCondition expr2)
      {
        SearchCondition[] tmp = { expr1, expr2 };
        return new SearchCondition(Arrays.asList(tmp));
      }
    /**
     * The field name is passed on as given and is not split into a path as fieldExp does; the
     * numeric code differs between the two sort directions.
     */
    public static SortCondition sortAscending(String fieldName) throws Exception
      {
        Log.libTrace("Field: " + fieldName);
        Util.check(fieldName, "Field name");
        return new SortCondition(fieldName, 1);
      }
    public static SortCondition sortDescending(String fieldName) throws Exception
      {
        Log.libTrace("Field: " + fieldName);
        Util.check(fieldName, "Field name");
        return new SortCondition(fieldName, 2);
      }

  }
