package com.rj.common.io;

import java.io.File;

// Path helpers.
public class PathUtil {
	/**
	 * Returns the path in the form new File(path).getAbsolutePath() gives, so it matches the keys
	 * built from File objects. A trailing separator is kept, so callers can append a file name
	 * to a directory path (e.g. "/r/menus/" stays "/r/menus/").
	 */
	public static String normalize(String path) {
		String absolute = new File(path).getAbsolutePath();
		if ((path.endsWith("/") || path.endsWith(File.separator)) && !absolute.endsWith(File.separator))
			absolute += File.separator;
		return absolute;
	}
}
