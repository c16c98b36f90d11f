package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.bsicommon.LongComments;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.CurrencyInfo;

import java.util.Date;

/**
 * Use this class to replace matter-related parameters in a string.
 * 
 * Usage:
 * <pre>
 * RuleContect ctx = RuleContext.create();
 * Matter matter = ctx.getMatter();
 * MatterTokenReplacer tr = new MatterTokenReplacer(matter);
 * String newValue = tr.replaceTokens("@MatterName@ has been completed");
 * == "&lt;matter name&gt; has been completed"
 * </pre>
 *
 */
public class MatterTokenReplacer extends BaseTokenReplacer {
	/*
	 * Constants
	 */
	public static final String matterIdToken = "MatterId";
	public static final String matterTypeToken = "MatterType";
	public static final String matterStatusToken = "MatterStatus";
	public static final String matterNumberToken = "MatterNumber";
	public static final String matterNameToken = "MatterName";
	public static final String matterOpenDateToken = "MatterOpenDate";
	public static final String matterCloseDateToken = "MatterCloseDate";
	public static final String matterReopenDateToken = "MatterReopenDate";
	public static final String matterTargetDateToken = "MatterTargetDate";
	public static final String lawAreaToken = "LawArea";
	public static final String legalSectionToken = "LegalSection";
	public static final String logicalGroupToken = "LogicalGroup";
	public static final String matterLinkToken = "MatterLink";
	public static final String longMatterNameToken = "LongMatterName";
	public static final String productServiceToken = "ProductService";
	public static final String matterRegionToken = "MatterRegion";
	/**
	 * Only the names in this array are registered by the default constructor, so a new token
	 * constant must also be added here. ShortMatterName is left out on purpose and is reachable
	 * only as an alias of MatterName.
	 */
	private static final String[] tokens = {
		matterIdToken, matterTypeToken, matterStatusToken, matterNumberToken, matterNameToken,
		matterOpenDateToken, matterCloseDateToken, matterReopenDateToken, matterTargetDateToken,
		lawAreaToken, legalSectionToken, logicalGroupToken, matterLinkToken,
		longMatterNameToken,productServiceToken, matterRegionToken
	};
	/*
	 * Aliases
	 */
	public static final String shortMatterNameToken = "ShortMatterName";
	/**
	 * Default constructor
	 * @throws Exception
	 */
	public MatterTokenReplacer() throws Exception {
		super();
		this.registerTokens(tokens);
		// Aliases
		this.registerAlias(MatterTokenReplacer.matterNameToken, 
			MatterTokenReplacer.shortMatterNameToken);		
	}
	/**
	 * Constructor
	 * @param m An instance of the Matter data class
	 * @throws Exception
	 */
	public MatterTokenReplacer(Matter m) throws Exception {
		// this() runs first so every token is registered before setMatter puts any values.
		this();
		this.setMatter(m);
	}
	/**
	 * Constructor
	 * @param matterId A Matter Id
	 * @throws Exception
	 */
	public MatterTokenReplacer(Integer matterId) throws Exception {
		// A null id only logs a debug message, and all tokens stay registered but unset.
		this();
		this.setMatter(matterId);
	}
	/**
	 *  Set the value associcated with the Matter ID token
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setMatterId(Integer value) throws Exception {
		this.putIntegerValue(matterIdToken, value);
	}
	/**
	 *  Set the value associcated with the Matter Type (category) Code token 
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setMatterType(String value) throws Exception {
		this.putStringValue(matterTypeToken, value);
	}
	/**
	 *  Set the value associcated with the Matter Status Code token 
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setMatterStatus(String value) throws Exception {
		this.putStringValue(matterStatusToken, value);
	}
	/**
	 *  Set the value associcated with the Matter Number token
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setMatterNumber(String value) throws Exception {
		this.putStringValue(matterNumberToken, value);
	}
	/**
	 *  Set the value associcated with the Matter Name token 
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setMatterName(String value) throws Exception {
		this.putStringValue(matterNameToken, value);
	}
	/**
	 *  Set the value associcated with the Matter Open Date token 
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setMatterOpenDate(Date value) throws Exception {
		this.putDateValue(matterOpenDateToken, value);
	}
	/**
	 *  Set the value associcated with the Matter Close Date token 
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setMatterCloseDate(Date value) throws Exception {
		this.putDateValue(matterCloseDateToken, value);
	}
	/**
	 *  Set the value associcated with the Matter Reopen Date token 
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setMatterReopenDate(Date value) throws Exception {
		this.putDateValue(matterReopenDateToken, value);
	}

	/**
	 * Sets the value associated with the Matter Target Date token.
	 */
	public void setMatterTargetDate(Date value) throws Exception {
		this.putDateValue(matterTargetDateToken, value);
	}
	/**
	 *  Set the value associcated with the Law Area Code token 
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setLawArea(String value) throws Exception {
		this.putStringValue(lawAreaToken, value);
	}
	/**
	 *  Set the value associcated with the Legal Section Code token 
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setLegalSection(String value) throws Exception {
		this.putStringValue(legalSectionToken, value);
	}
	/**
	 *  Set the value associcated with the Logical Group token 
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setLogicalGroup(String value) throws Exception {
		this.putStringValue(logicalGroupToken, value);
	}
	/**
	 *  Set the value associated with the matterLink token
	 *  @param value Desired value for the parameter
	 *  @throws Exception  
	 */
	public void setMatterLink(String value) throws Exception {
		this.putStringValue(matterLinkToken, value);
	}
	/**
	 * Set the value associated with the shortMatterName token (alias)
	 * @param value Desired value for the parameter
	 * @throws Exception
	 */
	public void setShortMatterName(String value) throws Exception {
		// This writes the MatterName value, so setting either name replaces the other. Whichever
		// setter is called last wins.
		this.setMatterName(value);
	}
	/**
	 * Set the value associated with the longMatterName token
	 * @param value Desired value for the parameter
	 * @throws Exception
	 */
	public void setLongMatterName(String value) throws Exception {
		this.putStringValue(longMatterNameToken, value);
	}
	/**
	 * Set the value associated with the Product Service Code token 
	 * @param value Desired value for the parameter
	 * @throws Exception
	 */
	public void setProductService(String value) throws Exception {
		this.putStringValue(productServiceToken, value);
	}
	/**
	 * Set the value associated with the Matter Region token 
	 * @param value Desired value for the parameter
	 * @throws Exception
	 */
	public void setMatterRegion(String value) throws Exception {
		this.putStringValue(matterRegionToken, value);
	}
	
