/*
 * Base servlet that answers POSTed XML commands. Each request loads the shared configuration and
 * connection pool through initialize, rechecks the license when needed, may check the caller's
 * credentials, and hands the command to the subclass's executeCommand. The result is wrapped in a
 * root element with a return code. Configuration, logger, pool, license status and request count
 * are static, so every instance shares them and they are set up once, while DB settings and the
 * credential flag are read again on each initialize. Subclasses supply onInitialized, which runs
 * once a connection exists, and executeCommand.
 */
package com.rj.common.tomcat;

import com.brirevex.AuthException;
import com.brirevex.ConfigLoader;
import com.brirevex.ExceptionFormatter;
import com.brirevex.UserCredentials;
import com.rj.common.CommonApiJni;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.pool.ConnectionPool;
import com.rj.common.io.PathUtil;
import com.rj.common.logger.LogUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web Server Utilities
 */

abstract public class AbstractServerSideUtilities extends HttpServlet
{

  /**
   * Created by the first acquireConnection and reused by every later request; creation and use are
   * guarded by lock.
   */
  public static ConnectionPool connectionPool = null;
  /**
   * 1 once a license check passed, 0 when it must be checked again; doPost resets it to 0 every
   * 100 requests.
   */
  private static Integer licenseStatus = 0;
  private static Integer requestCount = 0;
  final static Boolean lock = true;

  public String driverClass;
  /**
   * Set by checkLicense on an invalid license and read by doPost to choose the return code; it
   * belongs to the instance, not to a single request.
   */
  Boolean requestFailed = false;
  public static Document config = null;
  public static LogUtil appLogger = null;
  public static Logger log;
  Logger logger;
  String lastError;
  public String rootDir;
  public String configFile;
  String driverManager;
  String driverName;
  String driverUser;
  String driverPassword;
  Integer reapDelayMs;
  Integer staleTimeoutMs;
  Integer poolSize;
  Boolean checkCredentials = false;
  UserCredentials credentialsChecker = null;
  HashMap<String, String> credentials = new HashMap<String, String>();


  public Connection initialize(String strConfigFile){
    configFile = strConfigFile;
    Connection dbConnection = null;


    // Configuration is loaded only on the first call; later calls reuse the static document even
    // if strConfigFile differs.
    if (config == null){
    	config = ConfigLoader.load(strConfigFile);
    }

    if (appLogger == null){
        // Resets java.util.logging before the first LogUtil is built from the web.serverside.log
        // element; get(0) throws if the config has no such element.
        LogManager.getLogManager().reset();
        XmlElement logElement = config.getElements("web.serverside.log").get(0);
        appLogger = new LogUtil(logElement.toDocument(config));
        log = Logger.getLogger( "web.serverside.log" );
      }

    Document dbConfig = config.getElements("DataBase").get(0).toDocument(config);
    driverManager = dbConfig.getValue("strDriverManager");

    driverName =   dbConfig.getValue("strDriverName");
    driverUser =   dbConfig.getValue("strDriverUser");
    driverPassword =  dbConfig.getValue("strDriverPassword","");
    // Pool defaults are a 10000 ms reap delay, a 1000 ms stale timeout and 150 connections; they
    // only take effect before the pool exists, since acquireConnection builds it once.
    reapDelayMs =  dbConfig.getInteger("ReapDelayMs",10000);
    staleTimeoutMs =  dbConfig.getInteger("StaleTimeoutMs",1000);
    poolSize =  dbConfig.getInteger("PoolSize",150);

    driverClass = DatabaseUtil.getDriverClass(driverManager);
    rootDir = config.getValue("RootDir");

    driverClass = DatabaseUtil.getDriverClass(driverManager);

    checkCredentials = config.getBoolean("isCheckCredentials",false);

    // The caller owns the returned connection and must close it; onInitialized sees it first.
    dbConnection = acquireConnection();

    onInitialized(dbConnection);

    log.info("CommonServerSide::Initialization completed successfully");

    return dbConnection;
  }


