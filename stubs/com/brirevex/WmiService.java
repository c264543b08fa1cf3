package com.brirevex;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the WMI service of a Windows host (connect to a namespace, run a WQL query), which
 * this machine lacks. It serves only this machine (a loopback address or its own name) in the
 * namespace root\cimv2, and answers the classes Win32_OperatingSystem, Win32_ComputerSystem and
 * Win32_Process from this machine's own facts (/etc/os-release, /proc, the Java runtime). It reads
 * "SELECT * | a, b FROM Class [WHERE prop = 'value']".
 */
public class WmiService {
    private static final Pattern WQL = Pattern.compile(
            "\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|(\\S+)))?\\s*",
            Pattern.CASE_INSENSITIVE);

    public static WmiService connect(String host, String namespace, String user, String password) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress() && !host.equalsIgnoreCase(hostName()))
            throw new IOException("The RPC server is unavailable: " + host);
        if (!namespace.replace('/', '\\').equalsIgnoreCase("root\\cimv2"))
            throw new IOException("Invalid namespace: " + namespace);
        return new WmiService();
    }

    /** One property map per object, properties in the order the query names them. */
    public ArrayList<LinkedHashMap<String, String>> execQuery(String wql) throws IOException {
        Matcher m = WQL.matcher(wql);
        if (!m.matches())
            throw new IOException("Invalid query: " + wql);
        ArrayList<LinkedHashMap<String, String>> result = new ArrayList<LinkedHashMap<String, String>>();
        for (LinkedHashMap<String, String> object : instances(m.group(2))) {
            if (m.group(3) != null) {
                String wanted = m.group(4) != null ? m.group(4) : m.group(5) != null ? m.group(5) : m.group(6);
                if (!wanted.equalsIgnoreCase(property(object, m.group(3))))
                    continue;
            }
            if (m.group(1).trim().equals("*")) {
                result.add(object);
                continue;
            }
            LinkedHashMap<String, String> selected = new LinkedHashMap<String, String>();
            for (String name : m.group(1).split(","))
                selected.put(name.trim(), property(object, name.trim()));
            result.add(selected);
        }
        return result;
    }

    private static String property(LinkedHashMap<String, String> object, String name) throws IOException {
        for (String key : object.keySet())
            if (key.equalsIgnoreCase(name))
                return object.get(key);
        throw new IOException("Invalid query: no property " + name);
    }

    private static ArrayList<LinkedHashMap<String, String>> instances(String wmiClass) throws IOException {
        ArrayList<LinkedHashMap<String, String>> list = new ArrayList<LinkedHashMap<String, String>>();
        LinkedHashMap<String, String> o = new LinkedHashMap<String, String>();
        if (wmiClass.equalsIgnoreCase("Win32_OperatingSystem")) {
            // Caption is PRETTY_NAME from /etc/os-release, falling back to the os.name property,
            // and Version is the Java os.version value, where WMI reports the Windows product name
            // and build number.
            o.put("Caption", osRelease("PRETTY_NAME", System.getProperty("os.name")));
            o.put("Version", System.getProperty("os.version"));
            o.put("OSArchitecture", System.getProperty("os.arch"));
            o.put("CSName", hostName());
            o.put("TotalVisibleMemorySize", memInfo("MemTotal"));
            o.put("FreePhysicalMemory", memInfo("MemFree"));
            list.add(o);
        } else if (wmiClass.equalsIgnoreCase("Win32_ComputerSystem")) {
            o.put("Name", hostName());
            o.put("NumberOfLogicalProcessors", String.valueOf(Runtime.getRuntime().availableProcessors()));
            o.put("TotalPhysicalMemory", String.valueOf(Long.parseLong(memInfo("MemTotal")) * 1024));
            list.add(o);
        } else if (wmiClass.equalsIgnoreCase("Win32_Process")) {
            // Each process carries only ProcessId and Name, so selecting any other Win32_Process
            // property, such as CommandLine, fails with "no property" here, where WMI returns it.
            for (ProcessHandle p : ProcessHandle.allProcesses().toList()) {
                LinkedHashMap<String, String> process = new LinkedHashMap<String, String>();
                process.put("ProcessId", String.valueOf(p.pid()));
                process.put("Name", p.info().command().map(c -> Path.of(c).getFileName().toString()).orElse(""));
                list.add(process);
            }
        } else {
            throw new IOException("Invalid class: " + wmiClass);
        }
        return list;
    }

    private static String hostName() throws IOException {
        return Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
    }

    private static String osRelease(String name, String fallback) throws IOException {
        for (String line : Files.readAllLines(Path.of("/etc/os-release")))
            if (line.startsWith(name + "="))
                return line.substring(name.length() + 1).replace("\"", "");
        return fallback;
    }

    // The value in kB.
    private static String memInfo(String name) throws IOException {
        for (String line : Files.readAllLines(Path.of("/proc/meminfo")))
            if (line.startsWith(name + ":"))
                return line.substring(name.length() + 1).replace("kB", "").trim();
        return null;
    }
}