	/**
	 * Set all parameters based on the values of an instance of the Matter data class
	 * @param m Instance of the Matter data class
	 * @throws Exception 
	 */
	public void setMatter(Matter m) throws Exception {
		// A null matter leaves every token as it was, and so does any null field skipped below.
		if (m != null){
			this.setMatterId(m.getMatterNumber_id());
			this.setMatterType(m.getMatter_cd());
			this.setMatterStatus(m.getMatterStatus_cd());
			this.setMatterNumber(m.getMatterNumber());
			this.setMatterName(m.getMatterName());
			this.setMatterOpenDate(m.getOpenDate());
			this.setMatterCloseDate(m.getCloseDate());
			this.setMatterReopenDate(m.getReOpenDate());
			this.setMatterTargetDate(m.getTargetDate());
			this.setLawArea(m.getLaw_cd());
			this.setLegalSection(m.getLegalSection_cd());
			// The link is built from the numeric matter id, not from the matter number text.
			this.setMatterLink(Util.formatMatterLink(m.getMatterNumber_id(),true));
			this.setProductService(m.getProductService_cd());			
			this.setMatterRegion(m.getRegion_cd());
			// The description costs one extra query per call and is fetched only when a group id
			// is present. Otherwise LogicalGroup keeps any earlier value.
			if (m.getLogicalGroup_id() != null){
				// This lookup does not catch exceptions, so a database failure here aborts
				// setMatter and leaves the tokens above already set.
				String logicalGroup = retrieveLogicalGroupDescripton(m.getLogicalGroup_id());
				this.setLogicalGroup(logicalGroup);
			}
			// retrieveMatter attaches the long name, but a Matter built elsewhere may not have
			// one. In that case LongMatterName is left alone.
			if (m.getLongMatterName() != null) {
				this.setLongMatterName(m.getLongMatterName().getComments());
			}
		}
	}
	/**
	 * Set paramters based on a valid Matter id
	 * @param matterId
	 * @throws Exception
	 */
	public void setMatter(Integer matterId) throws Exception {
		Log.beginLibTrace(matterId);
		try {
			if (matterId != null) {
				// retrieveMatter returns null only for a missing row; a query failure is thrown.
				Matter m = this.retrieveMatter(matterId);
				if (m != null) {
					this.setMatter(m);
				}
				else {
					Log.error("No matter found for matter id: " + matterId);
				}
				// This runs after setMatter and also when no row was found. A missing matter
				// therefore still yields a MatterId value, with every other token unset.
				this.setMatterId(matterId);
			}
			else {
				Log.debug("Matter id is null; No values set");
			}	
		}
		finally {
			Log.endLibTrace();
		}
	}
	/**
	 * Retrieve the matter pertaining to the given matterId
	 * @param matterId
	 * @return an instance of the Matter data class, or null if not found
	 */
	protected Matter retrieveMatter(Integer matterId) {
		Matter retValue = null;
		Log.beginLibTrace(matterId);
		try {
			Util.check(matterId,"Matter Id is null");
			String sql = 
				"select :COLNAMES: from :TQ:Matter where (matterNumber_id = ?)";
			Object [] params = {
				matterId
			};
			// These names must match Matter properties for selectUnique to populate them.
			// LongMatterName_ID is not listed because the long name is loaded by a second query.
			String [] colNames = {
				"matterNumber_id",
				"matter_cd",
				"matterStatus_cd",
				"matterNumber",
				"matterName",
				"openDate",
				"closeDate",
				"reOpenDate",
				"targetDate",
				"law_cd",
				"legalSection_cd",
				"logicalGroup_id",
				"productService_cd",
				"region_cd"
			};
			retValue = Sql.selectUnique(sql, params, colNames, Matter.class);
			if (null != retValue){
				// This is a second round trip on the same Matter row. It runs only when the first
				// query found the row.
				LongComments longMatterName = retrieveLongMatterName(matterId);
				retValue.setLongMatterName(longMatterName);
			}
		} 
		catch (Exception e){
			Log.exception(e);
			throw new RuntimeException(e);
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	/**
	 * Retrieve a logical group description
	 * @param lgId a valid logical group id
	 * @return a String value which represents a logical group description
	 * @throws Exception
	 */
	protected String retrieveLogicalGroupDescripton(Integer lgId) throws Exception {
		String retValue = null;
		Log.beginLibTrace();
		try {
			// A null id is rejected here before any query is built.
			Util.check(lgId,"Logical Group Id");
			String sql = "SELECT :COLNAMES: FROM :TQ:LogicalGroup WHERE (logicalGroup_id = ?)";		
			Object [] params =  {
				lgId
			};
			String [] colNames = {
				"description"
			};
			retValue = Sql.selectUnique(sql,params,colNames,String.class);
		} 
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * This reads the comment id from the Matter row and loads its text through DbBase. A null
	 * LongMatterName_ID returns null, which leaves the LongMatterName token unset.
	 */
	protected static LongComments retrieveLongMatterName(Integer matterId) throws Exception{
		LongComments retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(matterId,"Matter Id");
			String sql = "SELECT :COLNAMES: FROM :TQ:Matter m WHERE (MatterNumber_ID = ?)";
			Object[] params = {
				matterId
			};
			String [] colNames = {"LongMatterName_ID"};
			Integer commentsId = Sql.selectUnique(sql, params, colNames, Integer.class);
			if(null != commentsId){
				retValue = new LongComments();
				retValue.setComments(DbBase.retrieveComments(commentsId));
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	/**
	 * Main method used for basic testing
	 * @param args argv
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		/*
		 *  Create a fake rule context
		 */
		UserData userData = new UserData();
		// The rule context and user data are set up before any replacement, with no database
		// access. The default constructor performs no query.
		CurrencyInfo ci = new CurrencyInfo();
		userData.setCurrencyInfo(ci);
		RuleContext rc = RuleContext.create();
		rc.setUserData(userData);
		/*
		 * Setup the tests
		 */
		MatterTokenReplacer tr = new MatterTokenReplacer();
		/*
		 * Setup values
		 */
		Date today = Dates.today();
		tr.setMatterId(1);
		tr.setMatterType("MatterType");
		tr.setMatterStatus("MatterStatus");
		tr.setMatterNumber("MatterNumber");
		tr.setMatterName("MatterName");
		tr.setMatterOpenDate(today);
		tr.setMatterCloseDate(today);
		tr.setMatterReopenDate(today);
		tr.setMatterTargetDate(today);
		tr.setLawArea("LawArea");
		tr.setLegalSection("LegalSection");
		tr.setLogicalGroup("LogicalGroup");
		tr.setMatterLink("MatterLink");
		tr.setLongMatterName("LongMatterName");
		// This overwrites the MatterName set above, so the MatterName line prints
		// "ShortMatterName".
		tr.setShortMatterName("ShortMatterName");
		String test = 
			matterIdToken + ": @" + matterIdToken + "@\n" +
			matterTypeToken + ": @" + matterTypeToken + "@\n" +
			matterStatusToken + ": @" + matterStatusToken + "@\n" +
			matterNumberToken + ": @" + matterNumberToken + "@\n" +
			matterNameToken + ": @" + matterNameToken + "@\n" +
			matterOpenDateToken + ": @" + matterOpenDateToken + "@\n" +
			matterCloseDateToken + ": @" + matterCloseDateToken + "@\n" +
			matterReopenDateToken + ": @" + matterReopenDateToken + "@\n" +
			matterTargetDateToken + ": @" + matterTargetDateToken + "@\n" +
			lawAreaToken + ": @" + lawAreaToken + "@\n" +
			legalSectionToken + ": @" + legalSectionToken + "@\n" +
			logicalGroupToken + ": @" + logicalGroupToken + "@\n" +
			matterLinkToken + ": @" + matterLinkToken + "@\n" +
			longMatterNameToken + ": @" + longMatterNameToken + "@\n" +
			shortMatterNameToken + ": @" + shortMatterNameToken + "@\n";
		// ProductService and MatterRegion are neither set nor part of the test string.
		System.out.println(tr.replaceTokens(test));
	}
}
