/*
 * Writes a table definition file in the XML form that CreateTables reads. It creates every table
 * in it inside an in-memory HSQLDB database, then checks the columns, a long insert and an id
 * counter.
 */
package com.rj.common.database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateTablesTest {

    @Test
    void createsEveryTableOfADefinitionFile(@TempDir Path dir) throws Exception {
        File definition = dir.resolve("tblUniqueCounter").toFile();
        // The definition has two Table elements and an XML comment. tblHosts lists one field per
        // line with trailing commas, and its varchar has no length.
        Files.writeString(definition.toPath(), "<Tables>\n\t<!-- counters -->\n"
                + "\t<Table><Name>tblUniqueCounter</Name><Fields>nCounter int NULL,</Fields></Table>\n"
                + "\t<Table><Name>tblHosts</Name><Fields>\n strName varchar NULL,\n nPort int NULL,\n</Fields></Table>\n</Tables>");
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:create", "sa", "")) {
            CreateTables.createTable(connection, "HSQL", definition);

            assertEquals(2, DatabaseUtil.getTableColumns(connection, "tblHosts").size());
            // An insert of a 300-character name into the length-less varchar column must not fail.
            DatabaseUtil.execute(connection, "INSERT INTO tblHosts VALUES ('" + "x".repeat(300) + "', 1)", DatabaseUtil.DatabaseOperation.NonQuery);
            // Each nextId call on the same connection gives the next number, 1 and then 2.
            assertEquals(Integer.valueOf(1), DatabaseUtil.nextId(connection));
            assertEquals(Integer.valueOf(2), DatabaseUtil.nextId(connection));
        }
    }
}
