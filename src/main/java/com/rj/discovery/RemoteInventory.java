/*
 * Runs discovery for one remote site and sends the results back to a central servlet. main calls
 * initialize, runDiscovery and uploadResults in that order, then closes the connection. initialize
 * reads the config, sets up logging and the servlet connection, and downloads the site's rules zip
 * into RootDir/doc/remotediscoveryrules. It then opens a local HSQL file database, creating its
 * tables when the database is new or the server asked for it to be deleted. State passes between
 * the steps in fields: the root rule name and delete flag set by downloadRules, and the open
 * connection.
 */
package com.rj.discovery;

import com.brirevex.AuthException;
import com.brirevex.Base64Codec;
import com.brirevex.ColumnLookup;
import com.brirevex.ConfigLoader;
import com.brirevex.ExceptionFormatter;
import com.brirevex.IniConfig;
import com.rj.common.CommonApiJni;
import com.rj.common.compression.CompressionUilities;
import com.rj.common.database.CreateTables;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.logger.LogUtil;
import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RemoteInventory {
   String configPath;
   String siteId;
   String discoveryRulesDir;
   String rootDir;

   String productNames;

   /**
    * Read from the INI file named by ConnectionInfoPath; servletConnection is built from it and
    * supplies the URL, user and encoded password for both the download and the upload.
    */
   IniConfig connectionInfo;
   com.rj.common.swing.ServerConnection servletConnection;
   String encryptionKey ;
   Logger logger;

  /**
   * Path appended to the server URL for every request; initialize sets it equal to
   * networkServletPath.
   */
  String servletPath ;
   String networkServletPath ;

   /**
    * Set by downloadRules from the server's answer and used by runDiscovery as the item to run;
    * stays null when the server sent no Result.
    */
   String rootDiscoveryRuleName;
   String paramsFile = null;
   /**
    * Directory holding the HSQL files; defaults to RootDir/RemoteDiscovery and is the directory
    * uploadResults zips.
    */
   String internalDbPath = null;
   Connection connection;

   /**
    * Set by downloadRules from nIsToDeleteCurrentDatabase; only the value 1 makes initialize wipe
    * internalDbPath, so it must be read after the download.
    */
   Integer deleteCurrentDatabase = null;


   public RemoteInventory(String configPath, String siteId, String paramsFile) {
       this.configPath = configPath;
       this.siteId = siteId;
       this.paramsFile = paramsFile;
   }

   /**
    * Sets up logging, then the servlet connection, then downloads the rules. Only after that does
    * it decide about the database, because the delete flag arrives with the download.
    */
   public void initialize() throws IOException {
        Document l_configDocument = ConfigLoader.load(configPath);
        String l_sLogFile = "inventory.log";
        Document l_loggerDocument = ((XmlElement) l_configDocument.getElements(l_sLogFile).get(0)).toDocument(l_configDocument);
        String l_sLogVerbose = l_loggerDocument.getValue("Verbose", "FINEST");
        new LogUtil(l_loggerDocument);
        this.logger = Logger.getLogger(l_sLogFile) ;
        LogUtil.setLevel(logger, l_sLogVerbose);

         rootDir = l_configDocument.getValue("RootDir", (String) null);
         productNames = l_configDocument.getValue("strMainProductName", (String) null);
         encryptionKey = l_configDocument.getValue("EncryptionKey", "0123456789abcdef");

         String l_tempVal = l_configDocument.getValue("ConnectionInfoPath", null);
         if (l_tempVal != null)
         {
                  connectionInfo = new IniConfig(l_tempVal);
                     servletConnection = new com.rj.common.swing.ServerConnection(connectionInfo);
         }

         networkServletPath = l_configDocument.getValue("NetworkDiscoveryServletPath", null);
         servletPath = networkServletPath;

         this.discoveryRulesDir = PathUtil.normalize(this.rootDir + "/doc/remotediscoveryrules");
         // Created up front so the rules directory exists even when the server sends nothing.
         new File(this.discoveryRulesDir).mkdirs();

         this.downloadRules();

         internalDbPath = l_configDocument.getValue("strInternalDbPath", null);
         if (internalDbPath == null)
             internalDbPath = PathUtil.normalize(this.rootDir + "/RemoteDiscovery");
         new File(internalDbPath).mkdirs();
         // The database is rebuilt when the server set the delete flag to 1, or created when the
         // directory holds no files yet; otherwise the existing tables and rows are kept and
         // reused.
         Boolean l_fIsToCreateDatabase = false;
         if (deleteCurrentDatabase != null && deleteCurrentDatabase.compareTo(1) == 0)
         {
           FileUtil.deleteDirectory(new File(internalDbPath));
           l_fIsToCreateDatabase = true;
         }
         else
            if (FileUtil.listFiles(internalDbPath, false).size() == 0)
                l_fIsToCreateDatabase = true;
         // The file database lives at internalDbPath/jilroyRemoteDiscovery and is opened as user
         // sa.
         connection =
       DatabaseUtil.openConnection("org.hsqldb.jdbcDriver",
                                          "jdbc:hsqldb:" + PathUtil.normalize(internalDbPath + "/jilroyRemoteDiscovery") + ";shutdown=true",
                                          "sa",
                                          "");
       // Every table the site's conf/tables defines, as Inventory's database has.
       if (l_fIsToCreateDatabase)
           for (File l_tableFile : FileUtil.listFiles(PathUtil.normalize(rootDir + "/conf/tables"), false))
               CreateTables.createTable (
                     connection,
                     "HSQL",
                     l_tableFile);
   }

   /**
    * Sends the LoadRemoteDiscoveryRules command with the site id as data. A null response or an
    * empty Result leaves the current rules, rule name and delete flag untouched. Otherwise the
    * Base64 Zip is written to a temp file and its entries are checked. Only then is the rules
    * directory deleted and refilled from the zip. The temp zip is deleted on both the failure and
    * the success path.
    */
   public void downloadRules() throws IOException
   {
       String l_sData = "<Root>" +
                "\t<strCommand>LoadRemoteDiscoveryRules</strCommand>" +
                "\t<strData>" + siteId + "</strData>" +
                "</Root>";
       Document l_soapDocument = SwingHTTPUtilities.sendRequest(servletConnection.serverUrl + servletPath ,
                   servletConnection.username, servletConnection.encodedPassword, l_sData, logger, false);
       if (l_soapDocument != null) {
         String l_resultSection = l_soapDocument.getValue("Result", null);
         if (l_resultSection != null && l_resultSection.length() > 0) {
            Document l_resultXml = new Document(l_resultSection);
            String l_zipString =  l_resultXml.getValue("Zip", null);
            rootDiscoveryRuleName = l_resultXml.getValue("RootDiscoveryRuleName");
            deleteCurrentDatabase = l_resultXml.getInteger("nIsToDeleteCurrentDatabase");
            // The millisecond clock in Double form names the file; 1500000000000 ms prints as
            // 1.5E12, giving discoveryrule_1.5E12.zip, so downloads in different milliseconds get
            // different names.
            Double l_time = new Double(System.currentTimeMillis());
            String l_zipPath =  PathUtil.normalize(this.rootDir + "/temp/discoveryrule_" +  l_time.toString() + ".zip");
            FileUtil.writeFile(l_zipPath, Base64Codec.decodeBytes(l_zipString));
            File l_outputPath = new File(this.discoveryRulesDir);
            try {
                // Checked before anything is deleted, so a rejected zip leaves the previous rules
                // in place.
                checkZipEntries(l_zipPath, l_outputPath);
            } catch (IOException ex) {
                new File(l_zipPath).delete();
                throw ex;
            }
            // The old rules are removed first so that no file from an earlier download survives
            // next to the new ones.
            FileUtil.deleteDirectory(l_outputPath);
            CompressionUilities.unzip(l_zipPath, l_outputPath.getAbsolutePath());
            new File(l_zipPath).delete();
          }
       }
   }

   /**
    * Resolves each entry name against the output directory and compares canonical paths. An entry
    * that lands on the directory itself or anywhere below it passes; one such as "../x" that
    * resolves outside raises IOException. Appending the separator keeps a sibling such as rules2
    * from matching a base named rules.
    */
   private static void checkZipEntries(String a_zipPath, File a_outputDir) throws IOException
   {
       String l_basePath = a_outputDir.getCanonicalPath();
       ZipFile l_zipFile = new ZipFile(a_zipPath);
       try {
           Enumeration<? extends ZipEntry> l_entries = l_zipFile.entries();
           while (l_entries.hasMoreElements()) {
               ZipEntry l_entry = l_entries.nextElement();
               String l_entryPath = new File(a_outputDir, l_entry.getName()).getCanonicalPath();
               if (!l_entryPath.equals(l_basePath) && !l_entryPath.startsWith(l_basePath + File.separator))
                   throw new IOException("Invalid zip entry: " + l_entry.getName());
           }
       } finally {
           // Closed in finally so the file is released even when an entry is rejected, letting the
           // caller delete it.
           l_zipFile.close();
       }
   }

   /**
    * Works on the HSQL connection from initialize and the rules downloaded into discoveryRulesDir.
    * It throws AuthException when any listed product fails its license check, or when load left
    * the rules disabled. The root item runs only when the server named one. Its values come from
    * the optional params INI plus SiteId.
    */
   public void runDiscovery()
   {
      DiscoveryRules l_discoveryRules =
         new DiscoveryRules(this.rootDir, configPath, connection, "HSQL",
                            this.discoveryRulesDir,
                            this.rootDiscoveryRuleName, logger);
      l_discoveryRules.load();

      for (String l_sProductName : this.productNames.split(",")) {
              if (CommonApiJni.CommoncheckLicenseFile(PathUtil.normalize(l_discoveryRules.rootDir + "/conf/" + l_sProductName), "NETDISCOVER#OEM#CHECKIT") == 0) {
                          l_discoveryRules.enabled = false;
              }
              if (!l_discoveryRules.enabled)
                  throw new AuthException("RemoteInventroy", 1 , "Invalid License file");
      }

      if (this.rootDiscoveryRuleName != null){
            DiscoveryItem l_discoveryItem = l_discoveryRules.itemsByName.get(this.rootDiscoveryRuleName.toUpperCase());
            HashMap<String,String> l_valueMap = new HashMap<String,String>() ;

            if (paramsFile != null)
            {
                IniConfig l_iniConfig = new IniConfig(this.paramsFile);
                // The INI file's unnamed section replaces the empty map.
                l_valueMap = l_iniConfig.sections.get("");
            }

            l_valueMap.put("SiteId", this.siteId);
            if (l_discoveryItem != null) {
              l_discoveryItem.run (l_valueMap, null);
            }
            else
            {
              System.out.println("Error::Discovery Item:" + this.rootDiscoveryRuleName + " not found.");
            }

      }
   }
   /**
    * Sends the zipped database directory together with the names of its tables but the four skipped
    * here; the servlet copies those that hold the site's rows by strSiteId. The temp zip is deleted
    * once it is encoded, before the request is sent.
    */
   public void uploadResults() throws IOException, SQLException
   {
           // Each key is upper-cased and mapped to 1 to mark it as a table name to leave out of
           // the CSV.
           String l_sTablesListCSV = "";
           HashMap<String,Integer> tableNamesMap = new HashMap<String,Integer>();
           tableNamesMap.put("tblUniqueCounter".toUpperCase(), 1);
           tableNamesMap.put("tblDiscoveryItems".toUpperCase(),1);
           tableNamesMap.put("tblRepositoryTables".toUpperCase(),1);
           // the server's own list of the sites' rules, which the site's empty copy must not replace
           tableNamesMap.put("tblRemoteDiscoveryRulesLocations".toUpperCase(),1);

           l_sTablesListCSV = ColumnLookup.toCsv(DatabaseUtil.getTableDefinitions(this.connection, tableNamesMap));
       // The database is shut down so that its files hold every row and no lock when zipped.
       this.connection.createStatement().execute("SHUTDOWN");
       // The whole database directory is zipped into RootDir/temp; a null path means no zip was
       // made, and then nothing is sent.
       String l_dataZipPath = CompressionUilities.zipDirectory(this.internalDbPath, PathUtil.normalize(this.rootDir + "/temp"));
       if (l_dataZipPath != null)
       {

            // Carries the site id, the Base64 zip and the table CSV; it is wrapped in CDATA below
            // so its tags travel as text inside strData.
            String l_sData = "<Data>" +
                "<SiteId>" + this.siteId + "</SiteId>" +
                "<Zip>" + Base64Codec.encode(FileUtil.readBytes(l_dataZipPath)) + "</Zip>" +
                "<TablesListCSV>" + l_sTablesListCSV + "</TablesListCSV>" +
                "</Data>";
            new File(l_dataZipPath).delete();

            l_sData = "<Root>" +
                    "\t<strCommand>UploadRemoteDiscoveryResults</strCommand>" +
                    "\t<strData><![CDATA[" + l_sData + "]]></strData>" +
                    "</Root>";

            Document l_soapResponse = SwingHTTPUtilities.sendRequest(servletConnection.serverUrl + servletPath ,
                        servletConnection.username, servletConnection.encodedPassword, l_sData, logger, false);
            // Success is only printed when the response has a non-empty Result; any other outcome
            // returns without a message.
            if (l_soapResponse != null)
              {
                String l_tmp = l_soapResponse.getValue("Result", null);
                if (l_tmp != null && l_tmp.length() > 0) {
                    System.out.println("Remote Discovery Results were sent to the center.");
                }
              }
       }
   }
   /**
    * Called from main's finally after any step, including after uploadResults has shut the
    * database down; JDBC defines close on an already closed connection as having no effect.
    */
   public void closeConnection() throws SQLException
   {
       if (this.connection != null) {
           this.connection.close();
       }
   }

   /**
    * Needs the config and the site id; the optional third argument is the INI of values for the
    * root rule.
    */
   public static void main(String[] args) {
    // Fallback logger for errors raised before initialize has configured logging; swapped for the
    // configured one once initialize returns.
    Logger l_logger = Logger.getLogger("inventory.log");

    if (args.length < 2)
    {
      System.out.println("Format:RemoteInventory ConfigRemoteInventory.xml SiteID [Parameters_ini_file]");
      return;
    }
     String configPath = args[0];
     String siteId = args[1];
     String paramsFile = null;
     if (args.length > 2)
         paramsFile = args[2];


     RemoteInventory l_remoteInventory = new RemoteInventory(configPath, siteId, paramsFile);
     try {
     l_remoteInventory.initialize();
     l_logger = l_remoteInventory.logger;
     // runDiscovery needs the rules and rule name from initialize, and uploadResults needs the
     // database that run filled, so a failure in any step skips the steps after it.
     l_remoteInventory.runDiscovery();
     l_remoteInventory.uploadResults();
        System.out.println("Remote Inventory process completed");
     } catch  (Throwable ex) {
        ExceptionFormatter.logException(ex, l_logger);
    } finally {
        // Closing the connection shuts the database down (shutdown=true), so the tables of a stopped run stay.
        try {
            // closeConnection checks for null, so this also runs when initialize failed before
            // opening the database.
            l_remoteInventory.closeConnection();
        } catch (SQLException ex) {
            ExceptionFormatter.logException(ex, l_logger);
        }
    }

   }
}
