package com.ixtenor.techserv.tsutil;

import com.bridgeway.api.scripting.ScriptParameter;
import com.ixtenor.util.scripting.ParameterCollection;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps parameter definitions in a map keyed by lower-cased name, in insertion order, and builds a
 * ParameterCollection from them on demand. The inherited collection methods overridden below act
 * on that built copy.
 */
public class BaseParameterDefinitions extends ParameterCollection {

   /**
    * Keys are lower-cased names; the stored parameters keep their original case.
    */
   private Map<String, ScriptParameter> parameterMap;
   private ParameterCollection parameters;
   private Set<String> optionalParameters;

   /**
    * Constructs a new rule parameter collection instance and invokes the
    * addRuleParameters() method to add rule parameters.
    */
   public BaseParameterDefinitions() {
      super();
      // Called from the constructor, so a subclass override runs before the subclass's own field
      // initializers and constructor body. It must not rely on subclass fields.
      addRuleParameters();
   }

   /**
    * Adds the specified parameter using the name/description string for the name
    * and description (same string) and the specified type.
    * 
    * @param name - the parameter name.
    * @param descName - the parameter description name.
    * @param type - the parameter type. 
    */
   @Override
   public void add(String name, String descName, String type) {
      // descName also serves as the description.
      addParameter(new ScriptParameter(name, descName, descName, type));
   }

   /**
    * Adds the specified parameter using the specified name, description name,
    * description and type values.
    * 
    * @param name - the parameter name.
    * @param descName - the parameter description name.
    * @param desc - the parameter description.
    * @param type - the parameter type. 
    */
   public void add(String name, String descName, String desc, String type) {
      addParameter(new ScriptParameter(name, descName, desc, type));
   }

   /**
    * Adds the specified parameter using the specified name, description name,
    * description, type and lookup values.
    * 
    * @param name - the parameter name.
    * @param descName - the parameter description name.
    * @param desc - the parameter description.
    * @param type - the parameter type. 
    * @param lkups - the parameter lookup values.
    */
   @Override
   public void add(String name, String descName, String desc, String type, String lkups) {
      addParameter(new ScriptParameter(name, descName, desc, type, lkups));
   }

   /**
    * Inserts the specified parameter using the specified name, description name,
    * description, type and lookup values <i>before</i> the parameter that matches
    * the existing parameter name (argument <i>existingParamName</i>). If the
    * matching parameter is not found the parameter is added to the end of the
    * current list of parameters (same as add()).
    *
    * @param existingParamName - the name of the existing parameter to search for
    * and on which the new parameter will be inserted before.
    * @param name - the parameter name.
    * @param descName - the parameter description name.
    * @param desc - the parameter description.
    * @param type - the parameter type. 
    * @param lkups - the parameter lookup values.
    */
   public void addBefore(String existingParamName, String name, String descName, String desc, String type, String lkups) {
      insertParameter(true, existingParamName, name, descName, desc, type, lkups);
   }

   /**
    * Inserts the specified parameter using the specified name, description name,
    * description and type values <i>before</i> the parameter that matches
    * the existing parameter name (argument <i>existingParamName</i>). If the
    * matching parameter is not found the parameter is added to the end of the
    * current list of parameters (same as add()).
    *
    * @param existingParamName - the name of the existing parameter to search for
    * and on which the new parameter will be inserted before.
    * @param name - the parameter name.
    * @param descName - the parameter description name.
    * @param desc - the parameter description.
    * @param type - the parameter type. 
    */
   public void addBefore(String existingParamName, String name, String descName, String desc, String type) {
      addBefore(existingParamName, name, descName, desc, type, null);
   }

   /**
    * Inserts the specified parameter using the specified name, description name,
    * description, type and lookup values <i>after</i> the parameter that matches
    * the existing parameter name (argument <i>existingParamName</i>). If the
    * matching parameter is not found, the parameter is added to the end of the
    * current list of parameters (same as add()).
    *
    * @param existingParamName - the name of the existing parameter to search for
    * and on which the new parameter will be inserted after.
    * @param name - the parameter name.
    * @param descName - the parameter description name.
    * @param desc - the parameter description.
    * @param type - the parameter type. 
    * @param lkups - the parameter lookup values.
    */
   public void addAfter(String existingParamName, String name, String descName, String desc, String type, String lkups) {
      insertParameter(false, existingParamName, name, descName, desc, type, lkups);
   }

