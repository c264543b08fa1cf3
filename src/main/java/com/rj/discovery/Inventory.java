/*
 * Runs one local discovery pass from the command line. It reads the XML config and sets up the
 * inventory.log logger from its section. It then opens the configured database and, when that
 * database has no tables yet, creates each table defined under RootDir/conf/tables. Next it loads
 * DiscoveryRules from strDiscoveryRulesDir and checks a license file for every product named in
 * strMainProductName. When a rules entry name is given, it runs that DiscoveryItem with values
 * from an optional INI file plus the start time. Any failure is logged, and the connection is
 * closed in finally if it was opened.
 */
package com.rj.discovery;

import com.brirevex.AuthException;
import com.brirevex.ConfigLoader;
import com.brirevex.ExceptionFormatter;
import com.brirevex.IniConfig;
import com.rj.common.CommonApiJni;
import com.rj.common.database.CreateTables;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.logger.LogUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

public class Inventory {
    public Inventory() {}

    public static void main(String[] args) {
     // Only the config path is required; the entry name and the INI file are positional and read
     // only when present.
     if (args.length < 1)
     {
       System.out.println("Format:Inventory Config.xml [DiscoveryRulesEntryName [InitParametersFile]] ");
       return;
     }
     String configPath = args[0];
     String discoveryRulesItemName = null;
     if (args.length > 1)
         discoveryRulesItemName = args[1];
     String initParametersFile = null;
     if (args.length > 2)
         initParametersFile = args[2];

     // Obtained before the config is read so that a failure while loading it can still be logged
     // by the catch; fetched again once LogUtil has set up logging.
     Logger l_logger = Logger.getLogger("inventory.log");
     Connection l_connection = null;
     try {
     Document l_configDocument = ConfigLoader.load(configPath);

     String l_sLogFile = "inventory.log";
     Document l_loggerDocument = ((XmlElement) l_configDocument.getElements(l_sLogFile).get(0)).toDocument(l_configDocument);
     // Settings come from the config's first inventory.log element; a missing Verbose means
     // FINEST.
     String l_sLogVerbose = l_loggerDocument.getValue("Verbose", "FINEST");
     new LogUtil(l_loggerDocument);
     l_logger = Logger.getLogger(l_sLogFile) ;
     LogUtil.setLevel(l_logger, l_sLogVerbose);

     Document l_databaseDocument = ((XmlElement) l_configDocument.getElements("DataBase").get(0)).toDocument(l_configDocument) ;
     l_connection = DatabaseUtil.openConnection(l_databaseDocument);
     // RootDir is the base for the table definitions below and is handed to DiscoveryRules.
     String l_strProductRootDir = l_configDocument.getValue("RootDir", (String) null);
     // A fresh database (no tables yet) gets every table defined under RootDir/conf/tables.
     if (DatabaseUtil.getTableDefinitions(l_connection, new HashMap<String, Integer>()).isEmpty())
         for (File l_tableFile : FileUtil.listFiles(PathUtil.normalize(l_strProductRootDir + "/conf/tables"), false))
             CreateTables.createTable(l_connection, DatabaseUtil.getDatabaseType(l_databaseDocument), l_tableFile);
     String l_sMainProductName = l_configDocument.getValue("strMainProductName", (String) null);

     String discoveryRulesDir = l_configDocument.getValue("strDiscoveryRulesDir", (String) null);
     if (discoveryRulesDir == null)
        System.out.println("No DiscoveryRules directory was supplied.");
     else
     {
         DiscoveryRules l_discoveryRules =
                 new DiscoveryRules(l_strProductRootDir,
                                configPath, l_connection,
                                DatabaseUtil.getDatabaseType(l_databaseDocument), discoveryRulesDir, discoveryRulesItemName, l_logger
                                );
         l_discoveryRules.load();
         // Every comma-separated product must pass. For "A,B" the license is checked at
         // RootDir/conf/A and then at RootDir/conf/B. A check returning 0 clears enabled and the
         // same pass throws AuthException, so no item runs and the catch logs it. If load already
         // left enabled false, the first pass throws.
         for (String l_sProductName : l_sMainProductName.split(","))
         {
           if (CommonApiJni.CommoncheckLicenseFile(PathUtil.normalize(l_discoveryRules.rootDir + "/conf/" + l_sProductName), "NETDISCOVER#OEM#CHECKIT") == 0) {
                   l_discoveryRules.enabled = false;
           }
           if (!l_discoveryRules.enabled)
               throw new AuthException("Inventroy", 1 , "Invalid License file");
         }
         if (discoveryRulesItemName != null){
             // The argument is upper-cased before the lookup, so a name given in any case finds
             // the same key.
             DiscoveryItem l_discoveryItem = l_discoveryRules.itemsByName.get(discoveryRulesItemName.toUpperCase());
             HashMap<String,String> l_valueMap = new HashMap<String,String>() ;

             if (initParametersFile != null)
             {
                 IniConfig l_iniConfig = new IniConfig(initParametersFile);
                 // The INI file's unnamed section becomes the value map, replacing the empty one.
                 l_valueMap = l_iniConfig.sections.get("");
             }

             // Whole seconds since the epoch, stored under STARTRUNTIME; 5999 ms would give "5".
             Long l_StartRunTime = System.currentTimeMillis() / 1000L ;
             l_valueMap.put("StartRunTime".toUpperCase(), l_StartRunTime.toString());
             if (l_discoveryItem != null) {
               l_discoveryItem.run (l_valueMap, null);
             }
             else
             {
               System.out.println("Error::Discovery Item:" + discoveryRulesItemName + " not found.");
             }
         }
         // Printed even when no entry name was given; in that case only the rules were loaded and
         // the licenses checked.
         System.out.println("Inventory completed");
     }
     } catch  (Throwable ex) {
        // Throwable is caught so that license, config and SQL failures all end in the log rather
        // than escaping main.
        ExceptionFormatter.logException(ex, l_logger);
    } finally {
        // Closing the last connection shuts a file database with shutdown=true down, so what the run wrote stays.
        try {
            if (l_connection != null)
                l_connection.close();
        } catch (Exception ex) {
            ExceptionFormatter.logException(ex, l_logger);
        }
    }
    }
}
