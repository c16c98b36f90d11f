package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**************************************************************************/
/**
 * Validates data in a {@link RoutingApprovalsConfigFile RoutingApprovalsConfigFile}.
 * The {@link #validate(String[], String, int) validate} method validates the fields
 * of a single record.  The rest of the validation is performed by the
 * {@link #validateApprovalChains()} and {@link #validateDataConsistency(Collection)} methods,
 * which validate the chains and consistency for <u>all</u> of the supplied approval records.
 */
/**************************************************************************/
public class RoutingApproverInfoValidator<T extends RoutingApproverInfo>
{
   private RoutingApprovalsConfigFile approvalsConfigFile;

   /**************************************************************************/
   /**
    * Constructs a new RoutingApproverInfoValidator associated with the specified
    * {@link RoutingApprovalsConfigFile RoutingApprovalsConfigFile}.
    *
    * @param approvalsConfigFile  the approvals config file object that uses this validator
    */
   /**************************************************************************/
   public RoutingApproverInfoValidator(RoutingApprovalsConfigFile approvalsConfigFile)
   {
      setApprovalsConfigFile(approvalsConfigFile);
   }



   /**************************************************************************/
   /**
    * Validates the specified fields in a single text record from an Approvals
    * Configuration File.  The field values are also available from the ApproverInfo class,
    * so this method can call the appropriate field accessors to retrieve and validate
    * the fields.
    *
    * @param fields    an String array containing the <u>unparsed</u> fields from
    *                  the record of the Approvals Configuration File
    * @param rawText   the unparsed value of all the columns contained in <code>fields</code>.
    *                  It will appear as a single text line prefixed by the data
    *                  line number and concatenated in any error messages produced by
    *                  this method.
    * @param lineNum   the line number of the data line in which
    *                  <code>rawText</code> resides
    *
    * @return  a list of errors that were detected during the field validation.
    *          If no errors occurred, an <u>empty</u> List is returned.
    */
   /**************************************************************************/
   public RuleErrorList validate(String[] fields, String rawText, int lineNum)
   {
      // Each field check appends its own error instead of returning early, so one call reports
      // every bad field in the record. The list stays empty for a valid record.
      RuleErrorList errors = new RuleErrorList();
      Log.beginLibTrace();

      try
      {
         Object field;
         String errMsg;

         // Validate the number of fields
         if(fields.length != 5)
         {
            errMsg = "Record has " + fields.length + " fields; 5 are required " +
                     "(Approver|PreApprovers|Additional Criteria|Auth Amount|Supervisor)";
            errors.addError(formatErrorMsg(rawText, lineNum, errMsg));
         }
         
         // Validate ApproverLogin
         field = RoutingApproverInfo.getApproverField(fields);
         if(Util.isEmpty(field))
         {
            errMsg = "Approver value must not be null or empty";
            errors.addError(formatErrorMsg(rawText, lineNum, errMsg));
         }
         else
         {
            Log.debug("Approver Login is set: " + field);
         }

         // Validate AuthorityAmount
         field = RoutingApproverInfo.getAuthAmountField(fields);
         if(Util.isEmpty(field))
         {
            errMsg = "Authority amount must be specified as a numeric value " +
                     "or the keyword \"unlimited\".";
            errors.addError(formatErrorMsg(rawText, lineNum, errMsg));
         }
         else
         {
            Log.debug("AuthAmount: " + field);
            String authAmount = field.toString();
            // The keyword is matched ignoring case, so "unlimited" and "Unlimited" skip the
            // numeric checks entirely.
            if(!(authAmount.equalsIgnoreCase("UNLIMITED")))
            {
               Log.debug("AuthAmount is not UNLIMITED token");
               if(!Util.isDecimal(authAmount))
               {
                  errMsg = "Authority amount is not a valid decimal value: " + authAmount;
                  errors.addError(formatErrorMsg(rawText, lineNum, errMsg));
               }
               else
               {
                  // In this section, we know authAmount contains a valid, non-null decimal value...
                  BigDecimal bd = Convert.toBigDecimal(authAmount);
                  // Zero is accepted and only amounts below zero are rejected. For example, "0"
                  // passes and "-0.01" fails.
                  if(bd.compareTo(BigDecimal.ZERO) < 0)
                  {
                     errMsg = "Authority amount must be a non-negative decimal value: " + authAmount;
                     errors.addError(formatErrorMsg(rawText, lineNum, errMsg));
                  }
                  else
                  {
                     Log.debug("AuthAmount is a valid non-negative decimal: " + bd.toPlainString());
                  }
               }
            }
            else
            {
               Log.debug("AuthAmount is UNLIMITED token");
            }
         }

         // Validate AdditionalCriteria, if used
         field = RoutingApproverInfo.getAddlCriteriaField(fields);
         // Whether AdditionalCriteria applies depends on the config file's type, not on the
         // record. When the type is set, the field is required. When it is not set, only an empty
         // value or "None" in any case is accepted.
         boolean addlCriteriaUsed = (getAdditionalCriteriaType() != null);
         Log.debug("Additional Criteria used: " + addlCriteriaUsed);
         if(addlCriteriaUsed && Util.isEmpty(field))
         {
            errMsg = "AdditionalCriteria field is required and cannot be empty.";
            errors.addError(formatErrorMsg(rawText, lineNum, errMsg));
         }
         else if(!addlCriteriaUsed &&
                  !Util.isEmpty(field) &&
                  !"None".equalsIgnoreCase(field.toString()))
         {
            errMsg = "AdditionalCriteria field is not used and must be empty or \"None\".";
            errors.addError(formatErrorMsg(rawText, lineNum, errMsg));
         }
         else
         {
            Log.debug("AdditionalCritera looks good...");
         }
      }
      
      catch(Exception e)
      {
         // Any exception from an accessor or a conversion is added to the list instead of
         // propagating. The caller always gets a list back.
         Log.exception(e);
         errors.addError(e);
      }

      finally
      {
         // The trace is closed with the error list on both the normal and the exception path.
         Log.endLibTrace(errors);
      }
      
      return errors;
   }
   
   
   /**************************************************************************/
   /**
    * Validates each approver's approval chain in the associated approvals config file
    * for errors, such as missing approval records and infinite approval chains.
    * The errors are not fatal and are returned in the error list.
    *
    * @return  a list of errors that were detected during the approval chain validation.
    *          If no errors occurred, an <u>empty</u> RuleErrorList is returned.
    */
   /**************************************************************************/
   public RuleErrorList validateApprovalChains()
   {
      RuleErrorList errors = new RuleErrorList();
      Log.beginLibTrace();

      try
      {
         RoutingApproverInfo ai;
         // Case-insensitive ordering makes keys that differ only in letter case count as the same
         // approver. Every key reached by an earlier walk is recorded here so later walks can skip
         // it.
         Set<String> validatedKeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

         for(RoutingApproverInfo info : approvalsConfigFile.getApprovalInfoMap().values())
         {
            ai = info;
            String key = ai.getApproverKey();
            String addlCriteria = ai.getAddlCriteria();

            // A key in validatedKeys was already reached by an earlier walk, and the chain above
            // it was followed then. Skipping it keeps long shared chains from being walked once
            // per member.
            if(validatedKeys.contains(key))
            {
               // Approval chain already validated, leave now
               continue;
            }

            // Walk the approval chain looking for missing or circular supervisor
            // references...
            Set<String> approversInChain = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            // Seeding the set with the starting key lets a reference back to the starting approver
            // count as a cycle. This includes an approver who names themselves as supervisor.
            approversInChain.add(key);

            // Only bother to construct the str for trace...
            StringBuilder sb = new StringBuilder();
            sb.append("Validating approval chain: " + key);
            Log.debug(sb.toString());

            // Each pass either stops at a break (no supervisor, repeated key, missing record) or
            // adds a new key to approversInChain. The set can only grow over a finite number of
            // keys, so the loop always ends.
            for(;;)
            {
               // Now walk the chain until we reach End of List, encounter a
               // missing approval record, or encounter a circular
               // approver reference (which constitutes an error)...
               String supervisorLogin = ai.getSupervisorLogin();
               if(Util.isEmpty(supervisorLogin))
               {
                  // Done.
                  sb.append(" >> END");
                  Log.debug(sb.toString());
                  break;  // to next approver...
               }

               // Supervisor is specified
               sb.append(" >> " + supervisorLogin + "/" + addlCriteria);
               Log.debug(sb.toString());
               
               // The supervisor's key is built with the starting record's AdditionalCriteria,
               // which is read once before the loop. A chain therefore never crosses criteria
               // values; for example, A/East with supervisor B looks up B/East.
               key = RoutingApproverInfo.getApproverKey(supervisorLogin, addlCriteria);
               // Example: A >> B >> C >> A. When C's supervisor yields A's key, the set already
               // holds A, B and C, so this reports a cycle. The message lists the keys in
               // case-insensitive alphabetical order, not in chain order.
               if(approversInChain.contains(key))
               {
                  String errMsg = "Infinite approval chain detected: " +
                                  Arrays.toString(approversInChain.toArray()) + "...";
                  // The error is tied to the line of the record whose supervisor closes the loop,
                  // which need not be the record the walk started from.
                  errors.addError(formatErrorMsg(ai, errMsg));
                  break;  // to next approver...
               }

               // Supervisor is not already in the chain, so there is not
               // an infinite loop; add it to chain and continue...
               approversInChain.add(key);

               // NOTE: This means that every ApprovalInfo object must have an
               // associated approval record (ie: cannot be only in the approverInfoMap
               // for lookup purposes and not be a real approver as well)
               ai = approvalsConfigFile.getApprovalInfo(supervisorLogin, addlCriteria);
               // A supervisor with no record of its own ends this walk. The keys collected so far
               // are still marked as validated after the loop.
               if(ai == null)
               {
                  String errMsg = "Missing approval record for Approver/" +
                                  "AdditionalCriteria \"" + supervisorLogin +
                                  "/" + addlCriteria;
                  errors.addError(errMsg);
                  break; // to next approver...
               }
            }

            // Some of these approvers may appear twice in
            // the collection (as Approver and Supervisor), so we don't want to
            // bother to validate them twice...
            validatedKeys.addAll(approversInChain);
         }
      }

      catch(RuleError e)
      {
         Log.exception(e);
         errors.addError(e);
      }

      finally
      {
         Log.endLibTrace(errors);
      }

      return errors;
   }



