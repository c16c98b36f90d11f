package com.ixtenor.techserv.tsutil;

import com.bridgeway.api.scripting.ScriptParameter;
import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;
import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.LedesInvoiceDetail;
import com.ixtenor.datalogic.invoice.ebilling.GenericInvoiceImport;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.scripting.ParameterCollection;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

/**
 * Utility for invoice audit rules run during invoice import. Status, messages and the Collaborati
 * flag live in the current RuleContext or this instance, so the static accessors need a context
 * set up by iarRuleInit first.
 */
public class IarUtil extends Util {

	// These are the only status values returned to the invoice import process.
	public static final int STATUS_FAILURE = 0;
	public static final int STATUS_SUCCESS = 1;

	// Log feedback levels
	public static final int LEVEL_REJECT = 1;
	public static final int LEVEL_WARNING = 2;

	// Key that identifies an IAR Rule
	public static final String invoiceAuditRuleTag = "isInvoiceAuditRule";

	// Keys that identify expected collection in RuleContext for specific data
	// items
	private static final String messageListKey = "messageList";
	private static final String statusKey = "status";
	private static final String paramsKey = "parameterCollection";

	// Cost type codes of LEDES line items
	private static final String feeTypeCode = "Fee";

	private static final String expTypeCode = "Expense";

	// this variable determines if this script is evaluated during an import of
	// Collaborati invoice.
	// There are some checks that should not be performed when it is a
	// Collaborati invoice. This provides a method to switch these checks on and
	// off.
	private boolean isCollaboratiInvoice;

	/**
	 * Initializes an IAR rule and provides direct access to the RuleContext
	 * data.
	 */
	public RuleContext iarRuleInit(ParameterCollection parameters,
			DatabaseInfo dbInfo, List<String> messageList, String ruleService,
			String ruleName, String ruleTag, String ruleVersion)
			throws Exception {
		RuleContext retValue = null;
		check(dbInfo, "DatabaseInfo cannot be null");
		LogicCreator lc = createLogicCreator(dbInfo, null, "eCounsel");
		// The logger is null unless this runs under GenericInvoiceImport, and that null logger is
		// passed into ruleInit as is.
		AppLogger logger = createInvoiceAuditLogger(lc.getUserData());

		// Call the base Util.ruleInit() but use the InvoiceAudit override.
		retValue = ruleInit(null, lc, lc.getUserData(), logger, ruleService,
				ruleName, ruleTag, ruleVersion, RuleType.INVOICEAUDIT, false,
				false);

		// ruleInit must run before the steps below, because setMessageList, the tag and the status
		// all write into the context it creates.
		setParameterCollection(parameters);
		// Set the logging options.
		setLogOptions(parameters);

		// Add the list of import errors to the RuleContext. This list is owned
		// by import process; if we need a permanent copy we must make one
		// ourselves.
		check(messageList, "Messages collection cannot be null");
		// The list is stored by reference, so every message added later shows up in the import
		// process's own list.
		setMessageList(messageList);

		// Set a status flag so that I know this was created by the IAR
		// Bridge
		retValue.data.put(invoiceAuditRuleTag, true);

		// Each init resets the status to success, so a failure recorded by an earlier rule does
		// not carry over.
		setStatusSuccess();

		Log.debug("New RuleContext added for rule: " + ruleService);
		return retValue;
	}

	/**
	 * Called at the very end of the IAR Bridge to clean up resources used by
	 * this rule. This method does not return a status to the import
	 * process.
	 */
	public void iarRuleEnd() {
		ruleEnd();
	}

	/**
	 * Sets the options to be enabled for the lib.Log class.
	 * 
	 * @param params
	 *            ParameterCollection
	 * @return LogOptions
	 */
	public LogOptions setLogOptions(ParameterCollection params) {
		LogOptions retValue = null;
		if (params != null) {
			// "_lo" holds a comma-separated list of log option names. A parse failure is logged,
			// not thrown, and the current options are kept.
			ScriptParameter param = params.getParam("_lo");
			if (param != null) {
				String optionString = (String) param.getValue();
				if (!isEmpty(optionString)) {
					try {
						Set<String> options = (Set<String>) Convert
								.toStringSet(optionString, ",", false);
						if (!isEmpty(options)) {
							Log.setLogOptions(options);
						}
					} catch (Exception e) {
						Log.exception(e);
					}
				}
			}
		}
		return retValue;
	}

