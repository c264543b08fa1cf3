/*
 * Loads view generator files from a directory, builds a ViewMapper for each file (or a
 * MapFileGenerator for ".map" files), keeps tblViewGenerators in step with the loaded generators,
 * and runs their mappings. main shows the order the calls need: construct from a config file,
 * optionally set viewGeneratorName, then call processFiles, runViewGenerators and closeConnection.
 * viewGeneratorName narrows the work to one generator or to "#ALL#", and when it is null nothing
 * is run. acquire and release share a busy flag so that callers can keep runs from overlapping.
 */
package com.rj.common.mapping.generator;

import com.brirevex.ConfigLoader;
import com.brirevex.ExceptionFormatter;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.logger.LogUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public class ViewGenerators {
  Connection connection;
  String rootDir;
  public String viewGeneratorsDir;
  String viewGeneratorName;
  Logger logger = null;
  Document config;
  /**
   * The flag is volatile so that release, which is not synchronized, is seen by a thread waiting
   * in acquire.
   */
  volatile Boolean busy = false;
  public HashMap<String, ViewMapper> viewGenerators = new HashMap<>();
  public HashMap<String, MapFileGenerator> mapFileGenerators = new HashMap<>();
  public HashMap<String, ViewMapper> viewGeneratorsByName = new HashMap<>();
  public Boolean removeDeletedMapSymbols = false;
  public HashMap<String, String> environment = new HashMap<>();
  public HashMap<String, String> options = new HashMap<>();

  public ViewGenerators(String configFile) {
    init(configFile);

  }

  /**
   * This constructor takes every setting directly and reads no config file, so config stays null.
   */
  public ViewGenerators(Connection connection, String rootdirectory, String viewGeneratorsdir, String viewgeneratorName, Boolean removedeletedmapsymbols, Logger logger) {
    this.connection = connection;
    rootDir = rootdirectory;
    viewGeneratorsDir = viewGeneratorsdir;
    viewGeneratorName = viewgeneratorName;
    removeDeletedMapSymbols = removedeletedmapsymbols;
    this.logger = logger;
  }

  public final void init(String configFile) {
    config = ConfigLoader.load(configFile);
    String logName = config.getValue("LoggerName");
    // The config must contain at least one element named by LoggerName, and the first one
    // configures the logger.
    XmlElement el = config.getElements(logName).get(0);
    Document logConfig = el.toDocument(config);
    String level = config.getValue("Verbose", "FINEST");
    LogUtil logUtility = new LogUtil(logConfig);
    logger = Logger.getLogger(logName);
    logUtility.setLevel(logger, level);

    rootDir = config.getValue("RootDir");
    viewGeneratorsDir = config.getValue("strViewGeneratorsDir", rootDir + "/conf/viewgenerators/");
    el = config.getElements("DataBase").get(0);
    Document dbConfig = el.toDocument(config);
    connection = DatabaseUtil.openConnection(dbConfig);
    removeDeletedMapSymbols = config.getBoolean("RemoveDeletedMapSymbols", false);

  }


  public void processFiles() {
    //Clear out temp files older than one hour
    Long oneHourago = System.currentTimeMillis() - 1 * 60 * 60 * 1000;
    FileUtil.deleteOlderThan(new File(PathUtil.normalize(rootDir + "/temp/")), oneHourago);

    //Create the generators and put them in the generator hash-map

    HashMap<String, File> files = new HashMap<String, File>();
    // The listing is recursive, but files are keyed by file name only, so among same-named files
    // in different subdirectories only the last one listed is kept.
    for (File listed : FileUtil.listFiles(viewGeneratorsDir, true)) files.put(listed.getName(), listed);
    //Remove non-selected files
    if (viewGeneratorName != null) {
      // The set is narrowed to one file only when the selected name is both in the table and among
      // the files; otherwise, as with "#ALL#", every file is still loaded.
      if (existsInDatabase(viewGeneratorName) && files.containsKey(viewGeneratorName)) {
        File file = files.get(viewGeneratorName);
        files.clear();
        files.put(viewGeneratorName, file);
      }
    }
    for (File file : files.values()) {
      String fileName = file.getAbsolutePath();
      logger.info("ViewGenerators::Processing ViewGenerator file:" + fileName);
      // The ".map" check ignores case. Map files do not go into viewGenerators or
      // viewGeneratorsByName, so syncDatabase and runViewGenerators never see them.
      if (fileName.toUpperCase().endsWith(".MAP")) {
        MapFileGenerator mapFile = new MapFileGenerator(file.getAbsolutePath());
        mapFileGenerators.put(file.getAbsolutePath(), mapFile);
      } else {
        ViewMapper generator = new ViewMapper(this, file);
        generator.file = file.getAbsoluteFile();
        // Each generator is registered under both its uuid and its name; a later generator with
        // the same name replaces the earlier one in viewGeneratorsByName.
        viewGenerators.put(generator.rootGenerator.uuid, generator);
        viewGeneratorsByName.put(generator.rootGenerator.name, generator);
      }
    }
    syncDatabase();
    logger.info("ViewGenerators Initialization completed.");
  }

  public Boolean existsInDatabase(String viewGeneratorName) {
    Boolean exists = false;
    // Without a connection, every name counts as present.
    if (connection != null) {
      String sql = "SELECT strName FROM tblViewGenerators WHERE strName = '" + escapeSql(viewGeneratorName) + "'";
      ResultSetParser rs = DatabaseUtil.execute(connection, sql, DatabaseOperation.Query);
      if (rs.next()) {
        exists = true;
      }
    } else {
      exists = true;
    }
    return exists;
  }

  public void syncDatabase() {
    Boolean fullUpdate = false;
    HashMap<String, Integer> generatorsInDatabase = new HashMap<>();
    if (connection != null) {
      ResultSetParser res = DatabaseUtil.execute(connection, "SELECT strName FROM tblViewGenerators ", DatabaseOperation.Query);
      while (res.next()) {
        String generatorName = res.getString("strName");
        generatorsInDatabase.put(generatorName, 1);
      }
      // Each loaded generator is upserted by name: rows whose names were already in the table are
      // updated, and the rest are inserted.
      for (ViewMapper viewMapper : viewGenerators.values()) {
        HashMap<String, String> values = new HashMap<>();
        values.put("strName", "'" + escapeSql(viewMapper.rootGenerator.name) + "'");
        values.put("strDescription", "'" + escapeSql(viewMapper.rootGenerator.description) + "'");
        values.put("strLocation", "'" + escapeSql(viewMapper.file.getAbsolutePath()) + "'");
        String sqlupdate;
        if (generatorsInDatabase.containsKey(viewMapper.rootGenerator.name)) {
          String where = "strName = '" + escapeSql(viewMapper.rootGenerator.name) + "'";
          sqlupdate = DatabaseUtil.buildUpdate(connection, "tblViewGenerators", values, where);
        } else {
          sqlupdate = DatabaseUtil.buildInsert(connection, "tblViewGenerators", values);
        }
        DatabaseUtil.execute(connection, sqlupdate, DatabaseOperation.NonQuery);

      }
      //Remove deleted generators from database - only when no single ViewGenerator is selected.
      if (viewGeneratorName == null) {
        // A name counts as deleted when it is missing from viewGeneratorsByName, that is, when no
        // file loaded in processFiles carries that name.
        for (String generatorname : generatorsInDatabase.keySet()) {
          if (!viewGeneratorsByName.containsKey(generatorname)) {
            String sql = "DELETE FROM tblViewGenerators WHERE strName = '" + escapeSql(generatorname) + "'";
            DatabaseUtil.execute(connection, sql, DatabaseOperation.NonQuery);
          }
        }
      }
    }
  }

  //Doubles single quotes so a value can be placed inside a quoted SQL literal.
  private static String escapeSql(String value) {
    // A null value becomes the text "null" through String.valueOf.
    return String.valueOf(value).replace("'", "''");
  }

  public void runViewGenerators() {
    // A null name runs nothing; "#ALL#", in any case, runs every generator loaded from XML, and
    // any other value runs the generator with that exact name.
    if (viewGeneratorName != null) {
      if (viewGeneratorName.compareToIgnoreCase("#ALL#") == 0) {
        for (ViewMapper generator : viewGenerators.values()) {
          generator.applyMappings(logger, rootDir + "/temp/");
        }
      } else {
        ViewMapper generator = viewGeneratorsByName.get(viewGeneratorName);
        if (generator == null) {
          logger.severe("ViewGenerators:ViewGenerator:" + viewGeneratorName + " not found.");
        } else {
          generator.applyMappings(logger, rootDir + "/temp/");
        }
      }
    }
  }

  public void moveToTemp(String viewGeneratorUuid) {
    ViewMapper generator = viewGenerators.get(viewGeneratorUuid);
    if (generator != null) {
      // The prefix length of the normalized directory is cut from the file path. For example,
      // "/r/conf/viewgenerators/a/x.xml" under "/r/conf/viewgenerators/" gives "a/x.xml", which is
      // moved to rootDir + "/temp/viewgenerators/a/x.xml".
      String relativeName = generator.file.getAbsolutePath().substring(PathUtil.normalize(viewGeneratorsDir).length());
      File toFile = new File(rootDir + "/temp/viewgenerators/" + relativeName);
      File dir = toFile.getParentFile();
      if (!dir.exists()) {
        dir.mkdirs();
      }
      Boolean renamed = generator.file.renameTo(toFile);
      if (!renamed) {
        System.out.println("ViewGenerators::ERROR:Rename for:" + generator.file.getAbsolutePath() + " failed.");
      }
      // The generator is removed from both maps even when the rename fails.
      viewGenerators.remove(viewGeneratorUuid);
      viewGeneratorsByName.remove(generator.rootGenerator.name);
    }
  }

  public void addFile(File file) {
    // The new generator takes the file name as its name and a random UUID, and its XML is written
    // to the file before it is registered.
    ViewMapper generator = new ViewMapper(this, UUID.randomUUID().toString(), file.getName(), "", file.getName(), null, null, null, null, 0, 0);
    FileUtil.writeFile(file.getAbsolutePath(), generator.toXml());
    generator.file = file;
    viewGenerators.put(generator.rootGenerator.uuid, generator);
    viewGeneratorsByName.put(file.getName(), generator);
  }

  public void closeConnection() throws SQLException {
    if (connection != null) {
      connection.close();
    }
  }

  @SneakyThrows
  public synchronized void acquire() {
    // The flag is polled every 100 ms. Because acquire is synchronized, other callers of acquire
    // block on the monitor while one caller waits, and release clears the flag without the
    // monitor.
    while (busy == true) {
      Thread.sleep(100);
    }
    busy = true;
  }

  public void release() {
    busy = false;
  }

  public static void main(String[] args) {
    if (args.length < 1) {
      System.out.println("Format:ViewGenerators ServerConfig.xml [strViewGeneratorFileName");
    } else {
      Logger log = Logger.getLogger("DataCollectorServer.log");
      try {
        String configFile = args[0];
        log.info("ViewGenerators:: Start processing.");
        ViewGenerators viewGenerators = new ViewGenerators(configFile);
        // From here on, messages go to the logger configured from the file; failures before this
        // point go to the default logger.
        log = viewGenerators.logger;
        // The optional second argument selects the generator; without it, runViewGenerators does
        // nothing.
        if (args.length == 2) {
          viewGenerators.viewGeneratorName = args[1];
        }
        viewGenerators.processFiles();
        viewGenerators.runViewGenerators();
        viewGenerators.closeConnection();
        log.info("ViewGenerators:: completed successfully");
      } catch (Throwable th) {
        // Any failure, including Errors, is logged instead of propagated.
        ExceptionFormatter.logException(th, log);
      }
    }
  }

}
