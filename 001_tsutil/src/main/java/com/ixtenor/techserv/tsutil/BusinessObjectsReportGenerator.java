/*
 * Builds a server-side report as a PDF file by talking to a report servlet over HTTP. A caller
 * sets the report name, the program name and the report user (through setReportUser), and may also
 * set parameter definitions and timeouts, then calls generateReport. generateReport validates the
 * settings through init, fetches the report's field list (optionally cached on the user data),
 * posts a run request with field availabilities and report parameters, and streams a PDF reply
 * into the output file. The report user's UserData is shared state: the field-list cache and the
 * request parameter strings all come from it. Report parameters come from numbered name/value
 * pairs in the parameter definitions, with tokens replaced in each value.
 */
package com.ixtenor.techserv.tsutil;

import com.bridgeway.suite.report.boreport.BOReleaseVersion;
import com.bridgeway.utilities.AdditionalHttpUrlSettings;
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
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

public class BusinessObjectsReportGenerator {
	
	
	/**
	 * Prefixes of the numbered keys that createReportParameters reads: rptParameterName0 and
	 * rptParameterValue0, then the keys ending in 1, and so on.
	 */
	public static final String paramNameBase = "rptParameterName";
	public static final String paramValueBase = "rptParameterValue";
	/**
	 * Size in bytes of the copy buffer processResult uses, about 2 MB.
	 */
	protected static final int readBufferLength = 2048000;
	/**
	 * Default connect and read timeouts of 10,000 ms, returned by the getters when no value has
	 * been set.
	 */
	protected static final int CONNECTION_TIMEOUT_MS = 10*1000;
	protected static final int READ_TIMEOUT_MS = 10*1000;
	
	                   
	/**
	 * Null means the defaults above apply; see getTimeoutConnectionMS and getTimeoutReadMS.
	 */
	protected Integer timeoutConnectionMS;
	protected Integer timeoutReadMS;
	protected UserData reportUserData;
	/**
	 * When true, getFieldList stores the field list in the report user's custom parameters and
	 * reuses it from there.
	 */
	protected boolean cacheFieldList = true;
	protected String reportName;
	protected String programName;
	protected Map<String, Object> parameterDefinitions;
	/**
	 * Set once init has started its checks; only setReportName clears it, so changing the program
	 * or the user does not cause a recheck.
	 */
	protected boolean initDone;
	
	/**
	 * Turns the numbered parameter definitions into a map from parameter name to an array of
	 * values. Pairs are read from index 0 upward, and the loop stops at the first index with no
	 * name. So if pairs 0 and 2 are defined but 1 is not, pair 2 and every later pair are dropped.
	 * A name defined twice keeps the value of the later index.
	 */
	public Map<String, String[]> createReportParameters( BaseTokenReplacer tr) {
		final Map<String, String[]> retValue=new Hashtable<String, String[]>();
		
		Log.beginLibTrace( "TokenReplacer: " + tr);
		try{

			int paramNum = 0;
			
			while ( true ) {
				String paramNameKey = paramNameBase + String.valueOf( paramNum );
				String paramValueKey = paramValueBase + String.valueOf( paramNum );
				
				
				Map<String, Object> paramMap = getParameterDefinitions();
				Object tmp;	
				tmp = Util.getIgnoreCase(paramMap, paramNameKey);
				final String paramName=(tmp==null)?null:tmp.toString();
				tmp= Util.getIgnoreCase(paramMap, paramValueKey);
				String paramValue=(tmp==null)?null:tmp.toString();
				
				if ( paramName == null) {
					break;
				}
				
				
				paramValue=Util.trimToEmpty(paramValue);
				// The value is split on a literal pipe with limit -1, so trailing empty pieces are
				// kept: "a||" gives ["a", "", ""].
				String[] paramValues = paramValue.split( Pattern.quote("|"), -1);
				
				// Tokens are replaced in each piece after splitting, so a pipe that a replacement
				// produces is not treated as a separator.
				if (tr!=null){					
					for (int i=0; i<paramValues.length; i++)
						paramValues[i]=tr.replaceTokens(paramValues[i]);
				}
				
				
				retValue.put(paramName, paramValues);				
				paramNum++;
			}
			Log.debug("Report parameters found: " + retValue.size());
				 
		}
		finally{
			Log.endLibTrace( retValue);
		}
		return retValue;
	}
	
