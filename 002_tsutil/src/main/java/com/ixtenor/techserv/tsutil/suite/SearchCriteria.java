/*
 * Turns user-field search criteria into SQL condition text. A SearchCriteria holds a user field
 * profile id and one or more Condition objects joined by AND or OR. Each Condition renders a
 * comparison whose column is chosen from the field's type and whose value is written inline as an
 * SQL literal. The field type is fetched lazily through UserFieldProfileUtil the first time
 * buildClause needs it.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class SearchCriteria {
	
	/**
	 * Each constant maps to one comparison operator in Condition.buildClause; on empty values only
	 * EQUALS and NOTEQUALS are accepted.
	 */
	public static enum Op {
		EQUALS,
		NOTEQUALS,
		LESSTHAN,
		LESSOREQUAL,
		GREATERTHAN,
		GREATEROREQUAL
	}

	public static class Condition {
		public Op op;
		public Object value;

		/**
		 * A null operator is rejected; a null or empty value is allowed and changes how
		 * buildClause renders the test.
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
		 * The ordering factories reject empty values up front because buildClause throws for any
		 * operator other than EQUALS or NOTEQUALS when the value is empty.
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
		 * Uses EQUALS with a null value, which renders as "empty string or NULL" rather than a
		 * pure IS NULL test.
		 */
		public static Condition isNull() throws RuleError {
			return new Condition(Op.EQUALS, null);
		}
		
		/**
		 * For a non-empty value (as Util.isEmpty judges it), fills an operator template with the
		 * formatted value, then the column. For example, NUMBER with LESSTHAN "5" gives
		 * "(NumberField < 5)". An empty value with EQUALS on a STRING field gives "((StringField =
		 * '') OR (StringField IS NULL))".
		 */
		public String buildClause(UserFieldType type) throws Exception {
			String clause = "";
			
			if (!Util.isEmpty(this.value)) {
				if (this.op == Op.EQUALS)
					clause = "(@COLNAME@ = @VALUE@)";
				else if (this.op == Op.NOTEQUALS)
					clause = "(@COLNAME@ != @VALUE@)";
				else if (this.op == Op.LESSTHAN)
					clause = "(@COLNAME@ < @VALUE@)";
				else if (this.op == Op.LESSOREQUAL)
					clause = "(@COLNAME@ <= @VALUE@)";
				else if (this.op == Op.GREATERTHAN)
					clause = "(@COLNAME@ > @VALUE@)";
				else if (this.op == Op.GREATEROREQUAL)
					clause = "(@COLNAME@ >= @VALUE@)";
				else
					throw new RuleError("Unsupported Search Condition: " + this.op);
				
				clause = clause.replace("@VALUE@", getValueForUserFieldType(type, this.value));
			} else if (this.op == Op.EQUALS) {
				clause = "((@COLNAME@ = '') OR (@COLNAME@ IS NULL))";
			} else if (this.op == Op.NOTEQUALS) {
				clause = "((@COLNAME@ != '') AND (@COLNAME@ IS NOT NULL))";
			} else  {
				throw new RuleError("Search Condition not valid for empty values: " + this.op);
			}

			clause = clause.replace("@COLNAME@", getFieldForUserFieldType(type));
			
			return clause;
		}

		/**
		 * Picks the value column for the field type. Any type the switch does not name keeps
		 * "UserFieldValue".
		 */
		protected String getFieldForUserFieldType(UserFieldType type) throws RuleError {
			Util.check(type, "UserField Type");

			// Initial setting:
			String retValue = "UserFieldValue";
			
			switch (type) {
				case STRING:
				case LOOKUP:
					retValue = "StringField";
					
					break;
				case NUMBER:
					retValue = "NumberField";
					
					break;
				case LOGICAL:
					retValue = "LogicalField";
					
					break;
				case DATETIME:
					retValue = "DateField";
					
					break;
				case PERSON:
				case ENTITY:
					retValue = "EntityField_EID";
					
					break;
				case MATTER:
					retValue = "MatterField_ID";
					
					break;
				case HYPERLINK:
					retValue = "URLField";
					
					break;
				// These types have no searchable column, so they fail here before any SQL is
				// built.
				case MULTISELECT:
				case COMMENT:
					throw new RuleError("UserField type not supported for search: " + type);
			}
			
			return retValue;
		}

		/**
		 * Defaults to a quoted literal with inner quotes doubled, so O'Brien becomes 'O''Brien',
		 * and null becomes ''. NUMBER, PERSON, ENTITY and MATTER replace this with
		 * unquoted text.
		 */
		protected String getValueForUserFieldType(UserFieldType type, Object obj) throws Exception {
			Util.check(type, "UserField Type");

			// Note: Wrap each value in quotes as a default (except for null); embedded quotes are doubled
			String retValue = (obj == null)? "''" : "'" + obj.toString().replace("'", "''") + "'";
			
			if (obj != null) {
				switch (type) {
					case STRING:
					case LOOKUP:
						// Already set as default.
	
						break;
					case NUMBER:
						// A string is trimmed and parsed as a BigDecimal, so non-numeric text
						// throws NumberFormatException. toPlainString avoids exponent form, so
						// "1E+3" is written as 1000.
						if (obj instanceof String)
							retValue = new BigDecimal(((String)obj).trim()).toPlainString();
						else if (obj instanceof Number)
							retValue = Convert.toBigDecimal(obj).toPlainString();
						else
							throw new RuleError("Value not valid for UserField type: " + type);
						
						break;
					case LOGICAL:
						// Gives a quoted 'T' or 'F'.
						retValue = (Convert.toBoolean(obj)? "'T'" : "'F'");
						
						break;
					case DATETIME:
						// String dates go through toQuotedLiteral, so a value the caller has
						// already quoted is not quoted twice. Date objects are formatted by
						// Sql.formatDateForQuery.
						if (obj instanceof String)
							retValue = toQuotedLiteral((String)obj);
						else if (obj instanceof Date)
							retValue = Sql.formatDateForQuery((Date)obj);
						else
							throw new RuleError("Value not valid for UserField type: " + type);
						
						break;
					case PERSON:
					case ENTITY:
						// Ids are written unquoted as ints. " 42 " becomes 42, and a Number is
						// truncated by intValue, so 42.9 becomes 42.
						if (obj instanceof String)
							retValue = String.valueOf(Integer.parseInt(((String)obj).trim()));
						else if (obj instanceof Number)
							retValue = String.valueOf(((Number)obj).intValue());
						else
							throw new RuleError("Value not valid for UserField type: " + type);
						
						break;
					// Same id handling as PERSON and ENTITY, applied to matter ids.
					case MATTER:
						if (obj instanceof String)
							retValue = String.valueOf(Integer.parseInt(((String)obj).trim()));
						else if (obj instanceof Number)
							retValue = String.valueOf(((Number)obj).intValue());
						else
							throw new RuleError("Value not valid for UserField type: " + type);
						
						break;
					case HYPERLINK:
						// Default to single quoted string
						
						break;
					case MULTISELECT:
					case COMMENT:
						throw new RuleError("UserField type not supported for search: " + type);
				}
			}
			return retValue;
		}

		/**
		 * Returns the value unchanged when it is already a single-quoted literal whose inner
		 * quotes are doubled, such as 'O''Brien'. Otherwise it doubles inner quotes and wraps the
		 * text, so O'Brien becomes 'O''Brien'.
		 */
		private static String toQuotedLiteral(String value) {
			if (value.matches("'([^']|'')*'"))
				return value;
			return "'" + value.replace("'", "''") + "'";
		}

		@Override
		public String toString() {
			return new StringBuilder("Condition [op=\"")
			.append(this.op)
			.append("\", value=\"")
			.append(this.value)
			.append("\"]")
			.toString();
		}
	}

	private String colName = "UserFieldValue";
	/**
	 * Identifies the user field profile; getType uses it to look up the field type.
	 */
	private Integer ufpId;
	/**
	 * Cached field type: null until the first getType call.
	 */
	private UserFieldType type;
	/**
	 * Selects " OR " instead of " AND " as the joiner between conditions in buildClause.
	 */
	private boolean isOrExpression;
	private Condition[] conditions;

	/** 
	 * Standard Constructor
	 * @param ufpId
	 * @param conditions
	 * @param isOrExpression
	 * @throws RuleError
	 */
	protected SearchCriteria(Integer ufpId, Condition[] conditions, boolean isOrExpression) throws RuleError {
		// Both the profile id and the conditions array must be present; the factories below add
		// their own checks on the array.
		Util.check(ufpId, "UserFieldProfile Id must be provided");
		Util.check(conditions, "Search Conditions must be provided");
		this.ufpId = ufpId;
		this.conditions = conditions;
		this.isOrExpression = isOrExpression;
	}

	/** 
	 * Convenience Constructor for single condition
	 * @param ufpId
	 * @param condition
	 * @throws RuleError
	 */	
	protected SearchCriteria(Integer ufpId, Condition condition) throws RuleError {
		// The AND flag has no effect with one condition, because buildClause adds a joiner only
		// between conditions.
		this(ufpId, new Condition[]{condition}, false);
	}
	
	public static SearchCriteria isEqual(Integer ufpId, Object value) throws RuleError {
		return new SearchCriteria(ufpId, Condition.isEqual(value));
	}
	
	/**
	 * Requires at least two conditions; a single condition should use the single-condition
	 * constructor path instead.
	 */
	public static SearchCriteria or(Integer ufpId, Condition[] values) throws RuleError {
		Util.check(values, "Value must not be null or empty");
		Util.check(values.length > 1, "Values must contain at least two items");
		return new SearchCriteria(ufpId, values, true);
	}

	public static SearchCriteria and(Integer ufpId, Condition[] values) throws RuleError {
		Util.check(values, "Value must not be null or empty");
		Util.check(values.length > 1, "Values must contain at least two items");
		return new SearchCriteria(ufpId, values, false);
	}

	public Integer getUfpId() {
		return ufpId;
	}

	/**
	 * Builds one EQUALS criterion per map entry, keyed by profile id, in the map's iteration
	 * order. A null or empty map gives an empty collection.
	 */
	public static Collection<SearchCriteria> toEquals(Map<Integer, Object> criteria)
			throws RuleError {

		Collection<SearchCriteria> retValue = new ArrayList<SearchCriteria>();
		
		// Just put criteria from the provided map into search criteria with EQUAL tests
		if (!Util.isEmpty(criteria)) {
			for (Map.Entry<Integer, Object> condition : criteria.entrySet()) {
				SearchCriteria c = new SearchCriteria(condition.getKey(), Condition.isEqual(condition.getValue()));
				retValue.add(c);			
			}
		} 
		
		return retValue;
	}

	public boolean isOrExpression() {
		return isOrExpression;
	}

	public void setOrExpression(boolean isOrExpression) {
		this.isOrExpression = isOrExpression;
	}

	public Condition[] getConditions() {
		return conditions;
	}

	public void setConditions(Condition[] values) {
		this.conditions = values;
	}

	/**
	 * Looks up the type once and caches it; a null result is looked up again on the next call.
	 */
	public UserFieldType getType()  {
		if (this.type == null)
			this.type = UserFieldProfileUtil.getUserFieldType(this.ufpId);
		
		return this.type;
	}
	
	/**
	 * Joins each condition's clause with the chosen joiner and wraps the whole in parentheses only
	 * when there are two or more conditions. For example, and(7, [greaterOrEqual(1),
	 * lessThan(10)]) on a NUMBER field gives "((NumberField >= 1) AND (NumberField < 10))".
	 */
	public String buildClause() throws Exception {
		String clause = "";

		StringBuilder sb = new StringBuilder();
		String op = isOrExpression()? " OR " : " AND ";
		for (Condition c: getConditions()) {
			if (sb.length() > 0)
				sb.append(op);
			sb.append(c.buildClause(getType()));
		}
		
		if (getConditions().length > 1)
			clause = "(" + sb.toString() + ")";
		else
			clause = sb.toString();
		
		return clause;
	}

	@Override
	public String toString() {
		// The closing quote after the conditions list is left out, so the output is not symmetric
		// with the other fields.
		return new StringBuilder("SearchCriteria [ufpId=\"")
		.append(this.ufpId)
		.append("\", isOrExpression=\"")
		.append(this.isOrExpression)
		.append("\", conditions=\"")
		.append(Arrays.toString(this.conditions))
		.append("]")
		.toString();
	}

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}
}
