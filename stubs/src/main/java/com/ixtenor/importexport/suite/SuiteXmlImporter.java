/* Stand-in for the suite server's com.ixtenor.importexport.suite.SuiteXmlImporter: applies the records of an XML
   file to the tables of the shared H2 database as an import map says, in one transaction (tsutil host stand-in).
   Map file:
     <ImportMapping>
       <Record XMLTag="Payment" Table="Invoice" Action="update">   every Payment element of the input is a record;
                                                                  Action insert | update | merge (default: update
                                                                  the rows matching the keys, insert when none)
         <Field XMLTag="InvoiceId" Column="Invoice_ID" Key="true"/>  text of the record's child element (a path
                                                                  "a/b" or an attribute "@name" also work)
         <Field XMLTag="PaidAmount" Column="PaidAmount"/>
         <Field Column="Note" Value="Imported from ${impPath}"/>   a constant; ${name} is a variable of the
                                                                  import engine's VariableEngine
       </Record>
     </ImportMapping>
   Empty values are written as NULL; H2 converts the text to the column's type. */
package com.ixtenor.importexport.suite;

import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;
import com.ixtenor.importexport.ImportEngine;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SuiteXmlImporter
{
	private static final Pattern identifier = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
	private static final Pattern variable = Pattern.compile("\\$\\{([^}]+)\\}");

	private final LogicCreator logicCreator;
	private AppLogger logger;
	private ImportEngine engine;

	public SuiteXmlImporter(LogicCreator logicCreator)
	{
		this.logicCreator = logicCreator;
	}

	public void setLogger(AppLogger logger)
	{
		this.logger = logger;
	}

	/** The import engine of this importer (created on the first call). */
	public ImportEngine initEngine()
	{
		if (engine == null)
		{
			engine = new ImportEngine();
		}
		return engine;
	}

	/** Applies the XML file to the data as the map says; nothing is changed when any record fails. */
	public void importXml(String mapFile, String xmlFile) throws Exception
	{
		initEngine();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		Document map = factory.newDocumentBuilder().parse(new File(mapFile));
		Document data = factory.newDocumentBuilder().parse(new File(xmlFile));
		int count = 0;
		try (Connection con = connection())
		{
			con.setAutoCommit(false);
			try
			{
				NodeList records = map.getDocumentElement().getElementsByTagName("Record");
				for (int r = 0; r < records.getLength(); r++)
				{
					Element record = (Element) records.item(r);
					NodeList items = data.getElementsByTagName(record.getAttribute("XMLTag"));
					for (int i = 0; i < items.getLength(); i++)
					{
						applyRecord(con, record, (Element) items.item(i));
						count++;
					}
				}
				con.commit();
			}
			catch (Exception e)
			{
				con.rollback();
				throw e;
			}
			finally
			{
				con.setAutoCommit(true);
			}
		}
		if (logger != null)
		{
			logger.info("Imported " + count + " record(s) from " + xmlFile + " with map " + mapFile);
		}
	}

	private Connection connection() throws SQLException
	{
		if (logicCreator != null && logicCreator.getUserData() != null)
		{
			return DarUtil.getConnectionFromCommonPool(logicCreator.getUserData());
		}
		return DarUtil.getConnectionFromCommonPool(new DatabaseInfo());
	}

	private void applyRecord(Connection con, Element record, Element item) throws Exception
	{
		String table = checkIdentifier(record.getAttribute("Table"));
		String action = record.getAttribute("Action").trim().toLowerCase(Locale.ROOT);
		List<String> keyColumns = new ArrayList<String>();
		List<String> keyValues = new ArrayList<String>();
		List<String> columns = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		NodeList fields = record.getElementsByTagName("Field");
		for (int f = 0; f < fields.getLength(); f++)
		{
			Element field = (Element) fields.item(f);
			String column = checkIdentifier(field.getAttribute("Column"));
			String value = field.hasAttribute("Value") ? replaceVariables(field.getAttribute("Value")) :
					valueOf(item, field.getAttribute("XMLTag"));
			if (value != null && value.length() == 0)
			{
				value = null;
			}
			if ("true".equalsIgnoreCase(field.getAttribute("Key")))
			{
				keyColumns.add(column);
				keyValues.add(value);
			}
			else
			{
				columns.add(column);
				values.add(value);
			}
		}
		if (action.equals("insert"))
		{
			insert(con, table, keyColumns, keyValues, columns, values);
			return;
		}
		if (keyColumns.isEmpty())
		{
			throw new IllegalArgumentException("Record " + record.getAttribute("XMLTag") + " for table " + table +
					" has no Key field to " + (action.length() == 0 ? "merge" : action) + " by");
		}
		int updated = columns.isEmpty() ? count(con, table, keyColumns, keyValues) :
				update(con, table, keyColumns, keyValues, columns, values);
		if (updated == 0)
		{
			if (action.equals("update"))
			{
				throw new SQLException("No " + table + " row matches " + keyColumns + " = " + keyValues);
			}
			insert(con, table, keyColumns, keyValues, columns, values);
		}
	}

	private static void insert(Connection con, String table, List<String> keyColumns, List<String> keyValues,
			List<String> columns, List<String> values) throws SQLException
	{
		List<String> allColumns = new ArrayList<String>(keyColumns);
		allColumns.addAll(columns);
		List<String> allValues = new ArrayList<String>(keyValues);
		allValues.addAll(values);
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (")
				.append(String.join(", ", allColumns)).append(") VALUES (");
		for (int i = 0; i < allColumns.size(); i++)
		{
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(")");
		execute(con, sql.toString(), allValues);
	}

	private static int update(Connection con, String table, List<String> keyColumns, List<String> keyValues,
			List<String> columns, List<String> values) throws SQLException
	{
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		for (int i = 0; i < columns.size(); i++)
		{
			sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
		}
		sql.append(where(keyColumns));
		List<String> allValues = new ArrayList<String>(values);
		allValues.addAll(keyValues);
		return execute(con, sql.toString(), allValues);
	}

	private static int count(Connection con, String table, List<String> keyColumns, List<String> keyValues)
			throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + table + where(keyColumns)))
		{
			for (int i = 0; i < keyValues.size(); i++)
			{
				ps.setString(i + 1, keyValues.get(i));
			}
			try (java.sql.ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static String where(List<String> keyColumns)
	{
		StringBuilder sb = new StringBuilder(" WHERE ");
		for (int i = 0; i < keyColumns.size(); i++)
		{
			sb.append(i == 0 ? "" : " AND ").append(keyColumns.get(i)).append(" = ?");
		}
		return sb.toString();
	}

	private static int execute(Connection con, String sql, List<String> values) throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < values.size(); i++)
			{
				ps.setString(i + 1, values.get(i));
			}
			return ps.executeUpdate();
		}
	}

	/** The text at the path (child elements separated by '/', "@name" for an attribute), or null. */
	private static String valueOf(Element item, String path)
	{
		if (path == null || path.trim().length() == 0 || path.trim().equals("."))
		{
			return item.getTextContent().trim();
		}
		Element current = item;
		String[] steps = path.trim().split("/");
		for (int s = 0; s < steps.length; s++)
		{
			String step = steps[s];
			if (step.startsWith("@") && s == steps.length - 1)
			{
				return current.hasAttribute(step.substring(1)) ? current.getAttribute(step.substring(1)) : null;
			}
			Element next = null;
			for (Node child = current.getFirstChild(); child != null && next == null; child = child.getNextSibling())
			{
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(step))
				{
					next = (Element) child;
				}
			}
			if (next == null)
			{
				return null;
			}
			current = next;
		}
		return current.getTextContent().trim();
	}

	private String replaceVariables(String text)
	{
		Matcher m = variable.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String value = engine.getVariableEngine().getValue(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String checkIdentifier(String name)
	{
		if (name == null || !identifier.matcher(name.trim()).matches())
		{
			throw new IllegalArgumentException("Not a table or column name: \"" + name + "\"");
		}
		return name.trim();
	}
}
