package com.ixtenor.techserv.tsutil.html;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Generate an HTML table.
 * <p>
 * Example code:
 * <pre><code>
 * static private final String[] colNames = {"DATA", "CLEAR", "ECHO", "RESULT"};
 * 
 * HtmlTable table = new HtmlTable(colNames.length);
 * table.setColumnHeaders(colNames);
 * Object[] data = executeTableData();
 * if (!Util.isEmpty(data)) {
 *   table.addRow(data);
 * }
 * 
 * System.out.println(table.generateHtml());
 * </code></pre>
 * 
 */
public class HtmlTable {
  /**
   * The column count is fixed at construction and bounds both the header length and every row's
   * length.
   */
  private int numColumns;
  private String[] columnHeaders;
  private Collection<Object[]> tableData;
  private String tableId;

  public HtmlTable(int numColumns) throws Exception {
    if (numColumns <= 0) {
      throw new Exception("Number of columns must be greater than zero.");
    }

    setNumColumns(numColumns);
  }

  /**
   * A null or empty array clears the headers. Any other array must match the column count exactly,
   * or it is rejected.
   */
  public void setColumnHeaders(String[] columnHeaders) throws RuleError {
    if (Util.isEmpty(columnHeaders)) {
      columnHeaders = null;
    } else if (columnHeaders.length != getNumColumns()) {
      throw new RuleError("Number of Column Headers (" + columnHeaders.length + ") must equal number of columns (" + getNumColumns() + ")");
    }

    this.columnHeaders = columnHeaders;
  }

  /**
   * A null row is ignored. A row longer than the column count is rejected, and a shorter row is
   * kept as is and padded when rendered.
   */
  public void addRow(Object[] rowData) throws RuleError {
    if (rowData != null) {
      if (rowData.length > getNumColumns()) {
        throw new RuleError("Row data has too elements (" + rowData.length + "). Table only has " + getNumColumns() + " columns.");
      }
      getTableData().add(rowData);
    }
  }

  public String generateHtml() {
    StringBuilder sb = new StringBuilder();
    if (getTableId() == null) {
      sb.append("<table>");
    } else {
      sb.append("<table id=\"" + getTableId() + "\">");
    }

    // Headers render first as th cells, then data rows as td cells in the order they were added.
    if (!Util.isEmpty(getColumnHeaders())) {
      addTableRow(sb, getColumnHeaders(), true);
    }

    for (Object[] rowData : getTableData()) {
      addTableRow(sb, rowData, false);
    }
    sb.append("</table>");
    
    return sb.toString();
  }

  protected void addTableRow(StringBuilder sb, Object[] rowData, boolean isHeaderRow) {
    // An empty row produces no tr element at all, not a row of blank cells.
    if (Util.isEmpty(rowData)) {
      return;
    }
    sb.append("<tr>");
    String tag = isHeaderRow ? "th" : "td";
    
    // Pad short rows so every row has one cell per column
    if (rowData.length < getNumColumns()) {
      // Example: a 2-element row in a 4-column table renders two filled cells and two empty ones,
      // because the extra slots are null.
      Object[] tmp = new Object[getNumColumns()];
      System.arraycopy(rowData, 0, tmp, 0, rowData.length);
      rowData = tmp;
    }
    
    for (Object data : rowData) {
      sb.append("<" + tag + ">");
      if (data != null) {
        sb.append(data.toString());
      }
      sb.append("</" + tag + ">");
    }
    
    sb.append("</tr>");
  }

  
  // Getters and Setters
  
  /**
   * @return the tableId
   */
  public String getTableId() {
    return tableId;
  }

  /**
   * @param tableId the tableId to set
   */
  public void setTableId(String tableId) {
    this.tableId = tableId;
  }

  /**
   * @return the numColumns
   */
  public int getNumColumns() {
    return numColumns;
  }

  /**
   * @return the columnHeaders
   */
  public String[] getColumnHeaders() {
    return columnHeaders;
  }

  /**
   * @return the tableData
   */
  public Collection<Object[]> getTableData() {
    // Created on first use, so a table with no rows renders just the table tags.
    if (tableData == null) {
      tableData = new ArrayList<Object[]>();
    }
    return tableData;
  }

  /**
   * @param numColumns the numColumns to set
   */
  protected void setNumColumns(int numColumns) {
    this.numColumns = numColumns;
  }
}
