/* Stand-in for the suite server's com.ixtenor.dataclasses.matter.Task: data bean of the Task table (tsutil host stand-in). */
package com.ixtenor.dataclasses.matter;

import com.ixtenor.dataclasses.BaseDataClass;

public class Task extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer task_id;
	private Integer phase_id;
	private String acca;
	private String taskName;
	private String description;

	public Integer getTask_id() {
		return task_id;
	}

	public void setTask_id(Integer task_id) {
		this.task_id = task_id;
	}

	public Integer getPhase_id() {
		return phase_id;
	}

	public void setPhase_id(Integer phase_id) {
		this.phase_id = phase_id;
	}

	public String getAcca() {
		return acca;
	}

	public void setAcca(String acca) {
		this.acca = acca;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
