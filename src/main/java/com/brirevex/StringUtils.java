package com.brirevex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /** True for null, empty or whitespace only. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /** True when Integer.parseInt accepts the text. */
    public static boolean isNumeric(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The text with &amp;, &lt; and &gt; escaped for an XML element; null stays null. */
    public static String escapeXml(String text) {
        return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static boolean isEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * The tokens between separators, where every character of separators separates; empty
     * tokens are dropped, so null or "" gives an empty array.
     */
    public static String[] split(String text, String separators) {
        if (text == null)
            return new String[0];
        StringTokenizer tokenizer = new StringTokenizer(text, separators);
        String[] result = new String[tokenizer.countTokens()];
        for (int i = 0; i < result.length; i++)
            result[i] = tokenizer.nextToken();
        return result;
    }

    /**
     * Splits at the literal delimiter and keeps empty fields. A positive limit gives at most that
     * many pieces, the last holding the rest; a negative one gives all pieces.
     */
    public static String[] split(String text, String delimiter, int limit) {
        if (text == null)
            return new String[0];
        return text.split(Pattern.quote(delimiter), limit);
    }

    /** Replaces every occurrence of the literal from. */
    public static String replace(String text, String from, String to) {
        return text == null ? null : text.replace(from, to);
    }

    /** Trims whitespace and control characters (CR, LF) from both ends; null stays null. */
    public static String clean(String text) {
        return text == null ? null : text.trim();
    }

    public static String trimEnd(String text) {
        return text == null ? null : text.stripTrailing();
    }

    public static String trimTrailingComma(String text) {
        if (text != null && text.endsWith(","))
            return text.substring(0, text.length() - 1);
        return text;
    }

    public static String trimTrailingNewline(String text) {
        if (text == null)
            return "";
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r'))
            end--;
        return text.substring(0, end);
    }

    public static String removeWhitespace(String text) {
        return text.replaceAll("\\s", "");
    }

    /** Column name from a field definition without blanks or line breaks. */
    public static String normalizeKey(String text) {
        return removeWhitespace(text);
    }

    public static String toUpper(String text) {
        return text == null ? null : text.toUpperCase();
    }

    /** True when the text holds a character that breaks the XML or SQL it is sent in. */
    public static boolean hasInvalidChars(String text) {
        return indexOfAny(text, "<>&'\"") > -1;
    }

    /** Index of the first character of text that is one of chars, or -1. */
    public static int indexOfAny(String text, String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) > -1)
                return i;
        }
        return -1;
    }

    /** Start of the occurrence-th (1 = first) match of the literal pattern, from the start or the end; -1 if none. */
    public static int indexOf(String text, String pattern, int occurrence, boolean fromStart) {
        return indexOfRegex(text, Pattern.quote(pattern), occurrence, fromStart, true);
    }

    /** Start of the occurrence-th (1 = first) match of the regex, from the start or the end; -1 if none. */
    public static int indexOfRegex(String text, String regex, int occurrence, boolean fromStart, boolean caseSensitive) {
        Matcher matcher = Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE).matcher(text);
        ArrayList<Integer> starts = new ArrayList<Integer>();
        while (matcher.find())
            starts.add(matcher.start());
        int index = fromStart ? occurrence - 1 : starts.size() - occurrence;
        return index >= 0 && index < starts.size() ? starts.get(index) : -1;
    }

    /**
     * Offset of a word, words being runs of characters not in separators. From the top it is the
     * start of the word after the first count words ("ab, cd", " ,;", 1, true gives 4); from the
     * bottom the start of the (count-1)-th word from the end ("ab, cd ef", " ", 2, false gives 7).
     * -1 when there is no such word.
     */
    public static int findWordPosition(String text, String separators, int count, Boolean fromTop) {
        ArrayList<Integer> starts = new ArrayList<Integer>();
        for (int i = 0; i < text.length(); i++) {
            if (separators.indexOf(text.charAt(i)) < 0 && (i == 0 || separators.indexOf(text.charAt(i - 1)) > -1))
                starts.add(i);
        }
        int word = Boolean.FALSE.equals(fromTop) ? starts.size() - count + 1 : count;
        return word >= 0 && word < starts.size() ? starts.get(word) : -1;
    }

    /** The first @name@ placeholder at or after from, delimiters included, or null. */
    public static String findPlaceholder(String text, Integer from) {
        int open = text.indexOf('@', from);
        int close = open < 0 ? -1 : text.indexOf('@', open + 1);
        return close < 0 ? null : text.substring(open, close + 1);
    }

    /** The rows as CSV lines: cells separated by commas, rows by line breaks. */
    public static String joinRows(ArrayList<ArrayList<String>> rows) {
        StringBuilder result = new StringBuilder();
        if (rows != null) {
            for (ArrayList<String> row : rows)
                result.append(String.join(",", row)).append("\n");
        }
        return result.toString();
    }

    public static String toHex(byte[] data) {
        return HexFormat.of().formatHex(data);
    }

    public static String repeat(int count, String text) {
        return text.repeat(count);
    }

    /** The text repeated and cut to exactly length characters. */
    public static String repeatToLength(int length, String text) {
        return text.repeat(length / text.length() + 1).substring(0, length);
    }

    /** Copies length bytes of the text (one byte a character) into buffer from offset. */
    public static void copyInto(byte[] buffer, String text, int offset, int length) {
        System.arraycopy(text.getBytes(StandardCharsets.ISO_8859_1), 0, buffer, offset, length);
    }
}
