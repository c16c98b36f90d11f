/* Stand-in for the suite server's com.ixtenor.datalogic.document.DocumentFileList: the ListLogic of DocumentFile (tsutil host stand-in). */
package com.ixtenor.datalogic.document;

import com.ixtenor.datalogic.ListLogic;

public class DocumentFileList extends ListLogic<com.ixtenor.dataclasses.document.DocumentFile> {
	private static final long serialVersionUID = 1L;
}
