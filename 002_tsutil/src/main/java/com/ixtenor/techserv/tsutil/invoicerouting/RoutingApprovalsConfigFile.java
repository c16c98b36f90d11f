package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.techserv.tsutil.ConfigurationData;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Approval routing configuration parsed from a text file through a decrypting reader. The parsed
 * maps can also be written to and read back from a binary stream.
 */
public class RoutingApprovalsConfigFile extends ConfigurationData {
    private static final long serialVersionUID = -3587688211461333525L;

    /** Special additional criteria tokens. */
    public static final String allToken = "ALL";
    public static final String allOthersToken = "ALL OTHERS";

    /** Approval info keyed by approver login, possibly combined with additional criteria. */
    private Map<String, RoutingApproverInfo> approvalInfoMap;

    /**
     * Map with lookup key being a preapprover login name and the value being the list of other preapprovers
     * defined in his/her approval group.
     */
    private Map<String, Collection<String>> preapproverPeerGroups;

    /**
     * Map with lookup key being a preapprover login name and the value being the
     * list of approvers defined in the preapprover login's approval group.
     */
    private Map<String, Collection<String>> preapproverApprovers;

    /** The type of additional criteria that is used with approvalInfoKey. The same type applies for all records. */
    private AdditionalCriteriaType additionalCriteriaType;

    /** Reader for the text file. */
    private transient RoutingApprovalsConfigFileReader reader;

    /**
     * Constructor.
     * @param textFilePath Path to the text file (non-binary)
     */
    public RoutingApprovalsConfigFile(File textFilePath) {
        super(textFilePath);
    }

    /**
     * Retrieves Routing ApprovalInfo for the given Approver, based on the additional criteria value.
     * The rules are described below.<br>
     * - If additional criteria is used (non-null additionalCriteriaType), a value must be given.<br>
     *     1. ApprovalInfo is used if it has the same Additional Criteria and Approver Login.<br>
     *     2. If there is no info for the Additional Criteria and Approver Login, ApprovalInfo is
     *           used if it has "ALL OTHERS" Additional Criteria and Approver Login.<br>
     *     3. If there is no info for the Approver Login, even for "ALL OTHERS" Additional Criteria
     *           then ApprovalInfo is used if it has "ALL" Additional Criteria and Approver Login.<br>
     * - If there is no approver info based on the rules above, returns null.
     * @param approverLogin A login that's being used as an approver.
     * @param addlCriteria The additional criteria for which the user is being assigned to an approver sequence.
     * @return The matching approval info, or null.
     * @throws RuleError
     */
    public RoutingApproverInfo getApprovalInfo(String approverLogin, String addlCriteria) throws RuleError {
        RoutingApproverInfo retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(approverLogin, "Approver Login");
            // A null criteria type means no additional criteria are in use. Otherwise an empty
            // value is refused as a configuration error.
            if ((getAdditionalCriteriaType() != null) && (Util.isEmpty(addlCriteria))) {
                throw new RuleConfigurationError("Additional Criteria is used but no value was given.");
            }

            Log.debug("Retrieving approval info" +
                      " for approver: \"" + approverLogin +
                      "\", addlCriteria: \"" + addlCriteria + "\"");

            // The same variable holds each key tried in turn, so each debug message names the key
            // just looked up.
            String key = null;

            // Check whether the input matches exactly with the key.
            key = RoutingApproverInfo.getApproverKey(approverLogin, addlCriteria);
            // Lookup order is exact criteria, then "ALL OTHERS", then "ALL", and the first hit
            // wins. For approver a1 with criteria X, the keys are (a1, X), then (a1, ALL OTHERS),
            // then (a1, ALL).
            retValue = getApprovalInfoMap().get(key);

            if (retValue == null) {
                Log.debug("No ApprovalInfo found for key: " + key);

                // Check ALL OTHERS for Additional Criteria.
                key = RoutingApproverInfo.getApproverKey(approverLogin, allOthersToken);
                retValue = getApprovalInfoMap().get(key);
                if (retValue == null) {
                    Log.debug("No ApprovalInfo found for key: " + key);

                    // Check ALL for Additional Criteria.
                    key = RoutingApproverInfo.getApproverKey(approverLogin, allToken);
                    retValue = getApprovalInfoMap().get(key);
                    if (retValue == null) {
                        Log.debug("No ApprovalInfo found for key: " + key);
                    } else {
                        Log.debug("ApprovalInfo found for " + key + ": " + retValue);
                    }
                } else {
                    Log.debug("ApprovalInfo found for " + key + ": " + retValue);
                }
            } else {
                Log.debug("ApprovalInfo found for " + key + ": " + retValue);
            }
        } finally {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }

