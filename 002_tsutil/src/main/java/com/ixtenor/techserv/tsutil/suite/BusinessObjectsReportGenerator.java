package com.ixtenor.techserv.tsutil.suite;

import com.bridgeway.suite.report.boreport.BOReleaseVersion;
import com.bridgeway.utilities.AdditionalHttpUrlSettings;
import com.bridgeway.utilities.BSICrypt;
import com.bridgeway.utilities.IAdditionalHttpUrlSettings;
import com.bridgeway.utilities.URLConnectionHelper;
import com.ixtenor.common.suite.PreferenceServiceImpl;
import com.ixtenor.common.suite.SystemSettingServiceImpl;
import com.ixtenor.control.UserData;
import com.ixtenor.customizer.bsicommon.ApplicationViewServiceImpl;
import com.ixtenor.dataclasses.bsicommon.BOVersionInfo;
import com.ixtenor.dataclasses.bsicommon.Users;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.datalogic.admin.MiscInitLogic;
import com.ixtenor.report.service.client.BOWebServiceServer;
import com.ixtenor.report.service.client.BOWebServiceServerImpl;
import com.ixtenor.security.bsicommon.ApplicationSecurityServiceImpl;
import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.util.CrystalUtil;
import com.ixtenor.util.DarUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

/** This class generates Business Objects reports.
 * <p>
 * It is the client side of a client/server system that generates a Business Objects report.
 * The server side is the BOReportGenerateOutputServlet.
 */
public class BusinessObjectsReportGenerator 
{
    /**
     * Matches the whole message in the form "Class: <name>: <text> Message: <text>". For "Class:
     * a.B: bad Message: detail", group 2 is "bad " and group 3 is "detail".
     */
    protected static final Pattern exceptionParser = Pattern.compile("Class: ([^:]+): (.*)\\s*Message: (.*)\\s*");
    public static final String paramNameBase = "rptParameterName";
    public static final String paramValueBase = "rptParameterValue";
    /**
     * One buffer of 2,048,000 bytes is allocated per PDF response and reused for each read.
     */
    protected static final int readBufferLength = 2048000;
    protected static final int DEFAULT_CONNECTION_TIMEOUT_MS = 10000;
    protected static final int DEFAULT_READ_TIMEOUT_MS = 10000;
    
    /**
     * Null means not yet resolved. The getters fill these lazily from configuration.
     */
    protected Integer timeoutConnectionMS;
    protected Integer timeoutReadMS;
    public BusinessObjectsReportGenerator()
    {
    }
    
    /** This class is used to add optional settings to a URLConnection when sending data via POST. */
    protected static class URLOutputConnection extends AdditionalHttpUrlSettings
    {
        protected String pdata;
        protected Integer timeoutConnectMS;
        
        public URLOutputConnection(String pd, Integer timeoutConnectMS)
        {
            pdata = pd;
            this.timeoutConnectMS = timeoutConnectMS;
        }
        
        /** This method sets the options on the connection that are required to send data via a POST request. */
        public void setupConnection(HttpURLConnection connection) throws Exception
        {
            if (connection != null)
            {
                // The connect timeout and setDoOutput must be set before getOutputStream(), which
                // opens the connection. HttpURLConnection refuses getOutputStream() when output is
                // not enabled. Only the connect timeout is applied on this path.
                if (timeoutConnectMS != null)
                    connection.setConnectTimeout(timeoutConnectMS);
                
                connection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                try
                {
                    wr.write(pdata);
                    wr.flush();
                }
                finally
                {
                    // Closing the writer closes the request body stream. The response is read later
                    // from the same connection.
                    wr.close();
                }
            }
        }
    }
    
    /** This class is used to add optional settings to a URLConnection when getting data via GET. */
    protected static class URLInputConnection extends AdditionalHttpUrlSettings
    {
        protected Integer timeoutConnectionMS;
        protected Integer timeoutReadMS;
        
        public URLInputConnection(Integer timeoutConnectionMS, Integer timeoutReadMS)
        {
            this.timeoutConnectionMS = timeoutConnectionMS;
            this.timeoutReadMS = timeoutReadMS;
        }
        
        /**
         * A null timeout leaves the connection's own setting unchanged.
         */
        public void setupConnection(HttpURLConnection connection)
        {
            if (connection != null)
            {
                if (timeoutConnectionMS != null)
                    connection.setConnectTimeout(timeoutConnectionMS);
                if (timeoutReadMS != null)
                    connection.setReadTimeout(timeoutReadMS);
            }

        }
    }
    protected UserData reportUserData;
    /**
     * The field list is cached in the report user data unless this is turned off.
     */
    protected boolean cacheFieldList = true;
    protected String reportName;
    protected String programName;
    protected Map<String,Object> parameterDefinitions;
    
    /**
     * Stays false until validate() runs, and is reset by setReportName.
     */
    protected boolean initDone;
    protected RuleErrorList errors;
    
    /**
     * These flags are null until first read. They then hold the configured value, or a value set
     * through a setter.
     */
    protected Boolean requireActiveUser;
    protected Boolean requireUserLevelBOInfo;
    protected Boolean requireEcounselDbInfo;
    protected Boolean useTimeouts;
    
