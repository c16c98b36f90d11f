/* Stand-in for the suite server's com.ixtenor.datalogic.ListLogic: reads the data objects matching its search conditions, sorted, a page at a time (tsutil host stand-in). */
package com.ixtenor.datalogic;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import com.ixtenor.repository.DataCapsule;
import com.ixtenor.util.SearchCondition;
import com.ixtenor.util.SortCondition;

import TOPLink.Public.Expressions.Expression;

public class ListLogic<T> extends BaseLogic<T> implements ModuleLogic {
	private static final long serialVersionUID = 1L;

	/** Position (1-based) of the first row to read. */
	public int CurrentListPos = 1;
	/** Position of the last row read. */
	public int listLastPos;

	private final List<SearchCondition> searchConditions = new ArrayList<SearchCondition>();
	private final List<Object> selectionFields = new ArrayList<Object>();
	private final List<SortCondition> sortConditions = new ArrayList<SortCondition>();
	private boolean needTotalCount = true;
	private boolean overrideBaseSelFields;
	private boolean datasetForceScrollable;
	private boolean retainCursor;
	private int listSize = -1;
	private int totalRecordCount;
	private final DataCapsule<T> dataCapsule = new DataCapsule<T>();
	private final ListDataset<T> listDataset = new ListDataset<T>(this);

	public void addToSearchConditions(SearchCondition c) {
		searchConditions.add(c);
	}

	/** A field (or relation) to read; all mapped columns and one level of relations are always read. */
	public void addToSelectionFields(Object field) {
		selectionFields.add(field);
	}

	public void addToSortConditions(SortCondition c) {
		sortConditions.add(c);
	}

	public void setNeedTotalCount(boolean b) {
		needTotalCount = b;
	}

	public void setOverrideBaseSelFields(boolean b) {
		overrideBaseSelFields = b;
	}

	public void setDatasetForceScrollable(boolean b) {
		datasetForceScrollable = b;
	}

	public void setRetainCursor(boolean b) {
		retainCursor = b;
	}

	/** Rows per page; -1 for all. */
	public void setListSize(int listSize) {
		this.listSize = listSize;
	}

	public int getTotalRecordCount() {
		return totalRecordCount;
	}

	public DataCapsule<T> getDataCapsule() {
		return dataCapsule;
	}

	public ListDataset<T> getListDataset() {
		return listDataset;
	}

	protected Expression criteria() {
		Expression e = null;
		for (SearchCondition c : searchConditions) {
			Expression x = c == null ? null : c.getExpression();
			if (x != null)
				e = e == null ? x : e.and(x);
		}
		return e;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void processLogic() throws Exception {
		Class<T> c = (Class<T>) requireDataClass();
		Connection con = connection();
		try {
			Expression where = criteria();
			if (needTotalCount || listDataset.isNeedTotalCount())
				totalRecordCount = DataMapper.count(con, c, where);
			int first = Math.max(1, CurrentListPos);
			int[] page = listSize > 0 ? new int[] { first, listSize } : first > 1 ? new int[] { first, Integer.MAX_VALUE } : null;
			List<T> rows = DataMapper.select(con, c, where, sortConditions, page);
			listLastPos = first - 1 + rows.size();
			if (!needTotalCount && !listDataset.isNeedTotalCount())
				totalRecordCount = listLastPos;
			dataCapsule.setDataColl(rows);
		} finally {
			done(con);
		}
	}
}
