/*
 * Holds the values of one invoice line item under fixed token names, so that a template can have
 * its tokens replaced with them. Values come either from an InvoiceDetail already in hand or from
 * an id; for an id, retrieveInvoiceDetailInfo runs one joined query into an InvoiceDetailInfo, and
 * that object goes back through setInvoiceDetail. setInvoiceDetail then hands each field to the
 * setter for its token, which stores it as a string, decimal, currency or date value. Every
 * constructor runs the no-argument one first, so the token list and aliases are in place before
 * any value is put.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.invoice.InvoiceDetail;
import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.CurrencyInfo;

import java.util.Date;

/**
 * Token replacer which knows the internals of an invoice detail source.
 */
public class InvoiceDetailTokenReplacer extends BaseTokenReplacer {
    // Tokens
    public static final String professionalToken = "Professional";
    /**
     * No setter puts a value under Timekeeper or TimekeeperVendor directly: setTimekeeper and
     * setTimekeeperVendor write Professional and ProfessionalVendor, and the constructor registers
     * each timekeeper name against its professional counterpart.
     */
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
    /**
     * LineItemAdjustedBilled is filled from the pre-tax native amount and LineItemAdjustedBase
     * from the line item amount, not from fields named after these tokens.
     */
    public static final String lineItemAdjustedBilledToken = "LineItemAdjustedBilled";
    public static final String lineItemAdjustedBaseToken = "LineItemAdjustedBase";
    public static final String lineItemCommentsToken = "LineItemComments";
    
    // All tokens
    private static final String[] allTokens = {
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
        lineItemAdjustedBilledToken,
        lineItemAdjustedBaseToken,
        lineItemCommentsToken,
    };
    
    /**
     * Create replacer, set up tokens and aliases
     */
    public InvoiceDetailTokenReplacer() throws Exception {
        // Hands the full list of 22 token names to the base class before any alias is registered
        // or value is put.
        super(allTokens);
        // Pairs each timekeeper token with its professional token; together with setTimekeeper and
        // setTimekeeperVendor this keeps one stored value per pair.
        registerAlias(professionalToken, timekeeperToken);
        registerAlias(professionalVendorToken, timekeeperVendorToken);
    }

    /**
     * Create replacer, set values from invoice detail
     */
    public InvoiceDetailTokenReplacer(InvoiceDetail id) throws Exception {
        // Delegates first, so tokens and aliases exist before setInvoiceDetail starts putting
        // values.
        this();
        setInvoiceDetail(id);
    }

    /**
     * Create replacer, set values from invoice detail id
     */
    public InvoiceDetailTokenReplacer(Integer invoiceDetailId) throws Exception {
        // The id form goes through a database lookup; an unknown id is logged and leaves every
        // token without a value rather than throwing.
        this();
        setInvoiceDetail(invoiceDetailId);
    }

    /**
     * Set values from actual invoice detail
     */
    public void setInvoiceDetail(InvoiceDetail id) throws Exception {
        // A null detail changes nothing, and nothing is cleared first, so on a reused replacer any
        // token this call does not set keeps its earlier value.
        if (id != null) {
            // direct values first
            setLineItemDate(id.getLineItemDate());
            setCostType(id.getCostType_cd());
            setActivityType(id.getActivity_cd());
            setExpenseType(id.getExpense_cd());
            // Hours or units pass through Convert.toBigDecimal and are stored as a plain decimal,
            // while the rate and all amounts below are stored as currency.
            setHoursOrUnits(Convert.toBigDecimal(id.getHoursOrUnits()));
            setBilledRate(id.getRate());
            setAdjustmentType(id.getAdjustment_cd());
            setAdjustmentDate(id.getAdjustmentDate());
            setLineItemAdjustment(id.getAdjustmentAmount());
            setLineItemOriginalAmount(id.getOriginalAmount());
            setLineItemDiscount(id.getDiscountAmount());
            // Adjusted billed takes the pre-tax native amount, and adjusted base takes the line
            // item amount.
            setLineItemAdjustedBilled(id.getAdjustedPreTaxNativeAmount());
            setLineItemAdjustedBase(id.getLineItemAmount());
            
            // add others if possible
            if (id instanceof InvoiceDetailInfo) {
                InvoiceDetailInfo detailInfo = (InvoiceDetailInfo)id;
                setProfessional(detailInfo.getProfessionalName());
                setProfessionalVendor(detailInfo.getProfessionalVendorName());
                setPhaseCode(detailInfo.getPhaseCode());
                setPhaseName(detailInfo.getPhaseName());
                setTaskCode(detailInfo.getTaskCode());
                setTaskName(detailInfo.getTaskName());
                setLineItemComments(detailInfo.getDetailComments());
            } else {
                if (id.getProfessional() != null) {
                    setProfessional(id.getProfessional().getName());
                }
                if (id.getProfessionalVendor() != null) {
                    setProfessionalVendor(id.getProfessionalVendor().getName());
                }
                if (id.getPhase() != null) {
                    // The phase code comes from the phase's acca field, matching the PhaseCode
                    // alias in the query below; the task code further down follows the same
                    // pattern.
                    setPhaseCode(id.getPhase().getAcca());
                    setPhaseName(id.getPhase().getPhaseName());
                }
                if (id.getTask() != null) {
                    setTaskCode(id.getTask().getAcca());
                    setTaskName(id.getTask().getTaskName());
                }
                if (id.getComments() != null) {
                    setLineItemComments(id.getComments().getComments());
                }
            }
        }
    }

