/* Stand-in for the suite server's com.ixtenor.datalogic.document.DocumentDelete: the DeleteLogic of Document (tsutil host stand-in). */
package com.ixtenor.datalogic.document;

import com.ixtenor.datalogic.DeleteLogic;

public class DocumentDelete extends DeleteLogic<com.ixtenor.dataclasses.document.Document> {
	private static final long serialVersionUID = 1L;
}
