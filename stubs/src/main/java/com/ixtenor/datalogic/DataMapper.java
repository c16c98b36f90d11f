/* Part of the stand-in for the suite server's logic layer: maps data beans to their tables over JDBC (table from the class's helper, bean properties to columns of the same name) (tsutil host stand-in). */
package com.ixtenor.datalogic;

import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.BeanProperties;
import com.ixtenor.dataclasses.DataClassHelper;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.SortCondition;

import TOPLink.Public.Expressions.Expression;

public final class DataMapper {
	private static final Map<String, Set<String>> tableColumns = new ConcurrentHashMap<String, Set<String>>();

	/* properties whose column has another name: class simple name + "." + property -> column */
	private static final Map<String, String> columnAliases = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/* relation properties whose foreign key property is not <relation>_id / <relation>_eid */
	private static final Map<String, String> relationKeys = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	static {
		columnAliases.put("Invoice.adjustedPreTaxNativeAmount", "ADJUSTEDNATIVEAMOUNTPRETAX");
		columnAliases.put("Invoice.taxInvoiceNote", "TAXINVOICE");
		columnAliases.put("MatterInvoice.adjustedPreTaxNativeAmount", "ADJUSTEDNATIVEAMOUNTPRETAX");
		columnAliases.put("InvoiceDetail.adjustedPreTaxNativeAmount", "ADJUSTEDNATIVEAMOUNTPRETAX");
		columnAliases.put("InvoiceDetail.taxable", "ISTAXABLE");
		columnAliases.put("UserField.entity_eid", "ENTITYFIELD_EID");
		columnAliases.put("UserField.matterNumber_id", "MATTERFIELD_ID");
		relationKeys.put("Invoice.vendor", "billingEntity_eid");
		relationKeys.put("MatterPlayer.player", "entity_eid");
		relationKeys.put("matter", "matterNumber_id");
	}

	private DataMapper() {
	}

	public static DataClassHelper helper(Class<?> c) {
		return DarUtil.getHelper(c.getName());
	}

	public static String table(Class<?> c) {
		return helper(c).getTableName();
	}

	public static String keyProperty(Class<?> c) {
		return helper(c).getKeyFieldName();
	}

