/*
 * Drives the map and view-generator commands through CommonServerSideUtilitiesTest's run helper.
 * It reuses that class's static server setup, pointed at this class's temp directory. start clears
 * the cached generators and map controller, then adds three hosts for the generated views. Tests
 * pass ids between commands: id pulls an item's strFullName out of a tree listing by name. Results
 * are checked in the returned text, in database rows via sqlValue, and in files under the shared
 * root. All tests share one database and folder, so they look items up by name rather than assume
 * ids.
 */
package com.rj.common.tomcat;

import static com.rj.common.tomcat.CommonServerSideUtilitiesTest.root;
import static com.rj.common.tomcat.CommonServerSideUtilitiesTest.run;
import static com.rj.common.tomcat.CommonServerSideUtilitiesTest.sqlValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The servlet's view generator and map commands, at executeCommand (behind the licence check), on a copy of the
 * sample installation folder and its Network.xml view.
 */
class MapCommandsTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Cleared so the generator tree and map controller are built again from this class's
        // folder, not one from an earlier class.
        CommonServerSideUtilities.viewGenerators = null;
        CommonServerSideUtilities.mapController = null;
        // Must be set before start, which sets up the server in CommonServerSideUtilitiesTest.dir.
        CommonServerSideUtilitiesTest.dir = dir;
        CommonServerSideUtilitiesTest.start();
        for (String host : new String[] {"h1", "h2", "h3"}) {
            DatabaseUtil.execute(CommonServerSideUtilitiesTest.con, "INSERT INTO tblHosts (strHostName, strIpAddr) VALUES ('" + host
                    + "', '127.0.0." + host.charAt(1) + "')", DatabaseOperation.NonQuery);
        }
    }

    // The id of the item named name in a tree listing.
    static String id(String listing, String name) {
        // name goes into the pattern unescaped, so the '.' in "Network.xml" matches any character.
        // Only the first match counts, and its strFullName is read up to the next '<'.
        Matcher m = Pattern.compile("<Name>" + name + "</Name>\\s*<strFullName>([^<]*)<").matcher(listing);
        // null means no item of that name, which tests use to check deletion.
        return m.find() ? m.group(1) : null;
    }

    @Test
    void generatorTree() throws Exception {
        // View-generator ids take the form "network-view:network-view", as used for servers below.
        assertEquals("network-view:network-view", id(run("GetMapGeneratorChild", "Root"), "Network.xml"));
        String servers = "network-view:network-servers";
        run("NewSymbolGenerator", "<Data><strGeneratorName>Racks</strGeneratorName><strParentID>" + servers + "</strParentID></Data>");
        // The name given is ignored: the link generator is listed as NewLinkGenerator, of type
        // LinkAll.
        run("NewLinkGenerator", "<Data><strGeneratorName>x</strGeneratorName><strParentID>" + servers + "</strParentID></Data>");
        String children = run("GetMapGeneratorChild", servers);
        String racks = id(children, "Racks");
        String link = id(children, "NewLinkGenerator");
        assertTrue(children.contains("<Type>LinkAll</Type>"), children);

        String properties = run("GetMapGeneratorProperties", racks);
        // Keeps the CDATA opening of the STRLABEL value ($1) and replaces its text up to the first
        // ']' with "Rack room", then posts the whole property list back under ItemName.
        run("SaveMapGeneratorProperties", "<Data><ItemName>" + racks + "</ItemName>"
                + properties.replaceAll("(<Key>STRLABEL</Key><Value><!\\[CDATA\\[)[^\\]]*", "$1Rack room") + "</Data>");
        assertTrue(run("GetMapGeneratorProperties", racks).contains("Rack room"));
        // Saving rewrites the generator file on disk, not only the in-memory tree.
        assertTrue(Files.readString(Path.of(root + "conf/viewgenerators/Network.xml")).contains("Rack room"));

        // The paste argument is "CopyMapGeneratorEntry#target#source": here Racks is copied under
        // the view root.
        assertEquals("Paste completed", run("PasteMapGeneratorEntry", "CopyMapGeneratorEntry#network-view:network-view#" + racks));
        String copy = id(run("GetMapGeneratorChild", "network-view:network-view"), "Racks");
        // The copy must exist under its new parent with an id of its own.
        assertFalse(copy == null || copy.equals(racks));
        run("DeleteSymbolGenerator", link);
        assertEquals(null, id(run("GetMapGeneratorChild", servers), "NewLinkGenerator"));

        assertEquals("View was generated", run("GenerateView", "network-view:network-view"));
        // Two Rack room symbols: one from the original Racks generator and one from its pasted
        // copy.
        assertEquals("2", sqlValue("SELECT COUNT(*) FROM tblMapSymbols WHERE fDelete = 0 AND strLabel = 'Rack room'"));
    }

    @Test
    void map() {
        assertEquals("View was generated", run("GenerateViewByName", "Network.xml"));
        String view = id(run("GetMapChild", "Root"), "Network.xml");
        // Ids are followed down from Root to the view, then Servers, then h1.
        String servers = id(run("GetMapChild", view), "Servers");
        String h1 = id(run("GetMapChild", servers), "h1");

        // A Severe state must show up as red in h1's item.
        run("SetState", "<Data><Entry strMapId=\"" + h1 + "\" strState=\"Severe\"/></Data>");
        assertTrue(run("GetMapChild", servers).contains("<Name>h1</Name>"), run("GetMapChild", servers));
        // Cuts the listing down to the text between h1's Name and the end of its Item, so the
        // checks see only h1's fields.
        String item = run("GetMapChild", servers).split("<Name>h1</Name>")[1].split("</Item>")[0];
        assertTrue(item.contains("<strColor>red</strColor>"), item);
        assertEquals("Error: some requested Symbols or View Generators not found. Refresh view",
                run("SetState", "<Data><Entry strMapId=\"" + view.split(":")[0] + ":none\" strState=\"Severe\"/></Data>"));

        // After the id come the fields: 5 lands in nXPos, 6 in nYPos and 30 in nWidth.
        assertEquals("Update Layout information was completed.", run("SaveLayoutInformationInServer", h1 + "#5#6#30#40"));
        item = run("GetMapChild", servers).split("<Name>h1</Name>")[1].split("</Item>")[0];
        assertTrue(item.contains("<nXPos>5</nXPos>") && item.contains("<nYPos>6</nYPos>"), item);
        assertEquals("30", sqlValue("SELECT nWidth FROM tblMapSymbols WHERE strName = 'h1'"));
    }

    @Test
    void viewGeneratorFiles() throws Exception {
        // An empty reply means the generator file was created.
        assertEquals("", run("NewViewGenerator", "Extra.xml"));
        String extra = id(run("GetMapGeneratorChild", "Root"), "Extra.xml");
        Path file = Path.of(root + "conf/viewgenerators/Extra.xml");
        // The file is edited outside the servlet, so the label only shows after
        // RefreshMapGeneratorTree reloads it.
        Files.writeString(file, Files.readString(file).replace("<strName>Extra.xml</strName>",
                "<strName>Extra.xml</strName><strLabel>Edited</strLabel>"));
        run("RefreshMapGeneratorTree", extra);
        assertTrue(run("GetMapGeneratorProperties", extra).contains("Edited"));
        // The full tree lists both the new file and the sample's generators, such as Printers.
        String tree = run("BlowMapGeneratorTree", "Root");
        assertTrue(tree.contains("<Name>Extra.xml</Name>") && tree.contains("<Name>Printers</Name>"), tree);

        // Offline generation does not build the view here. It records a ViewGenerator job whose
        // command is bin/viewgenerator with the file name.
        assertEquals("GUI Launched:ViewGenerator for View:Extra.xml", run("GenerateViewOffline", extra));
        assertEquals(root + "bin/viewgenerator Extra.xml", sqlValue("SELECT strCommand FROM tblJobs WHERE strName = 'ViewGenerator'"));
        run("DeleteViewGenerator", extra);
        // Deleting moves the file to temp/viewgenerators rather than removing it.
        assertTrue(Files.exists(Path.of(root + "temp/viewgenerators/Extra.xml")) && !Files.exists(file));
        assertEquals(null, id(run("GetMapGeneratorChild", "Root"), "Extra.xml"));
    }

    @Test
    void mapTree() {
        assertEquals("View was generated", run("GenerateViewByName", "Network.xml"));
        String view = id(run("GetMapChild", "Root"), "Network.xml");
        String servers = id(run("GetMapChild", view), "Servers");
        String h2 = id(run("GetMapChild", servers), "h2");
        String tree = run("BlowMapTree", view);
        // The full tree lists every host symbol, and the symbols carry source symbol UUIDs.
        assertTrue(tree.contains("<Name>h3</Name>") && tree.contains("<strSourceSymbolUUID>"), tree);
        assertEquals(servers, run("GetMapParentId", h2));
        String missing = view.split(":")[0] + ":none";
        // Ids are space-separated; only the unknown one comes back, followed by a space.
        assertEquals(missing + " ", run("LookForNonExistantSymbolIds", h2 + " " + missing));

        // a DOWN monitoring status turns its symbol Severe when the map is refreshed
        DatabaseUtil.execute(CommonServerSideUtilitiesTest.con, "INSERT INTO tblMonitoringStatus VALUES (7, 'DOWN')", DatabaseOperation.NonQuery);
        // Every symbol gets update time 1 and state Normal. The CASE has no ELSE, so only h2 keeps
        // colour source 7 and the rest get NULL.
        DatabaseUtil.execute(CommonServerSideUtilitiesTest.con, "UPDATE tblMapSymbols SET nLastUpdateTime = 1, strColorSource = CASE WHEN strName = 'h2' THEN '7' END, strState = 'Normal'", DatabaseOperation.NonQuery);
        run("RefreshMapTree", view);
        assertEquals("Severe", sqlValue("SELECT strState FROM tblMapSymbols WHERE strName = 'h2'"));

        // Warning is set on every symbol with colour source 7, that is only h2, and shows as
        // yellow.
        run("SetStateByColorSource", "<Data><Entry strColorSource=\"7\" strState=\"Warning\"/></Data>");
        String updated = run("GetUpdatedMapChild", "<Data><strMapId>" + servers + "</strMapId><nLastUpdateTime>1</nLastUpdateTime></Data>");
        // Splitting on "<Item>" gives one more piece than there are items, so this asserts that
        // exactly one item changed after time 1.
        assertEquals(1, updated.split("<Item>").length - 1, updated);
        assertTrue(updated.contains("<Name>h2</Name>") && updated.contains("<strColor>yellow</strColor>"), updated);

        run("RemoveView", view);
        assertEquals(null, id(run("GetMapChild", "Root"), "Network.xml"));
        // Refreshing from Root brings the removed view back under the same id.
        run("RefreshMapTree", "Root");
        assertEquals(view, id(run("GetMapChild", "Root"), "Network.xml"));
    }
}
