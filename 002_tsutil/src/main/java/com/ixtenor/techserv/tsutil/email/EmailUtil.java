package com.ixtenor.techserv.tsutil.email;

import com.ixtenor.dataclasses.bsicommon.Communication;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.MiscUtil;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Class that provides misc email related functionality
 *
 */
public class EmailUtil
{
  /**
   * Communication type codes used when a caller passes no type codes. Both spellings are matched.
   */
  private static String[] defaultEmailTypeCodes = new String[] { "Email", "E-mail" };

  /**
   * Formats an email address so that it can be hyperlinked in an email.
   *
   * @param emailAddress the address
   * @param name the name of the email address
   * @param subject text that will be added to the email subject when the link is opened
   * @param asHtml whether the returned string should be HTML formatted.
   * @return the formatted email address
   * @throws RuleError when the email has not been specified
   */
  public static String formatMailToLink(final String emailAddress,
                                        final String name,
                                        final String subject,
                                        final boolean asHtml) throws RuleError
  {
    // For plain text the address is returned unchanged, and name and subject are ignored.
    String retValue = emailAddress;
    Util.check( emailAddress, "Email Address" );

    if( asHtml ) {
      retValue = "mailto:" + emailAddress;
      if( !Util.isEmpty( subject ) ) {
        // The subject is URL-encoded, e.g. "A & B" becomes "A%20%26%20B".
        retValue += "?subject=" + encodeMailtoParam( subject );
      }
      retValue = formatHyperlink( retValue, name, asHtml );
    }

    return retValue;
  }

  /**
   * Formats a hyperlink given the specified paramemters.
   *
   * @param url the url of the link
   * @param displayText the text to display
   * @param asHtml whether the returned text should be formatted for HTML display.
   * @return the formatted hyperlink
   */
  public static String formatHyperlink(final String url, final String displayText, final boolean asHtml)
  {
    return formatHyperlink( url, displayText, asHtml, null );
  }

  /**
   * Formats a hyperlink given the specified paramemters.
   *
   * @param url the url of the link
   * @param displayText the text to display
   * @param asHtml whether the returned text should be formatted for HTML display.
   * @param addlLinkAttributes additional attributes (e.g., a target) to be added to the link
   * @return the formatted hyperlink
   */
  public static String formatHyperlink(final String url, final String displayText, final boolean asHtml,
      final String addlLinkAttributes)
  {
    StringBuilder sb = new StringBuilder();

    // Without HTML only the url is returned; displayText and addlLinkAttributes are dropped.
    if( asHtml ) {
      sb.append( "<a href='" );
    }
    sb.append( url );
    if( asHtml ) {
      sb.append( "'" );
      if( !Util.isEmpty( addlLinkAttributes ) ) {
        sb.append( " " + addlLinkAttributes );
      }
      sb.append( ">" );
      // displayText is appended as given, without escaping.
      sb.append( displayText + "</a>" );
    }

    return sb.toString();
  }

