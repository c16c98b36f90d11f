package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.techserv.tsutil.ConfigurationData;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;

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
 * This class represents the data in an approvals configuration file and the
 * reader that reads the text file when the information needs to be refreshed.
 * 
 */
public class RoutingApprovalsConfigFile extends ConfigurationData {

    private static final long serialVersionUID = -3587688211461333525L;

    /**
     * When this string appears as the additional criteria value, the
     * specified action will be applied for any additional criteria that
     * is not explicitly referenced elsewhere in the config file or by the
     * invoice.
     */
    public static final String allOthersToken = "ALL OTHERS";

    /**
     * Additional criteria value that is looked up when neither the given
     * additional criteria nor allOthersToken has an entry for the approver.
     */
    public static final String allToken = "ALL";

    private Map<String, RoutingApproverInfo> approvalInfoMap;
    private Map<String, Collection<String>> preapproverPeerGroups;
    /**
     * This is transient, so it is null after a restore from the cache unless set again.
     * getApprovalInfo then skips the ALL OTHERS and ALL fallbacks.
     */
    private transient AdditionalCriteriaType additionalCriteriaType;
    /**
     * This is transient too. getReader creates a fresh reader on demand, so PGP settings must be
     * set again after a restore.
     */
    private transient RoutingApprovalsConfigFileReader reader;

    /**
     * An instance of this object may be serialized as a cache object.
     * In that case, the text file reader will not be created and saved in
     * the transient reader variable. This means that if the caller later
     * wants the text file to be reloaded, the caller will need to set the
     * PGP info before invoking loadFromTextFile.
     * 
     * @param textFilePath
     *            the path of the approvals configuration text file.
     */
    public RoutingApprovalsConfigFile(File textFilePath) {
        super(textFilePath);
    }

    /**
     * Returns the appropriate approval information for the approver in
     * the given approver/additional criteria.
     * 
     * @param approverLogin
     * @param addlCriteria
     * @return
     * @throws RuleError
     */
    public RoutingApproverInfo getApprovalInfo(String approverLogin, String addlCriteria) throws RuleError {
        RoutingApproverInfo retValue = null;

        Log.beginLibTrace();

        try {
            Util.check(approverLogin, "Approver Login");
            Log.debug(new StringBuilder("Retrieving approval info for approver: \"").append(approverLogin)
                    .append("\", addlCriteria: \"").append(addlCriteria).append("\"").toString());

            String key = RoutingApproverInfo.getApproverKey(approverLogin, addlCriteria);

            retValue = getApprovalInfoMap().get(key);

            // When the exact key is missing, the fallback order is the approver with
            // allOthersToken, then the approver with allToken. Without an additional criteria
            // type, no fallback is tried and null is returned.
            if (retValue == null) {
                Log.debug(new StringBuilder("No ApprovalInfo found for key: ").append(key).toString());

                if (getAdditionalCriteriaType() != null) {
                    if (Util.isEmpty(addlCriteria)) {
                        // With criteria in use, a blank value cannot select a row. It is treated
                        // as a configuration error instead of falling back.
                        throw new RuleConfigurationError("Additional Criteria is used but no value was given.");
                    } else {
                        key = RoutingApproverInfo.getApproverKey(approverLogin, allOthersToken);
                        retValue = getApprovalInfoMap().get(key);

                        if (retValue == null) {
                            Log.debug(new StringBuilder("No ApprovalInfo found for key: ").append(key).toString());
                            key = RoutingApproverInfo.getApproverKey(approverLogin, allToken);
                            retValue = getApprovalInfoMap().get(key);

                            if (retValue == null) {
                                Log.debug(new StringBuilder("No ApprovalInfo found for key: ").append(key).toString());
                            } else {
                                Log.debug(new StringBuilder("ApprovalInfo found for ").append(key).append(": ")
                                        .append(retValue).toString());
                            }
                        } else {
                            Log.debug(new StringBuilder("ApprovalInfo found for ").append(key).append(": ")
                                    .append(retValue).toString());
                        }
                    }
                } else {
                    Log.debug("Additional Criteria not used.");
                }
            } else {
                Log.debug(new StringBuilder("ApprovalInfo found for ").append(key).append(": ").append(retValue)
                        .toString());
            }
        } finally {
            Log.endLibTrace(retValue);
        }

        // Null means no row exists for this approver under any key tried.
        return retValue;
    }

