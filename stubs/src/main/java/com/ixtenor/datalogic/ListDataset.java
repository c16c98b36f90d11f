/* Part of the stand-in for the suite server's list logic: the dataset behind a list, read further a page at a time (tsutil host stand-in). */
package com.ixtenor.datalogic;

import com.ixtenor.repository.DataCapsule;

public class ListDataset<T> {
	private final ListLogic<T> list;
	private boolean needTotalCount;
	private final DataFilter dFilter = new DataFilter();

	ListDataset(ListLogic<T> list) {
		this.list = list;
	}

	public void setNeedTotalCount(boolean b) {
		needTotalCount = b;
	}

	public boolean isNeedTotalCount() {
		return needTotalCount;
	}

	public DataFilter getDFilter() {
		return dFilter;
	}

	/** Reads the page after the last row read. */
	public DataCapsule<T> fetchMore() throws Exception {
		list.CurrentListPos = list.listLastPos + 1;
		list.processLogic();
		return list.getDataCapsule();
	}
}