    /**
     * Set values from invoice detail id
     */
    public void setInvoiceDetail(Integer invoiceDetailId) throws Exception {
        // The trace opened here is closed in the finally block, so it ends even when the lookup or
        // a setter throws.
        Log.beginLibTrace(invoiceDetailId);
        try {
            if (invoiceDetailId != null) {
                // A found row is an InvoiceDetailInfo, so the overload above takes its branch that
                // uses the joined names.
                InvoiceDetailInfo detailInfo = retrieveInvoiceDetailInfo(invoiceDetailId);
                if (detailInfo != null) {
                    setInvoiceDetail(detailInfo);
                } else {
                    // A missing row is only logged; the caller gets no exception and no values.
                    Log.error("No invoice detail found for id: " + invoiceDetailId);
                }
            } else {
                Log.debug("Invoice detail id is null; No values set");
            }
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * Set value for activity type token
     */
    public void setActivityType(String value) throws Exception {
        putStringValue(activityTypeToken, value);
    }

    /**
     * Set value for adjusted base token
     */
    public void setLineItemAdjustedBase(Number value) throws Exception {
        // Receives the line item amount from setInvoiceDetail.
        putCurrencyValue(lineItemAdjustedBaseToken, value);
    }

    /**
     * Set value for cost type token
     */
    public void setCostType(String value) throws Exception {
        putStringValue(costTypeToken, value);
    }

    /**
     * Set value for detail comments token
     */
    public void setLineItemComments(String value) throws Exception {
        putStringValue(lineItemCommentsToken, value);
    }

    /**
     * Set value for hours/units token
     */
    public void setHoursOrUnits(Number value) throws Exception {
        // The only numeric token stored with putDecimalValue rather than as currency.
        putDecimalValue(hoursOrUnitsToken, value);
    }

    /**
     * Set value for invoice detail date token
     */
    public void setLineItemDate(Date value) throws Exception {
        // Line item date and adjustment date are the only tokens stored with putDateValue.
        putDateValue(lineItemDateToken, value);
    }

    /**
     * Set value for professional token
     */
    public void setProfessional(String value) throws Exception {
        putStringValue(professionalToken, value);
    }

    /**
     * Set value for phase code token
     */
    public void setPhaseCode(String value) throws Exception {
        putStringValue(phaseCodeToken, value);
    }

    /**
     * Set value for phase name token
     */
    public void setPhaseName(String value) throws Exception {
        putStringValue(phaseNameToken, value);
    }

    /**
     * Set value for task code token
     */
    public void setTaskCode(String value) throws Exception {
        putStringValue(taskCodeToken, value);
    }

    /**
     * Set value for task name token
     */
    public void setTaskName(String value) throws Exception {
        putStringValue(taskNameToken, value);
    }

    /**
     * Set value for rate token
     */
    public void setBilledRate(Number value) throws Exception {
        // The rate goes out as currency, like the five amount tokens.
        putCurrencyValue(billedRateToken, value);
    }

    /**
     * Set value for adjustment date token
     */
    public void setAdjustmentDate(Date value) throws Exception {
        putDateValue(adjustmentDateToken, value);
    }

    /**
     * Set value for original amount token
     */
    public void setLineItemOriginalAmount(Number value) throws Exception {
        putCurrencyValue(lineItemOriginalAmountToken, value);
    }

    /**
     * Set value for adjusted amount token
     */
    public void setLineItemAdjustedBilled(Number value) throws Exception {
        // Fed from the adjusted pre-tax native amount by setInvoiceDetail.
        putCurrencyValue(lineItemAdjustedBilledToken, value);
    }

    /**
     * Set value for discount amount token
     */
    public void setLineItemDiscount(Number value) throws Exception {
        putCurrencyValue(lineItemDiscountToken, value);
    }

    /**
     * Set value for adjustment token
     */
    public void setLineItemAdjustment(Number value) throws Exception {
        putCurrencyValue(lineItemAdjustmentToken, value);
    }

    /**
     * Set value for expense type token
     */
    public void setExpenseType(String value) throws Exception {
        putStringValue(expenseTypeToken, value);
    }

    /**
     * Set value for adjustment type token
     */
    public void setAdjustmentType(String value) throws Exception {
        putStringValue(adjustmentTypeToken, value);
    }

    /**
     * Set value for professional vendor token
     */
    public void setProfessionalVendor(String value) throws Exception {
        putStringValue(professionalVendorToken, value);
    }
    
    /**
     * Set value for timekeeper token
     */
    public void setTimekeeper(String value) throws Exception {
        // Writes the Professional token, so whichever of setProfessional and setTimekeeper runs
        // last decides the value.
        setProfessional(value);
    }

    /**
     * Set value for timekeeper vendor token
     */
    public void setTimekeeperVendor(String value) throws Exception {
        // Writes the ProfessionalVendor token, with the same last-write-wins rule as
        // setTimekeeper.
        setProfessionalVendor(value);
    }

    /**
     * Storage class for shared invoice detail data
     */
    public static class InvoiceDetailInfo extends InvoiceDetail {
        private static final long serialVersionUID = -5797727073149588518L;

        /**
         * The query aliases its joined columns ProfessionalName, ProfessionalVendorName,
         * PhaseCode, phaseName, TaskCode, taskName and DetailComments, matching these seven
         * fields.
         */
        private String professionalName;
        private String professionalVendorName;
        private String phaseCode;
        private String phaseName;
        private String taskCode;
        private String taskName;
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

    /**
     * Retrieve common invoice detail data by id
     */
    public static InvoiceDetailInfo retrieveInvoiceDetailInfo(Integer invoiceDetailId)
    throws Exception {
        // Starts as null so that endLibTrace in the finally block reports null whenever the check
        // or the query throws.
        InvoiceDetailInfo retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(invoiceDetailId, "Invoice Detail Id");
            
            // Every join is a LEFT JOIN, so a line item with no professional, vendor, phase, task
            // or comment still yields its row, with nulls in those columns. The comment join also
            // requires the origin table and column names in its ON clause, so a comment row stored
            // for another origin gives a null comment instead of dropping the row.
            String sql = "SELECT "
                + "id.activity_cd"
                + ", id.adjustedNativeAmountPreTax AS AdjustedPreTaxNativeAmount"
                + ", id.adjustmentAmount"
                + ", id.adjustmentDate"
                + ", id.adjustment_cd"
                + ", id.costType_cd"
                + ", id.discountAmount"
                + ", id.expense_cd"
                + ", id.hoursOrUnits"
                + ", id.lineItemAmount"
                + ", id.lineItemDate"
                + ", id.originalAmount"
                + ", id.rate"
                
                + ", professional.name AS ProfessionalName"
                + ",  professionalVendor.name AS ProfessionalVendorName"
                
                + ",  phase.acca AS PhaseCode"
                + ", phase.phaseName"
                
                + ", task.acca AS TaskCode"
                + ", task.taskName"
                
                + ",  lc.comments AS DetailComments "
                + "FROM :TQ:InvoiceDetail id "
                + "LEFT JOIN :TQ:Entity professional ON "
                + "(professional.Entity_EID = id.Professional_EID) "
                + "LEFT JOIN :TQ:Entity professionalVendor ON "
                + "(professionalVendor.Entity_EID = id.ProfessionalVendor_EID) "
                + "LEFT JOIN :TQ:Phase phase ON "
                + "(phase.Phase_ID = id.Phase_ID) "
                + "LEFT JOIN :TQ:Task task ON "
                + "(task.Task_ID = id.Task_ID) "
                + "LEFT JOIN :TQ:LongComments lc ON "
                + "(lc.Comments_ID = id.Comments_ID) "
                + "AND (lc.OriginTableName = 'InvoiceDetail') "
                + "AND (lc.OriginColumnName = 'Comments_ID') "
                + "WHERE (id.InvoiceDetail_ID = ?)";
            // Binds the id to the single placeholder in the WHERE clause.
            Object[] params = new Object[]{invoiceDetailId};
            String[] colNames = new String[0];
            // The result is cast to InvoiceDetailInfo, the class passed as the last argument.
            retValue = (InvoiceDetailInfo)Sql.selectUnique(sql, params, colNames,
                InvoiceDetailInfo.class);
        } finally {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    
    /**
     * Runs the replacer without a database: it fills every token by hand and prints a template
     * with each token replaced.
     */
    public static void main(String[] args) throws Exception {
        UserData userData = new UserData();
        CurrencyInfo ci = new CurrencyInfo();
        userData.setCurrencyInfo(ci);
        // Gives the rule context a UserData with a default CurrencyInfo before any value is put.
        RuleContext rc = RuleContext.create();
        rc.setUserData(userData);
        InvoiceDetailTokenReplacer tr = new InvoiceDetailTokenReplacer();
        Date today = Dates.today();
        // Each text token is given its own token name as its value, so each output line shows
        // which value arrived. Because setTimekeeper then writes the same Professional token, both
        // Professional and Timekeeper are expected to print "Timekeeper", and both vendor lines
        // "TimekeeperVendor".
        tr.setProfessional(professionalToken);
        tr.setTimekeeper(timekeeperToken);
        tr.setProfessionalVendor(professionalVendorToken);
        tr.setTimekeeperVendor(timekeeperVendorToken);
        tr.setLineItemDate(today);
        tr.setCostType(costTypeToken);
        tr.setPhaseCode(phaseCodeToken);
        tr.setPhaseName(phaseNameToken);
        tr.setTaskCode(taskCodeToken);
        tr.setTaskName(taskNameToken);
        tr.setActivityType(activityTypeToken);
        tr.setExpenseType(expenseTypeToken);
        // The numeric values 1.11 to 7.77 are all different, so each numeric line in the output
        // can be traced back to its setter.
        tr.setHoursOrUnits(1.11);
        tr.setAdjustmentType(adjustmentTypeToken);
        tr.setBilledRate(2.22);
        tr.setAdjustmentDate(today);
        tr.setLineItemOriginalAmount(3.33);
        tr.setLineItemAdjustment(4.44);
        tr.setLineItemDiscount(5.55);
        tr.setLineItemAdjustedBilled(6.66);
        tr.setLineItemAdjustedBase(7.77);
        tr.setLineItemComments(lineItemCommentsToken);
        // Each line is a token's name followed by its @Name@ marker, for all 22 tokens including
        // the two aliases.
        String test = professionalToken + ": @Professional@\n"
            + timekeeperToken + ": @Timekeeper@\n"
            + professionalVendorToken + ": @ProfessionalVendor@\n"
            + timekeeperVendorToken + ": @TimekeeperVendor@\n"
            + lineItemDateToken + ": @LineItemDate@\n"
            + costTypeToken + ": @CostType@\n"
            + phaseCodeToken + ": @PhaseCode@\n"
            + phaseNameToken + ": @PhaseName@\n"
            + taskCodeToken + ": @TaskCode@\n"
            + taskNameToken + ": @TaskName@\n"
            + activityTypeToken + ": @ActivityType@\n"
            + expenseTypeToken + ": @ExpenseType@\n"
            + hoursOrUnitsToken + ": @HoursOrUnits@\n"
            + adjustmentTypeToken + ": @AdjustmentType@\n"
            + billedRateToken + ": @BilledRate@\n"
            + adjustmentDateToken + ": @AdjustmentDate@\n"
            + lineItemOriginalAmountToken + ": @LineItemOriginalAmount@\n"
            + lineItemAdjustmentToken + ": @LineItemAdjustment@\n"
            + lineItemDiscountToken + ": @LineItemDiscount@\n"
            + lineItemAdjustedBilledToken + ": @LineItemAdjustedBilled@\n"
            + lineItemAdjustedBaseToken + ": @LineItemAdjustedBase@\n"
            + lineItemCommentsToken + ": @LineItemComments@\n";
        System.out.println(tr.replaceTokens(test));
    }
}
