/*
 * Builds DataParser trees from XML rules and checks that nested table, line, field, regex and
 * paragraph parsers turn command output into rows. The first row holds the field names and each
 * later row holds one record. It also edits a tree the way the servlet does, by moving, copying,
 * removing and adding nodes. Each time it checks that the toXml output reloads into a tree that
 * gives the same XML and the same parse, even when names and separators hold markup characters.
 */
package com.rj.common.dataparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class DataParserTest {

	/**
	 * The sample output has two title lines, three socket lines and a closing summary line, which
	 * the head and tail positions of T1 cut away.
	 */
	static final String NETSTAT = """
			Active Internet connections (servers)
			Proto Local Address          State
			tcp   127.0.0.1:22           LISTEN
			tcp   127.0.0.1:631          LISTEN
			udp   0.0.0.0:68             -
			3 sockets
			""";

	// A table without its two title lines and its last line; each line gives proto (3 chars),
	// port (after ':' up to the next word) and state (the next word).
	static final String NETSTAT_PARSER = """
			<DataParser><strId>D1</strId>
			 <ElementParser><strType>TableParser</strType><strId>T1</strId>
			  <Position><strType>HeadPosition</strType><Locator><strType>SkipLines</strType><nCount>2</nCount></Locator></Position>
			  <Position><strType>TailPosition</strType><Locator><strType>SkipLines</strType><fFromTop>0</fFromTop><nCount>1</nCount></Locator></Position>
			  <ElementParser><strType>LineParser</strType><strId>L1</strId>
			   <ElementParser><strType>FieldParser</strType><strId>F1</strId><strFieldName>proto</strFieldName>
			    <Position><strType>TailPosition</strType><Locator><strType>SkipChars</strType><nCount>3</nCount></Locator></Position></ElementParser>
			   <ElementParser><strType>FieldParser</strType><strId>F2</strId><strFieldName>port</strFieldName>
			    <Position><strType>HeadPosition</strType><Locator><strType>SkipText</strType><strText>:</strText></Locator></Position>
			    <Position><strType>TailPosition</strType><Locator><strType>SkipWords</strType><nCount>1</nCount></Locator></Position></ElementParser>
			   <ElementParser><strType>FieldParser</strType><strId>F3</strId><strFieldName>state</strFieldName>
			    <Position><strType>HeadPosition</strType><Locator><strType>SkipWords</strType><nCount>0</nCount></Locator></Position></ElementParser>
			  </ElementParser>
			 </ElementParser>
			</DataParser>""";

	/**
	 * The header row comes first, then one row per socket line in input order. Each state is the
	 * next word after the port, so the udp line yields "-".
	 */
	static final List<List<String>> NETSTAT_ROWS = List.of(List.of("proto", "port", "state"),
			List.of("tcp", "22", "LISTEN"), List.of("tcp", "631", "LISTEN"), List.of("udp", "68", "-"));

	/** Built the way DiscoveryFieldItem.loadFromXml builds it from a rule file. */
	static DataParser load(String dataParserXml) {
		// Wraps the DataParser element in a parent element, then finds it by name and turns it
		// into a document of its own before constructing the parser.
		Document rule = new Document("<DiscoveryFieldItem>" + dataParserXml + "</DiscoveryFieldItem>");
		return new DataParser(rule.getElements("DataParser").get(0).toDocument(rule), null, "netstat", "ports",
				Logger.getLogger("DataParserTest"), null);
	}

	@Test
	void tableOfLinesAndFieldsGivesHeaderAndValueRows() {
		assertEquals(NETSTAT_ROWS, load(NETSTAT_PARSER).parseInto(NETSTAT, null));
	}

	@Test
	void aLaterParseLeavesAnEarlierResultAndMarkupSurvivesTheXml() {
		DataParser dp = load(NETSTAT_PARSER);
		ArrayList<ArrayList<String>> first = dp.parse(NETSTAT);
		// A second parse, on empty input, must leave the rows of the first parse unchanged, so
		// each result has to be a list of its own.
		dp.parse("");
		assertEquals(NETSTAT_ROWS, first);

		FieldParser port = (FieldParser) dp.findById("F2");
		// The new field name and word separators contain <, > and &. toXml must escape them, and
		// the reload must read them back unchanged.
		port.fieldName = "port <tcp & udp>";
		((SkipWordsParser) port.tailPositions.get(0).locators.get(0)).wordSeparators = " <&>";
		// Comparing the XML before and after a reload checks the round trip without needing
		// equality on the parser objects.
		assertEquals(dp.toXml(), load(dp.toXml()).toXml());
	}

	@Test
	void regexFieldArrayAndParagraphGiveTheirRows() {
		// Each match's first group goes into a single row, so the two inet lines give one row with
		// two addresses under one header, ip.
		DataParser regex = load("<DataParser><ElementParser><strType>RegexFieldArrayParser</strType><strId>R1</strId>"
				+ "<strFieldName>ip</strFieldName><strRegex>inet (\\S+)</strRegex></ElementParser></DataParser>");
		assertEquals(List.of(List.of("ip"), List.of("10.0.0.5", "127.0.0.1")),
				regex.parseInto("eth0: flags=4163\n  inet 10.0.0.5  netmask 255.0.0.0\nlo: flags=73\n  inet 127.0.0.1  netmask 255.0.0.0\n", null));

		// One row comes from the whole text. host runs from after "Hostname: " up to the newline,
		// written as the XML reference &#10;. os has no tail position, so it runs from after "OS:
		// " to the end of the text.
		DataParser paragraph = load("""
				<DataParser><ElementParser><strType>ParagraphParser</strType><strId>P1</strId>
				 <ElementParser><strType>FieldParser</strType><strId>F1</strId><strFieldName>host</strFieldName>
				  <Position><strType>HeadPosition</strType><Locator><strType>SkipText</strType><strText>Hostname: </strText></Locator></Position>
				  <Position><strType>TailPosition</strType><Locator><strType>SkipText</strType><strText>&#10;</strText></Locator></Position></ElementParser>
				 <ElementParser><strType>FieldParser</strType><strId>F2</strId><strFieldName>os</strFieldName>
				  <Position><strType>HeadPosition</strType><Locator><strType>SkipText</strType><strText>OS: </strText></Locator></Position></ElementParser>
				</ElementParser></DataParser>""");
		assertEquals(List.of(List.of("host", "os"), List.of("web01", "Linux 6.1")),
				paragraph.parseInto("Hostname: web01\nOS: Linux 6.1", null));
	}

	/** The servlet's Cut + Paste Before/After of a node. */
	static void move(DataParser dp, ParserNode node, String targetId, String location) {
		// A duplicate of node goes Before or After the target under the target's parent. Only then
		// is the original removed, so the tree never lacks the node.
		ParserNode target = dp.findById(targetId);
		target.getParent().addSibling(node.duplicate(), node.getNodeType(), target, location);
		node.getParent().removeChild(node);
	}

	static List<String> fieldNames(DataParser dp) {
		// Casts every child of L1 to FieldParser, which holds in these rules, and returns their
		// names in tree order.
		return ((BaseParser) dp.findById("L1")).children.stream().map(p -> ((FieldParser) p).fieldName).toList();
	}

	@Test
	void editsTheTreeAndReloadsItFromXml() {
		DataParser dp = load(NETSTAT_PARSER);
		BaseParser line = (BaseParser) dp.findById("L1");

		// Moving F3 before F1 puts state first.
		move(dp, dp.findById("F3"), "F1", "Before");
		assertEquals(List.of("state", "proto", "port"), fieldNames(dp));
		// Moving that first child, now the copy of F3, after F2 brings back the original order.
		move(dp, line.children.get(0), "F2", "After");
		assertEquals(List.of("proto", "port", "state"), fieldNames(dp));

		// A copied DataParser parses on its own, header row included, and pastes after its original.
		DataParser copy = dp.copy();
		assertEquals(NETSTAT_ROWS, copy.parse(NETSTAT));
		DataParser other = load("<DataParser/>");
		ArrayList<DataParser> fieldParsers = new ArrayList<>(List.of(dp, other));
		// insertSibling puts copy directly after dp in the list, ahead of other.
		dp.insertSibling(copy, fieldParsers, "After");
		assertEquals(List.of(dp, copy, other), fieldParsers);

		// F1 sits under the same L1 object fetched at 294, so a removal through its parent is seen
		// through line.
		ParserNode proto = dp.findById("F1");
		assertSame(line, proto.getParent());
		proto.getParent().removeChild(proto);
		// A FieldParser built from nulls, with only its name set, is appended as the last child of
		// L1.
		FieldParser added = new FieldParser(dp, null, null, "FieldParser", null, null, null, null);
		added.fieldName = "extra";
		line.addChild(added, added.getNodeType());
		assertEquals(List.of("port", "state", "extra"), fieldNames(dp));

		// The edited tree, with port, state and extra, must reload from its own XML into the same
		// XML and the same parse of NETSTAT.
		DataParser reloaded = load(dp.toXml());
		assertEquals(dp.toXml(), reloaded.toXml());
		assertEquals(dp.parse(NETSTAT), reloaded.parse(NETSTAT));
	}
}
