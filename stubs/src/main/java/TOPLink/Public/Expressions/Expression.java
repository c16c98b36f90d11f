/* Stand-in for the TOPLink library's TOPLink.Public.Expressions.Expression: a selection criteria tree that renders to an SQL WHERE clause with parameters (tsutil host stand-in). */
package TOPLink.Public.Expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Expression {
	/** Renders a property path (e.g. ["matter", "matterName"]) to an SQL value expression. */
	public interface FieldResolver {
		String column(List<String> path);
	}

	private final String kind;
	private final Object value;
	private final Expression[] args;

	protected Expression(String kind, Object value, Expression... args) {
		this.kind = kind;
		this.value = value;
		this.args = args;
	}

	static Expression field(List<String> path) {
		return new Expression("field", new ArrayList<String>(path));
	}

	static Expression sql(String raw) {
		return new Expression("sql", raw);
	}

	private static Expression constant(Object v) {
		return v instanceof Expression ? (Expression) v : new Expression("const", v);
	}

	@SuppressWarnings("unchecked")
	public Expression get(String name) {
		if (!kind.equals("field"))
			throw new IllegalStateException("get() on a non-field expression");
		List<String> p = new ArrayList<String>((List<String>) value);
		p.add(name);
		return field(p);
	}

	/**
	 * Unlike TopLink, where getAllowingNull builds an outer join, this stub just extends the path
	 * as get() does, so rows whose related object is missing are not kept.
	 */
	public Expression getAllowingNull(String name) {
		return get(name);
	}

	/** The property path of a field expression, else null. */
	@SuppressWarnings("unchecked")
	public List<String> getPath() {
		return kind.equals("field") ? (List<String>) value : null;
	}

	public Expression equal(Object v) {
		return new Expression("op", "=", this, constant(v));
	}

	public Expression notEqual(Object v) {
		return new Expression("op", "<>", this, constant(v));
	}

	public Expression lessThan(Object v) {
		return new Expression("op", "<", this, constant(v));
	}

	public Expression lessThanEqual(Object v) {
		return new Expression("op", "<=", this, constant(v));
	}

	public Expression greaterThan(Object v) {
		return new Expression("op", ">", this, constant(v));
	}

	public Expression greaterThanEqual(Object v) {
		return new Expression("op", ">=", this, constant(v));
	}

	public Expression like(String pattern) {
		return new Expression("op", "LIKE", this, constant(pattern));
	}

	public Expression isNull() {
		return new Expression("isnull", null, this);
	}

	public Expression notNull() {
		return isNull().not();
	}

	public Expression not() {
		return new Expression("not", null, this);
	}

	public Expression and(Expression e) {
		return e == null ? this : new Expression("logic", "AND", this, e);
	}

	public Expression or(Expression e) {
		return e == null ? this : new Expression("logic", "OR", this, e);
	}

	public Expression toLowerCase() {
		return new Expression("fn", "LOWER", this);
	}

	public Expression toUpperCase() {
		return new Expression("fn", "UPPER", this);
	}

	public Expression in(Object[] values) {
		Expression[] a = new Expression[values.length + 1];
		a[0] = this;
		for (int i = 0; i < values.length; i++)
			a[i + 1] = constant(values[i] instanceof CharSequence ? values[i].toString() : values[i]);
		return new Expression("in", null, a);
	}

	public Expression in(int[] values) {
		Object[] o = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			o[i] = Integer.valueOf(values[i]);
		return in(o);
	}

	public Expression in(Expression sqlList) {
		return new Expression("in", null, this, sqlList);
	}

	/** Appends this expression as SQL to sb, its parameter values to params. */
	@SuppressWarnings("unchecked")
	public void toSql(FieldResolver resolver, StringBuilder sb, List<Object> params) {
		switch (kind) {
		case "field":
			sb.append(resolver.column((List<String>) value));
			break;
		case "sql":
			sb.append(value);
			break;
		case "const":
			if (value == null)
				sb.append("NULL");
			else {
				sb.append('?');
				params.add(value instanceof java.util.Date && !(value instanceof java.sql.Timestamp
						|| value instanceof java.sql.Date || value instanceof java.sql.Time)
						? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value);
			}
			break;
		case "op":
			if (args[1].kind.equals("const") && args[1].value == null) {
				args[0].toSql(resolver, sb, params);
				sb.append(value.equals("=") ? " IS NULL" : " IS NOT NULL");
				break;
			}
			sb.append('(');
			args[0].toSql(resolver, sb, params);
			sb.append(' ').append(value).append(' ');
			args[1].toSql(resolver, sb, params);
			sb.append(')');
			break;
		case "isnull":
			sb.append('(');
			args[0].toSql(resolver, sb, params);
			sb.append(" IS NULL)");
			break;
		case "not":
			sb.append("(NOT ");
			args[0].toSql(resolver, sb, params);
			sb.append(')');
			break;
		case "logic":
			sb.append('(');
			args[0].toSql(resolver, sb, params);
			sb.append(' ').append(value).append(' ');
			args[1].toSql(resolver, sb, params);
			sb.append(')');
			break;
		case "fn":
			sb.append(value).append('(');
			args[0].toSql(resolver, sb, params);
			sb.append(')');
			break;
		case "in":
			if (args.length == 1) { // an empty list holds no value
				sb.append("(1 = 0)");
				break;
			}
			sb.append('(');
			args[0].toSql(resolver, sb, params);
			sb.append(" IN ");
			if (args.length == 2 && args[1].kind.equals("sql"))
				args[1].toSql(resolver, sb, params);
			else {
				sb.append('(');
				for (int i = 1; i < args.length; i++) {
					if (i > 1)
						sb.append(", ");
					args[i].toSql(resolver, sb, params);
				}
				sb.append(')');
			}
			sb.append(')');
			break;
		default:
			throw new IllegalStateException(kind);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		toSql(path -> String.join(".", path), sb, params);
		return params.isEmpty() ? sb.toString() : sb + " " + Arrays.toString(params.toArray());
	}
}
