package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.LogicalGroup;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.dataclasses.matter.MatterPlayer;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.suite.EntityUtil;
import com.ixtenor.techserv.tsutil.suite.InvoiceUtil;
import com.ixtenor.techserv.tsutil.suite.PlayerUtil;
import com.ixtenor.techserv.tsutil.suite.SuiteUtil;
import com.ixtenor.techserv.tsutil.suite.UserUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Database manager for invoice approval routing: the matter invoice, matter, invoice, matter
 * player approvers, users and invoice approvals that the router works on.
 */
public class RoutingDbMgr extends DbBase {

	/** Role code of the matter players who approve the matter's invoices. */
	public static final String approverRoleCode = "Approver";

	/** Flag values of the suite's T/F columns. */
	protected static final String trueFlag = "T";
	protected static final String falseFlag = "F";

	private static final String[] allColumns = { "*" };

	public MatterInvoice retrieveMatterInvoice(Integer matterInvoiceId) throws Exception {
		return InvoiceUtil.retrieveMatterInvoice(matterInvoiceId, allColumns);
	}

	/**
	 * The matter with its logical group, whose description may be the additional criteria.
	 */
	public Matter retrieveMatter(Integer matterId) throws Exception {
		Matter retValue = null;
		Log.beginLibTrace(matterId);
		try {
			Util.check(matterId, "Matter Id");
			String sql = "SELECT :COLNAMES: FROM :TQ:Matter WHERE (MatterNumber_ID = ?)";
			Object[] params = { matterId };
			retValue = Sql.selectUnique(sql, params, allColumns, Matter.class);
			if (retValue != null && retValue.getLogicalGroup_id() != null) {
				LogicalGroup lg = new LogicalGroup();
				lg.setLogicalGroup_id(retValue.getLogicalGroup_id());
				lg.setDescription(SuiteUtil.retrieveLogicalGroupDescription(retValue.getLogicalGroup_id()));
				retValue.setLogicalGroup(lg);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	public Invoice retrieveInvoice(Integer invoiceId) throws Exception {
		return InvoiceUtil.retrieveInvoice(invoiceId, allColumns);
	}

	/**
	 * The matter's players in the approver role whose assignment has not ended.
	 */
	public Collection<MatterPlayer> retrieveActiveMatterPlayerApprovers(Integer matterId) throws Exception {
		return PlayerUtil.retrieveMatterPlayers(matterId, approverRoleCode, true);
	}

	/**
	 * @return the person of the active user with this login, or null if there is none.
	 */
	public Integer getPersonIdForLoginName(String loginName) throws Exception {
		return UserUtil.getPersonIdForUserLoginName(loginName, true);
	}

	/**
	 * @return the login of the one active user associated with the person.
	 * @throws NoAssociatedUserException if no active user is associated with the person
	 * @throws MultipleAssociatedUsersException if several active users are
	 */
	public String getLoginNameForPerson(Integer personId) throws Exception {
		String retValue = null;
		Log.beginLibTrace(personId);
		try {
			Util.check(personId, "Person Id");
			Collection<String> loginNames = UserUtil.getUserLoginNamesForPersonId(personId, true);
			if (Util.isEmpty(loginNames))
				throw new NoAssociatedUserException("There is no active user associated with " + retrieveEntityName(personId) + ".");
			if (loginNames.size() > 1)
				throw new MultipleAssociatedUsersException("There are multiple active users associated with " + retrieveEntityName(personId) + ": " + loginNames);
			retValue = loginNames.iterator().next();
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Called for a fully approved invoice: posts it if so configured, else leaves it as it is.
	 */
	public void updateInvoice(Integer invoiceId, Boolean postInvoice) throws Exception {
		if (Convert.toBoolean(postInvoice))
			InvoiceUtil.postInvoice(invoiceId);
		else
			Log.debug("Invoice is fully approved and is not posted: " + invoiceId);
	}

	/**
	 * Pending approvals received more than the given number of days ago, on invoices with one of
	 * the given statuses and matters of one of the given types (all types for "ALL").
	 */
	public Collection<InvoiceApproval> retrieveApprovalsToTimeout(Integer timeoutDays, Set<String> matterTypes,
			Set<String> invoiceStatuses) throws Exception {
		Collection<InvoiceApproval> retValue = null;
		Log.beginLibTrace("Days: " + timeoutDays + ", MatterTypes: " + matterTypes + ", Statuses: " + invoiceStatuses);
		try {
			Util.check(timeoutDays, "Timeout days");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -timeoutDays.intValue());
			List<Object> params = new ArrayList<Object>();
			params.add(new Timestamp(cal.getTimeInMillis()));
			String sql = "SELECT :COLNAMES: FROM :TQ:InvoiceApproval ia" +
					" JOIN :TQ:MatterInvoice mi ON (mi.MatterInvoiceNumber_ID = ia.MatterInvoiceNumber_ID)" +
					" JOIN :TQ:Invoice i ON (i.Invoice_ID = mi.Invoice_ID)" +
					" JOIN :TQ:Matter m ON (m.MatterNumber_ID = mi.MatterNumber_ID)" +
					" WHERE (ia.ApprovalReceivedDate < ?)" +
					" AND (COALESCE(ia.Approved, 'F') <> 'T') AND (COALESCE(ia.ApproverTimedOut, 'F') <> 'T')";
			if (!Util.containsIgnoreCase(matterTypes, RoutingConfigurationMgr.allMatterTypesToken))
				sql += " AND " + inClause("m.Matter_CD", matterTypes, params);
			sql += " AND " + inClause("i.InvoiceStatus_CD", invoiceStatuses, params);
			String[] colNames = { "ia.InvoiceApproval_ID", "ia.MatterInvoiceNumber_ID", "ia.Employee_EID",
					"ia.ApproveOrder", "ia.Approved", "ia.ApproverTimedOut", "ia.ApprovalReceivedDate" };
			retValue = Sql.select(sql, params.toArray(), colNames, InvoiceApproval.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	public boolean invoiceApprovalExists(Integer invoiceApprovalId) throws Exception {
		Util.check(invoiceApprovalId, "Invoice Approval Id");
		String sql = "SELECT :COLNAMES: FROM :TQ:InvoiceApproval WHERE (InvoiceApproval_ID = ?)";
		Object[] params = { invoiceApprovalId };
		String[] colNames = { "InvoiceApproval_ID" };
		return Sql.selectUnique(sql, params, colNames, Integer.class) != null;
	}

	public void deleteInvoiceApproval(InvoiceApproval ia) throws Exception {
		Util.check(ia, "Invoice Approval");
		deleteDataObject(InvoiceApproval.class, ia.getInvoiceApproval_id(), ia, noModuleNeeded);
	}

	/**
	 * Marks the approval as timed out.
	 * @return the timed-out approval
	 */
	public InvoiceApproval timeoutApproval(Integer invoiceApprovalId) throws Exception {
		InvoiceApproval retValue = null;
		Log.beginLibTrace(invoiceApprovalId);
		try {
			Util.check(invoiceApprovalId, "Invoice Approval Id");
			Class<InvoiceApproval> dataClass = InvoiceApproval.class;
			Hashtable<String, Object> params = createInputParameters();
			putParam(dataClass, params, "invoiceApproval_id", invoiceApprovalId);
			putParam(dataClass, params, "approverTimedOut", trueFlag);
			putLastChangeValues(dataClass, params, Util.getRuleTag());
			retValue = saveDataObject(dataClass, invoiceApprovalId, params);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	public Collection<InvoiceApproval> retrieveInvoiceApprovals(Integer matterInvoiceId) throws Exception {
		Util.check(matterInvoiceId, "Matter Invoice Id");
		String sql = "SELECT :COLNAMES: FROM :TQ:InvoiceApproval WHERE (MatterInvoiceNumber_ID = ?)";
		Object[] params = { matterInvoiceId };
		return Sql.select(sql, params, allColumns, InvoiceApproval.class);
	}

	/**
	 * Saves the person's pending approval of the matter invoice: updates the person's existing
	 * approval (clearing its timeout) or adds a new one. A null received date means now.
	 * @return the saved approval
	 */
	public InvoiceApproval saveInvoiceApproval(Integer matterInvoiceId, Integer entityId, Integer approvalOrder,
			Date receivedDate) throws Exception {
		InvoiceApproval retValue = null;
		Log.beginLibTrace("MatterInvoice: " + matterInvoiceId + ", Entity: " + entityId + ", Order: " + approvalOrder);
		try {
			Util.check(matterInvoiceId, "Matter Invoice Id");
			Util.check(entityId, "Entity Id");
			String sql = "SELECT :COLNAMES: FROM :TQ:InvoiceApproval WHERE (MatterInvoiceNumber_ID = ?) AND (Employee_EID = ?)";
			Object[] keys = { matterInvoiceId, entityId };
			String[] colNames = { "InvoiceApproval_ID" };
			Integer approvalId = Sql.selectUnique(sql, keys, colNames, Integer.class);

			Class<InvoiceApproval> dataClass = InvoiceApproval.class;
			Hashtable<String, Object> params = createInputParameters();
			if (approvalId == null) {
				putParam(dataClass, params, "matterInvoiceNumber_id", matterInvoiceId);
				putParam(dataClass, params, "employee_eid", entityId);
				putParam(dataClass, params, "approved", falseFlag);
			} else {
				putParam(dataClass, params, "invoiceApproval_id", approvalId);
			}
			putParamNull(dataClass, params, "approveOrder", approvalOrder);
			putParam(dataClass, params, "approverTimedOut", falseFlag);
			putParam(dataClass, params, "approvalReceivedDate", receivedDate != null ? receivedDate : Dates.now());
			putLastChangeValues(dataClass, params, Util.getRuleTag());
			retValue = saveDataObject(dataClass, approvalId, params);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * For messages: a failed lookup is logged and gives null.
	 */
	public String retrieveEntityName(Integer entityId) {
		String retValue = null;
		try {
			retValue = EntityUtil.retrieveName(entityId);
		} catch (Exception e) {
			Log.exception(e);
		}
		return retValue;
	}

	/**
	 * "column IN (?, ...)" comparing without case, its values added to params; never true for no
	 * values.
	 */
	protected static String inClause(String column, Collection<String> values, List<Object> params) {
		if (Util.isEmpty(values))
			return "(1 = 0)";
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			sb.append(sb.length() == 0 ? "?" : ", ?");
			params.add(value.toUpperCase());
		}
		return "(UPPER(" + column + ") IN (" + sb + "))";
	}
}
