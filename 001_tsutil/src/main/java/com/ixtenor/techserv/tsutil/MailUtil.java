/*
 * Validates email addresses with javax.mail InternetAddress. validateAddressList accepts one
 * string holding several addresses and parses it leniently. It validates each address, joins all
 * problems into one message, and throws a single RuleError. The validateAddresses overloads run
 * that per element of a set or array, merge the valid results, and gather the failures into a
 * RuleErrorList that is thrown unless ignoreErrors is set. validateAddress uses the same path but
 * requires at most one address.
 */
package com.ixtenor.techserv.tsutil;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.internet.InternetAddress;

public class MailUtil {

	/**
	 * A null or empty set gives null, not an empty set.
	 */
	public static Set<String> validateAddresses(Set<String> emailAddresses, boolean ignoreErrors) throws RuleError {
		Set<String> retValue = null;

		if (!Util.isEmpty(emailAddresses)) {
			retValue = validateAddresses(emailAddresses.toArray(new String[] {}), ignoreErrors);
		}
		return retValue;
	}

	public static Set<String> validateAddresses(Set<String> emailAddresses) throws RuleError {
		return validateAddresses(emailAddresses, false);
	}

	/**
	 * When an element fails, validateAddressList throws and that element adds nothing, even if
	 * some of its addresses were valid. With ignoreErrors set, only the addresses from elements
	 * that passed are returned.
	 */
	public static Set<String> validateAddresses(String[] emailAddresses, boolean ignoreErrors) throws RuleError {
		Set<String> retValue = null;

		if (!Util.isEmpty(emailAddresses)) {
			Set<String> addresses = new HashSet<String>();
			RuleErrorList errors = new RuleErrorList();
			for (String emailAddress : emailAddresses) {
				try {
					addresses.addAll(validateAddressList(emailAddress));
				} catch (RuleError rval) {
					errors.addError(rval);
				}
			}
			retValue = addresses;

			if (errors.failed() && !ignoreErrors) {
				throw errors;
			}
		}
		return retValue;
	}

	public static Set<String> validateAddresses(String[] emailAddresses) throws RuleError {
		return validateAddresses(emailAddresses, false);
	}

	public static Set<String> validateAddressList(String addressList) throws RuleError {
		Set<String> retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		Log.beginLibTrace();
		StringBuilder sb = new StringBuilder();

		try {
			if (!Util.isEmpty(addressList)) {
				// Accept '|' and ';' as separators as well as ','
				addressList = addressList.replace("|", ",");
				addressList = addressList.replace(";", ",");

				InternetAddress[] addresses = null;
				try {
					// A parse failure leaves addresses null, so only the error message is recorded
					// and the method throws at the end.
					addresses = InternetAddress.parse(addressList, false);
				} catch (Throwable t) {
					t = Util.unwrapException(t);
					if (sb.length() > 0)
						sb.append("; ");
					sb.append("Email Address List is invalid: \"" + addressList + "\" (" + Util.getMessage(t) + ")");
					
				}

				if (addresses != null) {
					retValue = new HashSet<String>();
					for (InternetAddress address : addresses) {
						try {
							address.validate();
							retValue.add(address.toString());
						} catch (Throwable t) {
							Log.debug("Address is invalid: " + address);
							t = Util.unwrapException(t);
							if (sb.length() > 0)
								sb.append("; ");
							sb.append("Email Address is invalid: \"" + address + "\" (" + Util.getMessage(t) + ")");
						}
					}
				}
			}
			else {
				Log.debug("Address List is empty");
			}

		} finally {
			Log.endLibTrace(retValue);
		}

		// If any address failed, the valid ones gathered so far are discarded and one RuleError
		// carries all the messages.
		if (!Util.isEmpty(sb)) {
			throw new RuleError(sb.toString());
		}
		return retValue;
	}

	public static String validateAddress(String emailAddress) throws RuleError {
		String retValue = null;

		if (Util.isEmpty(emailAddress)) {
			throw new RuleError("Email address is empty");
		}
		else {
			Set<String> emails = validateAddressList(emailAddress);
			if (emails.size() > 1) {
				throw new RuleError("Multiple addresses exist in string: " + emailAddress);
			}
			else {
				if (emails.size() == 1) {
					retValue = emails.iterator().next();
				}
			}
		}

		return retValue;
	}

	public static Set<String> parseAddressListString(String addrList) throws Exception {
		// Only splits the string on BasicEmail.addressListDelimiter and does no address
		// validation.
		return Convert.toStringSet(addrList, BasicEmail.addressListDelimiter, false);
	}

	public static boolean isServerSideEmailingEnabled() {
		String emailEnabled = Util.getSuiteSystemSetting("Enable Server Side Emailing");
		return Convert.toBoolean(emailEnabled);
	}

	private MailUtil() {
	}
}