   /**
    * Inserts the specified parameter using the specified name, description name,
    * description and type values <i>after</i> the parameter that matches
    * the existing parameter name (argument <i>existingParamName</i>). If the
    * matching parameter is not found the parameter is added to the end of the
    * current list of parameters (same as add()).
    *
    * @param existingParamName - the name of the existing parameter to search for
    * and on which the new parameter will be inserted after.
    * @param name - the parameter name.
    * @param descName - the parameter description name.
    * @param desc - the parameter description.
    * @param type - the parameter type. 
    */
   public void addAfter(String existingParamName, String name, String descName, String desc, String type) {
      addAfter(existingParamName, name, descName, desc, type, null);
   }

   /**
    * Removes the specified parameter. The search is case-insensitive and the
    * parameter name (key) must match. If the parameter does not exist, it is
    * ignored.
    *
    * @param name - the name of the parameter to remove.
    */
   public void removeParameter(String name) {
      if (!Util.isEmpty(name)) {
         // Removal by lower-cased key makes the name match case-insensitive. Dropping the built
         // collection makes the next access rebuild without this parameter.
         getParameterMap().remove(name.toLowerCase());
         resetParameters();
      }
   }

   /**
    * Given a parameter name that identifies a registered (configured) parameter,
    * returns the parameter representation; otherwise, returns null if the parameter
    * is not found. The search is case-insensitive and the parameter name (key) must
    * match exactly.
    *
    * @param name - the name of the parameter to find.
    * @return the parameter instance that matches the name if found; otherwise, returns
    *         <i>null</i>. 
    */
   public ScriptParameter getParameter(String name) {
      // A null name throws NullPointerException.
      return getParameterMap().get(name.toLowerCase());
   }

   /**
    * The default implementation is a no-op (do nothing). Sub-classes can override
    * this method to add parameters specific to a rule. If overridden then the method
    * must invoke the call to the parent implementation before adding any new rule
    * parameters to ensure that all inherited parameters are added first.
    */
   protected void addRuleParameters() {
      // Default: do-nothing. Sub-classes should override this method if needed.
   }

   /**
    * Adds a parameter to the parameter map. A null parameter is ignored. The
    * parameter map is used to track "raw" parameter definitions as
    * ScriptParameter objects. A separate collection ({@link #setParameters})
    * holds the built parameter definitions as a ParameterCollection and is
    * reset whenever the parameter map changes.
    *
    * @param p - the parameter object to add.
    */
   protected void addParameter(ScriptParameter p) {
      if (p != null) {
         Map<String, ScriptParameter> map = getParameterMap();
         // A name equal in any case replaces the earlier definition. LinkedHashMap keeps the
         // original position, so redefining a parameter does not move it.
         map.put(p.getName().toLowerCase(), p);
         // Invalidates the cached collection so getParameters rebuilds it.
         resetParameters();
      }
   }

   /**
    * Returns the parameter map that is used to store parameter definition objects.
    *
    * @return the parameter map object.
    */
   protected Map<String, ScriptParameter> getParameterMap() {
      if (parameterMap == null)
         parameterMap = new LinkedHashMap<String, ScriptParameter>();
      return parameterMap;
   }

   /**
    * Sets the parameter map that is used to store parameter definition objects.
    *
    * @param parameterMap - the parameter map instance to set.
    */
   protected void setParameterMap(Map<String, ScriptParameter> parameterMap) {
      this.parameterMap = parameterMap;
   }

   /**
    * Returns the built parameter definitions. If the parameters ({@link #setParameters})
    * are not yet built from the parameter definitions, the method creates them
    * from the parameter map, adds the standard parameters and returns them.
    *
    * @return a ParameterCollection object that holds the parameter definitions.
    */
   public ParameterCollection getParameters() {
      if (parameters == null) {
         parameters = new ParameterCollection();
         // Built in map order, with standard parameters appended afterwards, so they always follow
         // the rule's own parameters.
         for (ScriptParameter param : getParameterMap().values()) {
            parameters.add(param.getName(), param.getDescName(), param.getDesc(), param.getType(), param.getLookups());
         }
         ParameterMgr.addStandardParameters(parameters);
      }
      return parameters;
   }

   /**
    * Sets the parameter definitions.
    * 
    * @param parameters - the parameter definitions.
    */
   protected void setParameters(ParameterCollection parameters) {
      this.parameters = parameters;
   }
   
   /**
    * Sets the parameter definitions to null in order to signal that the
    * definitions must be rebuilt since they are out-of-sync with the parameter
    * map.
    */
   protected void resetParameters() {
      setParameters(null);
   }

