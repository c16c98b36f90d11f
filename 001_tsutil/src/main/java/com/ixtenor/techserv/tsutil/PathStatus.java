/*
 * Holds the result of checking a file path against attribute flags: the path and flags are fixed
 * at construction, the result fields are filled in afterwards through setters, and toString gives
 * a one-line summary for logging.
 */
package com.ixtenor.techserv.tsutil;

import java.io.File;

/**
 * Status information gathered when checking a path.
 */
public class PathStatus
{
	private File path;
	private int attributeFlags;
	private boolean exists;
	/**
	 * Boxed so it stays null until setExistsCaseSensitive is called, which tells an unchecked case
	 * apart from a false result.
	 */
	private Boolean existsCaseSensitive;
	private boolean attributesMatch;
	private String errorMessage;
	
	/**
	 * Every result field keeps its default of false or null until its setter runs.
	 */
	public PathStatus(File f, int flags)
	{
		path = f;
		attributeFlags = flags;
	}

	public File getPath() {
		return path;
	}

	public int getFlags() {
		return attributeFlags;
	}

	public boolean exists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	/**
	 * Returns null if the setter never ran, so unboxing it straight into a boolean throws
	 * NullPointerException.
	 */
	public Boolean existsCaseSensitive() {
		return existsCaseSensitive;
	}

	public void setExistsCaseSensitive(boolean existsCaseSensitive) {
		this.existsCaseSensitive = existsCaseSensitive;
	}

	public boolean attributesMatch() {
		return attributesMatch;
	}

	public void setAttributesMatch(boolean attributesMatch) {
		this.attributesMatch = attributesMatch;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PathStatus [path=");
		builder.append(path);
		builder.append(", attributeFlags=");
		builder.append(attributeFlags);
		builder.append(", exists=");
		builder.append(exists);
		builder.append(", existsCaseSensitive=");
		builder.append(existsCaseSensitive);
		builder.append(", attributesMatch=");
		builder.append(attributesMatch);
		builder.append(", errorMessage=");
		builder.append(errorMessage);
		builder.append("]");
		return builder.toString();
	}
}
