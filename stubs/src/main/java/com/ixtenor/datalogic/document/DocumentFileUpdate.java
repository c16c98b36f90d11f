/* Stand-in for the suite server's com.ixtenor.datalogic.document.DocumentFileUpdate: the UpdateLogic of DocumentFile (tsutil host stand-in). */
package com.ixtenor.datalogic.document;

import com.ixtenor.datalogic.UpdateLogic;

public class DocumentFileUpdate extends UpdateLogic<com.ixtenor.dataclasses.document.DocumentFile> {
	private static final long serialVersionUID = 1L;
}