   /**************************************************************************/
   /**
    * Validates the supplied approvers for consistency.
    *
    * @param allApprovalInfoObjects   a collection of <u>all</u> {@link RoutingApproverInfo RoutingApproverInfo}
    *                                 objects
    *
    * @return  a list of errors (if any) that were detected during the record validation.
    *          If no problems are detected, an <u>empty</u> RuleErrorList is returned.
    *
    */
   /**************************************************************************/
   public RuleErrorList validateDataConsistency(Collection<T> allApprovalInfoObjects)
   {
      RuleErrorList errors = new RuleErrorList();
      Log.beginLibTrace();

      try
      {
         String key;
         String supervisorKey;

         // Make sure all Approver/AddlCriteria combinations are unique...
         Set<String> approverKeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
         boolean addlCriteriaUsed = (getAdditionalCriteriaType() != null);
         // This first pass records the first occurrence of each key. A duplicate is reported
         // against the later record's line, and keys are compared ignoring case, so "jdoe" and
         // "JDoe" collide.
         for(T ai : allApprovalInfoObjects)
         {
            key = ai.getApproverKey();

            // Make sure all Approvers are unique...
            if(approverKeys.contains(key))
            {
               // Duplicate Approver found
               String errMsg;
               if(addlCriteriaUsed)
               {
                  errMsg = "Duplicate Approver/AdditionalCriteria combination " +
                           "detected: " + ai.getApproverLogin() + ", " +
                           ai.getAddlCriteria();
               }
               else
               {
                  errMsg = "Duplicate Approver detected: " + ai.getApproverLogin();
               }

               errors.addError(formatErrorMsg(ai, errMsg));
            }
            else
            {
               approverKeys.add(key);
            }
         }

         // Verify that every non-null Supervisor has an associated approver record.
         for(T ai : allApprovalInfoObjects)
         {
            // A record without a supervisor ends a chain and has nothing to look up.
            if(Util.isEmpty(ai.getSupervisorLogin()))
            {
               continue;
            }

            supervisorKey = ai.getSupervisorKey();
            // This relies on approverKeys being fully built by the first pass, so the two loops
            // must stay in this order.
            if(!approverKeys.contains(supervisorKey))
            {
               String errMsg;
               if(addlCriteriaUsed)
               {
                  errMsg = "An approval record for the Supervisor/" +
                           "AdditionalCriteria combination of \"" + supervisorKey +
                           "\" is missing.";
               }
               else
               {
                  errMsg = "An approval record for the Supervisor \"" +
                            ai.getSupervisorLogin() + "\" is missing.";
               }

               errors.addError(formatErrorMsg(ai, errMsg));
            }
         }
      }

      catch(Exception e)
      {
         Log.exception(e);
         errors.addError(e);
      }

      finally
      {
         Log.endLibTrace(errors);
      }

      return errors;
   }