  /**
   * Retrieves the email addresses of the active players of the matter that have any of the specified roles.
   * Only E-mail communication types are retrieved.
   *
   * @param matterId The id of the matter for which a player, of one of the specified roles, should be retrieved.
   * @param roles A set of roles of the players that should be returned.
   * @param primaryOnly Whether only a primary email address should be returned.
   * @param typeCodes If not null, only email addresses associated with the specified matter player's entities that
   *   correspond to the these comm types are retrieved. Otherwise, default email types are retrieved.
   * @return Any email addresses for players of the given roles
   * @throws Exception
   */
  public static Set<String> retrieveAllEmailsForActivePlayersWithRoles(final Integer matterId,
                                                                       final Set<String> roles,
                                                                       final boolean primaryOnly,
                                                                       final String[] typeCodes) throws Exception
  {
    Set<String> retValue = new LinkedHashSet<String>(); // unique values in retrieval order
    Log.beginLibTrace();
    try {
      Util.check( matterId, "Matter Id" );
      Util.check( roles, "Player Roles" );

      // Set up default email types if applicable
      String[] comTypes = typeCodes;
      // Null or empty type codes fall back to the defaults, so the IN list of types is filled.
      if( Util.isEmpty( comTypes ) ) {
        comTypes = defaultEmailTypeCodes;
      }

      // mp.EndDate IS NULL limits the query to active players. The filter on
      // c.CommunicationType_CD keeps only players that have a matching communication row.
      // :COLNAMES: and :TQ: are left in place; this code replaces only the @ROLES@ and @TYPES@
      // markers.
      String sql =
          "SELECT :COLNAMES: FROM :TQ:MatterPlayer mp LEFT JOIN Communication c ON (c.Entity_EID = mp.Entity_EID) "
              + "WHERE (mp.MatterNumber_ID = ?) AND (mp.Role_CD IN (@ROLES@)) AND "
              + "(c.CommunicationType_CD IN (@TYPES@)) AND (mp.EndDate IS NULL)";

      // Roles and types are inlined as text through Sql.toSqlStringList. Only matterId is bound as
      // a parameter.
      sql = sql.replace( "@ROLES@", Sql.toSqlStringList( roles ) );
      sql = sql.replace( "@TYPES@", Sql.toSqlStringList( comTypes ) );

      // The primary filter has to come after the WHERE clause. ORDER BY is added only in the other
      // branch, so the statement ends with at most one of them.
      if( primaryOnly ) {
        sql += " AND (UPPER(IsPrimary) = 'T')";
      }
      else {
        sql += " ORDER BY IsPrimary DESC"; //sort by primary IsPrimary DESC - puts 'T' before 'F'
      }

      Object[] params = { matterId };
      String[] colNames = new String[] { "commNumber" };

      // The LinkedHashSet keeps the query order, so when primaryOnly is false the primary
      // addresses come first.
      Collection<String> emails = Sql.select( sql, params, colNames, String.class );
      MiscUtil.addAllIgnoreCase( retValue, emails );
    }
    finally {
      Log.endLibTrace( retValue );
    }
    return retValue;
  }

  /**
   * Retrieves the email addresses of the active players of the matter that have any of the specified roles.
   * Only the default E-mail communication types are retrieved.
   *
   * @param matterId The id of the matter for which a player, of one of the specified roles, should be retrieved.
   * @param roles A set of roles of the players that should be returned.
   * @param primaryOnly Whether only a primary email address should be returned.
   * @return Any email addresses for players of the given roles
   * @throws Exception
   */
  public static Set<String> retrieveAllEmailsForActivePlayersWithRoles(final Integer matterId,
                                                                       final Set<String> roles,
                                                                       final boolean primaryOnly) throws Exception
  {
    return retrieveAllEmailsForActivePlayersWithRoles( matterId, roles, primaryOnly, null );
  }

  /**
   * Retrieves E-mail addresses associated with the specified entity.
   *
   * @param entityId The id of the entity whose email addresses are being retrieved.
   * @param primaryOnly Whether only a primary email address should be returned.
   * @param typeCodes If not null, only email addresses of the entity that correspond to the these comm types are
   *   retrieved. Otherwise, default email types are retrieved.
   * @return Any email addresses of the entity
   * @throws Exception
   */
  public static Set<String> retrieveEmailAddressesForEntity(final Integer entityId,
                                                            final boolean primaryOnly,
                                                            final String[] typeCodes) throws Exception
  {
    // Insertion order follows the query, so when primaryOnly is false the primary addresses come
    // first.
    Set<String> retValue = new LinkedHashSet<String>();
    Log.beginLibTrace();
    try {
      Util.check( entityId, "Entity Id" );

      // Set up default email types if applicable
      String[] comTypes = typeCodes;
      if( Util.isEmpty( comTypes ) ) {
        comTypes = defaultEmailTypeCodes;
      }

      String sql =
          "SELECT :COLNAMES: FROM :TQ:Communication WHERE (Entity_EID = ?) AND (CommunicationType_CD IN (@TYPES@))";

      if( primaryOnly ) {
        sql += " AND (UPPER(IsPrimary) = 'T')";
      }
      else {
        sql += " ORDER BY IsPrimary DESC"; //sort by primary IsPrimary DESC - puts 'T' before 'F'
      }

      // The @TYPES@ marker is still in the string after the clause is appended, so this replace
      // may run before or after it.
      sql = sql.replace( "@TYPES@", Sql.toSqlStringList( comTypes ) );

      Object[] params = { entityId };
      String[] colNames = new String[] { "CommNumber" };

      Collection<String> emails = Sql.select( sql, params, colNames, String.class );
      MiscUtil.addAllIgnoreCase( retValue, emails );
    }
    finally {
      Log.endLibTrace( retValue );
    }

    return retValue;
  }

