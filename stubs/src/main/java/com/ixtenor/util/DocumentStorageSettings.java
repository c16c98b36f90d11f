/* Stand-in for the suite server's com.ixtenor.util.DocumentStorageSettings: where documents are stored, the folder of system property tsutil.stub.documentStorage (default a temp folder) (tsutil host stand-in). */
package com.ixtenor.util;

import java.io.File;

import com.ixtenor.control.UserData;

public class DocumentStorageSettings {
	private final String docStoragePath;

	public DocumentStorageSettings(UserData ud) {
		String p = System.getProperty("tsutil.stub.documentStorage");
		if (p == null)
			p = new File(System.getProperty("java.io.tmpdir"), "tsutil-suite" + File.separator + "documents").getPath();
		new File(p).mkdirs();
		docStoragePath = p;
	}

	/** Documents are kept on a file server folder (not in the database). */
	public boolean isFileserver() {
		return true;
	}

	public String getDocStoragePath() {
		return docStoragePath;
	}
}