  public abstract void onInitialized(Connection con);

  public void closeConnection(Connection dbConnection){
    try {
      if (dbConnection!=null){
        dbConnection.close();
        dbConnection=null;
      }
    } catch (Throwable E) {
      throw rethrow(E);
    }
  }

  /**
   * Builds the pool on first use from the settings read by initialize, so initialize must have run
   * before the first call.
   */
  public Connection acquireConnection(){
	Connection con = null;

	synchronized (lock){
		if (connectionPool!=null){
			con = connectionPool.connect(ConnectionPool.POOL_URL, null);
		}
	
		if ( connectionPool == null ){
			connectionPool = new ConnectionPool(driverName,driverManager, driverUser, driverPassword, reapDelayMs, staleTimeoutMs, poolSize);
			con = connectionPool.connect(ConnectionPool.POOL_URL, null);
		}
	}
	
	// A null from the pool means no connection was free, and this is reported as an AuthException.
	if ( con == null ) {
		throw new AuthException( "No free SQL Connection was found." );
	}
	
	return con;
  }

  public abstract String executeCommand(Connection con, String strCommand, String strData);

  public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {

    String url=null;
    String currentUserLogin = null;
	Connection con = null;
	String configFile = getServletContext().getInitParameter("APP_CONFIG_FILE");

    res.setContentType( "text/xml" );
    res.setHeader( "Expires", "0" );

    //Every 100 requests the license is checked again.
    if (requestCount >= 100) {
      // Example: the 100th request leaves requestCount at 100, so the 101st resets it to 0, clears
      // licenseStatus and counts itself as 1, which makes checkLicense read the license files
      // again.
      licenseStatus = 0;
      requestCount = 0;
    }
    //Increase request count.
    requestCount++;

    PrintWriter out = res.getWriter();
    out.println("<root>");

    String strRequestXML = null;

    strRequestXML = req.getParameter("RequestXML");
    if (strRequestXML!=null){
      try{
        requestFailed = false;
        Document requestXml = new Document(strRequestXML);

        // If the strCommand or strData element is missing, get(0) throws, and the catch below
        // reports ReturnCode -1.
        String strCommand = ((XmlElement)requestXml.getElements("strCommand").get(0)).getText();
        String strData = ((XmlElement)requestXml.getElements("strData").get(0)).getContent(requestXml);
        String strReturnData="";

        con = initialize(configFile);
        strReturnData = checkLicense();

        // With an invalid license only getPrintFileInfo and Login still run; any other command
        // keeps requestFailed and returns the license message.
        if (requestFailed && strCommand.compareToIgnoreCase("getPrintFileInfo")!=0 && strCommand.compareToIgnoreCase("Login")!=0){
          // Invalid license: the command is not executed.
        }else {

          //Check Credentials if needed
          requestFailed =false;
          // requestFailed is cleared just before this, so an allowed command after a failed
          // license check reports success. DownloadGUIFiles skips the credential check, and a
          // request without a Credentials element passes null to UserCredentials.
          if (checkCredentials && ((strCommand.compareToIgnoreCase("DownloadGUIFiles")!=0))){
            ArrayList credentialsElements = requestXml.getElements("Credentials");
            XmlElement credentialsElement =null;
            if (credentialsElements.size()>0){
              credentialsElement = (XmlElement)credentialsElements.get(0);
            }
            credentialsChecker = new UserCredentials(credentialsElement == null ? null : credentialsElement.toDocument(requestXml),con);
            credentialsChecker.checkPermission(strCommand,credentials);
          }

          log.finer("Processing request:"+strCommand+" with data:"+strData);
          strReturnData = executeCommand(con,strCommand,strData);
          log.finer("DoPost:: result returned:" + strReturnData);


        }

        if (requestFailed){
          out.println("<ReturnCode>-1</ReturnCode>");
          out.println("<Result>" + strReturnData + "</Result>");
        }else{
          out.println("<ReturnCode>0</ReturnCode>");
          out.println("<Result>" + strReturnData + "</Result>");
          Logger.getLogger( "web.serverside.log" ).info("CommonServerSideUtilities::operation completed successfully");
        }

        closeConnection(con);

      }catch(Throwable e){
        out.println("<ReturnCode>-1</ReturnCode>");
        // Credential failures are recognised by their message text and answered with a fixed
        // message without logging; other errors return a summary and log the request.
        if (e.toString().indexOf("Invalid credentials supplied")>-1){
          out.println("<Result><![CDATA[Invalid credentials supplied.]]></Result>");
        }else{
	        out.println("<Result><![CDATA[" + ExceptionFormatter.summarize(e)+"]]></Result>");
	        log.warning("Failing request:" + strRequestXML );
	        ExceptionFormatter.logException(e,log);
        }
      }
    }else{
      out.println("<ReturnCode>-1</ReturnCode>");
      out.println("<Result>No XML request recieved </Result>" );
    }

    out.println("</root>");
    try{
     // Closing here too releases the connection on the error path that skipped closeConnection;
     // errors from close are ignored.
     if (con!=null) {con.close();con=null;};
    }catch(Throwable e){}

  }

