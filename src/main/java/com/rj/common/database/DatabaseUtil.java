package com.rj.common.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import com.rj.common.io.FileUtil;
import com.rj.common.xmlparser.Document;

import lombok.SneakyThrows;

/**
 * JDBC helpers shared by the servlet, the discovery engine and the generators. SQL errors are
 * thrown unchecked.
 */
public class DatabaseUtil {

    public enum DatabaseOperation {
        Query, NonQuery
    }

    // Length given to a varchar column defined without one (HSQLDB refuses it, SQL Server reads 1).
    static final String DEFAULT_VARCHAR = "varchar(4000)";

    /** Runs sql; a Query returns all its rows in memory, a NonQuery returns null. */
    @SneakyThrows
    public static ResultSetParser execute(Connection connection, String sql, DatabaseOperation operation) {
        try (Statement statement = connection.createStatement()) {
            if (operation == DatabaseOperation.NonQuery) {
                statement.execute(sql);
                return null;
            }
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                return new ResultSetParser(resultSet);
            }
        }
    }

    @SneakyThrows
    public static Connection openConnection(String driverClass, String url, String user, String password) {
        Class.forName(driverClass);
        return DriverManager.getConnection(url, user, password);
    }

    /** Opens the database of a DataBase section: strDriverName, strDriverManager (the url), strDriverUser, strDriverPassword. */
    public static Connection openConnection(Document settings) {
        return openConnection(settings.getValue("strDriverName"), settings.getValue("strDriverManager"),
                settings.getValue("strDriverUser"), settings.getValue("strDriverPassword", ""));
    }

    public static String getDatabaseType(Document settings) {
        return getDriverClass(settings.getValue("strDriverManager"));
    }

    /** The dialect of a JDBC url: HSQL, DERBY, MSSQL, or else the url's sub-protocol upper-cased. */
    public static String getDriverClass(String url) {
        String subProtocol = url.split(":")[1].toLowerCase();
        if (subProtocol.equals("hsqldb")) {
            return "HSQL";
        }
        if (subProtocol.equals("sqlserver") || subProtocol.equals("jtds")) {
            return "MSSQL";
        }
        return subProtocol.toUpperCase();
    }

    /** Doubles the quotes of a value for use inside a quoted SQL literal. */
    public static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /** INSERT text from column to SQL-literal pairs; a null literal is written as NULL. */
    public static String buildInsert(Connection connection, String table, HashMap<String, String> values) {
        StringBuilder columns = new StringBuilder();
        StringBuilder literals = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (columns.length() > 0) {
                columns.append(", ");
                literals.append(", ");
            }
            columns.append(entry.getKey());
            literals.append(entry.getValue() == null ? "NULL" : entry.getValue());
        }
        return "INSERT INTO " + table + " (" + columns + ") VALUES (" + literals + ")";
    }

    /** UPDATE text from column to SQL-literal pairs and a WHERE condition. */
    public static String buildUpdate(Connection connection, String table, HashMap<String, String> values, String condition) {
        StringBuilder assignments = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (assignments.length() > 0) {
                assignments.append(", ");
            }
            assignments.append(entry.getKey()).append(" = ")
                    .append(entry.getValue() == null ? "NULL" : entry.getValue());
        }
        return "UPDATE " + table + " SET " + assignments + " WHERE " + condition;
    }

    /** Whether a row has every column equal to its SQL literal (IS NULL for a null literal). */
    public static boolean existsRecord(Connection connection, String table, HashMap<String, String> values) {
        StringBuilder condition = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (condition.length() > 0) {
                condition.append(" AND ");
            }
            condition.append(entry.getKey())
                    .append(entry.getValue() == null ? " IS NULL" : " = " + entry.getValue());
        }
        return execute(connection, "SELECT * FROM " + table + " WHERE " + condition, DatabaseOperation.Query).getRowCount() > 0;
    }

    /** Creates table from a field list such as "strIpAddr varchar NULL, nUpdateTime int NULL,". */
    public static void createTable(Connection connection, String table, String dialect, String fields) {
        String definition = fields.trim();
        if (definition.endsWith(",")) {
            definition = definition.substring(0, definition.length() - 1);
        }
        execute(connection, "CREATE TABLE " + table + " (" + sizeVarchar(definition) + ")", DatabaseOperation.NonQuery);
    }

    public static String addColumnSql(String dialect, String table, String columnDefinition) {
        return "ALTER TABLE " + table + " ADD " + sizeVarchar(columnDefinition.trim());
    }

    public static String dropColumnSql(String dialect, String table, String column) {
        return "ALTER TABLE " + table + " DROP COLUMN " + column;
    }

    /** The columns of table: upper-cased name to 1-based position. */
    public static HashMap<String, Integer> getTableColumns(Connection connection, String table) {
        HashMap<String, Integer> columns = new HashMap<String, Integer>();
        ResultSetParser rs = execute(connection, "SELECT * FROM " + table + " WHERE 1 = 0", DatabaseOperation.Query);
        for (int i = 0; i < rs.columnNames.size(); i++) {
            columns.put(rs.columnNames.get(i).toUpperCase(), i + 1);
        }
        return columns;
    }

    public static boolean hasColumn(Connection connection, String table, String column) {
        return getTableColumns(connection, table).containsKey(column.toUpperCase());
    }

    /** Next value of the single-row counter table tblUniqueCounter (nCounter int); starts at 1. */
    public static synchronized Integer nextId(Connection connection) {
        execute(connection, "UPDATE tblUniqueCounter SET nCounter = nCounter + 1", DatabaseOperation.NonQuery);
        ResultSetParser rs = execute(connection, "SELECT nCounter FROM tblUniqueCounter", DatabaseOperation.Query);
        if (!rs.next()) {
            execute(connection, "INSERT INTO tblUniqueCounter (nCounter) VALUES (1)", DatabaseOperation.NonQuery);
            return 1;
        }
        return rs.getInteger("nCounter");
    }

    /** SQL operator of a form condition (EQ, NE, GT, GE, LT, LE); anything else is already one. */
    public static String toSqlOperator(String condition) {
        switch (condition.toUpperCase()) {
            case "EQ": return "=";
            case "NE": return "<>";
            case "GT": return ">";
            case "GE": return ">=";
            case "LT": return "<";
            case "LE": return "<=";
            default: return condition;
        }
    }

    /** Inserts every row of sourceTable into targetTable, column by column name. */
    @SneakyThrows
    public static void copyTable(Connection source, String sourceTable, Connection target, String targetTable) {
        try (Statement statement = source.createStatement();
             ResultSet rs = statement.executeQuery("SELECT * FROM " + sourceTable)) {
            int count = rs.getMetaData().getColumnCount();
            StringBuilder columns = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (int i = 1; i <= count; i++) {
                columns.append(i > 1 ? ", " : "").append(rs.getMetaData().getColumnName(i));
                marks.append(i > 1 ? ", ?" : "?");
            }
            try (PreparedStatement insert = target.prepareStatement(
                    "INSERT INTO " + targetTable + " (" + columns + ") VALUES (" + marks + ")")) {
                while (rs.next()) {
                    for (int i = 1; i <= count; i++) {
                        insert.setObject(i, rs.getObject(i));
                    }
                    insert.executeUpdate();
                }
            }
        }
    }

    /** Names of the user tables of the database, except those whose upper-cased name is in skipTables. */
    @SneakyThrows
    public static ArrayList<String> getTableDefinitions(Connection connection, HashMap<String, Integer> skipTables) {
        ArrayList<String> tables = new ArrayList<String>();
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet rs = metaData.getTables(null, null, "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                if (!skipTables.containsKey(name.toUpperCase())) {
                    tables.add(name);
                }
            }
        }
        return tables;
    }

    /**
     * Runs the statements of script, split at delimiter, in order; every ? of a statement takes
     * data (the discovery item's rows as CSV lines). Returns the rows of the last statement that
     * gives rows, or null.
     */
    @SneakyThrows
    public static ResultSetParser executeScript(Connection connection, String data, String script, String delimiter, boolean logStatements, Logger logger) {
        ResultSetParser result = null;
        for (String sql : script.split(Pattern.quote(delimiter))) {
            if (sql.trim().isEmpty()) {
                continue;
            }
            if (logStatements && logger != null) {
                logger.info("executeScript::" + sql);
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 1; i <= statement.getParameterMetaData().getParameterCount(); i++) {
                    statement.setString(i, data);
                }
                if (statement.execute()) {
                    try (ResultSet rs = statement.getResultSet()) {
                        result = new ResultSetParser(rs);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs the query command once for each item, every ? of it taking the item (once with null
     * when there are no items), and returns the rows of all the runs. The flags FileListDiscovery
     * passes are not explained by its code and are not used.
     */
    @SneakyThrows
    public static ResultSetParser openListQuery(Connection connection, String command, ArrayList<String> items,
            boolean flag1, boolean flag2, String text, boolean flag3, boolean flag4) {
        ResultSetParser result = null;
        ArrayList<String> values = new ArrayList<String>(items);
        if (values.isEmpty()) {
            values.add(null);
        }
        try (PreparedStatement statement = connection.prepareStatement(command)) {
            for (String item : values) {
                for (int i = 1; i <= statement.getParameterMetaData().getParameterCount(); i++) {
                    statement.setString(i, item);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    ResultSetParser rows = new ResultSetParser(rs);
                    if (result == null) {
                        result = rows;
                    } else {
                        result.rows.addAll(rows.rows);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The rows of csvText (fields split on separator; column names from the first line when
     * header, else C1, C2..), loaded as table CSV of a private in-memory database; command is
     * run on it, an empty command gives every row.
     */
    @SneakyThrows
    public static ResultSetParser importCsv(Connection connection, String csvText, String command, String separator,
            boolean header, Logger logger) {
        ArrayList<String[]> lines = new ArrayList<String[]>();
        for (String line : csvText.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.split(Pattern.quote(separator), -1));
            }
        }
        int count = lines.isEmpty() ? 1 : lines.get(0).length;
        ArrayList<String> columns = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            columns.add(header && !lines.isEmpty() ? lines.get(0)[i].trim() : "C" + (i + 1));
        }
        if (header && !lines.isEmpty()) {
            lines.remove(0);
        }
        try (Connection csv = DriverManager.getConnection("jdbc:hsqldb:mem:csv" + java.util.UUID.randomUUID(), "sa", "")) {
            execute(csv, "CREATE TABLE CSV (" + String.join(" varchar(4000), ", columns) + " varchar(4000))", DatabaseOperation.NonQuery);
            try (PreparedStatement insert = csv.prepareStatement(
                    "INSERT INTO CSV VALUES (" + "?, ".repeat(count - 1) + "?)")) {
                for (String[] fields : lines) {
                    for (int i = 0; i < count; i++) {
                        insert.setString(i + 1, i < fields.length ? fields[i] : null);
                    }
                    insert.executeUpdate();
                }
            }
            ResultSetParser rows = execute(csv, command == null || command.trim().isEmpty() || command.equalsIgnoreCase("null")
                    ? "SELECT * FROM CSV" : command, DatabaseOperation.Query);
            execute(csv, "SHUTDOWN", DatabaseOperation.NonQuery);
            return rows;
        }
    }

    /** The rows of the CSV file at url (see importCsv); user, password, environment and options are not used by files. */
    public static ResultSetParser open(HashMap<String, String> environment, String url, String user, String password,
            String command, String separator, Boolean header, HashMap<String, String> options) {
        return importCsv(null, FileUtil.readFile(url), command, separator, header, null);
    }

    private static String sizeVarchar(String definition) {
        return definition.replaceAll("(?i)\\bvarchar\\b(?!\\s*\\()", DEFAULT_VARCHAR);
    }
}
