/* Stand-in for the suite server's com.ixtenor.importexport.BSIXMLMapper: runs the SQL of an XML export map on
   the shared H2 database and writes the rows as XML (tsutil host stand-in).
   Map file:
     <XMLMapping [XMLTag="Root"]>
       <Group XMLTag="InvoiceExport">                      an element of the output
         <Recordset Name="InvoiceRS" XMLTag="Invoice">     one element per row of its SQL
           <SQL><Text>SELECT * FROM Invoice WHERE ExportedDate IS NULL AND 1 = :DODETAIL</Text></SQL>
           <Field Column="Invoice_ID" XMLTag="InvoiceId"/> optional; without Fields every column is written,
                                                           named by its column label
           <Recordset Name="FeeRS" XMLTag="Fee">           nested recordsets/groups run once per parent row
             <SQL><Text>SELECT * FROM InvoiceFee WHERE Invoice_ID = :InvoiceRS.Invoice_ID</Text></SQL>
           </Recordset>
         </Recordset>
       </Group>
     </XMLMapping>
   In SQL, :NAME is a parameter given through addParameter and :RSName.Column a column of the current row of an
   enclosing recordset (both bound as JDBC parameters; names ignore case). The output root is XMLMapping's XMLTag,
   else the single top-level Group, else "XMLExport". */
package com.ixtenor.importexport;