  /**
   * Retrieves E-mail addresses associated with the specified entity.
   *
   * @param entityId The id of the entity whose email addresses are being retrieved.
   * @param primaryOnly Whether only a primary email address should be returned.
   * @return Any email addresses of the entity
   * @throws Exception
   */
  public static Set<String> retrieveEmailAddressesForEntity(final Integer entityId,
                                                            final boolean primaryOnly) throws Exception
  {
    return retrieveEmailAddressesForEntity( entityId, primaryOnly, null );
  }

  /**
   * Retrieves E-mail communications associated with the specified entity.
   * @param entityId The id of the entity whose email addresses are being retrieved.
   * @param primaryOnly Whether only a primary email address should be returned.
   * @param typeCodes If not null, only email communications of the entity that correspond to the these comm types are
   *   retrieved. Otherwise, default email types are retrieved.
   * @return Any email communications of the entity
   * @throws Exception
   */
  public static Collection<Communication> retrieveEmailsForEntity(final Integer entityId,
                                                                  final boolean primaryOnly,
                                                                  final String[] typeCodes) throws Exception
  {
    // This set is replaced by the result of Sql.select. It is what the finally logs only if the
    // select throws.
    Collection<Communication> retValue = new LinkedHashSet<Communication>();
    Log.beginLibTrace();
    try {
      Util.check( entityId, "Entity Id" );

      // Set up default email types if applicable
      String[] comTypes = typeCodes;
      if( Util.isEmpty( comTypes ) ) {
        comTypes = defaultEmailTypeCodes;
      }

      String sql =
          "SELECT :COLNAMES: FROM :TQ:Communication WHERE (Entity_EID = ?) AND (CommunicationType_CD IN (@TYPES@))";

      if( primaryOnly ) {
        sql += " AND (UPPER(IsPrimary) = 'T')";
      }
      else {
        sql += " ORDER BY IsPrimary DESC"; //sort by primary IsPrimary DESC - puts 'T' before 'F'
      }

      sql = sql.replace( "@TYPES@", Sql.toSqlStringList( comTypes ) );

      Object[] params = { entityId };
      // These four columns are the fields the returned Communication objects are filled from by
      // this query.
      String[] colNames = new String[] { "Entity_EID", "CommNumber", "CommunicationType_CD", "IsPrimary" };

      retValue = Sql.select( sql, params, colNames, Communication.class );
    }
    finally {
      Log.endLibTrace( retValue );
    }

    return retValue;
  }

  /**
   * Retrieves E-mail communications associated with the specified entity.
   * @param entityId The id of the entity whose email addresses are being retrieved.
   * @param primaryOnly Whether only a primary email address should be returned.
   * @return Any email communications of the entity
   * @throws Exception
   */
  public static Collection<Communication> retrieveEmailsForEntity(final Integer entityId,
                                                                  final boolean primaryOnly) throws Exception
  {
    return retrieveEmailsForEntity( entityId, primaryOnly, null );
  }

  /**
   * @return the defaultEmailTypeCodes
   */
  public static String[] getDefaultEmailTypeCodes()
  {
    // This returns the shared array itself, so writing into it changes the defaults for every
    // later lookup.
    return defaultEmailTypeCodes;
  }

  /**
   * URL-encodes a value for use in a mailto query, with spaces as %20.
   */
  private static String encodeMailtoParam(final String value)
  {
    try {
      return URLEncoder.encode( value, "UTF-8" ).replace( "+", "%20" );
    }
    catch( UnsupportedEncodingException e ) {
      throw new IllegalStateException( e );
    }
  }

  /**
   * Class should only be used statically
   */
  protected EmailUtil()
  {
  }
}
