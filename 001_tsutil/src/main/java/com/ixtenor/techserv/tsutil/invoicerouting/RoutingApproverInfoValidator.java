/*
 * Checks invoice-routing approver data in three passes, each recording problems in a RuleErrorList
 * that it returns. validate checks one parsed line's approver, authority amount and
 * additional-criteria fields. validateDataConsistency scans a whole collection for duplicate keys
 * and for supervisors with no approver record. validateApprovalChains follows supervisor links
 * through the config file's approval map to find missing records and loops. The config file held
 * in the one field decides whether additional criteria are required, so it must be set before any
 * pass runs.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.RuleErrorList;
import com.ixtenor.techserv.tsutil.Util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class RoutingApproverInfoValidator<T extends RoutingApproverInfo>
{
  //=======================
  // Instance Variables
  //=======================
  
  private RoutingApprovalsConfigFile approvalsConfigFile;
  
  
  //==============
  // Constructor
  //==============
  
  public RoutingApproverInfoValidator(RoutingApprovalsConfigFile approvalsConfigFile)
  {
    setApprovalsConfigFile(approvalsConfigFile);
  }
  
  
  //==============================
  // Public Instance Methods
  //==============================
  
  public RuleErrorList validate(String[] fields, String rawText, int lineNum)
  {
    // Errors accumulate rather than stopping at the first failure, so all three field checks run
    // and one line can report several problems.
    RuleErrorList errors = new RuleErrorList();
    Log.beginLibTrace();
    
    try
    {
      Object obj;
      
      obj = RoutingApproverInfo.getApproverField(fields);
      if(Util.isEmpty(obj))
      {
        String msg = "Approver value must not be null or empty";
        errors.addError(formatErrorMsg(rawText, lineNum, msg));
      }
      else
        Log.debug("Approver Login is set: " + obj);
      
      obj = RoutingApproverInfo.getAuthAmountField(fields);
      if(Util.isEmpty(obj))
      {
        String msg = "Authority amount must be specified as a numeric value or the keyword \"unlimited\".";
        errors.addError(formatErrorMsg(rawText, lineNum, msg));
      }
      else
      {
        Log.debug("AuthAmount: " + obj);
        String authAmount = obj.toString();
        // The keyword is matched in any case, so "unlimited" or "Unlimited" skips the numeric
        // checks entirely.
        if(!authAmount.equalsIgnoreCase("UNLIMITED"))
        {
          Log.debug("AuthAmount is not UNLIMITED token");
          if(!Util.isDecimal(authAmount))
          {
            String msg = "Authority amount is not a valid decimal value: " + authAmount;
            errors.addError(formatErrorMsg(rawText, lineNum, msg));
          }
          else
          {
            BigDecimal value = Convert.toBigDecimal(authAmount);
            // Zero is allowed. For example, "0" compares as 0 and passes, while "-5.00" compares
            // as -1 and is reported.
            if(value.compareTo(BigDecimal.ZERO) < 0)
            {
              String msg = "Authority amount must be a non-negative decimal value: " + authAmount;
              errors.addError(formatErrorMsg(rawText, lineNum, msg));
            }
            else
              Log.debug("AuthAmount is a valid non-negative decimal: " + value.toPlainString());
          }
        }
        else
          Log.debug("AuthAmount is UNLIMITED token");
      }
      
      obj = RoutingApproverInfo.getAddlCriteriaField(fields);
      // The additional-criteria field is required exactly when the config file defines a criteria
      // type. When no type is defined, the field must be empty or "None" in any case.
      boolean addlCriteriaUsed = getAdditionalCriteriaType() != null;
      Log.debug("Additional Criteria used: " + addlCriteriaUsed);
      if(addlCriteriaUsed && Util.isEmpty(obj))
      {
        String msg = "AdditionalCriteria field is required and cannot be empty.";
        errors.addError(formatErrorMsg(rawText, lineNum, msg));
      }
      else if(!addlCriteriaUsed && !Util.isEmpty(obj) && "None".equalsIgnoreCase(obj.toString()) == false)
      {
        String msg = "AdditionalCriteria field is not used and must be empty or \"None\".";
        errors.addError(formatErrorMsg(rawText, lineNum, msg));
      }
      else
        Log.debug("AdditionalCritera looks good...");
    }
    catch(Exception e)
    {
      // Any exception thrown by the checks becomes an entry in the returned list instead of
      // reaching the caller.
      Log.exception(e);
      errors.addError(e);
    }
    finally
    {
      Log.endLibTrace(errors);
    }
    
    return errors;
  }
  
  public RuleErrorList validateApprovalChains()
  {
    RuleErrorList errors = new RuleErrorList();
    Log.beginLibTrace();
    
    try
    {
      // Keys are compared without regard to case. Every key already seen on an earlier walk is
      // skipped, so each chain is followed only once.
      Set<String> validatedKeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      for(RoutingApproverInfo ai : approvalsConfigFile.getApprovalInfoMap().values())
      {
        String key = ai.getApproverKey();
        String addlCriteria = ai.getAddlCriteria();
        if(!validatedKeys.contains(key))
        {
          Set<String> approversInChain = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
          approversInChain.add(key);
          StringBuilder sb = new StringBuilder();
          sb.append("Validating approval chain: " + key);
          Log.debug(sb.toString());
          
          while(true)
          {
            String supervisorLogin = ai.getSupervisorLogin();
            // An empty supervisor login marks the top of the chain and ends the walk normally.
            if(Util.isEmpty(supervisorLogin))
            {
              sb.append(" >> END");
              Log.debug(sb.toString());
              break;
            }
            
            sb.append(" >> " + supervisorLogin + "/" + addlCriteria);
            Log.debug(sb.toString());
            
            // The starting record's additional criteria is carried unchanged up the chain, so each
            // supervisor is looked up under that same criteria.
            key = RoutingApproverInfo.getApproverKey(supervisorLogin, addlCriteria);
            // Reaching a key already on this walk means a loop. For example, with A supervised by
            // B and B by A, the keys A and B are collected, then A reappears and an error is
            // added.
            if(!approversInChain.contains(key))
            {
              approversInChain.add(key);
              ai = approvalsConfigFile.getApprovalInfo(supervisorLogin, addlCriteria);
              if(ai == null)
              {
                String msg = "Missing approval record for Approver/AdditionalCriteria \"" + supervisorLogin + "/" + addlCriteria;
                // Unlike the other errors, this message has no data line attached, because no
                // record exists to supply one.
                errors.addError(msg);
                break;
              }
            }
            else
            {
              String msg = "Infinite approval chain detected: " + Arrays.toString(approversInChain.toArray()) + "...";
              errors.addError(formatErrorMsg(ai, msg));
              break;
            }
          }
          // Every key on the walk is marked, even when the walk ended in an error. Later map
          // entries on the same chain are therefore not walked again.
          validatedKeys.addAll(approversInChain);
        }
      }
    }
    catch(RuleError e)
    {
      // Only RuleError is caught here, so other exceptions reach the caller, unlike in the other
      // two passes.
      Log.exception(e);
      errors.addError(e);
    }
    finally
    {
      Log.endLibTrace(errors);
    }
    
    return errors;
  }
  
  public RuleErrorList validateDataConsistency(Collection<T> allApprovalInfoObjects)
  {
    RuleErrorList errors = new RuleErrorList();
    Log.beginLibTrace();
    
    try
    {
      Set<String> keys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      Set<String> approvers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      boolean addlCriteriaUsed = getAdditionalCriteriaType() != null;
      for(T ai : allApprovalInfoObjects)
      {
        String key = ai.getApproverKey();
        // The first record with a key is kept and each later one is reported. Because of the
        // case-insensitive set, "jdoe" and "JDoe" count as the same key.
        if(keys.contains(key))
        {
          String msg;
          if(addlCriteriaUsed)
            msg = "Duplicate Approver/AdditionalCriteria combination detected: " + ai.getApproverLogin() + ", " + ai.getAddlCriteria();
          else
            msg = "Duplicate Approver detected: " + ai.getApproverLogin();
          errors.addError(formatErrorMsg(ai, msg));
        }
        else
          keys.add(key);
        
        // Logins are gathered from every record, duplicates included, and the second loop depends
        // on this complete set.
        approvers.add(ai.getApproverLogin());
      }
      
      for(T ai : allApprovalInfoObjects)
      {
        String supervisor = ai.getSupervisorLogin();
        // The supervisor is matched by login alone, ignoring additional criteria. The combined
        // login and criteria lookup is done only in validateApprovalChains.
        if(!Util.isEmpty(supervisor) && !approvers.contains(supervisor))
        {
          String msg = "An approval record for the Supervisor/AdditionalCriteria \"" + supervisor + "\" is missing.";
          errors.addError(formatErrorMsg(ai, msg));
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

  
  //=========================
  // Instance Getter/Setters
  //=========================
  
  public AdditionalCriteriaType getAdditionalCriteriaType()
  {
    return approvalsConfigFile.getAdditionalCriteriaType();
  }
  
  public void setApprovalsConfigFile(RoutingApprovalsConfigFile approvalsConfigFile)
  {
    this.approvalsConfigFile = approvalsConfigFile;
  }
  
  
  //=========================
  // Private Instance Methods
  //=========================
  
  private String formatErrorMsg(RoutingApproverInfo ai, String msg)
  {
    return formatErrorMsg(ai.getRawText(), ai.getLineNumber(), msg);
  }
  
  private String formatErrorMsg(String rawText, int lineNumber, String msg)
  {
    String retValue = "Data Line: " + lineNumber + ": " + msg + " [Data: " + rawText + "]";
    Log.debug(retValue);
    return retValue;
  }
  
}
