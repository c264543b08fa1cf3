package com.rj.common.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

// Directory listings, recursive deletes, the numbered names (base.0, base.1, ...) of rotating files, and whole-file and CSV reads and writes.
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

	// Reading and writing whole files. Text is UTF-8; binary content goes through readBytes and
	// writeFile(String, byte[]). I/O errors are thrown as UncheckedIOException.
	public static String readFile(String path) {
		return new String(readBytes(path), StandardCharsets.UTF_8);
	}

	public static byte[] readBytes(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// The lines without their "\n" or "\r\n" ends.
	public static String[] readLines(String path) {
		return readFile(path).lines().toArray(String[]::new);
	}

	public static void writeFile(String path, String text) {
		writeFile(path, text.getBytes(StandardCharsets.UTF_8));
	}

	// The file's folder is made when it is missing.
	public static void writeFile(String path, byte[] data) {
		try {
			Files.createDirectories(Paths.get(path).toAbsolutePath().getParent());
			Files.write(Paths.get(path), data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Each line followed by "\n".
	public static void writeLines(String path, String[] lines) {
		StringBuilder text = new StringBuilder();
		for (String line : lines)
			text.append(line).append('\n');
		writeFile(path, text.toString());
	}

	// Copies source over destination; a missing source copies nothing (there is nothing to back up).
	public static void copyFile(File source, File destination) {
		if (!source.exists())
			return;
		try {
			Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Cuts the file to its first length bytes.
	public static void truncateFile(String path, Long length) {
		try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
			file.setLength(length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// A resource such as an icon: from the class path when it is there, otherwise the file of that name.
	public static URL getResource(String name) {
		URL url = FileUtil.class.getClassLoader().getResource(name);
		try {
			return url != null ? url : new File(name).toURI().toURL();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// The non-empty lines from line number firstLine on (0 = header included), each split on the literal separator; empty cells are kept.
	public static ArrayList<ArrayList<String>> readCsv(String path, String separator, int firstLine) {
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		String[] lines = readLines(path);
		for (int i = firstLine; i < lines.length; i++) {
			if (!lines[i].isEmpty())
				rows.add(new ArrayList<String>(Arrays.asList(lines[i].split(Pattern.quote(separator), -1))));
		}
		return rows;
	}

	public static void writeCsv(String path, String separator, ArrayList<ArrayList<String>> rows) {
		String[] lines = new String[rows.size()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = String.join(separator, rows.get(i));
		writeLines(path, lines);
	}

	/**
	 * Keeps the header row (the first) and the rows whose cell in each filter's column (header
	 * name, case-insensitive) contains the filter value, case-insensitive. A blank value or an
	 * unknown column filters nothing. A limit of 0 or more caps the number of rows after the header.
	 */
	public static ArrayList<ArrayList<String>> filterRows(ArrayList<ArrayList<String>> rows, Integer limit, ArrayList<FieldEntry> filters) {
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		if (rows.isEmpty())
			return result;
		ArrayList<String> header = rows.get(0);
		result.add(header);
		for (ArrayList<String> row : rows.subList(1, rows.size())) {
			if (limit >= 0 && result.size() > limit)
				break;
			if (matches(header, row, filters))
				result.add(row);
		}
		return result;
	}

	private static boolean matches(ArrayList<String> header, ArrayList<String> row, ArrayList<FieldEntry> filters) {
		for (FieldEntry filter : filters) {
			if (filter.value == null || filter.value.trim().isEmpty())
				continue;
			for (int column = 0; column < header.size(); column++) {
				if (header.get(column).equalsIgnoreCase(filter.key)
						&& (column >= row.size() || !row.get(column).toLowerCase().contains(filter.value.toLowerCase())))
					return false;
			}
		}
		return true;
	}
}
