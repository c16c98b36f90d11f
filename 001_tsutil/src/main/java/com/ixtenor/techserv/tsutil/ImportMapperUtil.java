/*
 * Keeps import-script state in the current RuleContext. mapperScriptInit runs the parent setup and
 * then stores the VariableEngine under a fixed key, and every static helper reads that engine back
 * through RuleContext.getCurrent(). Variables pass through the engine as strings, and the integer
 * helpers convert with String.valueOf and Integer.valueOf. Failures inside the getters and setters
 * are logged rather than thrown, and the getters then return null. initImportRecordCount sets up
 * the record count and index pair once, and incCurrentImportRecordIndex then advances the index
 * record by record.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;
import com.ixtenor.importexport.VariableEngine;
import com.ixtenor.util.DarUtil;

import java.math.BigDecimal;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportMapperUtil extends MapperUtil
{
	/**
	 * Engine variable holding the total record count; initImportRecordCount treats its absence as
	 * "not yet counted".
	 */
	private static final String importRecordCountVarName 	= "importRecordCount";
	private static final String currentImportRecordIndexVarName = "currentImportRecordIndex";
	/**
	 * Key in the current RuleContext under which the engine is stored; getVariableEngine casts
	 * whatever is stored there.
	 */
	private static final String variableEngineKey 			= "variableEngine";

	public RuleContext mapperScriptInit(LogicCreator logicCreator, AppLogger logger, VariableEngine variableEngine, 
		String ruleService, String ruleName, String ruleTag, String ruleVersion, boolean runRulesOnUpdates) throws Exception{
		
		// The parent setup runs first with the same arguments minus the engine; the engine is
		// stored only after Util.check has run on it.
		RuleContext rc = super.mapperScriptInit(logicCreator, logger, ruleService, ruleName, ruleTag, ruleVersion, runRulesOnUpdates);
		
		Util.check(variableEngine, "Variable Engine");
		setVariableEngine(variableEngine);
		
		return rc;
	}

	/*******************************************
	 * STATIC HELPER METHODS 
	 *******************************************/
	
	/**
	 * A wrapper around the variable engine call to get a String value.
	 */
	public static String getStringVariable(String variableName){
		String retValue = null;
		
		try{
			if (getVariableEngine() != null){
				if (!Util.isEmpty(variableName)){
					// Reached only with a stored engine and a non-empty name; otherwise an error
					// is logged and null returned, and any exception from the engine is also
					// logged and yields null.
					retValue = getVariableEngine().getValue(variableName);
				}else{
					Log.ruleError("Variable name is null or empty");
				}				
			}else{
				Log.error("Variable engine is null");			
			}
		}catch (Exception e){
			Log.exception(e);
		}
		
		return retValue;
	}
	
	public static void setStringVariable(String variableName, String value){
		try{
			if (getVariableEngine() != null){
				if (!Util.isEmpty(variableName)){
					// A missing engine or an empty name logs an error and skips the write without
					// telling the caller.
					getVariableEngine().putValue(variableName, value);
				}else{
					Log.ruleError("Variable name is null or empty");
				}				
			}else{
				Log.error("Variable engine is null");			
			}
		}catch (Exception e){
			Log.exception(e);
		}		
	}
	
	public static Integer getIntegerVariable(String variableName){
		Integer retValue = null;
		
		try{
			String tmp = getStringVariable(variableName);
			if (!Util.isEmpty(tmp)){
				// An empty or missing value gives null; a non-numeric value such as "12a" makes
				// Integer.valueOf throw, which is logged, and null is returned.
				retValue = Integer.valueOf(tmp);
			}
		}catch (Exception e){
			Log.exception(e);
		}
		
		return retValue;
	}
	
	public static void setIntegerVariable(String variableName, int value){
		setStringVariable(variableName, String.valueOf(value));
	}
	
	public static VariableEngine getVariableEngine(){
		// Returns null when no engine has been stored for this context, a case the string getter
		// and setter check for.
		return (VariableEngine) RuleContext.getCurrent().get(variableEngineKey);
	}
	
	public static void setVariableEngine(VariableEngine variableEngine){
		RuleContext.getCurrent().put(variableEngineKey, variableEngine);
	}
	
	public static BigDecimal getBigDecimalElement(Node startNode, String elementTag){
		
		BigDecimal retValue = null;
		
		try{
			// The value is "" when the element is missing; any exception from the lookup or the
			// conversion is logged and null is returned.
			String valueStr = getStringElement(startNode, elementTag);
			retValue = Convert.toBigDecimal(valueStr);
		}catch (Exception e){
			Log.exception(e);
		}
		return retValue;
	}
	
	public static String getStringElement(Node startNode, String elementTag){
		
		// treat as an empty string if node not found
		String retValue = "";
		
		try{
			if (!Util.isEmpty(elementTag)){
				// Searches for the element starting from startNode; a null result keeps the ""
				// default and logs an error.
				Node node = DarUtil.traverseDocument(startNode, elementTag);
				if (node != null){
					retValue = Util.trimToEmpty(DarUtil.getNodeText(node));
				}else{
					Log.error("Unable to location node for element: " + elementTag);
				}
				
			}else{
				Log.ruleError("Element tag is null or empty");
			}
		
		}catch (Exception e){
			Log.exception(e);
		}
		return retValue;
	}
	
	public static Integer getImportRecordCount(){
		return getIntegerVariable(importRecordCountVarName);
	}
	
	public static Integer getCurrentImportRecordIndex(){
		return getIntegerVariable(currentImportRecordIndexVarName);
	}

	public static void setCurrentImportRecordIndex(int newValue){
		setIntegerVariable(currentImportRecordIndexVarName, newValue);
	}
	
	/**
	 * Increase the "current import record index" integer variable by one
	 * @return the new value
	 */
	public static int incCurrentImportRecordIndex(){
		Integer currRecNum = getCurrentImportRecordIndex();
		if (currRecNum == null){
			// A never-set index counts as 0, so the first call stores and returns 1; with "4"
			// stored, it stores and returns 5.
			currRecNum = 0;
		}
		// The pre-increment runs before the store, so the stored value and the returned value are
		// the same.
		setIntegerVariable(currentImportRecordIndexVarName, ++currRecNum);
		return currRecNum;
	}
	/**
	 * 
	 * @param rootNode the root xml node for the incoming import document
	 * @param recordNodeName The XML tag name for a single import
	 * @throws Exception if rootNode or recordNodeName is null
	 */
	public static void initImportRecordCount(Node rootNode, String recordNodeName) throws Exception{
		
		Log.beginLibTrace();
		try{
			
			Util.check(rootNode, "Root node");
			Util.check(recordNodeName, "Record Node Name");
			
			// Counts only when no count is stored yet, so repeated calls in one run do not reset
			// the current index; an unreadable count also reads as null here.
			if (getImportRecordCount() == null){
				
				Log.debug("Counting import records in input file");
				int count = 0;
				NodeList children = rootNode.getChildNodes();
				// Only direct children of rootNode are counted, by exact node name; for example,
				// <rec/>, a whitespace text node (named "#text") and <rec/> give 2.
				for (int i=0; i<children.getLength(); i++){
					Node tmp = children.item(i);
					if (tmp.getNodeName().equals(recordNodeName)){
						count++;
					}
				}
				setIntegerVariable(importRecordCountVarName, count);
				// The index starts at 0, so the first incCurrentImportRecordIndex call yields 1.
				setIntegerVariable(currentImportRecordIndexVarName, 0);
				
				Log.debug("Number of import records in input file: " + count);
			}else{
				Log.debug("Import records already counted");
			}
		}finally{
			// The finally block keeps the trace begin and end paired even when one of the checks
			// throws.
			Log.endLibTrace();
		}
	}

}