   /**
    * Inserts the specified parameter using the specified name, description name,
    * description, type and lookup values <i>before</i> or <i>after</i> the parameter 
    * that matches the existing parameter name (argument <i>existingParamName</i>). 
    * If the matching parameter is not found, the parameter is added to the 
    * end of the current list of parameters (same as add()).
    * 
    * @param insertBefore - if true, insert before; otherwise, insert after.
    * @param existingParamName - the name of the existing parameter to search for
    * and on which the new parameter will be inserted before or after.
    * @param name - the parameter name.
    * @param descName - the parameter description name.
    * @param desc - the parameter description.
    * @param type - the parameter type. 
    * @param lkups - the parameter lookup values.
    */
   protected void insertParameter(boolean insertBefore, String existingParamName, String name, String descName, String desc, String type, String lkups) {
      // Null lookups become an empty string here, while the five-argument add passes lookups on as
      // given.
      if (lkups == null)
         lkups = "";
      // A fresh map is built because LinkedHashMap cannot insert at a position. For example, a,b,c
      // with addBefore("B", x) gives a,x,b,c, and addAfter("B", x) gives a,b,x,c.
      Map<String, ScriptParameter> tmp = new java.util.LinkedHashMap<String, ScriptParameter>();
      boolean found = false;
      ScriptParameter newParam = new ScriptParameter(name, descName, desc, type, lkups);
      String newParamKey = name.toLowerCase();
      for (ScriptParameter param : getParameterMap().values()) {
         String paramKey = param.getName().toLowerCase();
         // existingParamName is compared ignoring case. A null name matches nothing, so the new
         // parameter is appended.
         if (insertBefore && paramKey.equalsIgnoreCase(existingParamName)) {
            found = true;
            tmp.put(newParamKey, newParam);
         }
         tmp.put(paramKey, param);
         if (!insertBefore && paramKey.equalsIgnoreCase(existingParamName)) {
            found = true;
            tmp.put(newParamKey, newParam);
         }
      }
      // If not found, just add to the end (default to 'add()').
      if (!found)
         tmp.put(newParamKey, newParam);
      // The rebuilt map replaces the old instance, so a map obtained earlier from getParameterMap
      // no longer reflects changes.
      setParameterMap(tmp);
      resetParameters();
   }

   public Set<String> getOptionalParameters() {
      // Names are stored as given and compared case-sensitively, unlike parameter-map keys.
      if (optionalParameters == null)
         optionalParameters = new java.util.HashSet<String>();
      return optionalParameters;
   }

   protected void setOptionalParameters(Set<String> optionalParameters) {
      this.optionalParameters = optionalParameters;
   }

   /**
    * Registers the list of parameters as being optional (default behavior is
    * that all parameters are required).
    *  
    * @param paramNames a list of optional parameter names.
    */
   protected void registerOptionalParameters(String[] paramNames) {
      if (!Util.isEmpty(paramNames)) {
         for (String paramName : paramNames) {
            getOptionalParameters().add(paramName);
         }
      }
   }

   /**
    * Registers the list of parameters as being optional (default behavior is
    * that all parameters are required).
    *  
    * @param paramNames a list of optional parameter names.
    */
   protected void registerOptionalParameters(Collection<String> paramNames) {
      // A null collection throws NullPointerException.
      registerOptionalParameters(paramNames.toArray(new String[] {}));
   }

   /**
    * Registers the specified parameter as being optional (default behavior is
    * that all parameters are required).
    *  
    * @param paramName an optional parameter name.
    */
   protected void registerOptionalParameter(String paramName) {
      registerOptionalParameters(new String[] {paramName});
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      for (ScriptParameter param : getParameterMap().values()) {
         // Lists only the defined parameters, not the standard ones added when building.
         sb.append(toString(param) + "\n");
      }
      return sb.toString();
   }

   private String toString(ScriptParameter p) {
      StringBuilder sb = new StringBuilder();
      sb.append("Name: " + p.getName() + ", DescName: " + p.getDescName() + ", Desc: " + p.getDesc() + ", Type: " + p.getType() + ", Lookups: " + p.getLookups());
      return sb.toString();
   }

   // Delegates to the built parameter collection.
   @Override
   public void freeList() {
      // Frees the built collection and drops it. The parameter map is untouched, so the next
      // access rebuilds from it.
      getParameters().freeList();
      resetParameters();
   }

   @Override
   public void addToParmsToEnvironment() {
      getParameters().addToParmsToEnvironment();
   }

   @Override
   public int getSize() {
      // Counts the built collection, which includes the standard parameters.
      return getParameters().getSize();
   }

   @Override
   public ScriptParameter getParam(int idx) {
      // Indexes follow map order, followed by the standard parameters.
      return getParameters().getParam(idx);
   }

   @Override
   public ScriptParameter getParam(String name) {
      return getParameters().getParam(name);
   }
}
