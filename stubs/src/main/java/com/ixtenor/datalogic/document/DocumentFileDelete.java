/* Stand-in for the suite server's com.ixtenor.datalogic.document.DocumentFileDelete: the DeleteLogic of DocumentFile (tsutil host stand-in). */
package com.ixtenor.datalogic.document;

import com.ixtenor.datalogic.DeleteLogic;

public class DocumentFileDelete extends DeleteLogic<com.ixtenor.dataclasses.document.DocumentFile> {
	private static final long serialVersionUID = 1L;
}
