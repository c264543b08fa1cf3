package com.brirevex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/** Lookups in header rows and result tables (row 0 holds the column names). */
public class ColumnLookup {

    public static ArrayList<String> toList(String[] values) {
        return new ArrayList<String>(Arrays.asList(values));
    }

    /** Index of the entry equal to name, ignoring case, or -1. */
    public static Integer find(ArrayList<String> header, String name) {
        for (int i = 0; i < header.size(); i++) {
            if (header.get(i) != null && header.get(i).equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    /** The value under the named column in the first row after the header, or null. */
    public static String getColumnValue(ArrayList<ArrayList<String>> rows, String name) {
        int index = find(rows.get(0), name);
        if (index < 0 || rows.size() < 2)
            return null;
        return rows.get(1).get(index);
    }

    /** The first row after the header, keyed by the upper-cased column names. */
    public static HashMap<String, String> getRowValues(ArrayList<ArrayList<String>> rows) {
        HashMap<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < rows.get(0).size(); i++)
            result.put(rows.get(0).get(i).toUpperCase(), rows.get(1).get(i));
        return result;
    }

    public static String toCsv(Collection<String> values) {
        return String.join(",", values);
    }

    public static void logRows(Logger logger, ArrayList<ArrayList<String>> rows) {
        if (rows == null)
            return;
        for (ArrayList<String> row : rows)
            logger.info(String.join(",", row));
    }

    /** The directories among the listed files. */
    public static ArrayList<File> filterFiles(List<File> files) {
        ArrayList<File> result = new ArrayList<File>();
        for (File file : files) {
            if (file.isDirectory())
                result.add(file);
        }
        return result;
    }
}
