package com.ixtenor.techserv.tsutil;

import com.bridgeway.api.scripting.ScriptParameter;
import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;
import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.LedesInvoiceDetail;
import com.ixtenor.datalogic.invoice.ebilling.GenericInvoiceImport;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.scripting.ParameterCollection;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

/**
 * Helpers for invoice audit rules. The message list and status live in RuleContext.getCurrent().
 * The parameter collection is also kept in RuleContext.getCurrent().
 */
public class IarUtil extends Util {

	public static final int STATUS_FAILURE = 0;
	public static final int STATUS_SUCCESS = 1;

	public static final int LEVEL_REJECT = 1;
	public static final int LEVEL_WARNING = 2;

	public static final String invoiceAuditRuleTag = "isInvoiceAuditRule";

	
	private static final String messageListKey = "messageList";
	private static final String statusKey = "status";
	private static final String paramsKey = "parameterCollection";

	private static final String feeTypeCode = "Fee";
	private static final String expTypeCode = "Expense";
	
	public enum RuleMethod
	{
		OnHead,
		OnDetail,
		OnComplete
	}
	private boolean isCollaboratiInvoice;
	

	/**
	 * Starts an invoice audit rule. The message list and status are stored in
	 * RuleContext.getCurrent(), not in retValue, and are set only after ruleInit. The returned
	 * context is tagged with invoiceAuditRuleTag.
	 */
	public RuleContext iarRuleInit(ParameterCollection parameters,
			DatabaseInfo dbInfo, List<String> messageList, String ruleService,
			String ruleName, String ruleTag, String ruleVersion) throws Exception 
	{
		RuleContext retValue = null;

		Util.check(dbInfo, "DatabaseInfo cannot be null");
		LogicCreator lc = Util.createLogicCreator(dbInfo, null, "eCounsel");

		// This stays null unless the call comes from GenericInvoiceImport.
		AppLogger logger = createInvoiceAuditLogger(lc.getUserData());
		retValue = ruleInit(null, lc, lc.getUserData(), logger, ruleService,
				ruleName, ruleTag, ruleVersion, RuleType.INVOICEAUDIT, false,
				false);

		setParameterCollection(parameters);
		setLogOptions(parameters);
		
		Util.check(messageList, "Messages collection cannot be null");
		setMessageList(messageList);

		retValue.data.put(invoiceAuditRuleTag, true);

		// Status starts as success. Any later addInvoiceDetailError call marks it failed.
		setStatusSuccess();

		Log.debug("New RuleContext added for rule: " + ruleService);

		return retValue;
	}
	

	public void iarRuleEnd() {
		ruleEnd();
	}

	/**
	 * This method checks for a LogOptions parameter in the parameter provided 
	 * and applies the log options to the Log class. This method does nothing 
	 * if the provided parameter collection is empty or if it does not have an 
	 * entry with key "_lo".
	 */
	public LogOptions setLogOptions(ParameterCollection params)
	{
		LogOptions retValue = null;
		
		// Check if the parameter collection has an entry with key _lo
		if (params != null)
		{
			ScriptParameter param = params.getParam("_lo");
			if (param != null)
			{
				String optionString = (String) param.getValue();
				if (!Util.isEmpty(optionString))
				{
					try
					{
						// A value such as "a,b" becomes the options {"a", "b"}.
						Set<String> options = Convert.toStringSet(optionString, ",", false);
						if (!Util.isEmpty(options))
						{
							Log.setLogOptions(options);
						}
					}
					catch (Exception e)
					{
						// Parse errors are logged, not thrown, so a bad "_lo" value does not stop
						// rule setup.
						Log.exception(e);
					}
				}
			}
		}
		
		return retValue;
	}
	
	
	@SuppressWarnings("unchecked")
	public static void setMessageList(List<String> list) {
		RuleContext.getCurrent().put(messageListKey, list);
	}

	@SuppressWarnings("unchecked")
	public static List<String> getMessageList() {
		return (List<String>) RuleContext.getCurrent().get(messageListKey);
	}

	public static void setStatusFailed() {
		RuleContext.getCurrent().put(statusKey, STATUS_FAILURE);
	}

	public static void setStatusSuccess() {
		RuleContext.getCurrent().put(statusKey, STATUS_SUCCESS);
	}

	public static int getStatus() {
		Integer value = (Integer) RuleContext.getCurrent().get(statusKey);
		// When no status is stored, the rule counts as successful.
		return value != null ? value : STATUS_SUCCESS;
	}