	/**
	 * Stores the import errors and warnings in the RuleContext so that we can
	 * add as many error and warnings messages as we need to. Each string in
	 * this collection consists of a LineItemNumber and the message to display
	 * when that line item is encountered. For example, if line item 4 is
	 * rejected for having too small an amount you might add a message similar
	 * to: "4||Line Item amount is too small (class: fee; amount: $0.98 rate: $140.00; units: 0.7)".
	 * Messages may also be designated as "General Messages" by omitting both
	 * the item number and the pipes. i.e.
	 * "Unable to determine whether or not these rates are acceptable".
	 * 
	 * @param list
	 *            The collection of messages.
	 */
	public static void setMessageList(List<String> list) {
		getRuleContext().put(messageListKey, list);
	}

	/**
	 * Returns the collection of messages.
	 * 
	 * @return Collection<String>
	 */
	public static List<String> getMessageList() {
		List<String> retValue = null;
		if (hasRuleContext()) {
			retValue = (List<String>) getRuleContext().get(messageListKey);
		}
		return retValue;
	}

	/**
	 * Flags this invoice as having caused an error status.
	 */
	public static void setStatusFailed() {
		getRuleContext().put(statusKey, STATUS_FAILURE);
	}

	/**
	 * Flags the invoice as having caused a success status.
	 */
	public static void setStatusSuccess() {
		getRuleContext().put(statusKey, STATUS_SUCCESS);
	}

	/**
	 * @return The current status for the invoice.
	 */
	public static int getStatus() {
		// With no rule context the status reads as success.
		Integer retValue = STATUS_SUCCESS;
		if (hasRuleContext()) {
			retValue = (Integer) getRuleContext().get(statusKey);
		}
		return retValue;
	}

	/**
	 * This will return true if a previous invoice operation has caused the
	 * failure (x indicator to be set).
	 * 
	 * @return boolean
	 */
	public static boolean isStatusFailed() {
		if (getStatus() == STATUS_FAILURE) {
			return true;
		}
		return false;
	}

	/**
	 * This will return true if the previous invoice operations have all caused
	 * the success (checkmark) indicator to be set.
	 * 
	 * @return boolean
	 */
	public static boolean isStatusSuccess() {
		return !isStatusFailed();
	}

	/**
	 * Adds a string to the list for display by the caller.
	 * 
	 * @param msg
	 *            The error message.
	 */
	public static void addInvoiceHeaderError(String msg) {
		addInvoiceDetailError(null, msg);
	}

	/**
	 * This method adds an error or warning message to the list of messages for
	 * this invoice. If lineItemNumber is provided then it is prefixed to the
	 * message to associate this message with a particular line item on the
	 * invoice.
	 * 
	 * @param invoiceDetailId
	 * @param lineItemNumber
	 * @param msg
	 *            The error message to add to the collection.
	 */
	public static void addInvoiceDetailError(Integer invoiceDetailId,
			Integer lineItemNumber, String msg) {
		if (msg != null) {
			if (lineItemNumber != null) {
				// Example: line item 4 with "Rate too high" becomes " Line item 4: Rate too high",
				// leading space included. A detail id of 17 then gives "17|| Line item 4: Rate too
				// high".
				msg = " Line item " + lineItemNumber + ": " + msg;
			}
			if ((invoiceDetailId != null)
					&& (invoiceDetailId.equals("") == false)) {
				getMessageList().add(invoiceDetailId + "||" + msg);
			} else {
				getMessageList().add(msg);
			}
		}
		// Every call marks the invoice failed, even when msg is null and nothing is added to the
		// list.
		setStatusFailed();
		Log.info(msg);
	}

	/**
	 * This method adds an error or warning message to the list of messages for
	 * this invoice.
	 * 
	 * @param invoiceDetailId
	 * @param msg
	 */
	public static void addInvoiceDetailError(Integer invoiceDetailId, String msg) {
		addInvoiceDetailError(invoiceDetailId, (Integer) null, msg);
	}

	/**
	 * This method returns a boolean that determines if the line is detail level
	 * fee line item.
	 * 
	 * @param ledesItem
	 * 
	 * 
	 * @return boolean
	 * 
	 * @throws Exception
	 */
	public static boolean isDetailLevelFeeLineItem(LedesInvoiceDetail ledesItem)
			throws Exception {

		boolean retValue = false;

		if (isFeeLine(ledesItem)) {
			if (!isInvoiceLevelAdjustment(ledesItem)) {
				retValue = true;
			}
		}

		return retValue;

	}

	/**
	 * This method returns a boolean that determines if the line is detail level
	 * expense line item.
	 * 
	 * @param ledesItem
	 * 
	 * 
	 * @return boolean
	 * 
	 * @throws Exception
	 */
	public static boolean isDetailLevelExpenseLineItem(
			LedesInvoiceDetail ledesItem) throws Exception {

		boolean retValue = false;

		if (isExpenseLine(ledesItem)) {
			if (!isInvoiceLevelAdjustment(ledesItem)) {
				retValue = true;
			}
		}

		return retValue;

	}

