/* Stand-in for the suite server's com.ixtenor.datalogic.DeleteLogic: deletes the given object (or the one whose key is "idValue") (tsutil host stand-in). */
package com.ixtenor.datalogic;

import java.sql.Connection;

import com.ixtenor.dataclasses.BaseDataClass;

public class DeleteLogic<T> extends DataChangeLogic<T> {
	private static final long serialVersionUID = 1L;

	private Object objectToDelete;

	public void setObjectToDelete(Object obj) {
		objectToDelete = obj;
		if (getDataClass() == null && obj != null)
			setDataClass(obj.getClass());
	}

	public Object getObjectToDelete() {
		return objectToDelete;
	}

	@Override
	protected void processLogic() throws Exception {
		Connection con = connection();
		try {
			BaseDataClass obj = (BaseDataClass) objectToDelete;
			if (obj == null && idValue() != null)
				obj = (BaseDataClass) DataMapper.findById(con, requireDataClass(), idValue());
			if (obj != null)
				DataMapper.delete(con, obj);
		} finally {
			done(con);
		}
	}
}