    public static final String connectionTimeoutMsProperty = "BusinessObjectsReportGenerator.ConnectionTimeoutMs";
    public static final String readTimeoutMsProperty = "BusinessObjectsReportGenerator.ReadTimeoutMs";
    public static final String requireActiveUserProperty = "BusinessObjectsReportGenerator.RequireActiveUser";
    public static final String requireUserLevelBOInfoProperty = "BusinessObjectsReportGenerator.RequireUserLevelBOInfo";
    public static final String requireEcounselDbInfoProperty = "BusinessObjectsReportGenerator.RequireEcounselDbInfo";
    public static final String useTimeoutsProperty = "BusinessObjectsReportGenerator.UseTimeouts";
    public static final String debugDecodeRequestStringsProperty = "BusinessObjectsReportGenerator.DebugDecodeRequestStrings";
    
    /** This method is to be called for post-processing report parameters.
     * @param tr The token replacer implementation to use for handling variable replacement on the report parameters.  May be null.
     * @return Returns a map of report parameters.
     */
    public Map<String,String[]> createReportParameters(BaseTokenReplacer tr)
    {
        Map<String,String[]> retValue = new Hashtable<String,String[]>();
        Log.beginLibTrace("TokenReplacer: " + tr);
        try
        {
            // Iterate through the report parameters in the map, performing a variable replacement
            // on each parameter and building out a new parameter map that the report can handle.
            int paramNum = 0;
            // Indices are read from 0 upward and the loop stops at the first missing name. With
            // names 0, 1 and 3, only two parameters are built. A present name with a missing value
            // yields a single empty value.
            while (true)
            {
                String paramNameKey = paramNameBase + String.valueOf(paramNum);
                String paramValueKey = paramValueBase + String.valueOf(paramNum);
                
                Map<String,Object> paramMap = getParameterDefinitions();
                Object tmp = Util.getIgnoreCase(paramMap, paramNameKey);
                String paramName = (tmp == null) ? null : tmp.toString();
                tmp = Util.getIgnoreCase(paramMap, paramValueKey);
                String paramValue = (tmp == null) ? null : tmp.toString();
                if (paramName == null)
                {
                    break;
                }
    
                paramValue = Util.trimToEmpty(paramValue);
                // Pattern.quote is needed because a bare "|" is regex alternation and would split
                // between every character. Limit -1 keeps empty pieces: "a||b|" gives
                // ["a","","b",""], and "" gives [""].
                String[] paramValues = paramValue.split(Pattern.quote("|"), -1);
    
                if (tr != null)
                {
                    for (int i=0; i < paramValues.length; i++)
                        paramValues[i] = tr.replaceTokens(paramValues[i]);
                }
                
                // The Hashtable never receives a null key or value here, because the name was
                // checked and split never returns null. A repeated name replaces the earlier
                // entry.
                retValue.put(paramName, paramValues);
                paramNum++;
            }
                
            Log.debug("Report parameters found: " + retValue.size());
            
        }
        finally { Log.endLibTrace(retValue); }
        return retValue;
    }
    
