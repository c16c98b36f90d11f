/*
 * Reads invoice-routing settings through the inherited property and parameter managers and turns
 * them into typed values: matter-type and status sets, timeout days, email template files,
 * approval orders and an optional PGP key. A lone "NONE" entry turns a set into an empty set,
 * "NONE" or an absent value makes the criteria type and key path null, and "ALL" as the only
 * matter type means every type is routed. validate runs the inherited checks, then records each
 * approver type's order in a shared map so that duplicate orders are reported. The approvals
 * config file, object factory and DB manager are built on first request and kept in fields, and
 * the config file gets its criteria type, serialization flag and PGP settings before loadFile
 * runs.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.util.scripting.ParameterCollection;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RoutingConfigurationMgr extends BaseConfigurationMgr
{
    /**
     * Matched without regard to case by routeAllMatterTypes, and only when it is the sole
     * configured matter type.
     */
    public static final String allMatterTypesToken = "ALL";
    
    /**
     * The set readers compare this with equals, so a lone "none" in lower case stays as a
     * one-entry set, while the criteria-type and PGP key readers ignore case.
     */
    private static final String noneToken = "NONE";
    
    /**
     * Parameter names are read through paramMgr(), while the property-name constants below are
     * read through propMgr().
     */
    private static final String toAddressesparamName = "toAddresses";
    private static final String toAddressesParamDesc = "To Address(es)";
    private static final String fromAddressparamName = "fromAddress";
    private static final String fromAddressParamDesc = "From Address";
    
    @Required public static final String timeoutDaysProperty = "TimeoutDays";
    
    @Required public static final String approvalRoutingFilePathProperty =
            "ApprovalRoutingConfig";
    
    @Required public static final String usePreapproverProperty = "UsePreapprover";
    
    @Required public static final String preapproverApprovalOrderProperty =
        "PreapproverApprovalOrder";
    
    @Optional public static final String matterPlayerApprovalOrderProperty =
        "MatterPlayerApprovalOrder";
    
    @Optional public static final String multipleAssociatedUsersEmailTemplateProperty =
        "MultipleAssociatedUsersEmailTemplate";
    
    @Required public static final String noApproverEmailTemplateProperty =
        "NoApproverEmailTemplate";
    
    @Optional public static final String noAssociatedUserEmailTemplateProperty =
        "NoAssociatedUserEmailTemplate";
    
    @Required public static final String noRoutingEmailTemplateProperty =
        "NoRoutingEmailTemplate";
    
    @Required public static final String finalApproverOverdueEmailTemplateProperty =
        "FinalApproverOverdueEmailTemplate";
    
    @Required public static final String postFullApprovedInvoicesProperty =
        "PostFullyApprovedInvoices";
    
    @Required public static final String matterTypesToRouteProperty = "MatterTypesToRoute";
    
    @Optional public static final String additionalCriteriaTypeProperty =
        "AdditionalCriteriaType";
    
    @Optional public static final String invoiceStatusesToTimeoutProperty =
        "InvoiceStatusesToTimeout";
    
    @Optional public static final String pgpPrivateKeyFilePathProperty =
            "PgpPrivateKeyFile";
    
    @Optional public static final String pgpPrivateKeyPassphraseProperty =
            "PgpPrivateKeyPassphrase";
    
    @Optional public static final String debugDontSerializeApprovalConfigFileProperty =
            "Debug.DontSerializeApprovalConfigFile";
    
    /**
     * Null until getApprovalsConfigFile finishes loading, and set back to null when loading fails,
     * so the next call tries again.
     */
    private RoutingApprovalsConfigFile approvalsConfigFile;
    
    /**
     * Filled on the first call to matterTypesToRoute and not reread afterwards, so every routing
     * check on this instance sees the same set.
     */
    private Set<String> matterTypesToRoute;
    
    private Set<String> invoiceStatusesToTimeout;
    
    /**
     * Maps each claimed approval order to the approver type that claimed it first; a null order is
     * a valid key, so two unset orders also clash.
     */
    private Map<Integer, String> approvalOrderMap = new HashMap<Integer, String>();
    
    private RoutingDbMgr dbMgr;
    
    /**
     * Protected so a subclass can supply its own factory; getFactory builds the default one only
     * while this is null.
     */
    protected RoutingObjectFactory factory;
    
    /**
     * Nothing is read here; every setting is read when its accessor is first called.
     */
    public RoutingConfigurationMgr() throws RuleError
    {
        
    }
    
    @Override
    public void validate() throws Exception {

        super.validate();
        
        // Matter Player is recorded first, so on a clash the Preapprover order is the one reported
        // as a duplicate. Example: both orders set to 2 gives a message naming Preapprover against
        // Matter Player.
        validateApprovalOrder("Matter Player", matterPlayerApprovalOrder());
        
        // The preapprover order only joins the uniqueness check when preapproving is switched on,
        // so an unused preapprover order cannot clash.
        if (usePreapprover())
            validateApprovalOrder("Preapprover", preapproverApprovalOrder());
        
        // Clashes found above are configuration errors too, so they are thrown here as well.
        checkRuleConfigurationErrors();
    }
    
    /**
     * Declares the two email parameters with their display descriptions and then adds the standard
     * parameters shared by the base manager.
     */
    public static ParameterCollection getParameters()
    {
        ParameterCollection params = new ParameterCollection();
        
        Util.addStringParameter(
            params, toAddressesparamName, toAddressesParamDesc);
        
        Util.addStringParameter(
            params, fromAddressparamName, fromAddressParamDesc);
        
        return addStandardParameters(params);
    }
    
    @PostActivationValidationMethod
    public Set toAddresses() throws RuleConfigurationError
    {
        return paramMgr().getEmailListParameter(toAddressesparamName);
    }
    
    @PostActivationValidationMethod
    public String fromAddress() throws RuleConfigurationError
    {
        return paramMgr().getEmailParameter(fromAddressparamName);
    }
    
    public Set<String> matterTypesToRoute() throws RuleConfigurationError
    {
        if (matterTypesToRoute == null)
        {
            matterTypesToRoute =
                propMgr().getStringSetProperty(matterTypesToRouteProperty);
            
            // Only a single-entry set holding exactly "NONE" is emptied. Example: "NONE" gives an
            // empty set, which routeNoMatterTypes reports as true, but "NONE" together with
            // "Litigation" keeps both entries.
            if (matterTypesToRoute.size() == 1 &&
                matterTypesToRoute.iterator().next().equals(noneToken))
            {
                matterTypesToRoute = new HashSet<String>();
            }
        }
        
        return matterTypesToRoute;
    }
    
    public Set<String> invoiceStatusesToTimeout() throws RuleConfigurationError
    {
        if (invoiceStatusesToTimeout == null)
        {
            invoiceStatusesToTimeout =
                propMgr().getStringSetProperty(invoiceStatusesToTimeoutProperty);
            
            // Same "NONE" rule as the matter types; an empty result makes
            // noInvoiceApprovalTimeouts return true.
            if (invoiceStatusesToTimeout.size() == 1 &&
                invoiceStatusesToTimeout.iterator().next().equals(noneToken))
            {
                invoiceStatusesToTimeout = new HashSet<String>();
            }
        }
        
        return invoiceStatusesToTimeout;
    }
    
    @PostActivationValidationMethod
    public Integer timeoutDays() throws RuleConfigurationError
    {
        return propMgr().getIntegerProperty(
            timeoutDaysProperty, 1, null);
    }
    
    @PostActivationValidationMethod
    public File approvalRoutingFilePath() throws RuleConfigurationError
    {
        return propMgr().getFileProperty(approvalRoutingFilePathProperty, 5);
    }
    
    @PostActivationValidationMethod
    public AdditionalCriteriaType additionalCriteriaType() throws RuleConfigurationError
    {
        // Null means no additional criteria is in use, and getAddlCriteria then skips the matter
        // lookup.
        AdditionalCriteriaType retValue = null;
        
        if (propMgr().propertyHasValue(additionalCriteriaTypeProperty))
        {
            String value = propMgr().getStringProperty(additionalCriteriaTypeProperty);
            
            // Compared without regard to case, so "none" also leaves the result null instead of
            // failing the enum lookup.
            if (!value.equalsIgnoreCase(noneToken))
            {
                retValue = propMgr().getEnumProperty(
                    additionalCriteriaTypeProperty, AdditionalCriteriaType.class, false);
            }
        }
        
        return retValue;
    }
    
    public Boolean usePreapprover() throws RuleConfigurationError
    {
        // Boolean.TRUE.equals turns a null property value into false.
        return Boolean.TRUE.equals(propMgr().getBooleanProperty(usePreapproverProperty));
    }
    
    @PostActivationValidationMethod
    public Integer preapproverApprovalOrder() throws RuleConfigurationError
    {
        Integer retValue = null;
        
        if (propMgr().propertyHasValue(preapproverApprovalOrderProperty))
        {
            retValue = propMgr().getIntegerProperty(preapproverApprovalOrderProperty, 1, null);
        }
        
        return retValue;
    }
    
    @PostActivationValidationMethod
    public Integer matterPlayerApprovalOrder() throws RuleConfigurationError
    {
        Integer retValue = null;
        
        // Null when the property is absent or blank, so validate then records a null order for
        // Matter Player.
        if (propMgr().propertyHasValue(matterPlayerApprovalOrderProperty))
        {
            retValue = propMgr().getIntegerProperty(matterPlayerApprovalOrderProperty, 1, null);
        }
        
        return retValue;
    }
    
    @PostActivationValidationMethod
    public File multipleAssociatedUsersEmailTemplate() throws RuleConfigurationError
    {
        return propMgr().getFileProperty(multipleAssociatedUsersEmailTemplateProperty, 5);
    }
    
    @PostActivationValidationMethod
    public File noApproverEmailTemplate() throws RuleConfigurationError
    {
        return propMgr().getFileProperty(noApproverEmailTemplateProperty, 5);
    }
    
    @PostActivationValidationMethod
    public File noAssociatedUserEmailTemplate() throws RuleConfigurationError
    {
        return propMgr().getFileProperty(noAssociatedUserEmailTemplateProperty, 5);
    }
    
    @PostActivationValidationMethod
    public File noRoutingEmailTemplate() throws RuleConfigurationError
    {
        return propMgr().getFileProperty(noRoutingEmailTemplateProperty, 5);
    }
    
    @PostActivationValidationMethod
    public File finalApproverOverdueEmailTemplate() throws RuleConfigurationError
    {
        return propMgr().getFileProperty(finalApproverOverdueEmailTemplateProperty, 5);
    }
    
    public Boolean postFullyApprovedInvoices() throws RuleConfigurationError
    {
        // A missing or null value counts as false, as for the other flags.
        return Boolean.TRUE.equals(propMgr().getBooleanProperty(postFullApprovedInvoicesProperty));
    }
    
    @PostActivationValidationMethod
    public File pgpPrivateKeyFilePath() throws RuleConfigurationError
    {
        File retValue = null;
        
        // An absent path or a "NONE" value in any case gives null, and useEncryption reads null as
        // no encryption.
        if (propMgr().propertyHasValue(pgpPrivateKeyFilePathProperty))
        {
            String value = propMgr().getStringProperty(pgpPrivateKeyFilePathProperty);
            
            if (!value.equalsIgnoreCase(noneToken))
            {
                retValue = propMgr().getFileProperty(pgpPrivateKeyFilePathProperty, 5);
            }
        }
        
        return retValue;
    }
    
    public String pgpPrivateKeyPassphrase() throws RuleConfigurationError
    {
        // Read whether or not a key file is configured; the config file receives it alongside the
        // key path.
        return propMgr().getStringProperty(pgpPrivateKeyPassphraseProperty);
    }
    
    public Boolean debugDontSerializeApprovalConfigFile() throws RuleConfigurationError
    {
        // When true, useSerializedApprovalConfigFile returns false and the loaded config file is
        // told not to use serialization.
        return Boolean.TRUE.equals(propMgr().getBooleanProperty(debugDontSerializeApprovalConfigFileProperty));
    }
    
    public boolean routeAllMatterTypes() throws RuleConfigurationError
    {
        Set<String> types = matterTypesToRoute();
        
        // all matter types are routed
        if (types.size() == 1 && Util.containsIgnoreCase(types, allMatterTypesToken))
            return true;
        // a subset of the matter types are configured for routing
        else
            return false;
    }
    
    public boolean routeNoMatterTypes() throws RuleConfigurationError
    {
        Set<String> types = matterTypesToRoute();
        
        // Empty only when the property held a lone "NONE", because matterTypesToRoute empties the
        // set just in that case.
        if (types.size() == 0)
            return true;
        else
            return false;
    }
    
    public boolean noInvoiceApprovalTimeouts() throws RuleConfigurationError
    {
        Set<String> statuses = invoiceStatusesToTimeout();
        
        if (statuses.size() == 0)
            return true;
        else
            return false;
    }
    
    public boolean isMatterTypeToRoute(String matterType)
            throws RuleError
    {
        boolean retValue = false;
        
        Util.check(matterType, "Matter Type");
        
        // "ALL" is checked before the empty case, and any other type is looked up without regard
        // to case. Example: with {"Litigation"} configured, "litigation" returns true.
        if (routeAllMatterTypes())
            retValue = true;
        else if (routeNoMatterTypes())
            retValue = false;
        else
        {
            if (Util.containsIgnoreCase(matterTypesToRoute(), matterType))
                retValue = true;
            else
            {
                // A type outside the configured set is logged at debug level and returns false; no
                // error is raised.
                Log.debug("Rule not configured to route invoices for matter type \"" +
                    matterType + "\"");
            }
        }
        
        return retValue;
    }
    
    /**
     * 
     * @param m matter.
     * @return additional criteria value for matter, can be empty, null is never returned.
     * @throws RuleError
     */
    public String getAddlCriteria(Matter m) throws RuleError
    {
        // When no criteria type is configured, retValue stays null and is passed to trimToEmpty,
        // which the method's contract says yields an empty value.
        String retValue = null;
        
        Util.check(m, "Matter");
        
        AdditionalCriteriaType type = additionalCriteriaType();
        
        if (type != null)
        {
            // Each criteria type reads a different matter field; a type other than these three
            // leaves retValue null, which then fails the emptiness check below.
            if (type == AdditionalCriteriaType.MatterType)
                retValue = m.getMatter_cd();
            else if (type == AdditionalCriteriaType.LegalSection)
                retValue = m.getLegalSection_cd();
            else if (type == AdditionalCriteriaType.LogicalGroup)
                retValue = m.getLogicalGroup().getDescription();
            
            // A matter with no value for the configured criteria is a configuration error carrying
            // the matter id, so routing never proceeds with a blank criteria value.
            if (Util.isEmpty(retValue))
            {
                String msg = "Matter (id: " + m.getMatterNumber_id() +
                    ") has no value for required additional criteria type: " +
                    type;
                
                throw new RuleConfigurationError(msg);
            }
        }
        
        return Util.trimToEmpty(retValue);
    }
    
    @PostActivationValidationMethod
    public RoutingApprovalsConfigFile getApprovalsConfigFile()
            throws RuleConfigurationError
    {
        // Built once and cached; later calls return the same loaded object.
        if (approvalsConfigFile == null)
        {
            try
            {
                File configFile = approvalRoutingFilePath();
                
                // Built through the factory so a subclass-supplied factory decides the concrete
                // type.
                approvalsConfigFile = createApprovalsConfigFile(configFile);
            
                // All settings are applied before loadFile, so the load runs with the criteria
                // type, serialization choice and key details already set.
                approvalsConfigFile.setAdditionalCriteriaType(additionalCriteriaType());
            
                approvalsConfigFile.setUseSerialization(useSerializedApprovalConfigFile());
                
                approvalsConfigFile.setPgpPrivateKeyFile(pgpPrivateKeyFilePath());
                approvalsConfigFile.setPgpPrivateKeyPassphrase(pgpPrivateKeyPassphrase());
                
                approvalsConfigFile.loadFile();
            }
            catch (RuleConfigurationError e)
            {
                // Clearing the field keeps a half-configured object from being returned by a later
                // call; the same error is rethrown unchanged.
                approvalsConfigFile = null;
                throw e;
            }
            catch (Exception e)
            {
                approvalsConfigFile = null;
                // Any other failure, such as an I/O or decryption error during loading, is wrapped
                // so callers only handle RuleConfigurationError.
                throw new RuleConfigurationError(e);
            }
        }
        
        return approvalsConfigFile;
    }
    
    public boolean useEncryption() throws RuleConfigurationError
    {
        // Encryption is on exactly when a key file path is configured and is not "NONE".
        if (pgpPrivateKeyFilePath() != null)
            return true;
        else
            return false;
    }
    
    public RoutingApproverInfo createApprovalInfo() throws Exception
    {
        // Each create method delegates to getFactory, so all routing objects come from the same
        // factory instance.
        return getFactory().createApprovalInfo();
    }
    
    public RoutingApprovalsMgr createApprovalsMgr()
    {
        return getFactory().createApprovalsMgr();
    }
    
    public RoutingApprovalsConfigFile createApprovalsConfigFile(File textFilePath)
            throws Exception
    {
        return getFactory().createApprovalsConfigFile(textFilePath);
    }
    
    public RoutingInvoiceApprovalRouter createInvoiceRouter() throws Exception
    {
        return getFactory().createInvoiceRouter();
    }
    
    public RoutingInvoiceApprovalRouter createInvoiceRouter(InvoiceApproval ia)
            throws Exception
    {
        return getFactory().createInvoiceRouter(ia);
    }
    
    public RoutingInvoiceApprovalRouter createInvoiceRouter(MatterInvoice mi)
            throws Exception
    {
        return getFactory().createInvoiceRouter(mi);
    }
    
    public RoutingErrorNotification createErrorNotification(
            File emailTemplate,
            Integer invoiceId,
            Integer matterId,
            Integer approvalId) throws Exception
    {
        return getFactory().createErrorNotification(
            emailTemplate, invoiceId, matterId, approvalId);
    }
    
    public RoutingObjectFactory getFactory()
    {
        // Created on first use, unless a subclass has already set the protected field.
        if (factory == null)
            factory = new RoutingObjectFactory();
        
        return factory;
    }
    
    protected void validateApprovalOrder(String approverType, Integer order)
    {
        // A clash is recorded through Util and not thrown, and the map keeps the first type's
        // claim, so validate can carry on and report every clash together.
        if (approvalOrderMap.containsKey(order))
        {
            String msg = "The approval order for " + approverType + " approvers (" + order +
                ") is the same as the approval order for " +
                approvalOrderMap.get(order) + " approvers. Approval orders for each " +
                "approver type must be unique. Please correct the Invoice Routing configuration.";
            
            Util.addRuleConfigurationError(msg);
        }
        else
            approvalOrderMap.put(order, approverType);
    }
    
    protected boolean useSerializedApprovalConfigFile() throws RuleConfigurationError
    {
        // Serialization is on by default and is turned off only when the debug property is true.
        return !debugDontSerializeApprovalConfigFile();
    }
    
    public RoutingDbMgr getDbMgr()
    {
        // Created once through the factory and reused for every later call on this instance.
        if (dbMgr == null)
            dbMgr = getFactory().createDbMgr();
        
        return dbMgr;
    }
}
