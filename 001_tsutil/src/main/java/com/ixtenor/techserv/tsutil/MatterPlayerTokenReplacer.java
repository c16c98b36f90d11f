/*
 * Fills a set of named token values describing one matter player, using the putValue, formatDate
 * and formatCurrency helpers of the parent BaseTokenReplacer. Every constructor first registers
 * all thirteen token names. It then optionally loads values, either from a MatterPlayer object or
 * by fetching the record by id from the database. Each typed setter converts its argument where
 * needed and stores it under exactly one token, so a later call for the same token replaces the
 * earlier value.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.matter.MatterPlayer;
import com.ixtenor.util.SearchCondition;

import java.math.BigDecimal;
import java.util.Date;

public class MatterPlayerTokenReplacer extends BaseTokenReplacer {

	public static final String	playerIdToken					= "PlayerId";
	public static final String	playerNameToken					= "PlayerName";
	public static final String	playerTypeToken					= "PlayerType";
	public static final String	playerRoleToken					= "PlayerRole";
	public static final String	playerStartDateToken			= "PlayerStartDate";
	public static final String	playerEndDateToken				= "PlayerEndDate";
	public static final String	playerChargebackAccount1Token	= "PlayerChargebackAccount1";
	public static final String	playerChargebackAccount2Token	= "PlayerChargebackAccount2";
	public static final String	playerChargebackAccount3Token	= "PlayerChargebackAccount3";
	public static final String	playerChargebackPercentToken	= "PlayerChargebackPercent";
	public static final String	playerApprovalAmountToken		= "PlayerApprovalAmount";
	public static final String	playerApprovalOrderToken		= "PlayerApprovalOrder";
	public static final String	playerBillingRateToken			= "PlayerBillingRate";

	/**
	 * The no-arg constructor registers tokens from this list, so a new token constant must also be
	 * added here or it is never registered.
	 */
	private static final String[] allTokens = { playerIdToken, playerNameToken, playerTypeToken, playerRoleToken,
			playerStartDateToken, playerEndDateToken, playerChargebackAccount1Token, playerChargebackAccount2Token,
			playerChargebackAccount3Token, playerChargebackPercentToken, playerApprovalAmountToken,
			playerApprovalOrderToken, playerBillingRateToken };

	/**
	 * The other constructors chain here through this(), so the tokens are registered before any
	 * value is put.
	 */
	public MatterPlayerTokenReplacer() throws Exception {
		registerTokens(allTokens);
	}

	public MatterPlayerTokenReplacer(MatterPlayer mp) throws Exception {
		this();
		setMatterPlayer(mp);
	}

	public MatterPlayerTokenReplacer(Integer playerId) throws Exception {
		this();
		setMatterPlayer(playerId);
	}

	/**
	 * A null player is ignored and leaves every token as it was. The three numeric amounts pass
	 * through Convert.toBigDecimal first. Of these, only the approval amount and billing rate are
	 * later formatted as currency; the percent stays a plain BigDecimal.
	 */
	public void setMatterPlayer(MatterPlayer mp) throws Exception {
		if (mp != null) {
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
			// The name comes from the linked player object; when that object is absent, the name
			// token keeps whatever value it already had.
			if (mp.getPlayer() != null) {
				setPlayerName(mp.getPlayer().getName());
			}
		}
	}

	public void setPlayerId(Integer value) throws Exception {
		putValue(playerIdToken, value);
	}

	public void setPlayerName(String value) throws Exception {
		putValue(playerNameToken, value);
	}

	public void setPlayerType(String value) throws Exception {
		putValue(playerTypeToken, value);
	}

	public void setPlayerRole(String value) throws Exception {
		putValue(playerRoleToken, value);
	}

	/**
	 * Formatting happens inside this setter, so callers pass the raw Date, whereas
	 * MatterTokenReplacer's date setters expect an already formatted string.
	 */
	public void setPlayerStartDate(Date value) throws Exception {
		putValue(playerStartDateToken, formatDate(value));
	}

	public void setPlayerEndDate(Date value) throws Exception {
		putValue(playerEndDateToken, formatDate(value));
	}

	public void setPlayerChargebackAccount1(String value) throws Exception {
		putValue(playerChargebackAccount1Token, value);
	}

	public void setPlayerChargebackAccount2(String value) throws Exception {
		putValue(playerChargebackAccount2Token, value);
	}

	public void setPlayerChargebackAccount3(String value) throws Exception {
		putValue(playerChargebackAccount3Token, value);
	}

	/**
	 * Stored as the BigDecimal itself, unlike the approval amount and billing rate, which go
	 * through formatCurrency.
	 */
	public void setPlayerChargebackPercent(BigDecimal value) throws Exception {
		putValue(playerChargebackPercentToken, value);
	}

	public void setPlayerApprovalAmount(BigDecimal value) throws Exception {
		putValue(playerApprovalAmountToken, formatCurrency(value));
	}

	public void setPlayerApprovalOrder(Integer value) throws Exception {
		putValue(playerApprovalOrderToken, value);
	}

	public void setPlayerBillingRate(BigDecimal value) throws Exception {
		putValue(playerBillingRateToken, formatCurrency(value));
	}

	/**
	 * A null id only logs at debug level and sets nothing. A non-null id is looked up and its
	 * record copied into the tokens.
	 */
	public void setMatterPlayer(Integer playerId) throws Exception {
		Log.beginLibTrace(playerId);
		try {
			if (playerId != null) {
				MatterPlayer matterPlayer = retrieveMatterPlayer(playerId);
				if (matterPlayer != null) {
					setMatterPlayer(matterPlayer);
				} else {
					Log.error("No matterPlayer found for matterPlayer id: " + playerId);
				}
				// Set even when the lookup returned null, so a non-null id always fills the id
				// token while the other tokens keep their earlier values.
				setPlayerId(playerId);
			} else {
				Log.debug("MatterPlayer id is null; No values set");
			}
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Never throws to the caller. Any exception from the id check or the query is logged and
	 * swallowed, so null means either not found or failed.
	 */
	protected MatterPlayer retrieveMatterPlayer(Integer matterPlayerId) {
		MatterPlayer retValue = null;
		Log.beginLibTrace(matterPlayerId);
		try {
			Util.check(matterPlayerId, "MatterPlayer Id is null");
			SearchCondition[] criteria = new SearchCondition[] { Expr.isEqual("matterPlayer_id", matterPlayerId) };
			// Only these fields are requested. player.Name supplies the name token, and if
			// setMatterPlayer starts reading another property, its field belongs in this list too.
			String[] fields = new String[] { "matterPlayer_id", "approvalAmount", "approvalOrder", "billingRate",
					"chargebackAccount1", "chargebackAccount2", "chargebackAccount3", "chargebackPct", "endDate",
					"playerType_cd", "role_cd", "startDate", "player.Name" };
			retValue = DbBase.retrieveUniqueObject(MatterPlayer.class, criteria, fields);
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
}
