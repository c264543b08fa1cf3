package com.rj.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.database.DatabaseUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
		Files.writeString(config, Files.readString(config).replace(">install", ">" + install).replace(":install", ":" + install));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Inventory.main(new String[] {config.toString(), "Hosts", install.resolve("conf/Init.ini").toString()});
		} finally {
			System.setOut(out);
		}
		assertTrue(Files.readString(install.resolve("logs/inventory.log")).contains("Invalid License file"));
		assertFalse(printed.toString().contains("Inventory completed"));
		try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + install + "/db/inventory", "sa", "")) {
			assertEquals(3, count(connection, "tblDiscoveryItems"));
			assertEquals(0, count(connection, "tblHosts"));
		}
	}

	static int count(Connection connection, String table) {
		return DatabaseUtil.execute(connection, "SELECT * FROM " + table, DatabaseUtil.DatabaseOperation.Query).getRowCount();
	}
}