   /**************************************************************************/
   /**
    * Gets the <b>AdditionalCriteriaType</b> associated with the Approvals File
    * being parsed by this validator.
    *
    * @return the AdditionalCriteriaType or null if not used.
    */
   /**************************************************************************/
   public AdditionalCriteriaType getAdditionalCriteriaType()
   {
      // The type is read from the file on every call, so replacing the file through
      // setApprovalsConfigFile affects all later validations.
      return approvalsConfigFile.getAdditionalCriteriaType();
   }



   /*************************************************************************/
   /**
    * Sets the <b>ApprovalsConfigFile</b> that uses this validator.
    *
    * @param approvalsConfigFile  a RoutingApprovalsConfigFile
    */
   /*************************************************************************/
   public void setApprovalsConfigFile(RoutingApprovalsConfigFile approvalsConfigFile)
   {
      this.approvalsConfigFile = approvalsConfigFile;
   }



   /*************************************************************************/
   /**
    * Constructs and returns a detailed error message that includes the
    * Line Number and Raw Text of the specified approver info object.
    *
    * @param ai  a RoutingApprovalInfo
    * @param msg  the text of the error message
    *
    * @return the formatted error message string
    */
   /*************************************************************************/
   private String formatErrorMsg(RoutingApproverInfo ai, String msg)
   {
      return formatErrorMsg(ai.getRawText(), ai.getLineNumber(), msg);
   }



   /*************************************************************************/
   /**
    * Constructs and returns a detailed error message that includes the
    * specified Line Number and Raw Text.
    *
    * @param rawText      the <u>unparsed</u> fields from the record in the Approvals
    *                     Configuration File
    * @param lineNumber   the line number of the record in the file
    * @param msg          the text of the error message
    *
    * @return the formatted error message string
    */
   /*************************************************************************/
   private String formatErrorMsg(String rawText, int lineNumber, String msg)
   {
      // Example: line 12, message "X" and raw text "a,b" give "Data Line: 12: X [Data: a,b]".
      String retValue = "Data Line: " + lineNumber + ": " + msg +
                         " [Data: " + rawText + "]";
      Log.debug(retValue);
      return retValue;
   }
   
   
}
