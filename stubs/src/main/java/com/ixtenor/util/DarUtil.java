/* Stand-in for the suite server's com.ixtenor.util.DarUtil: connections to the single H2 database and date/format helpers (tsutil host stand-in). */
package com.ixtenor.util;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.DataClassHelper;

/*
 * Settings (system properties): tsutil.stub.dbUrl (database), tsutil.stub.customRoot and
 * tsutil.stub.logFolder (folders, default under the temp folder), tsutil.stub.dateFormat,
 * tsutil.stub.timeFormat, tsutil.stub.userTimeZone, tsutil.stub.appUrl (application links),
 * tsutil.stub.darwin.<name> (server properties).
 */
public class DarUtil {
	public static final TimeZone TIME_ZONE_GMT = TimeZone.getTimeZone("GMT");

	private static final Map<String, DataClassHelper> helpers = new ConcurrentHashMap<String, DataClassHelper>();
	private static final Set<String> initialisedUrls = new HashSet<String>();

	/** A new connection (autocommit on) to the database of the user's session. */
	public static Connection getConnectionFromCommonPool(UserData ud) throws SQLException {
		return getConnectionFromCommonPool(ud == null ? null : ud.getDbInfo());
	}

	/** A new connection (autocommit on) to the database; the schema is created on the first one. */
	public static Connection getConnectionFromCommonPool(DatabaseInfo dbi) throws SQLException {
		if (dbi == null)
			dbi = new DatabaseInfo();
		String url = dbi.getUrl();
		Connection con = DriverManager.getConnection(url, dbi.getUserId(), dbi.authGetPassword());
		synchronized (initialisedUrls) {
			if (!initialisedUrls.contains(url)) {
				try (Statement st = con.createStatement()) {
					st.execute("RUNSCRIPT FROM 'classpath:/suite-schema.sql'");
				} catch (SQLException e) {
					con.close();
					throw e;
				}
				initialisedUrls.add(url);
			}
		}
		con.setAutoCommit(true);
		return con;
	}

	/** The helper of a data class: its class named <data class>Helper when there is one, else the default helper. */
	@SuppressWarnings("unchecked")
	public static DataClassHelper getHelper(String className) {
		return helpers.computeIfAbsent(className, n -> {
			try {
				Class<?> dc = Class.forName(n);
				try {
					Class<?> hc = Class.forName(n + "Helper");
					if (DataClassHelper.class.isAssignableFrom(hc))
						return (DataClassHelper) hc.getDeclaredConstructor().newInstance();
				} catch (ClassNotFoundException e) {
					// default helper
				}
				return BaseDataClass.class.isAssignableFrom(dc) ? new DataClassHelper((Class<? extends BaseDataClass>) dc) : null;
			} catch (ReflectiveOperationException e) {
				return null;
			}
		});
	}

	private static String folder(String property, String name) {
		String f = System.getProperty(property);
		if (f == null)
			f = new File(System.getProperty("java.io.tmpdir"), "tsutil-suite" + File.separator + name).getPath();
		new File(f).mkdirs();
		return f;
	}

	public static String getCustomRootFolder(UserData ud) {
		return folder("tsutil.stub.customRoot", "custom");
	}

	public static String getLogFolder(UserData ud) {
		return folder("tsutil.stub.logFolder", "logs");
	}

	/** A server property (system property tsutil.stub.darwin.<name>), "" when not set. */
	public static String getDarwinProperty(String name) {
		return System.getProperty("tsutil.stub.darwin." + name, "");
	}

