package com.rj.common.compression;

import com.rj.common.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// Zips a directory into a new zip file and unzips a zip file into a directory.
public class CompressionUilities {
	/**
	 * Zips every file under dir, named by its path relative to dir, into a new zip file created in
	 * tempDir. Returns the zip's path, or null when dir holds no file.
	 */
	public static String zipDirectory(String dir, String tempDir) throws IOException {
		File root = new File(dir);
		ArrayList<File> files = FileUtil.listFiles(dir, true);
		if (files.isEmpty())
			return null;
		File zip = File.createTempFile("zip", ".zip", new File(tempDir));
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File file : files) {
				out.putNextEntry(new ZipEntry(root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
				Files.copy(file.toPath(), out);
				out.closeEntry();
			}
		}
		return zip.getAbsolutePath();
	}

	// Writes every entry of zipFile under destDir, creating the directories it needs.
	public static void unzip(String zipFile, String destDir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
