/*
 * Runs the ICMP field items inside Table items that have no database, pinging only loopback
 * addresses. tableItem wraps a single field's XML in an item and loads it. The range test runs the
 * whole item and checks which addresses became row keys. The ping test fills the rows of an
 * earlier column by hand and then processes only the ping field, reading each host's 1 or 0 from
 * the field's result rows.
 */
package com.rj.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.rj.common.xmlparser.Document;

/** The ICMP field items run as a Table item runs them; only loopback addresses are pinged. */
class PingFieldItemsTest {

    private static TableDiscoveryItem tableItem(String fieldXml) {
        // These rules use relative install paths and have no connection, so nothing is written to
        // a database.
        DiscoveryRules rules = new DiscoveryRules("install", null, null, null, "install/conf/discoveryrules", null,
                Logger.getLogger("test"));
        TableDiscoveryItem item = new TableDiscoveryItem(new Document("<DiscoveryItem><strName>Loopback</strName>"
                + "<FieldItem><strTableField>strIp</strTableField><strFieldType>String</strFieldType>" + fieldXml
                + "</FieldItem></DiscoveryItem>"), rules, "install/conf/discoveryrules");
        item.load();
        return item;
    }

    @Test
    void discoverIpRangeListsTheLoopbackHostsThatAnswer() {
        TableDiscoveryItem item = tableItem("<strMethod>DiscoverIpRange</strMethod><fIsTableKey>1</fIsTableKey>"
                + "<strTableKeyFieldName>strIp</strTableKeyFieldName><strIpRangeList>127.0.0.1-3</strIpRangeList><nRetry>1</nRetry>");
        item.run(new HashMap<String, String>(), new HashMap<String, Object>());
        assertEquals(Set.of("127.0.0.1", "127.0.0.2", "127.0.0.3"), item.keyedRows.keySet());
    }

    @Test
    void asyncPingMarksEachHostOfTheColumnOneOrZero() {
        TableDiscoveryItem item = tableItem("<strMethod>AsyncPing</strMethod><strIpListField>strIp</strIpListField>"
                + "<strTableKeyFieldName>strIp</strTableKeyFieldName><nTimeoutMs>500</nTimeoutMs><nRetry>0</nRetry>");
        // the column of an earlier field: a loopback host, and one on an interface this machine lacks
        item.keyedRows = new HashMap<String, HashMap<String, String>>();
        for (String host : List.of("127.0.0.1", "fe80::1%nosuch0"))
            item.keyedRows.put(host.toUpperCase(), new HashMap<String, String>(java.util.Map.of("STRIP", host)));
        DiscoveryFieldItem ping = item.fieldItems.get(0);
        ping.process(new HashMap<String, String>());

        HashMap<String, String> marks = new HashMap<String, String>();
        // In each result row, index 2 is the host and index 1 is its mark.
        for (ArrayList<String> row : ping.resultRows)
            marks.put(row.get(2), row.get(1));
        assertEquals(java.util.Map.of("127.0.0.1", "1", "fe80::1%nosuch0", "0"), marks);
    }
}
