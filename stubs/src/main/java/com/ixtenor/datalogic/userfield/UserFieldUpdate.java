/* Stand-in for the suite server's com.ixtenor.datalogic.userfield.UserFieldUpdate: the UpdateLogic of UserField; a userFieldValue given is also written to the column of the field's data type (StringField, NumberField, LogicalField, DateField in the session's date/time format, URLField), and for a Multi-Select field to its UserFieldLink rows (codes joined by "_ARRAYSEPARATOR_") (tsutil host stand-in). */
package com.ixtenor.datalogic.userfield;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.datalogic.DataMapper;
import com.ixtenor.datalogic.UpdateLogic;
import com.ixtenor.util.DarUtil;

public class UserFieldUpdate extends UpdateLogic<UserField> {
	private static final long serialVersionUID = 1L;

	private static final String arraySeparator = "_ARRAYSEPARATOR_";

	@Override
	protected void processLogic() throws Exception {
		super.processLogic();
		UserField uf = (UserField) getOrigClone();
		boolean valueGiven = false;
		for (Object k : getInputParameters().keySet())
			valueGiven |= "userFieldValue".equalsIgnoreCase(k.toString());
		if (uf == null || !valueGiven || uf.getDataType() == null)
			return;
		String v = uf.getUserFieldValue();
		boolean empty = v == null || v.trim().isEmpty();
		String type = uf.getDataType();
		Connection con = connection();
		try {
			if (type.equalsIgnoreCase("String") || type.equalsIgnoreCase("Lookup"))
				uf.setStringField(v);
			else if (type.equalsIgnoreCase("Number"))
				uf.setNumberField(empty ? null : new BigDecimal(v.trim()));
			else if (type.equalsIgnoreCase("Logical"))
				uf.setLogicalField(empty ? null : v.trim().substring(0, 1).toUpperCase());
			else if (type.equalsIgnoreCase("Date/Time"))
				uf.setDateField(empty ? null : new Timestamp(new SimpleDateFormat(DarUtil.getDateTimeFormat(getUserData(), true)).parse(v.trim()).getTime()));
			else if (type.equalsIgnoreCase("Hyperlink"))
				uf.setUrlField(v);
			else if (type.equalsIgnoreCase("Multi-Select")) {
				try (PreparedStatement ps = con.prepareStatement("DELETE FROM UserFieldLink WHERE UserField_ID = ?")) {
					ps.setObject(1, uf.getUserField_id());
					ps.executeUpdate();
				}
				if (!empty) {
					for (String code : v.split(arraySeparator)) {
						try (PreparedStatement ps = con.prepareStatement(
								"INSERT INTO UserFieldLink (UserFieldLink_ID, UserField_ID, LookupCode) VALUES (?, ?, ?)")) {
							ps.setInt(1, DataMapper.nextId(con, "UserFieldLink", "UserFieldLink_ID"));
							ps.setObject(2, uf.getUserField_id());
							ps.setString(3, code);
							ps.executeUpdate();
						}
					}
				}
			}
			DataMapper.save(con, uf);
		} finally {
			done(con);
		}
	}
}