	/**
	 * This method returns a boolean that determines if the line is fee Invoice
	 * Level Adjustment.
	 * 
	 * @param ledesItem
	 * 
	 * 
	 * @return boolean
	 * 
	 * @throws Exception
	 */
	public static boolean isInvoiceLevelFeeAdjustment(
			LedesInvoiceDetail ledesItem) throws Exception {

		boolean retValue = false;

		if (isFeeLine(ledesItem)) {
			if (isInvoiceLevelAdjustment(ledesItem)) {
				retValue = true;
			}
		}

		return retValue;

	}

	/**
	 * This method returns a boolean that determines if the line is expense
	 * Invoice Level Adjustment.
	 * 
	 * @param ledesItem
	 * 
	 * 
	 * @return boolean
	 * 
	 * @throws Exception
	 */
	public static boolean isInvoiceLevelExpenseAdjustment(
			LedesInvoiceDetail ledesItem) throws Exception {

		boolean retValue = false;

		if (isExpenseLine(ledesItem)) {
			if (isInvoiceLevelAdjustment(ledesItem)) {
				retValue = true;
			}
		}

		return retValue;

	}

	/**
	 * This method returns a boolean that determines if the line is Invoice
	 * level adjustment.
	 * 
	 * @param ledesItem
	 * 
	 * @return boolean
	 */
	public static boolean isInvoiceLevelAdjustment(LedesInvoiceDetail ledesItem) {

		// Initialize the return value
		boolean retValue = false;

		// A null item is never an adjustment.
		if (ledesItem != null) {

			// Check if the invoice is in LEDES 98b format. For LEDES 98b the
			// detail type identifies invoice level adjustments.
			boolean isLedes98b = Convert.toBoolean(ledesItem
					.getIsLedes98bImport());
			// For LEDES 98b only the detail type decides, and the amounts are not read. Only IF or
			// IE match, in any case.
			if (isLedes98b) {

				String detailType = ledesItem.getDetailtype();

				if (!Util.isEmpty(detailType)) {
					retValue = (detailType.equalsIgnoreCase("IF") || detailType
							.equalsIgnoreCase("IE"));
				}

			} else {

				// Determine if the LineItemAmount is different or same as
				// OriginalAmount

				BigDecimal lineItemOriginalAmount = Convert
						.toBigDecimal(ledesItem.getOriginalAmount());
				boolean isOriginalAmountZero = false;

				// Determine if OriginalAmount is different or same as zero
				if ((lineItemOriginalAmount == null)
						|| (lineItemOriginalAmount
								.compareTo(BigDecimal.ZERO) == 0)) {
					isOriginalAmountZero = true;
				}

				// Initialize lineItemNetAmount with big zero
				BigDecimal lineItemNetAmount = BigDecimal.ZERO;

				// Check if line item amount is not null before attempting to
				// retrieve only if it is not empty.
				if (ledesItem.getLineItemAmount() != null) {
					// A missing line item amount stays zero, so it is not negative and the line is
					// not an adjustment.
					lineItemNetAmount = Convert.toBigDecimal(ledesItem
							.getLineItemAmount());
				}

				// Determine if LineItemAmount is negative. When LineItemAmount
				// is negative then it was adjusted(could be decreased or
				// increased) / discounted and actual price was retained.
				// Else it is not an adjustment.
				boolean isNetAmountNegative = (lineItemNetAmount.signum() == -1);

				// Determine if Discount is non-zero
				BigDecimal lineItemDiscountAmount = null;

				if (!isEmpty(ledesItem.getDiscountamt())) {

					lineItemDiscountAmount = Convert.toBigDecimal(ledesItem
							.getDiscountamt());

				}

				boolean hasDiscount = false;

				if (lineItemDiscountAmount != null) {

					hasDiscount = (lineItemDiscountAmount
							.compareTo(BigDecimal.ZERO) != 0);

				}

				// All three must hold. Example: original amount 0, line amount -50.00 and discount
				// -50.00 gives true. A line amount of 0 gives false.
				if (isOriginalAmountZero && isNetAmountNegative && hasDiscount) {

					retValue = true;

					Log.debug("Line Item is Invoice level adjustment ... lineAmount:"
							+ lineItemNetAmount
							+ " originalAmount:"
							+ lineItemOriginalAmount
							+ " discount:" + lineItemDiscountAmount);

				}

			}

		}

		return retValue;
	}

