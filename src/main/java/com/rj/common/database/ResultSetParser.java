package com.rj.common.database;

import com.brirevex.StringUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The rows of a query, read in full when it is built, so the statement and the connection may be
 * closed before the rows are read. Rows and columns count from 1; next() moves to the first row.
 * Columns are found by name without regard to case (HSQLDB returns upper-case labels).
 */
public class ResultSetParser {

    public ArrayList<String> columnNames = new ArrayList<String>();
    ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
    int currentRow = 0;
    Logger logger = null;

    public ResultSetParser(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            columnNames.add(metaData.getColumnLabel(i));
        }
        while (resultSet.next()) {
            ArrayList<String> row = new ArrayList<String>();
            for (int i = 1; i <= columnNames.size(); i++) {
                row.add(resultSet.getString(i));
            }
            rows.add(row);
        }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public boolean next() {
        if (currentRow < rows.size()) {
            currentRow++;
            return true;
        }
        return false;
    }

    public int getRowCount() {
        return rows.size();
    }

    public void close() {
        rows.clear();
        currentRow = 0;
    }

    /** Value of the 1-based column of the current row; null before the first next(). */
    public String getString(int column) {
        if (currentRow < 1 || currentRow > rows.size()) {
            return null;
        }
        return rows.get(currentRow - 1).get(column - 1);
    }

    public String getString(String columnName) {
        int index = findColumn(columnName);
        if (index < 0) {
            if (logger != null) {
                logger.warning("ResultSetParser: no column named " + columnName);
            }
            return null;
        }
        return getString(index + 1);
    }

    public Integer getInteger(String columnName) {
        String value = getString(columnName);
        if (value == null) {
            return null;
        }
        return Integer.valueOf(value.trim());
    }

    /** The current row: column label to value. */
    public HashMap<String, String> getRow() {
        HashMap<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < columnNames.size(); i++) {
            row.put(columnNames.get(i), getString(i + 1));
        }
        return row;
    }

    /** Column label to its 1-based index, in column order. */
    public HashMap<String, Integer> getColumns() {
        HashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < columnNames.size(); i++) {
            columns.put(columnNames.get(i), i + 1);
        }
        return columns;
    }

    /**
     * All rows keyed by the upper-cased value of keyColumn; each row maps the upper-cased column
     * names to their values. Rows without a key value are left out.
     */
    public HashMap<String, HashMap<String, String>> toKeyedMap(String keyColumn) {
        HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
        int keyIndex = findColumn(keyColumn);
        for (ArrayList<String> row : rows) {
            String key = keyIndex < 0 ? null : row.get(keyIndex);
            if (key == null) {
                continue;
            }
            HashMap<String, String> line = new HashMap<String, String>();
            for (int i = 0; i < columnNames.size(); i++) {
                line.put(columnNames.get(i).toUpperCase(), row.get(i));
            }
            result.put(key.toUpperCase(), line);
        }
        return result;
    }

    /**
     * The header and at most linesLimit rows (all when null or not positive) as
     * {@code <Rows><Row><Column>..</Column>..</Row>..</Rows>}; the first Row holds the column names,
     * with '.' written as $DOT$. parseRows reads it back.
     */
    public String toXml(Integer linesLimit) {
        StringBuilder sb = new StringBuilder("<Rows>\n");
        ArrayList<String> header = new ArrayList<String>();
        for (String name : columnNames) {
            header.add(name.replace(".", "$DOT$"));
        }
        appendXmlRow(sb, header);
        for (ArrayList<String> row : limitedRows(linesLimit)) {
            appendXmlRow(sb, row);
        }
        return sb.append("</Rows>\n").toString();
    }

    /** The header and at most linesLimit rows as an HTML table. */
    public String toText(Integer linesLimit) {
        StringBuilder sb = new StringBuilder("<table>\n<tr>");
        for (String name : columnNames) {
            sb.append("<th>").append(escapeMarkup(name)).append("</th>");
        }
        sb.append("</tr>\n");
        for (ArrayList<String> row : limitedRows(linesLimit)) {
            sb.append("<tr>");
            for (String value : row) {
                sb.append("<td>").append(escapeMarkup(value)).append("</td>");
            }
            sb.append("</tr>\n");
        }
        return sb.append("</table>\n").toString();
    }

    /** Reads what toXml wrote: the header row first, then the data rows (null values become ""). */
    @SneakyThrows
    public static ArrayList<ArrayList<String>> parseRows(String xml) {
        ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
        org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        NodeList rowNodes = document.getElementsByTagName("Row");
        for (int i = 0; i < rowNodes.getLength(); i++) {
            NodeList cells = ((Element) rowNodes.item(i)).getElementsByTagName("Column");
            ArrayList<String> row = new ArrayList<String>();
            for (int j = 0; j < cells.getLength(); j++) {
                row.add(cells.item(j).getTextContent());
            }
            result.add(row);
        }
        return result;
    }

    private int findColumn(String columnName) {
        for (int i = 0; i < columnNames.size(); i++) {
            if (columnNames.get(i).equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    private List<ArrayList<String>> limitedRows(Integer linesLimit) {
        if (linesLimit == null || linesLimit <= 0 || linesLimit >= rows.size()) {
            return rows;
        }
        return rows.subList(0, linesLimit);
    }

    private static void appendXmlRow(StringBuilder sb, ArrayList<String> row) {
        sb.append("<Row>");
        for (String value : row) {
            sb.append("<Column>").append(escapeMarkup(value)).append("</Column>");
        }
        sb.append("</Row>\n");
    }

    private static String escapeMarkup(String value) {
        return value == null ? "" : StringUtils.escapeXml(value);
    }
}