	static Set<String> columns(Connection con, String table) throws SQLException {
		String key = con.getMetaData().getURL() + "|" + table.toUpperCase();
		Set<String> cols = tableColumns.get(key);
		if (cols == null) {
			cols = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			DatabaseMetaData md = con.getMetaData();
			try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(), null)) {
				while (rs.next())
					cols.add(rs.getString("COLUMN_NAME"));
			}
			if (cols.isEmpty())
				throw new SQLException("No table " + table + " in the suite database");
			tableColumns.put(key, cols);
		}
		return cols;
	}

	/** Mapped property -> column of a data class (properties with a column of their table). */
	public static Map<String, String> mapping(Connection con, Class<?> c) throws SQLException {
		Set<String> cols = columns(con, table(c));
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String p : BeanProperties.of(c).names()) {
			String col = columnAliases.get(c.getSimpleName() + "." + p);
			if (col == null)
				col = p;
			if (cols.contains(col))
				m.put(p, col.toUpperCase());
		}
		return m;
	}

	/** The property holding the foreign key of a relation property, or null. */
	public static String relationKey(Class<?> c, String relation) {
		BeanProperties bp = BeanProperties.of(c);
		String k = relationKeys.get(c.getSimpleName() + "." + relation);
		if (k == null)
			k = relationKeys.get(relation);
		if (k != null && bp.canonical(k) != null)
			return bp.canonical(k);
		for (String suffix : new String[] { "_id", "_eid", "_cd" })
			if (bp.canonical(relation + suffix) != null)
				return bp.canonical(relation + suffix);
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends BaseDataClass> relationClass(Class<?> c, String relation) {
		Class<?> t = BeanProperties.of(c).type(relation);
		return t != null && BaseDataClass.class.isAssignableFrom(t) ? (Class<? extends BaseDataClass>) t : null;
	}

	/** SQL for a property path of data class c read from table alias a (a relation path becomes a subquery). */
	static String column(Connection con, Class<?> c, String alias, List<String> path) {
		try {
			Map<String, String> m = mapping(con, c);
			String p = BeanProperties.of(c).canonical(path.get(0));
			if (path.size() == 1) {
				if (p != null && m.containsKey(p))
					return alias + "." + m.get(p);
				if (columns(con, table(c)).contains(path.get(0)))
					return alias + "." + path.get(0).toUpperCase();
				throw new IllegalArgumentException("No column for " + c.getSimpleName() + "." + path.get(0));
			}
			Class<? extends BaseDataClass> rc = p == null ? null : relationClass(c, p);
			String fk = p == null ? null : relationKey(c, p);
			if (rc == null || fk == null || !m.containsKey(fk))
				throw new IllegalArgumentException("No relation " + c.getSimpleName() + "." + path.get(0));
			String ra = alias + "r";
			String rkey = mapping(con, rc).get(keyProperty(rc));
			return "(SELECT " + column(con, rc, ra, path.subList(1, path.size())) + " FROM " + table(rc) + " " + ra
					+ " WHERE " + ra + "." + rkey + " = " + alias + "." + m.get(fk) + ")";
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the data objects of class c matching the criteria (null: all), sorted, optionally a page (first row 1-based, size). */
	public static <T> List<T> select(Connection con, Class<T> c, Expression where, List<SortCondition> sorts, int[] page)
			throws SQLException {
		Map<String, String> m = mapping(con, c);
		StringBuilder sb = new StringBuilder("SELECT ");
		boolean first = true;
		for (String col : m.values()) {
			sb.append(first ? "" : ", ").append("t.").append(col);
			first = false;
		}
		sb.append(" FROM ").append(table(c)).append(" t");
		List<Object> params = new ArrayList<Object>();
		appendWhere(con, c, where, sb, params);
		if (sorts != null && !sorts.isEmpty()) {
			sb.append(" ORDER BY ");
			for (int i = 0; i < sorts.size(); i++) {
				SortCondition s = sorts.get(i);
				sb.append(i > 0 ? ", " : "").append(column(con, c, "t", java.util.Arrays.asList(s.getFieldName().split("\\."))))
						.append(s.isDescending() ? " DESC" : " ASC");
			}
		}
		if (page != null)
			sb.append(" OFFSET ").append(Math.max(0, page[0] - 1)).append(" ROWS FETCH NEXT ").append(page[1]).append(" ROWS ONLY");
		List<T> out = new ArrayList<T>();
		try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					out.add(read(rs, c, m));
			}
		}
		for (T o : out)
			loadRelations(con, (BaseDataClass) o);
		return out;
	}

	public static int count(Connection con, Class<?> c, Expression where) throws SQLException {
		StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ").append(table(c)).append(" t");
		List<Object> params = new ArrayList<Object>();
		appendWhere(con, c, where, sb, params);
		try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static void appendWhere(Connection con, Class<?> c, Expression where, StringBuilder sb, List<Object> params) {
		if (where != null) {
			sb.append(" WHERE ");
			where.toSql(path -> column(con, c, "t", path), sb, params);
		}
	}

	private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++)
			ps.setObject(i + 1, dbValue(params.get(i)));
	}

	private static Object dbValue(Object v) {
		if (v instanceof Boolean)
			return ((Boolean) v) ? "T" : "F";
		if (v instanceof Character || v instanceof Enum)
			return v.toString();
		if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time
				|| v instanceof java.sql.Timestamp))
			return new java.sql.Timestamp(((java.util.Date) v).getTime());
		return v;
	}

	private static <T> T read(ResultSet rs, Class<T> c, Map<String, String> m) throws SQLException {
		T o;
		try {
			o = c.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + c.getName(), e);
		}
		BeanProperties bp = BeanProperties.of(c);
		for (Map.Entry<String, String> e : m.entrySet()) {
			Object v = rs.getObject(e.getValue());
			if (v instanceof Clob)
				v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
			bp.set(o, e.getKey(), v);
		}
		return o;
	}

	/** Fills the relation properties (data objects) whose foreign key is set, one level deep. */
	static void loadRelations(Connection con, BaseDataClass o) throws SQLException {
		BeanProperties bp = BeanProperties.of(o.getClass());
		for (String p : bp.names()) {
			Class<? extends BaseDataClass> rc = relationClass(o.getClass(), p);
			String fk = rc == null ? null : relationKey(o.getClass(), p);
			Object id = fk == null ? null : bp.get(o, fk);
			if (id == null || bp.get(o, p) != null)
				continue;
			try {
				String rkey = keyProperty(rc);
				Expression e = new TOPLink.Public.Expressions.ExpressionBuilder().get(rkey).equal(id);
				Map<String, String> rm = mapping(con, rc);
				StringBuilder sb = new StringBuilder("SELECT ");
				boolean first = true;
				for (String col : rm.values()) {
					sb.append(first ? "" : ", ").append("t.").append(col);
					first = false;
				}
				sb.append(" FROM ").append(table(rc)).append(" t");
				List<Object> params = new ArrayList<Object>();
				appendWhere(con, rc, e, sb, params);
				try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
					bind(ps, params);
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next())
							bp.set(o, p, read(rs, rc, rm));
					}
				}
			} catch (SQLException | RuntimeException ex) {
				// a relation whose table is not in the stand-in's schema stays empty
			}
		}
	}

	public static <T> T findById(Connection con, Class<T> c, Object id) throws SQLException {
		if (id == null)
			return null;
		Expression e = new TOPLink.Public.Expressions.ExpressionBuilder().get(keyProperty(c)).equal(
				BeanProperties.convert(id, BeanProperties.of(c).type(keyProperty(c))));
		List<T> l = select(con, c, e, null, null);
		return l.isEmpty() ? null : l.get(0);
	}

	private static boolean emptyKey(Object k) {
		return k == null || (k instanceof Number && ((Number) k).intValue() <= 0) || "".equals(k);
	}

	/** Inserts the object (a new key when it has none) or updates its row. */
	public static void save(Connection con, BaseDataClass o) throws SQLException {
		Class<?> c = o.getClass();
		String key = keyProperty(c);
		Object k = BeanProperties.of(c).get(o, key);
		if (emptyKey(k) || findById(con, c, k) == null)
			insert(con, o);
		else
			update(con, o);
	}

	public static void insert(Connection con, BaseDataClass o) throws SQLException {
		Class<?> c = o.getClass();
		BeanProperties bp = BeanProperties.of(c);
		Map<String, String> m = mapping(con, c);
		String key = keyProperty(c);
		Class<?> kt = bp.type(key);
		if (emptyKey(bp.get(o, key)) && kt != null && (Number.class.isAssignableFrom(kt) || kt.isPrimitive()))
			bp.set(o, key, nextId(con, table(c), m.get(key)));
		StringBuilder cols = new StringBuilder(), qs = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, String> e : m.entrySet()) {
			Object v = bp.get(o, e.getKey());
			if (v == null)
				continue;
			cols.append(cols.length() > 0 ? ", " : "").append(e.getValue());
			qs.append(qs.length() > 0 ? ", " : "").append('?');
			params.add(v);
		}
		String sql = "INSERT INTO " + table(c) + " (" + cols + ") VALUES (" + qs + ")";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, params);
			ps.executeUpdate();
		}
	}

	public static int update(Connection con, BaseDataClass o) throws SQLException {
		Class<?> c = o.getClass();
		BeanProperties bp = BeanProperties.of(c);
		Map<String, String> m = mapping(con, c);
		String key = keyProperty(c);
		StringBuilder sb = new StringBuilder("UPDATE " + table(c) + " SET ");
		List<Object> params = new ArrayList<Object>();
		boolean first = true;
		for (Map.Entry<String, String> e : m.entrySet()) {
			if (e.getKey().equals(key))
				continue;
			sb.append(first ? "" : ", ").append(e.getValue()).append(" = ?");
			params.add(bp.get(o, e.getKey()));
			first = false;
		}
		sb.append(" WHERE ").append(m.get(key)).append(" = ?");
		params.add(bp.get(o, key));
		try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
			for (int i = 0; i < params.size(); i++) {
				Object v = dbValue(params.get(i));
				if (v == null)
					ps.setNull(i + 1, java.sql.Types.NULL);
				else
					ps.setObject(i + 1, v);
			}
			return ps.executeUpdate();
		}
	}

	public static int delete(Connection con, BaseDataClass o) throws SQLException {
		Class<?> c = o.getClass();
		String key = keyProperty(c);
		try (PreparedStatement ps = con.prepareStatement(
				"DELETE FROM " + table(c) + " WHERE " + mapping(con, c).get(key) + " = ?")) {
			ps.setObject(1, BeanProperties.of(c).get(o, key));
			return ps.executeUpdate();
		}
	}

	/** Deletes all objects of class c matching the criteria. */
	public static int deleteWhere(Connection con, Class<?> c, Expression where) throws SQLException {
		StringBuilder sb = new StringBuilder("DELETE FROM ").append(table(c)).append(" t");
		List<Object> params = new ArrayList<Object>();
		appendWhere(con, c, where, sb, params);
		try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
			bind(ps, params);
			return ps.executeUpdate();
		}
	}

	/**
	 * The next key of a table from the CurrentId table (tableName, next_id), never below the
	 * table's highest key + 1; the row is created when missing.
	 */
	public static int nextId(Connection con, String table, String keyColumn) throws SQLException {
		int max = 0;
		if (keyColumn != null)
			try (PreparedStatement ps = con.prepareStatement("SELECT MAX(" + keyColumn + ") FROM " + table);
					ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					max = rs.getInt(1);
			}
		return nextSequenceValue(con, table, max + 1);
	}

	/** Takes the next value of a CurrentId sequence (at least min), creating the sequence when missing. */
	public static synchronized int nextSequenceValue(Connection con, String name, int min) throws SQLException {
		Integer next = null;
		try (PreparedStatement ps = con.prepareStatement("SELECT next_id FROM CurrentId WHERE UPPER(tableName) = UPPER(?)")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					next = rs.getInt(1);
			}
		}
		int id = next == null ? min : Math.max(next, min);
		String sql = next == null ? "INSERT INTO CurrentId (next_id, tableName) VALUES (?, ?)"
				: "UPDATE CurrentId SET next_id = ? WHERE UPPER(tableName) = UPPER(?)";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, id + 1);
			ps.setString(2, name);
			ps.executeUpdate();
		}
		return id;
	}

	/** A copy of a data object (same class, same property values). */
	@SuppressWarnings("unchecked")
	public static <T extends BaseDataClass> T copy(T o) {
		return o == null ? null : (T) o.clone();
	}

}
