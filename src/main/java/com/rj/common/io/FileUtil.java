package com.rj.common.io;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;

// Directory listings, recursive deletes and the numbered names (base.0, base.1, ...) of rotating files.
public class FileUtil {
	// The files under dir, and under its sub directories when recursive, sorted by path. A missing dir gives an empty list.
	public static ArrayList<File> listFiles(String dir, boolean recursive) {
		ArrayList<File> result = new ArrayList<File>();
		collect(new File(dir), recursive, false, result);
		return result;
	}

	// The absolute paths of the files whose name matches the glob nameFilter (e.g. "*.log"); an empty filter matches all.
	public static ArrayList<String> listFiles(String dir, String nameFilter, Boolean recursive) {
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + (nameFilter == null || nameFilter.isEmpty() ? "*" : nameFilter));
		ArrayList<String> result = new ArrayList<String>();
		for (File file : listFiles(dir, recursive)) {
			if (matcher.matches(file.toPath().getFileName()))
				result.add(file.getAbsolutePath());
		}
		return result;
	}

	// Like listFiles, with the directories listed as well.
	public static ArrayList<File> listTree(String dir, boolean recursive) {
		ArrayList<File> result = new ArrayList<File>();
		collect(new File(dir), recursive, true, result);
		return result;
	}

	private static void collect(File dir, boolean recursive, boolean withDirectories, ArrayList<File> result) {
		File[] entries = dir.listFiles();
		if (entries == null)
			return;
		Arrays.sort(entries);
		for (File entry : entries) {
			if (entry.isDirectory()) {
				if (withDirectories)
					result.add(entry);
				if (recursive)
					collect(entry, true, withDirectories, result);
			} else {
				result.add(entry);
			}
		}
	}

	// Deletes dir with everything under it.
	public static void deleteDirectory(File dir) {
		File[] entries = dir.listFiles();
		if (entries != null) {
			for (File entry : entries)
				deleteDirectory(entry);
		}
		dir.delete();
	}

	// Leaves dir existing and empty.
	public static void prepareDirectory(File dir) {
		deleteDirectory(dir);
		dir.mkdirs();
	}

	// Deletes the files under dir (sub directories included) last modified before the given epoch milliseconds.
	public static void deleteOlderThan(File dir, Long epochMillis) {
		for (File file : listFiles(dir.getPath(), true)) {
			if (file.lastModified() < epochMillis)
				file.delete();
		}
	}

	// The existing baseName.N with the highest N, or null when there is none.
	public static String getLatestFileName(String baseName) {
		return findNumbered(baseName, true);
	}

	// The existing baseName.N with the lowest N, or null when there is none.
	public static String getOldestFileName(String baseName) {
		return findNumbered(baseName, false);
	}

	// "base.N" gives "base.N+1".
	public static String getNextFileName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return fileName.substring(0, dot + 1) + (Long.parseLong(fileName.substring(dot + 1)) + 1);
	}

	// N is compared as a number, so base.10 comes after base.9.
	private static String findNumbered(String baseName, boolean highest) {
		File base = new File(baseName);
		String prefix = base.getName() + ".";
		String[] names = base.getAbsoluteFile().getParentFile().list();
		String found = null;
		long foundNumber = 0;
		if (names != null) {
			for (String name : names) {
				String suffix = name.substring(Math.min(prefix.length(), name.length()));
				if (name.startsWith(prefix) && suffix.matches("[0-9]+")) {
					long number = Long.parseLong(suffix);
					if (found == null || (highest ? number > foundNumber : number < foundNumber)) {
						found = baseName + "." + suffix;
						foundNumber = number;
					}
				}
			}
		}
		return found;
	}
}
