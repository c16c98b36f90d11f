/* Stand-in for the suite server's com.ixtenor.datalogic.userfield.UserFieldList: the list of UserField rows, with their comments, entity and matter (tsutil host stand-in). */
package com.ixtenor.datalogic.userfield;

import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.datalogic.ListLogic;

public class UserFieldList extends ListLogic<UserField> {
	private static final long serialVersionUID = 1L;

	private boolean joinWithLongComments;
	private boolean joinWithEntity;
	private boolean joinWithMatter;

	/* the related objects are read with every row; the flags only record the request */
	public void setJoinWithLongComments(boolean b) {
		joinWithLongComments = b;
	}

	public void setJoinWithEntity(boolean b) {
		joinWithEntity = b;
	}

	public void setJoinWithMatter(boolean b) {
		joinWithMatter = b;
	}

	public boolean isJoinWithLongComments() {
		return joinWithLongComments;
	}

	public boolean isJoinWithEntity() {
		return joinWithEntity;
	}

	public boolean isJoinWithMatter() {
		return joinWithMatter;
	}
}
