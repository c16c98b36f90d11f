/*
 * Runs SQL through JDBC and maps result rows onto Java objects: either one bean per row through
 * setter methods, or one plain value per row when a single column is read into a JDBC-style type.
 * A statement first passes through parseParameters, which rewrites {name} references into ?
 * placeholders and merges positional and named values into one ordered array. execute then
 * replaces the table-prefix and :COLNAMES: tokens, binds that array and keeps either a ResultSet
 * or an update count. The static select, selectUnique, count and update helpers each build an
 * instance, run it and call cleanUp, which closes the result set, statement and connection the
 * instance holds. Further static helpers build pooled connections and JDBC URLs, format dates as
 * SQL literals and read query text from resources or files.
 */
package com.ixtenor.techserv.tsutil.db;


import com.ixtenor.techserv.tsutil.BeanUtils;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.dataclasses.bsicommon.EntityAddress;
import com.ixtenor.dataclasses.bsicommon.LongComments;
import com.ixtenor.dataclasses.bsicommon.SecurityAttribute;
import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.dataclasses.bsicommon.UserHomePageTab;
import com.ixtenor.dataclasses.calendar.UserIntegration;
import com.ixtenor.dataclasses.cshomepage.CurrentID;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.InvoiceDetail;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.MatterPlayer;
import com.ixtenor.dataclasses.peopleentity.Company;
import com.ixtenor.dataclasses.peopleentity.CourtPerson;
import com.ixtenor.dataclasses.peopleentity.Entity;
import com.ixtenor.dataclasses.peopleentity.Person;
import com.ixtenor.dataclasses.secretariat.entity.Jurisdiction;
import com.ixtenor.dataclasses.wizards.CorpTask;
import com.ixtenor.util.BSIMSSqlConnectionPoolManagerImpl;
import com.ixtenor.util.BSIOracleConnectionPoolManagerImpl;
import com.ixtenor.util.ConnectionPoolManager;
import com.ixtenor.util.ConnectionPoolManagerHolder;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.DatabaseUtil;
import com.ixtenor.util.jdbc.JDBCUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.io.FileUtils;

/**
 * Instances are stateful and are used in order: construct (which parses parameters), execute, then
 * next/getQueryData or select, and finally cleanUp. T is the class each row becomes, or the value
 * type for single-column reads.
 */
public class Sql<T> {
	
	// The Sql class also includes functions that describe the schema

	public static enum DbType { DB_MSSQL, DB_ORACLE };
	
	/**
	 * Matches the shortest brace-enclosed run of at least one character, so "a = {id} and b =
	 * {name}" yields {id} and {name} separately. Any brace text is matched, a JDBC escape such as
	 * {d '...'} included, but parseParameters leaves a match unchanged when the map has no value
	 * for its inner text.
	 */
	public final static String paramReferenceRegex = "\\{.+?\\}";
	public final static Pattern paramReferencePattern = Pattern.compile(paramReferenceRegex);
	
	/**
	 * Placeholder that execute replaces with the requested column names, or with * when all
	 * columns are wanted.
	 */
	public final static String colNamesToken = ":COLNAMES:";

	// SQL Server stuff
	public final static int MsSqlDefaultPort = 1433;

	// Oracle stuff
	public final static int OracleDefaultPort = 1521;

	/**
	 * Java types a single-column result can be read into directly; usePrimitiveCollection checks
	 * dataClass against this list to choose between bean mapping and returning the raw value per
	 * row.
	 */
	protected final static Class[] jdbcJavaTypes = { Object.class,
		BigDecimal.class, Boolean.class, Byte.class, Date.class, java.util.Date.class,
		Double.class, Float.class, Integer.class, Long.class, Short.class,
		String.class, Time.class, Timestamp.class };
	
	protected final static List<Class> jdbcJavaTypesList = Arrays.asList(jdbcJavaTypes);
	
	/**
	 * Shared by every instance in the JVM; when null, getTablePrefix falls back to
	 * Util.getTablePrefix().
	 */
	protected static String tablePrefix = null;
	/**
	 * Table name to column names, loaded once per instance by getSchemaInfo on first use.
	 */
	protected Map<String, Collection<String>> schemaInfo;
	protected DatabaseUtil dbUtil;
	/**
	 * Separate connection opened by getDbUtil for schema lookups; cleanUp closes it together with
	 * conn.
	 */
	private Connection dbUtilConn;
	/**
	 * Stays null until execute runs a statement that does not return a result set.
	 */
	protected Integer updateCount;
	
	protected Connection conn;
	protected PreparedStatement ps;
	protected ResultSet rs;
	/**
	 * Set by execute when no column list, or only *, was given; createTypeInfo then takes every
	 * column name from the result metadata.
	 */
	protected boolean includeAllColumns;
	
	protected String sqlStatement;
	protected CaseInsensitiveMap parameterMap;
	
	/**
	 * After parseParameters this holds every value to bind in placeholder order, including values
	 * taken from parameterMap for {name} references.
	 */
	protected Object[] paramArray;
	protected Class<T> dataClass;
	protected String[] colNames;
	/**
	 * Built from the result metadata on the first getQueryData call and cached; execute does not
	 * reset it, so a rerun of the same instance with different columns keeps the old mapping.
	 */
	protected List<ColumnTypeInfo> typeInfo;
	
	/**
	 * Per-column plan for reading one value: the column name to fetch, the Java type to convert
	 * to, the database type name (used in error messages and for the char-to-Boolean case), and
	 * the setter to call, which may be null.
	 */
	protected static class ColumnTypeInfo {
		public String name;
		public Class<?> dataType;
		public String dbType = "<unknown>";
		public Method setter;
		
		public ColumnTypeInfo(String colName, Class<?> javaType, String dbType, Method setter) {
			this.name = colName;
			this.dataType = javaType;
			// An empty database type name keeps the "<unknown>" default, so conversion error
			// messages still name a type.
			if (! Util.isEmpty(dbType)) {
				this.dbType = dbType;
			}
			this.setter = setter;
		}

		@Override
		public String toString() {
			return new StringBuilder("ColumnTypeInfo [name=").append(name).append(", dataType=").append(dataType)
				.append(", dbType=").append(dbType).append(", setter=")
				.append(setter).append("]").toString();
		}
	}
	
	/**
	 * Carries positional and named values together; the map is copied into a case-insensitive map,
	 * so {Name} and {name} find the same entry.
	 */
	public static class Parameters {
		public Object[] positionalParams;
		public CaseInsensitiveMap parameterMap = new CaseInsensitiveMap();
		
		public Parameters() {}

		/**
		 * The map field is created non-null even when paramMap is null, so passing a Parameters
		 * object makes parseParameters scan the statement for {name} references.
		 */
		public Parameters(Object[] paramArray, Map paramMap) {
			positionalParams = paramArray;
			if (paramMap != null) {
				parameterMap.putAll(paramMap);
			}
		}
		public Parameters(Object[] params) {
			this(params, (Map)null);
		}
		public Parameters(Map params) {
			this((Object[])null, params);
		}
	}
	
	/**
	 * Leaves every field null; select checks that a connection, statement and data class are set
	 * before running.
	 */
	public Sql() {}
	
	/**
	 * Parameters are parsed here, so getSqlStatement returns the rewritten statement from
	 * construction onward. The instance takes ownership of connection: cleanUp closes it.
	 */
	public Sql(Connection connection, String sqlString, Object paramsObj, String[] colNames, Class<T> dataClass) {
		this.conn = connection;
		this.colNames = colNames;
		this.dataClass = dataClass;
		this.parseParameters(sqlString, paramsObj);
	}

	/**
	 * Opens a pooled connection for dbi, or the user's default when dbi is null; the instance
	 * closes it in cleanUp.
	 */
	public Sql(DatabaseInfo dbi, String sqlString, Object paramsObj, String[] colNames, Class<T> dataClass) throws Exception {
		this(Sql.getConnection(dbi), sqlString, paramsObj, colNames, dataClass);
	}

	public Sql(String sqlString, Object paramsObj, String[] colNames, Class<T> dataClass) throws Exception {
		this(Sql.getConnection(), sqlString, paramsObj, colNames, dataClass);
	}

