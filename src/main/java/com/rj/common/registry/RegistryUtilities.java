package com.rj.common.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

/** Reads keys of the registry of a Windows host. */
public class RegistryUtilities {

    /**
     * queryType "Field": row 0 holds the value names of the key rootKey\path, row 1 their values.
     * Any other type: one row per subkey of that key, holding its name. An empty list when the key
     * cannot be read; never null.
     */
    public static ArrayList<ArrayList<String>> query(String ip, String user, String password, String queryType,
            String rootKey, String path, Logger logger) {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        String key = (path == null || path.isEmpty()) ? rootKey : rootKey + "\\" + path;
        try {
            RemoteRegistry registry = RemoteRegistry.connect(ip, user, password);
            if ("Field".equalsIgnoreCase(queryType)) {
                LinkedHashMap<String, String> values = registry.getValues(key);
                rows.add(new ArrayList<String>(values.keySet()));
                rows.add(new ArrayList<String>(values.values()));
            } else {
                for (String subKey : registry.getSubKeys(key)) {
                    ArrayList<String> row = new ArrayList<String>();
                    row.add(subKey);
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            logger.severe("RegistryUtilities:" + ip + ":" + key + ":" + e.getMessage());
        }
        return rows;
    }
}
