/*
 * Command-line tool that fetches GUI files from a server. initialize reads the XML config and sets
 * up the named logger and the server connection. downloadGUIFiles then posts a DownloadGUIFiles
 * request and writes each returned file under the root directory after backing up the existing
 * copy under rootDir/temp. initialize must run before downloadGUIFiles, which relies on the
 * logger, client and servlet path it sets, and main runs both before applying ChangeDynamicParms
 * when rootDir/conf/ChangeDynamicParmsCommon.xml exists.
 */
package com.rj.common.tomcat;

import com.brirevex.Base64Codec;
import com.brirevex.ConfigLoader;
import com.brirevex.ExceptionFormatter;
import com.brirevex.IniConfig;
import com.brirevex.StringUtils;
import com.rj.common.apache.abstraction.HttpRequestClient;
import com.rj.common.io.ChangeDynamicParms;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.logger.LogUtil;
import com.rj.common.swing.ServerConnection;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 *
 * @Description:  Utility to download the GUI files from the server
 *
 */

public class DownloadGUIFilesFromServerUtility
{
  String configPath = null;
  public Logger logger;
  Document config = null;
  String rootDir = null;
  String servletPath = null;
  String connectionInfoPath = null;
  String logName = null;
  IniConfig connectionInfo=null;
  ServerConnection guiClient=null;

  public DownloadGUIFilesFromServerUtility(String strConfigFile){
    configPath = strConfigFile;
  }


  public void initialize(){
    config = ConfigLoader.load(configPath);

    logName = config.getValue("LogName", "gui.log");

    // The log settings sit in an element named by LogName (default gui.log), and get(0) throws if
    // the config has none; the level comes from Verbose and defaults to FINEST.
    Document logConfig = config.getElements(logName).get(0).toDocument(config);
    String log_level = config.getValue("Verbose", "FINEST" );
    LogUtil loggingUtil = new LogUtil(logConfig);
    logger = Logger.getLogger( logName );
    LogUtil.setLevel(logger, log_level);

    rootDir = config.getValue("RootDir", (String)null);

    String strConnectionInfoPath = config.getValue("ConnectionInfoPath", (String)null);
    // guiClient is built only when ConnectionInfoPath is set, and downloadGUIFiles needs it to
    // form the URL.
    if (strConnectionInfoPath!=null){
      connectionInfo = new IniConfig(strConnectionInfoPath );
      guiClient = new ServerConnection(connectionInfo);
    }

    servletPath =  config.getValue("ServletPath", (String)null);

  }

  public void downloadGUIFiles()
  {
    String strCommand = "DownloadGUIFiles";

    String strData = "";

    // Uses the RequestXML shape the server side parses: strCommand plus an empty strData.
    String xmlRequest = "<Root>" +
                        "\t<strCommand>" + strCommand + "</strCommand>" +
                        "\t<strData>" + strData + "</strData>" +
                        "</Root>";
    String urlStr = guiClient.serverUrl + servletPath;
    HttpRequestClient httpClient = new HttpRequestClient();
    Document xml = null;
    try{
      String strResponseXML = httpClient.post(urlStr, "RequestXML", xmlRequest);
      if (strResponseXML!=null){
        xml = new Document(strResponseXML);
        String httpErrorCode = xml.getValue("ReturnCode",(String)null);
        // A non-zero ReturnCode is only logged; any FileToUpdate elements in the response are
        // still written.
        if (httpErrorCode.compareTo("0")!=0){
          String httpErrorText = xml.getValue("Result",(String)null);
          logger.info("HTTP Server Error:" +httpErrorText);
        }
        ArrayList files = xml.getElements("FileToUpdate");
        for (int i=0;i<files.size();i++){
          XmlElement fileElement = (XmlElement)files.get(i);
          String relativePath = fileElement.getText(xml,"RelativePath",null);
          String data = fileElement.getText(xml,"Data",null);
          writeUpdatedFile(relativePath,data);
        }
      }
    }catch(Exception e){
      ExceptionFormatter.logException(e,logger);
    }

  }

  /**
   * A name or data value that is null, empty or the literal text null in any case is skipped
   * silently; the data is Base64-decoded before it overwrites the target.
   */
  public void writeUpdatedFile(String filename, String fileData) throws IOException{
    if (filename!=null && filename.compareTo("")!=0 && filename.compareToIgnoreCase("null")!=0 &&
        fileData!=null && fileData.compareTo("")!=0 && fileData.compareToIgnoreCase("null")!=0 ){
      // An IOException here is caught and logged by downloadGUIFiles, and the files after this one
      // in the response are not written.
      if (hasParentSegment(filename)){
        throw new IOException("Relative path leaves the root directory: " + filename);
      }
      String strFile = PathUtil.normalize( this.rootDir + filename );
      String strTempFile = PathUtil.normalize( this.rootDir + "/temp/" + StringUtils.replace(filename,  "..","") );
      File targetFile = new File(strFile);
      File backupFile = new File(strTempFile);
      (backupFile.getParentFile()).mkdirs();
      // The current file is copied into the temp tree, at the same relative path, before it is
      // overwritten.
      FileUtil.copyFile(targetFile, backupFile);
      FileUtil.writeFile(strFile, Base64Codec.decodeBytes(fileData));
    }

  }

  /**
   * Splits on both / and \, so conf/../x and conf\..\x return true while a name such as a..b does
   * not.
   */
  private static boolean hasParentSegment(String path){
    for (String part : path.split("[/\\\\]")){
      if (part.equals("..")){
        return true;
      }
    }
    return false;
  }


  public static void main(String[] args) {
    if (args.length != 1) {
      System.out.println("Format:DownloadGUIFilesFromServerUtility Config.xml ");
    }
    else {
        try {
          String configFile = args[0];

          DownloadGUIFilesFromServerUtility downloadGUIFilesFromServerUtility = new DownloadGUIFilesFromServerUtility(configFile);
          downloadGUIFilesFromServerUtility.initialize();
          downloadGUIFilesFromServerUtility.downloadGUIFiles();


          // Runs only after the download, passing the ChangeDynamicParms file path and rootDir as
          // its two arguments.
          File changeDynamicParmsFile = new File(PathUtil.normalize(downloadGUIFilesFromServerUtility.rootDir + "/conf/ChangeDynamicParmsCommon.xml"));
          if (changeDynamicParmsFile.exists()){
            String[] changeDynamicParmsArgs = new String[2];
            changeDynamicParmsArgs[0] = changeDynamicParmsFile.getAbsolutePath();
            changeDynamicParmsArgs[1] = downloadGUIFilesFromServerUtility.rootDir;
            ChangeDynamicParms.main(changeDynamicParmsArgs);
          }
          System.out.println("Download GUI files completed.");
        }catch(Throwable e){
          ExceptionFormatter.summarize(e);
        }
    }
  }


}
