/*
 * Answers text commands sent to the server: executeCommand compares the command name, ignoring
 * case, with a long run of separate if-blocks that each build a string result, and throws
 * AuthException when none matched. The blocks manage user, permission, job and event rows, files
 * under the root directory, table definitions in conf/tables, named SQL queries, the
 * view-generator tree, the live map diagrams and RRD graphs. The generator registry, map
 * controller and named-query map are static and shared by all instances; most blocks using the
 * first two hold acquire until release, releasing before rethrowing. onInitialized must run first,
 * as it loads the named queries.
 */
package com.rj.common.tomcat;

import com.brirevex.AuthException;
import com.brirevex.Base64Codec;
import com.brirevex.ColumnLookup;
import com.brirevex.Diagram;
import com.brirevex.DiagramObject;
import com.brirevex.EventActionUtil;
import com.brirevex.EventUtil;
import com.brirevex.ExceptionFormatter;
import com.brirevex.HashUtil;
import com.brirevex.JobEntryUtil;
import com.brirevex.Link;
import com.brirevex.MapController;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.brirevex.TimeUtil;
import com.rj.common.CommonApiJni;
import com.rj.common.database.CreateTables;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;
import com.rj.common.database.TableField;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.mapping.generator.BaseSymbolGenerator;
import com.rj.common.mapping.generator.MapFileGenerator;
import com.rj.common.mapping.generator.SingleSymbolGenerator;
import com.rj.common.mapping.generator.SymbolPairGenerator;
import com.rj.common.mapping.generator.ViewGenerator;
import com.rj.common.mapping.generator.ViewGenerators;
import com.rj.common.mapping.generator.ViewMapper;
import com.rj.common.rrd.RRDUtilities;
import com.rj.common.rrd.RrdDataSourceConfig;
import com.rj.common.rrd.RrdGraphConfig;
import com.rj.common.rrd.RrdGraphs;
import com.rj.common.xml.XmlArrays;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.UUID;

import lombok.SneakyThrows;

import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;

/**
 * Relies on the base class for config, credentials, credentialsChecker, checkCredentials, rootDir,
 * driverClass and log. The static fields below are shared by every instance in the process, so a
 * reload or reset done through one instance is seen by all of them.
 */
public class CommonServerSideUtilities extends AbstractServerSideUtilities {
    /**
     * Directory that loadSqlQueries reads; taken from the SQLQueriesPath setting and left null
     * when that setting is absent.
     */
    String sqlQueriesPath = null;
    /**
     * Registry of view-generator files, shared by all instances; built lazily by
     * ensureViewGenerators and set back to null by RefreshMapGeneratorTree with "Root" or "null",
     * so the next command that needs it rebuilds it from disk.
     */
    static ViewGenerators viewGenerators = null;
    /**
     * Live map diagrams loaded from the database; created lazily by ensureMapController and set to
     * null by RefreshMapTree with "Root" or "null", so the next map command loads every diagram
     * again.
     */
    static MapController mapController = null;
    /**
     * Scheduler that GenerateViewOffline hands its job to; read from SchedulerId on every
     * initialization, with 1 as the default.
     */
    public Integer schedulerId = null;
    /**
     * Named SQL queries, query name to command text. It is null until the first onInitialized, and
     * that null is what makes the first call create the database and read the query files.
     */
    static HashMap<String, String> sqlQueries = null;
    /**
     * Written as the Layout element of the root listing in buildMapChildren; string concatenation
     * prints a null value as the text "null".
     */
    String layout = null;
    /**
     * Written as the BackgroundImage element of the root listing in buildMapChildren, the same way
     * as layout.
     */
    String backgroundImage = null;
    /**
     * Passed to the ViewGenerators registry when ensureViewGenerators builds it; read from
     * RemoveDeletedMapSymbols with false as the default.
     */
    Boolean removeDeletedMapSymbols = false;

    /**
     * Reads this instance's settings, sets up the shared database and named queries on the first
     * call only, and registers in the credentials map the access value each listed command needs,
     * for the credentials checker of the base class.
     */
    @Override
    public void onInitialized(Connection dbConnection) {

        schedulerId = config.getInteger("SchedulerId", 1);
        sqlQueriesPath = config.getValue("SQLQueriesPath", (String) null);

        // Because sqlQueries is static, only the first instance to initialize creates the tables
        // and reads the query files. createDatabase goes first so that a fresh database has its
        // tables before any query runs against it.
        if (sqlQueries == null) {
            createDatabase(dbConnection);
            loadSqlQueries();
        }

        // Each entry maps a command name to the access value the checker looks up; isResponsive,
        // getPrintFileInfo and getVersionInfo get "@ALL@", the same value createDatabase grants to
        // the administrator role in tblPermissions.
        credentials.put("isResponsive", "@ALL@");

        credentials.put("getPrintFileInfo", "@ALL@");

        credentials.put("getVersionInfo", "@ALL@");
        // The RRD commands get the "RRD" entry; their blocks in executeCommand also call
        // checkAccess("RRD", credentials) themselves when checkCredentials is set.
        credentials.put("RRDGraph", "RRD");
        credentials.put("GetRRDDbTypes", "RRD");
        credentials.put("GetRRDDbList", "RRD");

        // getQuery and getQueryById are marked "@SPECIFIC@"; getQueryXml and getQueryById then
        // call checkAccess with the requested query type, so access is decided per named query
        // rather than per command.
        credentials.put("getQuery", "@SPECIFIC@");
        credentials.put("getQueryById", "@SPECIFIC@");

        removeDeletedMapSymbols = config.getBoolean("RemoveDeletedMapSymbols", false);

    }

    // A fresh database (no tables) gets the tables of RootDir/conf/tables and the user admin (password admin), who may run every command.
    @SneakyThrows
    private void createDatabase(Connection dbConnection) {
        // getTableDefinitions lists the tables already present; any table at all means the
        // database is set up and the method returns without touching it, so files added to
        // conf/tables later are not created here (createDbTable handles those).
        if (!DatabaseUtil.getTableDefinitions(dbConnection, new HashMap<String, Integer>()).isEmpty()) {
            return;
        }
        // Each file in conf/tables is one table definition, created in the SQL dialect chosen by
        // driverClass.
        for (File table : FileUtil.listFiles(PathUtil.normalize(rootDir + "/conf/tables"), false)) {
            CreateTables.createTable(dbConnection, driverClass, table);
        }
        // Both inserts use bound parameters, and try-with-resources closes the two statements even
        // when an insert fails.
        try (PreparedStatement user = dbConnection.prepareStatement("INSERT INTO tblUsers (strUser, strPassword, strRole) VALUES (?, ?, ?)");
                PreparedStatement permission = dbConnection.prepareStatement("INSERT INTO tblPermissions (strCommand, strRole) VALUES (?, ?)")) {
            user.setString(1, "admin");
            // The stored password is the Base64 text of an MD5 digest, the same form that
            // UpdateUser compares against.
            user.setString(2, Base64Codec.encode(HashUtil.md5("admin".getBytes())));
            user.setString(3, "administrator");
            user.executeUpdate();
            // Grants the administrator role the "@ALL@" command entry in tblPermissions.
            permission.setString(1, "@ALL@");
            permission.setString(2, "administrator");
            permission.executeUpdate();
        }
    }

    /**
     * Looks up a named query and throws AuthException naming it when it is unknown, so callers can
     * append to the returned text without a null check. sqlQueries must already be loaded, which
     * onInitialized does.
     */
    public String getSqlQuery(String sqlQueryName) {
        String ret = sqlQueries.get(sqlQueryName);
        if (ret == null) {
            throw new AuthException("The SQLQuery:" + sqlQueryName + " was not found in conf/sqlqueries/ files.");
        }
        return ret;
    }

    /**
     * Reads every file under sqlQueriesPath and stores each SQLQuery's Name and Command text. A
     * reload through ReloadInternalBlocks reuses the same map, so changed commands overwrite their
     * old text, but names removed from the files stay in the map.
     */
    public void loadSqlQueries() {
        if (sqlQueries == null) {
            sqlQueries = new HashMap<String, String>();
        }


        Document d = null;
        for (File sqlQueryFile : FileUtil.listFiles(sqlQueriesPath, true)) {
            log.finest("CommonServerSideUtilities::Processing SQLQuery file:" + sqlQueryFile.getAbsolutePath());
            d = new Document(sqlQueryFile);
            // Each file must contain an SQLQueries element; for a file without one, get(0) throws
            // and the files after it are not read.
            XmlElement commonSqlQueriesElement = d.getElements("SQLQueries").get(0);
            for (XmlElement element : d.getElements("SQLQuery")) {
                String name = element.getText(d, "Name", (String) null);
                String query = element.getText(d, "Command", (String) null);
                // A name seen again, in the same file or a later one, replaces the earlier
                // command; which file wins depends on the order FileUtil.listFiles returns.
                sqlQueries.put(name, query);
            }
        }
    }

    /**
     * Builds the SELECT that finds one record by its key columns: the named query from SQLQUERY,
     * then WHERE or AND, then a condition over UNIQUEFIELDS. It returns the whole command as
     * SQLCOMMAND and the bare condition as CONDITION, so callers can reuse the condition as an
     * UPDATE's WHERE clause. Keys of both maps are read upper-cased, matching
     * ParameterMaps.readParameterMap.
     */
    public HashMap<String, String> buildUpdateCondition(HashMap<String, String> parameters, HashMap<String, String> fields) {

        HashMap<String, String> result = new HashMap<String, String>();
        String query = parameters.get("SQLQuery".toUpperCase());
        String tableName = parameters.get("SQLQueryTableName".toUpperCase());
        String uniqueFields = parameters.get("UniqueFields".toUpperCase());
        String queryFields = parameters.get("QueryFields".toUpperCase());
        String dontNeedApostroph = parameters.get("DontNeedApostroph".toUpperCase());
        // An unknown query name throws here, before any SQL is built.
        String sqlCommand = getSqlQuery(query);
        // The test finds WHERE anywhere after the first character of the query text, so a query
        // that already filters gets the key condition joined with AND instead of a second WHERE.
        if (sqlCommand.toUpperCase().indexOf("WHERE") > 0) {
            sqlCommand += " AND ";
        } else {
            sqlCommand += " WHERE ";

        }
        String updateCondition = "";
        // UNIQUEFIELDS is required; it is a comma list of column names, for example
        // "strUser,strRole".
        String[] uniqueFieldsList = uniqueFields.split(",");
        String[] queryFieldsList = null;
        // QUERYFIELDS, when given, is a parallel comma list naming where each key's value sits in
        // the record: with UniqueFields "strUser" and QueryFields "USER_NAME", the strUser value
        // is taken from the record's USER_NAME field. It needs at least as many entries as
        // UNIQUEFIELDS.
        if (queryFields != null) {
            queryFieldsList = queryFields.split(",");
        }
        Integer index = 0;
        for (String uniqueField : uniqueFieldsList) {
            String uniqueFieldValue = null;
            if (queryFieldsList != null) {
                uniqueFieldValue = fields.get(queryFieldsList[index].toUpperCase());
            } else {
                uniqueFieldValue = fields.get(uniqueField.toUpperCase());
            }

            // A key with no value in the record is matched with IS NULL, since a comparison with
            // NULL using = never matches in SQL.
            if (uniqueFieldValue == null) {
                updateCondition += uniqueField + " IS NULL";
            } else {
                updateCondition += uniqueField + " = ";
                // DONTNEEDAPOSTROPH "yes" (in any case) writes the value bare, as for numeric
                // columns; otherwise it is quoted, with inner single quotes doubled by sqlText.
                if (dontNeedApostroph != null && dontNeedApostroph.compareToIgnoreCase("yes") == 0) {
                    updateCondition += uniqueFieldValue;
                } else {
                    updateCondition += "'" + sqlText(uniqueFieldValue) + "'";
                }
            }

            // AND goes between conditions but not after the last: keys strUser (value "x") and
            // strRole (no value) on "SELECT * FROM tblUsers" give SQLCOMMAND "SELECT * FROM
            // tblUsers WHERE strUser = 'x' AND strRole IS NULL".
            if (index < (uniqueFieldsList.length - 1)) {
                updateCondition += " AND ";
            }
            index++;
        }
        sqlCommand += updateCondition;
        result.put("SQLCOMMAND", sqlCommand);
        result.put("CONDITION", updateCondition);

        return result;
    }

