/*
 * Runs BeanShell scripts the way a map's script runs, with the logic creator, the logger and any
 * further engine objects set as interpreter variables, and checks the export and import mapper
 * helpers. The export test first lets BSIXMLMapper write its output XML, parses it and hands it to
 * the script. The import test runs one script per record node against a single VariableEngine, so
 * any state carried between runs shows up in that engine.
 */
package com.ixtenor.techserv.tsutil;

import static org.junit.Assert.*;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import bsh.Interpreter;

import com.ixtenor.common.AppLogger;
import com.ixtenor.control.UserData;
import com.ixtenor.datalogic.admin.MiscInitLogic;
import com.ixtenor.importexport.BSIXMLMapper;
import com.ixtenor.importexport.ImportEngine;
import com.ixtenor.importexport.VariableEngine;

/** Map scripts started with mapperScriptInit, run by a launcher that does the import/export engine's part. */
public class MapperScriptTest extends RuleTestCase {

	/**
	 * Shared by every script run within a test.
	 */
	private final MiscInitLogic logicCreator = new MiscInitLogic(new UserData());
	private final AppLogger logger = new AppLogger("MapScript", null);

	/** Runs a map's script with the engine's objects (name, value, ...) as script variables. */
	private Object runMapScript(String script, Object... nameValues) throws Exception {
		Interpreter bsh = new Interpreter();
		bsh.set("logicCreator", logicCreator);
		bsh.set("logger", logger);
		for (int i = 0; i < nameValues.length; i += 2)
			bsh.set((String) nameValues[i], nameValues[i + 1]);
		// The package import lets scripts use the tsutil classes unqualified.
		return bsh.eval("import com.ixtenor.techserv.tsutil.*;\n" + script);
	}

	private static Document parse(File xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
	}

	@Test
	public void exportScriptReadsDatesOfTheExportFileInTheFormatSet() throws Exception {
		File map = temp.newFile("Dates.map.xml");
		// The query returns two columns whose text uses different date layouts.
		FileUtils.writeStringToFile(map, "<XMLMapping XMLTag=\"Export\"><Recordset Name=\"RS\" XMLTag=\"Row\"><SQL><Text>"
				+ "SELECT '2026-02-01' AS Opened, '2026/03/01' AS Closed</Text></SQL></Recordset></XMLMapping>", "UTF-8");
		BSIXMLMapper mapper = new BSIXMLMapper(map.getPath(), new File(temp.getRoot(), "out.xml").getPath(), "1", logger);
		mapper.setLogicCreator(logicCreator);
		// mapIt writes the output XML whose path is read back from the mapper below.
		mapper.mapIt();
		// The format set before each read decides how that element is parsed, so the
		// slash-separated CLOSED value is read only after the second format is set.
		Object closed = runMapScript("u = new ExportMapperUtil(xmlMapper);\n"
				+ "u.mapperScriptInit(logicCreator, logger, \"ExportMap.bsh\", \"ExportMap\", \"MAP\", \"1.0\", false);\n"
				+ "u.setDateFormat(\"yyyy-MM-dd\");\n"
				+ "u.getXPathDateElement(exportDoc, \"//OPENED\");\n"
				+ "u.setDateFormat(\"yyyy/MM/dd\");\n"
				+ "closed = u.getXPathDateElement(exportDoc, \"//CLOSED\");\n"
				+ "u.mapperScriptEnd();\n"
				+ "return closed;", "xmlMapper", mapper, "exportDoc", parse(new File(mapper.getOutputXMLFile())));
		assertEquals(Dates.createDate(2026, 2, 1), closed);
	}

	@Test
	public void importScriptKeepsItsVariablesInTheImportEnginesVariableEngine() throws Exception {
		VariableEngine variables = new ImportEngine().getVariableEngine();
		File records = temp.newFile("Payments.xml");
		FileUtils.writeStringToFile(records, "<Payments><Payment/><Payment/></Payments>", "UTF-8");
		Element root = parse(records).getDocumentElement();
		// Every child node gets its own run. The document has no whitespace between tags, so there
		// are exactly two children.
		for (Node record = root.getFirstChild(); record != null; record = record.getNextSibling())
			runMapScript("u = new ImportMapperUtil();\n"
					+ "u.mapperScriptInit(logicCreator, logger, variableEngine, \"ImportMap.bsh\", \"ImportMap\", \"MAP\", \"1.0\", false);\n"
					+ "ImportMapperUtil.initImportRecordCount(rootNode, \"Payment\");\n"
					+ "index = ImportMapperUtil.incCurrentImportRecordIndex();\n"
					+ "ImportMapperUtil.setStringVariable(\"batchNote\", \"record \" + index + \" of \" + ImportMapperUtil.getImportRecordCount());\n"
					+ "u.mapperScriptEnd();", "variableEngine", variables, "rootNode", root, "recordNode", record);
		// The second run's value is the one left, with the count taken from the root and the index
		// raised across the two runs.
		assertEquals("record 2 of 2", variables.getValue("batchNote"));
	}
}
