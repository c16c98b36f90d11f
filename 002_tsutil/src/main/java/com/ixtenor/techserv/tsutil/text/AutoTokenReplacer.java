package com.ixtenor.techserv.tsutil.text;

/**
 * <p>Title: AutoTokenReplacer</p>
 * <p>Description: A token replacer object that is configured to auto-register new tokens, creating them
 * in the process.</p>
 */
public class AutoTokenReplacer extends BaseTokenReplacer {

 /**
  * Constructor that starts with no pre-loaded tokens.
  */
 public AutoTokenReplacer() {
  super();
  this.setAutoRegisterTokens(true);
 }


 public AutoTokenReplacer(String[] tokenArray) throws Exception{
  super(tokenArray);
  // Set only after super() has loaded the array, so auto-registration is off while those tokens
  // load.
  this.setAutoRegisterTokens(true);
 }

 /**
  * Same order as above: the array loads before auto-registration is switched on.
  */
 public AutoTokenReplacer(SubstitutionToken[] tokenArray) throws Exception{
  super(tokenArray);
  this.setAutoRegisterTokens(true);
 }
}
