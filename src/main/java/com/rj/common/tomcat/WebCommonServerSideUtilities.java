package com.rj.common.tomcat;

import com.brirevex.Controller;
import com.brirevex.ExceptionFormatter;
import com.brirevex.PanelLoader;
import com.brirevex.StringUtils;
import com.brirevex.UserCredentials;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.web.WebUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebCommonServerSideUtilities  extends CommonServerSideUtilities
{
 // data members
  static PanelLoader panelLoader =  null;

  public WebCommonServerSideUtilities() {
    super();
  }


  @Override
  public void onInitialized(Connection con){
    super.onInitialized(con);
    if (panelLoader==null){
      panelLoader = new PanelLoader(null,null,this.config,this.log);
    }
  }




  public void doGet( HttpServletRequest req, HttpServletResponse res ) throws IOException
  {
    String     userName = "Default";

	String     application   = null;
    String     configFile    = null;
    configFile = getServletContext().getInitParameter("APP_CONFIG_FILE");

    res.setContentType( "text/html" );
    res.setHeader( "Expires", "0" );

    PrintWriter out = res.getWriter();
    Connection con = null;

    try {
      this.credentialsChecker = null;
      con = initialize(configFile);

      Cookie jilroyLoginCookie = WebUtils.getCookie(req.getCookies(),"jilroy_login");
  	  String login = jilroyLoginCookie == null ? null : jilroyLoginCookie.getValue();

      if (checkCredentials ){
  	    this.credentialsChecker = new UserCredentials(login,con);
  	  }

  	  if (this.credentialsChecker!=null){
        userName = credentialsChecker.role;
	  }

      Cookie jilroyRequestCookie = WebUtils.getCookie(req.getCookies(),"jilroy_request");
  	  String request_type = null;
  	  String reqValues = "";
  	  if (jilroyRequestCookie!=null){
  	    reqValues = jilroyRequestCookie.getValue();
  	  	request_type = WebUtils.parseValues(reqValues).get("request_type");
  	  }

  	  if (request_type==null || request_type.length()==0){
  	    request_type = WebCommonServerSideUtilities.config.getValue("OnLoadWebAction","");
  	  }

      out.write(buildReport(  con, userName, request_type, reqValues ));

    }catch( Throwable e ){
      out.write(StringUtils.escapeXml(ExceptionFormatter.logException(e,Logger.getLogger( "web.serverside.log" ))));
    }
    closeConnection(con);

  }




 /*****************************************************************************************/
 /*  PLACE ANY SPECIFIC SERVER SIDE METHOD HERE                                           */
 /*****************************************************************************************/

 /**
 * Override  executeCommand in CommonServerSideUtilities to process requests by calling this method.
 *
 * @param con the SQL connection object used by the servlet.
 * @param strCommand the command to be executed
 * @param strData the data associated to the command
 * @returns a String containing the command response.
 **/
  @Override
  public String executeCommand(Connection con, String strCommand, String strData){
    return super.executeCommand(con, strCommand, strData);
  }


/**
   * buildReport: Generate the html of the requested report panel
   * @param con The SQL connection used for the query
   * @param userName The role shown in the report
   * @param requestPanel The panel name and the query name, separated by a comma
   * @param requestValues The values of selected fields in the build report panel
   *
   * @return The html for the build panel as requested.
   */
  public String buildReport(Connection con,String userName, String requestPanel, String requestValues){
      String result="";
      String queryName="";
      String panelName="";
      String[] panelAndQuery = StringUtils.split(requestPanel,",");
      if (panelAndQuery.length==2){
        panelName = panelAndQuery[0];
        queryName = panelAndQuery[1];
      }

      File file = new File(PathUtil.normalize(rootDir));
      String report_html = FileUtil.readFile(PathUtil.normalize(file.getParent()+"/tomcat/jilroy/report_template.htm"));
      result = StringUtils.replace(report_html, "[ReportType]", StringUtils.escapeXml(queryName));
      result = StringUtils.replace(result, "[Role]", userName);
      String page_head = FileUtil.readFile(PathUtil.normalize(file.getParent()+"/tomcat/jilroy/page_head.inc"));
      result = StringUtils.replace(result, "[page_head.inc]", page_head);

      if (panelName !=null && panelName.length()>0 && queryName !=null && queryName.length()>0){
        Controller panel = panelLoader.getPanel(panelName);
        if (panel!=null){
          String input_fields_html = panel.getInputFieldsHtml();
          HashMap<String, String> reqParams = WebUtils.parseValues(requestValues);
          String xml = "<Data>\n" +
                       "\t<LinesLimit>"  + StringUtils.escapeXml(reqParams.get("linelimit".toUpperCase())) + "</LinesLimit>\n" +
                       "\t<QueryType>"  + StringUtils.escapeXml(queryName) + "</QueryType>\n" +
                       panel.getSelectedValuesXml(reqParams) +
                       "</Data>\n";

          String results_html = getQueryXml(con, xml, "HTML");
          result = StringUtils.replace(result, "[InputFieldsHTML]", input_fields_html);
          result = StringUtils.replace(result, "[ResultsHTML]", results_html);
        }
      }

      return result;
  }












}
