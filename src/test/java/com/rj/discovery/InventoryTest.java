/*
 * Starts Inventory in a child JVM on a copy of the sample installation and checks what it leaves
 * behind. The config is rewritten to point at the copy. The run should exit with status 0, log an
 * invalid licence, and never print that it completed. The database it created is then opened to
 * check that the rules and table definitions were stored and that no host rows were written.
 */
package com.rj.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.database.DatabaseUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryTest {

	@Test
	void loadsTheRulesIntoAFreshDatabaseThenStopsAtTheLicenceCheck(@TempDir Path tmp) throws Exception {
		Path install = DiscoveryEngineTest.copySample(tmp);
		// the sample config with its install folder moved to the temp copy
		Path config = install.resolve("conf/Inventory.xml");
		// Paths in the sample config that begin with install, after ">" or ":", are rewritten to
		// the absolute path of the copy, so the database and logs are written there.
		Files.writeString(config, Files.readString(config).replace(">install", ">" + install).replace(":install", ":" + install));
		// run as the program starts, in a JVM of its own, so the database is read after that JVM has ended
		Process inventory = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), Inventory.class.getName(), config.toString(), "Hosts",
				install.resolve("conf/Init.ini").toString()).redirectErrorStream(true).start();
		// Output is read fully before waitFor, so the child cannot block on a full pipe.
		String printed = new String(inventory.getInputStream().readAllBytes());
		assertEquals(0, inventory.waitFor());
		assertTrue(Files.readString(install.resolve("logs/inventory.log")).contains("Invalid License file"));
		assertFalse(printed.contains("Inventory completed"));
		// This opens the file database the child created under db/inventory in the copy.
		try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + install + "/db/inventory", "sa", "")) {
			assertEquals(3, count(connection, "tblDiscoveryItems"));
			// There is one table for each definition file.
			assertEquals(install.resolve("conf/tables").toFile().list().length,
					DatabaseUtil.getTableDefinitions(connection, new java.util.HashMap<String, Integer>()).size());
			assertEquals(0, count(connection, "tblHosts"));
		}
	}

	/**
	 * Counts a table's rows by selecting all of them.
	 */
	static int count(Connection connection, String table) {
		return DatabaseUtil.execute(connection, "SELECT * FROM " + table, DatabaseUtil.DatabaseOperation.Query).getRowCount();
	}
}