    /**
     * Adds the given approval info to the approval info map.
     * 
     * @param approvalInfo
     *            the approval info to add.
     */
    public void addApprovalInfo(RoutingApproverInfo approvalInfo) {
        // A later record with the same key replaces the earlier value but keeps the earlier
        // position in iteration order.
        getApprovalInfoMap().put(getApproverKey(approvalInfo), approvalInfo);

        // add preapprover peers

        addPreapproverPeerGroup(approvalInfo.getPreApproverLogins());
    }

    /**
     * Returns the approval info map, creating it if necessary.
     * 
     * @return
     */
    public Map<String, RoutingApproverInfo> getApprovalInfoMap() {
        if (approvalInfoMap == null) {
            // Insertion order is kept, so iteration follows the order records were added.
            approvalInfoMap = new LinkedHashMap<String, RoutingApproverInfo>();
        }

        return approvalInfoMap;
    }

    /**
     * Returns the additional criteria type, if any, for data in the
     * entire approvals config file.
     * 
     * @return
     */
    public AdditionalCriteriaType getAdditionalCriteriaType() {
        return additionalCriteriaType;
    }

    /**
     * Sets the additional criteria type, if any, for data in the
     * entire approvals config file.
     * 
     * @param additionalCriteriaType
     *            the additional criteria type, or null if the
     *            file does not contain any additional criteria.
     */
    public void setAdditionalCriteriaType(AdditionalCriteriaType additionalCriteriaType) {
        this.additionalCriteriaType = additionalCriteriaType;
    }

    /**
     * Sets the file path of the private key to use to decrypt the
     * configuration file in case of encrypted data.
     * 
     * @param pgpPrivateKeyFilePath
     */
    public void setPgpPrivateKeyFile(File pgpPrivateKeyFilePath) {
        // getReader creates the reader if absent, so this works after a cache restore and before
        // loadFromTextFile.
        if (getReader() != null) {
            getReader().setPgpPrivateKeyFile(pgpPrivateKeyFilePath);
        }
    }

    /**
     * Sets the passphrase that is needed to read the private key used
     * to decrypt the config file in case of encrypted data.
     * 
     * @param pgpPrivateKeyPassphrase
     */
    public void setPgpPrivateKeyPassphrase(String pgpPrivateKeyPassphrase) {
        // The reader is created on demand in the same way as for setPgpPrivateKeyFile.
        if (getReader() != null) {
            getReader().setPgpPrivateKeyPassphrase(pgpPrivateKeyPassphrase);
        }
    }

