/*
 * Exercises FileUtil and PathUtil in a temporary directory. It covers numbered rotating file
 * names, plain, recursive, tree and wildcard listings, clearing a directory and deleting by age,
 * and path normalisation. It also covers truncation, line splitting, copying a missing file, and
 * CSV writing, reading and row filtering.
 */
package com.rj.common.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {
	@TempDir
	Path dir;

	private String path(String name) {
		return dir.resolve(name).toString();
	}

	@Test
	void rotatingFileNamesCompareTheSuffixAsANumber() {
		String base = path("events.log");
		// With no numbered files beside the base name, both lookups give null.
		assertNull(FileUtil.getLatestFileName(base));
		assertNull(FileUtil.getOldestFileName(base));
		for (String suffix : new String[] {"2", "9", "10", "old"})
			FileUtil.writeFile(base + "." + suffix, "x");
		// events.logx.1 only starts with the base name, so it must not count as one of its
		// numbered files.
		FileUtil.writeFile(path("events.logx.1"), "x");
		// Suffixes compare as numbers, so 10 is the latest and 2 the oldest, although "10" sorts
		// before "2" as text. The non-numeric old suffix is picked by neither lookup.
		assertEquals(base + ".10", FileUtil.getLatestFileName(base));
		assertEquals(base + ".2", FileUtil.getOldestFileName(base));
		// The name after suffix 9 has suffix 10.
		assertEquals(base + ".10", FileUtil.getNextFileName(base + ".9"));
	}

	@Test
	void listingsAndDirectoryHelpers() {
		new File(path("a/b")).mkdirs();
		FileUtil.writeFile(path("top.xml"), "1");
		FileUtil.writeFile(path("a/b/deep.log"), "2");
		// Without recursion only top-level files are listed. With recursion, files in
		// subdirectories are added, but the directories themselves are not.
		assertEquals(List.of(new File(path("top.xml"))), FileUtil.listFiles(dir.toString(), false));
		assertEquals(List.of(new File(path("a/b/deep.log")), new File(path("top.xml"))), FileUtil.listFiles(dir.toString(), true));
		// listTree also lists the directories a and a/b, ahead of the file they hold.
		assertEquals(List.of(new File(path("a")), new File(path("a/b")), new File(path("a/b/deep.log")), new File(path("top.xml"))),
				FileUtil.listTree(dir.toString(), true));
		// The wildcard listing returns path strings rather than File objects.
		assertEquals(List.of(path("a/b/deep.log")), FileUtil.listFiles(dir.toString(), "*.log", true));
		// A directory that does not exist gives an empty list.
		assertEquals(0, FileUtil.listFiles(path("missing"), true).size());

		// After prepareDirectory no file is left anywhere under a.
		FileUtil.prepareDirectory(new File(path("a")));
		assertEquals(List.of(new File(path("top.xml"))), FileUtil.listFiles(dir.toString(), true));
		// A cutoff one second in the future makes every file older than it, so all of them go.
		FileUtil.deleteOlderThan(dir.toFile(), System.currentTimeMillis() + 1000);
		assertEquals(0, FileUtil.listFiles(dir.toString(), true).size());
	}

	@Test
	void normalizeGivesTheAbsolutePathAndKeepsATrailingSlash() {
		// normalize agrees with File.getAbsolutePath, which merges the doubled slash.
		assertEquals(new File("conf//x.map").getAbsolutePath(), PathUtil.normalize("conf//x.map"));
		// A trailing slash, which File drops, is put back.
		assertEquals(new File("conf").getAbsolutePath() + "/", PathUtil.normalize("conf/"));
	}

	@Test
	void truncateLinesAndCopy() {
		String file = path("records");
		FileUtil.writeFile(file, "5\nhello3\nab");
		// Eight bytes keep one digit, a newline and the six characters of hello3, so "ab" is cut
		// off.
		FileUtil.truncateFile(file, 8L);
		assertEquals("5\nhello3", FileUtil.readFile(file));
		FileUtil.writeFile(file, "a\r\nb\n\nc\n");
		// Both CRLF and LF end a line, and an empty line stays as an empty string. The final
		// newline adds no trailing entry.
		assertArrayEquals(new String[] {"a", "b", "", "c"}, FileUtil.readLines(file));

		// Copying a source that does not exist creates no target.
		FileUtil.copyFile(new File(path("none")), new File(path("copy")));
		assertFalse(new File(path("copy")).exists());
	}

	@Test
	void csvRoundTripAndFilter() {
		String csv = path("hosts.csv");
		ArrayList<ArrayList<String>> rows = new ArrayList<>();
		rows.add(new ArrayList<>(Arrays.asList("Name", "Ip", "Site")));
		rows.add(new ArrayList<>(Arrays.asList("router", "10.0.0.1", "")));
		rows.add(new ArrayList<>(Arrays.asList("Switch-A", "10.0.0.2", "north")));
		rows.add(new ArrayList<>(Arrays.asList("switch-b", "10.0.0.3", "north")));
		FileUtil.writeCsv(csv, ",", rows);
		// The empty Site cell survives the round trip. The last argument of readCsv is how many
		// leading rows to skip, so 1 drops the header row.
		assertEquals(rows, FileUtil.readCsv(csv, ",", 0));
		assertEquals(rows.subList(1, 4), FileUtil.readCsv(csv, ",", 1));

		ArrayList<FieldEntry> filters = new ArrayList<>();
		// Column names and values match regardless of case, so the name filter SWITCH selects
		// Switch-A and switch-b but not router. A filter on a column missing from the header
		// removes no rows.
		filters.add(new FieldEntry("name", "SWITCH", "String"));
		filters.add(new FieldEntry("Site", "", "String"));
		filters.add(new FieldEntry("NotAColumn", "x", "String"));
		assertEquals(List.of(rows.get(0), rows.get(2), rows.get(3)), FileUtil.filterRows(rows, -1, filters));
		// Passing -1 returns the header and every match. Passing 1 keeps the header and only the
		// first matching row.
		assertEquals(List.of(rows.get(0), rows.get(2)), FileUtil.filterRows(rows, 1, filters));
	}
}
