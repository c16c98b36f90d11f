/*
 * Builds an HTML table string from a fixed column count, optional headers and rows of objects.
 * addRow only collects rows. Nothing is rendered until generateHtml, which writes the header row
 * first and then each row in the order it was added, padding every row out to the column count.
 */
package com.ixtenor.techserv.tsutil.html;

import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;

import java.util.ArrayList;
import java.util.Collection;

public class HtmlTable {

	private int numColumns;
	
	private String[] columnHeaders;
	
	private Collection<Object[]> tableData;
	
	private String tableId;
	
	/**
	 * Create a new HtmlTable of the specified size.
	 * 
	 * @param numColumns
	 * @throws Exception If table size is less than or equal to zero.
	 */
	public HtmlTable(int numColumns) throws Exception {
		super();
		if (numColumns <= 0) {
			throw new Exception("Number of columns must be greater than zero.");
		}
		setNumColumns(numColumns);
	}
	
	public void setColumnHeaders(String[] columnHeaders) throws RuleError {
		if(Util.isEmpty(columnHeaders)) {
			// An empty header array is treated as no headers, so generateHtml then emits no header
			// row.
			columnHeaders = null;
		} else if(columnHeaders.length != getNumColumns()) {
			throw new RuleError("Number of Column Headers (" + columnHeaders.length + ") must equal number of columns (" + getNumColumns() + ")");
		}
		this.columnHeaders = columnHeaders;
	}
	
	public void addRow(Object[] rowData) throws RuleError {
		if(rowData != null) {
			// Rows longer than the column count are rejected, while shorter ones are accepted and
			// padded when rendered. A null row is silently ignored.
			if(rowData.length > getNumColumns()) {
				throw new RuleError("Row data has too elements (" + rowData.length + "). Table only has " + getNumColumns() + " columns.");
			}
			getTableData().add(rowData);
		}
	}
	
	public String generateHtml() {
		StringBuilder sb = new StringBuilder();
		if(getTableId() == null) {
			sb.append("<table>");
		} else {
			// The id is placed into the attribute exactly as given.
			sb.append("<table id=\"" + getTableId() + "\">");
		}
		
		// add table header row
		if(!Util.isEmpty(getColumnHeaders())) {
			addTableRow(sb, getColumnHeaders(), true);
		}
		
		// add table data rows
		for(Object[] rowData : getTableData()) {
			addTableRow(sb, rowData, false);
		}
		sb.append("</table>");
		
		return sb.toString();
	}
	
	protected void addTableRow(StringBuilder sb, Object[] rowData, boolean isHeaderRow) {
		// A row that Util.isEmpty reports as empty produces no <tr> element at all, even though
		// addRow stored it.
		if(!Util.isEmpty(rowData)) {
			sb.append("<tr>");
			String tag = isHeaderRow ? "th" : "td";
			// Short rows are padded with null cells, which render empty: with 3 columns, {"a"}
			// becomes <td>a</td><td></td><td></td>.
			if(rowData.length < getNumColumns()) {
				Object[] tmp = new Object[getNumColumns()];
				System.arraycopy(rowData, 0, tmp, 0, rowData.length);
				rowData = tmp;
			}
			for(Object data : rowData) {
				sb.append("<" + tag + ">");
				if(data != null) {
					// Cell text is the object's toString, appended unchanged.
					sb.append(data.toString());
				}
				sb.append("</" + tag + ">");
			}
			sb.append("</tr>");
		}
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public int getNumColumns() {
		return numColumns;
	}

	public String[] getColumnHeaders() {
		return columnHeaders;
	}

	public Collection<Object[]> getTableData() {
		// Created on first use, so addRow and generateHtml never see null.
		if (tableData == null) {
			tableData = new ArrayList<Object[]>();
		}
		return tableData;
	}

	protected void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
	}
	
}
