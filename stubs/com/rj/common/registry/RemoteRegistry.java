package com.rj.common.registry;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the remote registry service of a Windows host, which this machine lacks. It serves
 * only this machine (a loopback address or its own name), and its keys are those of a registry
 * export in .reg format (regedit's "Windows Registry Editor Version 5.00" text, UTF-16 or UTF-8):
 * the file named by the system property registry.file, by default install/conf/registry/sample.reg.
 * String values are unescaped, dword values given in decimal, hex values as their hex digits.
 */
public class RemoteRegistry {
    // Upper-cased key path -> the key's values, in file order.
    private final TreeMap<String, LinkedHashMap<String, String>> keys = new TreeMap<String, LinkedHashMap<String, String>>();
    // Upper-cased key path -> the key's path as written.
    private final TreeMap<String, String> names = new TreeMap<String, String>();

    public static RemoteRegistry connect(String host, String user, String password) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress() && !host.equalsIgnoreCase(Files.readString(Path.of("/proc/sys/kernel/hostname")).trim()))
            throw new IOException("The network path was not found: " + host);
        return new RemoteRegistry(Path.of(System.getProperty("registry.file", "install/conf/registry/sample.reg")));
    }

    private RemoteRegistry(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        String text = (bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE)
                ? new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE)
                : new String(bytes, StandardCharsets.UTF_8);
        LinkedHashMap<String, String> values = null;
        for (String line : text.replace("\\\r\n", "").replace("\\\n", "").split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                String key = line.substring(1, line.length() - 1);
                for (int i = key.indexOf('\\'); i > 0; i = key.indexOf('\\', i + 1))
                    names.putIfAbsent(key.substring(0, i).toUpperCase(), key.substring(0, i));
                names.put(key.toUpperCase(), key);
                values = keys.computeIfAbsent(key.toUpperCase(), k -> new LinkedHashMap<String, String>());
            } else if (values != null && (line.startsWith("\"") || line.startsWith("@="))) {
                int eq = line.startsWith("@=") ? 1 : line.indexOf("\"=") + 1;
                String name = line.startsWith("@=") ? "(Default)" : unescape(line.substring(1, eq - 1));
                values.put(name, data(line.substring(eq + 1)));
            }
        }
    }

    private static String unescape(String s) {
        return s.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static String data(String text) {
        if (text.startsWith("\""))
            return unescape(text.substring(1, text.length() - 1));
        if (text.startsWith("dword:"))
            return String.valueOf(Long.parseLong(text.substring(6), 16));
        return text.substring(text.indexOf(':') + 1).replace(",", "").replace(" ", "");
    }

    /** The values of a key, by name; "(Default)" is the key's unnamed value. */
    public LinkedHashMap<String, String> getValues(String key) throws IOException {
        LinkedHashMap<String, String> values = keys.get(key.toUpperCase());
        if (values == null && !names.containsKey(key.toUpperCase()))
            throw new IOException("The system cannot find the key: " + key);
        return values == null ? new LinkedHashMap<String, String>() : values;
    }

    /** The names of the direct subkeys of a key. */
    public ArrayList<String> getSubKeys(String key) throws IOException {
        String prefix = key.toUpperCase() + "\\";
        if (!names.containsKey(key.toUpperCase()))
            throw new IOException("The system cannot find the key: " + key);
        ArrayList<String> subKeys = new ArrayList<String>();
        for (Map.Entry<String, String> entry : names.tailMap(prefix).entrySet()) {
            if (!entry.getKey().startsWith(prefix))
                break;
            if (entry.getKey().indexOf('\\', prefix.length()) < 0)
                subKeys.add(entry.getValue().substring(prefix.length()));
        }
        return subKeys;
    }
}
