/*
 * Static helpers for String arrays: one joins the entries with a separator, the other keeps only
 * the entries that differ from a value regardless of case.
 */
package com.brirevex;

import java.util.ArrayList;

public class ArrayUtils {

    public static String join(String[] values, String separator) {
        return String.join(separator, values);
    }

    /** The values without every entry equal to value, ignoring case. */
    public static String[] removeAllIgnoreCase(String[] values, String value) {
        ArrayList<String> result = new ArrayList<String>();
        for (String current : values) {
            // A null value matches no entry, so every entry is kept.
            if (!current.equalsIgnoreCase(value))
                result.add(current);
        }
        return result.toArray(new String[0]);
    }
}
