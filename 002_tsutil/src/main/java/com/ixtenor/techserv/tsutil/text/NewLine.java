package com.ixtenor.techserv.tsutil.text;

/**
 * Utility class NewLine supplies platform specific new line character(s).
 *
 */

public class NewLine {

	// public constants

	public static final String WINDOWS_NEWLINE = "\r\n";
	public static final String UNIX_NEWLINE = "\n";
	public static final String MAC_NEWLINE = "\r";

	/**
	 * This enumeration defines newline types.
	 */
	public enum Type {

		/** Carriage return, line feed (\r\n) used on non-Unix, non-Mac systems */
		Windows,

		/** Line feed (\n) used on Unix and newer Mac systems */
		Unix,

		/** Carriage return (\r) used on older Mac systems */
		Mac,

		/** system's default type */
		Auto
	}

	// public methods

	/**
	 * Returns the new line string for the specified type.
	 * @param type if null or Type.Auto, the system's default newline string is returned; otherwise, specify newline string as follows:
	 * <li>Windows:  "\r\n"</li>
	 * <li>Unix:  "\n"</li>
	 * <li>Mac:  "\r"</li>
	 * @return the new line string for the specified type.
	 */
	public static String newLine(Type type) {
		// Null is treated the same as Auto.
		if (type == null)
			type = Type.Auto;
		switch (type) {
		case Windows:
			return WINDOWS_NEWLINE;
		case Unix:
			return UNIX_NEWLINE;
		case Mac:
			return MAC_NEWLINE;
		// Auto, and any other value, fall back to the JVM's line.separator property, so output
		// differs between platforms.
		default:
			return System.getProperty("line.separator");
		}
	}

}