import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BSIXMLMapper
{
	private final String mapFile;
	private final String dbNum;
	private final AppLogger logger;
	private final Document inputDoc;
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private String outputXMLFile;
	private LogicCreator logicCreator;

	public BSIXMLMapper(String mapFile, String outputXMLFile, String dbNum, AppLogger logger) throws Exception
	{
		this.mapFile = mapFile;
		this.outputXMLFile = outputXMLFile;
		this.dbNum = dbNum;
		this.logger = logger;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		this.inputDoc = factory.newDocumentBuilder().parse(new File(mapFile));
		if (!"XMLMapping".equals(inputDoc.getDocumentElement().getNodeName()))
		{
			throw new IllegalArgumentException("Not an export map (root element must be XMLMapping): " + mapFile);
		}
	}

	/** The parsed map; changes made to it apply to the next mapIt(). */
	public Document getInputDoc()
	{
		return inputDoc;
	}

	public void setLogicCreator(LogicCreator logicCreator)
	{
		this.logicCreator = logicCreator;
	}

	public String getOutputXMLFile()
	{
		return outputXMLFile;
	}

	public void setOutputXMLFile(String outputXMLFile)
	{
		this.outputXMLFile = outputXMLFile;
	}

	/**
	 * Adds a SQL parameter. Type "Integer"/"Long" converts the value to a number, "Decimal"/"Number" to a
	 * BigDecimal, "Date" to a timestamp (a java.util.Date or text "yyyy-MM-dd[ HH:mm:ss]"); other values are
	 * bound as they are.
	 */
	public void addParameter(String name, Object value, String type) throws Exception
	{
		parameters.put(name.toUpperCase(Locale.ROOT), convert(value, type));
	}

	/** Runs the map and writes the output XML file. */
	public void mapIt() throws Exception
	{
		if (outputXMLFile == null)
		{
			throw new IllegalStateException("No output XML file set");
		}
		Element mapping = inputDoc.getDocumentElement();
		Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		List<Element> top = childElements(mapping);
		int rows;
		try (Connection con = connection())
		{
			Map<String, Map<String, Object>> rowScope = new HashMap<String, Map<String, Object>>();
			if (mapping.hasAttribute("XMLTag") || top.size() != 1 || !"Group".equals(top.get(0).getNodeName()))
			{
				String rootName = mapping.hasAttribute("XMLTag") ? mapping.getAttribute("XMLTag") : "XMLExport";
				Element root = out.createElement(rootName);
				out.appendChild(root);
				rows = mapChildren(con, mapping, root, rowScope);
			}
			else
			{
				rows = mapChildren(con, mapping, out, rowScope);
			}
		}
		File file = new File(outputXMLFile);
		if (file.getParentFile() != null)
		{
			file.getParentFile().mkdirs();
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(out), new StreamResult(file));
		if (logger != null)
		{
			logger.info("Map " + mapFile + " (database " + dbNum + "): " + rows + " row(s) written to " +
					outputXMLFile);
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

	private int mapChildren(Connection con, Element mapNode, Node outParent,
			Map<String, Map<String, Object>> rowScope) throws Exception
	{
		int rows = 0;
		Document out = (outParent instanceof Document) ? (Document) outParent : outParent.getOwnerDocument();
		for (Element child : childElements(mapNode))
		{
			if ("Group".equals(child.getNodeName()))
			{
				Element group = out.createElement(xmlName(child.getAttribute("XMLTag"), "Group"));
				outParent.appendChild(group);
				rows += mapChildren(con, child, group, rowScope);
			}
			else if ("Recordset".equals(child.getNodeName()))
			{
				rows += mapRecordset(con, child, outParent, rowScope);
			}
		}
		return rows;
	}

	private int mapRecordset(Connection con, Element recordset, Node outParent,
			Map<String, Map<String, Object>> rowScope) throws Exception
	{
		String name = recordset.getAttribute("Name");
		String sql = sqlText(recordset);
		List<Object> values = new ArrayList<Object>();
		String jdbcSql = bindParameters(sql, rowScope, values);
		Document out = (outParent instanceof Document) ? (Document) outParent : outParent.getOwnerDocument();
		List<Element> fields = new ArrayList<Element>();
		for (Element child : childElements(recordset))
		{
			if ("Field".equals(child.getNodeName()))
			{
				fields.add(child);
			}
		}
		int rows = 0;
		try (PreparedStatement ps = con.prepareStatement(jdbcSql))
		{
			for (int i = 0; i < values.size(); i++)
			{
				ps.setObject(i + 1, values.get(i));
			}
			try (ResultSet rs = ps.executeQuery())
			{
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next())
				{
					rows++;
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int c = 1; c <= md.getColumnCount(); c++)
					{
						row.put(md.getColumnLabel(c).toUpperCase(Locale.ROOT), rs.getObject(c));
					}
					Element rowElement = out.createElement(xmlName(recordset.getAttribute("XMLTag"),
							name.length() > 0 ? name : "Row"));
					outParent.appendChild(rowElement);
					if (fields.isEmpty())
					{
						for (int c = 1; c <= md.getColumnCount(); c++)
						{
							appendValue(rowElement, xmlName(md.getColumnLabel(c), "Column" + c), rs.getObject(c));
						}
					}
					else
					{
						for (Element field : fields)
						{
							String column = field.getAttribute("Column");
							if (!row.containsKey(column.toUpperCase(Locale.ROOT)))
							{
								throw new SQLException("Recordset " + name + " has no column " + column);
							}
							appendValue(rowElement, xmlName(field.getAttribute("XMLTag"), column),
									row.get(column.toUpperCase(Locale.ROOT)));
						}
					}
					if (name.length() > 0)
					{
						rowScope.put(name.toUpperCase(Locale.ROOT), row);
					}
					rows += mapChildren(con, recordset, rowElement, rowScope);
				}
			}
		}
		catch (SQLException e)
		{
			throw new SQLException("Recordset " + name + ": " + e.getMessage() + " [SQL: " + sql + "]", e);
		}
		finally
		{
			rowScope.remove(name.toUpperCase(Locale.ROOT));
		}
		return rows;
	}

	private static String sqlText(Element recordset)
	{
		for (Element sql : childElements(recordset))
		{
			if ("SQL".equals(sql.getNodeName()))
			{
				for (Element text : childElements(sql))
				{
					if ("Text".equals(text.getNodeName()))
					{
						return text.getTextContent().trim();
					}
				}
				return sql.getTextContent().trim();
			}
		}
		throw new IllegalArgumentException("Recordset " + recordset.getAttribute("Name") + " has no SQL");
	}

	/** Replaces :NAME and :RS.Column outside quoted text with JDBC parameters, collecting their values. */
	private String bindParameters(String sql, Map<String, Map<String, Object>> rowScope, List<Object> values)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < sql.length())
		{
			char ch = sql.charAt(i);
			if (ch == '\'' || ch == '"')
			{
				int end = sql.indexOf(ch, i + 1);
				end = (end < 0) ? sql.length() : end + 1;
				sb.append(sql, i, end);
				i = end;
				continue;
			}
			if (ch == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1)) &&
					(i == 0 || sql.charAt(i - 1) != ':'))
			{
				int end = i + 1;
				while (end < sql.length() && (Character.isJavaIdentifierPart(sql.charAt(end)) ||
						(sql.charAt(end) == '.' && end + 1 < sql.length() &&
								Character.isJavaIdentifierStart(sql.charAt(end + 1)))))
				{
					end++;
				}
				String token = sql.substring(i + 1, end).toUpperCase(Locale.ROOT);
				int dot = token.indexOf('.');
				if (dot < 0 && parameters.containsKey(token))
				{
					values.add(parameters.get(token));
					sb.append('?');
					i = end;
					continue;
				}
				if (dot > 0 && rowScope.containsKey(token.substring(0, dot)) &&
						rowScope.get(token.substring(0, dot)).containsKey(token.substring(dot + 1)))
				{
					values.add(rowScope.get(token.substring(0, dot)).get(token.substring(dot + 1)));
					sb.append('?');
					i = end;
					continue;
				}
			}
			sb.append(ch);
			i++;
		}
		return sb.toString();
	}

	private static Object convert(Object value, String type) throws Exception
	{
		if (value == null || type == null)
		{
			return value;
		}
		String t = type.trim().toLowerCase(Locale.ROOT);
		String text = value.toString().trim();
		if (t.equals("integer") || t.equals("int") || t.equals("long"))
		{
			return (value instanceof Number) ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text);
		}
		if (t.equals("decimal") || t.equals("number") || t.equals("double"))
		{
			return new BigDecimal(text);
		}
		if (t.equals("date") || t.equals("datetime") || t.equals("timestamp"))
		{
			if (value instanceof java.util.Date)
			{
				return new java.sql.Timestamp(((java.util.Date) value).getTime());
			}
			return new java.sql.Timestamp(new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" :
					"yyyy-MM-dd").parse(text).getTime());
		}
		return value;
	}

	private static void appendValue(Element parent, String name, Object value)
	{
		Element element = parent.getOwnerDocument().createElement(name);
		if (value != null)
		{
			String text;
			if (value instanceof java.sql.Timestamp)
			{
				text = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((java.sql.Timestamp) value);
			}
			else if (value instanceof java.sql.Date)
			{
				text = value.toString();
			}
			else if (value instanceof BigDecimal)
			{
				text = ((BigDecimal) value).toPlainString();
			}
			else
			{
				text = value.toString();
			}
			element.setTextContent(text);
		}
		parent.appendChild(element);
	}

	/** The name as an XML element name (invalid characters become '_'), or the fallback when empty. */
	private static String xmlName(String name, String fallback)
	{
		String n = (name == null || name.trim().length() == 0) ? fallback : name.trim();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n.length(); i++)
		{
			char ch = n.charAt(i);
			boolean ok = (i == 0) ? (Character.isLetter(ch) || ch == '_') :
					(Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.');
			sb.append(ok ? ch : '_');
		}
		return sb.toString();
	}

	private static List<Element> childElements(Node node)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				list.add((Element) child);
			}
		}
		return list;
	}
}
