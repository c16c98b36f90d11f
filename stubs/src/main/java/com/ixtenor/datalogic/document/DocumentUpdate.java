/* Stand-in for the suite server's com.ixtenor.datalogic.document.DocumentUpdate: the UpdateLogic of Document (tsutil host stand-in). */
package com.ixtenor.datalogic.document;

import com.ixtenor.datalogic.UpdateLogic;

public class DocumentUpdate extends UpdateLogic<com.ixtenor.dataclasses.document.Document> {
	private static final long serialVersionUID = 1L;
}
