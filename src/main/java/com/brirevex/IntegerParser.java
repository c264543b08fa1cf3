package com.brirevex;

public class IntegerParser {

    /** The integer in the text, or null when the text is null or not an integer. */
    public static Integer parseIntOrNull(String text) {
        if (text == null)
            return null;
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
