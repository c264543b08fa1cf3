/*
 * Checks RegistryUtilities.query on the local host with empty credentials. In Field mode the test
 * expects rows from which ColumnLookup.getColumnValue finds the named values of a key. In Keys
 * mode it expects one single-column row for each subkey.
 */
package com.rj.common.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.brirevex.ColumnLookup;

class RegistryUtilitiesTest {
    private final Logger logger = Logger.getLogger("test");

    @Test
    void namedValueAndKeyListingComeFromTheSampleFile() {
        ArrayList<ArrayList<String>> values = RegistryUtilities.query("127.0.0.1", "", "", "Field",
                "HKEY_LOCAL_MACHINE", "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", logger);
        assertEquals("Windows Server 2019 Standard", ColumnLookup.getColumnValue(values, "ProductName"));
        assertEquals("C:\\Windows", ColumnLookup.getColumnValue(values, "SystemRoot"));

        ArrayList<ArrayList<String>> keys = RegistryUtilities.query("127.0.0.1", "", "", "Keys",
                "HKEY_LOCAL_MACHINE", "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall", logger);
        // ArrayList.equals compares element by element with any List, so the answer must hold
        // exactly these two one-name rows, in this order.
        assertEquals(List.of(List.of("7-Zip"), List.of("Notepad++")), keys);
    }
}