  /**
   * Checks each comma-separated product from strMainProductName against its license file under
   * rootDir/conf with the feature list ALL#OEM#CHECKIT. licenseStatus ends as the result of the
   * last product checked, and a status of 0 sets requestFailed and returns the error text.
   */
  private String checkLicense() {
    String output = "";
    Boolean completed = true;


    String strPossibleFeatures = "ALL#OEM#CHECKIT";
    //Check the license only if it was not valid:
    if (licenseStatus == 0){
      String strMainProductName = config.getValue( "strMainProductName", (String)null );

      for (String productName : strMainProductName.split(",")) {
        int iLicenseStatus = CommonApiJni.CommoncheckLicenseFile(PathUtil.normalize( rootDir + "/conf/" + productName), strPossibleFeatures );
        if (iLicenseStatus == 0){
          completed =  false;
          licenseStatus = 0;
        }else {
          licenseStatus = 1;
        }
      }
    }


    if (licenseStatus == 0){
      output = "Invalid License file";
      requestFailed =true;
    }

    return output;
  }


  public void logServiceMessage(Connection con, String strFieldName, String strTextValue)
  {
	  insertServiceMessage(con, strFieldName, strTextValue, "");
  }
  
  /**
   * Inserts one row into tblServiceMessages with the current time in epoch seconds; single quotes
   * in the message become double-quote characters instead of being doubled. strData must not be
   * null, which is why logServiceMessage passes an empty string.
   */
  public void insertServiceMessage(Connection con, String strFieldName, String strTextValue, String strData) {  
    
	Integer nMessageTime = (int)(System.currentTimeMillis() / 1000);
    String strMessageValue = strTextValue.replaceAll("'", "\"");
    // Quotes are doubled so that the values cannot end the SQL string literals.
    String strFieldNameValue = strFieldName.replaceAll("'", "''");
    String strDataValue = strData.replaceAll("'", "''");
    StringBuffer sb = new StringBuffer();

    sb.append("INSERT INTO tblServiceMessages (");
    sb.append("\tstrType, ");
    sb.append("\tstrMessage, ");
    sb.append("\tstrData, ");
    sb.append("\tnMessageTime ");
    sb.append(") Values (");
    sb.append("\t'"+strFieldNameValue + "', ");
    sb.append("\t'" + strMessageValue+ "', ");
    sb.append("\t'" + strDataValue+ "', ");
    sb.append("\t "  +  nMessageTime.toString() + ")");

    DatabaseUtil.execute( con, sb.toString(), DatabaseUtil.DatabaseOperation.NonQuery );
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception pass through methods that do not declare it; the
    // method never returns normally.
    throw (T) thrown;
  }

}