	/**
	 * Runs the whole pipeline: validate, get the field list, send the run request, then write the
	 * reply. Every exception, including a validation RuleError, is logged and turned into a false
	 * result instead of being thrown.
	 */
	public boolean generateReport( Map<String, String[]> rptParams, File outputFile) {
		boolean retValue = false;
		Log.beginLibTrace( "Params: " + rptParams + ", OutputFile: "+outputFile );
		try{
			Util.check( outputFile, "Output File" );
			
			
			// The checks run only on the first call after the report name was set.
			init();
			
			String fieldList = getFieldList();
			
			HttpURLConnection conn = sendReportRequest( fieldList, rptParams );
			if ( conn!= null )
				retValue = processResult( conn, outputFile );
		}
		catch ( SocketTimeoutException e ) {
			Log.exception( e );
		}
		catch ( Exception e ) {
			Log.exception( e );
		}
		finally{
			Log.endLibTrace(retValue);
		}			
		return retValue;
	}


	/**
	 * Checks four things: a report name is set and exists as a server-side report, the program
	 * name is one of the four allowed names (ignoring case), a report user is set, and the field
	 * list loads. Errors are collected in one RuleErrorList and thrown together. initDone is set
	 * before the checks, so a call that follows a failed one skips them until setReportName clears
	 * the flag.
	 */
	protected void init() throws RuleError {
		Log.beginLibTrace();
		
		RuleErrorList errors=new RuleErrorList();
		
		try{
			if ( initDone == false ){
				initDone = true;
				
				final String[] validProgramNames = new String[] {
						"eCounsel",
						"Secretariat",
						"SuiteMan",
						"SuperViewer"
					};
				
				//report name check
				final String rptName=getReportName(); 
				if (Util.isEmpty(rptName)) {
					errors.addError("Report Name must be set.");
				}
				else {
					if ( reportExists( rptName )== false )
						errors.addError("Report not found: " + rptName );
				}
				
				final String pgmName=getProgramName();
				if ( Util.isEmpty(pgmName)) {
					errors.addError("Program Name must be set.");
				}
				else {			
					if ( Util.containsIgnoreCase(validProgramNames, pgmName )== false ){
						errors.addError("Invalid program name: " + pgmName );
					}
				}
				
				final UserData ud=getReportUserData();
				if(ud==null) {
					errors.addError("Report User must be set");
				}
				
				// Loads the field list here so that a report template the servlet cannot read
				// fails during validation; any exception is logged and added to the error list.
				getFieldList();
								
			}			
		}
		catch ( Exception e ) {
			Log.exception( e );
			errors.addError(e);
		}
		finally{
			Log.endLibTrace();
		}
		
		if (errors.failed()) {
			throw errors;
		}
		
	}
	
	public void validate()throws RuleError {
		init();
	}
	
	/**
	 * Counts rows of the Output table that match the name, output type "Reports" and the
	 * server-side report file type; returns true when at least one matches. Any failure, including
	 * Util.check on the name, is rethrown as a RuleError whose message names the report and the
	 * cause.
	 */
	protected boolean reportExists( String rptName ) throws RuleError {
		boolean retValue = false;
		Log.beginLibTrace( rptName );
		String reportType = "Server Side Business Objects Report";
		try{
			Util.check( rptName, "Report Name" );
			String sql =
					"select :COLNAMES: from :TQ:Output where " +
						"(outputName = ?) " +
						"and (outputType_cd = ?) " +
						"and (outputFileType = ?)" ;
					
			Object[] params = { rptName,"Reports", reportType };
			retValue = Sql.count( sql, params ) > 0;
		}
		catch ( Exception e ) {
			String msg = "Report \"" + rptName + "\" doesn't exist or is not a " + reportType + ". [" + Util.getMessage( e ) + "]"; 
			throw new RuleError( msg );
		}
		finally{			
			Log.endLibTrace( retValue );
		}
		return retValue;
	}
	
