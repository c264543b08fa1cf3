package com.rj.discovery;

import com.rj.common.xmlparser.Document;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.logging.Logger;

/** Runs a Line discovery item made of the given FieldItem elements as the engine does, without a database. */
class LineItems {

    static LineDiscovery run(Path root, String fieldItems) throws Exception {
        Files.createDirectories(root.resolve("temp"));
        DiscoveryRules rules = new DiscoveryRules(root.toString(), null, null, null, root.toString(), null,
                Logger.getLogger("discovery-test"));
        LineDiscovery item = new LineDiscovery(new Document("<DiscoveryItem><strName>probe</strName>"
                + "<strType>Line</strType><strTableName>tblProbe</strTableName>" + fieldItems + "</DiscoveryItem>"),
                rules, root.toString());
        item.load();
        item.run(new HashMap<>(), new HashMap<>());
        return item;
    }
}
