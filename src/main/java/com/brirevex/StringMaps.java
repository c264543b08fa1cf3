/*
 * Stateless static helpers for string maps and lists. They cover case-insensitive option lookup,
 * value-to-position indexes, simple properties parsing, map merging and comparing, fallback
 * lookup, joining sorted keys, and flag maps built from comma lists. No method depends on another
 * or on shared state.
 */
package com.brirevex;

import com.rj.common.io.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class StringMaps {
    public StringMaps() {
    }

    /**
     * Returns the matching option as written in the array, or null if key is null or nothing
     * matches. Every element must be a String, or the cast fails.
     */
    public static String findOption(Object[] options, String key) {
        String result = null;
        Boolean hasMatch = Boolean.valueOf(false);

        if (key != null) {
            for (Object currentOption : options) {
                String optionString = (String)currentOption;
                if ((!hasMatch.booleanValue()) &&
                        (key.compareToIgnoreCase(optionString) == 0)) {
                    result = optionString;
                }
            }
        }
        return result;
    }

    /**
     * Maps each item to its zero-based position. A repeated item keeps its last position, so [a,
     * b, a] gives a=2, b=1. Null input returns null rather than an empty map.
     */
    public static HashMap<String, Integer> indexListOf(ArrayList<String> itemArray)
    {
        HashMap result = new HashMap();

        if (itemArray != null) {
            Integer i = Integer.valueOf(0);

            for (String currentElement : itemArray) {
                result.put(currentElement, i);
                i = Integer.valueOf(i.intValue() + 1);
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Same as indexListOf, for an array.
     */
    public static HashMap<String, Integer> indexArrayOf(String[] itemArray)
    {
        HashMap result = new HashMap();

        if (itemArray != null) {
            Integer i = Integer.valueOf(0);
            for (String currentElement : itemArray) {
                result.put(currentElement, i);
                i = Integer.valueOf(i.intValue() + 1); }
        } else {
            result = null;
        }

        return result;
    }

    public static HashMap<String, String> parseProperties(String propertiesString)
    {
        HashMap result = new HashMap();

        if (propertiesString != null) {
            // Null input returns an empty map.
            String[] propertyLines = StringUtils.split(propertiesString, "\n");

            for (String currentLine : propertyLines) {
                // Skips empty lines, blank lines and lines starting with '#'; keys and values are
                // not trimmed.
                if ((currentLine != null) && (currentLine.length() > 0) && (!StringUtils.isBlank(currentLine)) && (currentLine.charAt(0) != '#'))
                {
                    // Splits at the first '=' only, so "url=a=b" gives key "url" and value "a=b";
                    // a line without '=' maps its whole text to "".
                    String[] keyValue = StringUtils.split(currentLine, "=", 2);

                    if (keyValue.length == 2)
                        result.put(keyValue[0], keyValue[1]);
                    else {
                        result.put(keyValue[0], "");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Entries of the second map override the first on shared keys. Neither map may be null,
     * because both are iterated directly.
     */
    public static HashMap<String, String> mergeMaps(HashMap<String, String> firstMap, HashMap<String, String> secondMap)
    {
        HashMap result = new HashMap();

        for (Iterator keyIterator = firstMap.keySet().iterator(); keyIterator.hasNext(); ) { Object key = keyIterator.next();
            result.put(key, firstMap.get(key));
        }
        for (Iterator keyIterator = secondMap.keySet().iterator(); keyIterator.hasNext(); ) { Object key = keyIterator.next();
            result.put(key, secondMap.get(key));
        }
        return result;
    }

    // True when every entry of the first map is found in the second, either as is or with upper-cased keys
    public static boolean sameKeysAndValues(HashMap<String, String> firstMap, HashMap<String, String> secondMap)
    {
        Boolean result = Boolean.valueOf(true);
        Boolean exactMatch = Boolean.valueOf(true);
        Boolean upperCaseMatch = Boolean.valueOf(true);

        // A key with a null value in the first map only needs to exist in the second. The
        // upper-case pass runs only if the exact pass fails.
        for (Iterator<String> keyIterator = firstMap.keySet().iterator(); keyIterator.hasNext(); ) { String key = keyIterator.next();
            if (!secondMap.containsKey(key))
                exactMatch = Boolean.valueOf(false);
            else if (firstMap.get(key) != null) {
                int comparison = firstMap.get(key).compareTo(secondMap.get(key));
                if (comparison != 0) {
                    exactMatch = Boolean.valueOf(false);
                }
            }
        }
        if (!exactMatch.booleanValue())
            for (Iterator<String> keyIterator = firstMap.keySet().iterator(); keyIterator.hasNext(); ) { String key = keyIterator.next();
                if (!secondMap.containsKey(key.toUpperCase()))
                    upperCaseMatch = Boolean.valueOf(false);
                else if (firstMap.get(key) != null) {
                    // The first map's value is upper-cased and compared to the second map's value
                    // under the upper-cased key, so {host=abc} matches {HOST=ABC} but not
                    // {HOST=abc}.
                    int comparison = StringUtils.toUpper(firstMap.get(key)).compareTo(secondMap.get(key.toUpperCase()));
                    if (comparison != 0) {
                        upperCaseMatch = Boolean.valueOf(false);
                    }
                }
            }
        if ((!exactMatch.booleanValue()) && (!upperCaseMatch.booleanValue())) {
            result = Boolean.valueOf(false);
        }

        return result.booleanValue();
    }

    public static String lookupValue(String valueKey, String defaultKey, HashMap<String, String> primaryMap, HashMap<String, String> secondaryMap)
    {
        String newValue = null;

        // The primary value is used only if the key exists and the value is neither null nor the
        // text "null" in any case; otherwise the secondary map's value under defaultKey is
        // returned, which may be null.
        if ((primaryMap.containsKey(valueKey)) && (primaryMap.get(valueKey) != null) && (primaryMap.get(valueKey).compareToIgnoreCase("null") != 0))
        {
            newValue = primaryMap.get(valueKey);
        }
        else {
            newValue = secondaryMap.get(defaultKey);
        }

        return newValue;
    }

    public static String keysToString(HashMap<String, Integer> sourceMap)
    {
        String result = "";

        // Keys are sorted and each is followed by '#', so keys {b, a} give "a#b#"; a null or empty
        // map gives "".
        if ((sourceMap != null) && (sourceMap.size() > 0)) {
            String[] result_array = new String[sourceMap.size()];
            Integer i = Integer.valueOf(0);

            for (Iterator keyIterator = sourceMap.keySet().iterator(); keyIterator.hasNext(); ) { Object key = keyIterator.next();
                result_array[i.intValue()] = ((String)key);
                i = Integer.valueOf(i.intValue() + 1);
            }

            Arrays.sort(result_array);

            StringBuffer stringBuffer = new StringBuffer();

            for (String element : result_array) {
                stringBuffer.append(element + "#");
            }

            result = stringBuffer.toString();
        }

        return result;
    }

    public static HashMap<String, Integer> toFlagMap(String group)
    {
        HashMap result = new HashMap();

        // Each comma-separated piece maps to 1, so duplicates collapse into one key.
        String[] groupArray = StringUtils.split(group, ",");

        for (String element : groupArray)
            result.put(element, Integer.valueOf(1));
        return result;
    }
}
