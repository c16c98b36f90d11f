/*
 * Fills a BaseTokenReplacer with the values of one invoice line item, so that text containing
 * these token names can have them replaced. The no-argument constructor registers every token name
 * and ties the two timekeeper names to the professional names. Values come from the typed setters,
 * from an InvoiceDetail object, or from an invoice detail id that retrieveInvoiceDetailInfo loads
 * with one joined query into the nested InvoiceDetailInfo. Each setter passes its value to the
 * base-class put method for its kind: string, date, decimal or currency.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.invoice.InvoiceDetail;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.util.CurrencyInfo;

import java.util.Date;

public class InvoiceDetailTokenReplacer extends BaseTokenReplacer
{
    public static final String professionalToken = "Professional";
    public static final String timekeeperToken = "Timekeeper";
    public static final String professionalVendorToken = "ProfessionalVendor";
    public static final String timekeeperVendorToken = "TimekeeperVendor";
    public static final String lineItemDateToken = "LineItemDate";
    public static final String costTypeToken = "CostType";
    public static final String phaseCodeToken = "PhaseCode";
    public static final String phaseNameToken = "PhaseName";
    public static final String taskCodeToken = "TaskCode";
    public static final String taskNameToken = "TaskName";
    public static final String activityTypeToken = "ActivityType";
    public static final String expenseTypeToken = "ExpenseType";
    public static final String hoursOrUnitsToken = "HoursOrUnits";
    public static final String adjustmentTypeToken = "AdjustmentType";
    public static final String billedRateToken = "BilledRate";
    public static final String adjustmentDateToken = "AdjustmentDate";
    public static final String lineItemOriginalAmountToken = "LineItemOriginalAmount";
    public static final String lineItemAdjustmentToken = "LineItemAdjustment";
    public static final String lineItemDiscountToken = "LineItemDiscount";
    public static final String lineItemAdjustedPreTaxBilledToken = "LineItemAdjustedPreTaxBilled";
    public static final String lineItemAdjustedBaseToken = "LineItemAdjustedBase";
    public static final String lineItemCommentsToken = "LineItemComments";

    /**
     * Every token constant, gathered in one array that the no-argument constructor hands to
     * registerTokens; a constant left out of this array is not registered.
     */
    private final String[] tokens = new String[] {
            professionalToken,
            timekeeperToken,
            professionalVendorToken,
            timekeeperVendorToken,
            lineItemDateToken,
            costTypeToken,
            phaseCodeToken,
            phaseNameToken,
            taskCodeToken,
            taskNameToken,
            activityTypeToken,
            expenseTypeToken,
            hoursOrUnitsToken,
            adjustmentTypeToken,
            billedRateToken,
            adjustmentDateToken,
            lineItemOriginalAmountToken,
            lineItemAdjustmentToken,
            lineItemDiscountToken,
            lineItemAdjustedPreTaxBilledToken,
            lineItemAdjustedBaseToken,
            lineItemCommentsToken,
    };

    /**
     * Creates a token replacer and registers the invoice detail tokens and their aliases.
     * @throws Exception
     */
    public InvoiceDetailTokenReplacer () throws Exception
    {
        // Both timekeeper names are registered as tokens here and then tied by alias to the
        // professional names.
        registerTokens (tokens);
        // setTimekeeper and setTimekeeperVendor also write to the professional tokens, so each
        // timekeeper word shares one value with its professional counterpart.
        registerAlias (professionalToken, timekeeperToken);
        registerAlias (professionalVendorToken, timekeeperVendorToken);
    }

    public InvoiceDetailTokenReplacer (InvoiceDetail id) throws Exception
    {
        // this() runs first, so the tokens and aliases are registered before any value from the
        // detail is put.
        this ();
        setInvoiceDetail (id);
    }

    public InvoiceDetailTokenReplacer (Integer invoiceDetailId) throws Exception
    {
        this ();
        // The row is loaded through retrieveInvoiceDetailInfo; a missing row is only logged, so
        // construction still succeeds with no values set.
        setInvoiceDetail (invoiceDetailId);
    }

    public void setInvoiceDetail (InvoiceDetail id) throws Exception
    {
        // A null detail leaves every token untouched.
        if (id != null)
        {
            setLineItemDate (id.getLineItemDate ());
            setCostType (id.getCostType_cd ());
            setActivityType (id.getActivity_cd ());
            setExpenseType (id.getExpense_cd ());
            // Hours or units go through Convert.toBigDecimal before the decimal put, while the
            // rate and the amounts below pass to the currency put as their getters return them.
            setHoursOrUnits (Convert.toBigDecimal (id.getHoursOrUnits ()));
            setBilledRate (id.getRate ());
            setAdjustmentType (id.getAdjustment_cd ());
            setAdjustmentDate (id.getAdjustmentDate ());
            setLineItemAdjustment (id.getAdjustmentAmount ());
            setLineItemOriginalAmount (id.getOriginalAmount ());
            setLineItemDiscount (id.getDiscountAmount ());
            setLineItemAdjustedPreTaxBilled (id.getAdjustedPreTaxNativeAmount ());
            // The line item amount fills the LineItemAdjustedBase token; the pre-tax adjusted
            // native amount on the line above fills LineItemAdjustedPreTaxBilled.
            setLineItemAdjustedBase (id.getLineItemAmount ());
            // An InvoiceDetailInfo already carries the joined names and codes as flat strings from
            // retrieveInvoiceDetailInfo, so no related objects are navigated; any other
            // InvoiceDetail takes the else branch.
            if (id instanceof InvoiceDetailInfo)
            {
                InvoiceDetailInfo detailInfo = (InvoiceDetailInfo)id;
                setProfessional (detailInfo.getProfessionalName ());
                setProfessionalVendor (detailInfo.getProfessionalVendorName ());
                setPhaseCode (detailInfo.getPhaseCode ());
                setPhaseName (detailInfo.getPhaseName ());
                setTaskCode (detailInfo.getTaskCode ());
                setTaskName (detailInfo.getTaskName ());
                setLineItemComments (detailInfo.getDetailComments ());
            }
            else
            {
                // Each related object is checked for null first; when one is absent, this call
                // leaves its tokens as they were.
                if (id.getProfessional () != null)
                    setProfessional (id.getProfessional ().getName ());
                if (id.getProfessionalVendor () != null)
                    setProfessionalVendor (id.getProfessionalVendor ().getName ());
                if (id.getPhase () != null)
                {
                    // The phase code is the phase's acca value, the same column the query aliases
                    // as PhaseCode; the task code below follows the same rule.
                    setPhaseCode (id.getPhase ().getAcca ());
                    setPhaseName (id.getPhase ().getPhaseName ());
                }
                if (id.getTask () != null)
                {
                    setTaskCode (id.getTask ().getAcca ());
                    setTaskName (id.getTask ().getTaskName ());
                }
                if (id.getComments () != null)
                    setLineItemComments (id.getComments ().getComments ());
           }

        }
    }

    public void setInvoiceDetail (Integer invoiceDetailId) throws Exception
    {
        // The id is passed to the trace call, and the trace is closed in finally even when loading
        // throws.
        Log.beginLibTrace (invoiceDetailId);
        try
        {
            // A null id and a missing row are both logged rather than thrown, so the caller keeps
            // a replacer with no new values.
            if (invoiceDetailId != null)
            {
                InvoiceDetailInfo detailInfo = retrieveInvoiceDetailInfo (invoiceDetailId);
                if (detailInfo != null)
                    setInvoiceDetail (detailInfo);
                else
                    Log.error ("No invoice detail found for id: " + invoiceDetailId);
            }
            else
                Log.debug ("Invoice detail id is null; No values set");
        }
        finally
        {
            Log.endLibTrace ();
        }
    }

    public void setActivityType (String value) throws Exception
    {
        putStringValue (activityTypeToken, value);
    }

    /**
     * Amounts go through putCurrencyValue, so their formatting is left to the base class rather
     * than done here.
     */
    public void setLineItemAdjustedBase (Number value) throws Exception
    {
        putCurrencyValue (lineItemAdjustedBaseToken, value);
    }


    public void setCostType (String value) throws Exception
    {
        putStringValue (costTypeToken, value);
    }

    public void setLineItemComments (String value) throws Exception
    {
        putStringValue (lineItemCommentsToken, value);
    }

    /**
     * Hours or units use the decimal put rather than the currency put used for the amounts.
     */
    public void setHoursOrUnits (Number value) throws Exception
    {
        putDecimalValue (hoursOrUnitsToken, value);
    }

    public void setLineItemDate (Date value) throws Exception
    {
        putDateValue (lineItemDateToken, value);
    }

    public void setProfessional (String value) throws Exception
    {
        putStringValue (professionalToken, value);
    }

    public void setPhaseCode (String value) throws Exception
    {
        putStringValue (phaseCodeToken, value);
    }

    public void setPhaseName (String value) throws Exception
    {
        putStringValue (phaseNameToken, value);
    }

    public void setTaskCode (String value) throws Exception
    {
        putStringValue (taskCodeToken, value);
    }

    public void setTaskName (String value) throws Exception
    {
        putStringValue (taskNameToken, value);
    }

    public void setBilledRate (Number value) throws Exception
    {
        putCurrencyValue (billedRateToken, value);
    }

    public void setAdjustmentDate (Date value) throws Exception
    {
        putDateValue (adjustmentDateToken, value);
    }

    public void setLineItemOriginalAmount (Number value) throws Exception
    {
        putCurrencyValue (lineItemOriginalAmountToken, value);
    }

    public void setLineItemAdjustedPreTaxBilled (Number value) throws Exception
    {
        putCurrencyValue (lineItemAdjustedPreTaxBilledToken, value);
    }

    public void setLineItemDiscount (Number value) throws Exception
    {
        putCurrencyValue (lineItemDiscountToken, value);
    }

    public void setLineItemAdjustment (Number value) throws Exception
    {
        putCurrencyValue (lineItemAdjustmentToken, value);
    }

    public void setExpenseType (String value) throws Exception
    {
        putStringValue (expenseTypeToken, value);
    }

    public void setAdjustmentType (String value) throws Exception
    {
        putStringValue (adjustmentTypeToken, value);
    }

    public void setProfessionalVendor (String value) throws Exception
    {
        putStringValue (professionalVendorToken, value);
    }

    /**
     * Writes the professional token, not timekeeperToken, so whichever of setProfessional and
     * setTimekeeper runs last decides the shared value.
     */
    public void setTimekeeper (String value) throws Exception
    {
        setProfessional (value);
    }

    /**
     * Writes the professional vendor token, so this call and setProfessionalVendor overwrite each
     * other.
     */
    public void setTimekeeperVendor (String value) throws Exception
    {
        setProfessionalVendor (value);
    }

    /**
     * Loads one invoice detail in a single query together with the names of its professional and
     * vendor, its phase and task, and its long comment; the returned object drives the
     * InvoiceDetailInfo branch of setInvoiceDetail.
     */
    public static InvoiceDetailInfo retrieveInvoiceDetailInfo (Integer invoiceDetailId) throws Exception
    {
        InvoiceDetailInfo retValue = null;
        Log.beginLibTrace ();
        try
        {
            // The id is checked before any SQL runs.
            Util.check (invoiceDetailId, "Invoice Detail Id");
            // Every join is a LEFT JOIN, so a line item with no professional, vendor, phase, task
            // or comment still returns one row, with those columns null. Aliases such as
            // ProfessionalName, PhaseCode and DetailComments match the properties of
            // InvoiceDetailInfo, and AdjustedPreTaxNativeAmount matches the getter that
            // setInvoiceDetail reads. The LongComments join also requires origin table
            // INVOICEDETAIL and origin column COMMENTS_ID, compared after UPPER, so the stored
            // case does not matter.
            String sql = "SELECT id.activity_cd, id.adjustedNativeAmountPreTax AS AdjustedPreTaxNativeAmount, id.adjustmentAmount, id.adjustmentDate, id.adjustment_cd, id.costType_cd, id.discountAmount, id.expense_cd, id.hoursOrUnits, id.lineItemAmount, id.lineItemDate, id.originalAmount, id.rate, "
                + "professional.name AS ProfessionalName,  "
                + "professionalVendor.name AS ProfessionalVendorName,  "
                + "phase.acca AS PhaseCode, phase.phaseName, "
                + "task.acca AS TaskCode, task.taskName,  "
                + "lc.comments AS DetailComments "
                + "FROM :TQ:InvoiceDetail id "
                + "LEFT JOIN :TQ:Entity professional ON (professional.Entity_EID = id.Professional_EID) "
                + "LEFT JOIN :TQ:Entity professionalVendor ON (professionalVendor.Entity_EID = id.ProfessionalVendor_EID) "
                + "LEFT JOIN :TQ:Phase phase ON (phase.Phase_ID = id.Phase_ID) "
                + "LEFT JOIN :TQ:Task task ON (task.Task_ID = id.Task_ID) "
                + "LEFT JOIN :TQ:LongComments lc ON (lc.Comments_ID = id.Comments_ID) AND (UPPER(lc.OriginTableName) = 'INVOICEDETAIL') AND (UPPER(lc.OriginColumnName) = 'COMMENTS_ID') "
                + "WHERE (id.InvoiceDetail_ID = ?)"
                ;
            Object[] params = new Object[] {invoiceDetailId};
            // The query writes out its own select list and has no :COLNAMES: placeholder, so the
            // column array is empty.
            String[] colNames = new String[] {};
            retValue = Sql.selectUnique (sql, params, colNames, InvoiceDetailInfo.class);
        }
        finally
        {
            Log.endLibTrace (retValue);
        }
        return retValue;
    }

    /**
     * Standalone check: builds a rule context whose UserData carries a new CurrencyInfo, sets
     * every token through its setter, and prints a template with each token wrapped in @ signs
     * after replacement.
     */
    public static void main (String[] args) throws Exception
    {
        UserData userData = new UserData ();
        CurrencyInfo ci = new CurrencyInfo ();
        userData.setCurrencyInfo (ci);
        RuleContext rc = RuleContext.create ();
        rc.setUserData (userData);

        InvoiceDetailTokenReplacer tr = new InvoiceDetailTokenReplacer ();

        Date today = Dates.today ();

        tr.setProfessional ("Professional");
        // setTimekeeper writes the professional token, so this call replaces the "Professional"
        // value set on the line above, and the professional value becomes "Timekeeper".
        tr.setTimekeeper ("Timekeeper");
        tr.setProfessionalVendor ("ProfessionalVendor");
        // In the same way, this call replaces the professional vendor value with
        // "TimekeeperVendor".
        tr.setTimekeeperVendor ("TimekeeperVendor");
        tr.setLineItemDate (today);
        tr.setCostType ("CostType");
        tr.setPhaseCode ("PhaseCode");
        tr.setPhaseName ("PhaseName");
        tr.setTaskCode ("TaskCode");
        tr.setTaskName ("TaskName");
        tr.setActivityType ("ActivityType");
        tr.setExpenseType ("ExpenseType");
        // Doubles are passed where a Number is expected: 1.11 goes through putDecimalValue, while
        // 2.22 and 3.33 to 7.77 go through putCurrencyValue.
        tr.setHoursOrUnits (1.11d);
        tr.setAdjustmentType ("AdjustmentType");
        tr.setBilledRate (2.22d);
        tr.setAdjustmentDate (today);
        tr.setLineItemOriginalAmount (3.33d);
        tr.setLineItemAdjustment (4.44d);
        tr.setLineItemDiscount (5.55d);
        tr.setLineItemAdjustedPreTaxBilled (6.66d);
        tr.setLineItemAdjustedBase (7.77d);
        tr.setLineItemComments ("LineItemComments");

        // Each line prints the token name as a label, followed by the token wrapped in @ signs;
        // the Timekeeper lines use the alias names.
        String test = "Professional: @" + professionalToken + "@\n"
            + "Timekeeper: @" + timekeeperToken + "@\n"
            + "ProfessionalVendor: @" + professionalVendorToken + "@\n"
            + "TimekeeperVendor: @" + timekeeperVendorToken + "@\n"
            + "LineItemDate: @" + lineItemDateToken + "@\n"
            + "CostType: @" + costTypeToken + "@\n"
            + "PhaseCode: @" + phaseCodeToken + "@\n"
            + "PhaseName: @" + phaseNameToken + "@\n"
            + "TaskCode: @" + taskCodeToken + "@\n"
            + "TaskName: @" + taskNameToken + "@\n"
            + "ActivityType: @" + activityTypeToken + "@\n"
            + "ExpenseType: @" + expenseTypeToken + "@\n"
            + "HoursOrUnits: @" + hoursOrUnitsToken + "@\n"
            + "AdjustmentType: @" + adjustmentTypeToken + "@\n"
            + "BilledRate: @" + billedRateToken + "@\n"
            + "AdjustmentDate: @" + adjustmentDateToken + "@\n"
            + "LineItemOriginalAmount: @" + lineItemOriginalAmountToken + "@\n"
            + "LineItemAdjustment: @" + lineItemAdjustmentToken + "@\n"
            + "LineItemDiscount: @" + lineItemDiscountToken + "@\n"
            + "LineItemAdjustedPreTaxBilled: @" + lineItemAdjustedPreTaxBilledToken + "@\n"
            + "LineItemAdjustedBase: @" + lineItemAdjustedBaseToken + "@\n"
            + "LineItemComments: @" + lineItemCommentsToken + "@\n"
            ;

        System.out.println (tr.replaceTokens (test));
    }

    /**
     * Storage class for shared invoice detail data
     */
    public static class InvoiceDetailInfo extends InvoiceDetail {
        private static final long serialVersionUID = -5797727073149588518L;

        /**
         * Flat values filled from the query's aliased columns, such as ProfessionalName, PhaseCode
         * and TaskCode; each stays null when its LEFT JOIN finds no matching row.
         */
        private String professionalName;
        private String professionalVendorName;
        private String phaseCode;
        private String phaseName;
        private String taskCode;
        private String taskName;
        /**
         * Holds the long comment text aliased as DetailComments in the query; setInvoiceDetail
         * reads it for the LineItemComments token.
         */
        private String detailComments;

        /**
         * @return Returns the professionalName.
         */
        public String getProfessionalName() {
            return professionalName;
        }

        /**
         * @param professionalName
         *            The professionalName to set.
         */
        public void setProfessionalName(String professionalName) {
            this.professionalName = professionalName;
        }

        /**
         * @return Returns the professionalVendorName.
         */
        public String getProfessionalVendorName() {
            return professionalVendorName;
        }

        /**
         * @param professionalVendorName
         *            The professionalVendorName to set.
         */
        public void setProfessionalVendorName(String professionalVendorName) {
            this.professionalVendorName = professionalVendorName;
        }

        /**
         * @return Returns the phaseCode.
         */
        public String getPhaseCode() {
            return phaseCode;
        }

        /**
         * @param phaseCode
         *            The phaseCode to set.
         */
        public void setPhaseCode(String phaseCode) {
            this.phaseCode = phaseCode;
        }

        /**
         * @return Returns the phaseName.
         */
        public String getPhaseName() {
            return phaseName;
        }

        /**
         * @param phaseName
         *            The phaseName to set.
         */
        public void setPhaseName(String phaseName) {
            this.phaseName = phaseName;
        }

        /**
         * @return Returns the taskCode.
         */
        public String getTaskCode() {
            return taskCode;
        }

        /**
         * @param taskCode
         *            The taskCode to set.
         */
        public void setTaskCode(String taskCode) {
            this.taskCode = taskCode;
        }

        /**
         * @return Returns the taskName.
         */
        public String getTaskName() {
            return taskName;
        }

        /**
         * @param taskName
         *            The taskName to set.
         */
        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }

        /**
         * @return Returns the detailComments.
         */
        public String getDetailComments() {
            return detailComments;
        }

        /**
         * @param comments
         *            The detailComments to set.
         */
        public void setDetailComments(String comments) {
            this.detailComments = comments;
        }
    }

}
