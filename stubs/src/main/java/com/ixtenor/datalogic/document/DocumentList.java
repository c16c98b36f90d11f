/* Stand-in for the suite server's com.ixtenor.datalogic.document.DocumentList: the ListLogic of Document (tsutil host stand-in). */
package com.ixtenor.datalogic.document;

import com.ixtenor.datalogic.ListLogic;

public class DocumentList extends ListLogic<com.ixtenor.dataclasses.document.Document> {
	private static final long serialVersionUID = 1L;
}
