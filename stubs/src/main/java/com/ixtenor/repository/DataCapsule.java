/* Stand-in for the suite server's com.ixtenor.repository.DataCapsule: carries a data object or a collection of them (tsutil host stand-in). */
package com.ixtenor.repository;

import java.io.Serializable;
import java.util.Collection;

public class DataCapsule<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object dataObject;
	private Collection<T> dataColl;

	public DataCapsule() {
	}

	public DataCapsule(Object dataObject) {
		this.dataObject = dataObject;
	}

	public Object getDataObject() {
		return dataObject;
	}

	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
	}

	public Collection<T> getDataColl() {
		return dataColl;
	}

	public void setDataColl(Collection<T> dataColl) {
		this.dataColl = dataColl;
	}
}
