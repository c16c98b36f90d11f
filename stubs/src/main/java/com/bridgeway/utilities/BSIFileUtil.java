/* Stand-in for the suite server's com.bridgeway.utilities.BSIFileUtil (tsutil host stand-in). */
package com.bridgeway.utilities;

import java.io.File;

public class BSIFileUtil {

	private BSIFileUtil() {
	}

	/** The file for the path; a relative path is taken relative to the deployment folder when one is set. */
	public static File GetFile(String path) {
		File f = new File(path);
		String base = SysInfo.getContextPath();
		if (!f.isAbsolute() && base != null)
			f = new File(base, path);
		return f;
	}
}
