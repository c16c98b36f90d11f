/* Stand-in for the suite server's com.ixtenor.datalogic.document.DocumentView: the ViewLogic of Document (tsutil host stand-in). */
package com.ixtenor.datalogic.document;

import com.ixtenor.datalogic.ViewLogic;

public class DocumentView extends ViewLogic<com.ixtenor.dataclasses.document.Document> {
	private static final long serialVersionUID = 1L;
}