	public static String convertFileContents(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	/** Replaces every occurrence of find (literal) in text. */
	public static String replaceAll(String text, String find, String replacement) {
		if (text == null || find == null || find.isEmpty())
			return text;
		return text.replace(find, replacement == null ? "" : replacement);
	}

	public static String getDateFormat(UserData ud) {
		return System.getProperty("tsutil.stub.dateFormat", "MM/dd/yyyy");
	}

	/** The user's date format; for Java (true) as a SimpleDateFormat pattern. */
	public static String getDateFormat(UserData ud, boolean javaFormat) {
		return getDateFormat(ud);
	}

	public static String getTimeFormat(UserData ud) {
		return System.getProperty("tsutil.stub.timeFormat", "hh:mm a");
	}

	public static String getDateTimeFormat(UserData ud) {
		return getDateFormat(ud) + " " + getTimeFormat(ud);
	}

	public static String getDateTimeFormat(UserData ud, boolean javaFormat) {
		return getDateTimeFormat(ud);
	}

	public static TimeZone getUserTimeZone(UserData ud) {
		String tz = System.getProperty("tsutil.stub.userTimeZone");
		return tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
	}

	public static String getDateAsString(Date d) {
		return d == null ? null : new SimpleDateFormat(getDateFormat(null)).format(d);
	}

	public static String getDateTimeAsString(Date d) {
		return d == null ? null : new SimpleDateFormat(getDateTimeFormat(null)).format(d);
	}

	public static String getDateTimeAsStringFromPattern(Date d, String pattern, TimeZone tz) {
		if (d == null)
			return null;
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		if (tz != null)
			f.setTimeZone(tz);
		return f.format(d);
	}

	/** The same wall-clock time moved from one time zone to another. */
	public static Timestamp getTimestampInTimeZone(Timestamp ts, TimeZone from, TimeZone to) {
		if (ts == null)
			return null;
		long t = ts.getTime();
		long utc = t - from.getOffset(t);
		long r = utc + to.getOffset(utc);
		Timestamp out = new Timestamp(r);
		out.setNanos(ts.getNanos());
		return out;
	}

	/** A date as the database's literal text: yyyy-MM-dd (SQL Server) or a TO_DATE call (Oracle). */
	public static String formatDateForDb(java.sql.Date d, boolean oracle) {
		if (d == null)
			return null;
		String s = new SimpleDateFormat("yyyy-MM-dd").format(d);
		return oracle ? "TO_DATE('" + s + "', 'YYYY-MM-DD')" : s;
	}

	/** An amount with two decimals and grouping (the caller adds a currency symbol). */
	public static String getFormattedCurrency(BigDecimal value, UserData ud) {
		if (value == null)
			return null;
		return new DecimalFormat("#,##0.00").format(value);
	}

	/** The URL opening a record in the application: tsutil.stub.appUrl/linkType?id=id. */
	public static String appAccesLink(String id, UserData ud, String linkType) {
		String base = System.getProperty("tsutil.stub.appUrl");
		if (base == null && ud != null && ud.getCustomParam("appUrl") != null)
			base = ud.getCustomParam("appUrl").toString();
		if (base == null)
			base = "http://localhost/suite";
		return base + (base.endsWith("/") ? "" : "/") + linkType + "?id=" + id;
	}

	/** The first element named tag at or below the node (depth first). */
	public static Node traverseDocument(Node start, String tag) {
		if (start == null)
			return null;
		if (start.getNodeType() == Node.ELEMENT_NODE && tag.equals(start.getNodeName()))
			return start;
		NodeList l = start.getChildNodes();
		for (int i = 0; i < l.getLength(); i++) {
			Node n = traverseDocument(l.item(i), tag);
			if (n != null)
				return n;
		}
		return null;
	}

	public static String getNodeText(Node node) {
		return node == null ? null : node.getTextContent();
	}

	/** The name of a program (Program table). */
	public static String getProgramName(int programId) throws SQLException {
		try (Connection con = getConnectionFromCommonPool((DatabaseInfo) null);
				PreparedStatement ps = con.prepareStatement("SELECT ProgramName FROM Program WHERE Program_ID = ?")) {
			ps.setInt(1, programId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** The id of a program (Program table), -1 when unknown. */
	public static int getProgram_id(String programName) throws SQLException {
		try (Connection con = getConnectionFromCommonPool((DatabaseInfo) null);
				PreparedStatement ps = con.prepareStatement("SELECT Program_ID FROM Program WHERE UPPER(ProgramName) = UPPER(?)")) {
			ps.setString(1, programName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : -1;
			}
		}
	}

	/** A date value (text as yyyy-MM-dd[ HH:mm:ss]) in the user's date format; other text as it is. */
	public static String getFormattedDate(String value) {
		if (value == null || value.trim().isEmpty())
			return value;
		try {
			String v = value.trim();
			return getDateAsString(Timestamp.valueOf(v.length() == 10 ? v + " 00:00:00" : v));
		} catch (IllegalArgumentException e) {
			return value;
		}
	}
}
