/*
 * Runs the servlet's RRD commands over RRD files built with rrd4j. rrdCommands sets up the shared
 * server via CommonServerSideUtilitiesTest, then writes three files in two type folders under
 * root's rrd/ folder. It checks the type and file listings, a rendered graph image and the graph
 * data. fields Base64-encodes each request value, and some replies are decoded from Base64.
 */
package com.rj.common.tomcat;

import static com.rj.common.tomcat.CommonServerSideUtilitiesTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirevex.Base64Codec;
import com.rj.common.xmlparser.Document;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;

/**
 * The servlet's RRD commands, at executeCommand (behind the licence check), on a copy of the sample
 * installation folder whose RRDDbDirPath holds RRD files made here for its two RRDGraph definitions.
 */
public class RrdCommandsTest {
    /**
     * Epoch seconds, exactly 28333333 steps of 60, so every sample at START + 60·i lands on a step
     * boundary.
     */
    public static final long START = 1699999980L;

    @TempDir
    static Path dir;

    /**
     * Step 60s, heartbeat 120s, minimum 0, no maximum. One AVERAGE archive keeps 100 rows of one
     * step each. Ten samples at START+60 … START+600 give ds1 the value i and ds2 the value 2i.
     */
    public static void makeRrd(String path, String ds1, String ds2) throws Exception {
        // Creates the type folder, such as cpu or net, that the listing commands scan.
        new File(path).getParentFile().mkdirs();
        RrdDef def = new RrdDef(path, START, 60);
        def.addDatasource(ds1, DsType.GAUGE, 120, 0, Double.NaN);
        def.addDatasource(ds2, DsType.GAUGE, 120, 0, Double.NaN);
        def.addArchive(ConsolFun.AVERAGE, 0.5, 1, 100);
        // The database is closed before any command opens the file.
        try (RrdDb db = RrdDb.of(def)) {
            for (int i = 1; i <= 10; i++) {
                Sample sample = db.createSample(START + 60 * i);
                sample.setValue(ds1, i);
                sample.setValue(ds2, 2 * i);
                sample.update();
            }
        }
    }

    /**
     * Takes name/value pairs; an odd count fails at namesAndValues[i + 1] with an index error.
     */
    static String fields(String... namesAndValues) {
        StringBuilder xml = new StringBuilder("<Data>");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            xml.append("<Field><Name>").append(namesAndValues[i]).append("</Name><Value>")
                    .append(Base64Codec.encode(namesAndValues[i + 1])).append("</Value></Field>");
        }
        return xml.append("</Data>").toString();
    }

    @Test
    void rrdCommands() throws Exception {
        CommonServerSideUtilitiesTest.dir = dir;
        CommonServerSideUtilitiesTest.start();
        String rrd = CommonServerSideUtilitiesTest.root + "rrd/";
        makeRrd(rrd + "cpu/host1.rrd", "user", "system");
        makeRrd(rrd + "cpu/host2.rrd", "user", "system");
        makeRrd(rrd + "net/router.rrd", "in", "out");

        // The type list is the folder names cpu and net.
        assertEquals("<Array><Entry>cpu</Entry><Entry>net</Entry></Array>", Base64Codec.decode(run("GetRRDDbTypes", "")));
        assertEquals("<Array><Entry>host1.rrd</Entry><Entry>host2.rrd</Entry></Array>",
                Base64Codec.decode(run("GetRRDDbList", fields("GraphType", "cpu"))));

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64Codec.decodeBytes(run("RRDGraph", fields("GraphType", "cpu",
                "DbName", "host1.rrd", "StartTime", "" + START, "StopTime", "" + (START + 600), "ImageSize", "400,100")))));
        // The image must be larger than the requested 400 by 100 and wider than tall.
        assertTrue(image.getWidth() > 400 && image.getHeight() > 100 && image.getWidth() > image.getHeight());

        // in is i and out 2i at the i-th minute: the 5th minute's 10 is out's.
        String data = run("RRDGraphData", fields("GraphType", "net", "DbName", "router.rrd", "StartTime", "" + (START + 60),
                "StopTime", "" + (START + 600)));
        // One Parameter per data source, in and out.
        assertEquals(2, new Document(data).getElements("Parameter").size());
        // Times come back in milliseconds: (START + 300) * 1000 is the 5th minute.
        assertTrue(data.matches("(?s).*<Name>out</Name>.*<Value>" + (START + 300) * 1000 + ":10.0</Value>.*"), data);
        // At the 10th minute in is 10, so 10.0 appears there as well.
        assertTrue(data.contains("<Value>" + (START + 600) * 1000 + ":10.0</Value>"), data);
    }
}
