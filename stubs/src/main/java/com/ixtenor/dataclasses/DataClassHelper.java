/* Stand-in for the suite server's com.ixtenor.dataclasses.DataClassHelper: gives a data class's table metadata (table, key, logic classes) (tsutil host stand-in). */
package com.ixtenor.dataclasses;

import com.ixtenor.datalogic.DeleteLogic;
import com.ixtenor.datalogic.ListLogic;
import com.ixtenor.datalogic.UpdateLogic;
import com.ixtenor.datalogic.ViewLogic;

public class DataClassHelper {
	protected BaseTableMetadata tableMetadata;
	private Class<? extends BaseDataClass> dataClass;

	public DataClassHelper() {
		initMetadata();
	}

	/** The helper of a data class with the generic logic classes and the defaults (table = simple name, key = first property). */
	public DataClassHelper(Class<? extends BaseDataClass> dataClass) {
		this.dataClass = dataClass;
		initMetadata();
	}

	protected void initMetadata() {
		genericMetadata();
	}

	private void genericMetadata() {
		tableMetadata = new BaseTableMetadata();
		if (dataClass != null)
			tableMetadata.setDataClass(dataClass);
		tableMetadata.setListLogicClass(ListLogic.class);
		tableMetadata.setViewLogicClass(ViewLogic.class);
		tableMetadata.setUpdateLogicClass(UpdateLogic.class);
		tableMetadata.setDeleteLogicClass(DeleteLogic.class);
	}

	/** Sets up the metadata for a data class with the generic logic classes (for subclasses). */
	protected void initMetadata(Class<? extends BaseDataClass> dataClass, String tableName) {
		this.dataClass = dataClass;
		genericMetadata();
		tableMetadata.setTableName(tableName);
	}

	public BaseTableMetadata getTableMetadata() {
		return tableMetadata;
	}

	public String getKeyFieldName() {
		return tableMetadata == null ? null : tableMetadata.getKeyField();
	}

	public String getTableName() {
		return tableMetadata == null ? null : tableMetadata.getTableName();
	}
}
