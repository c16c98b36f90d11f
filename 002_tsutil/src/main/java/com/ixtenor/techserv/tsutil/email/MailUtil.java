package com.ixtenor.techserv.tsutil.email;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.internet.InternetAddress;

/**
 *
 * Utilities related to the use of messaging.
 */
public class MailUtil
{
  /**
   * Validates each of the given addresses that may be combined as a single string.
   *
   * @param emailAddresses the email addresses represented as a set of strings.
   * @param ignoreErrors whether to throw any validation errors. The returned value will include any addresses
   *   validated from the given addresses.
   * @return An internet address set of all validated address entries.
   * @throws RuleError when errors occur during the validation and propagation of this exception is not ignored.
   */
  public static Set<String> validateAddresses(final Set<String> emailAddresses,
      final boolean ignoreErrors) throws RuleError
  {
    // A null or empty set returns null, not an empty set.
    Set<String> retValue = null;
    if( !Util.isEmpty( emailAddresses ) ) {
      retValue = validateAddresses( emailAddresses.toArray( new String[0] ), ignoreErrors );
    }

    return retValue;
  }

  /**
   * Same as the other validate method with the second parameter called with false.
   *
   * @param emailAddresses the email addresses represented as a set of strings.
   * @return An internet address set of all validated address entries.
   * @throws RuleError when errors occur during the validation
   */
  public static Set<String> validateAddresses(final Set<String> emailAddresses) throws RuleError
  {
    return validateAddresses( emailAddresses, false );
  }

  /**
   * Validates each of the given addresses. Each address may in turn be a combination of email addresses contained as
   * a single string.
   *
   * @param emailAddresses the email addresses represented as an array of strings.
   * @param ignoreErrors whether to throw any validation errors. The returned value will include any addresses
   *   validated from the given addresses.
   * @return An internet address set of all validated address entries.
   * @throws RuleError when errors occur during the validation and propagation of this exception is not ignored.
   */
  public static Set<String> validateAddresses(final String[] emailAddresses, final boolean ignoreErrors) throws RuleError
  {
    Set<String> retValue = null;
    // A null or empty array returns null, not an empty set.
    if( !Util.isEmpty( emailAddresses ) ) {

      //Retrieve all valid email addresses
      Set<String> addresses = new HashSet<String>();
      RuleErrorList errors = new RuleErrorList();

      for( String emailAddress : emailAddresses ) {

        try {
          // Each entry is validated on its own. A bad entry records its error, and later entries
          // are still processed.
          addresses.addAll( validateAddressList( emailAddress ) );
        }
        catch( RuleError e ) {
          errors.addError( e );
        }
      }

      // Valid addresses are kept even when errors occur, so with ignoreErrors true the caller gets
      // the partial result.
      retValue = addresses;
      if( errors.failed() && !ignoreErrors ) {
        // All collected errors are thrown together as one list.
        throw errors;
      }
    }

    return retValue;
  }

  /**
   * Same as the other validate method with the second parameter called with false.
   *
   * @param emailAddresses the email addresses represented as an array of strings.
   * @return An internet address set of all validated address entries.
   * @throws RuleError when errors occur during the validation
   */
  public static Set<String> validateAddresses(final String[] emailAddresses) throws RuleError
  {
    return validateAddresses( emailAddresses, false );
  }

  /**
   * Validates all of the email addresses in the given string and returns them in the return value as strings.
   *
   * @param addressList a single string that potentially contains multiple emails separated by a comma.
   * @return the set of validated email addresses
   * @throws RuleError when the given string is not valid or otherwise results in parsing errors.
   */
  public static Set<String> validateAddressList(String addressList) throws RuleError
  {
    // Empty input returns this empty set. Parsed input replaces it further down.
    Set<String> retValue = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );

    Log.beginLibTrace();
    StringBuilder sb = new StringBuilder();

    try {
      if( !Util.isEmpty( addressList ) ) {
        //First see if we can automatically find delimiter because the InteretAddress.parse doesn't allow use of | or ;
        addressList = addressList.replace( "|", "," );
        addressList = addressList.replace( ";", "," );

        InternetAddress[] addresses = null;
        try {
          // Non-strict parsing also accepts simple addresses separated by spaces. validate() below
          // then checks each address on its own.
          addresses = InternetAddress.parse( addressList, false );
        }
        catch( Throwable e ) {
          e = Util.unwrapException( e );
          // Messages gather in sb, so one RuleError reports every bad address in the list.
          if( sb.length() > 0 ) {
            sb.append( "; " );
          }
          sb.append( "Email Address List is invalid: \"" + addressList + "\" (" + Util.getMessage( e ) + ")" );
        }

        if( addresses != null ) {
          // From here results go into a TreeSet, which compares addresses case-insensitively.
          retValue = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );
          for( InternetAddress address : addresses ) {
            try {
              address.validate();
              retValue.add( address.toString() );
            }
            catch( Throwable e ) {

              Log.debug( "Address is invalid: " + address );
              e = Util.unwrapException( e );
              if( sb.length() > 0 ) {
                sb.append( "; " );
              }
              sb.append( "Email Address is invalid: \"" + address + "\" (" + Util.getMessage( e ) + ")" );
            }
          }
        }
      }
      else {
        Log.debug( "Address List is empty" );
      }
    }
    finally {
      Log.endLibTrace( retValue );
    }

    // This is thrown after the trace ends, so the trace shows the valid part. Any invalid address
    // fails the whole list, and the valid addresses are not returned.
    if( !Util.isEmpty( sb ) ) {
      throw new RuleError( sb.toString() );
    }

    return retValue;
  }

  /**
   * Validates the given email address as a single email address. A RuleError is thrown when more than one address
   * is represented in the given string value or when the given address is invalid.
   *
   * @param str the string containing the single email address. The given string should not be "pretty" (have the
   * friendly name) and only contain the email address itself.
   *
   * @return the single validated email address or null if no address was found in the given string
   * @throws RuleError when the given string is empty or does not resolve to a single, valid, email address.
   *
   */
  public static String validateAddress(String str) throws RuleError
  {
    String retValue = null;

    // Null or empty input is rejected here instead of reaching validateAddressList, which would
    // return an empty set.
    if( Util.isEmpty( str ) ) {
      throw new RuleError( "Email address is empty" );
    }
    else {
      Set<String> emails = validateAddressList( str );
      if( emails.size() > 1 ) {
        throw new RuleError( "Multiple addresses exist in string: " + str );
      }

      if( emails.size() == 1 ) {
        retValue = emails.iterator().next();
      }
    }

    return retValue;
  }

  /**
   *
   * @param addrList a list of address separated by any available address list delimiter
   * @return A set containing each address.
   * @throws Exception
   */
  public static Set<String> parseAddressListString(final String addrList) throws Exception
  {
    return Convert.toStringSet( addrList, BasicEmail.addressListDelimiter, false );
  }

  /**
   * @return true if server-side emailing is enabled. This is dependent on the suite setting 'Enable Server Side Emailing'.
   */
  public static boolean isServerSideEmailingEnabled()
  {
    String emailEnabled = Util.getSuiteSystemSetting( "Enable Server Side Emailing" );
    return Convert.toBoolean( emailEnabled );
  }

  /**
   * Class should only be used statically
   */
  private MailUtil()
  {
  }
}