    /**
     * Adds the given ApprovalInfo object.
     * @param approvalInfo Text file record.
     */
    public void addApprovalInfo(RoutingApproverInfo approvalInfo) {
        // The key comes from the info itself. A later record with the same key replaces the
        // earlier one here, while the peer and approver maps below only ever gain entries.
        getApprovalInfoMap().put(getApproverKey(approvalInfo), approvalInfo);

        // Add the preapprovers' peer groups.
        addPreapproverPeerGroup(approvalInfo.getPreApproverLogins());

        // Add the preapprovers' approvers.
        addPreapproverApproverLogin(approvalInfo.getPreApproverLogins(), approvalInfo.getApproverLogin());
    }

    /**
     * @return the approvalInfoMap
     */
    public Map<String, RoutingApproverInfo> getApprovalInfoMap() {
        // Created on first use. LinkedHashMap keeps records in the order they were added, i.e.
        // file order.
        if (approvalInfoMap == null) {
            approvalInfoMap = new LinkedHashMap<String, RoutingApproverInfo>();
        }
        return approvalInfoMap;
    }

    /**
     * @return the additionalCriteriaType
     */
    public AdditionalCriteriaType getAdditionalCriteriaType() {
        return additionalCriteriaType;
    }

    /**
     * @param additionalCriteriaType the additionalCriteriaType to set
     */
    public void setAdditionalCriteriaType(AdditionalCriteriaType additionalCriteriaType) {
        this.additionalCriteriaType = additionalCriteriaType;
    }

    /**
     * Sets the private key to be used to decrypt as the PGP key.
     * @param pgpPrivateKeyFilePath Private key
     */
    public void setPgpPrivateKeyFile(File pgpPrivateKeyFilePath) {
        // Creates the reader if needed and passes the key file to it. The key file is used when
        // the text file is next decrypted.
        if (getReader() != null) {
            getReader().setPgpPrivateKeyFile(pgpPrivateKeyFilePath);
        }
    }

    /**
     * Sets the private key passphrase to be used to decrypt as the PGP key.
     * @param pgpPrivateKeyPassphrase Private key passphrase.
     */
    public void setPgpPrivateKeyPassphrase(String pgpPrivateKeyPassphrase) {
        // Creates the reader if needed and passes the passphrase to it. The passphrase is used
        // when the text file is next decrypted.
        if (getReader() != null) {
            getReader().setPgpPrivateKeyPassphrase(pgpPrivateKeyPassphrase);
        }
    }

    protected RoutingApprovalsConfigFileReader getReader() {
        // The reader is transient, so it is null after deserialization and is rebuilt here from
        // the factory on demand.
        if (reader == null) {
            reader = getFactory().createApprovalsConfigFileReader(this);
        }
        return reader;
    }

    /**
     * {@inheritDoc}
     * @see com.ixtenor.techserv.tsutil.ConfigurationData#deserialize()
     */
    @Override
    protected void deserialize() throws Exception {
        // After the base class restores the data, the stored criteria type must equal the one
        // currently configured. Otherwise the binary data is rejected.
        super.deserialize();

        // Check whether the additionalCriteriaType is the same
        if (!Util.areEqual(configMgr().additionalCriteriaType(), getAdditionalCriteriaType())) {
            throw new RuleError("Additional Criteria Type has changed since binary data was written.");
        }
    }