	/**
	 * Creates an appender for the invoiceAuditImport when called by the
	 * GenericInvoiceImport. The log is written to invoiceimport.log in the
	 * log folder.
	 * @param ud
	 * @return AppLogger
	 * @throws RuleError
	 */
	private static AppLogger createInvoiceAuditLogger(UserData ud)
			throws RuleError {

		AppLogger retValue = null;

		check(ud, "UserData");
		// A database id is required even though the logger is built only under
		// GenericInvoiceImport.
		check(ud.getDatabaseId(), "Database Id");

		try {

			// Only calls made from GenericInvoiceImport get a logger, written to invoiceimport.log
			// in the log folder. Otherwise null is returned.
			if (Util.calledBy(GenericInvoiceImport.class)) {

				String importerLoggerName = "com.ixtenor.invoice.ebilling.GenericInvoiceImport";
				String dbAlias = ud.getDatabaseId();

				if (!isEmpty(dbAlias)) {

					File logFile = new File(DarUtil.getLogFolder(ud),
					"invoiceimport.log");
					retValue = new AppLogger(ud, importerLoggerName,
							logFile.getPath());

				}

			}

		} catch (Exception e) {

			// Failures are printed, not thrown, so rule init goes on with a null logger.
			e.printStackTrace();

		}

		return retValue;

	}

	@Override
	public boolean rulesCanRecurse() {
		return false;
	}

	/**
	 * @return the params
	 */
	public static ParameterCollection getParameterCollection() {
		return (ParameterCollection) RuleContext.getCurrent().data.get(paramsKey);
	}

	/**
	 * @param params
	 *            the params to set
	 */
	public static void setParameterCollection(ParameterCollection params) {
		RuleContext.getCurrent().put(paramsKey, params);
	}

	/**
	 * This method returns a boolean that determines whether the line is an
	 * expense line item.
	 * 
	 * 
	 * @param id
	 *            LedesInvoiceDetail
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean isExpenseLine(LedesInvoiceDetail id) throws Exception {
		boolean retValue = false;

		check(id, "Ledes line item");

		String costType = id.getCostType_cd();
		// The match is case-insensitive, so "EXPENSE" counts. Null, empty or any other cost type
		// gives false.
		if ((!isEmpty(costType)) && (expTypeCode.equalsIgnoreCase(costType))) {
			retValue = true;
		}
		return retValue;
	}

	/**
	 * This method returns a boolean that determines whether the line is a fee
	 * line item.
	 * 
	 * @param id
	 *            LedesInvoiceDetail
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean isFeeLine(LedesInvoiceDetail id) throws Exception {
		boolean retValue = false;

		check(id, "Ledes line item");

		String costType = id.getCostType_cd();
		// The match is case-insensitive, so "fee" counts. Null, empty or any other cost type gives
		// false.
		if ((!isEmpty(costType)) && (feeTypeCode.equalsIgnoreCase(costType))) {
			retValue = true;
		}
		return retValue;
	}

	/**
	 * Flags the invoice as a Collaborati invoice when its import source is
	 * Collaborati.
	 */
	public void onHead(Invoice invoiceHead) {

		if (invoiceHead != null) {
			// trimToEmpty makes a null source compare without an exception, and surrounding spaces
			// are ignored.
			String importSource = Util.trimToEmpty(invoiceHead
					.getImportSource());
			String collaboratiSource = Invoice.SOURCE_COLLABORATI;

			if (importSource.equalsIgnoreCase(collaboratiSource)) {
				// This only ever sets the flag to true. Nothing here clears it for a later
				// non-Collaborati head on the same instance.
				setCollaboratiInvoice(true);
				Log.debug("This is a Collaborati invoice. No Suite Invoice Audit validations should be done.");
			}
		}

	}

	/**
	 * This method return a boolean value that determines whether the invoice is
	 * a Collaborati invoice
	 * 
	 * @return boolean
	 */
	public boolean isCollaboratiInvoice() {
		return isCollaboratiInvoice;
	}

	/**
	 * Sets the isCollaboratiInvoice boolean value.
	 * 
	 * @param isCollaboratiInvoice
	 */
	public void setCollaboratiInvoice(boolean isCollaboratiInvoice) {
		this.isCollaboratiInvoice = isCollaboratiInvoice;
	}

	/** This method returns true if the LedesInvoiceDetail
	 * record was created from a LEDES 2000 import file.
	 * @param ledesDetail LedesInvoiceDetail
	 * @return TRUE to indicate the import LEDES invoice is LEDES2000.
	 */
	public static boolean isLedes2000Import(LedesInvoiceDetail ledesDetail) {
		// ledesDetail must not be null, because it is dereferenced directly.
		return Convert.toBoolean(ledesDetail.getIsLedes2000Import());
	}

}
