/*
 * Tests the RRD graph support over databases built in a fresh temporary folder before each test. A
 * Document config names that folder and two graph definitions, and RrdGraphs parses it into
 * graphsByName. The tests list the database types, draw a chart with rrd4j from the cpu
 * definition, and fetch one data source's samples as XML.
 */
package com.rj.common.rrd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.io.FileUtil;
import com.rj.common.tomcat.RrdCommandsTest;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;

// Over RRD files made here (graph types cpu and net, two data sources each, ten samples a minute apart).
class RrdGraphsTest {
	/**
	 * The start time is shared with RrdCommandsTest, whose makeRrd builds the databases, so the
	 * spans used here are measured from the same origin.
	 */
	static final long START = RrdCommandsTest.START;

	@TempDir
	Path dir;
	Document config;

	@BeforeEach
	void makeRrdFiles() throws Exception {
		RrdCommandsTest.makeRrd(dir + "/cpu/host1.rrd", "user", "system");
		RrdCommandsTest.makeRrd(dir + "/cpu/host2.rrd", "user", "system");
		RrdCommandsTest.makeRrd(dir + "/net/router.rrd", "in", "out");
		// Only the cpu definition carries labels, a consolidation, graph types and colours. The
		// net definition names its data sources and nothing else, so only cpu is used for drawing
		// and fetching.
		config = new Document("<Config><RRDDbDirPath>" + dir + "</RRDDbDirPath>"
				+ "<RRDGraph><Name>cpu</Name><VerticalLabel>%</VerticalLabel><HorizontalLabel>Time</HorizontalLabel>"
				+ "<Consolidation>AVERAGE</Consolidation>"
				+ "<DataSource><Name>user</Name><DisplayName>User time</DisplayName><GraphType>Area</GraphType><Color>#FF0000</Color></DataSource>"
				+ "<DataSource><Name>system</Name><DisplayName>System time</DisplayName><GraphType>Line</GraphType><Color>#0000FF</Color></DataSource>"
				+ "</RRDGraph>"
				+ "<RRDGraph><Name>net</Name><DataSource><Name>in</Name></DataSource><DataSource><Name>out</Name></DataSource></RRDGraph>"
				+ "</Config>");
	}


	@Test
	void listsTheGraphTypesAndTheirDbs() {
		String rrdDir = config.getValue("RRDDbDirPath");
		// listDbTypes is expected to give the subfolder names of the database folder, with cpu
		// before net.
		assertEquals(List.of("cpu", "net"), RRDUtilities.listDbTypes(rrdDir));
		assertEquals(List.of(new File(rrdDir + "/cpu/host1.rrd"), new File(rrdDir + "/cpu/host2.rrd")), FileUtil.listFiles(rrdDir + "/cpu", false));
		// The key set is compared as a Set, so the map's iteration order does not matter.
		assertEquals(Set.of("cpu", "net"), new RrdGraphs(config, Logger.getAnonymousLogger()).graphsByName.keySet());
	}

	@Test
	void drawsTheGraphOfADefinition() throws Exception {
		RrdGraphConfig graph = new RrdGraphs(config, Logger.getAnonymousLogger()).graphsByName.get("cpu");
		String dbPath = dir + "/cpu/host1.rrd";
		RrdGraphDef def = new RrdGraphDef();
		def.setTimeSpan(START, START + 600);
		def.setVerticalLabel(graph.verticalLabel);
		for (RrdDataSourceConfig source : graph.dataSources) {
			// Each data source is read with the function of the first Consolidation entry, AVERAGE
			// here, under the same name in the graph and in the database.
			def.datasource(source.name, dbPath, source.name, graph.consolidations.get(0).function);
			// compareToIgnoreCase returning zero means a case-insensitive match. A source whose
			// type is neither Area nor Line is still defined as data but is never drawn.
			if (source.graphType.compareToIgnoreCase("Area") == 0)
				def.area(source.name, source.color, source.displayName);
			if (source.graphType.compareToIgnoreCase("Line") == 0)
				def.line(source.name, source.color, source.displayName, 2.0F);
		}
		String fileName = dir + "/host1.rrd.gif";
		def.setFilename(fileName);
		def.setWidth(400);
		def.setHeight(100);
		new RrdGraph(def);
		BufferedImage image = ImageIO.read(new File(fileName));
		// setWidth and setHeight size the plot area only. The written image adds axes, labels and
		// legend, so each side must come out strictly larger than 400 by 100.
		assertTrue(image.getWidth() > 400 && image.getHeight() > 100 && image.getWidth() > image.getHeight());
	}

	@Test
	void fetchesTheSamplesWithMillisecondTimes() throws Exception {
		RrdGraphConfig graph = new RrdGraphs(config, Logger.getAnonymousLogger()).graphsByName.get("cpu");
		String xml = "<Parameter>";
		try (RrdDb db = RrdDb.of(dir + "/cpu/host1.rrd")) {
			// The second data source is system. fetchValues returns bare Value elements, so they
			// are wrapped in a Parameter root before being parsed.
			xml += graph.dataSources.get(1).fetchValues(db, START + 60, START + 600);
		}
		Document values = new Document(xml + "</Parameter>");
		ArrayList<String> samples = new ArrayList<String>();
		for (XmlElement value : values.getElements("Value"))
			samples.add(value.getText());
		// Each Value text is a time in milliseconds, a colon and the sample. For example, the
		// sample at START + 300 seconds is expected as (START + 300) * 1000 followed by :10.0.
		assertTrue(samples.contains((START + 300) * 1000 + ":10.0"), samples.toString());
		assertTrue(samples.contains((START + 600) * 1000 + ":20.0"), samples.toString());
	}
}
