package com.brirevex;

/**
 * Flags are written as "1"/"0" in the XML files and may also be given as true/false or yes/no.
 */
public class BooleanParser {

    /** "1", "true" and "yes" (any case) are true; anything else, null included, is false. */
    public static Boolean parse(String text) {
        if (text == null)
            return false;
        String value = text.trim();
        return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    /** Non-zero is true; null and 0 are false. */
    public static Boolean fromInteger(Integer value) {
        return value != null && value.intValue() != 0;
    }

    /** "1" for true, "0" for false or null. */
    public static String toFlag(Boolean value) {
        return Boolean.TRUE.equals(value) ? "1" : "0";
    }

    public static Integer toInteger(Boolean value) {
        return Boolean.TRUE.equals(value) ? 1 : 0;
    }
}
