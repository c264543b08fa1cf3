/*
 * Zips a directory that holds a text file and a binary file in a subdirectory, writing the archive
 * to a temp folder. It then unzips the archive somewhere else and checks that both files come back
 * with the same content. It also checks that a directory that does not exist yields no archive.
 */
package com.rj.common.compression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rj.common.io.FileUtil;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompressionUilitiesTest {
	@TempDir
	Path dir;

	@Test
	void zipADirectoryThenUnzipItGivesTheSameFiles() throws Exception {
		File source = dir.resolve("db").toFile();
		new File(source, "sub").mkdirs();
		// These raw bytes, some of them outside ASCII, must come back byte for byte, so the
		// archive must not convert the data as text.
		byte[] binary = new byte[] {0, (byte) 0xff, (byte) 0xc3, 10, 13};
		FileUtil.writeFile(new File(source, "db.script").getPath(), "CREATE TABLE t\n");
		FileUtil.writeFile(new File(source, "sub/data.bin").getPath(), binary);
		File temp = dir.resolve("temp").toFile();
		temp.mkdirs();

		// zipDirectory returns the path of the archive it wrote, and unzip reads from that path
		// into target.
		String zip = CompressionUilities.zipDirectory(source.getPath(), temp.getPath());
		File target = dir.resolve("out").toFile();
		CompressionUilities.unzip(zip, target.getPath());

		// With true the listing recurses, so the count of 2 includes the file under sub.
		assertEquals(2, FileUtil.listFiles(target.getPath(), true).size());
		assertEquals("CREATE TABLE t\n", FileUtil.readFile(new File(target, "db.script").getPath()));
		assertArrayEquals(binary, FileUtil.readBytes(new File(target, "sub/data.bin").getPath()));
		// A directory that does not exist gives null in place of an archive path.
		assertNull(CompressionUilities.zipDirectory(dir.resolve("empty").toString(), temp.getPath()));
	}
}
