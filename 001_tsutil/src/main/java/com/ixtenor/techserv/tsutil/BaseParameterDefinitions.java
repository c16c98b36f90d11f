package com.ixtenor.techserv.tsutil;

import com.bridgeway.api.scripting.ScriptParameter;
import com.ixtenor.util.scripting.ParameterCollection;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base class that manages parameters to be displayed in the user interface
 * of scripts in Forte. Methods to add and remove parameters from associated
 * ParameterCollection.
 */
public class BaseParameterDefinitions extends ParameterCollection {

	/**
	 * Map key by lower-case parameter name
	 */
	private Map<String, ScriptParameter> parameterMap;
	/**
	 * Cached view rebuilt from parameterMap. Any change to parameterMap must call resetParameters
	 * or the cache goes stale.
	 */
	private ParameterCollection parameters;
	
	/**
	 * Names are stored as given, case-sensitively, unlike the lower-cased keys of parameterMap.
	 */
	protected Set<String> optionalParameters;

	public BaseParameterDefinitions() {
		// Called from the constructor, before subclass field initializers run. Fields a subclass
		// assigns in addRuleParameters can be overwritten by its own initializers. parameterMap is
		// created lazily so it is ready at this point.
		addRuleParameters();
	}
	
	//##########################################################
	// Override methods of ParameterCollection methods that are only present for building the contents of parameterMap
	//##########################################################
	
	@Override
	public void add(String name, String descName, String type) {
		// The display name doubles as the description.
		addParameter(new ScriptParameter(name, descName, descName, type));
	}
	
	public void add(String name, String descName, String desc, String type) {
		addParameter(new ScriptParameter(name, descName, desc, type));
	}

	@Override
	public void add(String name, String descName, String desc, String type,
			String lkups) {
		addParameter(new ScriptParameter(name, descName, desc, type, lkups));
	}	
	
	//##########################################################
	// Methods to manage parameter definitions for the rule or workflow
	//##########################################################
	
	/**
	 * Add a parameter directly before an existing parameter in the collection
	 * @param existingParamName
	 * @param name
	 * @param descName
	 * @param desc
	 * @param type
	 * @param lkups
	 */
	public void addBefore(String existingParamName, String name, String descName, String desc, String type, String lkups) {
		insertParameter(true, existingParamName, name, descName, desc, type, lkups);
	}
	
	/**
	 * Add a parameter directly before an existing parameter in the collection
	 * @param existingParamName
	 * @param name
	 * @param descName
	 * @param desc
	 * @param type
	 */
	public void addBefore(String existingParamName, String name, String descName, String desc, String type) {
		addBefore(existingParamName, name, descName, desc, type, null);
	}

	/**
	 * Add a parameter directly after an existing parameter in the collection
	 * @param existingParamName
	 * @param name
	 * @param descName
	 * @param desc
	 * @param type
	 * @param lkups
	 */
	public void addAfter(String existingParamName, String name, String descName, String desc, String type, String lkups) {
		insertParameter(false, existingParamName, name, descName, desc, type, lkups);
	}
	
	/**
	 * Add a parameter directly after an existing parameter in the collection
	 * @param existingParamName
	 * @param name
	 * @param descName
	 * @param desc
	 * @param type
	 */
	public void addAfter(String existingParamName, String name, String descName, String desc, String type) {
		addAfter(existingParamName, name, descName, desc, type, null);
	}
	
	/**
	 * Remove a parameter from this collection
	 * @param name Name of ScriptParameter to be removed from collection
	 */
	public void removeParameter(String name) {
		// Lookup is case-insensitive. A null or empty name is ignored.
		if (!Util.isEmpty(name)) {
			getParameterMap().remove(name.toLowerCase());
			resetParameters();
		}
	}
	
	/**
	 * Find a parameter from this collection
	 * @param name Name of ScriptParameter that exists in the collection
	 */
	public ScriptParameter getParameter(String name) {
		// Case-insensitive. A null name throws NullPointerException. Standard parameters are not
		// in this map.
		return getParameterMap().get(name.toLowerCase());
	}
	
	/**
	 * Sub-classes should override this method to add their custom
	 * sets of ScriptParameter objects that will be displayed as input options in the Forte GUI.
	 * 
	 * Method is called from the BaseParameterDefinitions() base constructor.
	 */
	protected void addRuleParameters() { }
	
	/**
	 * Adds parameter to managed parameter collection based on unique name
	 * @param parameter
	 */
	protected void addParameter(ScriptParameter parameter) {
		if (parameter != null) {
			// Keys are lower-cased, so "FilePath" then "filepath" leaves one entry at the first
			// position holding the second parameter.
			getParameterMap().put(parameter.getName().toLowerCase(), parameter);
			resetParameters();
		}
		
	}
	
