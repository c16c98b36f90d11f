package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.text.SubstitutionToken;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Manages user interface messages.
 */
public class BaseMessageMgr <E extends Enum<E>> {
   protected BaseConfigurationMgr configMgr;
   protected Set<String> messageNames;
   protected BaseTokenReplacer<SubstitutionToken> tokenReplacer;

   /**
    * configMgr is stored first because addMessageNames registers the names with it. A null enum
    * class adds nothing.
    */
   public BaseMessageMgr(BaseConfigurationMgr configMgr, Class<E> enumClass) {
      this.configMgr = configMgr;
      addMessageNames(enumClass);
   }

   public BaseMessageMgr(BaseConfigurationMgr configMgr, Collection<String> messageNames) {
      this.configMgr = configMgr;
      if (!Util.isEmpty(messageNames))
         addMessageNames(messageNames);
   }

   public BaseMessageMgr(BaseConfigurationMgr configMgr, String[] messageNames) {
      // Arrays.asList throws NullPointerException for a null array; the list is a fixed-size view
      // over it.
      this(configMgr, Arrays.asList(messageNames));
   }

   /**
    * Given a configuration manager and a properties pattern that identifies
    * message properties, obtains a list of properties that match the pattern.
    * If properties are found, they are set as the message names (keys).
    * 
    * @param configMgr - the configuration manager instance.
    * @param messageNamePattern - the pattern that identifies message properties
    * to be used by the message manager.
    */
   public BaseMessageMgr(BaseConfigurationMgr configMgr, Pattern messageNamePattern) {
      // configMgr must not be null, since it is queried before the delegated constructor runs.
      // Only the keys of the matching properties become message names.
      this(configMgr, configMgr.getPropertiesByPattern(messageNamePattern).keySet());
   }

   /**
    * Given a message type (key), creates and returns the corresponding message
    * using the message manager's token replacer. The property lookup is
    * performed by the configuration manager (BaseConfigurationMgr).
    * 
    * @param msgType - the key to the message to render. It is the enumerated
    * name (value) of the associated property key name.
    * @return the message rendered with token replacement performed.
    * @throws RuleConfigurationError
    */
   public String message(E msgType) 
      throws RuleConfigurationError {
      return message(msgType.name(), getTokenReplacer());
   }

   /**
    * Given the name of the property whose value is requested (as exact String),
    * retrieves and returns the corresponding message using the message manager's
    * token replacer. The property lookup is performed by the configuration
    * manager (BaseConfigurationMgr).
    * 
    * @param msgName - the property key name of the message to render.
    * @return the message rendered with token replacement performed.
    * @throws RuleConfigurationError
    */
   public String message(String msgName) 
      throws RuleConfigurationError {
      return message(msgName, getTokenReplacer());
   }

   /**
    * Given a message type (key) and a tokenizer to use for message replacement,
    * creates and returns the corresponding message. The property lookup is
    * performed by the configuration manager (BaseConfigurationMgr).
    * 
    * @param msgType - the key to the message to render. It is the enumerated
    * name (value) of the associated property key name.
    * @param tr - the tokenizer to use for replacing tokens within the message.
    * @return the message rendered with token replacement performed.
    * @throws RuleConfigurationError
    */
   public String message(E msgType, BaseTokenReplacer<SubstitutionToken> tr) 
      throws RuleConfigurationError {
      return message(msgType.name(), tr);
   }

   /**
    * Given the name of the property whose value is requested (as exact String),
    * retrieves the property value using the specified tokenizer and then applies
    * the message manager's token replacer to it. The property lookup is
    * performed by the configuration manager (BaseConfigurationMgr).
    * 
    * @param msgName - the property key name of the message to render.
    * @param tr - the tokenizer to use for replacing tokens within the message.
    * @return the message rendered with token replacement performed.
    * @throws RuleConfigurationError
    */
   public String message(String msgName, BaseTokenReplacer<SubstitutionToken> tr) 
      throws RuleConfigurationError {
      // Two passes: the caller's replacer is applied during lookup, then this manager's replacer
      // always runs over the result. Passing the manager's own replacer therefore replaces tokens
      // twice. The lookup does not check getMessageNames.
      String retValue = configMgr.getTokenizedStringProperty(msgName, tr);
      retValue = getTokenReplacer().replaceTokens(retValue);
      return retValue;
   }

   public void addHelper(BaseTokenReplacer helper) {
      getTokenReplacer().registerHelper(helper);
   }

   public void removeHelper(BaseTokenReplacer helper) {
      // A null helper is ignored.
      if (helper != null)
         getTokenReplacer().unregisterHelper(helper);
   }

   public Set<String> getMessageNames() {
      if (messageNames == null)
         messageNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      return messageNames;
   }

   /**
    * Given an enumeration class, adds message names for use by the
    * message manager.
    *  
    * @param enumClass - the class whose enumerators names represent message names.
    */
   public void addMessageNames(Class<E> enumClass) {
      if (enumClass != null) {
         List<String> values = Arrays.asList(EnumUtil.getEnumValueNames(enumClass));
         addMessageNames(values);
      }
   }

   /**
    * Adds list of message names for use by the message manager. It also causes
    * the message properties to be added to the configuration manager, effectively
    * registering them as required.
    * 
    * @param messageNameList - the list of name to add.
    */
   protected void addMessageNames(Collection<String> messageNameList) {
      if (!Util.isEmpty(messageNameList)) {
         getMessageNames().addAll(messageNameList);
         // The whole list is registered as required, including names already in the set.
         configMgr.registerRequiredProperties(messageNameList);
      }
   }

   protected BaseTokenReplacer<SubstitutionToken> getTokenReplacer() {
      if (tokenReplacer == null)
         tokenReplacer = new BaseTokenReplacer<SubstitutionToken>();
      return tokenReplacer;
   }

   public void setTokenReplacer(BaseTokenReplacer<SubstitutionToken> tokenReplacer) {
      this.tokenReplacer = tokenReplacer;
   }
}
