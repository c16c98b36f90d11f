package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.matter.MatterPlayer;
import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.DbBase;
import com.ixtenor.techserv.tsutil.Expr;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.CurrencyInfo;
import com.ixtenor.util.SearchCondition;

import java.util.Date;

public class MatterPlayerTokenReplacer extends BaseTokenReplacer
  {

    // MatterPlayer values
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
     * Every token constant must also be listed here, because the constructor registers only this
     * array.
     */
    private static final String allTokens[] = // All MatterPlayer tokens
    {
     playerIdToken, playerNameToken, playerTypeToken, playerRoleToken, playerStartDateToken, playerEndDateToken,
     playerChargebackAccount1Token, playerChargebackAccount2Token, playerChargebackAccount3Token,
     playerChargebackPercentToken, playerApprovalAmountToken, playerApprovalOrderToken, playerBillingRateToken,
     playerCurrencyCodeToken
    };



    /**
     * Create a TokenReplacer for MatterPlayer
     *
     * @throws Exception if there was an error
     */
    public MatterPlayerTokenReplacer() throws Exception
      {
        super();
        // Registration has to come first. The other constructors chain through this(), so values
        // are only put after the tokens are registered.
        registerTokens(allTokens);
      }



    /**
     * Create a TokenReplacer for MatterPlayer using a MatterPlayer
     *
     * @param mp The MatterPlayer instance to use for the constructor
     *
     * @throws Exception if there was an error
     */
    public MatterPlayerTokenReplacer(MatterPlayer mp) throws Exception
      {
        this();
        setMatterPlayer(mp);
      }



    /**
     * Create a TokenReplacer for MatterPlayer using a MatterPlayer id
     *
     * @param playerId The MatterPlayer id
     *
     * @throws Exception if there was an error
     */
    public MatterPlayerTokenReplacer(Integer playerId) throws Exception
      {
        this();
        setMatterPlayer(playerId);
      }



    /**
     * Set the values of the instance into the tokens here
     *
     * @param mp The instance to set values from
     *
     * @throws Exception if there was an error
     */
    public void setMatterPlayer(MatterPlayer mp) throws Exception
      {
        // A null player is ignored: no token changes and no error is raised.
        if (mp != null)
          {
            setPlayerId(mp.getMatterPlayer_id());
            setPlayerType(mp.getPlayerType_cd());
            setPlayerRole(mp.getRole_cd());
            setPlayerStartDate(mp.getStartDate());
            setPlayerEndDate(mp.getEndDate());
            setPlayerChargebackAccount1(mp.getChargeBackAccount1());
            setPlayerChargebackAccount2(mp.getChargeBackAccount2());
            setPlayerChargebackAccount3(mp.getChargeBackAccount3());
            // The three numeric values go through Convert.toBigDecimal. The percent is stored as a
            // plain decimal, while approval amount and billing rate are stored as currency values.
            setPlayerChargebackPercent(Convert.toBigDecimal(mp.getChargeBackPct()));
            setPlayerApprovalAmount(Convert.toBigDecimal(mp.getApprovalAmount()));
            setPlayerApprovalOrder(mp.getApprovalOrder());
            setPlayerBillingRate(Convert.toBigDecimal(mp.getBillingRate()));
            setPlayerCurrencyCode(mp.getCurrency_cd());

            // The name comes from the related player, which may be absent. In that case the name
            // token keeps whatever it held before.
            if (mp.getPlayer() != null)
              {
                setPlayerName(mp.getPlayer().getName());
              }
          }
      }



    //////////////////////////////////////////////////////////////////////////////
    // These provide explicit control of the token value
    //

    /**
     * @param value The player id
     *
     * @throws Exception if there was an error
     */
    public void setPlayerId(Integer value) throws Exception
      {
        putIntegerValue(playerIdToken, value);
      }



    /**
     * @param value The player name
     *
     * @throws Exception if there was an error
     */
    public void setPlayerName(String value) throws Exception
      {
        putStringValue(playerNameToken, value);
      }



    /**
     * @param value The player type
     *
     * @throws Exception if there was an error
     */
    public void setPlayerType(String value) throws Exception
      {
        putStringValue(playerTypeToken, value);
      }



    /**
     * @param value The player role
     *
     * @throws Exception if there was an error
     */
    public void setPlayerRole(String value) throws Exception
      {
        putStringValue(playerRoleToken, value);
      }



    /**
     * @param value The player start date
     *
     * @throws Exception if there was an error
     */
    public void setPlayerStartDate(Date value) throws Exception
      {
        putDateValue(playerStartDateToken, value);
      }



    /**
     * @param value The player end date
     *
     * @throws Exception if there was an error
     */
    public void setPlayerEndDate(Date value) throws Exception
      {
        putDateValue(playerEndDateToken, value);
      }



    /**
     * @param value The first chargeback account
     *
     * @throws Exception if there was an error
     */
    public void setPlayerChargebackAccount1(String value) throws Exception
      {
        putStringValue(playerChargebackAccount1Token, value);
      }



    /**
     * @param value The second chargeback account
     *
     * @throws Exception if there was an error
     */
    public void setPlayerChargebackAccount2(String value) throws Exception
      {
        putStringValue(playerChargebackAccount2Token, value);
      }



    /**
     * @param value The third chargeback account
     *
     * @throws Exception if there was an error
     */
    public void setPlayerChargebackAccount3(String value) throws Exception
      {
        putStringValue(playerChargebackAccount3Token, value);
      }



    /**
     * @param value The chargeback percent
     *
     * @throws Exception if there was an error
     */
    public void setPlayerChargebackPercent(Number value) throws Exception
      {
        putDecimalValue(playerChargebackPercentToken, value);
      }

    
    /**
     * @param value The approval amount
     *
     * @throws Exception if there was an error
     */
    public void setPlayerApprovalAmount(Number value) throws Exception
      {
        putCurrencyValue(playerApprovalAmountToken, value);
      }

    
    /**
     * @param value The approval order
     *
     * @throws Exception if there was an error
     */
    public void setPlayerApprovalOrder(Integer value) throws Exception
      {
        putIntegerValue(playerApprovalOrderToken, value);
      }

    
    /**
     * @param value The billing rate
     *
     * @throws Exception if there was an error
     */
    public void setPlayerBillingRate(Number value) throws Exception
      {
        putCurrencyValue(playerBillingRateToken, value);
      }

    
    /**
     * @param value The currency code, stored as its ISO code
     *
     * @throws Exception if there was an error
     */
    public void setPlayerCurrencyCode(String value) throws Exception
      {
        // The token holds the result of Util.getCurrencyISOCode, not the code passed in.
        putStringValue(playerCurrencyCodeToken, Util.getCurrencyISOCode(value));
      }



    //////////////////////////////////////////////////////////////////////////////
    // These use the table to fill in other token values using a retrieved matterPlayer instance
    //

    /**
     * Retrieve the specified MatterPlayer and set the tokens from its values
     *
     * @param playerId The matterPlayer id
     *
     * @throws Exception if there was an error
     */
    public void setMatterPlayer(Integer playerId) throws Exception
      {
        // A null id sets nothing and only writes a debug message.
        Log.beginLibTrace(playerId);

        try
          {
            if (playerId != null)
              {
                MatterPlayer matterPlayer = retrieveMatterPlayer(playerId);

                if (matterPlayer != null)
                  {
                    setMatterPlayer(matterPlayer);
                  }
                else
                  {
                    // A missing record is logged, not thrown, and the other tokens keep their
                    // earlier values.
                    Log.error("No matterPlayer found for matterPlayer id: " + playerId);
                  }
                
                // This is set from the argument after the lookup, so the id token is filled even
                // when no record was found.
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
     * Retrieve the specified MatterPlayer
     *
     * @param matterPlayerId The matterPlayer Id
     *
     * @return The MatterPlayer instance, or null if it could not be retrieved
     */
    protected MatterPlayer retrieveMatterPlayer(Integer matterPlayerId)
      {
        // Returns null for a missing record and also when anything in the try block throws. The
        // exception is only logged and never reaches the caller.
        MatterPlayer retValue = null;

        Log.beginLibTrace(matterPlayerId);

        try
          {
            Util.check(matterPlayerId, "MatterPlayer Id is null");

            SearchCondition[] criteria =
              {
               Expr.isEqual("matterPlayer_id", matterPlayerId)
              };

            // Only these fields are requested, so add a name here when
            // setMatterPlayer(MatterPlayer) starts reading another. "player.Name" supplies the
            // related player's name used for the PlayerName token.
            String[] fields =
              {
               "matterPlayer_id", "approvalAmount", "approvalOrder", "billingRate", "chargebackAccount1",
               "chargebackAccount2", "chargebackAccount3", "chargebackPct", "endDate", "playerType_cd", "role_cd",
               "startDate", "currency_cd", "player.Name"
              };

            retValue = DbBase.retrieveUniqueObject(MatterPlayer.class, criteria, fields);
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



    /**
     * Manual check that prints a template with every token replaced. The CurrencyInfo on the rule
     * context's user data supplies the number formats for currency and decimal tokens, so it is
     * set before any value is put.
     */
    public static void main(String[] args) throws Exception
      {
        // Currency information for the token value number formats
        UserData userData = new UserData();
        CurrencyInfo ci = new CurrencyInfo();
        userData.setCurrencyInfo(ci);

        RuleContext rc = RuleContext.create();
        rc.setUserData(userData);

        MatterPlayerTokenReplacer tr = new MatterPlayerTokenReplacer();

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
        // Double literals autobox to Number and are passed straight through, without the
        // Convert.toBigDecimal step used in setMatterPlayer(MatterPlayer).
        tr.setPlayerChargebackPercent(1.11);
        tr.setPlayerApprovalAmount(2.22);
        tr.setPlayerApprovalOrder(3);
        tr.setPlayerBillingRate(4.44);
        tr.setPlayerCurrencyCode("PlayerCurrencyCode");

        String test =
            "PlayerId: @PlayerId@\n" +
            "PlayerName: @PlayerName@\n" +
            "PlayerType: @PlayerType@\n" +
            "PlayerRole: @PlayerRole@\n" +
            "PlayerStartDate: @PlayerStartDate@\n" +
            "PlayerEndDate: @PlayerEndDate@\n" +
            "PlayerChargebackAccount1: @PlayerChargebackAccount1@\n" +
            "PlayerChargebackAccount2: @PlayerChargebackAccount2@\n" +
            "PlayerChargebackAccount3: @PlayerChargebackAccount3@\n" +
            "PlayerChargebackPercent: @PlayerChargebackPercent@\n" +
            "PlayerApprovalAmount: @PlayerApprovalAmount@\n" +
            "PlayerApprovalOrder: @PlayerApprovalOrder@\n" +
            "PlayerBillingRate: @PlayerBillingRate@\n" +
            "PlayerCurrencyCode: @PlayerCurrencyCode@\n";

        System.out.println(tr.replaceTokens(test));
      }
  }
