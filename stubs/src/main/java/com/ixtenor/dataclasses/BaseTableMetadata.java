/* Stand-in for the suite server's com.ixtenor.dataclasses.BaseTableMetadata: a data class's table, key field and logic classes (tsutil host stand-in). */
package com.ixtenor.dataclasses;

import com.ixtenor.datalogic.BaseLogic;

@SuppressWarnings({ "rawtypes" })
public class BaseTableMetadata {
	private Class<? extends BaseDataClass> dataClass;
	private String tableName;
	private String keyField;
	private Class listLogicClass;
	private Class viewLogicClass;
	private Class updateLogicClass;
	private Class deleteLogicClass;

	public Class<? extends BaseDataClass> getDataClass() {
		return dataClass;
	}

	public void setDataClass(Class<? extends BaseDataClass> dataClass) {
		this.dataClass = dataClass;
	}

	/** The table of the data class: set, or the class's simple name. */
	public String getTableName() {
		return tableName != null ? tableName : dataClass == null ? null : dataClass.getSimpleName();
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/** The key property: set, or the data class's first property. */
	public String getKeyField() {
		if (keyField == null && dataClass != null && !BeanProperties.of(dataClass).names().isEmpty())
			return BeanProperties.of(dataClass).names().get(0);
		return keyField;
	}

	public void setKeyField(String keyField) {
		this.keyField = keyField;
	}

	public Class getListLogicClass() {
		return logicClass(listLogicClass);
	}

	public void setListLogicClass(Class<? extends BaseLogic> c) {
		listLogicClass = c;
	}

	public Class getViewLogicClass() {
		return logicClass(viewLogicClass);
	}

	public void setViewLogicClass(Class<? extends BaseLogic> c) {
		viewLogicClass = c;
	}

	public Class getUpdateLogicClass() {
		return logicClass(updateLogicClass);
	}

	public void setUpdateLogicClass(Class<? extends BaseLogic> c) {
		updateLogicClass = c;
	}

	public Class getDeleteLogicClass() {
		return logicClass(deleteLogicClass);
	}

	public void setDeleteLogicClass(Class<? extends BaseLogic> c) {
		deleteLogicClass = c;
	}

	/*
	 * A generic logic class (ListLogic, ViewLogic...) does not know its data class; handing it out
	 * names this data class as the one the next generic logic created on this thread serves
	 * (see BaseLogic.pendingDataClass).
	 */
	private Class logicClass(Class c) {
		if (c != null && dataClass != null)
			BaseLogic.pendingDataClass.set(dataClass);
		return c;
	}
}
