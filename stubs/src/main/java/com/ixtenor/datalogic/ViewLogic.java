/* Stand-in for the suite server's com.ixtenor.datalogic.ViewLogic: reads one data object by its key (input parameter "idValue") (tsutil host stand-in). */
package com.ixtenor.datalogic;

import java.sql.Connection;

public class ViewLogic<T> extends BaseLogic<T> implements ModuleLogic {
	private static final long serialVersionUID = 1L;

	/** Give a new (empty) data object when none is found or the id is new (-99). */
	public boolean createNewIfEmpty;

	private Object viewObject;

	public void setCustomDataClass(Class<?> dataClass) {
		setDataClass(dataClass);
	}

	public Object getViewObject() {
		return viewObject;
	}

	/** Reads the object with the key. */
	public void executeById(String id) throws Exception {
		getInputParameters().put("idValue", id);
		execute();
	}

	@Override
	protected void processLogic() throws Exception {
		Class<?> c = requireDataClass();
		Integer id = idValue();
		viewObject = null;
		if (id != null && id.intValue() != -99) {
			Connection con = connection();
			try {
				viewObject = DataMapper.findById(con, c, id);
			} finally {
				done(con);
			}
		}
		if (viewObject == null && createNewIfEmpty)
			viewObject = c.getDeclaredConstructor().newInstance();
	}
}
