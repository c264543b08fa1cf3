/*
 * Runs a WMI query at the loopback address with empty credentials and checks the table it returns:
 * the first row holds the requested field names, and the second holds this machine's name and
 * logical processor count.
 */
package com.brirevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class WmiQueryRunnerTest {

    @Test
    void queryForTwoFieldsReturnsThisMachinesValues() throws Exception {
        ArrayList<ArrayList<String>> rows = WmiQueryRunner.runWmiQuery("127.0.0.1", "", "", "",
                "SELECT Name, NumberOfLogicalProcessors FROM Win32_ComputerSystem", Logger.getLogger("test"));

        // The expected name is read from the kernel's hostname file and trimmed of its trailing
        // newline.
        assertEquals(List.of(List.of("Name", "NumberOfLogicalProcessors"),
                List.of(Files.readString(Path.of("/proc/sys/kernel/hostname")).trim(),
                        String.valueOf(Runtime.getRuntime().availableProcessors()))), rows);
    }
}
