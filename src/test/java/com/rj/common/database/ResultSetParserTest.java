/*
 * Checks that the ResultSetParser returned by a query keeps its rows after the connection is
 * closed. It finds columns by name in any case or by index, and converts the rows into a keyed
 * map, XML and text.
 */
package com.rj.common.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class ResultSetParserTest {

    private ResultSetParser queryHosts() throws Exception {
        // The nanoTime suffix gives each call its own database. try-with-resources closes the
        // connection before the caller reads the parser.
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:parser" + System.nanoTime(), "sa", "")) {
            DatabaseUtil.execute(connection, "CREATE TABLE tblHosts (strName varchar(20), nPort int, strNote varchar(20))", DatabaseUtil.DatabaseOperation.NonQuery);
            DatabaseUtil.execute(connection, "INSERT INTO tblHosts VALUES ('alpha', 22, 'a<b'), ('beta', 23, NULL)", DatabaseUtil.DatabaseOperation.NonQuery);
            return DatabaseUtil.execute(connection, "SELECT strName, nPort, strNote FROM tblHosts ORDER BY strName", DatabaseUtil.DatabaseOperation.Query);
        }
    }

    @Test
    void rowsStayReadableAfterTheConnectionIsClosed() throws Exception {
        ResultSetParser rs = queryHosts();
        assertEquals(2, rs.getRowCount());
        // Before the first next() there is no current row, so getString gives null.
        assertNull(rs.getString("strName"));
        assertTrue(rs.next());
        assertEquals("alpha", rs.getString("strName"));
        assertEquals("alpha", rs.getString("STRNAME"));
        assertEquals(Integer.valueOf(22), rs.getInteger("nPort"));
        // Index 2 is nPort, so columns count from 1, and a number can be read back as text.
        assertEquals("22", rs.getString(2));
        assertNull(rs.getString("noSuchColumn"));
        assertTrue(rs.next());
        // The beta row's strNote is NULL, and getInteger gives null for it.
        assertNull(rs.getInteger("strNote"));
        assertFalse(rs.next());
    }

    @Test
    void keyedMapUsesUpperCaseKeysAndColumns() throws Exception {
        // Keys are the upper-cased strName values, so beta becomes BETA. Column names inside each
        // row map are upper-cased too.
        HashMap<String, HashMap<String, String>> map = queryHosts().toKeyedMap("strname");
        assertEquals("23", map.get("BETA").get("NPORT"));
        assertEquals(2, map.size());
    }

    @Test
    void xmlRoundTripsThroughParseRows() throws Exception {
        ResultSetParser rs = queryHosts();
        // toXml(1) gives the header row of upper-cased names and then only the first data row,
        // alpha, whose note a<b comes back unescaped.
        ArrayList<ArrayList<String>> rows = ResultSetParser.parseRows(rs.toXml(1));
        assertEquals(2, rows.size());
        assertEquals("STRNAME", rows.get(0).get(0));
        assertEquals("a<b", rows.get(1).get(2));
        // toXml(0) gives all three rows: the header, alpha and beta.
        assertEquals(3, ResultSetParser.parseRows(rs.toXml(0)).size());
        // toText escapes the less-than sign inside a cell.
        assertTrue(rs.toText(null).contains("<td>a&lt;b</td>"));
    }
}