    /**
     * Returns the text file reader, creating it if necessary.
     *
     * @return a {@link com.ixtenor.techserv.tsutil.invoicerouting.RoutingApprovalsConfigFileReader} object.
     */
    protected RoutingApprovalsConfigFileReader getReader() {
        if (reader == null) {
            reader = getFactory().createApprovalsConfigFileReader(this);
        }

        return reader;
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.ConfigurationData#writeObjectData(java.io.OutputStream)
     */
    @Override
    protected void writeObjectData(OutputStream outputStream) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(outputStream);

        // readObjectData must read in this same order: the info map first, then the peer groups.
        oos.writeObject(getApprovalInfoMap());
        // When built by getPreapproverPeerGroups, the TreeMap carries its case-insensitive
        // comparator through serialization.
        oos.writeObject(getPreapproverPeerGroups());
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.ConfigurationData#readObjectData(java.io.InputStream)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void readObjectData(InputStream inputStream) throws ClassNotFoundException, IOException {
        ObjectInputStream ois = new ObjectInputStream(inputStream);

        // Both maps are replaced wholesale, and nothing present before the read is merged.
        setApprovalInfoMap((Map<String, RoutingApproverInfo>) ois.readObject());
        setPreapproverPeerGroups((Map<String, Collection<String>>) ois.readObject());
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.ConfigurationData#loadFromTextFile()
     */
    @Override
    protected void loadFromTextFile() throws Exception {
        // Records reach this object through the reader's processRecord, which calls
        // addApprovalInfo.
        getReader().processFile(getTextFilePath());
    }

    protected void setApprovalInfoMap(Map<String, RoutingApproverInfo> approvalInfoMap) {
        this.approvalInfoMap = approvalInfoMap;
    }

    /**
     * Returns the approval info map key for the given approval info.
     * 
     * @param approvalInfo
     *            the approval info for which the key is needed.
     * @return
     */
    protected String getApproverKey(RoutingApproverInfo approvalInfo) {
        String retValue = null;

        // A null info gives a null key.
        if (approvalInfo != null) {
            retValue = approvalInfo.getApproverKey();
        }

        return retValue;
    }

    /**
     * Returns the map used to look up preapprover peers for a given
     * preapprover login.
     * 
     * @return
     */
    protected Map<String, Collection<String>> getPreapproverPeerGroups() {
        if (preapproverPeerGroups == null) {
            // Keys compare case-insensitively, so "JDoe" and "jdoe" share one peer group.
            preapproverPeerGroups = new TreeMap<String, Collection<String>>(String.CASE_INSENSITIVE_ORDER);
        }

        return preapproverPeerGroups;
    }

    /**
     * Saves the collection of login names of peer preapprovers for
     * each peer preapprover in the given list.
     * 
     * @param peerLoginNames
     *            a collection of preapprover login names, each of whom
     *            is a peer of each of the others.
     */
    protected void addPreapproverPeerGroup(Collection<String> peerLoginNames) {
        // Each login gets every other login in the list as a peer, and groups merge across calls.
        // Example: [a, b, c] gives a->{b, c}, b->{a, c}, c->{a, b}. A later [a, d] then makes
        // a->{b, c, d} and d->{a}. A one-name list gives that login an empty set.
        Map<String, Collection<String>> peerGroups = getPreapproverPeerGroups();

        // peerLoginNames must not be null, because the loop dereferences it.
        for (String loginName : peerLoginNames) {
            Collection<String> peers = peerGroups.get(loginName);

            if (peers == null) {
                peers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                peerGroups.put(loginName, peers);
            }

            for (String peer : peerLoginNames) {
                // The comparison is case-insensitive, so a login listed twice in different case
                // never becomes its own peer.
                if (!peer.equalsIgnoreCase(loginName)) {
                    peers.add(peer);
                }
            }
        }
    }

    /**
     * Returns a collection of peers of the given preapprover. If
     * peerToIgnore is not null/empty, it is not included in the returned
     * collection.
     * 
     * @param preapprover
     *            the preapprover for whom peers are wanted.
     * @param peerToIgnore
     *            login of a peer preapprover to exclude from the result.
     * @return
     */
    public Collection<String> getPreapproverPeers(String preapprover, String peerToIgnore) {
        // This is a fresh copy, so callers may change it without touching the stored group. Its
        // case-insensitive order lets the removal below match any case.
        Collection<String> retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        // A preapprover that appears in no record's preapprover logins has no group and no peers.
        Collection<String> peers = getPreapproverPeerGroups().get(preapprover);
        if (peers != null) {
            retValue.addAll(peers);
        }

        // A null or empty peerToIgnore removes nothing.
        if (!Util.isEmpty(peerToIgnore)) {
            retValue.remove(peerToIgnore);
        }

        return retValue;
    }

    protected void setPreapproverPeerGroups(Map<String, Collection<String>> preapproverPeerGroups) {
        this.preapproverPeerGroups = preapproverPeerGroups;
    }

    private static RoutingConfigurationMgr configMgr() {
        return (RoutingConfigurationMgr) Util.getConfigurationMgr();
    }

    private static RoutingObjectFactory getFactory() {
        return configMgr().getFactory();
    }
}
