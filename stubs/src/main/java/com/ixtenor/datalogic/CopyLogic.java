/* Stand-in for the suite server's com.ixtenor.datalogic.CopyLogic: copies the object whose key is "idValue" into a new row (tsutil host stand-in). */
package com.ixtenor.datalogic;

import java.sql.Connection;

import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.BeanProperties;

public class CopyLogic<T> extends DataChangeLogic<T> {
	private static final long serialVersionUID = 1L;

	private BaseDataClass copy;

	public BaseDataClass getCopy() {
		return copy;
	}

	@Override
	protected void processLogic() throws Exception {
		Class<?> c = requireDataClass();
		Connection con = connection();
		try {
			BaseDataClass orig = (BaseDataClass) DataMapper.findById(con, c, idValue());
			if (orig != null) {
				copy = DataMapper.copy(orig);
				BeanProperties.of(c).set(copy, DataMapper.keyProperty(c), null);
				DataMapper.insert(con, copy);
			}
		} finally {
			done(con);
		}
	}
}