	/**
	 * Can be called more than once, because the previous statement and result set are closed
	 * before new ones are made. Only a local copy of the SQL is rewritten; the stored statement
	 * keeps its tokens, so repeated calls produce the same SQL.
	 */
	public void execute() throws Exception {
		
		// With no data class, as in getColumnNamesForTable, the column list is used exactly as
		// given.
		if (dataClass != null) {
			this.includeAllColumns = false;
			// Example: colNames null or {"*"} both end as {"*"}, so :COLNAMES: becomes * and
			// createTypeInfo later reads every column name from the metadata.
			if (Util.isEmpty(this.colNames)  ||  (this.colNames.length == 1 && this.colNames[0].equals("*"))) {
				this.includeAllColumns = true;
				this.colNames = new String[] {"*"};
			}
		}
		
		if (Log.libTrace()) {
			Log.libTrace("DataClass: " + dataClass);
			Log.libTrace("Params: " + java.util.Arrays.toString(paramArray));
			Log.libTrace("Col Names: " + java.util.Arrays.toString(colNames));
		}
		
		// Insert table prefix string
		String tmpSql = Util.replaceSqlTokens(this.getSqlStatement(), getTablePrefix());
		
		tmpSql = replaceColumnNames(tmpSql, this.colNames);
		
		this.close(ps);
		ps = this.conn.prepareStatement(tmpSql);
		
		setParameters(ps, paramArray);
		
		if (Log.logTrace()) {
			// The line-length limit is set to null only while the full query message is written;
			// the saved value is then put back.
			Integer savedLength = Log.setMaxLineLength(null);
			Log.trace(queryMsg(tmpSql, paramArray, colNames));		
			Log.setMaxLineLength(savedLength);		
		}
		
		close(rs);
		
		// True means the first result is a ResultSet, which is kept in rs. Otherwise only the
		// update count is recorded, and rs is not reassigned.
		boolean isResultSet = ps.execute();
		if (isResultSet) {
			rs = ps.getResultSet();
		} else {
			// Update count
			this.updateCount = ps.getUpdateCount();
		}
	}
	
	public void executeQuery() throws Exception {	
		this.execute();
	}
	
	/**
	 * Reads only the current row, so next() must have returned true first. For a bean, a new
	 * instance is made with the no-argument constructor and each mapped column's converted value
	 * goes to its setter; for a single JDBC-type column the converted value itself is returned.
	 */
	public T getQueryData() throws Exception {
		T retValue = null;
		Log.beginLibTrace();
		try {
			if (! this.usePrimitiveCollection()) {
				retValue = this.dataClass.newInstance();
				for (ColumnTypeInfo info : this.getTypeInfo()) {
					Object value = this.getCurrAsType(info);
					setFieldValue(info, retValue, value);
				}
			} else {
				retValue = (T) this.getCurrAsType(this.getTypeInfo().get(0));
			}
		} finally {
			Log.endLibTrace(retValue);
		}		
		return retValue;
	}
	
	/**
	 * Returns false without error when no result set was obtained, so getAllObjects yields an
	 * empty list after an update.
	 */
	public boolean next() throws SQLException {
		boolean retValue = false;
		if (this.rs != null) {
			retValue = rs.next();
		}
		return retValue;
	}
	
