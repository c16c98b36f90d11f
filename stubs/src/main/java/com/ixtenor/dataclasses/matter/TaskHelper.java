/* Stand-in for the suite server's com.ixtenor.dataclasses.matter.TaskHelper: the helper of Task (tsutil host stand-in). */
package com.ixtenor.dataclasses.matter;

import com.ixtenor.dataclasses.DataClassHelper;

public class TaskHelper extends DataClassHelper {
	@Override
	protected void initMetadata() {
		initMetadata(com.ixtenor.dataclasses.matter.Task.class, "Task");
	}
}
