package com.brirevex;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

/** Runs a WQL query on the WMI service of a host. Row 0 of the result holds the column names. */
public class WmiQueryRunner {

    /**
     * The objects the query returns as rows of text, after a header row of property names. An
     * empty list when nothing matches or the host cannot be queried; never null.
     */
    public static ArrayList<ArrayList<String>> runWmiQuery(String ip, String namespacePath, String user,
            String password, String wql, Logger logger) {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        if (namespacePath == null || namespacePath.isEmpty())
            namespacePath = "root\\cimv2";
        try {
            WmiService service = WmiService.connect(ip, namespacePath, user, password);
            for (Map<String, String> object : service.execQuery(wql)) {
                if (rows.isEmpty())
                    rows.add(new ArrayList<String>(object.keySet()));
                ArrayList<String> row = new ArrayList<String>();
                for (String name : rows.get(0))
                    row.add(object.get(name));
                rows.add(row);
            }
        } catch (Exception e) {
            logger.severe("WmiQueryRunner:" + ip + ":" + wql + ":" + e.getMessage());
        }
        return rows;
    }
}
