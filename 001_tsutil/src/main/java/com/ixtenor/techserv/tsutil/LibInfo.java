/*
 * Holds the library version as a string constant in a class that cannot be instantiated.
 */
package com.ixtenor.techserv.tsutil;

public final class LibInfo
{
	public static final String libVersion = "6.08";

	/**
	 * Private so that no instances can be created.
	 */
	private LibInfo()
	{

	}
}
