/*
 * Fills fourteen player tokens describing one matter player, either from a MatterPlayer object or
 * from a row loaded by id. Each setter stores one value under one token, using the put method that
 * matches its type: integer, string, date, decimal or currency. setMatterPlayer(Integer) looks the
 * row up through retrieveMatterPlayer and passes the result to setMatterPlayer(MatterPlayer),
 * which calls the individual setters. main fills every token with sample values and prints a
 * template in which each token name sits between @ signs.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.matter.MatterPlayer;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Expr;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.util.CurrencyInfo;
import com.ixtenor.util.SearchCondition;

import java.util.Date;

public class MatterPlayerTokenReplacer extends BaseTokenReplacer
{
	public static final String playerIdToken = "PlayerId";
	public static final String playerNameToken = "PlayerName";
	public static final String playerTypeToken = "PlayerType";
	public static final String playerRoleToken = "PlayerRole";
	public static final String playerStartDateToken = "PlayerStartDate";
	public static final String playerEndDateToken = "PlayerEndDate";
	public static final String playerChargebackAccount1Token = "PlayerChargebackAccount1";
	public static final String playerChargebackAccount2Token = "PlayerChargebackAccount2";
	public static final String playerChargebackAccount3Token = "PlayerChargebackAccount3";
	public static final String playerChargebackPercentToken = "PlayerChargebackPercent";
	public static final String playerApprovalAmountToken = "PlayerApprovalAmount";
	public static final String playerApprovalOrderToken = "PlayerApprovalOrder";
	public static final String playerBillingRateToken = "PlayerBillingRate";
	public static final String playerCurrencyCodeToken = "PlayerCurrencyCode";
	
	/**
	 * Registered by the constructor; a new token constant must also be listed here to be
	 * registered.
	 */
	private final String[] tokens =
        {
			playerIdToken,
			playerNameToken,
			playerTypeToken,
			playerRoleToken,
			playerStartDateToken,
			playerEndDateToken,
			playerChargebackAccount1Token,
			playerChargebackAccount2Token,
			playerChargebackAccount3Token,
			playerChargebackPercentToken,
			playerApprovalAmountToken,
			playerApprovalOrderToken,
			playerBillingRateToken,
			playerCurrencyCodeToken
        };
	
	public MatterPlayerTokenReplacer() throws Exception
	{
		registerTokens(tokens);
	}
	
	/**
	 * Chains to the no-argument constructor so the tokens are registered before any value is put.
	 * A null player registers the tokens and sets nothing.
	 */
	public MatterPlayerTokenReplacer(MatterPlayer mp) throws Exception
	{
		this();
		
		setMatterPlayer(mp);
	}
	
	/**
	 * Same order as above. A null id only logs a debug message, and a missing row still sets
	 * PlayerId.
	 */
	public MatterPlayerTokenReplacer(Integer playerId) throws Exception
	{
		this();
		
		setMatterPlayer(playerId);
	}
	
	/**
	 * Copies each field into its token, and a null player is ignored. Chargeback percent is stored
	 * with putDecimalValue, while approval amount and billing rate are stored as currency values.
	 */
	public void setMatterPlayer(MatterPlayer mp) throws Exception
	{
		if(null != mp)
		{
			setPlayerId(mp.getMatterPlayer_id());
			setPlayerType(mp.getPlayerType_cd());
			setPlayerRole(mp.getRole_cd());
			setPlayerStartDate(mp.getStartDate());
			setPlayerEndDate(mp.getEndDate());
			setPlayerChargebackAccount1(mp.getChargeBackAccount1());
			setPlayerChargebackAccount2(mp.getChargeBackAccount2());
			setPlayerChargebackAccount3(mp.getChargeBackAccount3());
			setPlayerChargebackPercent(Convert.toBigDecimal(mp.getChargeBackPct()));
			setPlayerApprovalAmount(Convert.toBigDecimal(mp.getApprovalAmount()));
			setPlayerApprovalOrder(mp.getApprovalOrder());
			setPlayerBillingRate(Convert.toBigDecimal(mp.getBillingRate()));
			setPlayerCurrencyCode(mp.getCurrency_cd());
			
			// The name is set only when the related player is present. Otherwise the name token
			// keeps any earlier value.
			if(null != mp.getPlayer())
			{
				setPlayerName(mp.getPlayer().getName());
			}
		}
	}
	
	public void setPlayerId(Integer value) throws Exception
	{
		putIntegerValue(playerIdToken, value);
	}
	
	public void setPlayerName(String value) throws Exception
	{
		putStringValue(playerNameToken, value);
	}
	
	public void setPlayerType(String value) throws Exception
	{
		putStringValue(playerTypeToken, value);
	}
	
	public void setPlayerRole(String value) throws Exception
	{
		putStringValue(playerRoleToken, value);
	}
	
	public void setPlayerStartDate(Date value) throws Exception
	{
		putDateValue(playerStartDateToken, value);
	}
	
	public void setPlayerEndDate(Date value) throws Exception
	{
		putDateValue(playerEndDateToken, value);
	}
	
	public void setPlayerChargebackAccount1(String value) throws Exception
	{
		putStringValue(playerChargebackAccount1Token, value);
	}
	
	public void setPlayerChargebackAccount2(String value) throws Exception
	{
		putStringValue(playerChargebackAccount2Token, value);
	}
	
	public void setPlayerChargebackAccount3(String value) throws Exception
	{
		putStringValue(playerChargebackAccount3Token, value);
	}
	
	public void setPlayerChargebackPercent(Number value) throws Exception
	{
		putDecimalValue(playerChargebackPercentToken, value);
	}
	
	public void setPlayerApprovalAmount(Number value) throws Exception
	{
		putCurrencyValue(playerApprovalAmountToken, value);
	}
	
	public void setPlayerApprovalOrder(Integer value) throws Exception
	{
		putIntegerValue(playerApprovalOrderToken, value);
	}
	
	public void setPlayerBillingRate(Number value) throws Exception
	{
		putCurrencyValue(playerBillingRateToken, value);
	}
	
	public void setPlayerCurrencyCode(String value) throws Exception
	{
		// The code is stored after conversion by Util.getCurrencyISOCode, not as passed in.
		putStringValue(playerCurrencyCodeToken, Util.getCurrencyISOCode(value));
	}
	
	/**
	 * Loads the player by id and copies its fields. A failed query is logged inside
	 * retrieveMatterPlayer and arrives here as null, exactly like a missing row.
	 */
	public void setMatterPlayer(Integer playerId) throws Exception
	{
		Log.beginLibTrace(playerId);
		try
		{
			if (null != playerId)
			{
				MatterPlayer matterPlayer = retrieveMatterPlayer(playerId);
				if (null != matterPlayer)
				{
					setMatterPlayer(matterPlayer);
					
				}
				else
				{
					Log.error("No matterPlayer found for matterPlayer id: " + playerId);
				}
				// Runs after the copy, so PlayerId holds the requested id even when no row was
				// found. In that case it is the only token set.
				setPlayerId(playerId);
			}
			else
			{
				Log.debug("MatterPlayer id is null; No values set");
			}
		}
		finally
		{
			Log.endLibTrace();
		}
	}
	
	
	/**
	 * Unlike retrieveMatterInvoice, errors are logged and swallowed, so callers can't tell a
	 * missing row from a failed query. The player.Name field is what setMatterPlayer later reads
	 * through getPlayer().
	 */
	protected MatterPlayer retrieveMatterPlayer(Integer matterPlayerId)
    {
        MatterPlayer retValue = null;
        Log.beginLibTrace(matterPlayerId);
        try
        {
        	// A null id fails this check, is logged, and leads to a null return.
        	Util.check(matterPlayerId, "MatterPlayer Id is null");
        	SearchCondition criteria[] =
            { Expr.isEqual("matterPlayer_id", matterPlayerId) };
            String fields[] =
            { "matterPlayer_id", "approvalAmount", "approvalOrder", "billingRate", "chargebackAccount1",
            		"chargebackAccount2", "chargebackAccount3", "chargebackPct", "endDate", "playerType_cd", "role_cd", "startDate", "currency_cd", "player.Name"};
            retValue = (MatterPlayer) DbBase.retrieveUniqueObject(MatterPlayer.class, criteria, fields);
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        finally
        {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
	
	public static void main(String args[]) throws Exception
    {
        // Builds user data with a CurrencyInfo and attaches it to a newly created RuleContext
        // before any value is put. rc is not handed to the replacer itself.
        UserData userData = new UserData();
        CurrencyInfo ci = new CurrencyInfo();
        userData.setCurrencyInfo(ci);
        RuleContext rc = RuleContext.create();
        rc.setUserData(userData);
        MatterPlayerTokenReplacer tr;

        tr = new MatterPlayerTokenReplacer();
        Date today = Dates.today();

        tr.setPlayerId(1);
    	tr.setPlayerName("PlayerName");
    	tr.setPlayerType("PlayerType");
    	tr.setPlayerRole("PlayerRole");
    	tr.setPlayerStartDate(today);
    	tr.setPlayerEndDate(today);
    	tr.setPlayerChargebackAccount1("PlayerChargebackAccount1");
    	tr.setPlayerChargebackAccount2("PlayerChargebackAccount2");
    	tr.setPlayerChargebackAccount3("PlayerChargebackAccount3");
    	// The double literals box to Double, which fits the Number parameters of these three
    	// setters.
    	tr.setPlayerChargebackPercent(1.11);
    	tr.setPlayerApprovalAmount(2.22);
    	tr.setPlayerApprovalOrder(3);
    	tr.setPlayerBillingRate(4.44);
    	tr.setPlayerCurrencyCode("PlayerCurrencyCode");

        // Each token name is wrapped in @ signs, the marker form this template gives
        // replaceTokens.
        String test = "PlayerId: @" + playerIdToken + "@\n"
        			+ "PlayerName: @" + playerNameToken + "@\n"
        			+ "PlayerType: @" + playerTypeToken + "@\n"
        			+ "PlayerRole: @" + playerRoleToken + "@\n"
        			+ "PlayerStartDate: @" + playerStartDateToken + "@\n"
        			+ "PlayerEndDate: @" + playerEndDateToken + "@\n"
        			+ "PlayerChargebackAccount1: @" + playerChargebackAccount1Token + "@\n"
        			+ "PlayerChargebackAccount2: @" + playerChargebackAccount2Token + "@\n"
        			+ "PlayerChargebackAccount3: @" + playerChargebackAccount3Token + "@\n"
        			+ "PlayerChargebackPercent: @" + playerChargebackPercentToken + "@\n"
        			+ "PlayerApprovalAmount: @" + playerApprovalAmountToken + "@\n"
        			+ "PlayerApprovalOrder: @" + playerApprovalOrderToken + "@\n"
        			+ "PlayerBillingRate: @" + playerBillingRateToken + "@\n"
        			+ "PlayerCurrencyCode: @" + playerCurrencyCodeToken + "@\n";
        // Prints the template after replacement, one labelled line per token.
        System.out.println (tr.replaceTokens(test));
    }
}
