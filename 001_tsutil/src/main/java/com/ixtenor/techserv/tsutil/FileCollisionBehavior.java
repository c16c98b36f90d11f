/*
 * Declares four named constants, one of which is chosen as a collision behavior.
 */
package com.ixtenor.techserv.tsutil;

public enum FileCollisionBehavior
{
	ERROR,
	OVERWRITE,
	RENAME_OLD_FILE,
	RENAME_NEW_FILE;
}
