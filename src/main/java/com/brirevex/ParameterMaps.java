/*
 * Static helpers for named parameters read from XML and substituted into strings. readParameterMap
 * and readParameterValues read Parameter elements with Key and Value children, and toXml writes a
 * map back in that shape. sameParameters compares two maps, ignoring case in values.
 * expandPlaceholders fills delimited placeholders from a map. resolveParameter first expands the
 * placeholders, then applies an optional named conversion: current time, reverse host lookup, IP
 * range expansion, a JavaScript run through Rhino, a system command, or subnet calculations.
 */
package com.brirevex;

import com.rj.common.io.PathUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class ParameterMaps {
    public static HashMap<String, String> readParameterMap(Document config)
    {
        XmlElement currentElement;
        HashMap<String, String> result = new HashMap();

        ArrayList<XmlElement> xmlRules = config.getElements("Parameter");

        for (Iterator iterator = xmlRules.iterator(); iterator.hasNext();) {
            currentElement = (XmlElement)iterator.next();
            String cKey = currentElement.getText(config, "Key", null);
            String cValue = currentElement.getText(config, "Value", null);

            // Pairs missing either Key or Value are skipped. Keys are upper-cased, so "host" and
            // "HOST" collide and the later one wins.
            if (cKey != null && cValue != null)
                result.put(cKey.toUpperCase(), cValue);
        }
        return result;
    }

    public static ArrayList<String> readParameterValues(Document config)
    {
        XmlElement currentElement;
        ArrayList<String> result = new ArrayList();

        ArrayList<XmlElement> xmlRules = config.getElements("Parameter");

        for (Iterator iterator = xmlRules.iterator(); iterator.hasNext();) {
            currentElement = (XmlElement)iterator.next();
            String cKey = currentElement.getText(config, "Key", null);
            String cValue = currentElement.getText(config, "Value", null);

            // Only Key is required, and values stay in document order. A missing Value or the text
            // "NULL" in any case becomes a null entry, so the list may hold nulls.
            if (cKey != null) {
                if (cValue != null && cValue.compareToIgnoreCase("NULL") == 0)
                    cValue = null;
                result.add(cValue);
            }
        }
        return result;
    }

    public static String toXml(HashMap<String, String> params)
    {
        String result = "";

        if (params != null) {
            // Entry order follows HashMap iteration, so it is not defined. Values go inside CDATA
            // and keys are written raw; a null value becomes the text "null".
            for (Iterator<String> keyIterator = params.keySet().iterator(); keyIterator.hasNext();) { String key = keyIterator.next();
                result = result + "<Parameter>" +

                        "<Key>" + key + "</Key>" +
                        "<Value><![CDATA[" + params.get(key) + "]]></Value>" +

                        "</Parameter>";
            }
        }

        return result;
    }

    public static Boolean sameParameters(HashMap<String, String> sourceParameters, HashMap<String, String> targetParameters)
    {
        Boolean result = true;

        // Two null maps are equal; one null map, or maps of different sizes, are not.
        if (sourceParameters == null && targetParameters == null) {
            result = true;
        } else if ((sourceParameters == null && targetParameters != null) ||
                (targetParameters == null && sourceParameters != null) ||
                (sourceParameters.size() != targetParameters.size())) {
            result = false;
        } else
            for (Iterator keyIterator = sourceParameters.keySet().iterator(); keyIterator.hasNext(); ) { Object key = keyIterator.next();
                // The loop never breaks, and once result is false it stays false. Keys must match
                // exactly, but values are compared ignoring case.
                if (!result || !targetParameters.containsKey(key) ||
                        ((sourceParameters.get(key) == null && targetParameters.get(key) != null) ||
                                (targetParameters.get(key) == null && sourceParameters.get(key) != null)) ||
                        (sourceParameters.get(key) == null) ||
                        (sourceParameters.get(key).compareToIgnoreCase(targetParameters.get(key)) != 0))
                    result = false;
            }
        return result;
    }

    // Replaces placeholders in the value by parameter values, giving up after 100 passes.
    public static String expandPlaceholders(HashMap<String, String> parameters, String value)
    {
        Integer maxCalls = Integer.valueOf(100);
        Integer callCount = Integer.valueOf(0);
        Boolean stringContinue = Boolean.valueOf(true);
        Integer startIndex = Integer.valueOf(0);
        String match = "";

        // A null value or a null map returns the value unchanged.
        if ((value == null) || (parameters == null)) return value;
        do {
            callCount = Integer.valueOf(callCount.intValue() + 1);
            // The counter grows on every pass, including passes that replace something. Reaching
            // 100 returns the partly expanded value, so at most 99 passes do work.
            if (callCount.intValue() >= maxCalls.intValue()) {
                System.out.println("Warning::ReplaceValue call count reached its limit for the value:" + value);
                return value;
            }

            String replaceValue = StringUtils.findPlaceholder(value, startIndex);
            if (replaceValue == null) {
                stringContinue = Boolean.valueOf(false);
            } else {
                // The position comes from indexOf starting at startIndex, so the first occurrence
                // at or after it is replaced.
                String preString = value.substring(0, value.indexOf(replaceValue, startIndex));
                String postString = value.substring(value.indexOf(replaceValue, startIndex) + replaceValue.length());
                // The placeholder's first and last characters are taken as delimiters and dropped;
                // for example, a 6-character match gives a 4-character key.
                String lookupKey = replaceValue.substring(1, replaceValue.length() - 1);

                // The exact key is tried first, then the upper-cased key, which matches the
                // upper-cased keys that readParameterMap produces.
                if ((!parameters.containsKey(lookupKey)) && (!parameters.containsKey(lookupKey.toUpperCase()))) {
                    if (lookupKey.compareToIgnoreCase("CurrentTime()") == 0) {
                        // Seconds since the epoch, cut to an int.
                        Integer currentTime = Integer.valueOf((int)(System.currentTimeMillis() / 1000L));
                        value = preString + currentTime.toString() + postString;
                    } else {
                        // Unknown placeholder: continue searching after it
                        startIndex = Integer.valueOf(preString.length() + replaceValue.length() - 1);
                        if (value.length() < startIndex.intValue())
                            stringContinue = Boolean.valueOf(false);
                    }
                } else {
                    // startIndex is not advanced after a replacement, so the inserted text is
                    // searched again. Values that hold placeholders expand in later passes, up to
                    // the pass limit. A null map value is inserted as "null".
                    if (parameters.containsKey(lookupKey))
                        value = preString + parameters.get(lookupKey) + postString;
                    else
                        value = preString + parameters.get(lookupKey.toUpperCase()) + postString;
                } } } while (stringContinue.booleanValue());

        return value;
    }

    public static String resolveParameter(HashMap<String, String> parameters, String conversionType, String sourceValue, Logger logger, String taskTempFolderPath)
    {
        // Placeholders are always expanded first, so every conversion works on the expanded text.
        String result = expandPlaceholders(parameters, sourceValue);

        // A null or "None" conversion returns only the expansion. Names are compared ignoring
        // case, and an unrecognised name also leaves the expansion as the result.
        if ((conversionType != null) && (conversionType.compareToIgnoreCase("None") != 0)) {
            if (conversionType.compareToIgnoreCase("CurrentTime()") == 0) {
                // This conversion ignores the expanded text and returns the current epoch seconds
                // as a long.
                result = Long.valueOf(System.currentTimeMillis() / 1000L).toString();
            }

            if (conversionType.compareToIgnoreCase("GetHostByAddress(IP_Address)") == 0) {
                try {
                    // The expanded text is taken as a host or address; any lookup failure gives an
                    // empty string.
                    InetAddress address = InetAddress.getByName(result);
                    result = address.getCanonicalHostName();
                } catch (Exception ex) {
                    result = "";
                }
            }

            if (conversionType.compareToIgnoreCase("GenerateIpRange(IP_range)") == 0) {
                try {
                    String ipRange = result;
                    StringBuilder stringBuffer = new StringBuilder();
                    for (String ipAddress : HostExpander.expand(ipRange)) {
                        stringBuffer.append(ipAddress).append(",");
                    }
                    // Expanded addresses are joined with commas and the trailing comma is trimmed;
                    // any exception gives null.
                    result = StringUtils.trimTrailingComma(stringBuffer.toString());
                } catch (Exception e) {
                    ExceptionFormatter.summarize(e);
                    result = null;
                }
            }
            if (conversionType.compareToIgnoreCase("JavaScript") == 0) {
                try {
                    // A Rhino context is entered for each call, with a fresh standard scope. If
                    // evaluation fails, the result stays the expanded text and the error is
                    // logged. Context.exit sits in its own try so it runs after a failure too.
                    Context context = Context.enter();
                    ScriptableObject scope = context.initStandardObjects();

                    logger.finer("Running JavaScript command:\n" + result);
                    result = Context.toString(context.evaluateString(scope, result, "<cmd>", 1, null));
                    logger.finer("JavaScript command returned:" + result);
                } catch (Exception e) {
                    logger.severe("JavaScript command failed.\n" + e.toString());
                }

                try
                {
                    Context.exit();
                }
                catch (Exception e) {}
            }

            if (conversionType.compareToIgnoreCase("System_command") == 0)
            {
                // A file name made unique by the current millis under the task temp folder is
                // passed as both of runCommand's file arguments; result itself is left as the
                // command text.
                String commandFile = PathUtil.normalize(taskTempFolderPath + "/system_command_" + System.currentTimeMillis() + ".txt");
                CommandRunner.runCommand(result, commandFile, commandFile);
            }

            if (conversionType.compareToIgnoreCase("CalculateSubnetMask(IP_Address)") == 0) {
                try {
                    result = HostExpander.calculateSubnetMask(result);
                } catch (Exception e) {
                    result = null;
                }
            }

            if ((conversionType.compareToIgnoreCase("CalculateSubnetAddr(IP,Mask)") == 0) &&
                    (result != null)) {
                try
                {
                    String[] ipAndMask = StringUtils.split(result, ",", 2);
                    String ipAddress = null;
                    String subnetMask = null;

                    if (ipAndMask.length > 0) {
                        ipAddress = ipAndMask[0];
                    }
                    if (ipAndMask.length > 1) {
                        subnetMask = ipAndMask[1];
                    }
                    result = HostExpander.calculateSubnetAddress(ipAddress, subnetMask);
                }
                catch (Exception e) {
                    result = null;
                }
            }
        }

        return result;
    }
}
