/* Stand-in for the suite server's com.ixtenor.datalogic.peopleentity.BillingInfoView: a vendor's e-billing information (notification emails from CostManagementEmail, custom values from BillingInfoSetting) (tsutil host stand-in). */
package com.ixtenor.datalogic.peopleentity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ixtenor.dataclasses.bsicommon.LkupEntity;
import com.ixtenor.dataclasses.invoice.CostManagementEmail;
import com.ixtenor.datalogic.DataMapper;
import com.ixtenor.datalogic.ViewLogic;

import TOPLink.Public.Expressions.ExpressionBuilder;

public class BillingInfoView extends ViewLogic<LkupEntity> {
	private static final long serialVersionUID = 1L;

	private final List<CostManagementEmail> corridorNotify = new ArrayList<CostManagementEmail>();
	private final List<CostManagementEmail> emailNotify = new ArrayList<CostManagementEmail>();
	private final Map<String, Object> customObjects = new HashMap<String, Object>();

	public Collection<CostManagementEmail> corridorNotifyList() {
		return corridorNotify;
	}

	public Collection<CostManagementEmail> emailEBillingNotifyList() {
		return emailNotify;
	}

	public Map<String, Object> getCustomObjects() {
		return customObjects;
	}

	@Override
	protected void processLogic() throws Exception {
		super.processLogic();
		corridorNotify.clear();
		emailNotify.clear();
		customObjects.clear();
		Integer id = idValue();
		if (id == null)
			return;
		Connection con = connection();
		try {
			for (CostManagementEmail e : DataMapper.select(con, CostManagementEmail.class,
					new ExpressionBuilder().get("entity_eid").equal(id), null, null)) {
				if ("EMAIL".equalsIgnoreCase(e.getNotifyType()))
					emailNotify.add(e);
				else
					corridorNotify.add(e);
			}
			try (PreparedStatement ps = con.prepareStatement("SELECT SettingName, SettingValue FROM BillingInfoSetting WHERE Entity_EID = ?")) {
				ps.setInt(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						customObjects.put(rs.getString(1), rs.getString(2));
				}
			}
		} finally {
			done(con);
		}
	}
}
