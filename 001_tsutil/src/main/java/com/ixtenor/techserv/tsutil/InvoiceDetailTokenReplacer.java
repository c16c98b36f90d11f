/*
 * Fills the token values held by BaseTokenReplacer with display strings taken from one invoice
 * detail line. Every constructor first registers all eighteen token names. The detail then comes
 * either as an object or as an id that is looked up with a fixed field list. setInvoiceDetail
 * passes each scalar field through formatCurrency, formatDecimal or formatDate, or uses it as is,
 * before storing it under its token. Related objects (comments, professional, phase, task, vendor)
 * are read only when present, so their tokens are left unset otherwise.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.invoice.InvoiceDetail;
import com.ixtenor.util.SearchCondition;

public class InvoiceDetailTokenReplacer extends BaseTokenReplacer
{

	/**
	 * Filled with the professional's name through setTimekeeperName.
	 */
	public static final String timekeeperNameToken 		= "Professional";
	public static final String vendorNameToken 			= "VendorName";
	public static final String lineItemDateToken 		= "LineItemDate";
	public static final String costTypeToken 			= "CostType";
	public static final String phaseCodeToken 			= "Phase";
	public static final String taskCodeToken 			= "Task";
	public static final String activityTypeToken 		= "ActivityType";
	public static final String expenseTypeToken			= "ExpenseType";
	public static final String hoursOrUnitsToken 		= "HoursOrUnits";
	public static final String adjustmentTypeToken		= "AdjustmentType";
	public static final String rateToken 				= "Rate";
	public static final String adjustmentDateToken		= "AdjustmentDate";
	public static final String originalAmountToken 		= "OriginalAmount";
	public static final String adjustmentAmountToken	= "AdjustmentAmount";
	public static final String discountAmountToken 		= "DiscountAmount";
	/**
	 * Filled from the detail's adjustedPreTaxNativeAmount, not from a field of the same name.
	 */
	public static final String adjustedBilledAmountToken= "AdjustedBilledAmount";
	/**
	 * Holds the line item amount, written by setLineItemAmount.
	 */
	public static final String adjustedAmountToken 		= "AdjustedBaseAmount";
	public static final String commentsToken		= "Comments";

	/**
	 * The no-arg constructor registers exactly these names; a token constant left out of this
	 * array is not registered.
	 */
	private static final String[] allTokens =
	{
		timekeeperNameToken,
		vendorNameToken,
		lineItemDateToken,
		costTypeToken,
		phaseCodeToken,
		taskCodeToken,
		activityTypeToken,
		expenseTypeToken,
		hoursOrUnitsToken,
		adjustmentTypeToken,
		rateToken,
		adjustmentDateToken,
		originalAmountToken,
		adjustmentAmountToken,
		discountAmountToken,
		adjustedBilledAmountToken,
		adjustedAmountToken,
		commentsToken
	};

	/*********************
	 * CONSTRUCTORS
	 *********************/

	public InvoiceDetailTokenReplacer()
	throws Exception
	{
		// Registration comes first so the chained constructors can store values against registered
		// tokens.
		registerTokens(allTokens);
	}

	public InvoiceDetailTokenReplacer(InvoiceDetail id)
	throws Exception
	{
		// Chaining to this() registers the tokens before the detail's values are stored.
		this();
		setInvoiceDetail(id);
	}

	public InvoiceDetailTokenReplacer(Integer invoiceDetailId)
	throws Exception
	{
		this();
		// A null id or an id with no matching record leaves the tokens registered but without
		// values.
		setInvoiceDetail(invoiceDetailId);
	}



	/******************************
	 * PUBLIC METHODS
	 ******************************/

	/**
	 * Auto-populate the token values from the member objects of the
	 * passed invoice detail (if not null)
	 */
	public void setInvoiceDetail(InvoiceDetail id)
	throws Exception
	{
		// A null detail does nothing and logs nothing.
		if (id != null)
		{
			this.setActivityType(id.getActivity_cd());
			// The line item amount goes to the AdjustedBaseAmount token, since setLineItemAmount
			// writes adjustedAmountToken.
			this.setLineItemAmount(formatCurrency(id.getLineItemAmount()));
			this.setCostType(id.getCostType_cd());
			// Comments, professional, phase, task and vendor are nested objects, so each is
			// null-checked before it is read.
			if (id.getComments() != null)
			{
				this.setComments(id.getComments().getComments());
			}
			this.setHoursOrUnits(formatDecimal(id.getHoursOrUnits()));
			this.setLineItemDate(formatDate(id.getLineItemDate()));
			if (id.getProfessional() != null)
			{
				this.setTimekeeperName(id.getProfessional().getName());
			}
			if (id.getPhase() != null)
			{
				this.setPhaseCode(id.getPhase().getPhaseName());
			}
			if (id.getTask() != null)
			{
				this.setTaskCode(id.getTask().getTaskName());
			}
			this.setRate(formatCurrency(id.getRate()));
			this.setAdjustmentDate(formatDate(id.getAdjustmentDate()));
			this.setOriginalAmount(formatCurrency(id.getOriginalAmount()));
			// The adjusted billed amount token takes the pre-tax native amount.
			this.setAdjustedBilledAmount(formatCurrency(id.getAdjustedPreTaxNativeAmount()));
			this.setDiscountAmount(formatCurrency(id.getDiscountAmount()));
			this.setAdjustmentAmount(formatCurrency(id.getAdjustmentAmount()));
			this.setExpenseType(id.getExpense_cd());
			this.setAdjustmentType(id.getAdjustment_cd());
			if (id.getProfessionalVendor() != null)
			{
				this.setVendorName(id.getProfessionalVendor().getName());
			}
		}
	}

	/**
	 * Look up the invoice detail with the given id (if not null) and
	 * auto-populate the token values from it
	 */
	public void setInvoiceDetail(Integer invoiceDetailId)
	throws Exception
	{
		Log.beginLibTrace(invoiceDetailId);

		try
		{
			// A null id only logs at debug level and a missing record logs an error; neither case
			// throws, though storing the values can.
			if (invoiceDetailId != null)
			{
				InvoiceDetail invoiceDetail = retrieveInvoiceDetail(invoiceDetailId);

				if (invoiceDetail != null)
				{
					this.setInvoiceDetail(invoiceDetail);
				}
				else
				{
					Log.error("No invoice detail found for id: " + invoiceDetailId);
				}
			}
			else
			{
				Log.debug("Invoice detail id is null; No values set");
			}
		}
		finally
		{
			Log.endLibTrace();
		}
	}

	/**
	 * Set the Activity Type token.
	 */
	public void setActivityType(String value)
	throws Exception
	{
		putValue(activityTypeToken, value);
	}

	/**
	 * Set the Adjusted Base Amount.
	 */
	public void setLineItemAmount(String value)
	throws Exception
	{
		// Writes the AdjustedBaseAmount token even though the method is named for the line item
		// amount.
		putValue(adjustedAmountToken, value);
	}


	/**
	 * Set the cost type.
	 */
	public void setCostType(String value)
	throws Exception
	{
		putValue(costTypeToken, value);
	}


	/**
	 * Set the comment.
	 */
	public void setComments(String value)
	throws Exception
	{
		putValue(commentsToken, value);
	}
	
	/**
	 * Set the hours or units.
	 */
	public void setHoursOrUnits(String value)
	throws Exception
	{
		putValue(hoursOrUnitsToken, value);
	}


	/**
	 * Set the line item date.
	 */
	public void setLineItemDate(String value)
	throws Exception
	{
		putValue(lineItemDateToken, value);
	}


	/**
	 * Set the timekeeper name.
	 */
	public void setTimekeeperName(String value)
	throws Exception
	{
		putValue(timekeeperNameToken, value);
	}


	/**
	 * Set the phase code.
	 */
	public void setPhaseCode(String value)
	throws Exception
	{
		putValue(phaseCodeToken, value);
	}


	/**
	 * Set the task code.
	 */
	public void setTaskCode(String value)
	throws Exception
	{
		putValue(taskCodeToken, value);
	}

	/**
	 * Set the rate.
	 */
	public void setRate(String value)
	throws Exception
	{
		putValue(rateToken, value);
	}


	/**
	 * Set the adjustment date.
	 */
	public void setAdjustmentDate(String value)
	throws Exception
	{
		putValue(adjustmentDateToken, value);
	}

	/**
	 * Set the original amount.
	 */
	public void setOriginalAmount(String value)
	throws Exception
	{
		putValue(originalAmountToken, value);
	}

	/**
	 * Set the adjusted billed amount.
	 */
	public void setAdjustedBilledAmount(String value)
	throws Exception
	{
		putValue(adjustedBilledAmountToken, value);
	}

	/**
	 * Set the discount amount.
	 */
	public void setDiscountAmount(String value)
	throws Exception
	{
		putValue(discountAmountToken, value);
	}

	/**
	 * Set the Adjustment amount.
	 */
	public void setAdjustmentAmount(String value)
	throws Exception
	{
		putValue(adjustmentAmountToken, value);
	}

	/**
	 * Set the Expense Type.
	 */
	public void setExpenseType(String value)
	throws Exception
	{
		putValue(expenseTypeToken, value);
	}

	/**
	 * Set the adjustment type.
	 */
	public void setAdjustmentType(String value)
	throws Exception
	{
		putValue(adjustmentTypeToken, value);
	}

	/**
	 * set the vendor name.
	 */
	public void setVendorName(String value)
	throws Exception
	{
		putValue(vendorNameToken, value);
	}

	/*********************************
	 * PROTECTED METHODS
	 ********************************/
	protected InvoiceDetail retrieveInvoiceDetail(Integer invoiceDetailId)
	{
		InvoiceDetail retValue = null;

		Log.beginLibTrace(invoiceDetailId);

		try
		{
			// If this check throws, the catch below logs it and the method returns null.
			Util.check(invoiceDetailId, "InvoiceDetail Id is null");

			SearchCondition[] criteria =
			{
				Expr.isEqual("invoiceDetail_id", invoiceDetailId)
			};

			// Fetches only the paths that setInvoiceDetail reads, all eighteen of them; a token
			// sourced from another field must also be listed here, or it stays empty when the
			// detail is looked up by id.
			String[] fields =
			{
				"phase.phaseName",
				"task.taskName",
				"activity_cd",
				"adjustedPreTaxNativeAmount",
				"adjustmentAmount",
				"adjustmentDate",
				"adjustment_cd",
				"comments.comments",
				"costType_cd",
				"discountAmount",
				"expense_cd",
				"hoursOrUnits",
				"lineItemAmount",
				"lineItemDate",
				"originalAmount",
				"professionalVendor.name",
				"professional.name",
				"rate"
			};

			// Looks up the detail by invoiceDetail_id; any exception is logged and null is
			// returned, which setInvoiceDetail(Integer) reports as "not found".
			retValue = DbBase.retrieveUniqueObject(InvoiceDetail.class, criteria, fields);
		}
		catch (Exception e)
		{
			Log.exception(e);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}

		return retValue;
	}



}