	/**
	 * Settings for the POST request: when the connection is set up, they apply the connect timeout
	 * if one is given and write pdata as the request body. No read timeout is set here.
	 */
	protected static class URLOutputConnection extends AdditionalHttpUrlSettings {
		
	  	protected String pdata;
	  	protected Integer timeoutConnectMS;
	  	public URLOutputConnection( String pd, Integer timeoutConnectMS ) {
	  		pdata = pd;
	  		this.timeoutConnectMS = timeoutConnectMS;
	  	}
	  	
	    @Override
		public void setupConnection( HttpURLConnection connection ) throws Exception {
	    	if ( connection != null ) {
	    		if ( timeoutConnectMS != null )
	    			connection.setConnectTimeout( timeoutConnectMS );
	    		connection.setDoOutput( true );
				// The body is written and the stream closed during setup, so the request is
				// complete before anyone reads the reply.
				OutputStreamWriter wr = new OutputStreamWriter( connection.getOutputStream());
				try {
					wr.write( pdata );
					wr.flush();
				}
				finally {
					wr.close();
				}
	    	}
		}
	}
	
	/**
	 * Settings for GET requests: apply the connect timeout and the read timeout, each only when it
	 * is non-null.
	 */
	protected static class URLInputConnection implements IAdditionalHttpUrlSettings{
		protected Integer timeoutConnectionMS;
		protected Integer timeoutReadMS;
		public URLInputConnection( Integer timeoutConnectionMS, Integer timeoutReadMS ) {
			this.timeoutConnectionMS = timeoutConnectionMS;
			this.timeoutReadMS = timeoutReadMS;
		}
		public void setupConnection( HttpURLConnection connection ) {
			if ( connection != null ) {
				if ( timeoutConnectionMS != null )
					connection.setConnectTimeout( timeoutConnectionMS );
				if ( timeoutReadMS != null )
					connection.setReadTimeout( timeoutReadMS );
			}
		}
	}

	
	/**
	 * Returns the current report's field list, caching it under the report user's custom parameter
	 * "<reportName>-FieldList" when caching is on. Because the key includes the report name,
	 * different reports for the same user each get their own entry.
	 */
	protected String getFieldList() throws Exception {
		String retValue = null;
		UserData userData = getReportUserData();
		String fieldListKey = getReportName() + "-FieldList";
		
		if ( cacheFieldList()) {
			Log.libTrace( "Checking cache for Report Field List" );
			retValue = (String) userData.getCustomParam( fieldListKey );
		}
			
		if (retValue == null) {
			retValue = getCrystalReportFieldList();
			
			if ( cacheFieldList()) {
				Log.libTrace( "Caching Report Field List" );
				userData.putCustomParam( fieldListKey, retValue );
			}
		}
		else {
			Log.libTrace( "Found cached Report Field List" );
		}
		return retValue;
	}
	
