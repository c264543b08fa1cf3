/*
 * Unit tests of Document's lookups: which match getValue picks, the typed getters and their
 * defaults, how text is extracted, and how element lists are ordered and scoped.
 */
package com.rj.common.xmlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DocumentTest {

	@Test
	void directChildWinsThenFirstDescendantThenDefault() {
		Document config = new Document("<Config><Item><strId>inner</strId></Item><strId>outer</strId>"
				+ "<web.serverside.log><Verbose>FINE</Verbose></web.serverside.log>"
				+ "<Port>null</Port><Count> 7 </Count><Flag>yes</Flag><Off>0</Off></Config>");
		assertEquals("outer", config.getValue("strId"));
		assertEquals("FINE", config.getValue("Verbose"));
		assertNull(config.getValue("Config"));
		assertEquals("dflt", config.getValue("Missing", "dflt"));
		assertEquals(7, config.getInteger("Count"));
		// The literal text "null" counts as missing, so the default 5 is returned; " 7 " is
		// trimmed to 7.
		assertEquals(5, config.getInteger("Port", 5));
		assertNull(config.getInteger("Missing"));
		// "yes" reads as true and "0" as false; the default applies only when the element is
		// absent.
		assertTrue(config.getBoolean("Flag", false));
		assertFalse(config.getBoolean("Off", true));
		assertTrue(config.getBoolean("Missing", true));
	}

	@Test
	void textSkipsCommentsUnescapesEntitiesAndUnwrapsCdata() {
		Document request = new Document("<Root><!-- c --><Sql><![CDATA[SELECT a FROM t WHERE a < 1]]></Sql>"
				+ "<Name>a &amp; b<!-- note --> c</Name>"
				+ "<strData><Data><Entry strMapId=\"v:1\" strState=\"UP\"/></Data></strData>"
				+ "<strCdata><![CDATA[<Data/>]]></strCdata></Root>");
		assertEquals("SELECT a FROM t WHERE a < 1", request.getValue("Sql"));
		// Text skips comments, decodes &amp; and unwraps CDATA without parsing its '<'.
		assertEquals("a & b c", request.getValue("Name"));
		assertEquals("<Data/>", request.getElement("strCdata").getContent(request));
		// strData's raw inner markup is parsed again as a document of its own.
		Document data = new Document(request.getElement("strData").getContent(request));
		XmlElement entry = data.getElements("Entry").get(0);
		assertEquals("UP", entry.getAttributeValue("strState", ""));
		// A missing attribute yields the given default.
		assertEquals("", entry.getAttributeValue("strColorSource", ""));
	}

	@Test
	void elementsInDocumentOrderAndElementAsDocument() {
		Document parser = new Document("<DataParser>"
				+ "<ElementParser><strType>TableParser</strType><ElementParser><strType>LineParser</strType></ElementParser></ElementParser>"
				+ "<ElementParser><strType>FieldParser</strType></ElementParser></DataParser>");
		// getElements returns every descendant in document order, nested ones included.
		assertEquals(List.of("TableParser", "LineParser", "FieldParser"), types(parser, parser.getElements("ElementParser")));
		// getChildren returns only direct children, so the nested LineParser is left out.
		assertEquals(List.of("TableParser", "FieldParser"), types(parser, parser.getChildren("ElementParser")));
		Document table = parser.getElements("ElementParser").get(0).toDocument(parser);
		assertEquals("TableParser", table.getValue("strType"));
		assertEquals(1, table.getElements("ElementParser").size());
	}

	/**
	 * Reads each element's strType text, with null when it is absent.
	 */
	private static List<String> types(Document document, ArrayList<XmlElement> elements) {
		List<String> types = new ArrayList<String>();
		for (XmlElement element : elements)
			types.add(element.getText(document, "strType", null));
		return types;
	}
}
