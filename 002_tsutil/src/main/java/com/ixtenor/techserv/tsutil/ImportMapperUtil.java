/*
 * Keeps mapper-script state in the current RuleContext: the VariableEngine stored by
 * mapperScriptInit backs every string and integer variable, including the record count and current
 * record index used while walking an import file. mapperScriptInit must run before any variable
 * accessor, or reads return null and writes only log "Variable engine is null". Element helpers
 * read trimmed node text from a DOM tree and return fallbacks instead of throwing.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;
import com.ixtenor.importexport.VariableEngine;
import com.ixtenor.util.DarUtil;

import java.math.BigDecimal;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportMapperUtil extends MapperUtil {

	/**
	 * The record count and current index are kept as variables in the engine, not as fields, so
	 * any evaluation that shares the engine sees the same values.
	 */
	private final static String importRecordCountVarName = "importRecordCount";

	private final static String currentImportRecordIndexVarName = "currentImportRecordIndex";

	private final static String variableEngineKey = "variableEngine";

	// Stores the variable engine in the RuleContext so that variables can be
	// shared between rule evaluations.
	public RuleContext mapperScriptInit(LogicCreator logicCreator,
			AppLogger logger, VariableEngine variableEngine, 
			String ruleService, String ruleName, String ruleTag, 
			String ruleVersion, boolean runRulesOnUpdates) 
			throws Exception {
		// The base init runs first because it sets up the RuleContext that setVariableEngine
		// writes into.
		RuleContext rc = super.mapperScriptInit(logicCreator, logger, ruleService, ruleName, ruleTag, ruleVersion, runRulesOnUpdates);
		Util.check(variableEngine, "Variable Engine");
		setVariableEngine(variableEngine);
		return rc;
	}
	
	public static String getStringVariable(String variableName) {
		String retValue = null;

		try {

			// Nothing is thrown: a missing engine, an empty name or an engine exception are only
			// logged, and the caller gets null in each case.
			if (getVariableEngine() != null) {
				if (isEmpty(variableName) == false) {
					retValue = getVariableEngine().getValue(variableName);
				} else {
					Log.ruleError("Variable name is null or empty");
				}
			} else {
				Log.error("Variable engine is null");
			}
		} catch (Exception e) {
			Log.exception(e);
		}

		return retValue;
	}

	public static void setStringVariable(String variableName,
								String value) {

		try {
			if (getVariableEngine() != null) {
				if (isEmpty(variableName) == false) {
					// As with reads, a failed write is only logged, so callers cannot tell whether
					// the value was stored.
					getVariableEngine().putValue(variableName, value);
				} else {
					Log.ruleError("Variable name is null or empty");
				}
			} else {
				Log.error("Variable engine is null");
			}
		} catch (Exception e) {
			Log.exception(e);
		}

		return;
	}

	public static Integer getIntegerVariable(String variableName) {
		Integer retValue = null;

		try {
			String tmp = getStringVariable(variableName);
			if (isEmpty(tmp) == false) {
				// A missing or empty variable gives null; non-numeric text such as "12a" makes
				// Integer.valueOf throw, which is logged below and also yields null.
				retValue = Integer.valueOf(tmp);
			}
		} catch (Exception e) {
			Log.exception(e);
		}

		return retValue;
	}

	public static void setIntegerVariable(String variableName, int value) {
		// Stored as decimal text, e.g. 7 becomes "7", so getIntegerVariable can parse it back.
		setStringVariable(variableName, String.valueOf(value));
	}

	public static VariableEngine getVariableEngine() {
		VariableEngine retValue = null;

		if (hasRuleContext()) {
			retValue = (VariableEngine) getRuleContext().get(
					variableEngineKey);
		}

		return retValue;
	}

	public static void setVariableEngine(VariableEngine variableEngine) {
		getRuleContext().put(variableEngineKey, variableEngine);
	}

	/**
	 * @param startNode
	 * @param elementTag
	 * @return The element value as a BigDecimal
	 */
	public static BigDecimal getBigDecimalElement(Node startNode,
			String elementTag) {
		BigDecimal retValue = null;

		try {
			String valueStr = getStringElement(startNode, elementTag);
			// Inherits getStringElement's fallback of an empty string when the tag is empty or the
			// node is not found.
			retValue = Convert.toBigDecimal(valueStr);
		} catch (Exception e) {
			Log.exception(e);
		}

		return retValue;
	}

	public static String getStringElement(Node startNode, String elementTag) {
		// Starts as "" rather than null so a missing tag or node returns an empty string; found
		// text is trimmed.
		String retValue = "";

		try {
			if (Util.isEmpty(elementTag) == false) {
				Node node = DarUtil.traverseDocument(startNode, elementTag);
				if (node != null) {
					retValue = trimToEmpty(DarUtil.getNodeText(node));
				} else {
					Log.error("Unable to location node for element: "
							+ elementTag);
				}
			} else {
				Log.ruleError("Element tag is null or empty");
			}

		} catch (Exception e) {
			Log.exception(e);
		}

		return retValue;
	}

	public static Integer getImportRecordCount() {
		return getIntegerVariable(importRecordCountVarName);
	}

	public static Integer getCurrentImportRecordIndex() {
		return getIntegerVariable(currentImportRecordIndexVarName);
	}

	/**
	 * @param newValue
	 */
	public static void setCurrentImportRecordIndex(int newValue) {
		setIntegerVariable(currentImportRecordIndexVarName, newValue);
		return;
	}

	public static int incCurrentImportRecordIndex() {
		Integer currRecNum = getCurrentImportRecordIndex();
		// An index that was never set counts as 0.
		if (currRecNum == null) {
			currRecNum = 0;
		}

		// Pre-increment means the stored and returned values match: after initImportRecordCount
		// sets 0, the first call stores and returns 1.
		setIntegerVariable(currentImportRecordIndexVarName, ++currRecNum);
		return currRecNum;
	}

	/**
	 * @param rootNode
	 * @param recordNodeName
	 * @throws Exception
	 */
	public static void initImportRecordCount(Node rootNode,
			String recordNodeName) throws Exception {

		Log.beginLibTrace();
		try {
			check(rootNode, "Root node");
			check(recordNodeName, "Record Node Name");

			// Counting happens only once; later calls leave both the count and the current index
			// untouched.
			if (getImportRecordCount() == null) {
				Log.debug("Counting import records in input file");
				int count = 0;

				NodeList children = rootNode.getChildNodes();
				// Only direct children of rootNode whose name matches exactly are counted, e.g.
				// children rec, rec, hdr with "rec" give 2; whitespace text nodes are named
				// "#text" and are skipped.
				for (int i = 0; i < children.getLength(); ++i) {
					Node tmp = children.item(i);
					if (tmp.getNodeName().equals(recordNodeName)) {
						count++;
					}
				}

				setIntegerVariable(importRecordCountVarName, count);
				// The index is reset to 0 only together with the first count.
				setIntegerVariable(currentImportRecordIndexVarName, 0);

				Log.debug("Number of import records in input file: " + count);
			} else {
				Log.debug("Import records already counted");
			}
		} finally {
			// In finally so the trace is closed even when a check throws.
			Log.endLibTrace();
		}
	}
}
