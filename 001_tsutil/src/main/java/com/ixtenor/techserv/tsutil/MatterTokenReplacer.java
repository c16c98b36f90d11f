/*
 * Holds the token values describing one matter, registering eleven token names in the constructor
 * and filling them from a Matter object or from a database lookup by id. setMatter(Matter) is the
 * one place that maps entity properties to tokens. setMatter(Integer) fetches a Matter with a
 * selected set of columns through a SQL query and then delegates to it. Each setter stores its
 * value under one token via the inherited putValue.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.matter.Matter;

public class MatterTokenReplacer extends BaseTokenReplacer {

	public static final String	matterIdToken			= "MatterId";
	public static final String	matterTypeToken			= "MatterType";
	public static final String	matterStatusToken		= "MatterStatus";
	public static final String	matterNumberToken		= "MatterNumber";
	public static final String	matterNameToken			= "MatterName";
	public static final String	matterOpenDateToken		= "MatterOpenDate";
	public static final String	matterCloseDateToken	= "MatterCloseDate";
	public static final String	matterReopenDateToken	= "MatterReopenDate";
	public static final String	lawAreaToken			= "LawArea";
	public static final String	legalSectionToken		= "LegalSection";
	public static final String	matterLinkToken			= "MatterLink";

	/**
	 * Tokens are registered one call at a time here, so a new token constant needs its own
	 * registerToken line.
	 */
	public MatterTokenReplacer() throws Exception {
		registerToken(matterIdToken);
		registerToken(matterTypeToken);
		registerToken(matterStatusToken);
		registerToken(matterNumberToken);
		registerToken(matterNameToken);
		registerToken(matterOpenDateToken);
		registerToken(matterCloseDateToken);
		registerToken(matterReopenDateToken);
		registerToken(lawAreaToken);
		registerToken(legalSectionToken);
		registerToken(matterLinkToken);
	}

	public MatterTokenReplacer(Matter m) throws Exception {
		this();
		setMatter(m);
	}

	public MatterTokenReplacer(Integer matterId) throws Exception {
		this();
		setMatter(matterId);
	}

	public void setMatterId(Integer value) throws Exception {
		putValue(matterIdToken, value);
	}

	public void setMatterType(String value) throws Exception {
		putValue(matterTypeToken, value);
	}

	public void setMatterStatus(String value) throws Exception {
		putValue(matterStatusToken, value);
	}

	public void setMatterNumber(String value) throws Exception {
		putValue(matterNumberToken, value);
	}

	public void setMatterName(String value) throws Exception {
		putValue(matterNameToken, value);
	}

	/**
	 * Takes an already formatted string; setMatter applies formatDate before calling this and the
	 * other two date setters.
	 */
	public void setMatterOpenDate(String value) throws Exception {
		putValue(matterOpenDateToken, value);
	}

	public void setMatterCloseDate(String value) throws Exception {
		putValue(matterCloseDateToken, value);
	}

	public void setMatterReopenDate(String value) throws Exception {
		putValue(matterReopenDateToken, value);
	}

	public void setLawArea(String value) throws Exception {
		putValue(lawAreaToken, value);
	}

	public void setLegalSection(String value) throws Exception {
		putValue(legalSectionToken, value);
	}

	public void setMatterLink(String value) throws Exception {
		putValue(matterLinkToken, value);
	}

	public void setMatter(Matter m) throws Exception {
		if (m != null) {
			// The MatterId token holds matterNumber_id, the same key retrieveMatter uses in its
			// where clause.
			setMatterId(m.getMatterNumber_id());
			setMatterType(m.getMatter_cd());
			setMatterStatus(m.getMatterStatus_cd());
			setMatterNumber(m.getMatterNumber());
			setMatterName(m.getMatterName());
			setMatterOpenDate(formatDate(m.getOpenDate()));
			setMatterCloseDate(formatDate(m.getCloseDate()));
			setMatterReopenDate(formatDate(m.getReOpenDate()));
			setLawArea(m.getLaw_cd());
			setLegalSection(m.getLegalSection_cd());
			// The link is built from the id rather than read from the record, so it needs no extra
			// column in the query.
			setMatterLink(Util.formatMatterLink(m.getMatterNumber_id(), true));
		}
	}

	public void setMatter(Integer matterId) throws Exception {
		Log.beginLibTrace(matterId);
		try {
			if (matterId != null) {
				Matter matter = retrieveMatter(matterId);
				if (matter != null) {
					setMatter(matter);
				} else {
					Log.error("No matter found for matter id: " + matterId);
				}
				// Filled even when no matter was found; in that case MatterLink and the other
				// tokens are left untouched by this call.
				setMatterId(matterId);
			} else {
				Log.debug("Matter id is null; No values set");
			}
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Never throws to the caller: a failure of the null check or of the query is logged and yields
	 * null.
	 */
	protected Matter retrieveMatter(Integer matterId) {
		Matter retValue = null;
		Log.beginLibTrace(matterId);
		try {
			Util.check(matterId, "Matter Id is null");
			String sql = "select :COLNAMES: from :TQ:Matter where (matterNumber_id = ?)";
			Object[] params = new Object[] { matterId };
			// These columns match the properties setMatter reads, so a newly mapped property needs
			// its column added here as well.
			String[] colNames = new String[] { "matterNumber_id", "matter_cd", "matterStatus_cd", "matterNumber",
					"matterName", "openDate", "closeDate", "reOpenDate", "law_cd", "legalSection_cd" };
			retValue = Sql.selectUnique(sql, params, colNames, Matter.class);
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
}