    /** This method generates the report based on the parameters passed in. 
     * @param rptParams A map containing the report parameters.
     * @param outputFile The file to which the report is to be stored.
     * @return Returns true if the report was generated successfully.
     */
    public boolean generateReport(Map<String,String[]> rptParams, File outputFile)
    {
        boolean retValue = false;
        Log.beginLibTrace("Params: " + rptParams + ", OutputFile: " + outputFile);
        try
        {
            Util.check(outputFile, "Output File");

            if (validate())
            {
                // Retrieve the field list from the report on the Business Objects server
                String fieldList = getFieldList();
                
                if (!hasErrors())
                {
                    URLConnection connection = sendReportGenerationRequest(fieldList, rptParams);
                    if (connection != null)
                    {
                        retValue = processReportResponse(connection, outputFile);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
            addError(e);
        }
        finally { Log.endLibTrace(retValue); }
        // This class never clears the error list. Once any error is recorded, every later call
        // returns false unless the caller clears it through getErrors().
        if (retValue && !hasErrors())
        {
            return true;
        }
        return false;
    }

    /** This method generates the report using the specified token replacer to post-process report parameters.
     * This is a convenience method to call the createReportParameters() and generateReport(Map,File) methods.
     * @param tr The token replacer implementation to use for handling variable replacement on the report parameters.  May be null.
     * @param outputFile The file to which the report is to be stored.
     * @return Returns true if the report was generated successfully.
     */
    public boolean generateReport(BaseTokenReplacer tr, File outputFile)
    {
        Map<String,String[]> rptParams = createReportParameters(tr);
        return generateReport(rptParams, outputFile);
    }

    /** Tests the report setup to ensure that the application can connect to the Business Objects server. */
    public void testConnection()
    {
        try
        {
            UserData userData = getReportUserData();
            
            // Get the Business Objects report root URL
            CrystalUtil crUtil = CrystalUtil.getNewInstance(userData);
            String boReportRootURL = crUtil.getBOReportURL(userData);
            testConnection(boReportRootURL);
        }
        catch (Exception e)
        {
            Log.exception(e);
            addError(e);
        }
    }
    
    /** Tests to verify that the Business Objects server is available and running.
     * This method connects to the BO server and attempts to retrieve version info.
     * @param encodedURL The encoded Business Objects report root URL.
     * @throws RuleError if unsuccessful.
     */
    public static void testConnection(String encodedURL) throws RuleError
    {
        BOVersionInfo boInfo = new BOVersionInfo();
        try
        {
            Util.check(encodedURL, "Encoded URL");
            
            boInfo.setBoReleaseVersion("unknown");
            
            BOWebServiceServer boWebService = new BOWebServiceServerImpl();
            boWebService.setBOWebServiceURL(boWebService.assembleBOWebServiceURL(encodedURL));
            
            // Send a request to the Business Objects web service to get the version of 
            // of the Business Objects application
            BOReleaseVersion boReleaseVersion = boWebService.processBOVersionCheck();
            boInfo.setBoReleaseVersion(boReleaseVersion.getVersion());

            Log.debug("BO Version: " + boReleaseVersion.getVersion());
        }
        catch (Exception e)
        {
            Log.exception(e);
            throw new RuleError("Unable to validate the BO Web App Root URL.  ", e);
        }
    }
    
    /** This method tests that the specified user is in a good state for use in generating reports
     * and sets up the report user data.
     * @param userId The id of the Suite user.
     * @param programName The name of the program the user is under.
     */
    public void setReportUser(Integer userId, String programName) 
    {
        Log.beginLibTrace();
        try
        {
            Util.check(userId, "User Id");
            Util.check(programName, "Program Name");
            Log.debug("Validating Suite User information to use for report generation");
            Users user = retrieveUserInfo(userId);
            if (user == null)
                throw new RuleError("No user for user id: " + userId);
            
            // Ensure that the user is still active
            if (requireActiveUser() && Convert.toBoolean(user.getInactive()))
            {
                throw new RuleError("User account is inactive");
            }
            // The program name must be stored before createUserData, which reads it back through
            // getProgramName().
            setProgramName(programName);
            UserData userData = createUserData(userId);
            setReportUserData(userData);

            Log.debug("Suite User information looks good");

        }
        catch (Exception e)
        {
            Log.exception(e);
            addError(e);
            // On failure the previous report user data is kept, and the error is recorded rather
            // than thrown.
            return;
        }
        finally { Log.endLibTrace(); }
    }
    
    public RuleErrorList getErrors()
    {
        if (errors == null)
            errors = new RuleErrorList();
        return errors;
    }
    
    public boolean hasErrors()
    {
        if (getErrors().size() > 0)
            return true;
        return false;
    }
    
    /**
     * Returns null when timeouts are disabled, so no timeout is set on connections. Otherwise the
     * value is resolved once from configuration, falls back to 10000 ms, and is cached, so a later
     * configuration change is not seen.
     */
    public Integer getTimeoutConnectionMS()
    {
        Integer retValue = null;
        
        if (useTimeouts())
        {
            if (timeoutConnectionMS == null)
            {
                timeoutConnectionMS = connectionTimeoutMsPropertyValue();
                if (timeoutConnectionMS == null)
                    timeoutConnectionMS = DEFAULT_CONNECTION_TIMEOUT_MS;
                
                Log.debug("Connection timeout (ms): " + timeoutConnectionMS);
            }
            retValue = timeoutConnectionMS;
        }
        return retValue;
    }

    /**
     * A value set here is used only while useTimeouts() is true.
     */
    public void setTimeoutConnectionMS(Integer value)
    {
        timeoutConnectionMS = value;
    }

    public Integer getTimeoutReadMS()
    {
        Integer retValue = null;
        
        if (useTimeouts())
        {
            if (timeoutReadMS == null)
            {
                timeoutReadMS = readTimeoutMsPropertyValue();
                if (timeoutReadMS == null)
                    timeoutReadMS = DEFAULT_READ_TIMEOUT_MS;
                
                Log.debug("Read timeout (ms): " + timeoutReadMS);
            }
            retValue = timeoutReadMS;
        }
        return retValue;
    }

    public void setTimeoutReadMS(Integer value)
    {
        timeoutReadMS = value;
    }

    public String getReportName()
    {
        return reportName;
    }

    public void setReportName(String reportName)
    {
        this.reportName = reportName;
        // Forces validate() to repeat its checks for the new report. Errors recorded earlier stay
        // in the list.
        initDone = false;
    }
    
    public Map<String,Object> getParameterDefinitions()
    {
        return parameterDefinitions;
    }
    
    public void setParameterDefinitions(Map<String,Object> parameterDefinitions)
    {
        this.parameterDefinitions = parameterDefinitions;
    }

    public String getProgramName()
    {
        return programName;
    }

    public void setProgramName(String programName)
    {
        this.programName = programName;
    }
    
    protected void addError(Object errorObj)
    {
        getErrors().addError(errorObj);
    }
    
    /** Validates the report generator.
     * This method ensures that the report exists and can be retrieved
     * using the user data stored in this object.
     * @return Returns true if the report can be generated.
     */
    protected boolean validate()
    {
        boolean retValue = false;
        Log.beginLibTrace();
        try
        {
            if (!initDone)
            {
                Log.debug("Initializing report generator");
                // The flag is set before the checks run, so a failed initialisation is not rerun.
                // Later calls only report whether errors exist, until setReportName clears the
                // flag.
                initDone = true;
                
                final String[] validProgramNames =
                {
                    "eCounsel",
                    "Secretariat",
                    "SuiteMan",
                    "SuperViewer",
                };
                
                // Ensure that the report name looks valid
                String rptName = getReportName();
                // All checks below run even after one fails, so every problem lands in the error
                // list at once.
                if (Util.isEmpty(rptName))
                {
                    addError("Report Name must be set.");
                }
                else if (!reportExists(rptName))
                {
                    addError("Report not found: \"" + rptName + "\". Verify the installation and try again.");
                }
                else
                {
                    Log.debug("Report found: \"" + rptName + "\"");
                }
                
                // Ensure that the program name looks valid
                String pgmName = getProgramName();
                if (Util.isEmpty(pgmName))
                {
                    addError("Program Name must be set.");
                }
                else if (!Util.containsIgnoreCase(validProgramNames, pgmName))
                {
                    addError("Invalid program name: " + pgmName);
                }
                else
                {
                    Log.debug("Program Name is valid: \"" + pgmName + "\"");
                }
                
                // Ensure that other user data looks valid
                UserData ud = getReportUserData();
                if (ud == null)
                {
                    addError("Report User's Suite Login Name must be set");
                }

                // Test the connection with Business Objects server
                Log.debug("Testing connection to Business Objects server...");
                testConnection();

                // This outcome covers the report, program and user checks as well as the
                // connection test, because all of them add to the same list.
                if (getErrors().success())
                {
                    Log.debug("Connection test passed");
                    retValue = true;

                    // Connection ok, so mark as valid. 
                    Log.debug("Report Generator initialized");
                }
                else
                {
                    Log.debug("Connection test failed: " + getErrors().getSingleLineMessage());
                    retValue = false;
                    Log.debug("Report Generator initialization failed."); 
                }
            }
            else
            {
                retValue = !hasErrors();
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
            addError(e);
        }
        finally { Log.endLibTrace(retValue); }
        return retValue;
    }
    
    /** Verifies that the specified report exists.
     * @param rptName The name of the Business Objects report which is to be verified.
     * @return Returns true if the report exists with the server side Business Objects report type.
     * @throws RuleError if the report lookup fails.
     */
    protected boolean reportExists(String rptName) throws RuleError
    {
        boolean retValue = false;
        Log.beginLibTrace(rptName);
        String reportType = "Server Side Business Objects Report";
        try
        {
            Util.check(rptName, "Report Name");
            
            // Verify the report existence and output format
            String sql = 
                "select :COLNAMES: " +
                "from :TQ:Output " +
                "where (outputName = ?) and (outputType_cd = ?) and (outputFileType = ?)";
            Object[] params = new Object[] {rptName, "Reports", reportType};
            // Returns false when no row matches. It throws only when the lookup itself fails,
            // including for a missing name, and the message then names the required report type.
            retValue = Sql.count(sql, params) > 0;
        }
        catch (Exception e)
        {
            String msg = "Report \"" + rptName + "\" doesn't exist or is not a "  + reportType + ". [" + Util.getMessage(e) + "]";
            throw new RuleError(msg);
        }
        finally { Log.endLibTrace(retValue); }
        return retValue;
    }
    
    /** Returns the specified user's information.
     * @param userId The id of the Suite user for whom to retrieve information.
     * @return Returns the user with the inactive flag, or null if not found.
     */
    protected Users retrieveUserInfo(Integer userId) throws Exception
    {
        Users retValue = null;
        Log.beginLibTrace();
        try
        {
            Util.check(userId, "User Id");
            
            // Find the user's inactive flag
            String sql = "select :COLNAMES: from :TQ:Users where (user_id = ?)";
            Object[] params = new Object[] {userId};
            String[] colNames = new String[] {"inactive"};
            retValue = (Users)Sql.selectUnique(sql, params, colNames, Users.class);
        }
        finally { Log.endLibTrace(retValue); }
        return retValue;
    }
    
    /** Returns a list of fields from the report.
     * @return A string containing field list information that is required by the 
     * Business Objects server to generate the report.
     */
    protected String getFieldList() throws Exception
    {
        String retValue = null;
        
        UserData userData = getReportUserData();
        
        // Check the cache for suite user data for the field list.
        String fieldListKey = getReportName() + "-FieldList";
        
        if (cacheFieldList())
        {
            Log.libTrace("Checking cache for Report Field List");
            // The field list may exist in the user data cache for the user
            retValue = (String)userData.getCustomParam(fieldListKey);
        }
            
        if (retValue == null)
        {
            // Retrieve report field list from Business Objects server
            retValue = getCrystalReportFieldList();
            // An error recorded earlier on this instance also prevents caching, so only lists
            // fetched without any error are stored.
            if (!hasErrors())
            {
                if (cacheFieldList())
                {
                    Log.libTrace("Caching Report Field List");
                    userData.putCustomParam(fieldListKey, retValue);
                }
            }
            else
            {
                Log.debug("Retrieving Crystal Report field list failed");
            }
        }
        else
        {
            Log.libTrace("Found cached Report Field List");
        }
        
        return retValue;
    }
    
    /** Returns a list of fields from the report.
     * This method connects to the Business Objects server and requests the list of required fields.
     * @return A string containing field list information that is required by the 
     * Business Objects server to generate the report.
     */
    protected String getCrystalReportFieldList() throws Exception
    {
        String retValue = null;
        Log.beginLibTrace();
        
        BufferedReader reader = null;
        try
        {
            Log.debug("Connecting to Business Objects server to get report field list...");
            UserData userData = getReportUserData();
            String rptName = getReportName();
            
            // Get the Business Objects report root URL
            CrystalUtil crUtil = CrystalUtil.getNewInstance(userData);
            String boReportRootURL = crUtil.getBOReportURL(userData);
            
            // Building request for field list
            // Use servlet mapping for BOReportGenerateOutputServlet
            String boReportURL = boReportRootURL + "/" +
                "BOReportGenerateOutputServlet" + "?cmd=" + 
                "getCrystalReportInfo";
            
            // The "reportFile" parameter is required; encode it using UTF-8
            boReportURL += "&reportFile=" + URLEncoder.encode(rptName, "UTF-8");
            
            // Determine if User-Level BO info must be sent
            boolean needsUserLevelBoInfo = requireUserLevelBOInfo();
            
            // Determine if eCounselDb info must be sent
            boolean needsECDBInfo = requireEcounselDbInfo();
            
            boReportURL += "&" + crUtil.getBOAppRequestGeneralParameterString(userData, needsUserLevelBoInfo, needsECDBInfo);
            
            // Log the request and, if enabled, its decoded parameters
            if (Log.libTrace())
            {
                // setMaxLineLength(null) returns the previous limit, which is restored straight
                // after, so only this entry logs the full URL.
                Integer maxLineLength = Log.setMaxLineLength(null);
                Log.libTrace("Field List Request: " + boReportURL);
                Log.setMaxLineLength(maxLineLength);
                decryptAndLog(boReportURL);
            }
            
            URLInputConnection settings = new URLInputConnection(getTimeoutConnectionMS(), getTimeoutReadMS());
            
            URLConnection connection = URLConnectionHelper.getURLConnection(boReportURL, "GET", null, settings, false);
            Log.debug("Connection class: " + connection.getClass().getName());
            // Reading the response code here already sends the GET. The code and message are only
            // logged.
            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection httpConnection = (HttpURLConnection)connection;
                Log.trace("Response code: " + httpConnection.getResponseCode());
                Log.trace("Response message: " + httpConnection.getResponseMessage());
            }
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line is the field list. It is trimmed, and null means the body was
            // empty.
            retValue = reader.readLine();
            if (retValue != null)
            {
                // Eliminate leading and trailing whitespace
                retValue = retValue.trim();
            }
            if (retValue == null)
            {
                // Incorrect format of response
                String msg = "Exception in requesting report field list: Incorrect response format";
                throw new RuleError(msg);
            }
            
            // On a server-side exception the first line is exactly "Exception:" and the following
            // line carries the detail.
            if (retValue.equals("Exception:"))
            {
                // Exception occurred at the Business Objects server; the next line holds its message.
                String exceptionMessage = reader.readLine();
                String msg = parseReportException(exceptionMessage);
                
                throw new RuleError("Unable to retrieve field list for report: " + getReportName() + " (" + msg + ")");
            }
            
            Log.libTrace("Field List response received");
            // An empty field list is represented as ";;;"
            if (Util.isEmpty(retValue))
                retValue = ";;;";
        }
        catch (Exception e)
        {
            // Errors are recorded, not thrown, and whatever was read so far is still returned.
            // That can be "Exception:" or null, so callers must test hasErrors() rather than the
            // result.
            Log.exception(e);
            addError(e);
        }
        finally 
        { 
            Integer maxLineLength = Log.setMaxLineLength(null);
            Log.endLibTrace(retValue); 
            Log.setMaxLineLength(maxLineLength);
            if (reader != null) reader.close(); 
        }
        return retValue;        
    }
    
    /**
     * Prefers the Message text, then the class-line text. The raw line is returned when the
     * pattern does not match or both parts are empty, so the example above yields "detail".
     */
    public static String parseReportException(String rawMessage)
    {
        String retValue = rawMessage;
        Log.libTrace("Raw exception message: " + retValue);
        Matcher m = (rawMessage == null) ? null : exceptionParser.matcher(rawMessage);
        if (m != null && m.matches())
        {
            String msg1 = m.group(2);
            String msg2 = m.group(3);
            if (!Util.isEmpty(msg2))
            {
                retValue = msg2;
            }
            else if (!Util.isEmpty(msg1))
            {
                retValue = msg1;
            }
        }
        return retValue;
    }
    
    /**
     * Builds the POST body and sends it. The response is left on the returned connection for
     * processReportResponse. Exceptions propagate to the caller.
     */
    protected URLConnection sendReportGenerationRequest(String fieldList, Map<String,String[]> rptParams) throws Exception
    {
        HttpURLConnection httpConnection = null;
        Log.beginLibTrace();
        try
        {
            Util.check(fieldList, "Field List");
            Log.debug("Sending report generation request to Business Objects server...");
            UserData userData = getReportUserData();
            String rptName = getReportName();
            String pgmName = getProgramName();
            
            // Get the Business Objects report root URL and authentication method
            CrystalUtil crUtil = CrystalUtil.getNewInstance(userData);
            String boReportRootURL = crUtil.getBOReportURL(userData);
            String rawBOAuthenticationMethod = crUtil.getRawBOAuthenticationMethod(userData);
            Log.libTrace("BO AUTHENTICATION TYPE: " + rawBOAuthenticationMethod);
            
            String[] fields = fieldList.split(";;;");
            for (int j = 0; j < fields.length; j++)
            {
                fields[j] = URLDecoder.decode(fields[j], "UTF-8");
            }
    
            // Check access requirements for that report
            String[] results = CrystalUtil.getNewInstance(null).getFieldAvailabilities(userData, fields);
    
            // Repackage results for transfer to application server
            StringBuilder resultString = new StringBuilder();
            // Every result is followed by ";;;", including the last: results r1 and r2 become
            // "r1;;;r2;;;".
            for (int j = 0; j < results.length; j++)
            {
                resultString.append(results[j]).append(";;;");
            }
    
            // Build the POST data for the report generation request
            String pdata = "cmd=" + URLEncoder.encode("runCrystalReport", "UTF-8");

            // The "reportFile" parameter is required; encode it using UTF-8
            pdata += "&reportFile=" + URLEncoder.encode(rptName, "UTF-8");

            // Add the general request parameters
            pdata += "&" + crUtil.getBOAppRequestGeneralParameterStringForTask(userData);
    
            /////////////////////////////////////////////////////////////////////
            // Create security param string and ECCommandResult (Report Field List Availability)
            pdata += "&" + crUtil.getSecurityParameterString(Util.getLogicCreator(), pgmName, userData);
            
            // The resulting info on field availability
            pdata += "&ECCommandResult=" + URLEncoder.encode(resultString.toString(), "UTF-8");
            
            ////////////////////////////////////////////////////////////////////
            
            // The report field list is already URL encoded properly
            pdata += "&reportFieldList=" + URLEncoder.encode(fieldList, "UTF-8");
            
            // Set the report parameters
            if (rptParams != null)
            {
                for (Map.Entry<String,String[]> entry : rptParams.entrySet())
                {
                    String parameterName = entry.getKey();
                    String[] parameterValues = entry.getValue();
                    
                    // Each value is encoded and terminated with "&"
                    String parameterValueString = "";
                    for (int j = 0; j < parameterValues.length; j++)
                    {
                        // Each value is encoded before joining, so an "&" inside a value cannot be
                        // mistaken for the separator. For ["x y","z"] the loop builds "x+y&z&",
                        // and the outer encoding below turns that into "x%2By%26z%26".
                        parameterValueString += URLEncoder.encode(parameterValues[j], "UTF-8") + "&";
                    }
                    
                    // Parameters appear in the map's iteration order, which a Hashtable does not
                    // fix. An empty value array sends the name with an empty value.
                    pdata += "&" + URLEncoder.encode(parameterName, "UTF-8") + "=" + URLEncoder.encode(parameterValueString, "UTF-8");
                }
            }
            
            // Build String for the URL.
            String boReportURL = boReportRootURL + "/" + "BOReportGenerateOutputServlet";
            
            // Log the request and, if enabled, its decoded parameters
            if (Log.libTrace())
            {
                // The log shows the body as a query string so that decryptAndLog can split it at
                // "?". The request itself is a POST.
                String reqString = boReportURL + "?" + pdata; 
                Integer maxLineLength = Log.setMaxLineLength(null);
                Log.libTrace("Report Generation request: " + reqString);
                Log.setMaxLineLength(maxLineLength);
                decryptAndLog(reqString);
            }
            
            IAdditionalHttpUrlSettings settings = new URLOutputConnection(pdata, getTimeoutConnectionMS());
            
            // Call URLConnectionHelper with POST for connection type.  The settings set
            // output to true and write "pdata" to the output stream.
            httpConnection = (HttpURLConnection)URLConnectionHelper.getURLConnection(boReportURL, "POST", null, settings, false);
            Log.debug("Report generation request sent to Business Objects server");
        }
        finally { Log.endLibTrace(); }
        return httpConnection;
    }
    
    /**
     * Returns true only when a PDF response has been written to outputFile. Streams are closed and
     * the connection is disconnected in every case.
     */
    protected boolean processReportResponse(URLConnection connection, File outputFile) throws Exception
    {
        boolean retValue = false;
        Log.beginLibTrace();
        InputStream in = null;
        FileOutputStream out = null;
        HttpURLConnection httpConnection = null;
        BufferedReader reader = null;
        try
        {
            Util.check(connection, "HTTP Connection");
            Util.check(outputFile, "Output File");
            Log.debug("Retrieving report output from Business Objects server into file " + outputFile);
            
            // Dump headers for debugging
            for (String headerKey : connection.getHeaderFields().keySet())
            {
                Log.libTrace(headerKey + ": " + connection.getHeaderField(headerKey));
            }
            
            // Read data from input stream and write it to output stream
            Log.debug("Connection class: " + connection.getClass().getName());
            if (connection instanceof HttpURLConnection)
            {
                httpConnection = (HttpURLConnection)connection;
                Log.trace("Response code: " + httpConnection.getResponseCode());
                Log.trace("Response message: " + httpConnection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            Log.trace("Content type: " + contentType);
            
            // Check for PDF file type
            String contentTypePdf = "application/pdf";
            // The content type must equal "application/pdf" exactly, ignoring case. A value
            // carrying parameters, such as "application/pdf; charset=x", falls into the
            // unsupported branch below.
            if (contentTypePdf.equalsIgnoreCase(contentType))
            {
                // The report was successfully generated and received as a PDF file.
                // Store the output as a file 
                Log.debug("Capturing PDF output to file...");
                in = new BufferedInputStream(connection.getInputStream());
                // This replaces any existing file. The file is created only for a PDF response,
                // and a failure part-way through leaves the bytes already written.
                out = new FileOutputStream(outputFile);
                byte[] data = new byte[readBufferLength];
                int bytesRead = 0;
                int totalBytesRead = 0;
                while((bytesRead = in.read(data)) != -1)
                {
                    // The total is used only for logging. It is an int and would wrap past 2 GiB,
                    // but the copied data is unaffected.
                    totalBytesRead += bytesRead;
                    Log.libTrace("Bytes read: " + bytesRead + ", Total bytes read: " + totalBytesRead);
                    out.write(data, 0, bytesRead);
                }

                Log.debug("Total bytes written to output file: " + totalBytesRead);
                retValue = true;
                Log.debug("Report output from Business Objects server processed");
            }
            else if (!Util.isEmpty(contentType))
            {
                // Non-PDF file type has been returned from the Business Objects
                // server. Ignore it as we don't know what to do with it.
                Log.warn("Unsupported content type: " + contentType);
            }
            else if (httpConnection != null)
            {
                // Content type not set. In this case an exception may have occurred at the Business Objects
                // server; check the response for the exception reason.
                Log.debug("Content type not set. Checking for exception reason");
                reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                String boResponse = reader.readLine();
                if (boResponse != null)
                    boResponse = boResponse.trim(); 
                if ((boResponse != null) && boResponse.equals("Exception:"))
                {
                    // Exception occurred at the Business Objects server; the next line holds its message.
                    String exceptionMessage = reader.readLine();
                    String msg = parseReportException(exceptionMessage);
                    throw new RuleError("Unable to retrieve field list for report: " + getReportName() + " (" + msg + ")");
                }
            }
            else
            {
                // Incorrect format of response
                String msg = "Exception in generating PDF report: Incorrect response format.";
                throw new RuleError(msg);
            }
        }
        catch (Exception e)
        {
            // Every failure, including the RuleErrors thrown above, is rethrown wrapped in a new
            // RuleError with the original as its cause.
            throw new RuleError("Error while processing report output", e);
        }
        finally
        {
            Log.endLibTrace(retValue);
            if (out != null)
            {
                out.flush();
                out.close();
            }
            if (in != null)
                in.close();
            if (httpConnection != null)
                httpConnection.disconnect();
            if (reader != null)
                reader.close();
        }
        return retValue;
    }
    
    /**
     * Requires the program name to be set on this generator already. The new UserData takes it as
     * program and application name.
     */
    protected UserData createUserData(Integer userId) throws Exception
    {
        UserData ud = null;
        Log.beginLibTrace();
        try
        {
            Util.check(userId, "User Id");
            String pgmName = getProgramName();
            
            ud = new UserData();
            int programId = DarUtil.getProgram_id(pgmName);
            ud.setProgramName(pgmName);
            ud.setProgram_id(programId);
            ud.setAppName(pgmName);
            ud.setDbInfo(Util.getDbInfo());
            
            MiscInitLogic miLogic = new MiscInitLogic(ud);
            Hashtable params = miLogic.getEssentialInputParams();
            miLogic.setInputParameters(params);
            
            // Set the application name input parameter
            params.put("applicationName", pgmName);
            
            ud.setUserID(userId);
            BaseLogic lc = Util.getLogicCreator();
            ud.setSecurityService(new ApplicationSecurityServiceImpl());
            ud.setSystemSettingService(new SystemSettingServiceImpl());
            // The logic creator's user data is pointed at this user and program before the caches
            // below are initialised from it.
            lc.getUserData().setUserID(userId);
            lc.getUserData().setProgram_id(programId);
            ud.initSystemSettingCache(lc);
            ud.initSecurityCache(lc);
            ud.setPreferenceService(new PreferenceServiceImpl());
            ud.initPreferenceCache(lc);
            ud.setViewService(new ApplicationViewServiceImpl());
            ud.initViewCache(lc);
            
            // Runs after the caches are set up. Its client session is then handed to the logic
            // creator.
            miLogic.execute();
            lc.setClientSession(miLogic.getClientSession());
        }
        finally { Log.endLibTrace(ud); }
        return ud;
    }
    
    protected UserData getReportUserData()
    {
        return reportUserData;
    }

    protected void setReportUserData(UserData reportUserData)
    {
        this.reportUserData = reportUserData;
    }

    /**
     * Resolved from configuration on first use and cached. setRequireActiveUser replaces the
     * cached value.
     */
    protected Boolean requireActiveUser()
    {
        if (requireActiveUser == null)
        {
            requireActiveUser = reqActiveUserPropertyValue();
            if (requireActiveUser == null)
                requireActiveUser = true;
            
            Log.debug("Report User must be active: " + requireActiveUser);
        }
        return requireActiveUser;
    }
    
    protected void setRequireActiveUser(Boolean requireActiveUser)
    {
        this.requireActiveUser = requireActiveUser;
    }
    
    protected Boolean requireUserLevelBOInfo()
    {
        if (requireUserLevelBOInfo == null)
        {
            requireUserLevelBOInfo = reqUserLevelBOInfoPropertyValue();
            if (requireUserLevelBOInfo == null)
                requireUserLevelBOInfo = true;
            
            Log.debug("Require User Level BO Info: " + requireUserLevelBOInfo);
        }
        return requireUserLevelBOInfo;
    }
    
    protected void setRequireUserLevelBOInfo(Boolean requireUserLevelBOInfo)
    {
        this.requireUserLevelBOInfo = requireUserLevelBOInfo;
    }
    
    protected Boolean requireEcounselDbInfo()
    {
        if (requireEcounselDbInfo == null)
        {
            requireEcounselDbInfo= reqEcounselDbInfoPropertyValue();
            if (requireEcounselDbInfo == null)
                requireEcounselDbInfo = true;
            
            Log.debug("Require eCounsel Db Info: " + requireEcounselDbInfo);
        }
        return requireEcounselDbInfo;
    }

    /**
     * Resolved from configuration on first use and cached for the life of this generator.
     */
    protected Boolean useTimeouts()
    {
        if (useTimeouts == null)
        {
            useTimeouts = useTimeoutsPropertyValue();
            if (useTimeouts == null)
                useTimeouts = true;
            
            Log.debug("Use Timeouts: " + useTimeouts);
        }
        return useTimeouts;
    }

    protected void setRequireEcounselDbInfo(Boolean requireEcounselDbInfo)
    {
        this.requireEcounselDbInfo = requireEcounselDbInfo;
    }
    
    protected boolean cacheFieldList()
    {
        return cacheFieldList;
    }
    
    protected void setCacheFieldList(boolean cacheFieldList)
    {
        this.cacheFieldList = cacheFieldList;
    }
    
    /**
     * A read failure is logged and yields null, so the default timeout applies.
     */
    protected Integer connectionTimeoutMsPropertyValue()
    {
        Integer retValue = null;
        try
        {
            retValue = configMgr().getIntegerProperty(connectionTimeoutMsProperty, Integer.valueOf(1), null);
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return retValue;
    }

    protected Integer readTimeoutMsPropertyValue()
    {
        Integer retValue = null;
        try
        {
            retValue = configMgr().getIntegerProperty(readTimeoutMsProperty, Integer.valueOf(1), null);
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return retValue;
    }

    /**
     * A read failure is logged and yields false; an unset property yields null.
     */
    protected Boolean reqActiveUserPropertyValue()
    {
        Boolean retValue = false;
        try
        {
            retValue = configMgr().getBooleanProperty(requireActiveUserProperty);
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return retValue;
    }
    
    protected Boolean reqUserLevelBOInfoPropertyValue()
    {
        Boolean retValue = false;
        try
        {
            retValue = configMgr().getBooleanProperty(requireUserLevelBOInfoProperty);
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return retValue;
    }
    
    protected Boolean reqEcounselDbInfoPropertyValue()
    {
        Boolean retValue = false;
        try
        {
            retValue = configMgr().getBooleanProperty(requireEcounselDbInfoProperty);
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return retValue;
    }

    protected Boolean useTimeoutsPropertyValue()
    {
        Boolean retValue = false;
        try
        {
            retValue = configMgr().getBooleanProperty(useTimeoutsProperty);
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return retValue;
    }

    protected boolean debugDecodeRequestStrings()
    {
        boolean retValue = false;
        try
        {
            retValue = Boolean.TRUE.equals(configMgr().getBooleanProperty(debugDecodeRequestStringsProperty));
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return retValue;
    }

    /**
     * Does nothing unless the DebugDecodeRequestStrings property is true. The request is split at
     * "?", and each name=value pair is logged URL-decoded once.
     */
    private void decryptAndLog(String url) throws Exception
    {
        if (!debugDecodeRequestStrings())
            return;
        
        if (!Util.isEmpty(url))
        {
            String[] pieces = url.split("\\?");
            Log.debug("Cmd: " + pieces[0]);
            String[] encryptedAndEncoded = new String[]
            {
                "BOServer",
                "BOAuth",
                "BOUserName",
                "BOPassword",
                "ECDBHost",
                "ECDBUserId",
                "ECDBPassword",
                "InfoViewURL"
            };
            if (pieces.length > 1)
            {
                String[] args = pieces[1].split("&");
                for (String arg : args)
                {
                    String prop = arg;
                    if (!Util.isEmpty(arg))
                    {
                        String value = null;
                        if (arg.contains("="))
                        {
                            // Limit 2 keeps any further "=" in the value: "a=b=c" gives name "a"
                            // and value "b=c".
                            String[] parts = arg.split("=", 2);
                            prop = parts[0];
                            if (parts.length == 2)
                            {
                                value = parts[1];
                                value = new String(URLDecoder.decode(value, "UTF-8"));
                                // Values of the listed names, matched ignoring case, are
                                // Base64-decoded and decrypted before logging.
                                if (Util.containsIgnoreCase(encryptedAndEncoded, prop))
                                {
                                    value = new String(Base64.decodeBase64(value.getBytes()));
                                    value = BSICrypt.DecryptString(value, "<DECRYPTION_KEY>");
                                    // Never write decrypted passwords to the log
                                    if (prop.toLowerCase().contains("password"))
                                        value = "********";
                                }
                            }
                            else
                            {
                                value = arg;
                            }
                        }
                        else
                        {
                            value = arg;
                        }
                        Log.debug(prop + "=" + value);
                    }
                }
            }
        }
    }

    /**
     * Every configuration lookup in this class goes through here.
     */
    protected BaseConfigurationMgr configMgr()
    {
        return Util.getConfigurationMgr();
    }
}
