/*
 * Turns the invoice-routing settings into typed values: recipient and sender parameters, matter
 * types to route, timeout statuses, approval orders, e-mail templates and the PGP key. The
 * settings come from the inherited property and parameter managers. The matter-type and
 * timeout-status sets, the approvals config file, the database manager and the object factory are
 * each built on first use and then cached on the instance. validate records each approver type's
 * approval order in a shared map, so a second type using the same number is reported as a
 * configuration error. isMatterTypeToRoute and getAddlCriteria use these cached settings to decide
 * per matter, and the create methods hand object construction to the factory.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.scripting.ParameterCollection;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RoutingConfigurationMgr extends BaseConfigurationMgr {
    //region Fields
    public static final String allMatterTypesToken = "ALL";
    /**
     * A setting whose value is exactly this token stands for "nothing configured". The set-valued
     * properties compare it case-sensitively, while the additional criteria type and the PGP key
     * path compare it ignoring case.
     */
    private static final String noneToken = "NONE";

    /**
     * The tag and description pairs are registered in getParameters and read back by tag in
     * toAddresses and fromAddress.
     */
    private static final String toAddressesParamTag = "toAddresses";
    private static final String toAddressesParamDesc = "To Address(es)";
    private static final String fromAddressParamTag = "fromAddress";
    private static final String fromAddressParamDesc = "From Address";

    /**
     * Each constant is the key looked up through propMgr, and its annotation marks whether the
     * setting must be present.
     */
    @Required
    public static final String timeoutDaysProperty = "TimeoutDays";
    @Required
    public static final String approvalRoutingFilePathProperty = "ApprovalRoutingConfig";
    @Required
    public static final String usePreapproverProperty = "UsePreapprover";
    @Required
    public static final String preapproverApprovalOrderProperty = "PreapproverApprovalOrder";
    @Optional
    public static final String matterPlayerApprovalOrderProperty = "MatterPlayerApprovalOrder";
    @Optional
    public static final String multipleAssociatedUsersEmailTemplateProperty = "MultipleAssociatedUsersEmailTemplate";
    @Required
    public static final String noApproverEmailTemplateProperty = "NoApproverEmailTemplate";
    @Optional
    public static final String noAssociatedUserEmailTemplateProperty = "NoAssociatedUserEmailTemplate";
    @Required
    public static final String noRoutingEmailTemplateProperty = "NoRoutingEmailTemplate";
    @Required
    public static final String postFullApprovedInvoicesProperty = "PostFullyApprovedInvoices";
    @Required
    public static final String matterTypesToRouteProperty = "MatterTypesToRoute";
    @Optional
    public static final String additionalCriteriaTypeProperty = "AdditionalCriteriaType";
    @Optional
    public static final String invoiceStatusesToTimeoutProperty = "InvoiceStatusesToTimeout";
    @Optional
    public static final String pgpPrivateKeyFilePathProperty = "PgpPrivateKeyFile";
    @Optional
    public static final String pgpPrivateKeyPassphraseProperty = "PgpPrivateKeyPassphrase";
    @Optional
    public static final String debugDontSerializeApprovalConfigFileProperty = "Debug.DontSerializeApprovalConfigFile";

    /**
     * Set only after a fully successful getApprovalsConfigFile call; any failure puts it back to
     * null so the next call rebuilds it.
     */
    private RoutingApprovalsConfigFile approvalsConfigFile;
    /**
     * Stays null until matterTypesToRoute first runs; after that it holds either the configured
     * set or an empty set when the value was NONE.
     */
    private Set<String> matterTypesToRoute;
    private Set<String> invoiceStatusesToTimeout;
    /**
     * Maps an approval order number to the approver type that claimed it during validate. A
     * repeated number raises an error instead of replacing the earlier entry.
     */
    private Map<Integer, String> approvalOrderMap = new HashMap<>();

    private RoutingDbMgr dbMgr;
    /**
     * Because this field is protected, a subclass can assign its own factory before first use;
     * getFactory only creates a default one while it is null.
     */
    protected RoutingObjectFactory factory;
    //endregion

    public RoutingConfigurationMgr() throws RuleError {

    }

    @Override
    public void validate() throws Exception {
        // Runs the base class checks before the approval-order uniqueness checks.
        super.validate();

        // Matter Player is recorded first, so a clash names it as the earlier type. For example,
        // both orders set to 2 gives the map {2: "Matter Player"}, and the preapprover's 2 then
        // triggers the error. When the property is unset, the value is null and null is stored as
        // a key.
        validateApprovalOrder("Matter Player", matterPlayerApprovalOrder());

        // The preapprover's order only counts toward uniqueness when preapprovers are turned on.
        if (usePreapprover()) {
            validateApprovalOrder("Preapprover", preapproverApprovalOrder());
        }
    }

    //region Properties
    public static ParameterCollection getParameters() {
        // Starts from an empty collection with the two e-mail parameters, then lets
        // addStandardParameters append the shared ones.
        ParameterCollection params = new ParameterCollection();

        Util.addStringParameter(params, toAddressesParamTag, toAddressesParamDesc);
        Util.addStringParameter(params, fromAddressParamTag, fromAddressParamDesc);

        return addStandardParameters(params);
    }

    @PostActivationValidationMethod
    public Set toAddresses() throws RuleConfigurationError {
        return paramMgr.getEmailListParameter(toAddressesParamTag);
    }

    @PostActivationValidationMethod
    public String fromAddress() throws RuleConfigurationError {
        return paramMgr.getEmailParameter(fromAddressParamTag);
    }

    public Set<String> matterTypesToRoute() throws RuleConfigurationError {
        if (matterTypesToRoute == null) {
            matterTypesToRoute = propMgr.getStringSetProperty(matterTypesToRouteProperty);

            // Only a one-element set holding NONE collapses to empty. For example, {"NONE",
            // "Litigation"} stays a two-element list.
            if (matterTypesToRoute.size() == 1 && matterTypesToRoute.iterator().next().equals(noneToken)) {
                matterTypesToRoute = new HashSet<>();
            }
        }

        return matterTypesToRoute;
    }

    public Set<String> invoiceStatusesToTimeout() throws RuleConfigurationError {
        if (invoiceStatusesToTimeout == null) {
            invoiceStatusesToTimeout = propMgr.getStringSetProperty(invoiceStatusesToTimeoutProperty);

            // Same NONE collapse as for matter types. An empty result makes
            // noInvoiceApprovalTimeouts return true.
            if (invoiceStatusesToTimeout.size() == 1 && invoiceStatusesToTimeout.iterator().next().equals(noneToken)) {
                invoiceStatusesToTimeout = new HashSet<>();
            }
        }

        return invoiceStatusesToTimeout;
    }

    @PostActivationValidationMethod
    public Integer timeoutDays() throws RuleConfigurationError {
        return propMgr.getIntegerProperty(timeoutDaysProperty, 1, null);
    }

    @PostActivationValidationMethod
    public File approvalRoutingFilePath() throws RuleConfigurationError {
        return propMgr.getFileProperty(approvalRoutingFilePathProperty, 5);
    }

    @PostActivationValidationMethod
    public AdditionalCriteriaType additionalCriteriaType() throws RuleConfigurationError {
        AdditionalCriteriaType retValue = null;

        // Returns null when the property is absent or is NONE in any letter case; otherwise the
        // value is parsed as an AdditionalCriteriaType.
        if (propMgr.propertyHasValue(additionalCriteriaTypeProperty)) {
            String value = propMgr.getStringProperty(additionalCriteriaTypeProperty);

            if (!value.equalsIgnoreCase(noneToken)) {
                retValue = propMgr.getEnumProperty(additionalCriteriaTypeProperty, AdditionalCriteriaType.class, false);
            }
        }

        return retValue;
    }

    public Boolean usePreapprover() throws RuleConfigurationError {
        return propMgr.getBooleanProperty(usePreapproverProperty);
    }

    @PostActivationValidationMethod
    public Integer preapproverApprovalOrder() throws RuleConfigurationError {
        Integer retValue = null;

        // Returns null when no value is set. validate then registers that null as an approval
        // order.
        if (propMgr.propertyHasValue(preapproverApprovalOrderProperty)) {
            retValue = propMgr.getIntegerProperty(preapproverApprovalOrderProperty, 1, null);
        }

        return retValue;
    }

    @PostActivationValidationMethod
    public Integer matterPlayerApprovalOrder() throws RuleConfigurationError {
        Integer retValue = null;

        if (propMgr.propertyHasValue(matterPlayerApprovalOrderProperty)) {
            retValue = propMgr.getIntegerProperty(matterPlayerApprovalOrderProperty, 1, null);
        }

        return retValue;
    }

    @PostActivationValidationMethod
    public File multipleAssociatedUsersEmailTemplate() throws RuleConfigurationError {
        return propMgr.getFileProperty(multipleAssociatedUsersEmailTemplateProperty, 5);
    }

    @PostActivationValidationMethod
    public File noApproverEmailTemplate() throws RuleConfigurationError {
        return propMgr.getFileProperty(noApproverEmailTemplateProperty, 5);
    }

    @PostActivationValidationMethod
    public File noAssociatedUserEmailTemplate() throws RuleConfigurationError {
        return propMgr.getFileProperty(noAssociatedUserEmailTemplateProperty, 5);
    }

    @PostActivationValidationMethod
    public File noRoutingEmailTemplate() throws RuleConfigurationError {
        return propMgr.getFileProperty(noRoutingEmailTemplateProperty, 5);
    }

    public Boolean postFullyApprovedInvoices() throws RuleConfigurationError {
        return propMgr.getBooleanProperty(postFullApprovedInvoicesProperty);
    }

    @PostActivationValidationMethod
    public File pgpPrivateKeyFilePath() throws RuleConfigurationError {
        File retValue = null;

        // A null result, from an absent value or NONE, makes useEncryption return false and is
        // passed through as the config file's key.
        if (propMgr.propertyHasValue(pgpPrivateKeyFilePathProperty)) {
            String value = propMgr.getStringProperty(pgpPrivateKeyFilePathProperty);

            if (!value.equalsIgnoreCase(noneToken)) {
                retValue = propMgr.getFileProperty(pgpPrivateKeyFilePathProperty, 5);
            }
        }

        return retValue;
    }

    public String pgpPrivateKeyPassphrase() throws RuleConfigurationError {
        return propMgr.getStringProperty(pgpPrivateKeyPassphraseProperty);
    }

    public Boolean debugDontSerializeApprovalConfigFile() throws RuleConfigurationError {
        return propMgr.getBooleanProperty(debugDontSerializeApprovalConfigFileProperty);
    }
    //endregion

    public boolean routeAllMatterTypes() throws RuleConfigurationError {
        Set<String> types = matterTypesToRoute();
        if (types.size() == 1 && Util.containsIgnoreCase(types, allMatterTypesToken)) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean routeNoMatterTypes() throws RuleConfigurationError {
        Set<String> types = matterTypesToRoute();
        // True only when the configured set is empty, which is normally the case after NONE has
        // been collapsed.
        if (types.size() == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean noInvoiceApprovalTimeouts() throws RuleConfigurationError {
        Set<String> statuses = invoiceStatusesToTimeout();
        if (statuses.size() == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Checks run in this order: route everything, route nothing, then case-insensitive membership.
     * Only a type that misses the list is logged, because the NONE case returns false silently.
     */
    public boolean isMatterTypeToRoute(String matterType) throws RuleError {
        boolean retValue = false;

        // Rejects a missing matter type before any set lookups.
        Util.check(matterType, "Matter Type");

        if (routeAllMatterTypes()) {
            retValue = true;
        }
        else if (routeNoMatterTypes()) {
            retValue = false;
        }
        else if (Util.containsIgnoreCase(matterTypesToRoute(), matterType)) {
            retValue = true;
        }
        else {
            Log.debug("Rule not configured to route invoices for matter type \"" + matterType + "\"");
        }

        return retValue;
    }

    /**
     * With no criteria type configured, retValue stays null and trimToEmpty turns it into the
     * returned value. With a type configured, the matching matter field is read.
     */
    public String getAddlCriteria(Matter m) throws RuleError {
        String retValue = null;
        Util.check(m, "Matter");

        AdditionalCriteriaType type = additionalCriteriaType();

        if (type != null) {
            if (type == AdditionalCriteriaType.MatterType) {
                retValue = m.getMatter_cd();
            }
            else if (type == AdditionalCriteriaType.LegalSection) {
                retValue = m.getLegalSection_cd();
            }
            else if (type == AdditionalCriteriaType.LogicalGroup) {
                // For the LogicalGroup type, the matter's logical group object is dereferenced
                // before its description is read.
                retValue = m.getLogicalGroup().getDescription();
            }

            // A configured type whose matter field is empty is a configuration error that names
            // the matter id, rather than a blank criteria value.
            if (Util.isEmpty(retValue)) {
                String msg = "Matter (id: " + m.getMatterNumber_id()
                        + ") has no value for required additional criteria type: " + type;
                throw new RuleConfigurationError(msg);
            }
        }

        // Trimmed, so surrounding spaces in matter data do not change the returned value.
        return Util.trimToEmpty(retValue);
    }

    @PostActivationValidationMethod
    public RoutingApprovalsConfigFile getApprovalsConfigFile() throws RuleConfigurationError {
        if (approvalsConfigFile == null) {
            try {
                // All settings are applied to the new instance before loadFile, so loading runs
                // with the criteria type, serialization flag and PGP key already set.
                File configFile = approvalRoutingFilePath();

                approvalsConfigFile = createApprovalsConfigFile(configFile);

                approvalsConfigFile.setAdditionalCriteriaType(additionalCriteriaType());
                approvalsConfigFile.setUseSerialization(useSerializedApprovalConfigFile());
                approvalsConfigFile.setPgpPrivateKeyFile(pgpPrivateKeyFilePath());
                approvalsConfigFile.setPgpPrivateKeyPassphrase(pgpPrivateKeyPassphrase());

                approvalsConfigFile.loadFile();
            }
            catch (RuleConfigurationError e) {
                approvalsConfigFile = null;
                throw e;
            }
            catch (Exception e) {
                // Any other failure, including from the factory or loadFile, is wrapped so callers
                // only ever see RoutingConfigurationError.
                approvalsConfigFile = null;
                throw new RuleConfigurationError(e);
            }
        }

        return approvalsConfigFile;
    }

    public boolean useEncryption() throws RuleConfigurationError {
        // Encryption depends only on whether a key path other than NONE is configured; the
        // passphrase is not checked here.
        if (pgpPrivateKeyFilePath() != null) {
            return true;
        }
        else {
            return false;
        }
    }

    // The following methods delegate object creation to the routing object factory.
    public RoutingApproverInfo createApprovalInfo() throws Exception {
        return getFactory().createApprovalInfo();
    }

    public RoutingApprovalsMgr createApprovalsMgr() {
        return getFactory().createApprovalsMgr();
    }

    public RoutingApprovalsConfigFile createApprovalsConfigFile(File textFilePath) throws Exception {
        return getFactory().createApprovalsConfigFile(textFilePath);
    }

    public RoutingInvoiceApprovalRouter createInvoiceRouter() throws Exception {
        return getFactory().createInvoiceRouter();
    }

    public RoutingInvoiceApprovalRouter createInvoiceRouter(InvoiceApproval ia) throws Exception {
        return getFactory().createInvoiceRouter(ia);
    }

    public RoutingInvoiceApprovalRouter createInvoiceRouter(MatterInvoice mi) throws Exception {
        return getFactory().createInvoiceRouter(mi);
    }

    public RoutingErrorNotification createErrorNotification(File emailTemplate, Integer invoiceId, Integer matterId) throws Exception {
        return getFactory().createErrorNotification(emailTemplate, invoiceId, matterId);
    }

    /**
     * The factory is created on the first request and shared by every create method and by
     * getDbMgr.
     */
    public RoutingObjectFactory getFactory() {
        if (factory == null) {
            factory = new RoutingObjectFactory();
        }

        return factory;
    }

    protected void validateApprovalOrder(String approverType, Integer order) {
        // The map keeps the first approver type seen for each order number, so the message always
        // names the type that claimed the number earlier.
        if (approvalOrderMap.containsKey(order)) {
            String msg = "The approval order for " + approverType + " approvers (" + order
                    + ") is the same as the approval order for " + approvalOrderMap.get(order)
                    + " approvers. Approval orders for each approver type must be unique."
                    + " Please correct the Invoice Routing configuration.";
            // The error is collected through Util rather than thrown, so validation carries on
            // with the remaining checks.
            Util.addRuleConfigurationError(msg);
        }
        else {
            approvalOrderMap.put(order, approverType);
        }
    }

    protected boolean useSerializedApprovalConfigFile() throws RuleConfigurationError {
        // Returns true if we are NOT setting debug property to true.
        return !debugDontSerializeApprovalConfigFile();
    }

    public RoutingDbMgr getDbMgr() {
        // Created once through the factory and then reused for the lifetime of this configuration
        // manager.
        if (dbMgr == null) {
            dbMgr = getFactory().createDbMgr();
        }

        return dbMgr;
    }
}
