package com.ixtenor.techserv.tsutil;

/**
 * Simple utility class to fetch the various newline commands for the current or other platforms.
 */
public class NewLine {
	public enum Type {
		Windows,
		Unix,
		Mac,
		Auto,
	}

	public static final String WINDOWS_NEWLINE = "\r\n";
	public static final String UNIX_NEWLINE = "\n";
	public static final String MAC_NEWLINE = "\r";

	/**
	 * A null type is treated as Auto, which returns the running platform's line.separator.
	 */
	public static String newLine(Type type) {
		if (type == null) {
			type = Type.Auto;
		}

		switch (type) {
			case Windows:
				return WINDOWS_NEWLINE;
			case Unix:
				return UNIX_NEWLINE;
			case Mac:
				return MAC_NEWLINE;
			default:
				return System.getProperty("line.separator");
		}
	}
}