    @Override
    protected void writeObjectData(OutputStream outputStream) throws IOException {
        // The order of these four objects must match readObjectData exactly. Adding a field means
        // changing both methods.
        ObjectOutputStream oos = new ObjectOutputStream(outputStream);
        oos.writeObject(getApprovalInfoMap());
        oos.writeObject(getPreapproverPeerGroups());
        oos.writeObject(getPreapproverApproverLogins());
        oos.writeObject(getAdditionalCriteriaType());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void readObjectData(InputStream inputStream) throws ClassNotFoundException, IOException {
        // Reads in the same order as writeObjectData. The casts are unchecked, so a stream with
        // another layout surfaces as ClassCastException here or later on use.
        ObjectInputStream ois = new ObjectInputStream(inputStream);
        setApprovalInfoMap((Map<String, RoutingApproverInfo>)ois.readObject());
        setPreapproverPeerGroups((Map<String, Collection<String>>)ois.readObject());
        setPreapproverApproverLogins((Map<String, Collection<String>>)ois.readObject());
        setAdditionalCriteriaType((AdditionalCriteriaType)ois.readObject());
    }

    @Override
    protected void loadFromTextFile() throws Exception {
        // The reader calls back addApprovalInfo for each record it processes.
        getReader().processFile(getTextFilePath());
    }

    protected void setApprovalInfoMap(Map<String, RoutingApproverInfo> approvalInfoMap) {
        this.approvalInfoMap = approvalInfoMap;
    }

    /**
     * Constructs the lookup key used with the map of RoutingApprover objects.
     * @param approvalInfo Info for which to construct the key.
     * @return Lookup key.
     */
    protected String getApproverKey(RoutingApproverInfo approvalInfo) {
        String retValue = null;
        // A null info yields a null key.
        if (approvalInfo != null) {
            retValue = approvalInfo.getApproverKey();
        }

        return retValue;
    }

    /**
     * Retrieves the Map object that contains the preapprovers' peer groups, the lookup
     * key being a preapprover's user login name and the value being the list of
     * preapprovers defined in the preapprover user login name's approval group.
     * @return The peer group map.
     */
    protected Map<String, Collection<String>> getPreapproverPeerGroups() {
        if (preapproverPeerGroups == null) {
            // Case-insensitive keys, so "Bob" and "bob" share one entry.
            preapproverPeerGroups = new TreeMap<String, Collection<String>>(String.CASE_INSENSITIVE_ORDER);
        }
        return preapproverPeerGroups;
    }

    /**
     * Adds the given collection of preapprover user login names to the preapprover peer group map.
     * @param peerLoginNames Collection of preapprover user login names that are members of the same
     *          approval group.
     */
    protected void addPreapproverPeerGroup(Collection<String> peerLoginNames) {
        Map<String, Collection<String>> peerGroups = getPreapproverPeerGroups();
        // Every member of the group gets all other members as peers. For group {a, b, c}: a -> {b,
        // c}, b -> {a, c}, c -> {a, b}. Groups from several records merge into the same sets.
        for (String loginName : peerLoginNames) {
            Collection<String> peers = peerGroups.get(loginName);
            if (peers == null) {
                peers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                peerGroups.put(loginName, peers);
            }
            for (String peer : peerLoginNames) {
                // The comparison ignores case to match the map ordering, so "A" is never listed as
                // a peer of "a".
                if (!peer.equalsIgnoreCase(loginName)) {
                    peers.add(peer);
                }
            }
        }
    }

    /**
     * @param preapprover A preapprover user login name for which to find the approval group members.
     * @param peerToIgnore If non-empty, this login name is removed from the peers list before returning.
     * @return Collection of approval group members for the given preapprover login name. It will not
     *          include the given preapprover as a member.
     */
    public Collection<String> getPreapproverPeers(String preapprover, String peerToIgnore) {
        // Returns a fresh set, so callers can change it without touching the stored group.
        Collection<String> retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Collection<String> peers = getPreapproverPeerGroups().get(preapprover);
        if (peers != null) {
            retValue.addAll(peers);
        }
        if (!Util.isEmpty(peerToIgnore)) {
            // Removal follows the set's case-insensitive ordering, so "Bob" also removes "bob".
            retValue.remove(peerToIgnore);
        }
        return retValue;
    }

    protected void setPreapproverPeerGroups(Map<String, Collection<String>> preapproverPeerGroups) {
        this.preapproverPeerGroups = preapproverPeerGroups;
    }

    protected Map<String, Collection<String>> getPreapproverApproverLogins() {
        if (preapproverApprovers == null) {
            // Case-insensitive, like the peer-group map.
            preapproverApprovers = new TreeMap<String, Collection<String>>(String.CASE_INSENSITIVE_ORDER);
        }
        return preapproverApprovers;
    }

    /**
     * Adds the given approver login name to the list of approvers for each preapprover in the
     * given collection of preapprover login names.
     * @param preapproverLogins Collection of preapprover login names to be used as the keys.
     * @param approverLogin Approver login name to add to each preapprover's list.
     */
    protected void addPreapproverApproverLogin(Collection<String> preapproverLogins, String approverLogin) {
        // Each listed preapprover gains this approver. Repeats collapse because the set ignores
        // case.
        for (String preapproverLogin : preapproverLogins) {
            Collection<String> approvers = getPreapproverApproverLogins().get(preapproverLogin);
            if (approvers == null) {
                approvers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                getPreapproverApproverLogins().put(preapproverLogin, approvers);
            }
            approvers.add(approverLogin);
        }
    }

    public Collection<String> getPreapproverApproverLogins(String preapproverLogin) {
        // Returns the stored set itself, not a copy, or null for an unknown login.
        return getPreapproverApproverLogins().get(preapproverLogin);
    }

    protected void setPreapproverApproverLogins(Map<String, Collection<String>> preapproverApprovers) {
        this.preapproverApprovers = preapproverApprovers;
    }

    private static RoutingConfigurationMgr configMgr() {
        return (RoutingConfigurationMgr) Util.getConfigurationMgr();
    }

    private static RoutingObjectFactory getFactory() {
        return configMgr().getFactory();
    }
}
