package com.ixtenor.techserv.tsutil;

/**
 * This class consists exclusively of static code that represents the current
 * library version number.
 */
public final class LibInfo {

	/**
	 * A string, so "7.20" keeps its trailing zero.
	 */
	public static final String libVersion = "7.20";

	/**
	 * Null constructor intended to prevent class instantiation.
	 */
	private LibInfo() {
	}
}
