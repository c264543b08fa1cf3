/*
 * Each address is turned into an unsigned 32-bit number held in a long, the numbers are counted
 * through, and each is turned back into dotted text. The mask and subnet helpers use the same
 * conversion.
 */
package com.brirevex;

import java.util.ArrayList;

/**
 * IPv4 address lists. A range text is a list separated by commas or blanks of single hosts,
 * ranges "10.0.0.1-10.0.0.9" or "10.0.0.1-9" (the end may give the last octet only) and
 * networks "10.0.0.0/30".
 */
public class HostExpander {

    public static ArrayList<String> expand(String range) {
        ArrayList<String> hosts = new ArrayList<String>();
        for (String part : StringUtils.split(range, ", ")) {
            int dash = part.indexOf('-');
            int slash = part.indexOf('/');
            if (dash > 0 && isIPv4Address(part.substring(0, dash))) {
                String first = part.substring(0, dash);
                String last = part.substring(dash + 1);
                if (last.indexOf('.') < 0)
                    last = first.substring(0, first.lastIndexOf('.') + 1) + last;
                for (long ip = toNumber(first); ip <= toNumber(last); ip++)
                    hosts.add(toText(ip));
            } else if (slash > 0 && isIPv4Address(part.substring(0, slash))) {
                long mask = (0xFFFFFFFFL << (32 - Integer.parseInt(part.substring(slash + 1)))) & 0xFFFFFFFFL;
                long network = toNumber(part.substring(0, slash)) & mask;
                for (long ip = network; ip <= (network | (~mask & 0xFFFFFFFFL)); ip++)
                    hosts.add(toText(ip));
            } else {
                // A host name or a single address is kept as given.
                hosts.add(part);
            }
        }
        return hosts;
    }

    public static boolean isIPv4Address(String text) {
        return text != null && text.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    }

    /** The classful mask of the address: 255.0.0.0 below 128, 255.255.0.0 below 192, else 255.255.255.0. */
    public static String calculateSubnetMask(String ipAddress) {
        long first = toNumber(ipAddress) >> 24;
        if (first < 128)
            return "255.0.0.0";
        if (first < 192)
            return "255.255.0.0";
        return "255.255.255.0";
    }

    public static String calculateSubnetAddress(String ipAddress, String subnetMask) {
        return toText(toNumber(ipAddress) & toNumber(subnetMask));
    }

    private static long toNumber(String ipAddress) {
        if (!isIPv4Address(ipAddress))
            throw new IllegalArgumentException("Not an IPv4 address:" + ipAddress);
        long result = 0;
        for (String octet : ipAddress.split("\\."))
            result = result * 256 + Integer.parseInt(octet);
        return result;
    }

    private static String toText(long ip) {
        return (ip >> 24) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255);
    }
}
