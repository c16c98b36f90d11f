/* Stand-in for the suite server's com.ixtenor.datalogic.UpdateLogic: sets the input parameters on the original object (new when its id is -99) and saves it (tsutil host stand-in). */
package com.ixtenor.datalogic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.BeanProperties;
import com.ixtenor.dataclasses.bsicommon.LongComments;
import com.ixtenor.dataclasses.calendar.Calendar;
import com.ixtenor.dataclasses.calendar.CalendarEventUser;
import com.ixtenor.repository.DataCapsule;

public class UpdateLogic<T> extends DataChangeLogic<T> {
	private static final long serialVersionUID = 1L;

	private DataCapsule<?> origCapsule;
	private BaseDataClass origClone;

	public void setOrigCapsule(DataCapsule<?> capsule) {
		origCapsule = capsule;
		if (getDataClass() == null && capsule != null && capsule.getDataObject() != null)
			setDataClass(capsule.getDataObject().getClass());
	}

	public DataCapsule<?> getOrigCapsule() {
		return origCapsule;
	}

	/** The saved object. */
	public BaseDataClass getOrigClone() {
		return origClone;
	}

	@Override
	protected void processLogic() throws Exception {
		Connection con = connection();
		try {
			BaseDataClass orig = origCapsule == null ? null : (BaseDataClass) origCapsule.getDataObject();
			Class<?> c = orig != null ? orig.getClass() : requireDataClass();
			BeanProperties bp = BeanProperties.of(c);
			String key = DataMapper.keyProperty(c);
			Integer id = idValue();
			if (orig == null) {
				Object k = id != null ? id : keyParameter(bp, key);
				orig = k == null || "-99".equals(k.toString()) ? null : (BaseDataClass) DataMapper.findById(con, c, k);
				if (orig == null)
					orig = (BaseDataClass) c.getDeclaredConstructor().newInstance();
			}
			BaseDataClass clone = DataMapper.copy(orig);
			for (Map.Entry<String, Object> e : getInputParameters().entrySet()) {
				String p = bp.canonical(e.getKey());
				if (p != null && bp.setter(p) != null) {
					if (bp.type(p) == LongComments.class && !(e.getValue() instanceof LongComments))
						setCommentText(con, bp, clone, p, e.getValue());
					else
						bp.set(clone, p, e.getValue());
				}
			}
			if (id != null && id.intValue() != -99 && bp.get(clone, key) == null)
				bp.set(clone, key, id);
			DataMapper.save(con, clone);
			if (clone instanceof Calendar)
				addInvitees(con, (Calendar) clone, getInputParameters().get("userIds"));
			DataMapper.loadRelations(con, clone);
			origClone = clone;
		} finally {
			done(con);
		}
	}

	/** A text given for a comments relation is written to its LongComments row (a new one when there is none). */
	private void setCommentText(Connection con, BeanProperties bp, BaseDataClass obj, String p, Object text) throws Exception {
		LongComments lc = (LongComments) bp.get(obj, p);
		lc = lc == null ? new LongComments() : DataMapper.copy(lc);
		lc.setComments(text == null ? null : text.toString());
		if (lc.getOriginTableName() == null)
			lc.setOriginTableName(DataMapper.table(obj.getClass()));
		DataMapper.save(con, lc);
		bp.set(obj, p, lc);
		String fk = DataMapper.relationKey(obj.getClass(), p);
		if (fk != null)
			bp.set(obj, fk, lc.getComments_id());
	}

	/** The users given (an array or collection of ids) become invitees of a calendar event. */
	private void addInvitees(Connection con, Calendar event, Object userIds) throws Exception {
		Object[] ids = userIds instanceof Object[] ? (Object[]) userIds
				: userIds instanceof java.util.Collection ? ((java.util.Collection<?>) userIds).toArray() : new Object[0];
		for (Object id : ids) {
			CalendarEventUser u = new CalendarEventUser();
			u.setCalendarEvent_id(event.getCalendarEvent_id());
			u.setUser_id(Integer.valueOf(id.toString().trim()));
			u.setChangeBy(event.getChangeBy());
			u.setLastChange(event.getLastChange());
			DataMapper.save(con, u);
		}
	}

	private Object keyParameter(BeanProperties bp, String key) {
		for (Map.Entry<String, Object> e : getInputParameters().entrySet())
			if (e.getKey().equalsIgnoreCase(key))
				return e.getValue();
		return null;
	}

	/**
	 * The lookup code category of a data class attribute: the LookupCodeCategory row whose
	 * Attribute is the name given ('Program/Version/Field') or ends with "/" + the field.
	 */
	public Integer getLookupCatId(Class<?> dataClass, String attributeName, Integer moduleId) throws Exception {
		Connection con = connection();
		try (PreparedStatement ps = con.prepareStatement(
				"SELECT LookupCodeCategory_ID FROM LookupCodeCategory WHERE UPPER(Attribute) = UPPER(?) OR UPPER(Attribute) LIKE UPPER(?) ORDER BY LookupCodeCategory_ID")) {
			ps.setString(1, attributeName);
			ps.setString(2, "%/" + attributeName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? Integer.valueOf(rs.getInt(1)) : null;
			}
		} finally {
			done(con);
		}
	}
}