	protected Map<String, ScriptParameter> getParameterMap() {
		if (parameterMap == null) {
			parameterMap = new LinkedHashMap<String, ScriptParameter>();
		}
		return parameterMap;
	}
	
	/**
	 * Lazy-instantiation of ParameterCollection that surfaces the elements of this parameter collection.
	 * This builds up the parameter collection based on the elements of the parameterMap.
	 * 
	 * @return The managed collection of ScriptParameters.
	 */
	public ParameterCollection getParameters() {
		if (parameters == null) {
			parameters = new ParameterCollection();
			for (ScriptParameter param : getParameterMap().values()) {
				parameters.add(param.getName(), param.getDescName(), param.getDesc(), param.getType(), param.getLookups());
			}
			// Standard parameters are appended after the rule's own on each rebuild. They appear
			// in getSize and getParam but not in getParameter or toString.
			ParameterMgr.addStandardParameters(parameters);
		}
		return parameters;
	}
	
	/**
	 * Resets the ParameterCollection that is managed by the framework.
	 * This causes the collection to lazy-initialize if getParameters() is
	 * called again.
	 */
	protected void resetParameters() {
		this.parameters = null;
	}
	
	/**
	 * Inserts a parameter directly before or after an existing parameter in the collection;
	 * if the existing parameter is not found, the new parameter is added at the end.
	 * @param insertBefore	Insert before the existing parameter if true; after the existing parameter if false
	 * @param existingParamName
	 * @param name
	 * @param descName
	 * @param desc
	 * @param type
	 * @param lkups
	 */
	protected void insertParameter(boolean insertBefore, String existingParamName, String name, String descName, String desc, String type, String lkups) {
		// A null lookup list is stored as an empty string.
		if (lkups == null) lkups = "";
		
		// LinkedHashMap has no positional insert, so the order is rebuilt into a new map that then
		// replaces the old one.
		Map<String,ScriptParameter> tmp = new LinkedHashMap<String,ScriptParameter>();
		boolean found = false;
		ScriptParameter newParam = new ScriptParameter(name, descName, desc, type, lkups);
		String newParamKey = name.toLowerCase();
		for (ScriptParameter param : getParameterMap().values()) {
			String paramKey = param.getName().toLowerCase();
			// The anchor name is compared case-insensitively. A null anchor never matches, so the
			// parameter goes at the end.
			if (insertBefore && paramKey.equalsIgnoreCase(existingParamName)) {
				found = true;
				tmp.put(newParamKey, newParam);
			}
			// If the new name already exists, only one entry survives. Its position and object
			// depend on whether the old entry comes before or after the anchor.
			tmp.put(paramKey, param);
			if (!insertBefore && paramKey.equalsIgnoreCase(existingParamName)) {
				found = true;
				tmp.put(newParamKey, newParam);
			}
		}
		if (!found) {
			tmp.put(newParamKey, newParam);
		}
		parameterMap = tmp;
		resetParameters();
	}
	
	public Set<String> optionalParameters() {
		if (optionalParameters == null) {
			optionalParameters = new HashSet<String>();
		}
		return optionalParameters;
	}

	protected void registerOptionalParameters(String[] paramNames) {
		if (!Util.isEmpty(paramNames)) {
			for (String paramName : paramNames) {
				optionalParameters().add(paramName);
			}
		}
	}
	
	protected void registerOptionalParameter(String paramName) {
		registerOptionalParameters(new String[] { paramName });
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Lists only the rule's own parameters, in map order.
		for (ScriptParameter param : getParameterMap().values()) {
			sb.append(toString(param) + "\n");
		}
		return sb.toString();
	}
	
	private String toString(ScriptParameter p) {
		StringBuilder sb = new StringBuilder();
		sb.append("Name: " + p.getName() + ", DescName: " + p.getDescName() + ", Desc: " + p.getDesc() + ", Type: " + p.getType() + ", Lookups: " + p.getLookups());
		return sb.toString();
	}

	@Override
	public void freeList() {
		// The definitions in parameterMap survive. The next access rebuilds the collection from
		// them.
		getParameters().freeList();
		resetParameters();
	}

	@Override
	public void addToParmsToEnvironment() {
		getParameters().addToParmsToEnvironment();
	}
	
	//##########################################################
	// override methods that surface the contents of the Parameter Collection
	//##########################################################

	@Override
	public int getSize() {
		// These read the built collection, so indexes include the standard parameters after the
		// rule's own.
		return getParameters().getSize();
	}
	
	@Override
	public ScriptParameter getParam(int idx) {
		return getParameters().getParam(idx);
	}

	@Override
	public ScriptParameter getParam(String name) {
		return getParameters().getParam(name);
	}


}
