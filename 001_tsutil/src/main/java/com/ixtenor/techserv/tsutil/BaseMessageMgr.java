package com.ixtenor.techserv.tsutil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Base class to manage messages that are defined in properties files and may contain variables that are substituted at 
 * rule runtime. It wraps a BaseTokenReplacer that holds the runtime variables being substituted into messages read through
 * the configuration manager.
 * 
 * It is constructed with a reference to the BaseConfigurationMgr used by the rule, with which each message name is
 * registered as a required property.
 */
public class BaseMessageMgr<E extends Enum<E>> {
	
	/**
	 * BaseConfigurationMgr that was instantiated by the rule and passed to the BaseMessageMgr when created.
	 * This is used to reference messages read from properties files.
	 */
	protected BaseConfigurationMgr configMgr;
	
	/**
	 * Set of message names managed by this message manager.
	 */
	protected Set<String> messageNames;

	/**
	 * Instance of BaseTokenReplacer that is used to substitute active variable names and values into messages.
	 */
	protected BaseTokenReplacer<SubstitutionToken> tokenReplacer;
	
	/**
	 * Instantiate the BaseMessageMgr class to manage groups of messages with variable-substitution.
	 * @param configMgr BaseConfigurationMgr that was instantiated by the rule and will be used to lookup the message text.
	 * @param enumClass Enum class containing standard set of enum values to be read from properties files.
	 */
	public BaseMessageMgr(BaseConfigurationMgr configMgr, Class<E> enumClass) {
		// configMgr must be assigned before addMessageNames, which registers the names with it.
		this.configMgr = configMgr;
		addMessageNames(enumClass);
	}
	
	/**
	 * Instantiate the BaseMessageMgr class to manage groups of messages with variable-substitution.
	 * @param configMgr BaseConfigurationMgr that was instantiated by the rule and will be used to lookup the message text.
	 * @param messageNames List of messages to be read from properties files.
	 */
	public BaseMessageMgr(BaseConfigurationMgr configMgr, Collection<String> messageNames) {
		this.configMgr = configMgr;
		// Null or empty collections register nothing.
		if (!Util.isEmpty(messageNames)) {
			addMessageNames(messageNames);
		}
	}
	
	/**
	 * Instantiate the BaseMessageMgr class to manage groups of messages with variable-substitution.
	 * @param configMgr BaseConfigurationMgr that was instantiated by the rule and will be used to lookup the message text.
	 * @param messageNames List of messages to be read from properties files.
	 */
	@SuppressWarnings("unchecked")
	public BaseMessageMgr(BaseConfigurationMgr configMgr, String[] messageNames) {
		// A null array throws NullPointerException from Arrays.asList.
		this(configMgr, (Collection<String>)Arrays.asList(messageNames));
	}
	
	/**
	 * Instantiate the BaseMessageMgr class to manage groups of messages with variable-substitution.
	 * @param configMgr BaseConfigurationMgr that was instantiated by the rule and will be used to lookup the message text.
	 * @param messageNamePattern Regular Expression pattern to retrieve properties from properties file
	 */
	public BaseMessageMgr(BaseConfigurationMgr configMgr, Pattern messageNamePattern) {
		// configMgr is dereferenced here, so null fails at once. The message names are the keys of
		// the properties that match the pattern.
		this(configMgr, configMgr.getPropertiesByPattern(messageNamePattern).keySet());
	}
	
	/**
	 * Returns the message property named by the message type, with tokens replaced using the internal token replacer.
	 * 
	 * @param msgType	Type of message to be fetched
	 * @return	Message with token substitution made
	 * @throws RuleConfigurationError if the property cannot be read from the associated configuration manager.
	 */
	public String message(E msgType) throws RuleConfigurationError {
		return message(msgType.name(), getTokenReplacer());
	}
	
	/**
	 * Returns the message property with the given name, with tokens replaced using the internal token replacer.
	 * 
	 * @param msgName	Name of message to be fetched
	 * @return	Message with token substitution made
	 * @throws RuleConfigurationError if the property cannot be read from the associated configuration manager.
	 */
	public String message(String msgName) throws RuleConfigurationError {
		return message(msgName, getTokenReplacer());
	}
	
	
	/**
	 * Returns the message property named by the message type, with tokens replaced using the given token replacer.
	 * 
	 * @param msgType	Type of message to be fetched
	 * @param tr	Token replacer used for token substitution when reading the property
	 * @return	Message with token substitution made
	 * @throws RuleConfigurationError if the property cannot be read from the associated configuration manager.
	 */
	public String message(E msgType, BaseTokenReplacer<SubstitutionToken> tr) throws RuleConfigurationError {
		return message(msgType.name(), tr);
	}
	
	/**
	 * Returns the message property with the given name, with tokens replaced using the given token replacer and
	 * then the internal token replacer.
	 * 
	 * @param msgName	Name of message to be fetched
	 * @param tr	Token replacer used for token substitution when reading the property
	 * @return	Message with token substitution made
	 * @throws RuleConfigurationError if the property cannot be read from the associated configuration manager.
	 */
	public String message(String msgName, BaseTokenReplacer<SubstitutionToken> tr) throws RuleConfigurationError {
		// Two passes: tr is applied while reading the property, then the internal replacer runs.
		// With the one-argument overloads the internal replacer is used for both passes.
		String retValue = configMgr.getTokenizedStringProperty(msgName, tr);
		retValue = getTokenReplacer().replaceTokens(retValue);
		return retValue;		
	}
	
	/**
	 * Adds a token replacer to this message manager's associated token replacer, so that 
	 * if a parameter is needed by a message, it can be automatically substituted by the
	 * specified token replacer.
	 * 
	 * @param helper	A token replacer to register with the internal token replacer associated with the message manager
	 */
	public void addHelper(BaseTokenReplacer helper) {
		getTokenReplacer().registerHelper(helper);
	}
	
	/**
	 * Removes a token replacer from this object's associated token replacer.
	 * 
	 * @param helper	A token replacer to unregister with the internal token replacer associated with the message manager
	 */
	public void removeHelper(BaseTokenReplacer helper) {
		if (helper != null) {
			getTokenReplacer().unregisterHelper(helper);
		}		
	}

	public Set<String> getMessageNames() {
		if (messageNames == null) {
			// Case-insensitive and sorted, so names such as "Error" and "ERROR" count as one
			// entry.
			messageNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		}
		return messageNames;
	}

	public void addMessageNames(Class<E> enumClass) {
		if (enumClass != null) {
			List<String> messages = Arrays.asList(EnumUtil.getEnumValueNames(enumClass));
			addMessageNames(messages);
		}		
	}

	protected void addMessageNames(Collection<String> messageNameList) {
		if (!Util.isEmpty(messageNameList)) {
			getMessageNames().addAll(messageNameList);
			// Every added name becomes a required property of the configuration manager.
			configMgr.registerRequiredProperties(messageNameList);
		}
	}
	
	/**
	 * Created lazily. After setTokenReplacer(null), a fresh replacer without the earlier helpers
	 * is created here.
	 */
	protected BaseTokenReplacer<SubstitutionToken> getTokenReplacer() {
		if (tokenReplacer == null) {
			tokenReplacer = new BaseTokenReplacer<SubstitutionToken>();
		}
		return tokenReplacer;
	}
	
	/**
	 * Set the BaseTokenReplacer that will be used to substitute active variable names and values into messages.
	 * 
	 * @param tokenReplacer the BaseTokenReplacer that will be set
	 */
	public void setTokenReplacer(BaseTokenReplacer<SubstitutionToken> tokenReplacer) {
		this.tokenReplacer=tokenReplacer;
	}
}
