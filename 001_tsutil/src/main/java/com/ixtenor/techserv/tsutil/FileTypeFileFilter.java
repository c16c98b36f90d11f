package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.FileFilter;

/**
 * This class is simply a wrapper for various {@link FileFilter} types. It will
 * additionally verify that the attributes of the file being filtered match the
 * configured type flags.
 * 
 * 
 */
public class FileTypeFileFilter implements FileFilter {
	/**
	 * Attribute flags checked through {@link Paths#checkAttributes}; 0 disables
	 * the check.
	 */
	int typeFlags;

	private FileFilter fileFilter;

	public FileTypeFileFilter() {
		super();
	}

	public FileTypeFileFilter(final FileFilter fileFilter, int typeFlags) {
		super();

		this.fileFilter = fileFilter;

		setTypeFlags(typeFlags);
	}

	public FileTypeFileFilter(final FileFilter fileFilter) {
		this(fileFilter, 0);
	}

	public FileTypeFileFilter(int typeFlags) {
		this(null, typeFlags);
	}

	/**
	 * Attribute flags are checked first, and the wrapped filter is consulted only if they pass. A
	 * RuleError from the check is logged and rejects the file. With flags 0 and no wrapped filter,
	 * every file is accepted.
	 */
	@Override
	public boolean accept(final File pathname) {
		boolean retValue = true;

		if (Log.libTraceMax()) {
			Log.beginLibTrace("Path: " + pathname);
		}

		try {
			if (typeFlags != 0) {
				PathStatus status = Paths.checkAttributes(pathname, typeFlags);
				retValue = status.attributesMatch();
			}
		} catch (RuleError e) {
			Log.exception(e);
			retValue = false;
		} finally {
			if (Log.libTraceMax()) {
				Log.endLibTrace(Boolean.valueOf(retValue));
			}
		}

		if (retValue && fileFilter != null) {
			retValue = fileFilter.accept(pathname);
		}

		return retValue;
	}

	public void setTypeFlags(int typeFlags) {
		this.typeFlags = typeFlags;
	}

	public int getTypeFlags() {
		return typeFlags;
	}

	/**
	 * Returns null when no wrapped filter is set.
	 */
	public String toString() {
		String retValue = null;

		if (fileFilter != null) {
			retValue = fileFilter.toString() + ", typeFlags=" + typeFlags;
		}

		return retValue;
	}
}
