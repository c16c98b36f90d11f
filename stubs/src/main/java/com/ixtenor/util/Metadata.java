/* Stand-in for the suite server's com.ixtenor.util.Metadata: display metadata of a field (label, tab, hidden) that the view service customizes (tsutil host stand-in). */
package com.ixtenor.util;

public class Metadata {
	private String codeLabel;
	private Integer tab_id;
	private boolean hidden;

	public String getCodeLabel() {
		return codeLabel;
	}

	public void setCodeLabel(String codeLabel) {
		this.codeLabel = codeLabel;
	}

	public Integer getTab_id() {
		return tab_id;
	}

	public void setTab_id(Integer tab_id) {
		this.tab_id = tab_id;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
