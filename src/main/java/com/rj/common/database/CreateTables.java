/*
 * Parses the definition file with DOM and creates one table per Table element, in document order,
 * using the first Name and Fields inside each; parse and SQL errors are thrown unchecked through
 * SneakyThrows.
 */
package com.rj.common.database;

import java.io.File;
import java.sql.Connection;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates the tables of a table-definition file (conf/tables/&lt;name&gt;):
 * {@code <Tables><Table><Name>T</Name><Fields>col varchar NULL, n int NULL</Fields></Table>...</Tables>}.
 */
public class CreateTables {

    @SneakyThrows
    public static void createTable(Connection connection, String dialect, File definitionFile) {
        org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(definitionFile);
        NodeList tables = document.getElementsByTagName("Table");
        for (int i = 0; i < tables.getLength(); i++) {
            Element table = (Element) tables.item(i);
            String name = table.getElementsByTagName("Name").item(0).getTextContent().trim();
            // Left untrimmed here, since DatabaseUtil.createTable trims it, drops one trailing
            // comma and gives a bare varchar the default length.
            String fields = table.getElementsByTagName("Fields").item(0).getTextContent();
            DatabaseUtil.createTable(connection, name, dialect, fields);
        }
    }
}
