package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.ErrorTracker;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.text.TokenReplacerProvider;

/**
 * Base for records being exported or imported. It collects validation errors in its own list
 * instead of throwing.
 */
public abstract class APDataObject<
                          TR extends BaseTokenReplacer,
                          MSG extends Enum
                        > implements TokenReplacerProvider<TR>, ErrorTracker
{
  
  //---------------------------------------------------------------------------
  // 
  //                               I N S T A N C E   V A R I A B L E S
  //
  //---------------------------------------------------------------------------
  private APBaseProcessor processor;
  /**
   * Created lazily by getErrors(), so an object that never records an error still reports itself
   * valid.
   */
  private RuleErrorList errors;

  //---------------------------------------------------------------------------
  // 
  //                             P R O T E C T E D   M E T H O D S
  //
  //---------------------------------------------------------------------------

  /** 
   ** Method that validates the data object and adds any errors to it's internal error list 
   * 
   */  
  protected abstract void validate(); 
  
  //---------------------------------------------------------------------------
  // 
  //                             P U B L I C   M E T H O D S
  //
  //---------------------------------------------------------------------------
  

  /** 
   ** Returns the token replacer used to format this object's messages 
   * 
   */
  public abstract TR getTokenReplacer() throws Exception;

  /**
   ** Method that indicates whether the data object's error list is empty. Note that this method 
   * does not trigger a validation operation
   * 
   */  
  public boolean isValid() {
    // Reflects only errors already added; call validate() first for a current answer.
    return getErrors().success();
  }

  /**
   ** Set's the object's APBaseProcessor reference
   * 
   */
  public void setProcessor(APBaseProcessor processor)  {
    this.processor = processor;
  }
  

  /**
   ** Returns the APBaseProcessor reference
   * 
   */  
  protected APBaseProcessor getProcessor() {
    return this.processor;
  }

  /**
   ** Returns the database manager for this object
   * 
   */  
  protected APDatabaseManager databaseMgr() {
    // Returns null instead of throwing when setProcessor() has not been called.
    return (getProcessor() != null) ? getProcessor().databaseMgr() : null;
  }  

  //---------------------------------------------------------------------------
  //
  //                                     E R R O R   M E T H O D S
  //
  //---------------------------------------------------------------------------
  /**
   ** Returns the data object's internal error list
   * 
   */  
  public RuleErrorList getErrors() {
    if (errors == null) {
      errors = new RuleErrorList();
    }
    return errors;
  }

  /**
   ** Method that indicates whether the data object's error list contains errors. Note that this
   * method does not trigger a validation operation
   * 
   */
  public boolean hasErrors() {
    return !isValid();
  }
  
  /**
   ** Method that adds an error to the data object's internal error list.  The error object parameter
   * can be a simple String or any other object type. The object's toString() method will be called.
   * 
   */
  public void addError(Object error) {
    // Null is ignored, so a null error never makes the object invalid.
    if (error != null) {
      getErrors().addError(error);
    }
  }
  
  /**
   ** Error method to add a message using a message manager, message key and the token replacer
   * provided by the sub-class
   */
  protected void addError(MSG msgType)  
  {
    try {
      addError(msgType, getTokenReplacer());
    }
    catch (Exception e) {
      addError(e);
    }
  }

  /**
   ** Error method to add a message using a message manager, message key and a provided
   * TokenReplacer instance.
   * 
   */
  protected void addError(MSG msgType, TR tr)  
  {
    try {
      String msg = formatMessage(msgType, tr);
      addError(msg);      
    }
    catch (Exception e) {
      addError(e);
    }
  }

  /**
   ** Error method to add a message using a message manager, message key and the token replacer
   * provided by the sub-class. Appends cause exception message to error message when present
   */
  protected void addError(MSG msgType, Throwable cause) 
  {
    try {
      String msg = formatMessage(msgType, getTokenReplacer());
      // A cause with message "timeout" turns "Payment rejected" into "Payment rejected [timeout]".
      if (cause != null) { msg += " [" + Util.getMessage(cause) + "]"; }
      addError(msg);      
    }
    catch (Exception e) {
      addError(e);
    }
  }

  /**
   ** Retrieve a message by key and replace any tokens with relevant values
   *    
   */  
  protected String formatMessage(MSG msgType, TR tr) throws RuleConfigurationError
  {
    return configMgr().message(msgType, tr);
  }    
    

  /**
   * Requires setProcessor() first; with no processor set this dereferences null.
   */
  protected APConfigurationMgr configMgr() {
    return getProcessor().configMgr();
  }
  
}