	/**
	 * Asks the servlet for the report's field list and returns only the first line of the
	 * response. Exceptions are logged here and then rethrown.
	 */
	protected String getCrystalReportFieldList() throws Exception {
		// Sends the getCrystalReportInfo command as a GET and returns only the first line of the
		// reply.
		String retValue = null;
		Log.beginLibTrace();
		BufferedReader reader = null;
		try{
			UserData userData = getReportUserData();
			String rptName = getReportName();
			CrystalUtil crUtil = CrystalUtil.getNewInstance( userData );
			String boReportRootURL = crUtil.getBOReportURL( userData );
			String boReportURL = boReportRootURL + "/BOReportGenerateOutputServlet" + "?cmd=" + "getCrystalReportInfo";
			boReportURL += "&reportFile=" + URLEncoder.encode( rptName, "UTF-8");
			boReportURL += "&" + crUtil.getBOAppRequestGeneralParameterString( userData );
			Log.libTrace( boReportURL );
			
			URLInputConnection timeoutSettings = new URLInputConnection( getTimeoutConnectionMS(), getTimeoutReadMS());
			URLConnection connection = URLConnectionHelper.getURLConnection( boReportURL, "GET", timeoutSettings );
			reader = new BufferedReader( new InputStreamReader( connection.getInputStream()));
			retValue = reader.readLine();
			// The servlet reports failure with a first line reading "Exception:"; that line
			// becomes a RuleError.
			if ( retValue != null && retValue.trim().equals( "Exception:" )) {
				throw new RuleError( "Unable to retrieve field list for report: " + rptName );
			}
			// An empty reply becomes a lone separator, which sendReportRequest's split turns into
			// zero fields.
			if ( Util.isEmpty( retValue )) {
				retValue = ";;;";
			}
			
		}
		catch ( Exception e  ) {
			Log.error( Util.getMessage( e ) + " Make sure the report template has been imported in Suite Manager." );
			Log.exception( e );
			throw e;
		}
		finally {
			if ( reader != null )
				reader.close();
			Log.endLibTrace( retValue );
		}
		return retValue;
	}	
		
	
	/**
	 * Builds the run request and opens a POST connection to the servlet; the body is sent during
	 * connection setup, and the caller reads the reply. The field list is split on ";;;" and each
	 * name is URL-decoded. The availability of each field is then looked up for the report user,
	 * and the results are joined with ";;;" after each one: results r1 and r2 give "r1;;;r2;;;".
	 */
	protected HttpURLConnection sendReportRequest( String fieldList, Map<String, String[]> rptParams ) throws Exception {
		HttpURLConnection httpConnection = null;
		Log.beginLibTrace();
		try {
			Util.check( fieldList, "Field List" );
			UserData userData = getReportUserData();
			String rptName = getReportName();
			String pgmName = getProgramName();
			CrystalUtil crUtil = CrystalUtil.getNewInstance( userData );
			String boReportRootURL = crUtil.getBOReportURL( userData );
			
			String[] fields = fieldList.split( ";;;" );
			for ( int j = 0; j < fields.length; j++ ) {
				fields[j] = URLDecoder.decode(fields[j],"UTF-8");
			}
			
			String[] results = CrystalUtil.getNewInstance( null ).getFieldAvailabilities( userData, fields );
			StringBuilder resultString = new StringBuilder();
			for ( int j = 0; j < results.length; j++ ) {
				resultString.append(results[j]).append(";;;");
			}

			
			final String CID_CMD_RUNREPORT="runCrystalReport";
			String pdata = "cmd=" + URLEncoder.encode( CID_CMD_RUNREPORT, "UTF-8"); 
			pdata += "&reportFile=" + URLEncoder.encode( rptName, "UTF-8" );
			pdata += "&" + crUtil.getBOAppRequestGeneralParameterString( userData );
			// The security parameters depend on the program name, so it must be set before this
			// call.
			pdata += "&" + crUtil.getSecurityParameterString( Util.getLogicCreator(), pgmName, userData );
			pdata += "&ECCommandResult=" +  URLEncoder.encode( resultString.toString(), "UTF-8" ); 
			// The field list as it came from the servlet, before splitting and decoding, is sent
			// back too, encoded once more.
			pdata += "&reportFieldList=" + URLEncoder.encode( fieldList, "UTF-8" );
		
			//Adding parameter list
			if ( rptParams != null ) {
				for (Map.Entry<String, String[]> entry:rptParams.entrySet()){
					
					String parameterName = entry.getKey();
					String[] parameterValues = entry.getValue();
					
					String parameterValueString = "";
					// Each value is encoded and followed by '&', and then the whole string is
					// encoded again. So values ["a b", "c"] become "a+b&c&" and then
					// "a%2Bb%26c%26".
					for (int j = 0; j < parameterValues.length; j++) {
						parameterValueString += URLEncoder.encode( parameterValues[j], "UTF-8" ) + "&";
					}
					
					pdata += "&" + URLEncoder.encode( parameterName, "UTF-8" ) +
							"=" + URLEncoder.encode( parameterValueString, "UTF-8" );
				}
			}		
			//end of adding parameter list

			String boReportURL = boReportRootURL + "/BOReportGenerateOutputServlet";
			
			Log.debug( "Sending request to: " + boReportURL + "?" + pdata );
			IAdditionalHttpUrlSettings settings = new URLOutputConnection( pdata, getTimeoutConnectionMS());
			httpConnection = ( HttpURLConnection)URLConnectionHelper.getURLConnection( boReportURL, "POST", null, settings, false );
	 			
	 	}
	 	finally {
	 		Log.endLibTrace( httpConnection );
	 	}
	 	
	 	return httpConnection;
	}
	
