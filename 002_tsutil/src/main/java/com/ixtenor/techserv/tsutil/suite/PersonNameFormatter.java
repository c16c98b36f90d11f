/*
 * Builds a display name from prefix, first, middle, last and suffix parts, which callers set
 * directly or partly load from a Person row. setPersonId looks up the row through retrievePerson
 * and copies only the first, middle and last names, so prefix and suffix must be set separately.
 * getFullName then joins whichever parts are non-empty, with the last name either leading or
 * trailing depending on the format flag.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.peopleentity.Person;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;

public class PersonNameFormatter {

	private String firstName;
	private String middleName;
	private String lastName;
	private String prefix;
	private String suffix;
	private boolean useLastNameFirstFormat;
	
	public PersonNameFormatter() {}
	
	/**
	 * Loads name parts at construction; lookup failures are logged by setPersonId rather than
	 * thrown, so the object can come back with all parts still null.
	 */
	public PersonNameFormatter(Integer personId) {
		this();
		setPersonId(personId);
	}
	
	/**
	 * Leaves the current parts untouched when no Person is returned, and swallows and logs any
	 * exception, so callers cannot tell a failed lookup from a person with empty names.
	 */
	public void setPersonId(Integer personId) {
		Log.beginLibTrace();
		try {
			Person p = retrievePerson(personId);
			if (p != null) {
				setFirstName(p.getFirstName());
				setMiddleName(p.getMiddleName());
				setLastName(p.getLastName());
			}
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			Log.endLibTrace();
		}
	}
	
	/**
	 * Joins non-empty parts with single spaces, using ", " before the prefix and suffix. With
	 * prefix "Dr.", first "Ann", middle "B", last "Smith" and suffix "Jr.", the normal order gives
	 * "Dr. Ann B Smith, Jr." and last-name-first gives "Smith, Dr. Ann B, Jr.". Without a prefix,
	 * last-name-first gives "Smith Ann B" with no comma.
	 */
	public String getFullName() {
		StringBuilder sb = new StringBuilder();
		
		if (useLastNameFirstFormat()) {
			String last = getLastName();
			if (!Util.isEmpty(last)) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(last);
			}
		}
		
		String prefix = getPrefix();
		if (!Util.isEmpty(prefix)) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(prefix);
		}
			
		String first = getFirstName();
		if (!Util.isEmpty(first)) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(first);
		}
		
		String middle = getMiddleName();
		if (!Util.isEmpty(middle)) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(middle);
		}

		if (!useLastNameFirstFormat()) {
			String last = getLastName();
			if (!Util.isEmpty(last)) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(last);
			}
		}

		String suffix = getSuffix();
		if (!Util.isEmpty(suffix)) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(suffix);
		}

		// Trims the ends and collapses any run of two or more spaces, which can come from parts
		// that carry their own leading, trailing or inner spaces.
		return sb.toString().trim().replaceAll("  +", " ");
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getMiddleName() {
		return middleName;
	}
	
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSuffix() {
		return suffix;
	}
	
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public boolean useLastNameFirstFormat() {
		return useLastNameFirstFormat;
	}

	public void setUseLastNameFirstFormat(boolean useLastNameFirstFormat) {
		this.useLastNameFirstFormat = useLastNameFirstFormat;
	}

	/**
	 * Rejects a missing id through Util.check, which throws, then reads the single Person row with
	 * that id. The finally block traces the result even when the query throws.
	 */
	protected Person retrievePerson(Integer personId) throws Exception {
		Person retValue = null;
		
		Log.beginLibTrace();
		try {
			Util.check(personId, "Person Id");

			String sql = "SELECT :COLNAMES: FROM :TQ:Person WHERE (Person_ID = ?)";
			Object[] params = { personId };
			String[] colNames = {};
			retValue = (Person)Sql.selectUnique(sql, params, colNames, Person.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
}
