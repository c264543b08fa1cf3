/*
 * Checks table sorting, properties parsing with continuations, comments and ${name} expansion, and
 * that text holding &, < or > reaches form fields unchanged from ini files, table rows and a SAX
 * form parser. Each test builds its own input in memory or in the JUnit temporary directory.
 */
package com.brirevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.swing.MainWindow;
import com.rj.common.swing.SwingValues;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormFileRulesTest {

	@TempDir
	Path dir;

	@Test
	void tableSorterOrdersNumberColumnsAsNumbers() {
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		// As text these cells would sort 10, 100, 9; sorting column 0 ascending must give 9, 10,
		// 100.
		for (String[] row : new String[][] { { "10", "b" }, { "9", "a" }, { "100", "c" } }) {
			rows.add(new ArrayList<Object>(Arrays.asList((Object[]) row)));
		}
		ResultTableModel model = new ResultTableModel(rows, new ArrayList<Object>(List.of("N", "S")), false);
		new TableSorter(model).sort(0, true);
		assertEquals(List.of("9", "10", "100"), List.of(model.getValueAt(0, 0), model.getValueAt(1, 0), model.getValueAt(2, 0)));
		new TableSorter(model).sort(1, false);
		assertEquals("c", model.getValueAt(0, 1));

		// Cells holding Integer objects sort too: 20 and 3 ascending leave 3 first.
		ResultTableModel numbers = new ResultTableModel(new ArrayList<ArrayList<Object>>(List.of(
				new ArrayList<Object>(List.of(20)), new ArrayList<Object>(List.of(3)))), new ArrayList<Object>(List.of("N")), false);
		new TableSorter(numbers).sort(0, true);
		assertEquals(3, numbers.getValueAt(0, 0));
	}

	@Test
	void propertiesFilesJoinContinuationsSkipCommentsAndExpand() throws Exception {
		Path file = dir.resolve("a.properties");
		// The commented line is skipped, and the list value, broken over three lines by trailing
		// backslashes, joins to a,b,c.
		Files.writeString(file, "# comment=1\nlist=a,\\\nb,\\\nc\nx=1\n");
		Map<String, String> properties = new PropertiesFile(file.toString()).properties;
		assertEquals("a,b,c", properties.get("list"));
		assertEquals("1", properties.get("x"));

		HashMap<String, String> parsed = StringMaps.parseProperties("#skip=1\nk=v\n");
		assertEquals("v", parsed.get("k"));
		assertFalse(parsed.containsKey("#skip"));

		HashMap<String, String> values = new HashMap<String, String>(Map.of("host", "h1", "url", "http://${host}/x"));
		assertEquals("go http://h1/x ${none}", PropertyExpander.expandProperties("go ${url} ${none}", values));
	}

	@Test
	void formsKeepMarkupCharactersAndRecordsTheirOwnText() throws Exception {
		FormPanel ini = new FormPanel(null, null, null, null, null);
		ini.loadFromIni(new IniConfig(Files.writeString(dir.resolve("a.ini"), "[A&B]\nurl=http://h/?a=1&b=<2>\n").toString()));
		// The field is found under URL although the ini file writes url.
		assertEquals("http://h/?a=1&b=<2>", SwingValues.getValue(ini.fieldMap.get("URL")));
		assertTrue(ini.fieldMap.containsKey("A&B"));

		MainWindow window = new MainWindow();
		// Building from selected row 0 must yield a field named R&D whose value a<b comes from row
		// 1.
		window.tableRows = new ArrayList<ArrayList<String>>(List.of(new ArrayList<String>(List.of("R&D")), new ArrayList<String>(List.of("a<b"))));
		window.selectedRow = 0;
		FormPanel table = new FormPanel(window, null, null, null, null);
		table.buildFieldsFromTable();
		assertEquals("a<b", SwingValues.getValue(table.fieldMap.get("R&D")));

		XmlFormParser parser = new XmlFormParser("/Form/Values");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// Parsing two F elements ends in an IndexOutOfBoundsException, yet both values, a=x and
		// b=y, are already in the store and the parser reports finished.
		assertThrows(IndexOutOfBoundsException.class, () -> factory.newSAXParser().parse(new java.io.ByteArrayInputStream(
				"<Form><Values><F name='a'><T>x</T></F><F name='b'><T>y</T></F></Values></Form>".getBytes()), parser));
		assertEquals(Map.of("a", "x", "b", "y"), ((ValueStore) parser.getStore()).values);
		assertTrue(parser.isFinished());
	}
}