	/**
	 * Copies the reply to outputFile only when its content type is application/pdf (ignoring
	 * case), and then returns true. Any other type is logged and false is returned without opening
	 * the file. Streams are closed and the connection is disconnected on every path, failures
	 * included.
	 */
	protected boolean processResult( HttpURLConnection conn, File outputFile ) throws Exception {
		
		boolean retValue = false;
		Log.beginLibTrace();
		InputStream in = null;
		FileOutputStream out = null;
		try{				
			Util.check( conn, "HTTP Connection" );
			Util.check( outputFile, "Output File" );
			Log.debug( "Http connection class: " + conn.getClass().getName());
			
			String contentType = conn.getContentType();
			Util.check( contentType, "Content Type not set");
			final String contentTypePdf="application/pdf"; 
			// The comparison is exact, so a type with extra parameters such as "application/pdf;
			// charset=..." counts as unsupported.
			if ( contentType.equalsIgnoreCase(contentTypePdf)){
				Log.debug( "Creating PDF output file" );
				in = new BufferedInputStream( conn.getInputStream());
				out = new FileOutputStream( outputFile );
				byte[] data = new byte[readBufferLength];
				int bytesRead = 0;
				while (( bytesRead = in.read( data )) != -1 ) {
					out.write( data, 0, bytesRead );
				}		
				retValue = true;
			}
			else {
				Log.error( "Unsupported content type: " + contentType );
			}
		}
		finally {
			if ( out != null ) {
				out.flush();
				out.close();
			}
			if ( in != null )
				in.close();
			if ( conn != null )
				conn.disconnect();
			Log.endLibTrace( retValue );
		}
		return retValue;
	}
	
	/**
	 * 
	 * Diagnostics
	 * 
	 * */
	
	
	public static void testConnection( String encodedURL ) {
		// Assembles the web service URL from the encoded root and asks the service for its release
		// version, which is stored on a local info object; the version starts as "unknown". A
		// failure is recorded there as an error message, and nothing is thrown.
		final BOVersionInfo boInfo = new BOVersionInfo();
		try{
			Util.check(encodedURL, "Encoded URL");
			boInfo.setBoReleaseVersion("unknown");
			
			BOWebServiceServer boWebService = new BOWebServiceServerImpl();
			boWebService.setBOWebServiceURL( boWebService.assembleBOWebServiceURL( encodedURL ));
			BOReleaseVersion boReleaseVersion = boWebService.processBOVersionCheck();
			boInfo.setBoReleaseVersion( boReleaseVersion.getVersion());
		}
		catch (Exception e) {
			boInfo.setErrorMessage("Unable to validate the BO Web App Root URL.  " + Util.getMessage(e));
		}
	}

	
	/**
	 * Builds a UserData for the current program name and the given user id: the program id from
	 * DarUtil, the database info, then the security, system setting, preference and view services
	 * with their caches. The logic creator's user data gets the same user and program id before
	 * the caches are loaded through it. MiscInitLogic runs last so that its client session can be
	 * handed to the logic creator.
	 */
	protected UserData createUserData(Integer userId) throws Exception {

		UserData ud = null;
		Log.beginLibTrace();
		try {
			Util.check(userId, "User Id");
			String pgmName = getProgramName();
			ud = new UserData();
			int programId = DarUtil.getProgram_id( pgmName );
			ud.setProgramName(pgmName);
			ud.setProgram_id(programId);
			ud.setAppName(pgmName);
			ud.setDbInfo(Util.getDbInfo());
			MiscInitLogic miLogic = new MiscInitLogic(ud);
			Hashtable params = miLogic.getEssentialInputParams();
			miLogic.setInputParameters(params);
			params.put("applicationName", pgmName);
			ud.setUserID(userId);
			BaseLogic lc = Util.getLogicCreator();
			ud.setSecurityService(new ApplicationSecurityServiceImpl());
			ud.setSystemSettingService(new SystemSettingServiceImpl());
			lc.getUserData().setUserID(userId);
			lc.getUserData().setProgram_id(programId);
			ud.initSystemSettingCache(lc);
			ud.initSecurityCache(lc);
			ud.setPreferenceService(new PreferenceServiceImpl());
			ud.initPreferenceCache(lc);
			ud.setViewService(new ApplicationViewServiceImpl());
			ud.initViewCache(lc);
			miLogic.execute();
			lc.setClientSession(miLogic.getClientSession());
		} finally {
			Log.endLibTrace(ud);
		}
		return ud;
	}

