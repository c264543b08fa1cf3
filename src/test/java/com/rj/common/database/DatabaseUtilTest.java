/*
 * Builds INSERT and UPDATE statements from maps of column names to SQL literals and runs them. It
 * then checks the stored row with existsRecord, including a null column and a quote inside a name.
 */
package com.rj.common.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class DatabaseUtilTest {

    @Test
    void insertUpdateAndExistsRecordUseTheGivenLiterals() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:util", "sa", "")) {
            DatabaseUtil.execute(connection, "CREATE TABLE tblUsers (strUser varchar(20), strRole varchar(20), nLevel int)", DatabaseUtil.DatabaseOperation.NonQuery);
            HashMap<String, String> values = new HashMap<String, String>();
            // Map values go into the SQL as written. String values carry their own quotes, and
            // escape doubles the embedded quote, so o'neil becomes o''neil, as the key below
            // spells it.
            values.put("strUser", "'" + DatabaseUtil.escape("o'neil") + "'");
            // A null map value is stored as SQL NULL. In the key map at 122, a null matches that
            // NULL column.
            values.put("strRole", null);
            values.put("nLevel", "3");
            DatabaseUtil.execute(connection, DatabaseUtil.buildInsert(connection, "tblUsers", values), DatabaseUtil.DatabaseOperation.NonQuery);

            HashMap<String, String> key = new HashMap<String, String>();
            key.put("strUser", "'o''neil'");
            key.put("strRole", null);
            assertTrue(DatabaseUtil.existsRecord(connection, "tblUsers", key));

            values.put("strRole", "'admin'");
            DatabaseUtil.execute(connection, DatabaseUtil.buildUpdate(connection, "tblUsers", values, "strUser = 'o''neil'"), DatabaseUtil.DatabaseOperation.NonQuery);
            // Once strRole holds admin, the key that asks for a null role no longer matches.
            assertFalse(DatabaseUtil.existsRecord(connection, "tblUsers", key));
            key.put("strRole", "'admin'");
            assertTrue(DatabaseUtil.existsRecord(connection, "tblUsers", key));
        }
    }
}