    /**
     * Runs one command and returns its text result. The blocks are separate ifs rather than
     * else-ifs, so each is tested and commandFound records whether any matched; an unmatched name
     * is logged and ends in AuthException. Exceptions from a block reach the caller, after the
     * registry or map-controller lock the block took has been released.
     */
    @Override
    public String executeCommand(Connection dbConnection, String command, String parameters) {
        boolean commandFound = false;
        String result = "Command not found.";

        // Returns "Role=" plus the role of the checked caller, or "Role=" alone when no
        // credentials checker is set.
        if (command.compareToIgnoreCase("Login") == 0) {
            commandFound = true;
            result = "Role=" + (credentialsChecker == null ? "" : credentialsChecker.role);
        }

        if (command.compareToIgnoreCase("isResponsive") == 0) {
            commandFound = true;
            result = "The System is responsive";
        }

        // Re-reads the query files into the shared map, so edited queries take effect without a
        // restart.
        if (command.compareToIgnoreCase("ReloadInternalBlocks") == 0) {
            commandFound = true;
            loadSqlQueries();
            result = "Reload completed";
        }

        if (command.compareToIgnoreCase("getMD5ofFile") == 0) {

            commandFound = true;
            // insideFolder keeps the requested path within rootDir and throws otherwise; the
            // result is the MD5 digest of the file's bytes written as hex text.
            result = StringUtils.toHex(HashUtil.md5(FileUtil.readBytes(insideFolder(rootDir, parameters))));
        }

        if (command.compareToIgnoreCase("getFileInBase64") == 0) {

            commandFound = true;
            // Returns the whole file as Base64, read through the same rootDir check.
            result = Base64Codec.encode(FileUtil.readBytes(insideFolder(rootDir, parameters)));
        }


        if (command.compareToIgnoreCase("AddUser") == 0 || command.compareToIgnoreCase("UpdateUser") == 0) {
            commandFound = true;

            // Parameters are XML with strUserName, strPassword and strRole; the outcome (added,
            // updated or refused) is reported in the result text rather than by exception.
            Document d = new Document(parameters);
            String strUserName = d.getValue("strUserName", (String) null);
            String strPassword = d.getValue("strPassword", (String) null);
            String strRole = d.getValue("strRole", (String) null);
            HashMap<String, String> params = new HashMap<String, String>();
            // existsRecord gets the value already written as a quoted SQL literal.
            params.put("strUser", "'" + sqlText(strUserName) + "'");
            boolean userFound = DatabaseUtil.existsRecord(dbConnection, "tblUsers", params);

            if (userFound) {
                if (command.compareToIgnoreCase("UpdateUser") == 0) {
                    String passStr = "";
                    // A password equal to the Base64 MD5 of the text "nullpassword" means "keep
                    // the current password": the SET clause then leaves strPassword out and
                    // changes only the role.
                    if (Base64Codec.encode(HashUtil.md5("nullpassword".getBytes())).compareTo(strPassword) != 0) {
                        passStr = " strPassword = '" + sqlText(strPassword) + "', ";
                    }

                    String sql = "UPDATE tblUsers SET " + passStr + " strRole = '" + sqlText(strRole) + "' WHERE strUser = '" + sqlText(strUserName) + "'";
                    DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.NonQuery);
                    result = "User Updated";
                } else {
                    result = "Request failed: User already exists";
                }
            } else {
                if (command.compareToIgnoreCase("UpdateUser") == 0) {
                    result = "Request failed: User does not exist";
                } else {
                    String sql = "INSERT INTO tblUsers (strUser, strPassword, strRole) ";
                    // The password is stored exactly as it was sent; no hashing happens here.
                    sql += "Values ('" + sqlText(strUserName) + "', '" + sqlText(strPassword) + "', '" + sqlText(strRole) + "'" + ")";
                    DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.NonQuery);
                    result = "User Added";
                }
            }
        }

        // Parameters are a view-generator id "viewUuid:..." or "null"/"Root". A view id reloads
        // only that one generator file; "null" or "Root" discards the whole registry.
        if (command.compareToIgnoreCase("RefreshMapGeneratorTree") == 0) {
            commandFound = true;
            String strMapGeneratorId = parameters;
            if (viewGenerators != null) {
                viewGenerators.acquire();
                if (strMapGeneratorId.compareToIgnoreCase("null") != 0 && strMapGeneratorId.compareToIgnoreCase("Root") != 0) {
                    try {
                        String[] ids = StringUtils.split(strMapGeneratorId, ":");
                        ViewMapper viewMapper = viewGenerators.viewGenerators.get(ids[0]);
                        if (viewMapper != null) {
                            // The old mapper is removed from both indexes before the reload, since
                            // the reloaded file may carry a different uuid or name and the old
                            // keys would otherwise remain.
                            viewGenerators.viewGenerators.remove(viewMapper.rootGenerator.uuid);
                            viewGenerators.viewGeneratorsByName.remove(viewMapper.rootGenerator.name);

                            // The file is found again by the generator's name under
                            // conf/viewgenerators.
                            File mapperFile = new File(rootDir + "/conf/viewgenerators/" + viewMapper.rootGenerator.name);
                            viewMapper = new ViewMapper(viewGenerators, mapperFile);
                            viewMapper.file = mapperFile;
                            viewGenerators.viewGenerators.put(viewMapper.rootGenerator.uuid, viewMapper);
                            viewGenerators.viewGeneratorsByName.put(viewMapper.rootGenerator.name, viewMapper);

                        }
                    } catch (Exception e) {

                        viewGenerators.release();
                        throw e;
                    }

                    viewGenerators.release();
                } else {
                    // With the registry set to null, the next ensureViewGenerators rebuilds it
                    // from the files.
                    viewGenerators = null;
                }
            }
            result = "";
        }

        // Parameters are a tree id; returns the XML items of that node's direct children from
        // buildMapTreeItems, without collecting child ids.
        if (command.compareToIgnoreCase("GetMapGeneratorChild") == 0) {
            commandFound = true;
            String strMapGeneratorId = "";
            ensureViewGenerators(dbConnection);
            try {
                viewGenerators.acquire();
                strMapGeneratorId = parameters;
                result = buildMapTreeItems(null, strMapGeneratorId);
            } catch (Exception e) {
                viewGenerators.release();
                throw e;
            }
            viewGenerators.release();
        }

        // Returns the whole subtree under the given id as one concatenated list of items, read
        // level by level.
        if (command.compareToIgnoreCase("BlowMapGeneratorTree") == 0) {
            commandFound = true;
            result = "";
            ensureViewGenerators(dbConnection);
            try {
                viewGenerators.acquire();
                String baseId = parameters;
                HashMap<String, Integer> processedIds = new HashMap<String, Integer>();
                ArrayList<String> idsQueue = new ArrayList<String>();
                processedIds.put(baseId, 1);
                idsQueue.add(baseId);
                // Breadth-first walk: buildMapTreeItems adds each listed child's id to childIds,
                // and those ids join the end of the queue, so all children of a node are output
                // before any of their own children. processedIds holds only the starting id, which
                // keeps that id from being queued again.
                while (idsQueue.size() > 0) {
                    ArrayList<String> childIds = new ArrayList<String>();
                    String curId = idsQueue.remove(0);
                    result += buildMapTreeItems(childIds, curId);
                    for (String id : childIds) {
                        if (!processedIds.containsKey(id)) {
                            idsQueue.add(id);
                        }

                    }
                }
            } catch (Exception e) {
                viewGenerators.release();
                throw e;

            }

            viewGenerators.release();

        }


        // Parameters are "viewUuid:generatorUuid"; returns the generator's properties as the XML
        // of ParameterMaps.toXml, and an unknown view or generator throws AuthException.
        if (command.compareToIgnoreCase("GetMapGeneratorProperties") == 0) {
            commandFound = true;
            String strMapGeneratorId;
            strMapGeneratorId = "";
            ensureViewGenerators(dbConnection);
            try {
                viewGenerators.acquire();
                strMapGeneratorId = parameters;
                String[] ids = StringUtils.split(strMapGeneratorId, ":");
                ViewMapper viewMapper = viewGenerators.viewGenerators.get(ids[0]);
                if (viewMapper == null) {
                    throw new AuthException("Invalid View Generator Id was given:" + strMapGeneratorId);
                }
                // generatorsByUuid is keyed by upper-case uuid, the form NewSymbolGenerator
                // stores, so the requested id is upper-cased before the lookup.
                BaseSymbolGenerator symbolGenerator = viewMapper.generatorsByUuid.get(ids[1].toUpperCase());
                if (symbolGenerator == null) {
                    throw new AuthException("Invalid Symbol Generator Id was given:" + strMapGeneratorId);
                }
                HashMap<String, String> params = symbolGenerator.toMap();
                result = "" + ParameterMaps.toXml(params);

            } catch (Exception e) {
                viewGenerators.release();
                throw e;
            }

            viewGenerators.release();
        }


        // GenerateView takes "viewUuid:..." and GenerateViewByName takes the view's name; both run
        // the view's mappings, with work files under rootDir/temp, then refresh the live diagram.
        // A view that cannot be found is reported in the result text.
        if (command.compareToIgnoreCase("GenerateView") == 0 || command.compareToIgnoreCase("GenerateViewByName") == 0) {
            commandFound = true;
            String strMapGeneratorId;
            strMapGeneratorId = "";
            ensureViewGenerators(dbConnection);
            try {
                viewGenerators.acquire();
                ViewMapper viewMapper = null;
                if (command.compareToIgnoreCase("GenerateView") == 0) {
                    strMapGeneratorId = parameters;
                    String[] ids = StringUtils.split(parameters, ":");
                    viewMapper = viewGenerators.viewGenerators.get(ids[0]);
                } else {
                    viewMapper = viewGenerators.viewGeneratorsByName.get(parameters);
                }
                if (viewMapper != null) {
                    viewMapper.applyMappings(this.log, rootDir + "/temp/");


                    // If the map controller does not exist yet it is created here, which loads the
                    // diagrams from the database.
                    ensureMapController(dbConnection);
                    if (mapController != null && viewMapper.rootGenerator != null) {
                        // Steps in order: reload the diagram from the database, sync symbol states
                        // from monitoring for this view, reload again so the diagram carries those
                        // states, then attach the view's state-color generator; the second reload
                        // is why the diagram is fetched from diagramsByUuid again.
                        mapController.reloadView(viewMapper.rootGenerator.uuid);
                        Diagram viewDiagram = mapController.diagramsByUuid.get(viewMapper.rootGenerator.uuid);
                        if (viewDiagram != null) {

                            ViewGenerator view = (ViewGenerator) viewMapper.rootGenerator;


                            log.finer("GenerateView::"
                                    + " setting state for view:"
                                    + viewDiagram.root.name
                                    + " after generation");
                            syncMonitoringStates(dbConnection, viewMapper.rootGenerator.uuid);
                            mapController.reloadView(viewMapper.rootGenerator.uuid);
                            viewDiagram = mapController.diagramsByUuid.get(viewMapper.rootGenerator.uuid);
                            // mapFileGenerators is keyed by the normalized path of the view's
                            // stateColorMappingFile.
                            viewDiagram.setGenerator(viewGenerators.mapFileGenerators.get(PathUtil.normalize(view.stateColorMappingFile)));
                        }

                    }
                    result = "View was generated";
                } else {
                    result = "Requested View not found";
                }
            } catch (Exception e) {
                viewGenerators.release();
                throw e;
            }

            viewGenerators.release();
        }

        // Parameters are the new file's name under conf/viewgenerators; an existing file is
        // reported in the result text, otherwise addFile registers the new file.
        if (command.compareToIgnoreCase("NewViewGenerator") == 0) {
            commandFound = true;
            result = "";
            ensureViewGenerators(dbConnection);

            try {
                viewGenerators.acquire();
                File mapperFile = new File(rootDir + "/conf/viewgenerators/" + parameters);
                if (mapperFile.exists()) {
                    result = "Error::View:" + mapperFile.getAbsolutePath()
                            + " already exists.";
                } else {
                    viewGenerators.addFile(mapperFile);

                }
            } catch (Exception e) {

                viewGenerators.release();
                throw e;
            }
            viewGenerators.release();
        }

        // Parameters are XML with ItemName "viewUuid:generatorUuid" plus a parameter map of
        // properties; a missing view or generator is reported in the result text and nothing is
        // saved.
        if (command.compareToIgnoreCase("SaveMapGeneratorProperties") == 0) {
            commandFound = true;

            BaseSymbolGenerator entry = null;
            String strType = null;
            Boolean error = false;
            result = "Save Completed Successfully.";

            ensureViewGenerators(dbConnection);
            // Here acquire runs before the try, so a failing acquire leaves nothing to release.
            viewGenerators.acquire();
            try {
                HashMap<String, String> extraParamaters = new HashMap<String, String>();

                Document d = new Document(parameters);
                String strOriginalMapId = d.getValue("ItemName", "");
                HashMap<String, String> propertiesMap = ParameterMaps.readParameterMap(d);
                String[] ids = StringUtils.split(strOriginalMapId, ":");
                ViewMapper viewMapper = viewGenerators.viewGenerators.get(ids[0]);

                if (viewMapper == null) {
                    error = true;
                    result = "View Generator of requested element was not found. Do refresh to tree list.";
                }

                if (!error) {
                    entry = viewMapper.generatorsByUuid.get(ids[1].toUpperCase());

                    if (entry == null) {
                        error = true;
                        result = "The Symbol generator element was not found. Do refresh to tree list.";
                    }
                }

                if (!error) {
                    // The parameter map must carry STRTYPE. A type different from the entry's
                    // current type is passed to changeType; the same type just reloads the entry's
                    // properties from the map. Either way the whole mapper is then written back to
                    // its file.
                    if (propertiesMap.get("strType".toUpperCase()).compareToIgnoreCase(entry.type) != 0) {
                        viewMapper.changeType(entry, propertiesMap.get("strType".toUpperCase()));
                    } else {
                        entry.loadFromMap(propertiesMap);
                    }
                    viewMapper.saveToFile();

                }
            } catch (Exception e) {
                viewGenerators.release();
                throw e;
            }

            viewGenerators.release();

        }


        // Deletes one row per Record element. strParameters supplies SQLQUERY (a named query whose
        // text starts the statement), DELETEKEYFIELD (the key column), DELETEQUERYKEY (the record
        // field holding the key value) and DONTNEEDAPOSTROPH.
        if (command.compareToIgnoreCase("Delete_Record_From_Table") == 0) {
            commandFound = true;
            result = "";

            Document xml = new Document(parameters);

            ArrayList<XmlElement> recordList = xml.getElements("Record");


            XmlElement xmlCommands = xml.getElements("strParameters").get(0);
            Document d = xmlCommands.toDocument(xml);

            HashMap<String, String> command_params = ParameterMaps.readParameterMap(d);

            for (XmlElement e : recordList) {
                HashMap<String, String> fields = ParameterMaps.readParameterMap(e.toDocument(xml));

                String strSQLQuery = command_params.get("SQLQuery".toUpperCase());
                String strKeyField = command_params.get("DeleteKeyField".toUpperCase());
                String strQueryKey = command_params.get("DeleteQueryKey".toUpperCase());
                String dontNeedApostroph = command_params.get("DontNeedApostroph".toUpperCase());
                String sqlCommand = getSqlQuery(strSQLQuery);
                String keyValue = fields.get(strQueryKey.toUpperCase());

                // Same WHERE/AND choice as buildUpdateCondition: with query text "DELETE FROM
                // tblX", key column nId and value 7 written bare, the statement is "DELETE FROM
                // tblX WHERE nId = 7".
                if (sqlCommand.toUpperCase().indexOf("WHERE") > 0) {
                    sqlCommand += " AND ";
                } else {
                    sqlCommand += " WHERE ";

                }

                sqlCommand = sqlCommand + strKeyField + " = ";
                if (dontNeedApostroph != null && dontNeedApostroph.compareToIgnoreCase("yes") == 0) {
                    sqlCommand += keyValue;
                } else {
                    sqlCommand += "'" + sqlText(keyValue) + "'";
                }

                DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.NonQuery);
            }
        }

        // Inserts or updates from the first Record only. LastCommand states the intent: an
        // existing row may only be updated (Update_Record_In_Table) and a missing one only added
        // (Add_Record_To_Table); any other pairing throws, so a client working from a stale list
        // gets an error instead of a silent insert or update.
        if (command.compareToIgnoreCase("Save_Record_In_Table") == 0) {
            commandFound = true;
            result = "";

            Document xml = new Document(parameters);

            String strLastCommand = xml.getValue("LastCommand");
            ArrayList<XmlElement> recordList = xml.getElements("Record");

            XmlElement xmlCommands = xml.getElements("strParameters").get(0);
            Document d = xmlCommands.toDocument(xml);

            HashMap<String, String> command_params = ParameterMaps.readParameterMap(d);

            XmlElement e = recordList.get(0);
            HashMap<String, String> fields = ParameterMaps.readParameterMap(e.toDocument(xml));

            // The SELECT from buildUpdateCondition tells whether the row exists, and its CONDITION
            // is reused as the UPDATE's WHERE clause.
            HashMap<String, String> res = buildUpdateCondition(command_params, fields);
            String sqlCommand = res.get("SQLCOMMAND");
            String updateCondition = res.get("CONDITION");
            String sqlQueryName = command_params.get("SQLQueryTableName".toUpperCase());
            // SQLQUERYTABLENAME names a query whose text is the table name that buildUpdate and
            // buildInsert write to.
            String sqlQuery = getSqlQuery(sqlQueryName);
            // buildUpdate and buildInsert take SQL literals.
            fields.replaceAll((key, value) -> "'" + sqlText(value) + "'");


            ResultSetParser rs = DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.Query);
            // Only whether a first row exists matters; its values are not read.
            boolean recordExists = rs.next();
            if (recordExists) {
                if (strLastCommand == null || strLastCommand.compareToIgnoreCase("Update_Record_In_Table") != 0) {
                    throw new AuthException("Insert was requested for an existing record (use Update)");
                } else {
                    String sql = DatabaseUtil.buildUpdate(dbConnection, sqlQuery, fields, updateCondition);
                    DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.NonQuery);
                }
            } else {
                if (strLastCommand == null || strLastCommand.compareToIgnoreCase("Add_Record_To_Table") != 0) {
                    throw new AuthException("Update was requested for a non existing record (use Add)");
                } else {
                    String sql = DatabaseUtil.buildInsert(dbConnection, sqlQuery, fields);
                    DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.NonQuery);
                }
            }
        }

        // Adds a child under the generator named by strParentID ("viewUuid:generatorUuid") and
        // saves the view file. NewSymbolGenerator adds a Container called strGeneratorName at
        // position -1,-1; NewLinkGenerator adds a LinkAll generator named "NewLinkGenerator".
        // Problems are reported in the result text.
        if (command.compareToIgnoreCase("NewSymbolGenerator") == 0
                || command.compareToIgnoreCase("NewLinkGenerator") == 0) {
            commandFound = true;

            result = "";
            ensureViewGenerators(dbConnection);

            try {
                viewGenerators.acquire();
                Document d = new Document(parameters);
                String strNewName = d.getValue("strGeneratorName", "No Name");
                String strBaseEntryId;
                strBaseEntryId = d.getValue("strParentID", "");
                String ids[] = StringUtils.split(strBaseEntryId, ":");
                ViewMapper viewMapper = viewGenerators.viewGenerators.get(ids[0]);
                if (viewMapper != null) {
                    BaseSymbolGenerator baseSymbolGenerator = viewMapper.generatorsByUuid.get(ids[1].toUpperCase());
                    if (baseSymbolGenerator != null) {
                        // A name that isNameAvailable rejects for this parent stops the command
                        // before anything changes.
                        if (!viewMapper.isNameAvailable(baseSymbolGenerator, strNewName)) {
                            result = "Error:Name supplied is not unique";
                        } else {
                            BaseSymbolGenerator newEntry = null;
                            HashMap<String, String> data = null;
                            if (command.compareToIgnoreCase("newSymbolGenerator") == 0) {
                                data = new HashMap<String, String>();
                                // Each new entry gets a fresh random UUID; keys are upper-cased to
                                // match the maps from readParameterMap, which loadFromMap also
                                // receives in SaveMapGeneratorProperties.
                                data.put("strUUID".toUpperCase(), UUID.randomUUID().toString());
                                data.put("strViewUUID".toUpperCase(), viewMapper.rootGenerator.uuid);
                                data.put("strParentUUID".toUpperCase(), baseSymbolGenerator.uuid);
                                data.put("strName".toUpperCase(), strNewName);
                                data.put("strType".toUpperCase(), "Container");
                                data.put("strState".toUpperCase(), "");
                                data.put("strDescription".toUpperCase(), null);
                                data.put("strLabel".toUpperCase(), "");
                                data.put("strIconName".toUpperCase(), null);
                                data.put("strBackgroundImage".toUpperCase(), null);
                                data.put("strLayout".toUpperCase(), null);
                                data.put("nXpos".toUpperCase(), "-1");
                                data.put("nYpos".toUpperCase(), "-1");
                                newEntry = new SingleSymbolGenerator(viewMapper);
                            }
                            // The comparison ignores case, so comparing with the upper-cased
                            // literal still matches "NewLinkGenerator" as typed.
                            if (command.compareToIgnoreCase("newLinkGenerator".toUpperCase()) == 0) {
                                data = new HashMap<String, String>();
                                data.put("strUUID".toUpperCase(), UUID.randomUUID().toString());
                                data.put("strViewUUID".toUpperCase(), viewMapper.rootGenerator.uuid);
                                data.put("strParentUUID".toUpperCase(), baseSymbolGenerator.uuid);
                                data.put("strName".toUpperCase(), "NewLinkGenerator");
                                data.put("strType".toUpperCase(), "LinkAll");
                                data.put("strState".toUpperCase(), "");
                                data.put("strDescription".toUpperCase(), null);
                                data.put("strLabel".toUpperCase(), "");
                                data.put("strBackgroundImage".toUpperCase(), null);
                                data.put("strLayout".toUpperCase(), null);
                                newEntry = new SymbolPairGenerator(viewMapper);

                            }

                            newEntry.loadFromMap(data);

                            // The entry is indexed three ways: by upper-case uuid for lookups by
                            // id, and in the parent's children list and childrenByKey map so tree
                            // listings show it; saveToFile then persists it.
                            viewMapper.generatorsByUuid.put(newEntry.uuid.toUpperCase(), newEntry);
                            baseSymbolGenerator.children.add(newEntry);
                            baseSymbolGenerator.childrenByKey.put(newEntry.uuid, newEntry);


                            viewMapper.saveToFile();
                        }
                    } else {
                        result = "Error::Base symbolGenerator not found.";
                    }
                } else {
                    result = "Error::Requested View not found.";
                }
            } catch (Exception e) {
                viewGenerators.release();
                throw e;
            }
            viewGenerators.release();
        }


        // Parameters are "operation#source#destination", split into at most three parts. Each side
        // is "viewUuid:generatorUuid"; a source of "Root:<name>" means a view-level paste, where
        // name is the new view's name. Nodes that cannot be resolved throw AuthException.
        if (command.compareToIgnoreCase("PasteMapGeneratorEntry") == 0) {
            commandFound = true;
            result = "Paste completed";

            ensureViewGenerators(dbConnection);
            try {
                viewGenerators.acquire();
                String[] ids;

                ids = StringUtils.split(parameters, "#", 3);
                ViewMapper sourceViewMapper = null;
                BaseSymbolGenerator sourceEntry = null;
                ViewMapper destinationViewMapper = null;
                BaseSymbolGenerator destinationEntry = null;
                String strOperation = null;
                String[] idsSource = null;
                String[] idsDestination = null;
                strOperation = ids[0];
                if (ids.length > 1) {
                    idsSource = StringUtils.split(ids[1], ":", 2);
                    if (idsSource[0].compareTo("Root") != 0) {
                        sourceViewMapper = viewGenerators.viewGenerators.get(idsSource[0]);
                        if (sourceViewMapper != null) {
                            sourceEntry = sourceViewMapper.generatorsByUuid.get(idsSource[1].toUpperCase());
                        }
                    }
                    if (ids.length > 2) {
                        idsDestination = StringUtils.split(ids[2], ":", 2);
                        destinationViewMapper = viewGenerators.viewGenerators.get(idsDestination[0]);
                        if (destinationViewMapper != null) {
                            destinationEntry = destinationViewMapper.generatorsByUuid.get(idsDestination[1].toUpperCase());
                        }
                    }
                }

                if (strOperation == null
                        || (idsSource[0].compareToIgnoreCase("Root") != 0 && (sourceViewMapper == null || sourceEntry == null))
                        || destinationViewMapper == null || destinationEntry == null) {
                    throw new AuthException("CommonServerSideUtilities::Process", 11003, "CommonServerSideUtilities:Invalid nodes were selected. Retry!");
                }

                // A view-level paste needs a destination of type View; copyToNewView builds a new
                // view from it under the given name, and the new view's file is written at once.
                if (idsSource[0].compareToIgnoreCase("Root") == 0) {
                    if (destinationEntry.type.compareToIgnoreCase("View") != 0) {
                        throw new AuthException("CommonServerSideUtilities::Process", 11003, "CommonServerSideUtilities:A symbol generator can not be pasted as a view!");
                    }
                    ViewMapper newView = destinationViewMapper.copyToNewView(idsSource[1]);
                    newView.saveToFile();
                    if (strOperation.compareToIgnoreCase("CutMapGeneratorEntry") == 0) {
                        viewGenerators.moveToTemp(destinationViewMapper.rootGenerator.uuid);
                    }
                } else {
                    destinationEntry.cloneTree(sourceEntry);
                    sourceViewMapper.saveToFile();
                    if (strOperation.compareToIgnoreCase("CutMapGeneratorEntry") == 0) {
                        destinationViewMapper.deleteTree(destinationEntry);
                        destinationViewMapper.saveToFile();
                    }
                }


            } catch (Exception e) {
                viewGenerators.release();
                throw e;
            }

            viewGenerators.release();
        }

        // Parameters are space-separated "viewUuid:symbolUuid" pairs. One SELECT with the pairs
        // joined by OR finds those present in TBLMAPSYMBOLS, and the absent ones are returned
        // space-separated, each followed by a space. Entries that do not split into exactly two
        // parts are never queried, so they are always returned: for "a:1 b:2 c" with only a:1
        // stored, the result is "b:2 c ".
        if (command.compareToIgnoreCase("LookForNonExistantSymbolIds") == 0) {
            commandFound = true;

            String[] ids = StringUtils.split(parameters, " ");
            StringBuilder sql = new StringBuilder();
            HashMap<String, Integer> foundEntries = new HashMap<String, Integer>();
            sql.append("SELECT strViewGeneratorUUID,strUUID ");
            sql.append("FROM TBLMAPSYMBOLS WHERE ");
            Boolean anyCouple = false;
            for (String id : ids) {
                String[] couple = StringUtils.split(id, ":");
                if (couple.length == 2) {
                    // anyCouple puts OR only between pairs, and also keeps a query with an empty
                    // WHERE from running when no pair was valid.
                    if (anyCouple) {
                        sql.append(" OR ");
                    }
                    anyCouple = true;
                    sql.append(" strViewGeneratorUUID ='" + sqlText(couple[0]) + "' "
                            + " AND strUUID = '" + sqlText(couple[1]) + "'");
                }
            }
            if (anyCouple) {
                ResultSetParser recordSet = DatabaseUtil.execute(dbConnection, sql.toString(), DatabaseOperation.Query);
                while (recordSet.next()) {
                    // Found pairs are keyed exactly as the database returns them, so the later
                    // check against the requested ids is case-sensitive.
                    foundEntries.put(
                            recordSet.getString(1) + ":"
                            + recordSet.getString(2), 1);
                }
            }
            StringBuilder errorIds = new StringBuilder();
            for (String id : ids) {
                if (!foundEntries.containsKey(id)) {
                    errorIds.append(id + " ");
                }
            }

            result = errorIds.toString();
        }


        if (command.compareToIgnoreCase("SaveLayoutInformationInServer") == 0) {
            ensureMapController(dbConnection);
            commandFound = true;
            // Each line is "viewId:symbolId#x#y#width#height"; a first line "layout#viewId:symbolId" stores the layout.
            String[] lines = parameters.split("\n");
            ArrayList<String[]> nodesLayout = new ArrayList<String[]>();
            for (int i = 0; i < lines.length; i++) {
                String[] lineValues = StringUtils.clean(lines[i]).split("#");
                nodesLayout.add(lineValues);
            }
            String[] root = nodesLayout.get(0);
            // A first line with two parts sets that symbol's layout and stamps nLastUpdateTime
            // with the current Unix time in seconds; when any further line follows, "NoLayout" is
            // saved instead of the sent layout name.
            if (root.length == 2) {
                String strLayout = root[0];
                if (nodesLayout.size() > 1) {
                    strLayout = "NoLayout";
                }
                String[] ids = StringUtils.split(root[1], ":");
                Integer curTime = (int) (System.currentTimeMillis() / 1000);
                String sqlCommand = "UPDATE tblMapSymbols SET "
                        + " strLayout = '" + sqlText(strLayout) + "', "
                        + " nLastUpdateTime = " + curTime.toString()
                        + " WHERE strViewGeneratorUUID = '" + sqlText(ids[0]) + "'"
                        + " AND strUUID = '" + sqlText(ids[1]) + "'";
                DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.NonQuery);
            }
            for (String[] nodeValues : nodesLayout) {
                if (nodeValues.length == 5) {
                    // Coordinates may arrive as decimals; they are parsed as double and truncated
                    // toward zero, so "120.8" is stored as 120 and "-3.5" as -3.
                    Integer xPos = Double.valueOf((Double.parseDouble(nodeValues[1]))).intValue();
                    Integer yPos = Double.valueOf(Double.parseDouble(nodeValues[2])).intValue();
                    Integer width = Double.valueOf(Double.parseDouble(nodeValues[3])).intValue();
                    Integer height = Double.valueOf(Double.parseDouble(nodeValues[4])).intValue();
                    String[] ids = StringUtils.split(nodeValues[0], ":");
                    String strDiagramUuid = ids[0];
                    String strSymbolUuid = ids[1];
                    // Position and size go to the database, while only x and y are copied to the
                    // in-memory symbol, when its diagram and symbol are loaded.
                    Diagram diagram = mapController.diagrams().get(strDiagramUuid);
                    DiagramObject symbol = null;
                    if (diagram != null) {
                        symbol = diagram.symbols.get(strSymbolUuid.toUpperCase());
                    }
                    String sqlCommand = "UPDATE tblMapSymbols SET "
                            + " nXpos = " + xPos.toString() + ","
                            + " nYpos = " + yPos.toString() + ","
                            + " nWidth = " + width.toString() + ","
                            + " nHeight = " + height.toString()
                            + " WHERE strViewGeneratorUUID = '" + sqlText(ids[0]) + "'"
                            + " AND strUUID = '" + sqlText(ids[1]) + "'";
                    DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.NonQuery);
                    if (symbol != null) {
                        symbol.xPos = xPos;
                        symbol.yPos = yPos;
                    }
                }
            }
            result = "Update Layout information was completed.";
        }


        // Instead of generating within this request, schedules a job that runs the viewgenerator
        // program under rootDir/bin with the view's name, due now, on this instance's scheduler,
        // and returns the job's name.
        if (command.compareToIgnoreCase("GenerateViewOffline") == 0) {
            commandFound = true;
            String strMapGeneratorId;
            strMapGeneratorId = "";
            ensureViewGenerators(dbConnection);
            try {
                viewGenerators.acquire();
                strMapGeneratorId = parameters;
                String[] ids = StringUtils.split(parameters, ":");
                ViewMapper viewMapper = viewGenerators.viewGenerators.get(ids[0]);
                if (viewMapper != null) {
                    String cmdLine = null;
                    String strJobName = "GUI Launched:ViewGenerator for View:" + viewMapper.rootGenerator.name;
                    // rootDir is joined without a separator here, so it is expected to end with
                    // one.
                    cmdLine = rootDir + "bin/viewgenerator " + viewMapper.rootGenerator.name;

                    Integer scheduleTime = (int) (System.currentTimeMillis() / 1000);
                    JobEntryUtil.scheduleJob(dbConnection, log, scheduleTime, "ViewGenerator", cmdLine, strJobName, 0, "Default", schedulerId, true, null, null);
                    result = strJobName;
                } else {
                    result = "Requested View not found";
                }


            } catch (Exception e) {
                viewGenerators.release();
                throw e;
            }

            viewGenerators.release();
        }

        // Parameters are "viewUuid:..."; the view uuid is handed to moveToTemp while the registry
        // is held.
        if (command.compareToIgnoreCase("DeleteViewGenerator") == 0) {
            commandFound = true;
            result = "";
            ensureMapController(dbConnection);
            try {
                viewGenerators.acquire();

                String[] ids = StringUtils.split(parameters, ":");
                viewGenerators.moveToTemp(ids[0]);

            } catch (Exception e) {
                viewGenerators.release();
                throw e;
            }

            viewGenerators.release();
        }


        // Parameters are "viewUuid:generatorUuid"; for a resolved generator deleteTree runs and
        // the view file is saved, while ids that cannot be resolved are reported in the result
        // text.
        if (command.compareToIgnoreCase("DeleteSymbolGenerator") == 0) {
            commandFound = true;

            Boolean error = false;
            BaseSymbolGenerator entry = null;
            result = "";
            ensureMapController(dbConnection);
            try {
                viewGenerators.acquire();

                String[] ids = StringUtils.split(parameters, ":");

                ViewMapper viewMapper = viewGenerators.viewGenerators.get(ids[0]);

                if (viewMapper == null) {
                    error = true;
                    result = "View Generator of requested element was not found. Do refresh to tree list.";
                }

                if (!error) {
                    entry = viewMapper.generatorsByUuid.get(ids[1].toUpperCase());

                    if (entry == null) {
                        error = true;
                        result = "The Symbol generator element was not found. Do refresh to tree list.";
                    }
                }

                if (!error) {
                    ((BaseSymbolGenerator) entry.copy()).deleteTree(entry);

                    viewMapper.saveToFile();

                }


            } catch (Exception e) {
                viewGenerators.release();
                throw e;
            }

            viewGenerators.release();
        }

        // "null" or "Root" discards the map controller: it is acquired and released once, then set
        // to null, so the next command's ensureMapController reloads every diagram. A view id
        // instead refreshes that one diagram and syncs its symbols' states from monitoring.
        if (command.compareToIgnoreCase("RefreshMapTree") == 0) {
            ensureMapController(dbConnection);
            commandFound = true;
            String strMapId = parameters;
            if (strMapId.compareToIgnoreCase("null") == 0
                    || strMapId.compareToIgnoreCase("Root") == 0) {
                if (mapController != null) {
                    mapController.acquire();
                    mapController.release();
                    mapController = null;
                }
            } else {
                String[] ids = StringUtils.split(strMapId, ":");
                if (ids != null && ids.length > 0) {
                    Diagram viewDiagram = mapController.diagramsByUuid.get(ids[0]);
                    if (viewDiagram != null) {
                        viewDiagram.refresh(ids[0]);
                        syncMonitoringStates(dbConnection, viewDiagram.root.viewUuid);
                    }

                }
            }

            result = "";
        }


        // Returns "Root" for the root or for a symbol without a parent, "viewUuid:parentUuid" for
        // a found symbol, and the default error text when the view or symbol is unknown.
        if (command.compareToIgnoreCase("GetMapParentId") == 0) {
            commandFound = true;
            result = "Error: Parent of Symbol not found";
            ensureMapController(dbConnection);

            try {
                mapController.acquire();
                String strMapId = parameters;
                if (strMapId == null
                        || strMapId.compareToIgnoreCase("null") == 0
                        || strMapId.compareToIgnoreCase("Root") == 0) {
                    result = "Root";
                } else {
                    String[] ids = StringUtils.split(strMapId, ":");
                    Diagram viewDiagram = mapController.diagramsByUuid.get(ids[0]);
                    if (viewDiagram != null) {
                        DiagramObject symbol = viewDiagram.findSymbol(ids[1]);
                        if (symbol != null) {
                            if (symbol.parentUuid == null
                                    || symbol.parentUuid.compareToIgnoreCase("null") == 0) {
                                result = "Root";
                            } else {
                                result = symbol.viewUuid + ":" + symbol.parentUuid;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                mapController.release();
                throw e;
            }

            mapController.release();
        }


        // Lists the node's children; passing 0 means only items whose lastUpdateTime is 0 or less
        // are skipped by buildMapChildren.
        if (command.compareToIgnoreCase("GetMapChild") == 0) {
            commandFound = true;
            String strMapId = "";
            ensureMapController(dbConnection);

            try {

                mapController.acquire();

                strMapId = parameters;
                result = buildMapChildren(null, strMapId, 0);

            } catch (Exception e) {
                mapController.release();
                throw e;
            }

            mapController.release();
        }

        // Parameters are XML with strMapId and nLastUpdateTime (default 0); only items whose
        // lastUpdateTime is later than that value are listed.
        if (command.compareToIgnoreCase("GetUpdatedMapChild") == 0) {
            commandFound = true;
            String strMapId = "";
            ensureMapController(dbConnection);

            try {

                mapController.acquire();

                Document d = new Document(parameters);
                strMapId = d.getValue("strMapId", "");

                Integer nLastUpdateTime = d.getInteger("nLastUpdateTime", 0);

                result = buildMapChildren(null, strMapId, nLastUpdateTime);

            } catch (Exception e) {
                mapController.release();
                throw e;
            }

            mapController.release();
        }

        // Lists the node's whole subtree in breadth-first order, with the same queue walk as
        // BlowMapGeneratorTree but over the loaded diagrams.
        if (command.compareToIgnoreCase("BlowMapTree") == 0) {
            commandFound = true;
            String strMapId;
            strMapId = "";
            StringBuilder sb = new StringBuilder();
            ensureMapController(dbConnection);
            try {
                mapController.acquire();
                String baseId = parameters;
                HashMap<String, Integer> processedIds = new HashMap<String, Integer>();
                ArrayList<String> idsQueue = new ArrayList<String>();
                processedIds.put(baseId, 1);
                idsQueue.add(baseId);
                while (idsQueue.size() > 0) {
                    ArrayList<String> childIds = new ArrayList<String>();
                    String curId = idsQueue.remove(0);
                    sb.append(buildMapChildren(childIds, curId, 0));
                    for (String id : childIds) {
                        if (!processedIds.containsKey(id)) {
                            idsQueue.add(id);
                        }

                    }
                }
            } catch (Exception e) {
                mapController.release();
                throw e;
            }
            result = sb.toString();
            mapController.release();

        }

        // Parameters are "viewUuid:..."; closes that view's diagram and removes it from
        // diagramsByUuid under its root's viewUuid.
        if (command.compareToIgnoreCase("RemoveView") == 0) {
            commandFound = true;
            result = "";
            ensureMapController(dbConnection);
            try {
                mapController.acquire();
                String[] ids = StringUtils.split(parameters, ":");
                Diagram viewDiagram = mapController.diagramsByUuid.get(ids[0]);
                viewDiagram.close();
                mapController.diagramsByUuid.remove(viewDiagram.root.viewUuid);

            } catch (Exception e) {
                mapController.release();
                throw e;
            }
            mapController.release();
        }


        // Parameters are XML Entry elements with strMapId ("viewUuid:symbolUuid") and strState
        // attributes. Each entry is applied with its view's state-color generator; a failing entry
        // sets the error text, later entries are still processed, and a later success does not
        // clear that text.
        if (command.compareToIgnoreCase("SetState") == 0) {
            commandFound = true;
            result = "";
            ensureMapController(dbConnection);
            try {
                mapController.acquire();
                Document d = new Document(parameters);
                ArrayList<XmlElement> elements = d.getElements("Entry");
                for (XmlElement element : elements) {

                    String strMapId = element.getAttributeValue("strMapId", "");
                    String strState = element.getAttributeValue("strState", "");
                    String[] ids = StringUtils.split(strMapId, ":");
                    Diagram viewDiagram = mapController.diagramsByUuid.get(ids[0]);
                    if (viewDiagram != null) {
                        DiagramObject symbol = viewDiagram.findSymbol(ids[1]);
                        // The view generator is found through the symbol's own viewUuid, not the
                        // id sent in the request.
                        ViewMapper viewMapper = symbol == null ? null : viewGenerators.viewGenerators.get(symbol.viewUuid);
                        if (viewMapper != null && symbol != null) {
                            ViewGenerator view = (ViewGenerator) viewMapper.rootGenerator;

                            symbol.setState(strState, viewGenerators.mapFileGenerators.get(PathUtil.normalize(view.stateColorMappingFile)));
                        } else {
                            result = "Error: some requested Symbols or View Generators not found. Refresh view";
                        }
                    } else {
                        result = "Error:some requested Viewsb not found. Refresh view";
                    }

                }
            } catch (Exception e) {
                mapController.release();
                throw e;
            }

            mapController.release();
        }

        // Entry elements carry strColorSource and strState; every symbol in every loaded diagram
        // whose colorSource equals the value exactly (case counts) gets the state, colored by its
        // view's mapping. Symbols whose view has no generator are skipped.
        if (command.compareToIgnoreCase("SetStateByColorSource") == 0) {
            commandFound = true;
            result = "";
            ensureMapController(dbConnection);
            try {
                mapController.acquire();
                Document d = new Document(parameters);
                ArrayList<XmlElement> elements = d.getElements("Entry");
                for (XmlElement element : elements) {
                    String strColorSource = element.getAttributeValue("strColorSource", "");
                    String strState = element.getAttributeValue("strState", "");
                    for (Diagram diagram : mapController.diagramsByUuid.values()) {
                        for (DiagramObject symbol : diagram.symbols.values()) {
                            if (symbol.colorSource != null && symbol.colorSource.compareTo(strColorSource) == 0) {
                                ViewMapper viewMapper = viewGenerators.viewGenerators.get(symbol.viewUuid);
                                if (viewMapper != null) {
                                    ViewGenerator view = (ViewGenerator) viewMapper.rootGenerator;
                                    log.finest("SetStateByColorSource:"
                                            + "setting color of node with color source:"
                                            + strColorSource
                                            + " to state:" + strState
                                            + " existing state:" + symbol.state);

                                    symbol.setState(strState, viewGenerators.mapFileGenerators.get(PathUtil.normalize(view.stateColorMappingFile)));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                mapController.release();
                throw e;
            }

            mapController.release();
        }

        if (command.compareToIgnoreCase("getProvisioningFileName") == 0) {

            commandFound = true;
            // Returns the absolute path of conf/provisioning.csv, Base64-encoded, not the file
            // content.
            result = Base64Codec.encode((new File(
                    PathUtil.normalize(rootDir
                    + "/conf/provisioning.csv"))).getAbsolutePath());
        }

        if (command.compareToIgnoreCase("getProvisioningFileData") == 0) {
            commandFound = true;
            // Returns the file's content Base64-encoded.
            result = Base64Codec.encode(
                    FileUtil.readFile((new File(PathUtil.normalize(rootDir + "/conf/provisioning.csv")))
                            .getAbsolutePath()));
        }

        if (command.compareToIgnoreCase("SaveProvisioningFileData") == 0) {
            commandFound = true;
            // Parameters are the new content in Base64; it is decoded and written to the
            // provisioning file.
            FileUtil.writeFile(
                    PathUtil.normalize(rootDir + "/conf/provisioning.csv"),
                    Base64Codec.decode(parameters));
            result = "Save completed.";
        }


        if (command.compareToIgnoreCase("getPropFileName") == 0) {

            commandFound = true;
            // IniFile in config names the properties file; its absolute path is returned
            // Base64-encoded.
            String strIniFile = config.getValue("IniFile", (String) null);

            result = Base64Codec.encode(
                    (new File(PathUtil.normalize(strIniFile)))
                    .getAbsolutePath());
        }

        if (command.compareToIgnoreCase("getPropFileData") == 0) {
            commandFound = true;
            String strIniFile = config.getValue("IniFile", (String) null);
            result = Base64Codec.encode(FileUtil.readFile(strIniFile));
        }

        if (command.compareToIgnoreCase("SavePropFileData") == 0) {
            commandFound = true;
            String strIniFile = config.getValue("IniFile", (String) null);
            // Parameters are Base64 content, decoded and written to the IniFile file.
            FileUtil.writeFile(
                    strIniFile, Base64Codec.decode(parameters));
            result = "Save completed.";
        }


        if (command.compareToIgnoreCase("getIpIncludeListFileName") == 0) {

            commandFound = true;
            // These three commands do the same for conf/IpIncludeListFile.txt: path, content,
            // save.
            result = Base64Codec.encode(PathUtil.normalize(rootDir
                    + "/conf/IpIncludeListFile.txt"));
        }

        if (command.compareToIgnoreCase("getIpIncludeListFileData") == 0) {
            commandFound = true;
            result = Base64Codec.encode(FileUtil.readFile(PathUtil.normalize(rootDir
                    + "/conf/IpIncludeListFile.txt")));
        }

        if (command.compareToIgnoreCase("SaveIpIncludeListFileData") == 0) {
            commandFound = true;
            FileUtil.writeFile(
                    PathUtil.normalize(rootDir
                    + "/conf/IpIncludeListFile.txt"),
                    Base64Codec.decode(parameters));
            result = "Save completed.";
        }

        if (command.compareToIgnoreCase("getFileData") == 0) {
            commandFound = true;
            // Parameters name a config key, not a file; the key's value is the file whose content
            // is returned as Base64 next to its name.
            String fileName = config.getValue(parameters, (String) null);
            String fileData = Base64Codec.encode(FileUtil.readFile(fileName));
            result = "<FileName>" + fileName + "</FileName>"
                    + "<FileData>" + fileData + "</FileData>";

        }

        if (command.compareToIgnoreCase("getDbFileData") == 0) {
            commandFound = true;
            String fileName = parameters;
            // Names containing ".." are refused; the file is read from rootDir + "conf/tables/",
            // which expects rootDir to end with a separator.
            if (fileName.indexOf("..") > -1) {
                throw new AuthException(
                        "CommonServerSideUtilities::Process",
                        11005,
                        "CommonServerSideUtilities:"
                        + "No '..' is allowed in file name:" + fileName);
            }
            fileName = PathUtil.normalize(rootDir + "conf/tables/" + fileName);
            String fileData = Base64Codec.encode(FileUtil.readFile(fileName));
            result = "<FileName>" + fileName + "</FileName>"
                    + "<FileData>" + fileData + "</FileData>";

        }

        if (command.compareToIgnoreCase("createDbFile") == 0) {
            commandFound = true;
            String fileName = parameters;
            // The name may not contain "..", a slash, a backslash or "~", so the file is written
            // directly in conf/tables.
            if (fileName.indexOf("..") > -1
                    || fileName.indexOf("/") > -1
                    || fileName.indexOf("\\") > -1
                    || fileName.indexOf("~") > -1) {
                throw new AuthException(
                        "CommonServerSideUtilities::Process",
                        11005,
                        "CommonServerSideUtilities:"
                        + "No '..' is allowed in file name:" + fileName);
            }
            // The skeleton uses the file name as the table name and leaves Fields empty, so
            // createDbTable reports it as invalid until fields are filled in.
            String fileData = "<Tables>\n"
                    + "\t<!-- "+ fileName + " table -->\n"
                    + "\t<Table>\n"
                    + "\t\t<Name>"+fileName+"</Name>\n"
                    + "\t\t<!-- Fields format: FieldName {varchar|int} [NULL][,]  -->\n"
                    + "\t\t<!-- example: strIpAddr varchar NULL,  -->\n"
                    + "\t\t<!--          nUpdateTime int NULL,  -->\n"
                    + "\t\t<Fields>\n\n\n"
                    + "\t\t</Fields>\n"
                    + "\t</Table>\n"
                    + "</Tables>";
            FileUtil.writeFile(PathUtil.normalize(rootDir + "conf/tables/" + fileName), fileData);
            result = "File was created";
        }

        if (command.compareToIgnoreCase("createDbTable") == 0) {
            commandFound = true;
            // resolveDbFilePath applies the same name checks and accepts a "DbTable:" prefix;
            // readTableDefinition gives back Name and Fields, or nulls for a file it cannot read.
            String fileName = resolveDbFilePath(parameters);
            HashMap<String, String> fileValues = readTableDefinition(fileName);
            String tableName = fileValues.get("Name");
            String fields = fileValues.get("Fields");
            // Both a name and a non-blank Fields text are required; otherwise the result reports
            // an invalid file and no SQL runs.
            if (tableName != null && tableName.length() > 0
                    && fields != null && !StringUtils.isBlank(fields)) {
                DatabaseUtil.createTable(
                        dbConnection, tableName, this.driverClass, fields);
                result = "Table:" + tableName + " was defined.";
            } else {
                result = "Invalid table definition file was supplied.";
            }

        }

        if (command.compareToIgnoreCase("deleteDbTable") == 0) {
            commandFound = true;
            String fileName = resolveDbFilePath(parameters);
            HashMap<String, String> fileValues = readTableDefinition(fileName);
            String tableName = fileValues.get("Name");
            if (tableName != null && tableName.length() > 0) {
                // Drops the table named inside the file; the file itself stays.
                String sql = "Drop Table " + tableName;
                DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.NonQuery);
                result = "Table:" + tableName + " was deleted.";
            }
        }


        // Brings a live table in line with its definition file: columns the file no longer lists
        // are dropped, then columns only the file lists are added, and the result names the table.
        if (command.compareToIgnoreCase("updateDbTable") == 0) {
            commandFound = true;
            String fileName = resolveDbFilePath(parameters);
            HashMap<String, String> fileValues = readTableDefinition(fileName);
            String tableName = fileValues.get("Name");
            String fields = fileValues.get("Fields");

            HashMap<String, Integer> tableColumns = DatabaseUtil.getTableColumns(dbConnection, tableName);
            if (tableName != null && tableName.length() > 0
                    && fields != null && !StringUtils.isBlank(fields)) {

                // Matching uses the keys from getTableColumns against the normalized upper-case
                // names from parseFieldDefinitions, so both must use the same form for a column to
                // count as present.
                HashMap<String, String> definedColumns = parseFieldDefinitions(fields);
                ArrayList<String> deleteColumns = findMissingColumns(tableColumns, definedColumns);

                ArrayList<String> addColumns = findNewColumns(tableColumns, definedColumns);

                // Drops run before adds.
                if (deleteColumns.size() > 0) {
                    for (String col : deleteColumns) {
                        String sql = DatabaseUtil.dropColumnSql(driverClass, tableName, col);
                        DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.NonQuery);
                    }
                }

                if (addColumns.size() > 0) {
                    for (String col : addColumns) {
                        String sql = DatabaseUtil.addColumnSql(driverClass, tableName, col);
                        DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.NonQuery);
                    }
                }

                result = "Alter table was done for Table:" + tableName;
            }

        }

        // Drops the table named in a definition file and deletes the file. The file must exist; a
        // failed drop is tolerated and reported, and result is null only after a successful drop,
        // which selects the final message.
        if (command.compareToIgnoreCase("deleteDbFile") == 0) {
            commandFound = true;
            String fileName = parameters;
            fileName = resolveDbFilePath(fileName);
            File f = new File(fileName);
            if (f.exists() == false) {
                throw new AuthException(
                        "CommonServerSideUtilities::Process",
                        11005,
                        "CommonServerSideUtilities: "
                        + "Database definition file:" + parameters + " was not found.");
            }
            HashMap<String, String> fileValues = readTableDefinition(fileName);
            String tableName = fileValues.get("Name");
            if (tableName != null && tableName.length() > 0) {
                String sql = "Drop Table " + tableName;
                try {
                    DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.NonQuery);
                    result = null;
                } catch (Exception e) {
                    result = "Delete for table:" + tableName + " failed. Only the File was deleted.";
                }
            } else {
                result = "Invalid format for Database definition file, Only the File was deleted.";
            }
            f.delete();
            if (result == null) {
                result = "Table in database and definition file were deleted.";
            }

        }

        // Records carry TABLE_NAME; each is checked by knownTable and gathered in a map, so a
        // table named twice is emptied once, with DELETE FROM.
        if (command.compareToIgnoreCase("TruncateTable") == 0) {
            commandFound = true;

            Document xml = new Document(parameters);
            ArrayList<XmlElement> recordList = xml.getElements("Record");
            HashMap<String, Integer> tableNamesToTruncate = new HashMap<String, Integer>();
            for (XmlElement e : recordList) {
                Document d = e.toDocument(xml);

                HashMap<String, String> command_params = ParameterMaps.readParameterMap(d);
                String tableName = command_params.get("TABLE_NAME");
                if ( tableName != null) {
                    tableNamesToTruncate.put(knownTable(dbConnection, tableName), 1);
                }

            }


            for(String tableName : tableNamesToTruncate.keySet() )
            {
                String sql = "DELETE FROM " + tableName;
                DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.NonQuery);
            }

            result = "Truncate was executed.";

        }

        // Parameters are XML with FileCode and Base64 FileData. FileCode "DbTable:<name>" targets
        // a file inside conf/tables, kept there by insideFolder; any other code is a config key
        // whose value is the path. No resolved path, or the text "null", gives "Save failed!".
        if (command.compareToIgnoreCase("saveFileData") == 0) {
            commandFound = true;
            Document d = new Document(parameters);
            String fileCode = d.getValue("FileCode", (String) null);
            String fileName = null;
            if (fileCode != null) {
                if (fileCode.indexOf("DbTable:") == 0) {
                    fileName = PathUtil.normalize(insideFolder(rootDir + "conf/tables/", fileCode.substring("DbTable:".length())));
                } else {
                    fileName = config.getValue(fileCode, (String) null);
                }
            }

            String fileData = d.getValue("FileData", (String) null);
            if (fileName != null
                    && fileName.compareToIgnoreCase("null") != 0) {

                FileUtil.writeFile(fileName, new String(Base64Codec.decodeBytes(fileData)));
                result = "Save completed successfully";
            } else {
                result = "Save failed!";
            }

        }

        if (command.compareToIgnoreCase("saveTempFileData") == 0) {
            commandFound = true;
            Long now = System.currentTimeMillis();
            // Writes the parameters to rootDir/temp/temp<current milliseconds> and returns that
            // name; two calls in the same millisecond get the same name.
            String fileName = "temp" + now.toString();
            FileUtil.writeFile(PathUtil.normalize(rootDir + "/temp/" + fileName), parameters);
            result = fileName;

        }

        if (command.compareToIgnoreCase("deleteTempFileData") == 0) {
            commandFound = true;
            // Names containing ".." are ignored without an error, and the reply is the same
            // whether or not a file was deleted.
            if (parameters.indexOf("..") == -1) {
                String fullName = PathUtil.normalize(rootDir + "/temp/" + parameters);
                File f = new File(fullName);
                f.delete();
            }
            result = "Delete completed";
        }


        if (command.compareToIgnoreCase("getPrintFileInfo") == 0) {

            commandFound = true;

            // strMainProductName must be set; it is a comma list, and each product's file under
            // conf is described by CommonApiJni.CommonGetFilePrintInfo, with a dashed separator
            // line between entries but not after the last.
            String[] productNames = config.getValue("strMainProductName", (String) null).split(",");
            Integer index = 0;
            result = "";
            for (String productName : productNames) {
                result += CommonApiJni.CommonGetFilePrintInfo(PathUtil.normalize(rootDir + "/conf/" + productName));
                index++;

                if (productNames.length > index) {
                    result += "\n------------------------------------\n";
                }
            }

        }

        if (command.compareToIgnoreCase("getDatabaseFilesList") == 0) {
            commandFound = true;
            String tablesDirectory = PathUtil.normalize(rootDir + "/conf/tables/");
            // Each file is listed by its path relative to conf/tables, cut by the length of the
            // normalized directory text; this expects getAbsolutePath to begin with exactly that
            // text.
            ArrayList<File> tables = FileUtil.listFiles(tablesDirectory, true);
            String returnedFiles = "<FileList>";
            for (File f : tables) {

                String fileName = f.getAbsolutePath().substring(tablesDirectory.length());
                returnedFiles
                        += "<File>" + fileName + "</File>";
            }

            result = returnedFiles + "</FileList>";
        }

        if (command.compareToIgnoreCase("getVersionInfo") == 0) {

            commandFound = true;

            // Returns the text of the file named by strVersionFileName.
            result = FileUtil.readFile(config.getValue("strVersionFileName", (String) null));

        }

        // Renders an RRD graph to a GIF and returns it as Base64. Parameters are Field elements
        // whose Values are Base64; GraphType picks the graph definition, DbName the database file
        // under RRDDbDirPath/<GraphType>/, and StartTime and StopTime are required numbers.
        if (command.compareToIgnoreCase("RRDGraph") == 0) {
            commandFound = true;
            if (checkCredentials) {
                credentialsChecker.checkAccess("RRD", credentials);
            }


            Document d = new Document(parameters);

            String strRRDDbPath = config.getValue("RRDDbDirPath");

            RrdGraphs graphDefinitions = new RrdGraphs(config, log);

            HashMap<String, String> fieldValues = new HashMap<String, String>();

            for (XmlElement element : d.getElements("Field")) {
                String name = element.getText(d, "Name", (String) null);
                String value = element.getText(d, "Value", (String) null);
                if (value != null
                        && value.length() > 0) {
                    value = Base64Codec.decode(value);
                }

                fieldValues.put(name, value);

            }
            String graphName = fieldValues.get("GraphType");
            String dbFileName = fieldValues.get("DbName");
            // A missing or "null" GraphType or DbName makes both fall back together to
            // RRDDefaultDefinitionName and RRDDefaultDbName, so a request never mixes a sent graph
            // with a default database.
            if (graphName == null
                    || dbFileName == null
                    || graphName.compareToIgnoreCase("null") == 0
                    || dbFileName.compareToIgnoreCase("null") == 0) {
                graphName = config.getValue("RRDDefaultDefinitionName");
                dbFileName = config.getValue("RRDDefaultDbName");
            }
            RrdGraphConfig graph = graphDefinitions.graphsByName.get(graphName);
            if (graph == null) {
                throw new AuthException("CommonServerSideUtilities::Process", 11004, "CommonServerSideUtilities:No Graph was found with the given name:" + graphName);
            }
            if (dbFileName == null) {
                throw new AuthException("CommonServerSideUtilities::Process", 11004, "CommonServerSideUtilities:No Value was selected for RRD Database Name.");
            }
            // insideFolder keeps the database path inside the graph's folder; a missing file is
            // reported in the result text, not thrown.
            String dbPath = insideFolder(strRRDDbPath + "/" + graphName + "/", dbFileName);
            if (!new File(dbPath).exists()) {
                result = "RRD File:" + dbPath + " Does not exist.";
            } else {

                RrdGraphDef def = new RrdGraphDef();


                long startTime = Long.parseLong(fieldValues.get("StartTime"));
                long stopTime = Long.parseLong(fieldValues.get("StopTime"));
                String title = dbFileName;
                Integer imageHeight = 200;
                Integer imageWidth = 200;
                Integer graphUnitSize = 1;
                // Size fields are optional, and on the first parse failure the rest keep their
                // defaults: ImageSize "640,480" with no ImageUnitSize gives 640 by 480 with unit
                // size 1, because width and height were already set when the unit parse failed.
                try {
                    String imageSize = fieldValues.get("ImageSize");
                    String[] limits = imageSize.split(",");
                    imageWidth = Integer.parseInt(limits[0]);
                    imageHeight = Integer.parseInt(limits[1]);
                    graphUnitSize = Integer.parseInt(fieldValues.get("ImageUnitSize"));
                } catch (Exception e) {
                }

                def.setTimeSpan(startTime, stopTime);
                def.setVerticalLabel(graph.verticalLabel);
                def.setUnit(" ");
                def.setTitle(title);

                def.setBase(graphUnitSize);
                for (RrdDataSourceConfig source : graph.dataSources) {
                    // Every data source is read with the first consolidation function of the graph
                    // definition and drawn as an area or a line of width 2 by its graphType; other
                    // types are defined but not drawn.
                    def.datasource(source.name, dbPath, source.name, graph.consolidations.get(0).function);
                    if (source.graphType.compareToIgnoreCase("Area") == 0) {
                        def.area(source.name, source.color, source.displayName);
                    }
                    if (source.graphType.compareToIgnoreCase("Line") == 0) {
                        def.line(source.name, source.color, source.displayName, 2.0F);
                    }
                }
                // The GIF goes to rootDir/temp/<DbName>.gif, kept inside temp by insideFolder, and
                // is read back from that file after rendering; a render failure comes back as the
                // exception's text.
                String fileName = insideFolder(rootDir + "/temp/", dbFileName + ".gif");
                def.setFilename(fileName);
                def.setHeight(imageHeight);
                def.setWidth(imageWidth);

                BufferedImage img
                        = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);

                try {
                    RrdGraph rrdGraph = new RrdGraph(def);
                    rrdGraph.render(img.getGraphics());
                    result = Base64Codec.encode(FileUtil.readBytes(fileName));

                } catch (Exception e) {
                    result = e.toString();
                }
            }

        }

        // Same parameters and defaults as RRDGraph, but returns XML with a Title, one Parameter
        // per data source (name, display name, chart type, color and the values fetched for the
        // time span), and the vertical and horizontal labels.
        if (command.compareToIgnoreCase("RRDGraphData") == 0) {
            commandFound = true;
            if (checkCredentials) {
                credentialsChecker.checkAccess("RRD", credentials);
            }


            Document d = new Document(parameters);

            String strRRDDbPath = config.getValue("RRDDbDirPath");

            RrdGraphs graphDefinitions = new RrdGraphs(config, log);

            HashMap<String, String> fieldValues = new HashMap<String, String>();

            for (XmlElement element : d.getElements("Field")) {
                String name = element.getText(d, "Name", (String) null);
                String value = element.getText(d, "Value", (String) null);
                if (value != null
                        && value.length() > 0) {
                    value = Base64Codec.decode(value);
                }

                fieldValues.put(name, value);

            }
            String graphName = fieldValues.get("GraphType");
            String dbFileName = fieldValues.get("DbName");
            if (graphName == null
                    || dbFileName == null
                    || graphName.compareToIgnoreCase("null") == 0
                    || dbFileName.compareToIgnoreCase("null") == 0) {
                graphName = config.getValue("RRDDefaultDefinitionName");
                dbFileName = config.getValue("RRDDefaultDbName");
            }
            RrdGraphConfig graph = graphDefinitions.graphsByName.get(graphName);
            if (graph == null) {
                throw new AuthException("CommonServerSideUtilities::Process", 11004, "CommonServerSideUtilities:No Graph was found with the given name:" + graphName);
            }
            if (dbFileName == null) {
                throw new AuthException("CommonServerSideUtilities::Process", 11004, "CommonServerSideUtilities:No Value was selected for RRD Database Name.");
            }
            String dbPath = insideFolder(strRRDDbPath + "/" + graphName + "/", dbFileName);
            if (!new File(dbPath).exists()) {
                result = "RRD File:" + dbPath + " Does not exist.";
            } else {

                long startTime = Long.parseLong(fieldValues.get("StartTime"));
                long stopTime = Long.parseLong(fieldValues.get("StopTime"));
                String xmlResult = "<GraphData>\n";
                xmlResult += "   <Title>" + dbFileName + "</Title>\n";
                // try-with-resources closes the RRD file after all sources are read; an
                // IOException becomes an AuthException naming the file.
                try (RrdDb db = new RrdDb(dbPath)) {
                for (RrdDataSourceConfig source : graph.dataSources) {
                    xmlResult += "\t<Parameter>\n";
                    xmlResult += "\t\t<Name>" + source.name + "</Name>\n";
                    xmlResult += "\t\t<DisplayName>" + source.displayName + "</DisplayName>\n";
                    xmlResult += "\t\t<GraphType>" + source.chartType + "</GraphType>\n";
                    xmlResult += "\t\t<GraphColor>" + source.colorName + "</GraphColor>\n";
                    xmlResult += source.fetchValues(db, startTime, stopTime);
                    xmlResult += "\t</Parameter>\n";
                }
                } catch (java.io.IOException e) {
                    throw new AuthException("CommonServerSideUtilities::Process", 11004, "RRD File:" + dbPath + " " + e);
                }
                xmlResult += "   <VerticalLabel>" + graph.verticalLabel + "</VerticalLabel>\n";
                xmlResult += "   <HorizontalLabel>" + graph.horizontalLabel + "</HorizontalLabel>\n";
                xmlResult += "</GraphData>\n";
                result = xmlResult;
            }

        }


        // Deletes one user per Record by USER_NAME; the text "null" (in any case) deletes the rows
        // whose strUser IS NULL instead.
        if (command.compareToIgnoreCase("Delete From Users Table") == 0) {
            commandFound = true;
            Document xml = new Document(parameters);
            ArrayList<XmlElement> recordList = xml.getElements("Record");
            for (XmlElement e : recordList) {
                Document d = e.toDocument(xml);
                HashMap<String, String> command_params = ParameterMaps.readParameterMap(d);
                String sqlCommand = "DELETE FROM tblUsers WHERE "
                        + "strUser = '" + sqlText(command_params.get("USER_NAME")) + "' ";
                if (command_params.get("USER_NAME").compareToIgnoreCase("null") == 0) {
                    sqlCommand = "DELETE FROM tblUsers WHERE "
                            + "strUser IS NULL ";
                }
                DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.NonQuery);
            }

            result = command + " was executed.";
        }


        // Parameters are a flat parameter map with USER_NAME, PASSWORD and ROLE. Adding an
        // existing user or updating a missing one throws AuthException; without USER_NAME no
        // lookup runs, and an add then stores the text "null" as the user through sqlText.
        if (command.compareToIgnoreCase("Add To Users Table") == 0
                || command.compareToIgnoreCase("Update Users Table") == 0) {
            commandFound = true;
            Document xml = new Document(parameters);
            HashMap<String, String> command_params = ParameterMaps.readParameterMap(xml);
            Boolean recordExists = false;
            if(command_params.get("USER_NAME") != null) {
                String strQuery = "SELECT strUser FROM tblUsers WHERE strUser = '" + sqlText(command_params.get("USER_NAME")) + "'";
                ResultSetParser rs = DatabaseUtil.execute(dbConnection, strQuery, DatabaseOperation.Query);
                if(rs.getRowCount() > 0) {
                    recordExists = true;
                }
            }
            if(command.compareToIgnoreCase("Add To Users Table") == 0 && recordExists) {
                throw new AuthException(
                        "CommonServerSideUtilities::Process",
                        11004,
                        "CommonServerSideUtilities:AddToUsersTable: Record with User:"
                        + command_params.get("USER_NAME") + " already exists.");
            } else if (command.compareToIgnoreCase("Update Users Table") == 0 && !recordExists) {
                throw new AuthException(
                        "CommonServerSideUtilities::Process",
                        11004,
                        "CommonServerSideUtilities:UpdateUsersTable: Record with User:"
                        + command_params.get("USER_NAME") + " was not found");
            }

            if(command.compareToIgnoreCase("Add To Users Table") == 0) {
                String sqlCommand = "INSERT INTO tblUsers ("
                        + "\tstrUser,"
                        + "\tstrPassword,"
                        + "\tstrRole) VALUES ( "
                        + "\t'" + sqlText(command_params.get("USER_NAME")) + "',"
                        + "\t'" + sqlText(command_params.get("PASSWORD")) + "',"
                        + "\t'" + sqlText(command_params.get("ROLE")) + "'"
                        + ")";
                DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.NonQuery);
            }

            if(command.compareToIgnoreCase("Update Users Table") == 0) {
                // The update rewrites strUser with the same value it matches on, so a user cannot
                // be renamed this way; the password is stored as sent.
                String sqlCommand = "UPDATE tblUsers SET "
                        + "\tstrUser = '" + sqlText(command_params.get("USER_NAME")) + "',"
                        + "\tstrPassword = '" + sqlText(command_params.get("PASSWORD")) + "',"
                        + "\tstrRole = '" + sqlText(command_params.get("ROLE")) + "'"
                        + " WHERE  "
                        + "\tstrUser = '" + sqlText(command_params.get("USER_NAME")) + "'";
                DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.NonQuery);
            }

            result = command + " was executed.";
        }


        // Adds or updates one job in tblJobs by its strJobName. An existing name supplies its
        // nJobId and a new name gets DatabaseUtil.nextId; adding an existing name or updating a
        // missing one throws AuthException.
        if (command.compareToIgnoreCase("Add To Jobs Table") == 0
                || command.compareToIgnoreCase("Update Jobs Table") == 0) {
            commandFound = true;
            Document xml = new Document(parameters);
            Integer nJobId = null;
            // The keys are read in any case (readParameterMap upper-cases them).
            TreeMap<String, String> command_params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            command_params.putAll(ParameterMaps.readParameterMap(xml));
            Boolean recordExists = false;
            if(command_params.get("strJobName") != null) {
                String strQuery = "SELECT nJobId FROM tblJobs WHERE strName = '" + sqlText(command_params.get("strJobName")) + "'";
                ResultSetParser rs = DatabaseUtil.execute(dbConnection, strQuery, DatabaseOperation.Query);
                if(rs.next()) {
                    nJobId = rs.getInteger("nJobId");
                    recordExists = true;
                } else {
                    nJobId = DatabaseUtil.nextId(dbConnection);
                }
            }
            if(command.compareToIgnoreCase("Add To Jobs Table") == 0 && recordExists) {
                throw new AuthException(
                        "CommonServerSideUtilities::Process",
                        11004,
                        "CommonServerSideUtilities:AddToJobsTable: Record with Name:"
                        + command_params.get("strJobName") + " already exists.");
            } else if (command.compareToIgnoreCase("Update Jobs Table") == 0 && !recordExists) {
                throw new AuthException(
                        "CommonServerSideUtilities::Process",
                        11004,
                        "CommonServerSideUtilities:UpdateJobsTable: Record with Name:"
                        + command_params.get("strJobName") + " was not found");
            }

            // Defaults when a value is missing or empty: scheduler "1", schedule time now,
            // category "Default".
            String strSchedulerId = "1";
            if(command_params.get("strSchedulerId") != null && command_params.get("strSchedulerId").compareTo("") != 0) {
                strSchedulerId = command_params.get("strSchedulerId");
            }

            Integer nScheduleTime = (int)(System.currentTimeMillis()/1000);
            // strScheduleTime is an offset added to the current Unix seconds; if
            // TimeUtil.toSeconds gives 300, the job is due five minutes after the request.
            if(command_params.get("strScheduleTime") != null && command_params.get("strScheduleTime").compareTo("") != 0) {
                nScheduleTime += TimeUtil.toSeconds(command_params.get("strScheduleTime"));
            }

            String strJobCategory = "Default";
            if(command_params.get("strJobCategory") != null && command_params.get("strJobCategory").compareTo("") != 0) {
                strJobCategory = command_params.get("strJobCategory");
            }

            String sqlCommand = "";
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("nJobId", nJobId.toString());
            // The scheduler id goes through sqlLiteral, so "null" in any case is written as NULL
            // rather than as text.
            fields.put("nSchedulerId", sqlLiteral(strSchedulerId));
            fields.put("strCommand", "'" + sqlText(command_params.get("strCommandLine")) + "'");
            fields.put("strName", "'" + sqlText(command_params.get("strJobName")) + "'");
            fields.put("strDescription", "'" + sqlText(command_params.get("strDescription")) + "'");
            fields.put("nScheduleTime", nScheduleTime.toString());
            fields.put("strRunStartLimit", "'" + sqlText(command_params.get("strRunStartLimit")) + "'");
            fields.put("strRunStopLimit", "'" + sqlText(command_params.get("strRunStopLimit")) + "'");
            fields.put("strRestartFrequencyMin", "'" + sqlText(command_params.get("strRestartFrequencyMin")) + "'");
            fields.put("strJobCategory", "'" + sqlText(strJobCategory) + "'");

            if(command.compareToIgnoreCase("Add To Jobs Table") == 0) {
                sqlCommand = DatabaseUtil.buildInsert(dbConnection, "tblJobs", fields);
            }

            if(command.compareToIgnoreCase("Update Jobs Table") == 0) {
                // The update is keyed on the job id found by name, so the name column is rewritten
                // with the same value.
                sqlCommand = DatabaseUtil.buildUpdate(dbConnection, "tblJobs", fields, "\tnJobId = " + nJobId);
            }
            DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.NonQuery);

            result = command + " was executed.";
        }

        // Adds or updates one field description in tblRepositoryTables, keyed by ORIGIN_NAME,
        // TABLE_NAME and FIELD_NAME, then hands it to TableField.refresh. Adding an existing key
        // or updating a missing one throws AuthException.
        if (command.compareToIgnoreCase("Add To Repository Tables") == 0
                || command.compareToIgnoreCase("Update Repository Tables") == 0) {
            commandFound = true;
            String strOldFieldType = "";
            Document xml = new Document(parameters);
            HashMap<String, String> command_params = ParameterMaps.readParameterMap(xml);
            Boolean recordExists = false;
            if(command_params.get("ORIGIN_NAME") != null && command_params.get("TABLE_NAME") != null && command_params.get("FIELD_NAME") != null) {
                String strQuery = "SELECT \tstrFieldType FROM tblRepositoryTables WHERE \tstrOriginInfoName = '"
                        + sqlText(command_params.get("ORIGIN_NAME")) + "' AND "
                        + "\tstrTableName = '" + sqlText(command_params.get("TABLE_NAME")) + "' AND "
                        + "\tstrFieldName = '" + sqlText(command_params.get("FIELD_NAME")) + "'";
                ResultSetParser rs = DatabaseUtil.execute(dbConnection, strQuery, DatabaseOperation.Query);
                if(rs.next()) {
                    recordExists = true;
                    // The stored type is kept so that an update can tell whether FIELD_TYPE
                    // changed.
                    strOldFieldType = rs.getString("strFieldType");
                }
            }

            if(command.compareToIgnoreCase("Add To Repository Tables") == 0 && recordExists) {
                throw new AuthException(
                        "CommonServerSideUtilities::Process",
                        11004,
                        "CommonServerSideUtilities:AddToRepositoryTables: Record with Table:"
                        + command_params.get("TABLE_NAME") + "and Field:"
                        + command_params.get("FIELD_NAME") + " already exists.");
            } else if (command.compareToIgnoreCase("Update Repository Tables") == 0 && !recordExists) {
                throw new AuthException(
                        "CommonServerSideUtilities::Process",
                        11004,
                        "CommonServerSideUtilities:UpdateRepositoryTables: Record with Table:"
                        + command_params.get("TABLE_NAME") + "and Field:"
                        + command_params.get("FIELD_NAME") + " was not found");
            }

            TableField field = new TableField(dbConnection,
                    command_params.get("ORIGIN_NAME"),
                    command_params.get("TABLE_NAME"),
                    command_params.get("TABLE_DESCRIPTION"),
                    command_params.get("FIELD_NAME"),
                    command_params.get("FIELD_DESCRIPTION"),
                    command_params.get("FIELD_TYPE"),
                    0,
                    0,
                    0);

            if(command.compareToIgnoreCase("Add To Repository Tables") == 0) {
                // insertFlag marks the field as new; on update, updateFlag is set only when the
                // type differs from the stored one, compared ignoring case.
                field.insertFlag = 1;
                field.save();
            }
            if(command.compareToIgnoreCase("Update Repository Tables") == 0) {
                if(strOldFieldType.compareToIgnoreCase(command_params.get("FIELD_TYPE")) != 0) {
                    field.updateFlag = 1;
                }
                field.save();
            }
            //Refresh Table Definition:
            HashMap<String, TableField> fields = new HashMap<String, TableField>();
            fields.put(command_params.get("TABLE_NAME"), field);
            // refresh is given just this one field, keyed by its table name.
            TableField.refresh(fields, dbConnection, driverClass, log);

            result = command + " was executed.";
        }


        // Deletes each Record's field description; when no row for any origin still names that
        // table and field, the column itself is dropped from the table.
        if (command.compareToIgnoreCase("Delete From Repository Tables") == 0) {
            commandFound = true;
            Document xml = new Document(parameters);
            ArrayList<XmlElement> recordList = xml.getElements("Record");
            for (XmlElement e : recordList) {
                Document d = e.toDocument(xml);
                HashMap<String, String> command_params = ParameterMaps.readParameterMap(d);
                String sqlCommand = "DELETE FROM tblRepositoryTables WHERE "
                        + "strOriginInfoName = '" + sqlText(command_params.get("ORIGIN_NAME")) + "' AND "
                        + "strTableName = '" + sqlText(command_params.get("TABLE_NAME")) + "' AND "
                        + "strFieldName = '" + sqlText(command_params.get("FIELD_NAME")) + "' ";
                DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.NonQuery);

                String strQuery = "SELECT strFieldName FROM tblRepositoryTables WHERE strTableName = '"
                        + sqlText(command_params.get("TABLE_NAME")) + "' AND "
                        + "strFieldName = '" + sqlText(command_params.get("FIELD_NAME")) + "' ";
                ResultSetParser rs = DatabaseUtil.execute(dbConnection, strQuery, DatabaseOperation.Query);
                if(!rs.next()) {
                    String sql = DatabaseUtil.dropColumnSql(driverClass, command_params.get("TABLE_NAME"), command_params.get("FIELD_NAME"));
                    DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.NonQuery);
                }
            }

            result = command + " was executed.";
        }


        if (command.compareToIgnoreCase("Delete From Permissions Table") == 0) {
            commandFound = true;
            Document xml = new Document(parameters);
            ArrayList<XmlElement> recordList = xml.getElements("Record");
            for (XmlElement e : recordList) {
                Document d = e.toDocument(xml);
                HashMap<String, String> command_params = ParameterMaps.readParameterMap(d);
                // Deletes each Record's pairing of COMMAND and ROLE from tblPermissions.
                String sqlCommand = "DELETE FROM tblPermissions WHERE "
                        + "strCommand = '" + sqlText(command_params.get("COMMAND")) + "' AND "
                        + "strRole = '" + sqlText(command_params.get("ROLE")) + "' ";

                DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.NonQuery);
            }

            result = command + " was executed.";
        }


        if (command.compareToIgnoreCase("SetEventsOwner") == 0) {
            commandFound = true;
            Document xml = new Document(parameters);
            String eventsUuid = xml.getValue("EventsUUID", "");
            String eventsOwner = xml.getValue("Owner", "");
            // EventsUUID is a comma list and each event's owner is set. An empty value still
            // yields one empty uuid, since splitting "" gives one empty string.
            String[] eventsArray = eventsUuid.split(",");
            for(String eventUuid : eventsArray) {
                EventUtil.setOwner(dbConnection, eventsOwner, eventUuid);
            }

            result = "Update Owner was done.";
        }

        if (command.compareToIgnoreCase("UpdateEventSeverity") == 0) {
            commandFound = true;
            Document xml = new Document(parameters);
            String eventsUuid = xml.getValue("EventsUUID", "");
            String eventsSeverity = xml.getValue("Severity", "");
            // Same comma-list handling, setting each event's severity.
            String[] eventsArray = eventsUuid.split(",");
            for(String eventUuid : eventsArray) {
                EventUtil.setSeverity(dbConnection, eventsSeverity, eventUuid);
            }

            result = "Update Severity was done.";
        }

        if (command.compareToIgnoreCase("DeleteEvents") == 0) {
            commandFound = true;
            Document xml = new Document(parameters);
            String eventsUuid = xml.getValue("EventsUUID", "");
            // Same comma-list handling, deleting each event.
            String[] eventsArray = eventsUuid.split(",");
            for(String eventUuid : eventsArray) {
                EventUtil.deleteEvent(dbConnection, eventUuid);
            }

            result = "Delete Events was done.";
        }

        // Adds or updates one row of tblEventActions. An nId made only of digits, optionally
        // signed, that exists in the table is reused; anything else, including a non-numeric nId,
        // gets DatabaseUtil.nextId. The digit check also means only integers are placed into the
        // SELECT.
        if (command.compareToIgnoreCase("Add To Event Actions Table") == 0
                || command.compareToIgnoreCase("Update Event Actions Table") == 0) {
            commandFound = true;
            Document xml = new Document(parameters);
            Integer nId = null;
            // The keys are read in any case (readParameterMap upper-cases them).
            TreeMap<String, String> command_params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            command_params.putAll(ParameterMaps.readParameterMap(xml));
            Boolean recordExists = false;
            if(command_params.get("nId") != null && command_params.get("nId").matches("-?\\d+")) {
                String strQuery = "SELECT nId FROM tblEventActions WHERE nId = " + command_params.get("nId");
                ResultSetParser rs = DatabaseUtil.execute(dbConnection, strQuery, DatabaseOperation.Query);
                if(rs.next()) {
                    nId = rs.getInteger("nId");
                    recordExists = true;
                }
            }
            if(nId == null) {
                nId = DatabaseUtil.nextId(dbConnection);
            }
            String sqlCommand = "";
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("nId", nId.toString());
            fields.put("nExecutionOrder", sqlLiteral(command_params.get("nExecutionOrder")));
            fields.put("strDescription", "'" + sqlText(command_params.get("strDescription")) + "'");
            fields.put("strType", "'" + sqlText(command_params.get("strType")) + "'");
            fields.put("strSubType", "'" + sqlText(command_params.get("strSubType")) + "'");
            fields.put("strOrigin", "'" + sqlText(command_params.get("strOrigin")) + "'");
            fields.put("strSubOrigin", "'" + sqlText(command_params.get("strSubOrigin")) + "'");
            fields.put("strObjectType", "'" + sqlText(command_params.get("strObjectType")) + "'");
            fields.put("strObjectId", "'" + sqlText(command_params.get("strObjectId")) + "'");
            fields.put("strObjectName", "'" + sqlText(command_params.get("strObjectName")) + "'");
            fields.put("strObjectSubName", "'" + sqlText(command_params.get("strObjectSubName")) + "'");
            fields.put("strSeverity", "'" + sqlText(command_params.get("strSeverity")) + "'");
            fields.put("strOwner", "'" + sqlText(command_params.get("strOwner")) + "'");
            fields.put("strDataSeperator", "'" + sqlText(command_params.get("strDataSeperator")) + "'");
            fields.put("strDataCondition", "'" + sqlText(command_params.get("strDataCondition")) + "'");
            fields.put("strActionType", "'" + sqlText(command_params.get("strActionType")) + "'");
            fields.put("strActionData", "'" + sqlText(command_params.get("strActionData")) + "'");

            // The two flags go through sqlLiteral, so they are written as quoted text, or NULL
            // when missing.
            fields.put("fContinueSearchForMatches", sqlLiteral(command_params.get("fContinueSearchForMatches")));
            fields.put("fRegexMatch", sqlLiteral(command_params.get("fRegexMatch")));

            if(command.compareToIgnoreCase("Add To Event Actions Table") == 0) {
                sqlCommand = DatabaseUtil.buildInsert(dbConnection, "tblEventActions", fields);
            }

            if(command.compareToIgnoreCase("Update Event Actions Table") == 0) {
                // The update rewrites every listed column of the row with that nId.
                sqlCommand = DatabaseUtil.buildUpdate(dbConnection, "tblEventActions", fields, "\tnId = " + nId);
            }
            DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.NonQuery);

            result = command + " was executed.";
        }

        if (command.compareToIgnoreCase("DeleteEventActions") == 0) {
            commandFound = true;
            Document xml = new Document(parameters);
            String eventActionsIds = xml.getValue("EventActionsId", "");
            // EventActionsId is a comma list of ids, each passed to EventActionUtil.delete.
            String[] eventActionsArray = eventActionsIds.split(",");
            for(String id : eventActionsArray) {
                EventActionUtil.delete(dbConnection, id);
            }

            result = "Delete Event Actions was done.";
        }

        // Adds one COMMAND/ROLE pairing to tblPermissions; a pairing already present throws
        // AuthException.
        if (command.compareToIgnoreCase("Add To Permissions Table") == 0) {
            commandFound = true;
            Document xml = new Document(parameters);
            HashMap<String, String> command_params = ParameterMaps.readParameterMap(xml);
            Boolean recordExists = false;
            if(command_params.get("ROLE") != null && command_params.get("COMMAND") != null) {
                String strQuery = "SELECT strRole FROM tblPermissions WHERE "
                        + "strCommand = '" + sqlText(command_params.get("COMMAND")) + "' AND "
                        + "strRole = '" + sqlText(command_params.get("ROLE")) + "' ";
                ResultSetParser rs = DatabaseUtil.execute(dbConnection, strQuery, DatabaseOperation.Query);
                if(rs.getRowCount() > 0) {
                    recordExists = true;
                }
            }
            if(command.compareToIgnoreCase("Add To Permissions Table") == 0 && recordExists) {
                throw new AuthException(
                        "CommonServerSideUtilities::Process",
                        11004,
                        "CommonServerSideUtilities:Add To Permissions Table: Record with Role:"
                        + command_params.get("ROLE") + " and Command:"
                        + command_params.get("COMMAND") + " already exists.");
            }

            if(command.compareToIgnoreCase("Add To Permissions Table") == 0) {
                String sqlCommand = "INSERT INTO tblPermissions ("
                        + "\tstrCommand,"
                        + "\tstrRole) VALUES ( "
                        + "\t'" + sqlText(command_params.get("COMMAND")) + "',"
                        + "\t'" + sqlText(command_params.get("ROLE")) + "'"
                        + ")";
                DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.NonQuery);
            }

            result = command + " was executed.";
        }
        if (command.compareToIgnoreCase("GetRRDDbTypes") == 0) {
            commandFound = true;
            if (checkCredentials) {
                credentialsChecker.checkAccess("RRD", credentials);
            }
            // Lists the database types found under RRDDbDirPath as an XML array, Base64-encoded.
            result = Base64Codec.encode(XmlArrays.toXml(RRDUtilities.listDbTypes(
                    config.getValue("RRDDbDirPath")).toArray()));

        }

        if (command.compareToIgnoreCase("GetRRDDbList") == 0) {
            commandFound = true;
            result = "";
            if (checkCredentials) {
                credentialsChecker.checkAccess("RRD", credentials);
            }
            String strRRDDbPath = config.getValue("RRDDbDirPath");
            Document d = new Document(parameters);
            HashMap<String, String> fieldValues = new HashMap<String, String>();

            for (XmlElement element : d.getElements("Field")) {
                String name = element.getText(d, "Name", (String) null);
                String value = element.getText(d, "Value", (String) null);
                if (value != null
                        && value.length() > 0) {
                    value = Base64Codec.decode(value);
                }

                fieldValues.put(name, value);

            }
            // Without GraphType the reply is the Base64 of an empty string; otherwise the file
            // names in RRDDbDirPath/<GraphType>, kept inside that folder by insideFolder, form an
            // XML array that is Base64-encoded.
            String graphName = fieldValues.get("GraphType");
            if (graphName != null) {
                ArrayList<File> files = FileUtil.listFiles(insideFolder(strRRDDbPath + "/", graphName), false);
                String strXmlList = "<Array>";
                for (File f : files) {
                    strXmlList += "<Entry>" + f.getName() + "</Entry>";
                }
                strXmlList += "</Array>";
                result = strXmlList;
            }
            result = Base64Codec.encode(result);

        }


        // getQuery and getQueryById check access for the requested query type and return rows as
        // Base64 XML; getQueryForKeys runs the key SELECT of buildUpdateCondition.
        if (command.compareToIgnoreCase("getQuery") == 0) {
            commandFound = true;

            result = getQueryXml(dbConnection, parameters, "XML");
        }

        if (command.compareToIgnoreCase("getQueryById") == 0) {
            commandFound = true;
            result = getQueryById(dbConnection, parameters, "XML");
        }
        if (command.compareToIgnoreCase("getQueryForKeys") == 0) {
            commandFound = true;
            result = getQueryForKeys(dbConnection, parameters, "XML");
        }
        // Sends GUI files listed in the GUIDownloadFiles config element: each File child that is a
        // file, and every file under each Directory child. Each file under rootDir is returned in
        // Base64 with its path relative to rootDir; others are logged and left out.
        if (command.compareToIgnoreCase("DownloadGUIFiles") == 0) {
            commandFound = true;
            StringBuilder ret = new StringBuilder();
            ArrayList<File> listOfFiles = new ArrayList<File>();

            XmlElement root = config.getElement("GUIDownloadFiles");

            if (root != null) {
                for (XmlElement e : root.getChildren("File")) {
                    String filePath = e.getText();
                    if (filePath != null && !StringUtils.isBlank(filePath)) {
                        File f = new File(filePath);
                        if (f.exists()) {
                            if (f.isFile()) {
                                listOfFiles.add(f);
                            }
                        }
                    }
                }
                for (XmlElement e : root.getChildren("Directory")) {
                    String filePath = e.getText();
                    if (filePath != null && !StringUtils.isBlank(filePath)) {
                        File dir = new File(filePath);
                        if (dir.exists()) {
                            if (dir.isDirectory()) {
                                for (File f : FileUtil.listFiles(dir.getAbsolutePath(), true)) {
                                    listOfFiles.add(f);
                                }
                            }
                        }
                    }
                }
            }
            ret.append("<root>\n");
            for (File f : listOfFiles) {
                String fileFullPath = f.getAbsolutePath();
                if (fileFullPath.indexOf(PathUtil.normalize(this.rootDir)) == 0) {
                    // Paths are compared as text, and cutting one character less than the
                    // normalized rootDir keeps its closing separator: when that is "/r/", the file
                    // "/r/gui/a.jar" is sent as "/gui/a.jar".
                    String fileRelativeTo = fileFullPath.substring(PathUtil.normalize(this.rootDir).length() - 1);
                    String data = Base64Codec.encode(FileUtil.readBytes(fileFullPath));
                    ret.append("\t<FileToUpdate>\n");
                    ret.append("\t\t<RelativePath>" + fileRelativeTo + "</RelativePath>\n");
                    ret.append("\t\t<Data>" + data + "</Data>\n");
                    ret.append("\t</FileToUpdate>\n");
                } else {
                    log.severe("GUIDownloadFiles file:" + fileFullPath + " is not located relativly to the product's 'root dir'");
                }
            }
            ret.append("</root>\n");
            result = ret.toString();

        }

        // Fills report combo lists: the FROM part of the report's query, without ORDER BY, is
        // reused to list the DISTINCT values of each ReportCombo field, each value Base64-encoded
        // and empty values sent empty.
        if (command.compareToIgnoreCase("ExtractReportComboValues") == 0) {
            commandFound = true;

            Document d = new Document(parameters);


            Integer linesLimit = d.getInteger("LinesLimit", 1000);
            String realQuery = buildQueryFromFields(d.getValue("QueryType", (String) null), d, schedulerId);
            String fromStatement = null;

            if (realQuery != null) {
                // The query is flattened to one line so " FROM " and " ORDER BY " are found even
                // across line breaks and tabs.
                String replaceAllStr = realQuery.replace('\n', ' ');
                replaceAllStr = replaceAllStr.replace('\t', ' ');
                if (replaceAllStr.toUpperCase().indexOf(" FROM ") > 0) {
                    fromStatement = replaceAllStr.substring(replaceAllStr.toUpperCase().indexOf(" FROM "));
                }
                if (fromStatement.toUpperCase().indexOf(" ORDER BY ") > 0) {
                    fromStatement = fromStatement.substring(0, fromStatement.toUpperCase().indexOf(" ORDER BY "));
                }
            }

            StringBuilder strResponse = new StringBuilder();

            if (fromStatement != null) {
                ArrayList<XmlElement> fieldList = d.getElements("Field");

                for (XmlElement e : fieldList) {

                    String strFieldType = e.getText(d, "Type", (String) null);
                    if (strFieldType != null && strFieldType.compareToIgnoreCase("ReportCombo") == 0) {


                        String strName = e.getText(d, "Name", (String) null);
                        String strValue = e.getText(d, "Value", (String) null);
                        if (strValue != null
                                && strValue.compareTo("") != 0
                                && strValue.compareTo("null") != 0
                                && strFieldType != null
                                && strFieldType.compareToIgnoreCase("ReportCombo") == 0) {

                            // When this combo has a value, the conditions "AND <name> Like
                            // '<value>'" of every combo with a value, this one included, are cut
                            // out of the FROM text, so the list shows all values rather than only
                            // those matching the current choices. Only text in exactly that form
                            // is removed.
                            for (XmlElement c : fieldList) {
                                String strCFieldType = c.getText(d, "Type", (String) null);
                                String strCName = c.getText(d, "Name", (String) null);
                                String strCValue = c.getText(d, "Value", (String) null);
                                if (strCValue != null
                                        && strCValue.compareTo("") != 0
                                        && strCValue.compareTo("null") != 0
                                        && strCFieldType != null
                                        && strCFieldType.compareToIgnoreCase("ReportCombo") == 0) {
                                    //Remove the condition AND strCName like 'CurrentValue'
                                    fromStatement = StringUtils.replace(fromStatement, "AND "+strCName+" Like '"+ sqlText(Base64Codec.decode(strCValue))+"'", "");
                                }
                            }

                        }
                        strResponse.append("<Field>\n");
                        strResponse.append("\t<Name>" + strName + "</Name>\n");

                        // The field name passes sqlName, so only a plain or dotted name reaches
                        // the SELECT.
                        String sqlCommand = "SELECT DISTINCT "
                                + sqlName(strName)
                                + " "
                                + fromStatement;

                        ResultSetParser rs = DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.Query);
                        while (rs.next()) {
                            String strData = rs.getString(1);

                            if(strData != null && strData.length() > 0) {
                                strData = Base64Codec.encode(strData.getBytes());
                            } else {
                                strData = "";
                            }
                            strResponse.append("\t<Value>"+strData+"</Value>\n");
                        }

                        strResponse.append("</Field>\n");

                    }
                }
            }
            result = strResponse.toString();

        }


        // Reached only when no block above matched the command.
        if (!commandFound) {
            this.log.info("Command:" + command + " not found.");
            throw new AuthException("CommonServerSideUtilities::Process", 11003, "CommonServerSideUtilities:Command:" + command + " not found.");
        }

        return result;
    }

    /**
     * Runs a report query and returns at most LinesLimit rows (default 1000) as Base64 XML when
     * returnType is "XML", or as text otherwise, after checking access for the query type.
     * "SQLQuery Analyzer" types take the Base64 SQL from the first Field; other types build it
     * from the named query and the Field filters.
     */
    public String getQueryXml(Connection dbConnection, String parameters, String returnType) {
        String result = "";
        Document d = new Document(parameters);
        String queryType = d.getValue("QueryType", (String) null);
        if (this.checkCredentials) {
            this.credentialsChecker.checkAccess(queryType, this.credentials);
        }
        Integer linesLimit = d.getInteger("LinesLimit", 1000);
        String realQuery = null;
        if ((queryType != null
                && queryType.toUpperCase().indexOf("SQLQUERY ANALYZER:") == 0)
                || queryType.compareToIgnoreCase("SQLQuery Analyzer") == 0) {
            ArrayList<XmlElement> fieldList = d.getElements("Field");
            // The analyzer form requires at least one Field element, whose Value holds the SQL.
            XmlElement e = fieldList.get(0);
            String value = e.getText(d, "Value", (String) null);
            // A blank or "null" analyzer text gives an empty result instead of an error.
            if (value != null
                    && value.length() != 0
                    && value.compareToIgnoreCase("null") != 0
                    && !StringUtils.isBlank(value)) {
                realQuery = Base64Codec.decode(value);
            } else {
                realQuery = null;
            }
        } else {
            // For named queries the limit is also written into the SQL as SELECT TOP.
            realQuery = buildQueryFromFields(queryType, d, linesLimit);
        }
        if (realQuery != null) {
            ResultSetParser rs = DatabaseUtil.execute(dbConnection, realQuery, DatabaseOperation.Query);

            if (rs != null) {

                if (returnType.compareToIgnoreCase("XML") == 0) {
                    result = Base64Codec.encode(rs.toXml(linesLimit));
                } else {
                    result = rs.toText(linesLimit);
                }

            }
        } else if (queryType.indexOf("SQLQuery Analyzer") != -1) {
            result = "";
        } else {
            throw new AuthException(
                    "CommonServerSideUtilities::Process",
                    11004,
                    "CommonServerSideUtilities:getQuery:No SQL Query was found for:"
                    + queryType);
        }
        return result;
    }

    /**
     * Builds a SELECT from the named query and the request's Field elements: each named field with
     * a value adds "name operator value" before any GROUP BY or ORDER BY, joined with WHERE or
     * AND, and a positive linesLimit turns the leading SELECT into SELECT TOP n. Returns null for
     * an unknown query type.
     */
    public String buildQueryFromFields(String queryType, Document d, Integer linesLimit) {
        String realQuery = sqlQueries.get(queryType);
        if (realQuery != null) {
            ArrayList<XmlElement> fieldList = d.getElements("Field");


            for (XmlElement e : fieldList) {


                String strCommand = null;
                String strName = e.getText(d, "Name", (String) null);
                String strValue = e.getText(d, "Value", (String) null);
                // A field without Condition compares with "=", and a Like field sent without a
                // value becomes "%", which then adds no condition.
                String condition = e.getText(d, "Condition", "=");
                if (strValue != null
                        && strValue.length() > 0) {
                    strValue = Base64Codec.decode(strValue);
                } else {
                    if (condition.compareToIgnoreCase("Like") == 0) {
                        strValue = "%";
                    }
                }
                String strFieldType = e.getText(d, "Type", "String");
                if (strName != null
                        && strName.length() > 0
                        && strName.compareToIgnoreCase("null") != 0) {

                    // The operator is normalized by toSqlOperator and must then be one of =, <>,
                    // !=, <, <=, >, >=, like or not like, in any case; anything else throws
                    // AuthException.
                    condition = DatabaseUtil.toSqlOperator(condition);
                    if (!condition.matches("(?i)=|<>|!=|<|<=|>|>=|(not )?like")) {
                        throw new AuthException("CommonServerSideUtilities::Process", 11004, "CommonServerSideUtilities:Invalid condition:" + condition);
                    }


                    // A field adds nothing when it is Like "%", has no value, or is Integer with
                    // "%".
                    if (condition.compareToIgnoreCase("Like") == 0
                            && strValue.compareToIgnoreCase("%") == 0) {
                        strCommand = "";
                    } else if (strValue == null) {
                        strCommand = "";
                    } else if (strFieldType.compareToIgnoreCase("Integer") == 0
                            && strValue.compareToIgnoreCase("%") == 0) {
                        strCommand = "";
                    } else {

                        strCommand = sqlName(strName) + " " + condition + " ";
                        // String and ReportCombo values are quoted with sqlText; other types go
                        // through sqlLiteral, so they are quoted as well and the text "null"
                        // becomes NULL.
                        if (strFieldType.compareToIgnoreCase("String") == 0
                                || strFieldType.compareToIgnoreCase("ReportCombo") == 0) {
                            strCommand += "'" + sqlText(strValue) + "'";
                        } else {
                            strCommand += sqlLiteral(strValue);
                        }
                    }


                    // The condition goes before any GROUP BY / ORDER BY clause
                    Integer insertIndex = realQuery.length();
                    // Example: "SELECT a FROM t ORDER BY a" with field b = "x" becomes "SELECT a
                    // FROM t  WHERE b = 'x' ORDER BY a"; a second field c = "y" then finds WHERE
                    // and inserts " AND c = 'y' " at the same place. The WHERE test scans the
                    // whole text, subqueries included.
                    if (strCommand.length() > 0) {
                        if (realQuery.toUpperCase().indexOf("WHERE") > -1) {
                            strCommand = " AND " + strCommand + " ";
                        } else {
                            strCommand = " WHERE " + strCommand + " ";
                        }
                        Integer groupByIdx = realQuery.toUpperCase().indexOf("GROUP BY");
                        Integer orderByIdx = realQuery.toUpperCase().indexOf("ORDER BY");

                        if (groupByIdx.intValue() > -1 && insertIndex.intValue() > groupByIdx.intValue()) {
                            insertIndex = groupByIdx;
                        }
                        if (orderByIdx.intValue() > -1 && insertIndex.intValue() > orderByIdx.intValue()) {
                            insertIndex = orderByIdx;
                        }
                    }

                    // With no condition, insertIndex stays at the end and the query is unchanged.
                    realQuery = realQuery.substring(0, insertIndex) + strCommand + realQuery.substring(insertIndex);

                }
            }

            if (linesLimit != null
                    && linesLimit > 0) {
                Integer selectIdx = realQuery.toUpperCase().indexOf("SELECT");
                // Everything after the first "SELECT" is kept, so with limit 1000 the text "SELECT
                // a FROM t" becomes "SELECT TOP 1000 a FROM t"; TOP is SQL Server syntax.
                realQuery = "SELECT TOP " + linesLimit.toString() + realQuery.substring(selectIdx + "SELECT".length());

            }
        }
        return realQuery;
    }

    /**
     * Runs a named query for the Id element and returns rows the same way as getQueryXml. Query
     * text ending in '' gets the id placed between those quotes; otherwise " ?" is appended when
     * the query has a WHERE or the id is not blank, and the id is bound to it.
     */
    public String getQueryById(Connection dbConnection, String parameters, String returnType) {
        String result = "";
        Document d = new Document(parameters);
        String queryType = d.getValue("QueryType", (String) null);
        String strId = d.getValue("Id", "");
        if (this.checkCredentials) {
            this.credentialsChecker.checkAccess(queryType, this.credentials);
        }
        Integer linesLimit = d.getInteger("LinesLimit", 1000);
        String realQuery;
        realQuery = null;
        realQuery = sqlQueries.get(queryType);
        if (realQuery != null) {
            String sqlQuery;
            if (realQuery != null
                    && realQuery.length() > 3) {
                sqlQuery = StringUtils.trimEnd(realQuery);
                // Example: "SELECT * FROM t WHERE id = ''" with Id 5 becomes "SELECT * FROM t
                // WHERE id = '5'".
                if (sqlQuery.substring(sqlQuery.length() - 2).compareTo("''") == 0) {
                    sqlQuery = sqlQuery.substring(0, sqlQuery.length() - 1)
                            + sqlText(strId) + "'";
                } else if (sqlQuery.toUpperCase().indexOf("WHERE") != -1
                        || (strId != null && !StringUtils.isBlank(strId)
                        && strId.compareToIgnoreCase("null") != 0)) {
                    // Example: "SELECT * FROM t WHERE id =" becomes "SELECT * FROM t WHERE id =
                    // ?".
                    sqlQuery = sqlQuery + " ?";
                }
            } else {
                sqlQuery = realQuery + " ?";
            }


            // The id is the value of the query's ? ("null" is SQL NULL).
            ResultSetParser rs = DatabaseUtil.openListQuery(dbConnection, sqlQuery,
                    new ArrayList<String>(Arrays.asList(strId.compareToIgnoreCase("null") == 0 ? null : strId)), false, false, null, false, false);
            if (rs != null) {

                if (returnType.compareToIgnoreCase("XML") == 0) {
                    result = Base64Codec.encode(rs.toXml(linesLimit));
                } else {
                    result = rs.toText(linesLimit);
                }

            }
        } else if (queryType.indexOf("SQLQuery Analyzer") != -1) {
            result = "";
        } else {
            throw new AuthException(
                    "CommonServerSideUtilities::Process",
                    11004,
                    "CommonServerSideUtilities:getQuery:No SQL Query was found for:"
                    + queryType);
        }
        return result;
    }

    /**
     * Runs the key SELECT that buildUpdateCondition builds from strParameters and the first
     * Record, and returns at most LinesLimit rows as Base64 XML or as text. Only the SQLCOMMAND
     * part of that result is used.
     */
    public String getQueryForKeys(Connection dbConnection, String parameters, String returnType) {
        String result = "";
        Document xmlParams = new Document(parameters);
        String queryType = xmlParams.getValue("QueryType", (String) null);
        if (this.checkCredentials) {
            this.credentialsChecker.checkAccess(queryType, this.credentials);
        }
        Integer linesLimit = xmlParams.getInteger("LinesLimit", 1000);
        ArrayList<XmlElement> recordList = xmlParams.getElements("Record");
        XmlElement xmlCommands = xmlParams.getElements("strParameters").get(0);
        Document d = xmlCommands.toDocument(xmlParams);
        HashMap<String, String> command_params = ParameterMaps.readParameterMap(d);
        XmlElement e = recordList.get(0);
        HashMap<String, String> fields = ParameterMaps.readParameterMap(e.toDocument(xmlParams));
        HashMap<String, String> res = buildUpdateCondition(command_params, fields);
        String sqlCommand = res.get("SQLCOMMAND");
        String updateCondition = res.get("CONDITION");
        ResultSetParser rs = DatabaseUtil.execute(dbConnection, sqlCommand, DatabaseOperation.Query);
        if (rs != null) {
            if (returnType.compareToIgnoreCase("XML") == 0) {
                result = Base64Codec.encode(rs.toXml(linesLimit));
            } else {
                result = rs.toText(linesLimit);
            }
        }
        return result;
    }

    /**
     * Maps a definition file name, optionally prefixed "DbTable:", to its path in
     * rootDir/conf/tables. Names containing "..", "/", "\" or "~" throw AuthException; the colon
     * of the prefix passes the check, and the prefix is removed afterwards.
     */
    private String resolveDbFilePath(String parameters) {
        if (parameters.indexOf("..") > -1
                || parameters.indexOf("/") > -1
                || parameters.indexOf("\\") > -1
                || parameters.indexOf("~") > -1) {
            throw new AuthException(
                    "CommonServerSideUtilities::Process",
                    11005,
                    "CommonServerSideUtilities:"
                    + "No '..' is allowed in file name:" + parameters);
        }
        parameters = StringUtils.replace(parameters, "DbTable:", "");
        return PathUtil.normalize(rootDir + "conf/tables/" + parameters);
    }

    // Text for use inside a quoted SQL string literal (quotes are doubled).
    private static String sqlText(String value) {
        // String.valueOf turns null into the text "null", so a missing value becomes 'null' in
        // SQL; "it's" becomes "it''s".
        return String.valueOf(value).replace("'", "''");
    }

    // The quoted SQL literal of a value, or null (written as NULL) for none or the text "null".
    private static String sqlLiteral(String value) {
        // Examples: "5" gives "'5'"; null or "NULL" gives null.
        return value == null || value.equalsIgnoreCase("null") ? null : "'" + sqlText(value) + "'";
    }

    // folder + name, refused when the name leads out of folder.
    private static String insideFolder(String folder, String name) {
        // Both sides are made absolute and normalized, and Path.startsWith compares whole name
        // elements: with folder "/r/temp/" the name "../x" resolves to "/r/x" and throws, and a
        // sibling "/r/tempx" does not count as inside. Returns the plain concatenation, not the
        // normalized path.
        if (!new File(folder + name).toPath().toAbsolutePath().normalize().startsWith(new File(folder).toPath().toAbsolutePath().normalize())) {
            throw new AuthException("CommonServerSideUtilities::Process", 11005, "CommonServerSideUtilities:" + "No '..' is allowed in file name:" + name);
        }
        return folder + name;
    }

    // A column name of a request, refused unless it is a plain (or qualified) name.
    private static String sqlName(String name) {
        // Letters, digits, underscore and dot only, so "t.col" passes while "a b" or "a;b" throws.
        if (!name.matches("[\\w.]+")) {
            throw new AuthException("CommonServerSideUtilities::Process", 11004, "CommonServerSideUtilities:Invalid field name:" + name);
        }
        return name;
    }

    // A table name of a request, refused unless it is a table of the database.
    protected static String knownTable(Connection dbConnection, String tableName) {
        // Compared case-insensitively with the table names the database reports; the requested
        // spelling is what is returned.
        for (String table : DatabaseUtil.getTableDefinitions(dbConnection, new HashMap<String, Integer>())) {
            if (table.equalsIgnoreCase(tableName)) {
                return tableName;
            }
        }
        throw new AuthException("CommonServerSideUtilities::Process", 11004, "CommonServerSideUtilities:Unknown table:" + tableName);
    }

    /**
     * Reads a table definition XML and returns its Name and Fields text; any read or parse error
     * is swallowed and leaves the map empty, so callers see null for both and treat the file as
     * invalid.
     */
    private HashMap<String, String> readTableDefinition(String fileName) {
        HashMap<String, String> ret = new HashMap<String, String>();
        try {
            String content = FileUtil.readFile(fileName);
            Document xmlTables = new Document(content);
            ret.put("Name", xmlTables.getValue("Name", (String) null));
            ret.put("Fields", xmlTables.getValue("Fields", (String) null));
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Splits a Fields text such as "strIpAddr varchar NULL, nUpdateTime int NULL" at commas and
     * keys each definition by its first word, upper-cased and passed through normalizeKey, mapping
     * it to the full definition text; pieces with only one word are skipped.
     */
    private HashMap<String, String> parseFieldDefinitions(String fields) {
        HashMap<String, String> fieldInfo = new HashMap<String, String>();
        for (String currentField : StringUtils.split(fields, ",")) {
            String[] fieldParts = StringUtils.split(currentField, " ");
            if (fieldParts.length > 1) {
                fieldInfo.put(StringUtils.normalizeKey(fieldParts[0].toUpperCase()), currentField);
            }
        }
        return fieldInfo;
    }

    /**
     * Columns present in the table but absent from the definition, compared by key.
     */
    private ArrayList<String> findMissingColumns(HashMap<String, Integer> tableColumns, HashMap<String, String> definedColumns) {
        ArrayList<String> deletedColumns = new ArrayList<String>();
        for(String tableColumn : tableColumns.keySet()) {
            if(definedColumns.get(tableColumn) == null) {
                deletedColumns.add(tableColumn);
            }
        }
        return  deletedColumns;
    }

    /**
     * Full definition texts of the columns the table lacks, ready for addColumnSql.
     */
    private ArrayList<String> findNewColumns(HashMap<String, Integer> tableColumns, HashMap<String, String> definedColumns) {
        ArrayList<String> addedColumns = new ArrayList<String>();
        for(String defColumn : definedColumns.keySet()) {
            if(tableColumns.get(defColumn) == null) {
                addedColumns.add(definedColumns.get(defColumn));
            }
        }
        return addedColumns;
    }

    /**
     * Builds the shared map controller once: the generator registry first, then monitoring states
     * written to tblMapSymbols for all views, and only then the load, so the loaded diagrams carry
     * the synced states; the registry is attached last.
     */
    private void ensureMapController(Connection dbConnection) {
        if (mapController == null) {
            ensureViewGenerators(dbConnection);
            syncMonitoringStates(dbConnection, null);
            mapController = new MapController(dbConnection, log);
            mapController.load();
            mapController.setViewGenerators(viewGenerators);
        }

    }

    // Sets the state of map symbols from their monitoring status (DOWN -> Severe, UP -> Normal)
    private void syncMonitoringStates(Connection dbConnection, String strViewUuid) {
        try {
            // Only symbols whose state is unset, the text "null", or out of step with their
            // monitoring status are selected; a symbol's strColorSource is matched to a monitoring
            // object id cast to varchar.
            String sql = "SELECT \tsymbols.strColorSource strColorSource,"
                    + "\tsymbols.strState strSymbolState,"
                    + "\tstatus.strStatus strMonitoringStatus "
                    + "FROM \ttblMapSymbols symbols INNER JOIN tblMonitoringStatus status  "
                    + "ON symbols.strColorSource  = Cast(status.nObjectid as varchar) "
                    + "WHERE ("
                    + "   symbols.strState IS NULL  "
                    + "OR    symbols.strState = 'null' "
                    + "OR \t(symbols.strState = 'Severe' and status.strStatus != 'DOWN') "
                    + "OR \t(symbols.strState = 'Normal' and status.strStatus != 'UP') )";

            // A view uuid limits the sync to that view; null or empty covers every view.
            if (strViewUuid != null && strViewUuid.length() > 0) {
                sql += " AND symbols.strViewGeneratorUUID = '" + sqlText(strViewUuid) + "'";
            }
            ResultSetParser rs = DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.Query);

            while (rs.next()) {
                String strColorSource = rs.getString("strColorSource");
                String strSymbolState = rs.getString("strSymbolState");
                String strMonitoringStatus = rs.getString("strMonitoringStatus");
                String strNewState = null;
                // Only DOWN and UP lead to a change; any other status leaves the symbol as it is.
                if (strMonitoringStatus != null
                        && strMonitoringStatus.compareToIgnoreCase("null") != 0) {
                    if (strMonitoringStatus.compareToIgnoreCase("DOWN") == 0) {
                        strNewState = "Severe";
                    }
                    if (strMonitoringStatus.compareToIgnoreCase("UP") == 0) {
                        strNewState = "Normal";
                    }
                    if (strNewState != null) {
                        // The update matches by color source, so every symbol sharing that source
                        // gets the same state.
                        sql = "UPDATE tblMapSymbols SET "
                                + "strState = '" + strNewState + "'"
                                + " WHERE strColorSource = '" + sqlText(strColorSource) + "'";
                        DatabaseUtil.execute(dbConnection, sql, DatabaseOperation.NonQuery);

                    }
                }

            }

        } catch (Exception e) {
            // Failures are logged and not thrown, so the command that asked for the sync carries
            // on.
            ExceptionFormatter.logException(e, log);
        }
    }

    /**
     * Builds the XML item list for one node of the map tree. An id starting with "Root"
     * (optionally "Root:<relative dir>") lists the generator directories under that path and the
     * view diagrams in it, sorted by name; "viewUuid:symbolUuid" lists that symbol's children.
     * Items whose lastUpdateTime is not after nLastUpdateTime are skipped, and listed ids are
     * appended to resultList when it is given.
     */
    public String buildMapChildren(ArrayList<String> resultList, String strMapId, Integer nLastUpdateTime) {
        StringBuilder sb = new StringBuilder();
        if (strMapId.indexOf("Root") == 0) {
            String[] ids = strMapId.split(":", 2);
            String strMapIdRelativePath = "";
            if (ids.length == 2) {
                strMapIdRelativePath = ids[1];
            }
            // viewGeneratorsDir is the base of the tree, and ColumnLookup.filterFiles decides
            // which entries of its listing are kept.
            File parent = new File(viewGenerators.viewGeneratorsDir);
            ArrayList<File> files = ColumnLookup.filterFiles(FileUtil.listTree(viewGenerators.viewGeneratorsDir, true));
            for (File f : files) {
                String strName = "";
                String strFullName = "";
                String strParentName = "";
                // The base directory itself keeps empty names; with an empty relative path it both
                // matches and equals "", so it is not listed.
                if (parent.compareTo(f) != 0) {
                    strName = f.getName();
                    strFullName = f.getAbsolutePath().substring(parent.getAbsolutePath().length());
                    strParentName = f.getParentFile().getAbsolutePath().substring(parent.getAbsolutePath().length());
                }
                // Entries are kept when their path relative to the base starts with the requested
                // path and differs from it, so the requested node is not repeated among its
                // children.
                if (strFullName.indexOf(strMapIdRelativePath) == 0) {
                    if (strFullName.compareTo(strMapIdRelativePath) != 0) {
                        sb.append("<Item>\n"
                                + "<Name>" + strName + "</Name>\n"
                                + "<strFullName>" + strFullName + "</strFullName>\n"
                                + "<strParentName>" + strParentName + "</strParentName>\n"
                                + "<Type>Directory</Type>\n"
                                + "<HaveChildren>" + 0 + "</HaveChildren>\n"
                                + "<ID>" + strFullName + "</ID>\n"
                                + "</Item>\n");

                    }
                }
            }
            // Keyed by view name, so of two views with the same name only one is listed.
            HashMap<String, Diagram> sortedValues = new HashMap<String, Diagram>();
            ArrayList<Diagram> sortedDiagrams = new ArrayList<Diagram>();
            for (Diagram d : mapController.diagrams().values()) {
                sortedValues.put(d.root.name, d);

            }
            String sortedKeys[] = new String[sortedValues.size()];
            sortedKeys = sortedValues.keySet().toArray(sortedKeys);
            Arrays.sort(sortedKeys);

            for (String key : sortedKeys) {
                sortedDiagrams.add(sortedValues.get(key));
            }
            sb.append("<Layout>" + layout + "</Layout>\n");
            sb.append("<BackgroundImage>" + backgroundImage + "</BackgroundImage>\n");

            for (Diagram d : sortedDiagrams) {
                DiagramObject root = d.root;
                if (root.lastUpdateTime <= nLastUpdateTime) {
                    continue;
                }
                Integer haveChildren = 0;
                if (d.symbols.size() > 0) {
                    haveChildren = 1;
                }
                Integer fDelete = 0;
                if (root.deleteFlag != null) {
                    fDelete = root.deleteFlag;
                }
                // The view's generator is found by the diagram root's viewUuid; a view without one
                // gets no color and an empty relative path.
                ViewMapper viewMapper = viewGenerators.viewGenerators.get(root.viewUuid);
                String strColor = "";
                String strRelativePath = "";
                if (viewMapper != null) {
                    strRelativePath = viewMapper.getRelativeDirectory();
                    MapFileGenerator mfg = viewGenerators.mapFileGenerators.get(PathUtil.normalize(((ViewGenerator) viewMapper.rootGenerator).stateColorMappingFile));
                    if (mfg != null) {
                        // A view with a state shows its state color, otherwise its base color,
                        // both resolved by the view's color mapping.
                        if (root.state != null && root.state.compareToIgnoreCase("null") != 0) {
                            strColor = mfg.resolveColor(root.stateColorKey);
                        } else {
                            strColor = mfg.resolveColor(root.baseColorKey);
                        }
                    }
                }
                // Views are listed only when their generator's directory starts with the requested
                // relative path; views without a generator have an empty path and so appear only
                // at the top level.
                if (strRelativePath.indexOf(strMapIdRelativePath) == 0) {
                    sb.append("<Item><Name>" + root.name + "</Name>\n"
                            + "<strFullName>" + root.getId() + "</strFullName>\n"
                            + "<strParentName>" + strMapId + "</strParentName>\n"
                            + "<Type>View</Type>\n"
                            + "<strRelativePath>" + strRelativePath + "</strRelativePath>"
                            + "<SymbolType>" + root.symbolType + "</SymbolType>\n"
                            + "<SymbolSubType>" + root.symbolSubType + "</SymbolSubType>\n"
                            + "<strLabel>" + root.label + "</strLabel>\n"
                            + "<strIconName>" + root.iconName + "</strIconName>\n"
                            + "<strState>" + root.state + "</strState>\n"
                            + "<strColor>" + strColor + "</strColor>\n"
                            + "<fDelete>" + fDelete.toString() + "</fDelete>\n"
                            + "<nXPos>" + root.xPos + "</nXPos>\n"
                            + "<strUserData>" + root.userData + "</strUserData>\n"
                            + "<nYPos>" + root.yPos + "</nYPos>\n"
                            + "<HaveChildren>" + haveChildren + "</HaveChildren>\n"
                            + "<ID>" + root.getId() + "</ID>\n"
                            + "</Item>\n");
                    if (resultList != null) {
                        resultList.add(d.root.getId());
                    }
                }
            }
        } else {
            String[] ids = strMapId.split(":");
            if (ids.length == 2) {
                HashMap<String, DiagramObject> sortedValues = new HashMap<String, DiagramObject>();
                ArrayList<DiagramObject> sortedChildren = new ArrayList<DiagramObject>();
                Diagram viewDiagram = mapController.diagramsByUuid.get(ids[0]);
                if (viewDiagram != null) {
                    DiagramObject parent = viewDiagram.symbols.get(ids[1].toUpperCase());
                    // A symbol without children yields no items at all; only a missing symbol or
                    // view gives the "MapId not found" text.
                    if (parent != null && viewDiagram.childrenByParent.containsKey(parent.uuid.toUpperCase())) {
                        sb.append("<Layout>" + parent.layout + "</Layout>");
                        sb.append("<BackgroundImage>" + parent.backgroundImage + "</BackgroundImage>\n");

                        for (String childId : viewDiagram.childrenByParent.get(parent.uuid.toUpperCase()).keySet()) {
                            DiagramObject symbol = viewDiagram.symbols.get(childId.toUpperCase());
                            // Children are sorted by their text form plus uuid, upper-cased, so
                            // equal names still give distinct keys.
                            sortedValues.put((symbol.toString() + symbol.uuid).toUpperCase(), symbol);
                        }
                        String sortedKeys[] = new String[sortedValues.size()];
                        sortedKeys = sortedValues.keySet().toArray(sortedKeys);
                        Arrays.sort(sortedKeys);
                        // Symbols are listed before links
                        Integer insertIdx = 0;
                        for (String key : sortedKeys) {
                            DiagramObject s = sortedValues.get(key);
                            if (s.type.compareTo("Symbol") == 0) {
                                // insertIdx marks the end of the symbol block: sorted keys for
                                // [link L, symbol A, symbol B] produce [A, B, L].
                                sortedChildren.add(insertIdx, s);
                                insertIdx++;

                            } else {
                                sortedChildren.add(s);
                            }
                        }

                        for (DiagramObject s : sortedChildren) {
                            if (s.lastUpdateTime <= nLastUpdateTime) {
                                continue;
                            }
                            String uuid = s.uuid;
                            // The parent's id is written as strParentName, so each listed child's
                            // parent must be among the diagram's symbols.
                            DiagramObject parentSymbol = viewDiagram.symbols.get(s.parentUuid.toUpperCase());
                            Integer haveChildren = 0;
                            if (viewDiagram.childrenByParent.containsKey(uuid.toUpperCase())) {
                                haveChildren = 1;
                            }
                            Integer fDelete = 0;
                            if (s.deleteFlag != null) {
                                fDelete = s.deleteFlag;
                            }
                            String strAdditionalInfo = "";
                            // Symbols carry positions; every other kind is treated as a Link and
                            // carries its source, target and direction.
                            if (s.type.compareTo("Symbol") == 0) {
                                strAdditionalInfo = "<nXPos>" + s.xPos + "</nXPos>\n"
                                        + "<nYPos>" + s.yPos + "</nYPos>\n";
                            } else {
                                Link l = (Link) s;
                                StringBuilder sbBuilder = new StringBuilder();
                                sbBuilder.append("<strSourceSymbolUUID>");
                                sbBuilder.append(l.sourceSymbolUuid);
                                sbBuilder.append("</strSourceSymbolUUID>\n");
                                sbBuilder.append("<strTargetSymbolUUID>");
                                sbBuilder.append(l.targetSymbolUuid);
                                sbBuilder.append("</strTargetSymbolUUID>\n");
                                sbBuilder.append("<fIsDirectional>");
                                sbBuilder.append(l.isDirectional.toString());
                                sbBuilder.append("</fIsDirectional>\n");
                                strAdditionalInfo = sbBuilder.toString();
                            }
                            ViewMapper viewMapper = viewGenerators.viewGenerators.get(s.viewUuid);
                            String strColor = "";
                            if (viewMapper != null) {
                                if (s.type.compareTo("Symbol") == 0) {
                                    strColor = getSymbolColor(viewMapper, s);
                                } else {
                                    Link l = (Link) s;
                                    if (l.colorSource != null
                                            && l.colorSource.compareTo("") != 0
                                            && l.colorSource.compareTo("null") != 0
                                            && l.colorSource.compareToIgnoreCase("None") != 0) {

                                        if (l.colorSource.compareToIgnoreCase("Source") == 0) {
                                            DiagramObject lSymbol = viewDiagram.symbols.get(l.sourceSymbolUuid.toUpperCase());
                                        } else if (l.colorSource.compareToIgnoreCase("Target") == 0) {
                                            DiagramObject lSymbol = viewDiagram.symbols.get(l.targetSymbolUuid.toUpperCase());
                                        } else {
                                            DiagramObject lSymbol = viewDiagram.symbols.get(l.colorSource.toUpperCase());
                                        }

                                    }

                                }
                            }

                            // Missing positions are set to 0 on the symbol object itself, so the
                            // loaded diagram changes too.
                            if (s.xPos == null) {
                                s.xPos = 0;
                            }
                            if (s.yPos == null) {
                                s.yPos = 0;
                            }
                            sb.append("<Item>");
                            sb.append("<Name>");
                            sb.append(s.name);
                            sb.append("</Name>\n");
                            sb.append("<strFullName>");
                            sb.append(s.getId());
                            sb.append("</strFullName>\n");
                            sb.append("<strParentName>");
                            sb.append(parentSymbol.getId());
                            sb.append("</strParentName>\n");
                            sb.append("<Type>");
                            sb.append(s.type);
                            sb.append("</Type>\n");
                            sb.append("<SymbolType>");
                            sb.append(s.symbolType);
                            sb.append("</SymbolType>\n");
                            sb.append("<SymbolSubType>");
                            sb.append(s.symbolSubType
                                    + "</SymbolSubType>\n");
                            sb.append("<strLabel>");
                            sb.append(s.label);
                            sb.append("</strLabel>\n");
                            sb.append("<strIconName>");
                            sb.append(s.iconName);
                            sb.append("</strIconName>\n");
                            sb.append("<strState>");
                            sb.append(s.state);
                            sb.append("</strState>\n");
                            sb.append("<strColor>");
                            sb.append(strColor);
                            sb.append("</strColor>\n");
                            sb.append("<strUserData>");
                            sb.append(s.userData);
                            sb.append("</strUserData>\n");
                            sb.append("<nXPos>");
                            sb.append(s.xPos.toString());
                            sb.append("</nXPos>\n");
                            sb.append("<nYPos>");
                            sb.append(s.yPos.toString());
                            sb.append("</nYPos>\n");
                            sb.append("<fDelete>");
                            sb.append(fDelete.toString());
                            sb.append("</fDelete>\n");
                            sb.append(strAdditionalInfo);
                            sb.append("<HaveChildren>");
                            sb.append(haveChildren);
                            sb.append("</HaveChildren>");
                            sb.append("<ID>");
                            sb.append(s.getId());
                            sb.append("</ID>\n");
                            sb.append("</Item>\n");
                            if (resultList != null) {
                                resultList.add(s.getId());
                            }
                        }
                    } else if (parent == null) {
                        sb.append("MapId not found");
                    }
                } else {
                    sb.append("MapId not found");
                }
            }

        }

        return sb.toString();
    }

    /**
     * Returns a symbol's color from its view's color mapping: the state color when a state is set,
     * first computing base and state color keys if the state color key is still unset, otherwise
     * the base color; empty when there is no symbol or mapping.
     */
    public String getSymbolColor(ViewMapper viewMapper, DiagramObject s) {
        String strColor = "";
        if (s != null) {
            MapFileGenerator mfg = viewGenerators.mapFileGenerators.get(PathUtil.normalize(((ViewGenerator) viewMapper.rootGenerator).stateColorMappingFile));
            if (mfg != null) {
                if (s.state != null && s.state.compareToIgnoreCase("null") != 0) {
                    if (s.stateColorKey == null) {
                        s.applyBaseColor(mfg);
                        s.applyStateColor(mfg);
                    }

                    strColor = mfg.resolveColor(s.stateColorKey);
                } else {
                    strColor = mfg.resolveColor(s.baseColorKey);
                }
            }
        }
        return strColor;
    }

    /**
     * Creates the shared registry from rootDir/conf/viewgenerators once and processes its files;
     * later calls reuse it until something sets it back to null.
     */
    private void ensureViewGenerators(Connection dbConnection) {
        if (viewGenerators == null) {
            viewGenerators = new ViewGenerators(dbConnection,
                    rootDir,
                    rootDir
                    + "/conf/viewgenerators",
                    null,
                    removeDeletedMapSymbols,
                    log);
            viewGenerators.processFiles();
        }
    }

    /**
     * Builds the XML items for one node of the view-generator tree. "Root" or "Root:<relative
     * dir>" lists directories, then the views under that path sorted by upper-cased name, so views
     * with the same name collapse to one; "viewUuid:generatorUuid" lists that generator's children
     * in stored order with positions. Listed ids go to resultList when it is given.
     */
    public String buildMapTreeItems(ArrayList<String> resultList, String strMapId) {
        String result = "";
        if (strMapId.indexOf("Root") == 0) {
            String[] ids = strMapId.split(":", 2);
            String strMapIdRelativePath = "";
            if (ids.length == 2) {
                strMapIdRelativePath = ids[1];
            }
            File parent = new File(viewGenerators.viewGeneratorsDir);
            ArrayList<File> files = ColumnLookup.filterFiles(FileUtil.listTree(viewGenerators.viewGeneratorsDir, true));
            for (File f : files) {
                String strName = "";
                String strFullName = "";
                String strParentName = "";
                if (parent.compareTo(f) != 0) {
                    strName = f.getName();
                    strFullName = f.getAbsolutePath().substring(parent.getAbsolutePath().length());
                    strParentName = f.getParentFile().getAbsolutePath().substring(parent.getAbsolutePath().length());
                }
                if (strFullName.indexOf(strMapIdRelativePath) == 0) {
                    if (strFullName.compareTo(strMapIdRelativePath) != 0) {
                        result += "<Item><Name>" + strName + "</Name>\n"
                                + "<strFullName>" + strFullName + "</strFullName>\n"
                                + "<strParentName>" + strParentName + "</strParentName>\n"
                                + "<Type>Directory</Type>\n"
                                + "<HaveChildren>" + 0 + "</HaveChildren>\n"
                                + "<ID>" + strFullName + "</ID>\n"
                                + "</Item>\n";

                    }
                }
            }
            HashMap<String, String> sortedValues = new HashMap<String, String>();
            for (ViewMapper viewMapper : viewGenerators.viewGenerators.values()) {
                String strChild = "<Item><Name>" + viewMapper.rootGenerator.name + "</Name>\n"
                        + "<strFullName>" + viewMapper.rootGenerator.getName() + "</strFullName>\n"
                        + "<strParentName>" + strMapId + "</strParentName>\n";
                Integer haveChildren = 0;
                // HaveChildren is 1 when the root generator has any entry in childrenByKey,
                // marking the node as expandable.
                if (viewMapper.rootGenerator.childrenByKey.size() > 0) {
                    haveChildren = 1;
                }
                // Only views whose directory starts with the requested relative path are listed
                // and added to resultList.
                if (viewMapper.getRelativeDirectory().indexOf(strMapIdRelativePath) == 0) {
                    strChild += "<strRelativePath>" + viewMapper.getRelativeDirectory() + "</strRelativePath>"
                            + "<Type>" + viewMapper.rootGenerator.type + "</Type>\n"
                            + "<HaveChildren>" + haveChildren + "</HaveChildren>\n"
                            + "<ID>" + viewMapper.rootGenerator.getName() + "</ID>\n"
                            + "</Item>\n";
                    sortedValues.put(viewMapper.rootGenerator.name.toUpperCase(), strChild);
                    if (resultList != null) {
                        resultList.add(viewMapper.rootGenerator.getName());
                    }
                }
            }

            String sortedKeys[] = new String[sortedValues.size()];
            sortedKeys = sortedValues.keySet().toArray(sortedKeys);
            Arrays.sort(sortedKeys);

            for (String key : sortedKeys) {
                result += sortedValues.get(key.toUpperCase());
            }
        } else {
            String[] ids = strMapId.split(":");
            if (ids.length == 2) {
                ViewMapper viewMapper = viewGenerators.viewGenerators.get(ids[0]);
                BaseSymbolGenerator baseSymbolGenerator = viewMapper.generatorsByUuid.get(ids[1].toUpperCase());
                if (baseSymbolGenerator != null) {
                    // Children keep the order of the children list, to which NewSymbolGenerator
                    // appends new entries.
                    for (BaseSymbolGenerator entry : baseSymbolGenerator.children) {
                        String strChild = "<Item><Name>" + entry.name + "</Name>\n"
                                + "<strFullName>" + entry.getName() + "</strFullName>\n"
                                + "<strParentName>" + baseSymbolGenerator.getName() + "</strParentName>\n"
                                + "<Type>" + entry.type + "</Type>\n"
                                + "<nXpos>" + entry.xPos + "</nXpos>" + "<nYpos>" + entry.yPos + "</nYpos>";
                        Integer haveChildren = 0;
                        // Same expandable flag for nested generators, from their own
                        // childrenByKey.
                        if (entry.childrenByKey.size() > 0) {
                            haveChildren = 1;
                        }
                        strChild += "<HaveChildren>" + haveChildren + "</HaveChildren>\n"
                                + "<ID>" + entry.getName() + "</ID>\n"
                                + "</Item>\n";
                        result += strChild;
                        if (resultList != null) {
                            resultList.add(entry.getName());
                        }
                    }
                }
            }
        }

        return result;
    }
}