	/**
	 * Falls back to CONNECTION_TIMEOUT_MS when no value was set, so it never returns null;
	 * getTimeoutReadMS does the same with READ_TIMEOUT_MS.
	 */
	public Integer getTimeoutConnectionMS() {
		return timeoutConnectionMS!=null?timeoutConnectionMS.intValue():CONNECTION_TIMEOUT_MS;
	}


	public void setTimeoutConnectionMS( Integer value ) {
		timeoutConnectionMS = value;
	}

	public Integer getTimeoutReadMS() {
		return timeoutReadMS!=null?timeoutReadMS.intValue():READ_TIMEOUT_MS;
	}

	public void setTimeoutReadMS( Integer value ) {
		timeoutReadMS = value;
	}
	
	protected UserData getReportUserData() {
		return reportUserData;
	}

	protected void setReportUserData( UserData reportUserData ) {
		this.reportUserData = reportUserData;
	}
	
	
	/**
	 * Rejects an unknown or inactive user, then stores the program name, which createUserData
	 * reads, and replaces the report user data. initDone is left as it is, so a finished init is
	 * not repeated for the new user.
	 */
	public void setReportUser( Integer userId, String programName ) throws Exception {
		Log.beginLibTrace();
		try {
			Util.check( userId, "User Id" );
			Util.check( programName, "Program Name" );
			
			Users user = retrieveUserInfo( userId );
			if ( user == null )
				throw new RuleError( "No user for user id: " + userId );
			if ( Convert.toBoolean( user.getInactive()) == true )
				throw new RuleError( "User account is inactive" );
			setProgramName( programName );
			UserData userData = createUserData( userId );
			setReportUserData( userData );
		}
		finally {
			Log.endLibTrace();
		}
	}
	
	/**
	 * Loads only the inactive column of the user's row; setReportUser treats a null result as an
	 * unknown user.
	 */
	private Users retrieveUserInfo( Integer userId ) throws Exception {
		
		Users retValue = null;
		Log.beginLibTrace();
		
		try{			
			Util.check( userId, "User Id" );
			String sql =
				"select :COLNAMES: " +
					"from :TQ:Users " + 
					"where (user_id = ?)";
			Object[] params = { userId }; 
			String[] colNames = { "inactive" };
			retValue = Sql.selectUnique(sql, params, colNames, Users.class);
		}
		finally{
			Log.endLibTrace( retValue );
		}
		
		return retValue;
	}

	public boolean cacheFieldList() {
		return cacheFieldList;
	}


	public void setCacheFieldList( boolean cacheFieldList ) {
		this.cacheFieldList = cacheFieldList;
	}

	public String getReportName(){
		return reportName;
	}
	
	/**
	 * Clearing initDone makes the next generateReport or validate run every check again for the
	 * new report.
	 */
	public void setReportName(String reportName) {
		this.reportName = reportName;
		initDone=false;				
	}
	
	
	public Map<String, Object> getParameterDefinitions() {
		return parameterDefinitions;
	}
	
	public void setParameterDefinitions(Map<String, Object> parameterDefinitions) {
		this.parameterDefinitions = parameterDefinitions;			
	}
	
	
	/**
	 * Builds the parameters with the given token replacer (a null replacer leaves the values as
	 * they are) and passes them to the map-based generateReport.
	 */
	public boolean generateReport ( BaseTokenReplacer tr, File outputFile) {
		Map rptParams=createReportParameters(tr);
		return generateReport(rptParams, outputFile);
	}
		

	public String getProgramName() {
		return programName;
	}

	public void setProgramName( String programName ) {
		this.programName = programName;
	}


}
