/* Stand-in for the suite server's com.ixtenor.datalogic.admin.LookupCodeCategoryList: the ListLogic of LookupCodeCategory (tsutil host stand-in). */
package com.ixtenor.datalogic.admin;

import com.ixtenor.datalogic.ListLogic;

public class LookupCodeCategoryList extends ListLogic<com.ixtenor.dataclasses.admin.LookupCodeCategory> {
	private static final long serialVersionUID = 1L;
}
