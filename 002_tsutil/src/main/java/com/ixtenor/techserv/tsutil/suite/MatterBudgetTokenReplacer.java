/*
 * Fills the budget tokens of a matter token replacer from one matter budget record. The
 * constructors register the nineteen budget token names first and then, if given an id or a
 * budget, load it; the id path queries the MatterBudget table and resolves the approver, billing
 * entity, comments, phase, task and entering user through helper lookups. setBudget(MatterBudget)
 * then pushes each field through the inherited typed put methods (string, integer, currency,
 * decimal, date, date-time) and also sets the matter when the budget names one. The active and
 * inactive labels are instance state read only when setBudgetActive runs.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.bsicommon.LkupEntity;
import com.ixtenor.dataclasses.bsicommon.LongComments;
import com.ixtenor.dataclasses.bsicommon.Users;
import com.ixtenor.dataclasses.matter.MatterBudget;
import com.ixtenor.dataclasses.matter.Phase;
import com.ixtenor.dataclasses.matter.Task;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class MatterBudgetTokenReplacer extends MatterTokenReplacer {

	public static final String budgetIdToken = "BudgetId";
	public static final String budgetActiveToken = "BudgetActive";
	public static final String budgetApprovedByToken = "BudgetApprovedBy";
	public static final String budgetApprovedDateToken = "BudgetApprovedDate";
	public static final String budgetBillingEntityToken = "BudgetBillingEntity";
	public static final String budgetAmountToken = "BudgetAmount";
	public static final String budgetAmountForeignToken = "BudgetAmountForeign";
	public static final String budgetHoursToken = "BudgetHours";
	public static final String budgetCommentsToken = "BudgetComments";
	public static final String budgetConversionRateToken = "BudgetConversionRate";
	public static final String budgetCurrencyToken = "BudgetCurrency";
	public static final String budgetDescriptionToken = "BudgetDescription";
	public static final String budgetEndDateToken = "BudgetEndDate";
	public static final String budgetEnteredByToken = "BudgetEnteredBy";
	public static final String budgetEnteredDateToken = "BudgetEnteredDate";
	public static final String budgetPhaseToken = "BudgetPhase";
	public static final String budgetStartDateToken = "BudgetStartDate";
	public static final String budgetTaskToken = "BudgetTask";
	public static final String budgetTypeToken = "BudgetType";

	/**
	 * Lists every budget token constant, all nineteen, so the constructor can register them in one
	 * call; field initializers run after super() returns, so the array is already filled when the
	 * constructor body uses it.
	 */
	private final String[] tokens = { budgetIdToken, budgetActiveToken, budgetApprovedByToken, budgetApprovedDateToken, budgetBillingEntityToken,
			budgetAmountToken, budgetAmountForeignToken, budgetHoursToken, budgetCommentsToken, budgetConversionRateToken, budgetCurrencyToken,
			budgetDescriptionToken, budgetEndDateToken, budgetEnteredByToken, budgetEnteredDateToken, budgetPhaseToken, budgetStartDateToken,
			budgetTaskToken, budgetTypeToken, };

	/**
	 * Default labels that setBudgetActive writes; a budget passed to a constructor is applied
	 * immediately, so changing these afterwards only affects later setBudgetActive or setBudget
	 * calls.
	 */
	private String activeString = "Active";
	private String inactiveString = "Inactive";

	/**
	 * Creates a BudgetTokenReplacer
	 * 
	 * @throws Exception
	 */
	public MatterBudgetTokenReplacer() throws Exception {
		super();
		registerTokens(tokens);
	}

	/**
	 * Creates a BudgetTokenReplacer with the budget for the provided budget id
	 * 
	 * @param budgetId
	 * @throws Exception
	 */
	public MatterBudgetTokenReplacer(Integer budgetId) throws Exception {
		// Chaining to this() registers the tokens before any budget value is put.
		this();
		setBudget(budgetId);
	}

	/**
	 * Instantiate a BudgetTokenReplacer with the provided budget
	 * 
	 * @param budget
	 * @throws Exception
	 */
	public MatterBudgetTokenReplacer(MatterBudget budget) throws Exception {
		this();
		setBudget(budget);
	}

	public void setBudgetId(Integer value) throws Exception {
		putIntegerValue(budgetIdToken, value);
	}

	/**
	 * Maps the flag to the current label, e.g. true gives "Active" unless setActiveString replaced
	 * it.
	 */
	public void setBudgetActive(boolean isActive) throws Exception {
		String strValue = null;
		if (isActive) {
			strValue = activeString;
		} else {
			strValue = inactiveString;
		}

		putStringValue(budgetActiveToken, strValue);
	}

	public void setBudgetApprovedBy(String value) throws Exception {
		putStringValue(budgetApprovedByToken, value);
	}

	public void setBudgetApprovedDate(Date date) throws Exception {
		putDateValue(budgetApprovedDateToken, date);
	}

	public void setBudgetBillingEntity(String value) throws Exception {
		putStringValue(budgetBillingEntityToken, value);
	}

	public void setBudgetAmount(BigDecimal bigDecimal) throws Exception {
		putCurrencyValue(budgetAmountToken, bigDecimal);
	}

	public void setBudgetAmountForeign(BigDecimal bigDecimal) throws Exception {
		putCurrencyValue(budgetAmountForeignToken, bigDecimal);
	}

	public void setBudgetHours(BigDecimal value) throws Exception {
		putDecimalValue(budgetHoursToken, value);
	}

	public void setBudgetComments(String value) throws Exception {
		putStringValue(budgetCommentsToken, value);
	}

	public void setBudgetConversionRate(BigDecimal value) throws Exception {
		putDecimalValue(budgetConversionRateToken, value);
	}

	public void setBudgetCurrency(String value) throws Exception {
		putStringValue(budgetCurrencyToken, value);
	}

	public void setBudgetDescription(String value) throws Exception {
		putStringValue(budgetDescriptionToken, value);
	}

	public void setBudgetEndDate(Date value) throws Exception {
		putDateValue(budgetEndDateToken, value);
	}

	public void setBudgetEnteredBy(String value) throws Exception {
		putStringValue(budgetEnteredByToken, value);
	}

	public void setBudgetEnteredDate(Timestamp timestamp) throws Exception {
		putDateTimeValue(budgetEnteredDateToken, timestamp);
	}

	public void setBudgetPhase(String value) throws Exception {
		putStringValue(budgetPhaseToken, value);
	}

	public void setBudgetStartDate(Date date) throws Exception {
		putDateValue(budgetStartDateToken, date);
	}

	public void setBudgetTask(String value) throws Exception {
		putStringValue(budgetTaskToken, value);
	}

	public void setBudgetType(String value) throws Exception {
		putStringValue(budgetTypeToken, value);
	}

	/**
	 * Loads by id and fills the tokens; a null id sets nothing and only logs at debug level.
	 */
	protected void setBudget(Integer budgetId) throws Exception {
		Log.beginLibTrace(budgetId);

		try {

			if (budgetId != null) {

				MatterBudget budget = retrieveBudget(budgetId);

				if (budget != null) {
					setBudget(budget);
				} else {
					Log.error("No budget found for budget id: " + budgetId);
				}

				// Runs even when no budget was found, so the BudgetId token is still filled from
				// the argument; when one was found this repeats the value setBudget already put.
				setBudgetId(budgetId);

			} else {
				Log.debug("Budget id is null; No values set");
			}

		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Returns null when the row is missing or the query throws, because every exception is caught
	 * and logged here. If a reference lookup throws after the row is read, the budget is still
	 * returned with the remaining references left unset.
	 */
	protected MatterBudget retrieveBudget(Integer budgetId) {
		MatterBudget retValue = null;
		Log.beginLibTrace(budgetId);

		try {
			Util.check(budgetId, "Budget Id is null");

			final String sql = "select :COLNAMES: from :TQ:MatterBudget where (matterBudget_id = ?)";

			Object[] params = { budgetId };

			// Column names that Sql.selectUnique maps onto the MatterBudget fields; BudgetTime is
			// the column later read as the budget hours.
			String[] colNames = {

			"Active",

			"ApprovedBy_EID",

			"ApprovedDate",

			"BillingEntity_EID",

			"BudgetAmount",

			"BudgetAmountForeign",

			"BudgetTime",

			"Comments_ID",

			"ConversionRate",

			"Currency_CD",

			"Description",

			"EndDate",

			"EnteredBy_ID",

			"EnteredDate",

			"MatterBudget_ID",

			"MatterNumber_ID",

			"Phase_ID",

			"StartDate",

			"Task_ID",

			"Type_CD"

			};

			retValue = (MatterBudget) Sql.selectUnique(sql, params, colNames, MatterBudget.class);

			if (retValue != null) {
				// populate references
				// Entity Object

				retValue.setApprovedBy(retrieveEntity(retValue.getApprovedBy_eid()));

				// Each retrieve helper returns null for a null id, so an absent foreign key leaves
				// the reference null, which setBudget(MatterBudget) checks before reading its
				// name.
				retValue.setBillingEntity(retrieveEntity(retValue.getBillingEntity_eid()));

				// Long Comments Object

				retValue.setComments(retrieveLongComments(retValue.getComments_id()));

				// Phase Object

				retValue.setPhase(retrievePhase(retValue.getPhase_id()));

				// Task Object

				retValue.setTask(retrieveTask(retValue.getTask_id()));

				// Users Object

				retValue.setEnteredBy(retrieveUser(retValue.getEnteredBy_id()));

			}

		} catch (Exception e) {
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Guards against a null id so CommentsUtil is only called with a real comments id.
	 */
	protected LongComments retrieveLongComments(Integer commentsId) {

		LongComments retVal = null;

		if (commentsId != null) {
			retVal = CommentsUtil.retrieveLongComments(commentsId);
		}

		return retVal;
	}

	private Phase retrievePhase(Integer phaseId) throws Exception {
		Phase retVal = null;

		if (phaseId != null) {
			retVal = PhaseTaskUtil.retrievePhase(phaseId);
		}

		return retVal;
	}

	private Task retrieveTask(Integer taskId) throws Exception {
		Task retVal = null;

		if (taskId != null) {
			retVal = PhaseTaskUtil.retrieveTask(taskId);
		}

		return retVal;
	}

	private Users retrieveUser(Integer userId) throws Exception {
		Users retVal = null;

		if (userId != null) {
			// Selects every column of the Users row by id; the replacer later reads only the login
			// name from it.
			retVal = Sql.selectUnique("select :COLNAMES: from :TQ:Users where (user_id = ?)", new Object[] { userId }, new String[] { "*" }, Users.class);
		}

		return retVal;
	}

	/**
	 * Used for both the approver and the billing entity ids despite the parameter name.
	 */
	private LkupEntity retrieveEntity(Integer approvedById) throws Exception {
		LkupEntity retVal = null;

		if (approvedById != null) {
			retVal = EntityUtil.retrieveLkupEntity(approvedById);
		}

		return retVal;
	}

	protected String getActiveString() {
		return activeString;
	}

	protected String getInactiveString() {
		return inactiveString;
	}

	/**
	 * Allows users to override the Strings used for active and inactive (generally when you want something other than
	 * "active" or "inactive").
	 * 
	 * @param activeString
	 */
	protected void setActiveString(String activeString) {
		// Takes effect on the next setBudgetActive call; a value already put is not rewritten.
		this.activeString = activeString;
	}

	/**
	 * Allows users to override the Strings used for active and inactive (generally when you want something other than
	 * "active" or "inactive").
	 * 
	 * @param inactiveString
	 */
	protected void setInactiveString(String inactiveString) {
		this.inactiveString = inactiveString;
	}

	/**
	 * Sets the Budget to uses with this TokenReplacer
	 * 
	 * @param budget
	 * @throws Exception
	 */
	protected void setBudget(MatterBudget budget) throws Exception {
		// A null budget changes nothing. Values that come from a referenced object are put only
		// when that object is non-null, so otherwise no put is made for that token and it keeps
		// whatever it held before, for example from an earlier budget on the same replacer.
		if (budget != null) {
			if (budget.getMatterNumber_id() != null) {
				// The matter is set only when the budget carries a matter id, so the parent's
				// matter tokens stay as they were otherwise.
				setMatter(budget.getMatterNumber_id());
			}

			setBudgetId(budget.getMatterBudget_id());

			// The stored Active value is converted to a boolean and then to the active or inactive
			// label.
			setBudgetActive(Convert.toBoolean(budget.getActive()));

			setBudgetAmount(Convert.toBigDecimal(budget.getBudgetAmount()));

			setBudgetAmountForeign(Convert.toBigDecimal(budget.getBudgetAmountForeign()));

			if (budget.getApprovedBy() != null) {
				setBudgetApprovedBy(budget.getApprovedBy().getName());
			}

			setBudgetApprovedDate(budget.getApprovedDate());

			if (budget.getBillingEntity() != null) {
				setBudgetBillingEntity(budget.getBillingEntity().getName());
			}

			if (budget.getComments() != null) {
				setBudgetComments(budget.getComments().getComments());
			}

			setBudgetConversionRate(Convert.toBigDecimal(budget.getConversionRate()));

			setBudgetCurrency(budget.getCurrency_cd());

			setBudgetDescription(budget.getDescription());
			setBudgetEndDate(budget.getEndDate());

			if (budget.getEnteredBy() != null) {
				// The user is shown by login name, while the approver and billing entity are shown
				// by entity name.
				setBudgetEnteredBy(budget.getEnteredBy().getLoginName());
			}

			setBudgetEnteredDate(budget.getEnteredDate());

			if (budget.getPhase() != null) {
				// Phase and task tokens both take the object's Acca value rather than a
				// description.
				setBudgetPhase(budget.getPhase().getAcca());
			}

			setBudgetStartDate(budget.getStartDate());

			if (budget.getTask() != null) {
				setBudgetTask((budget.getTask().getAcca()));
			}

			// Hours come from the BudgetTime column and are put as a decimal, not as currency like
			// the amounts.
			setBudgetHours(Convert.toBigDecimal(budget.getBudgetTime()));

			setBudgetType(budget.getType_cd());

		}

	}

}
