package com.ixtenor.techserv.tsutil;

/**
 * Quarterly enumeration type.
 */
public enum Quarter {
	/**
	 * Declaration order sets the ordinals: Q1 is 0 and Q4 is 3.
	 */
	Q1, Q2, Q3, Q4
}
