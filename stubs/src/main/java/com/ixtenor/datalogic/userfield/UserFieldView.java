/* Stand-in for the suite server's com.ixtenor.datalogic.userfield.UserFieldView: reads a UserField, or makes a new one for a profile and row ("masterIdValue") (tsutil host stand-in). */
package com.ixtenor.datalogic.userfield;

import java.sql.Connection;

import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.dataclasses.bsicommon.UserFieldProfile;
import com.ixtenor.datalogic.DataMapper;
import com.ixtenor.datalogic.ViewLogic;

public class UserFieldView extends ViewLogic<UserField> {
	private static final long serialVersionUID = 1L;

	private Integer userFieldProfileId;

	public void setUserFieldProfileId(Integer id) {
		userFieldProfileId = id;
	}

	public UserField getUserField() {
		return (UserField) getViewObject();
	}

	@Override
	protected void processLogic() throws Exception {
		createNewIfEmpty = true;
		super.processLogic();
		UserField uf = getUserField();
		if (uf.getUserField_id() == null && userFieldProfileId != null) {
			Connection con = connection();
			try {
				UserFieldProfile ufp = DataMapper.findById(con, UserFieldProfile.class, userFieldProfileId);
				uf.setUserFieldProfile_id(userFieldProfileId);
				if (ufp != null) {
					uf.setTab_id(ufp.getTab_id());
					uf.setModule_id(ufp.getModule_id());
					uf.setDataType(ufp.getDataType());
					uf.setDescription(ufp.getDescription());
					uf.setLookupCategory(ufp.getLookupCategory());
					uf.setRequired(ufp.getRequired());
					uf.setUserEditMask(ufp.getUserEditMask());
				}
				Object row = getInputParameters().get("masterIdValue");
				if (row != null)
					uf.setRow_id(Integer.valueOf(row.toString()));
			} finally {
				done(con);
			}
		}
	}
}