	public static boolean isStatusFailed() {
		if (IarUtil.getStatus() == IarUtil.STATUS_FAILURE)
			return true;
		else
			return false;
	}

	public static boolean isStatusSuccess() {
		return !isStatusFailed();
	}

	public static void addInvoiceHeaderError(String msg)
	{
		addInvoiceDetailError(null, msg);
	}

	/**
	 * With id 12, line 5 and "Bad rate" the message is "12|| Line item 5: Bad rate". Without an id
	 * the "12||" prefix is dropped. A null msg adds nothing to the list.
	 */
	public static void addInvoiceDetailError(Integer invoiceDetailId, Integer lineItemNumber, String msg)
	{
		if (msg != null) {
			if (lineItemNumber != null)
				msg = " Line item " + lineItemNumber + ": " + msg;
			if (invoiceDetailId == null || invoiceDetailId.equals(""))
				getMessageList().add(msg);
			else
				getMessageList().add(invoiceDetailId + "||" + msg);
		}
		// This runs even when msg is null, so any call fails the status.
		setStatusFailed();
		Log.info(msg);
	}
	
	public static void addInvoiceDetailError(Integer invoiceDetailId, String msg)
	{
		addInvoiceDetailError(invoiceDetailId, null, msg);
	}
	
	
	/**
	 * Fee line that is not an invoice level adjustment. The three methods below combine the same
	 * two tests.
	 */
	public static boolean isDetailLevelFeeLineItem(LedesInvoiceDetail ledesItem) throws Exception 
	{
		if (isFeeLine(ledesItem) && !isInvoiceLevelAdjustment(ledesItem)) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	
	public static boolean isDetailLevelExpenseLineItem(LedesInvoiceDetail ledesItem) throws Exception 
	{
		if (isExpenseLine(ledesItem) && !isInvoiceLevelAdjustment(ledesItem)) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	
	public static boolean isInvoiceLevelFeeAdjustment(LedesInvoiceDetail ledesItem) throws Exception 
	{
		if (isFeeLine(ledesItem) && isInvoiceLevelAdjustment(ledesItem)) 
		{
			return true;
		}
		else 
		{
			return false;
		}
	}


	public static boolean isInvoiceLevelExpenseAdjustment(LedesInvoiceDetail ledesItem) throws Exception 
	{
		if (isExpenseLine(ledesItem) && isInvoiceLevelAdjustment(ledesItem)) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	
	/**
	 * This method checks if a given invoice item is an Invoice Level
	 * adjustment.
	 * 
	 * <p>If the "IsLedes98bImport" flag is true, then it is a Ledes 98B 
	 * invoice and the Detail Type is checked to determine if the item is
	 * an invoice adjustment.
	 * <p>If the "IsLedes98bImport" flag is false, then a few other attributes
	 * of the line item must be checked to see if the line item is an invoice
	 * level adjustment. 
	 * 
	 * @param ledesItem The Ledes Line item to check.
	 * 
	 * @return True if the provided line item is an invoice level adjustment;
	 * false otherwise.
	 */
	public static boolean isInvoiceLevelAdjustment(LedesInvoiceDetail ledesItem)
	{
		boolean retValue = false;
		
		// A null item is never an adjustment.
		if (ledesItem != null)
		{
			boolean isLedes98b = Convert.toBoolean(ledesItem.getIsLedes98bImport());
			
			if (isLedes98b)
			{
				String detailType = ledesItem.getDetailtype();
				
				if (!isEmpty(detailType))
				{
					// The detail types "IF" and "IE", in any case, mark an invoice level
					// adjustment.
					retValue = (detailType.equalsIgnoreCase("IF") || detailType.equalsIgnoreCase("IE"));
				}
			}
			else
			{
				// Check if the line item has a zero original amount
				BigDecimal lineItemOriginalAmount = Convert.toBigDecimal(ledesItem.getOriginalAmount());
				boolean isOriginalAmountZero = false;
				
				// A missing original amount counts as zero.
				if (lineItemOriginalAmount == null || lineItemOriginalAmount.compareTo(BigDecimal.ZERO) == 0)
					isOriginalAmountZero = true;
				
				// Check if the line amount is negative
				BigDecimal lineItemNetAmount = BigDecimal.ZERO;
				// A missing line amount stays zero, which is not negative, so the item is then
				// never an adjustment.
				if (ledesItem.getLineItemAmount() != null)
					lineItemNetAmount = Convert.toBigDecimal(ledesItem.getLineItemAmount());
				
				boolean isNetAmountNegative = lineItemNetAmount.signum() == -1;
				
				// Check if the line item has a discount
				BigDecimal lineItemDiscountAmount = null;
				if (!isEmpty(ledesItem.getDiscountamt()))
					lineItemDiscountAmount = Convert.toBigDecimal(ledesItem.getDiscountamt());
				
				boolean hasDiscount = false;
				
				// Only a non-zero discount counts, of either sign.
				if (lineItemDiscountAmount != null && lineItemDiscountAmount.compareTo(BigDecimal.ZERO) != 0)
					hasDiscount = true;
				
				// If the line item has a zero original amount, a negative line amount, and a discount amount, 
				// chances are that it is an invoice level adjustment
				if (isOriginalAmountZero && isNetAmountNegative && hasDiscount)
				{
					// All three must hold. Original 0, line amount -50 and discount 50 give true.
					// Original 100 with the same values gives false.
					retValue = true;
					Log.debug("Line Item is Invoice level adjustment ... lineAmount:" + lineItemNetAmount + " originalAmount:" + lineItemOriginalAmount + " discount:" + lineItemDiscountAmount);
				}
			}
		}
		
		return retValue;
	}


	/**
	 * Returns null unless the call chain includes GenericInvoiceImport and the database id is
	 * non-empty. The log then goes to invoiceimport.log in the user's log folder. Exceptions are
	 * printed and also yield null.
	 */
	private static AppLogger createInvoiceAuditLogger(UserData ud)
			throws RuleError {
		AppLogger retValue = null;

		Util.check(ud, "UserData");
		Util.check(ud.getDatabaseId(), "Database Id");

		try {
			if (calledBy(GenericInvoiceImport.class)) {
				String importerLoggerName = "com.ixtenor.invoice.ebilling.GenericInvoiceImport";
				String dbAlias = ud.getDatabaseId();
				if (!isEmpty(dbAlias)) {
					File logFile = new File(DarUtil.getLogFolder(ud),
							"invoiceimport.log");
					retValue = new AppLogger(ud, importerLoggerName, logFile
							.getPath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retValue;
	}

	
	@Override
	public boolean rulesCanRecurse() {
		return false;
	}

	
	public static ParameterCollection getParameterCollection()
	{
		return (ParameterCollection) RuleContext.getCurrent().data.get(paramsKey);
	}
	
	
	public static void setParameterCollection(ParameterCollection params)
	{
		RuleContext.getCurrent().put(paramsKey, params);
	}

	
    /**
     * Compares the cost type to "Expense", ignoring case. An empty cost type gives false.
     */
    public static boolean isExpenseLine(LedesInvoiceDetail id) throws Exception
    {
    	boolean retValue = false;
    	
    	Util.check(id, "Ledes line item");
    	String costType = id.getCostType_cd();
    	if(!isEmpty(costType) && expTypeCode.equalsIgnoreCase(costType))
    		retValue = true;
    	
    	return retValue;
    }


    /**
     * Same test as isExpenseLine, against "Fee".
     */
    public static boolean isFeeLine(LedesInvoiceDetail id) throws Exception
    {
    	boolean retValue = false;
    	
    	Util.check(id, "Ledes line item");
    	String costType = id.getCostType_cd();
    	if(!isEmpty(costType) && feeTypeCode.equalsIgnoreCase(costType))
    		retValue = true;
    	
    	return retValue;
    }

    /**
     * Sets the Collaborati flag when the trimmed import source matches Invoice.SOURCE_COLLABORATI,
     * ignoring case. It only ever sets true, so the flag stays set on this instance for later
     * invoices.
     */
    public void onHead(Invoice invoiceHead)
    {
    	if (invoiceHead != null)
    	{
    		String importSource = Util.trimToEmpty(invoiceHead.getImportSource());
    		String collaboratiSource = Invoice.SOURCE_COLLABORATI;
    		if (importSource.equalsIgnoreCase(collaboratiSource))
    		{
    			setCollaboratiInvoice(true);
    			Log.debug("This is a Collaborati invoice. No Suite Invoice Audit validations should be done.");
    		}
    	}
    }
    
	public boolean isCollaboratiInvoice() 
	{
		return isCollaboratiInvoice;
	}


	public void setCollaboratiInvoice(boolean isCollaboratiInvoice) 
	{
		this.isCollaboratiInvoice = isCollaboratiInvoice;
	}
	
	
	/**
	 * ledesDetail is dereferenced without a check, so null throws NullPointerException.
	 */
	public static boolean isLedes2000Import(LedesInvoiceDetail ledesDetail)
	{
		boolean retValue = Convert.toBoolean(ledesDetail.getIsLedes2000Import());
		return retValue;
	}
}
