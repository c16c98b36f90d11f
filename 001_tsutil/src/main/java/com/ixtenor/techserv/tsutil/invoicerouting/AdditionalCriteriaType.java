package com.ixtenor.techserv.tsutil.invoicerouting;

/**
 * These are the kinds of additional criteria that may be part of the composite
 * key id for RoutingApproverInfos.
 * 
 */
public enum AdditionalCriteriaType {
    /**
     * The additional criteria in the composite key is a matter type description.
     */
    MatterType,
    /**
     * The additional criteria in the composite key is a legal section name.
     */
    LegalSection,
    /**
     * The additional criteria in the composite key is a logical group.
     */
    LogicalGroup
}
