package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.bsicommon.LkupEntity;
import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.dataclasses.matter.MatterPlayer;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

/**
 Provides utility methods
 */

public class RoutingUtil {
	
	/**
	 Gets the employee name for debugging
	 @param ia		Invoice approval
	 @return 		The name, or <code>???</code> if none
	 */
	public static String entityName(InvoiceApproval ia) {
		String retValue = "???";
		if (ia != null) {
			if ((ia.getEmployee() != null) && (ia.getEmployee().getName() != null)) {
				retValue = ia.getEmployee().getName();
			}
			else if (ia.getEmployee_eid() != null) {
				// if nested employee object not set, look up the name by entity id when debugging
				Integer entityId = ia.getEmployee_eid();
				// Without debug logging, the entity id is returned, which avoids a database
				// lookup.
				if (! Log.logDebug()) {
					retValue = entityId.toString();
				}
				else {
					// This changes the caller's approval by attaching an entity holding the
					// looked-up name. Later calls then reuse that name without another lookup.
					if (ia.getEmployee() == null) { ia.setEmployee(new LkupEntity()); }
					ia.getEmployee().setName(dbMgr().retrieveEntityName(entityId));
					retValue = ia.getEmployee().getName();
				}
			}
		}
		return retValue;
	}

	/**
	 Gets the player name for debugging
	 @param mp		Matter player
	 @return 		The name, or <code>???</code> if none
	 */
	public static String entityName(MatterPlayer mp) {
		String retValue = "???";
		if (mp != null) {
			if ((mp.getPlayer() != null) && (mp.getPlayer().getName() != null)) {
				retValue = mp.getPlayer().getName();
			}
			else if (mp.getEntity_eid() != null) {
				// if nested player object not set, look up the name by entity id when debugging
				Integer entityId = mp.getEntity_eid();
				if (! Log.logDebug()) {
					retValue = entityId.toString();
				}
				else {
					// This changes the caller's matter player by attaching an entity holding the
					// looked-up name. Later calls reuse it.
					if (mp.getPlayer() == null) { mp.setPlayer(new LkupEntity()); }
					mp.getPlayer().setName(dbMgr().retrieveEntityName(entityId));
					retValue = mp.getPlayer().getName();
				}
			}
		}
		return retValue;
	}

	////////////////////////////////////////////////////////////////////////////
	// Private Methods
	////////////////////////////////////////////////////////////////////////////

	private static RoutingConfigurationMgr configMgr() { return (RoutingConfigurationMgr) Util.getConfigurationMgr(); }
	private static RoutingDbMgr dbMgr() { return configMgr().getDbMgr(); }

	public static String toString(InvoiceApproval ia) {
		// The approval must not be null. Nested objects are not printed, only ids, flags and
		// dates.
		return "InvoiceApproval [invoiceApproval_id=" + ia.getInvoiceApproval_id() + ", employee_eid=" + ia.getEmployee_eid()
				+ ", approveOrder=" + ia.getApproveOrder() + ", approved=" + ia.getApproved() + ", approverTimedOut="
				+ ia.getApproverTimedOut() + ", approvalReceivedDate=" + ia.getApprovalReceivedDate() + ", approvalDate="
				+ ia.getApprovalDate() + "]";
	}
	
	
}
