/* Stand-in for the suite server's com.ixtenor.datalogic.document.DocumentFileView: the ViewLogic of DocumentFile (tsutil host stand-in). */
package com.ixtenor.datalogic.document;

import com.ixtenor.datalogic.ViewLogic;

public class DocumentFileView extends ViewLogic<com.ixtenor.dataclasses.document.DocumentFile> {
	private static final long serialVersionUID = 1L;
}