	/**
	 * Consumes the rows from the cursor's current position onward; rows already passed with next()
	 * are not included.
	 */
	public Collection<T> getAllObjects() throws Exception {
		Collection<T> retValue = new ArrayList<T>();
		Log.beginLibTrace();
		try {
			while (this.next()) {
				retValue.add(getQueryData());
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	public Integer getUpdateCount() {
		return this.updateCount;
	}
	
	/**
	 * The schema comes from Util.getDbInfo() and the connection from getDbUtil, not from conn, so
	 * it describes the default database even when this instance runs against another one.
	 */
	public Map<String, Collection<String>> getSchemaInfo() throws Exception {
		if (this.schemaInfo == null) {
			Log.debug("Loading database schema info...");
			DatabaseInfo dbInfo = Util.getDbInfo();
			this.schemaInfo = this.getDbUtil().getDbTablesAndColumns(dbInfo.getCatalog(), dbInfo.getTableQualifier());
		}
		return this.schemaInfo;
	}
	
	/**
	 * The name is upper-cased before lookup, so a match depends on the schema map holding
	 * upper-case table names. Any failure while loading the schema gives false rather than an
	 * exception.
	 */
	public boolean isValidTable(String table) {
		boolean retValue = false; 
		try {
			if (! Util.isEmpty(table)) {
				Map<String, Collection<String>> info = getSchemaInfo();
				retValue = info.keySet().contains(table.toUpperCase());
			}
		} catch (Exception e) {
			// squash it
		}
		return retValue;
	}
	
	/**
	 * Both names are upper-cased before lookup. An unknown table, an empty column set and a
	 * loading failure all give false.
	 */
	public boolean isValidColumn(String table, String column) {
		boolean retValue = false;
		try {
			if (! Util.isEmpty(table) && ! Util.isEmpty(column)) {
				Map<String, Collection<String>> info = getSchemaInfo();
				Collection<String> columns = info.get(table.toUpperCase());
				if (! Util.isEmpty(columns)) {
					retValue = columns.contains(column.toUpperCase());
				}
			}
		} catch (Exception e) {
			// squash it
		}
		return retValue;
	}
	
	/**
	 * Each resource is closed through close(), which swallows errors, so a failure on one does not
	 * stop the others. The fields are nulled, so a second cleanUp closes nothing further.
	 */
	public void cleanUp() {
		Log.beginLibTrace();
		try {
			this.close(this.rs); this.rs = null;
			this.close(this.ps); this.ps = null;
			this.close(this.conn); this.conn = null;
			this.close(this.dbUtilConn); this.dbUtilConn = null; this.dbUtil = null;
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Every static select overload ends in the Connection form below, which closes the connection
	 * when done, so a caller passing its own Connection must not use it afterward.
	 */
	public static <T> Collection<T> select(DatabaseInfo dbi, String sqlSelect, Object paramsObj, String[] colNames, Class<T> dataClass) throws Exception {
		return select(Sql.getConnection(dbi), sqlSelect, paramsObj, colNames, dataClass);
	}

	public static <T> Collection<T> select(DatabaseInfo dbi, String sqlSelect, String[] colNames, Class<T> dataClass) throws Exception {
		return select(Sql.getConnection(dbi), sqlSelect, null, colNames, dataClass);
	}

	public static <T> Collection<T> select(String sqlSelect, String[] colNames, Class<T> dataClass) throws Exception {
		return select(Sql.getConnection(), sqlSelect, null, colNames, dataClass);
	}

	public static <T> Collection<T> select(String sqlSelect, Object paramsObj, String[] colNames, Class<T> dataClass) throws Exception {
		return select(Sql.getConnection(), sqlSelect, paramsObj, colNames, dataClass);
	}

	public static <T> Collection<T> select(Connection conn, String sqlSelect, String[] colNames, Class<T> dataClass) throws Exception {
		return select(conn, sqlSelect, null, colNames, dataClass);
	}
	
	/**
	 * Builds a one-off instance, returns all mapped rows and calls cleanUp in finally, so the
	 * statement, result set and connection are closed on success and on failure.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> select(Connection connection, String sqlSelect, Object paramsObj, String[] columns, Class<T> typeClass) throws Exception {
		Collection<T> retValue = new ArrayList<T>();
		Log.beginLibTrace("Sql: " + sqlSelect);
		Sql sql = null;
		try {
			sql = new Sql<T>(connection, sqlSelect, paramsObj, columns, typeClass);
			retValue = sql.select();
		} finally {
			if (sql != null) {
				sql.cleanUp();
			}
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Requires conn, a statement and a data class. On a SQLException the parsed statement (before
	 * the prefix and column tokens are replaced), the parameters and the columns are logged at
	 * error level, then the exception is rethrown.
	 */
	public Collection<T> select() throws Exception {
		Collection<T> retValue = new ArrayList<T>();
		Log.beginLibTrace("Sql: " + this.getSqlStatement());
		try {
			Util.check(this.conn, "Connection");
			Util.check(this.getSqlStatement(), "SQL Statement");
			Util.check(this.dataClass, "Data Class");
			
			this.execute();
			retValue = this.getAllObjects();
			
		} catch (SQLException e) {
			Integer savedLength = Log.setMaxLineLength(null);
			Log.error(queryMsg(this.getSqlStatement(), this.paramArray, this.colNames));		
			Log.setMaxLineLength(savedLength);
			throw e;
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	public static <T> T selectUnique(DatabaseInfo dbi, String sqlSelect, String[] colNames, Class<T> dataClass) throws Exception {
		return selectUnique(Sql.getConnection(dbi), sqlSelect, null, colNames, dataClass);
	}

	public static <T> T selectUnique(DatabaseInfo dbi, String sqlSelect, Object paramsObj, String[] colNames, Class<T> dataClass) throws Exception {
		return selectUnique(Sql.getConnection(dbi), sqlSelect, paramsObj, colNames, dataClass);
	}

	public static <T> T selectUnique(String sqlSelect, String[] colNames, Class<T> dataClass) throws Exception {
		return selectUnique(Sql.getConnection(), sqlSelect, null, colNames, dataClass);
	}

	public static <T> T selectUnique(String sqlSelect, Object paramsObj, String[] colNames, Class<T> dataClass) throws Exception {
		return selectUnique(Sql.getConnection(), sqlSelect, paramsObj, colNames, dataClass);
	}

	public static <T> T selectUnique(Connection conn, String sqlSelect, String[] colNames, Class<T> dataClass) throws Exception {
		return selectUnique(conn, sqlSelect, null, colNames, dataClass);
	}

	@SuppressWarnings("unchecked")
	public static <T> T selectUnique(Connection conn, String sqlSelect, Object paramsObj, String[] colNames, Class<T> dataClass) throws Exception {
		T retValue = null;
		Log.beginLibTrace();
		Sql sql = null;
		try {
			sql = new Sql<T>(conn, sqlSelect, paramsObj, colNames, dataClass); 
			retValue = (T)sql.selectUnique();
		} finally {
			if (sql != null) {
				sql.cleanUp();
			}
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Reads every matching row before checking the count: no row gives null, one row gives that
	 * object, and two or more throw a RuleError.
	 */
	public T selectUnique() throws Exception {
		T retValue = null;
		Log.beginLibTrace();
		try {	
			Collection<T> result = this.select();
			if (! Util.isEmpty(result)) {
				if (result.size() > 1) {
					throw new RuleError("Multiple records matched");
				}
				retValue = result.iterator().next();
			}
		} finally {
			Log.endLibTrace(retValue);
		}		
		return retValue;
	}

    /**
     * The DatabaseInfo and String overloads open a pooled connection, and the Connection overload
     * closes it when it finishes.
     */
    public static int count(DatabaseInfo dbi, String sql, Object paramsObj) throws Exception {
        return Sql.count(Sql.getConnection(dbi), sql, paramsObj);
    }

    public static int count(DatabaseInfo dbi, String sql) throws Exception {
        return Sql.count(Sql.getConnection(dbi), sql, null);
    }

    public static int count(String sql, Object paramsObj) throws Exception {
        return Sql.count(Sql.getConnection(), sql, paramsObj);
    }

    public static int count(String sql) throws Exception {
        return Sql.count(Sql.getConnection(), sql, null);
    }

    public static int count(Connection conn, String sql) throws Exception {
    	return count(conn, sql, null);
    }

	/**
	 * Integer.class is passed only so the instance has a data class; the counting itself is done
	 * by count() on a wrapping query.
	 */
	public static int count(Connection conn, String sqlSelect, Object paramsObj) throws Exception {
		int retValue = -1;
		Log.beginLibTrace(sqlSelect);
		Sql sql = null;
		try {
			sql = new Sql(conn, sqlSelect, paramsObj, null, Integer.class);
			retValue = sql.count();
		} finally {
			if (sql != null) {
				sql.cleanUp();
			}
			Log.endLibTrace(retValue);
		}		
		return retValue;
    }

    /**
     * Wraps the statement as a derived table instead of rewriting its select list. Example:
     * "select :COLNAMES: from Person where Name like ? order by Name" becomes "select count(*) as
     * value from (select * from Person where Name like ? ) as tmp" on SQL Server, where the alias
     * is added because SQL Server requires one on a derived table.
     */
    public int count() throws Exception {
    	int retValue = -1;
    	Log.beginLibTrace();
    	try {
			String tmpSql = replaceColumnNames(this.getSqlStatement(), new String[] {"*"});
    		
			// If an order by clause is present, remove it
			int pos = tmpSql.toUpperCase().indexOf("ORDER BY");
			// The search ignores case and stops at the first ORDER BY anywhere in the text,
			// including one inside a subquery; everything after it is discarded.
			if (pos > -1) {
				tmpSql = tmpSql.substring(0, pos);
			}
				
			String countSql = "select count(*) as value from (" + tmpSql + ")"; 
			// The database type is decided by Util.getDbInfo(), not by this.conn.
			if (isSqlServer()) {
				countSql = countSql + " as tmp";
			}
			// Reuses this.conn and the already-merged parameter array. Only the inner result set
			// and statement are closed afterward, because cleanUp on the inner instance would also
			// close the connection this instance still owns.
			Sql<Integer> sql = new Sql<Integer>(this.conn, countSql, this.paramArray, new String[] {"value"}, Integer.class); 
			try {
				retValue = sql.selectUnique();
			} finally {
				close(sql.rs);
				close(sql.ps);
			}
    	} finally {
    		Log.endLibTrace(retValue);
    	}
    	return retValue;
    }
    
    /**
     * The DatabaseInfo and String overloads open a connection. All of them end in the Connection
     * form, which closes the connection it is given.
     */
    public static int update(DatabaseInfo dbi, String sql, Object paramsObj) throws Exception {
    	return Sql.update(Sql.getConnection(dbi), sql, paramsObj);
    }

    public static int update(DatabaseInfo dbi, String sql) throws Exception {
    	return Sql.update(Sql.getConnection(dbi), sql, null);
    }

    public static int update(String sql, Object paramsObj) throws Exception {
    	return Sql.update(Sql.getConnection(), sql, paramsObj);
    }

    public static int update(String sql) throws Exception {
    	return Sql.update(Sql.getConnection(), sql, null);
    }
    
    public static int update(Connection conn, String sql) throws Exception {
    	return Sql.update(conn, sql, null);
    }
    
    /**
     * Returns the driver's update count, or null when the statement produced a result set, since
     * execute then leaves updateCount unset.
     */
    public static Integer update(Connection conn, String sqlUpdate, Object paramsObj) throws Exception {
    	Integer retValue = null;
      	Log.beginLibTrace(sqlUpdate);
      	Sql sql = null;
      	try {
      		sql = new Sql(conn, sqlUpdate, paramsObj, null, Integer.class);
      		sql.execute();
      		retValue = sql.getUpdateCount();
      	} finally {
      		if (sql != null) {
      			sql.cleanUp();
      		}
	  		Log.endLibTrace(retValue);
      	}
    	return retValue;
    }
    
    /**
     * Unlike select, nothing is checked before execute. On failure the columns are logged as null.
     */
    public Integer update() throws Exception {
    	Integer retValue = null;
    	Log.beginLibTrace();
    	try {
    		this.execute();
    		retValue = this.getUpdateCount();
    	} catch (SQLException e) {
    		Integer savedLength = Log.setMaxLineLength(null);
    		Log.error(queryMsg(this.getSqlStatement(), this.paramArray, null));		
    		Log.setMaxLineLength(savedLength);
    		throw e;
    	} finally {
    		Log.endLibTrace(retValue);
    	}
    	return retValue;
    }    

    /**
     * Connects through the common pool using Util.getUserData().
     */
    public static Connection getConnection() throws Exception {
    	return DarUtil.getConnectionFromCommonPool(Util.getUserData());
    }
    
    /**
     * A null dbi falls back to the user's default connection.
     */
    public static Connection getConnection(DatabaseInfo dbi) throws Exception {
    	return (dbi == null) ? getConnection() : DarUtil.getConnectionFromCommonPool(dbi);
    }

	/**
	 * Get a connection from the connection pool specified by poolName; if
	 * poolName does not exist, that pool will be created.
	 * 
	 * @param port -- specify null to use default port for dbType
	 */
    public static Connection getConnection(DbType dbType, String serverName, Integer port, String dbName, String userName, String password, String poolName) throws Exception {
    	// Pools are keyed by a DBMS prefix plus poolName, so poolName "Main" with DB_MSSQL uses
    	// "mssqlMain", and an Oracle pool and an SQL Server pool can share a poolName. Every
    	// argument except port is required.
    	Connection retValue = null;
    	
    	Util.check(dbType, "Database Type");
    	Util.check(serverName, "Database Server");
    	Util.check(dbName, "Database Name");
    	Util.check(userName, "Username");
    	Util.check(password, "Password");
    	Util.check(poolName, "Connection Pool Name");
    	
    	String dbmsPoolName;
    	String tableQualifier;
    	Class<?> cpmClass;
    	// Oracle gets an empty table qualifier and port 1521 by default. Any other type is treated
    	// as SQL Server, with qualifier "dbo" and port 1433.
    	if (dbType == DbType.DB_ORACLE) {
    		dbmsPoolName = "oracle" + poolName;
    		tableQualifier = "";
    		cpmClass = BSIOracleConnectionPoolManagerImpl.class;
    		if (port == null) {
    			port = OracleDefaultPort;
    		}
    	} else {
    		dbmsPoolName = "mssql" + poolName;
    		tableQualifier = "dbo";
    		cpmClass = BSIMSSqlConnectionPoolManagerImpl.class;
    		if (port == null) {
    			port = MsSqlDefaultPort;
    		}
    	}
    	
    	// Create the connection pool, if necessary
    	ConnectionPoolManagerHolder cpmHolder = ConnectionPoolManagerHolder.getInstance();    		
    	// A manager is created by reflection only when none is registered under the key; later
    	// calls reuse it.
    	ConnectionPoolManager cpm = cpmHolder.getConnectionPoolManager(dbmsPoolName);    	
    	if (cpm == null) {
    		cpm = (ConnectionPoolManager)cpmClass.newInstance();
    		cpmHolder.addConnectionPoolManager(dbmsPoolName, cpm);    		
    	}
    	// Reset on every call, so the id reflects the latest arguments, for example
    	// "Main_DB_MSSQL_srv_db" for pool Main, server srv and database db.
    	cpm.setDbId(poolName + "_" + dbType + "_" + serverName + "_" + dbName);
    	
    	String dbUrl = getDbUrl(dbType, serverName, dbName, port);
      	try {
    		retValue = cpm.getConnection(dbUrl, dbName, port.toString(), serverName, userName, password, tableQualifier);      		
    	} catch (Exception e) {
    		// When the failure message points to a broken socket, the manager is unregistered so
    		// the next call builds a new one. The exception is rethrown either way.
    		if (exceptionRequiresCleanup(e)) {
    			cpmHolder.removeConnectionPoolManager(dbmsPoolName);
    		}
  			throw e;
    	}  	
    	return retValue;
    }
    
    /**
     * Accepts any object and closes it only if it is a Connection, Statement or ResultSet. Null
     * and other types are ignored and close errors are swallowed, which lets cleanUp and finally
     * blocks call it unconditionally.
     */
    public static void close(Object obj) {
    	try {
    		if (obj instanceof Connection) {
    			((Connection)obj).close();
    		} else if (obj instanceof Statement) {
    			((Statement)obj).close();
    		} else if (obj instanceof ResultSet) {
    			((ResultSet)obj).close();
    		}
    	} catch (Exception e) {
    		// squash it
    	}
    }
    
	public static String getDbUrl(DbType dbType, String serverName, String dbName, Integer dbPort) {
		String dbUrl = null;
		Log.beginLibTrace();	
		if (Log.libTrace()) {
			Log.libTrace("dbType: " + dbType + "server: " + serverName + ", dbName: " + dbName + ", dbPort: " + dbPort);
		}
		try {
			// DB_ORACLE      { jdbc:oracle:thin:@<server>:<port>:<dbName> }
			if (dbType == DbType.DB_ORACLE) {
				dbUrl = "jdbc:oracle:thin:@" + serverName + ":" + dbPort + ":" + dbName;
			}
			// DB_MSSQL       { jdbc:inetdae:<server>:<port>?database=<dbName> }
			if (dbType == DbType.DB_MSSQL) {
				dbUrl = "jdbc:inetdae:" + serverName + ":" + dbPort + "?database=" + dbName;
			}
		} finally {
			Log.endLibTrace(dbUrl);
		}
		return dbUrl;
	}

	/**
	 * Both tests read the default DatabaseInfo from Util.getDbInfo(), not any particular
	 * connection.
	 */
	public static boolean isOracle() throws Exception {
		return Util.getDbInfo().isOracle();
	}
	
	public static boolean isSqlServer() throws Exception {
		return Util.getDbInfo().isSqlServer();
	}
	
    /**
     * A String selects the column by label and an Integer by 1-based position; any other type
     * throws.
     */
    public static Object getObject(ResultSet rs, Object colSpecifier) throws Exception {
    	Object retValue = null;
    	Log.beginLibTrace(colSpecifier);
    	try {
	    	Util.check(rs, "Result Set");
	    	Util.check(colSpecifier, "Column Specifier");
	    	Util.check(colSpecifier.toString(), "Column Specifier is empty");
	    	if (colSpecifier instanceof String) {
	    		retValue = rs.getObject((String)colSpecifier);
	    	} else if (colSpecifier instanceof Integer) {
	    		retValue = rs.getObject((Integer)colSpecifier);
	    	} else {
	    		throw new Exception("Invalid column specifier: must be String or Integer");
	    	}
    	} finally {
    		Log.endLibTrace(retValue);
    	}
    	return retValue;
    }

    /**
     * Any Number is narrowed with intValue(), so a BigDecimal 12.9 becomes 12. SQL NULL gives
     * null, and a non-numeric value throws an error naming the column and its actual type.
     */
    public static Integer getInteger(ResultSet rs, Object colSpecifier) throws Exception {
    	Integer retValue = null;
    	Log.beginLibTrace(colSpecifier);
    	try {
	    	Object obj = getObject(rs, colSpecifier);
	    	if (obj != null) {
	    		if (obj instanceof Integer) {
	    			retValue = (Integer)obj;
	    		} else if (obj instanceof Number) {
	    			retValue = ((Number)obj).intValue();
	    		} else {
	    			throw new Exception("Column \"" + colSpecifier.toString() + "\" is not a numeric type; Type: " + obj.getClass().getSimpleName());
	    		}
	    	}
    	} finally {
    		Log.endLibTrace(retValue);
    	}
    	return retValue;
    }

    /**
     * Uses toString() of whatever the driver returns, so numbers and dates come back in their Java
     * string form.
     */
    public static String getString(ResultSet rs, Object colSpecifier) throws Exception {
    	String retValue = null;
    	Log.beginLibTrace(colSpecifier);
    	try {
	    	Object obj = getObject(rs, colSpecifier);
	    	if (obj != null) {
	    		retValue = obj.toString();
	    	}
    	} finally {
    		Log.endLibTrace(retValue);
    	}
    	return retValue;
    }

    /**
     * Any Number is converted with doubleValue(). NULL gives null, and non-numeric values throw.
     */
    public static Double getDouble(ResultSet rs, Object colSpecifier) throws Exception {
    	Double retValue = null;
    	Log.beginLibTrace(colSpecifier);
    	try {
	    	Object obj = getObject(rs, colSpecifier);
	    	if (obj != null) {
	    		if (obj instanceof Double) {
	    			retValue = (Double)obj;
	    		} else if (obj instanceof Number) {
	    			retValue = ((Number)obj).doubleValue();
	    		} else {
	    			throw new Exception("Column \"" + colSpecifier.toString() + "\" is not a numeric type; Type: " + obj.getClass().getSimpleName());
	    		}
	    	}
    	} finally {
    		Log.endLibTrace(retValue);
    	}
    	return retValue;
    }

	/**
	 * A Timestamp becomes a java.sql.Date carrying the same milliseconds. NULL gives null, and
	 * other types throw.
	 */
	public static Date getDate(ResultSet rs, Object colSpecifier) throws Exception {
    	Date retValue = null;
    	Log.beginLibTrace(colSpecifier);
    	try {
	    	Object obj = getObject(rs, colSpecifier);
	    	if (obj != null) {
	    		if (obj instanceof Date) {
	    			retValue = (Date)obj;
	    		} else if (obj instanceof Timestamp) {
	    			retValue = new Date(((Timestamp)obj).getTime());
	    		}
	    		else {
	    			throw new Exception("Column \"" + colSpecifier.toString() + "\" is not a date or timestamp type; Type: " + obj.getClass().getSimpleName());
	    		}
	    	}
    	} finally {
    		Log.endLibTrace(retValue);
    	}
    	return retValue;
	}
	
	/**
	 * A null collection gives the same "''" as an empty one, which keeps an IN clause
	 * syntactically valid.
	 */
	public static String toSqlStringList(Collection<?> list) {
		String retValue = "''";
		if (list != null) {
			retValue = toSqlStringList(list.toArray());
		}
		return retValue;
	}
	
	/**
	 * Integers are written bare. Anything else goes through toString, escapeSql and single quotes,
	 * with commas between items, so a Long 5 becomes a quoted literal while an Integer 5 does not.
	 */
	public static String toSqlStringList(Object[] array) {
		String retValue = "''";
		Log.beginLibTrace(array);
		try {
			if (! Util.isEmpty(array)) {
				StringBuilder sb = new StringBuilder();
				for (Object obj : array) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					if (obj instanceof Integer) {
						sb.append(obj);
					} else {
						sb.append("'" + escapeSql(obj.toString()) + "'");
					}
				}
				retValue = sb.toString();
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Given a Date object, return a SQL expression for the date
	 * (Oracle: to_date('yyyy-MM-dd', 'yyyy-MM-dd'); MS SQL: {d 'yyyy-MM-dd'}).
	 */
	public static String formatDateForQuery(java.util.Date date) throws Exception {
		// Any java.util.Date other than a java.sql.Date, Timestamp included, is converted by its
		// milliseconds, and the yyyy-MM-dd pattern drops the time of day. The dialect is chosen by
		// Sql.isOracle().
		Util.check(date, "Date");
		
		Date sqlDate = null;
		
		if (date instanceof java.sql.Date) {
			sqlDate = (Date)date;
		} else {
			// Convert to a sql Date
			sqlDate = new Date(date.getTime());
		}
		return formatDateForDbInternal(sqlDate, Sql.isOracle());
	}
	
	private static String formatDateForDbInternal(Date sqlDate, boolean isOracle) throws RuleError {
		String retValue = null;
		
		Util.check(sqlDate, "Date");
		
		// The same pattern formats the value in Java and serves as the Oracle to_date mask, so the
		// literal and its mask agree.
		String dateFormat = "yyyy-MM-dd";
		String dateStr = Dates.formatDate(sqlDate, dateFormat);
				
		if (isOracle) {
			retValue = "to_date('" + dateStr + "', '" + dateFormat + "')";
		} else {
			retValue = "{d '" + dateStr + "'}";
		}
		return retValue;
	}
	
	/**
	 * Keeps time to the second; milliseconds are in neither pattern.
	 */
	public static String formatDateTimeForQuery(java.util.Date dateTime) throws Exception {
		Util.check(dateTime, "Date/Time value");
		
		Timestamp sqlTimestamp = new Timestamp(dateTime.getTime());

		return formatDateTimeForDbInternal(sqlTimestamp, Sql.isOracle());
	}
	
	private static String formatDateTimeForDbInternal(Timestamp sqlTimestamp, boolean isOracle) throws Exception {
		String retValue = null;
		
		Util.check(sqlTimestamp, "Timestamp");
		
		if (isOracle) {
			// Java HH:mm:ss and Oracle HH24:MI:SS describe the same 24-hour layout, so one string
			// fits both. The timestamp is formatted in the JVM default time zone.
			String dateStr = DarUtil.getDateTimeAsStringFromPattern(sqlTimestamp, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
			String oracleDateTimeFormat = "yyyy-MM-dd HH24:MI:SS";
			retValue =  "to_date('" + dateStr + "', '" + oracleDateTimeFormat + "')";
		} else {
			String msSqlDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
			String dateStr = DarUtil.getDateTimeAsStringFromPattern(sqlTimestamp, msSqlDateTimeFormat, TimeZone.getDefault());
			// Uses the JDBC timestamp escape, which the driver turns into native syntax.
			retValue = "{ts '" + dateStr + "'}";
		}
		return retValue;
	}
	
	/**
	 * Uses Util.getTablePrefix() directly, so a prefix set with setTablePrefix does not affect
	 * this method.
	 */
	public static String qualifiedTableName(String tableName) throws RuleError {
		Util.check(tableName, "Table Name");
		return Util.getTablePrefix() + tableName;
	}
	
	public static String escapeSql(String str) {
		return Util.escapeSqlString(str);
	}

	/**
	 * A prefix set with setTablePrefix takes precedence over Util's default.
	 */
	public static String getTablePrefix() {
		return tablePrefix != null ? tablePrefix : Util.getTablePrefix();
	}
	
	/**
	 * Adds a trailing dot so the prefix can be placed before a table name, for example "dbo"
	 * becomes "dbo."; null clears the override. The value is static and affects every instance.
	 */
	public static void setTablePrefix(String tablePrefix) {
		if (! Util.isEmpty(tablePrefix) && ! tablePrefix.endsWith(".")) {
			tablePrefix += ".";
		}
		Sql.tablePrefix = tablePrefix;
	}
	
	/**
	 * Pings through JDBCUtil.pingDB with dbi's URL and credentials rather than the pool; any
	 * exception returns false.
	 */
	public static boolean testConnection(DatabaseInfo dbi) {
		boolean retValue = false;
		try {
			String url = dbi.getUrl();
			String userId = dbi.getUserId();			
			String password = dbi.authGetPassword();
			if (JDBCUtil.pingDB(url, userId, password)) {
				retValue = true;
			}
		} catch (Exception e){
			// squash it
		}
		return retValue;
	}
	
	/**
	 * The statement is stored first, unchanged, so it is kept even when no parameters are given. A
	 * Collection becomes an array in iteration order, and a Map becomes the case-insensitive named
	 * map.
	 */
	protected void parseParameters(String sql, Object paramsObj) {
		this.setSqlStatement(sql);
		if (! Util.isEmpty(sql)) {
			if (paramsObj != null) {
				// Get the parameters in array form
				if (paramsObj instanceof Parameters) {
					Parameters ph = (Parameters) paramsObj;
					this.paramArray = ph.positionalParams;
					this.parameterMap = ph.parameterMap;
				} else if (paramsObj instanceof Object[]) {
					this.paramArray = (Object[]) paramsObj;
				} else if (paramsObj instanceof Collection<?>) {
					this.paramArray = ((Collection<?>) paramsObj).toArray();
				} else if (paramsObj instanceof Map) {
				  this.parameterMap = new CaseInsensitiveMap((Map) paramsObj);
				} else {
					Log.ruleError("Unsupported Parameter object: " + paramsObj.getClass());
				}

				// Get the SQL statement with parameter keys replaced with placeholders, their values
				// bound among the positional parameters in the order they appear
				if (this.parameterMap != null) {
					// Values are merged into a copy of the positional list, so named values can be
					// inserted between positional ones.
					StringBuffer sb = new StringBuffer();
					List<Object> params = new ArrayList<Object>(this.paramArray == null ? new ArrayList<Object>() : Arrays.asList(this.paramArray));
					int bound = 0;

						Matcher matcher = paramReferencePattern.matcher(sql);
						while (matcher.find()) {
							int start = matcher.start();
							int end = matcher.end();
							String parameter = sql.substring(start + 1, end - 1);
							Object value = parameterMap.get(parameter);
							if (value != null) {
								// The index is the number of ? before this reference in the
								// original text plus the named values already inserted. Example:
								// "a = ? and b = {x} and c = {y}" with positional {1} and map x=2,
								// y=3. {x} has one ? before it and bound is 0, so 2 goes to index
								// 1. {y} still sees one ? in the original text and bound is 1, so
								// 3 goes to index 2, giving {1, 2, 3}.
								params.add(StringUtils.countMatches(sql.substring(0, start), "?") + bound++, value);
							}
							// A reference with no value, or a null value, is left in the text as
							// written and takes no slot. quoteReplacement stops $ and \ in that
							// text from being read as replacement syntax.
							matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? "?"
									: matcher.group()));
						}
						matcher.appendTail(sb);
						this.setSqlStatement(sb.toString());
						this.paramArray = params.toArray();
				}
			}
		}
	}
	
	// TRUE for cases where we are fetching one data item (of a jdbc type) into
	// a collection of objects
	protected boolean usePrimitiveCollection() throws RuleError {
		boolean retValue = false;
		// Both column names and data class must be set. Because execute supplies {"*"} for an
		// empty list, Integer.class with no columns also counts as a single column.
		Util.check(this.colNames, "Column Names");
		Util.check(this.dataClass, "Data Class");
		if (this.colNames.length == 1 && isJdbcType(this.dataClass)) {
			retValue = true;
		}
		return retValue;
	}
	
	/**
	 * A column with no setter is still read and converted, but its value is dropped.
	 */
	protected void setFieldValue(ColumnTypeInfo info, T object, Object value) throws Exception {
		if (info.setter != null) {
			info.setter.invoke(object, value);
		}
	}
	
	/**
	 * The first call needs rs to be set, since createTypeInfo reads its metadata.
	 */
	protected List<ColumnTypeInfo> getTypeInfo() throws Exception {
		if (this.typeInfo == null) {
			this.typeInfo = this.createTypeInfo();
		}
		return this.typeInfo;
	}
	
	protected boolean isJdbcType(Class<?> type) {
		return jdbcJavaTypesList.contains(type);
	}
	
	/**
	 * For beans, each column name is reduced to its base name, looked up in the suite mapping
	 * table, and skipped when mapped to no property. The Java type comes from the bean property
	 * when one is known, otherwise from the class name the driver reports for the column.
	 */
	protected List<ColumnTypeInfo> createTypeInfo() throws Exception {
		List<ColumnTypeInfo> retValue = new ArrayList<ColumnTypeInfo>();
		Log.beginLibTrace();
		try {
			String propertyName;
			ResultSetMetaData md = this.rs.getMetaData();
			if (! this.usePrimitiveCollection()) {
				
				if (this.includeAllColumns) {
					this.colNames = this.getAllColumnNames(md);
				}
				
				for (int i = 0; i < this.colNames.length; i++) {
					// Example: "p.Name as Surname" is looked up as Surname, and that name must be
					// a label in the result for findColumn to succeed.
					String columnName = baseColumnName(this.colNames[i]);
					propertyName = getColumnToPropertyMapping(this.dataClass, columnName);
					if (propertyName != null) {
						Class<?> destType = getBeanPropertyType(propertyName);
						if (destType == null) {
							destType = Class.forName(md.getColumnClassName(this.rs.findColumn(columnName)));
						}
						if (destType != null  ||  ! this.includeAllColumns) {
							if (destType == null) {
								String msg = "Unable to determine data type for " + this.dataClass.getSimpleName() + "." + columnName;
								throw new RuleError(msg);
							}
							String dbType = md.getColumnTypeName(this.rs.findColumn(columnName));
							Method setter = this.getSetter(propertyName);
							ColumnTypeInfo info = new ColumnTypeInfo(columnName, destType, dbType, setter);						
							retValue.add(info);
						}
					}
				}
			} else {
				// In single-value mode only the first result column is read, whatever the query
				// returns.
				String name = md.getColumnLabel(1);
				ColumnTypeInfo info = new ColumnTypeInfo(name, this.dataClass, md.getColumnTypeName(1), this.getSetter(name));
				retValue.add(info);
			}
		} finally {
			Log.endLibTrace(retValue);
		}		
		return retValue;
	}
	
	/**
	 * Fetches at most one row just to read its metadata, so it also works on an empty table. The
	 * instance opens its own connection from dbi and closes it in cleanUp.
	 */
	public static String[] getColumnNamesForTable(DatabaseInfo dbi, String tableName) throws Exception {
		String[] retValue = null;
		Log.beginLibTrace();
		try {			
			String select;
			if (dbi.isSqlServer()) {			
				select = "select top 1 :COLNAMES: from :TQ:" + tableName;
			} else if (dbi.isOracle()) {
				select = "select :COLNAMES: from :TQ:" + tableName + " WHERE ROWNUM <= 1";
			} else {
				throw new RuleError("Unsupported dbms");
			}
				
			String[] colNames = new String[] { "*" };
			// A null data class keeps execute from changing the column list and avoids row
			// mapping; only the metadata is read.
			Sql sql = new Sql<>(dbi, select, null, colNames, null);
			try {
			sql.execute();
			
			retValue = sql.getAllColumnNames();
			} finally {
				sql.cleanUp();
			}
		} finally {
			Log.endLibTrace(retValue);
		}		
		return retValue;
	}
	
	/**
	 * Tries BeanUtils' default setter lookup first, then a setter taking Object; returns null when
	 * neither exists.
	 */
	protected Method getSetter(String propertyName) throws Exception {
		Method retValue = BeanUtils.getSetter(this.dataClass, propertyName);
		if (retValue == null) {
			retValue = BeanUtils.getSetter(this.dataClass, propertyName, new Class[] {Object.class});
		}
		return retValue;
	}

	protected Class<?> getBeanPropertyType(String propertyName) throws Exception {
		return BeanUtils.getPropertyType(this.dataClass, propertyName);
	}

	/**
	 * Example: "p.Last as \"Surname\"" gives the alias "\"Surname\"", which has no dot, is
	 * trimmed, and has its quotes stripped, leaving Surname; "t.Name" gives Name. The " as "
	 * search ignores case and uses the last occurrence, and a spec with nothing after "as " or "."
	 * is left whole at that step.
	 */
	protected String baseColumnName(String columnNameSpec) {
		String _as_ = " as ";
		String retValue = columnNameSpec;
		if (! Util.isEmpty(columnNameSpec)) {
			
			// keep the alias following " as ", if present
			int pos = columnNameSpec.toLowerCase().lastIndexOf(_as_);
			if (pos != -1  &&  columnNameSpec.length() > (pos + _as_.length())) {
				columnNameSpec = columnNameSpec.substring(pos + _as_.length());
			}
			
			// discard any table qualifier
			pos = columnNameSpec.lastIndexOf(".");
			if (pos != -1  &&  columnNameSpec.length() > (pos + 1)) {				
				columnNameSpec = columnNameSpec.substring(pos + 1);
			}
			
			// remove whitespace
			retValue = columnNameSpec.trim();
			
			// remove single quotes and/or double quotes
			if (retValue.startsWith("'")  &&  retValue.endsWith("'")) {
				retValue = retValue.substring(1, retValue.length()-1);
			} else if (retValue.startsWith("\"")  &&  retValue.endsWith("\"")) {
				retValue = retValue.substring(1, retValue.length()-1);
			}
		}
		return retValue;
	}
	
	/**
	 * Requires an executed query with a result set.
	 */
	protected String[] getAllColumnNames() throws Exception {
		Util.check(this.rs, "Result Set");
		return getAllColumnNames(this.rs.getMetaData());
	}
	
	/**
	 * Uses getColumnName with 1-based JDBC indices to fill a 0-based array.
	 */
	protected String[] getAllColumnNames(ResultSetMetaData md) throws Exception {
		String[] retValue = null;	
		Log.beginLibTrace(md);
		try {
			Util.check(md, "MetaData");
			int numColumns = md.getColumnCount();
			retValue = new String[numColumns];
			for (int i = 0; i < numColumns; i++) {
				retValue[i] = md.getColumnName(i + 1);
			}
		} finally {
			Log.endLibTrace(retValue);
		}	
		return retValue;
	}
	
	/**
	 * Returns the column value converted to colInfo.dataType, or null for SQL NULL. Any failure,
	 * or a value that is still not an instance of the target type, ends in a RuleError naming the
	 * column, the database type and the target type.
	 */
	protected Object getCurrAsType(ColumnTypeInfo colInfo) throws RuleError {
		Object retValue = null;
		boolean conversionOk = false;
		String colName = colInfo.name;
		Class<?> type = colInfo.dataType;
		String exceptionMsg = null;
		
		try {
			Util.check(this.rs, "Result Set");
			Util.check(colInfo.name, "Column Name");
			Util.check(colInfo.dataType, "Data Type");

			// Fetch generically first; typed getters are only used for non-null values
			retValue = this.rs.getObject(colName);

			// Typed getters return 0 or false for NULL, so the getObject check is what keeps NULL
			// as null. A target of Object keeps the driver's value unchanged.
			if (retValue != null  &&  type != Object.class) {
				if (type == BigDecimal.class) {
					retValue = this.rs.getBigDecimal(colName);
				} else if (type == Boolean.class) {
					// Only a database type named exactly "char" is read as text and converted with
					// Convert.toBoolean; any other type uses getBoolean.
					if (colInfo.dbType.equals("char")) {
						retValue = Convert.toBoolean(this.rs.getString(colName));
					} else {
						retValue = this.rs.getBoolean(colName);
					}
					
				} else if (type == Byte.class) {
					retValue = this.rs.getByte(colName);
				} else if (type == Date.class  || type == java.util.Date.class) {
					// Both date targets read a java.sql.Date, which is also a java.util.Date and
					// passes the instance check below.
					retValue = this.rs.getDate(colName);
				} else if (type == Double.class) {
					retValue = this.rs.getDouble(colName);
				} else if (type == Float.class) {
					retValue = this.rs.getFloat(colName);
				} else if (type == Integer.class) {
					retValue = this.rs.getInt(colName);
				} else if (type == Long.class) {
					retValue = this.rs.getLong(colName);
				} else if (type == Short.class) {
					retValue = this.rs.getShort(colName);
				} else if (type == String.class) {
					retValue = this.rs.getString(colName);
				} else if (type == Time.class) {
					retValue = this.rs.getTime(colName);
				} else if (type == Timestamp.class) {
					retValue = this.rs.getTimestamp(colName);
				} else if (type == Character.class) {
					// Takes the first character. An empty string throws, which is caught below and
					// reported as a failed conversion.
					String str = this.rs.getString(colName);
					retValue = str.charAt(0);
				} else if (type == LongComments.class) {
					LongComments lc = new LongComments();
					lc.setComments(this.rs.getString(colName));
					retValue = lc;
				}
			}
			// A type with no branch, such as a bean class, passes only if getObject already
			// returned an instance of that type.
			if (retValue == null  ||  type.isInstance(retValue)) {
				conversionOk = true;
			}
		} catch (SQLException e) {
			Log.exception(e);
		} catch (Throwable e) {
			Log.exception(e);
			e = Util.unwrapException(e);
			exceptionMsg = Util.getMessage(e);
		} finally {
			// The throw sits in finally, so one path covers both caught exceptions and a failed
			// instance check.
			if (! conversionOk) {
				String msg = "Converting " + colName + " from " + colInfo.dbType + " to " + type.getSimpleName() + " failed.";
				if (exceptionMsg != null) {
					msg += " (" + exceptionMsg + ")";
				}
				throw new RuleError(msg);
			}
		}
		return retValue;
	}

	/**
	 * Opens a second pooled connection for the user's default database on first use; cleanUp
	 * closes it.
	 */
	protected DatabaseUtil getDbUtil() throws Exception {
		if (this.dbUtil == null) {
			this.dbUtilConn = Sql.getConnection();
			this.dbUtil = new DatabaseUtil(this.dbUtilConn);
		}
		return this.dbUtil;
	}

	private static <T> String queryMsg(String sqlSelect, Object[] paramArray, String[] colNames) {
		return "Query: \"" + sqlSelect + "\", Params: " + Arrays.toString(paramArray) + ", Columns: " + Arrays.toString(colNames);
	}

	/**
	 * Matches on the message text only, ignoring case, so a message containing "IO Exception"
	 * qualifies.
	 */
	private static boolean exceptionRequiresCleanup(Exception e) {
		boolean retValue = false;
		String errorMsg = Util.trimToEmpty(Util.getMessage(e)).toLowerCase();
		if (errorMsg.indexOf("io exception") > -1  ||  errorMsg.indexOf("no more data to read from socket") > -1) {
			retValue = true;
		}
		return retValue;
	}
	
	/**
	 * Joins the names with Convert.toCommaSeparatedString and replaces every occurrence of
	 * :COLNAMES:; {"*"} gives *.
	 */
	private static String replaceColumnNames(String sql, String[] colNames) {
		if (! Util.isEmpty(sql)  &&  sql.contains(colNamesToken)) {
			String names = Convert.toCommaSeparatedString(colNames);
			sql = sql.replace(colNamesToken, names);
		}
		return sql;
	}
	
	/**
	 * Binds 1-based, so paramArray[0] goes to placeholder 1. Enums bind by toString() and Booleans
	 * bind as "T" or "F". The first failure stops binding and is thrown as a RuleError naming the
	 * position and value.
	 */
	private static void setParameters(PreparedStatement ps, Object[] paramArray) throws RuleError {
		RuleError error = null;
		if (ps != null) {
			if (! Util.isEmpty(paramArray)) {
				Object param;
				for (int i = 1; i <= paramArray.length; i++) {
					param = paramArray[i - 1];
					try {
						// getClass().equals is used rather than instanceof, so java.sql.Date and
						// Timestamp keep their own type and only a plain java.util.Date becomes a
						// Timestamp.
						if (param != null && param.getClass().equals(java.util.Date.class)) {
							param = new Timestamp(((java.util.Date) param).getTime());
						} else if (param instanceof Enum) {
							param = param.toString();
						} else if (param instanceof Boolean) {
					        param = ((Boolean)param)? "T" : "F";
						}
						ps.setObject(i, param);
					} catch (Exception e) {
						error = new RuleError("Unable to set query parameter " + i + " [" + param + "]: " + Util.getMessage(e));
						break;
					}
				}
			}
		}
		if (error != null) {
			throw error;
		}
	}

	/**
	 * Retrieve a query resource (any contained comment lines are discarded)
	 * 
	 * @param clazz
	 * @param resourcePath
	 */
	public static String resourceToQueryString(Class<?> clazz, String resourcePath) throws Exception {
		// Comments are stripped before lines are joined, because after joining a -- would run to
		// the end of the whole query and swallow what follows. (?m) lets $ match at each line end.
		// An empty or missing resource is logged and returned as it is.
		String retValue = null;
		Log.beginLibTrace(resourcePath);
		try {
			
			Util.check(clazz, "Class");
			Util.check(resourcePath, "Resource Path");
			
			retValue = Util.resourceToString(clazz, resourcePath);		
			if (! Util.isEmpty(retValue)) {
				// Remove all comments
				retValue = retValue.replaceAll("(?m)--.*$", "");
				
				// Replace line breaks with spaces
				retValue = retValue.replaceAll(Util.newLineRegex(), " ");				
			} else {
				Log.error("Unable to retrieve resource for query string: " + resourcePath);
			}
		} finally {
			Log.endLibTrace(retValue);
		}	
		return retValue;
	}

	/**
	 * Reads the file as UTF-8 and cleans it like resourceToQueryString, except that empty content
	 * is returned without logging.
	 */
	public static String fileToQueryString(File filePath) throws Exception {
		String retValue = null;
		Log.beginLibTrace(filePath);
		try {			
			Util.check(filePath, "File Path");
			
			retValue = FileUtils.readFileToString(filePath, "UTF-8");		
			if (! Util.isEmpty(retValue)) {
				// Remove all comments
				retValue = retValue.replaceAll("(?m)--.*$", "");
				
				// Replace line breaks with spaces
				retValue = retValue.replaceAll(Util.newLineRegex(), " ");				
			}
		} finally {
			Log.endLibTrace(retValue);
		}	
		return retValue;
	}
	
	/**
	 * Joins one LIKE test per value with OR, so column Name and {"ab","cd"} give "(Name LIKE
	 * '%ab%') OR (Name LIKE '%cd%')" when escapeSql leaves them unchanged. A null value is
	 * concatenated as the text null, and an empty array gives an empty string.
	 */
	public static String createLikeInSetClause(String column, String[] values) {
		String retValue = null;
		Log.beginLibTrace();
		try {
			StringBuilder sb = new StringBuilder();
			for (String value : values) {
				if (sb.length() > 0) {
					sb.append(" OR ");
				}
				sb.append("(" + column + " LIKE " + "'%" + (value != null ? escapeSql(value) : value) + "%')");
			}
			retValue = sb.toString();
		} finally {
			Log.endLibTrace(retValue);
		}	
		return retValue;
	}
	
	/**
	 * Map of suite column names (keyed by data class name and column name) to bean property names
	 * for columns whose name differs from the bean property name.  Columns mapped to
	 * IGNORE_MISSING_SETTER do not correspond to any bean property and are skipped.
	 * <p>
	 * A TreeMap with the CASE_INSENSITIVE_ORDER comparator gives case-insensitive key lookups.</p>
	 */
	private static Map<String, String> suiteColumnToPropertyMappings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Compared by reference in getColumnToPropertyMapping. The stored values are this same
	 * instance, so an equal string from elsewhere would not be treated as the marker.
	 */
	private static final String IGNORE_MISSING_SETTER = "IGNORE_MISSING_SETTER";
	
	static {
		// Columns that are not mapped to any bean property
		addNoPropertyMapping(CorpTask.class, "StatusType_CD");
		addNoPropertyMapping(CourtPerson.class, "EndDate_ID");
		addNoPropertyMapping(CurrentID.class, "Next_ID");
		addNoPropertyMapping(EntityAddress.class, "Address_ID");
		addNoPropertyMapping(Invoice.class, "AdjustmentDate");
		addNoPropertyMapping(Invoice.class, "Approved");
		addNoPropertyMapping(Invoice.class, "BillingMethod_CAT");
		addNoPropertyMapping(Invoice.class, "BillingMethod_CD");
		addNoPropertyMapping(Invoice.class, "PaymentComments_ID");
		addNoPropertyMapping(Invoice.class, "TaxInvoice");
		addNoPropertyMapping(InvoiceDetail.class, "ProfessionalRow_ID");
		addNoPropertyMapping(InvoiceDetail.class, "ProfessionalTableName");
		addNoPropertyMapping(Jurisdiction.class, "Comments_ID");
		addNoPropertyMapping(Jurisdiction.class, "JurisdictionType_CAT");
		addNoPropertyMapping(Jurisdiction.class, "JurisdictionType_CD");
		addNoPropertyMapping(MatterInvoice.class, "AdjustmentDate");
		addNoPropertyMapping(MatterInvoice.class, "ApprovedDate");
		addNoPropertyMapping(MatterInvoice.class, "BillingEntityMatterNumber");
		addNoPropertyMapping(MatterInvoice.class, "IsBalanced");
		addNoPropertyMapping(MatterPlayer.class, "MatterLitigation_ID");
		addNoPropertyMapping(MatterPlayer.class, "ParentMatterPlayer_ID");
		addNoPropertyMapping(MatterPlayer.class, "PlayerRow_ID");
		addNoPropertyMapping(MatterPlayer.class, "PlayerTableName");
		addNoPropertyMapping(MatterPlayer.class, "PlayerVendor_EID");
		addNoPropertyMapping(MatterPlayer.class, "PrimaryFlag");
		addNoPropertyMapping(SecurityAttribute.class, "IsUserLevel");
 		addNoPropertyMapping(UserHomePageTab.class, "Caption"); 
 		addNoPropertyMapping(UserHomePageTab.class, "Position");
 		addNoPropertyMapping(UserIntegration.class, "UserIntegration");
		addNoPropertyMapping(Company.class, "AgreementDate");
		addNoPropertyMapping(Company.class, "AlternateName");
		addNoPropertyMapping(Company.class, "AnnualMeetingDate");
		addNoPropertyMapping(Company.class, "AnnualMeetingMonth");
		addNoPropertyMapping(Company.class, "AnnualMeetingNotes_ID");
		addNoPropertyMapping(Company.class, "BillingMethod_CAT");
		addNoPropertyMapping(Company.class, "BillingMethod_CD");
		addNoPropertyMapping(Company.class, "BillsCustomer");
		addNoPropertyMapping(Company.class, "BoardClasses");
		addNoPropertyMapping(Company.class, "BooksLocation");
		addNoPropertyMapping(Company.class, "CorpStatusDate");
		addNoPropertyMapping(Company.class, "DateGuidelinesReturned");
		addNoPropertyMapping(Company.class, "DirectorsAuthorized");
		addNoPropertyMapping(Company.class, "DirectorsComments_ID");
		addNoPropertyMapping(Company.class, "DirectorsMax");
		addNoPropertyMapping(Company.class, "DirectorsMin");
		addNoPropertyMapping(Company.class, "DirectorsQuorum");
		addNoPropertyMapping(Company.class, "DismissalDate");
		addNoPropertyMapping(Company.class, "Domicile_CAT");
		addNoPropertyMapping(Company.class, "Domicile_CD");
		addNoPropertyMapping(Company.class, "ExternalEntityNumber");
		addNoPropertyMapping(Company.class, "FemaleOwnership");
		addNoPropertyMapping(Company.class, "FiscalYearEnd");
		addNoPropertyMapping(Company.class, "GuidelinesReturned");
		addNoPropertyMapping(Company.class, "HasEmployees");
		addNoPropertyMapping(Company.class, "InternalNumber");
		addNoPropertyMapping(Company.class, "LLCGovernedBy");
		addNoPropertyMapping(Company.class, "LastMeetingDate");
		addNoPropertyMapping(Company.class, "MinorityFirm");
		addNoPropertyMapping(Company.class, "Purpose_ID");
		addNoPropertyMapping(Company.class, "SealLocation");
		addNoPropertyMapping(Company.class, "Successor_EID");
		addNoPropertyMapping(Company.class, "TaxYearEnd");
		addNoPropertyMapping(Company.class, "TerminationDate");
		addNoPropertyMapping(Entity.class, "CreatedDate");
		addNoPropertyMapping(Entity.class, "EntityNumber");
		addNoPropertyMapping(Entity.class, "Folder_CAT");
		addNoPropertyMapping(Entity.class, "LockStatus");		
		addNoPropertyMapping(Entity.class, "LockedBy");		
		addNoPropertyMapping(Entity.class, "LockedDate");		
		addNoPropertyMapping(Entity.class, "LockedReason");		
		addNoPropertyMapping(Entity.class, "StatusType_CAT");
		addNoPropertyMapping(Entity.class, "StatusType_CD");
		addNoPropertyMapping(Entity.class, "Type_CAT");
		addNoPropertyMapping(Entity.class, "Type_CD");
				
		addNoPropertyMapping(Person.class, "AssociatedTimekeeperID");
		addNoPropertyMapping(Person.class, "BirthPlace");
		addNoPropertyMapping(Person.class, "CitizenJurisdiction_ID");

		addNoPropertyMapping(Person.class, "DailyMaximumHours");
		addNoPropertyMapping(Person.class, "DailyMinumumHours");
		addNoPropertyMapping(Person.class, "DriversLicenseJurisdiction_ID");
				
		addNoPropertyMapping(Person.class, "Employee");
		addNoPropertyMapping(Person.class, "EmployeeEndDate");
		addNoPropertyMapping(Person.class, "EmployeeStartDate");

		addNoPropertyMapping(Person.class, "Middle");
		addNoPropertyMapping(Person.class, "PassportNumber");
		addNoPropertyMapping(Person.class, "Salutation");
		addNoPropertyMapping(Person.class, "SecurityLevel");
		addNoPropertyMapping(Person.class, "SpouseSSN");
		addNoPropertyMapping(Person.class, "StartOfWeek");
		addNoPropertyMapping(Person.class, "TimekeeperComments_ID");
		addNoPropertyMapping(Person.class, "TimekeeperSync");
		addNoPropertyMapping(Person.class, "WeeklyMaximumHours");
		addNoPropertyMapping(Person.class, "WeeklyMinimumHours");
				
		// Columns mapped to a differently named bean property
		addColumnToPropertyMapping(Invoice.class, "AdjustedNativeAmountPreTax", "adjustedPreTaxNativeAmount");
		addColumnToPropertyMapping(InvoiceDetail.class, "AdjustedNativeAmountPreTax", "adjustedPreTaxNativeAmount");
		addColumnToPropertyMapping(InvoiceDetail.class, "IsTaxable", "taxable");
		addColumnToPropertyMapping(MatterInvoice.class, "AdjustedNativeAmountPreTax", "adjustedPreTaxNativeAmount");

		// Keys include the full class name, so these two apply only when dataClass is exactly
		// UserField.
		addColumnToPropertyMapping(UserField.class, "EntityField_EID", "entity_eid");
		addColumnToPropertyMapping(UserField.class, "MatterField_ID", "matterNumber_id");
	}

	/**
	 * Keys are the fully qualified class name, a dot and the column name, such as the Invoice
	 * class name followed by ".Approved". The map compares keys ignoring case, so APPROVED finds
	 * the same entry, and a later call for the same key replaces the earlier value.
	 */
	private static void addColumnToPropertyMapping(Class clazz, String columnName, String property) {
		String key = clazz.getName() + "." + columnName;
		suiteColumnToPropertyMappings.put(key, property);
	}
	
	private static void addNoPropertyMapping(Class clazz, String columnName) {
		addColumnToPropertyMapping(clazz, columnName, IGNORE_MISSING_SETTER);
	}
	
	/**
	 * Returns the column name itself when nothing is registered, null for ignored columns, and the
	 * mapped property name otherwise. The key uses the exact data class, so entries for one class
	 * do not apply to another, subclasses included.
	 */
	private static String getColumnToPropertyMapping(Class clazz, String columnName) {
		String key = clazz.getName() + "." + columnName;
		String value = suiteColumnToPropertyMappings.get(key);
		if (value == null) {
			return columnName;
		} else if (value == IGNORE_MISSING_SETTER) {
			return null;
		} else {
			return value;
		}
	}
	
	/**
	 * Reads a serialized Java object from the blob column; a null blob or stream gives null.
	 * Closing the ObjectInputStream also closes the blob stream beneath it.
	 */
	protected Object getObjectFromBlob(ResultSet resultSet, String colName) throws ClassNotFoundException, IOException, SQLException {
		Object obj = null;
		Blob blobLocator = resultSet.getBlob(colName);
		if (blobLocator != null) {
		    InputStream binaryInput = blobLocator.getBinaryStream();
		    if (binaryInput != null) {
		    	  ObjectInputStream in = null;
		    	  try {
		    	     in = new ObjectInputStream(binaryInput);
		    	     obj = in.readObject();
		    	  }
		    	  finally {
		    	     if (in != null) in.close();
		    	  }
		    }
		}
	    return obj;
	}

	public String getSqlStatement() {
		return sqlStatement;
	}

	/**
	 * Replacing the statement does not re-run parseParameters, so paramArray stays as it was built
	 * for the earlier text.
	 */
	public void setSqlStatement(String sqlStatement) {
		this.sqlStatement = sqlStatement;
	}
}
