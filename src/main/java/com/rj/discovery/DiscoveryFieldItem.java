/*
 * Holds the settings and working results of one field of a discovery item, which is either a
 * single line or a table of keyed rows. Settings come from an XML document through loadFromXml or
 * from an upper-cased key map through updateFromMap, and go back out through toXml and toMap. A
 * run is process: it resolves placeholders in the settings against a value map while backing up
 * the raw text, calls the subclass's execute, then may run a final SQL query over the rows
 * collected, and always restores the raw settings afterwards. The results live in value,
 * resultRows, resultMap and finalResult. Helpers for probing read the owning item's rows, filtered
 * by its ASYNC_ conditions, and the data parsers reshape the raw answers.
 */
package com.rj.discovery;

import com.brirevex.BooleanParser;
import com.brirevex.ColumnLookup;
import com.brirevex.ExceptionFormatter;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.dataparser.DataParser;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Subclasses supply execute, which produces value or resultRows, and copy; each flag is kept both
 * as parsed Boolean and as raw text so placeholders in the text can be resolved per run.
 */
public abstract class DiscoveryFieldItem implements Discoverable {
    /**
     * Starts as a random UUID from either constructor; loadFromXml replaces it only when the
     * document has strId.
     */
    public String itemId = null;
    public DiscoveryItem discoveryItem = null;
    /**
     * Each constructor sets exactly one of lineItem and groupItem, and the row helpers below
     * branch on which one is non-null.
     */
    LineDiscovery lineItem = null;
    TableDiscoveryItem groupItem = null;

    Document xmlDocument = null;

    public String tableField = null;
    public String tableFieldDescription = null;

    public String fieldType = null;

    /**
     * The configured value; value is the working copy, reset from this at the start of every
     * process call.
     */
    public String originalValue = null;
    public String value = null;

    public String valueFunction = null;

    public String uniqueFieldQuery = null;

    public String method = null;

    public Boolean ignoreField = false;
    /**
     * Raw flag text, kept apart from ignoreField so applySettings can resolve placeholders in it
     * and restoreFields can parse the saved text again.
     */
    String ignoreFieldText = null;

    public Boolean isKey = false;
    String isKeyText = null;

    String finalSqlQuery = null;
    String finalSqlFieldName = null;
    String finalSqlTableKeyName = null;
    /**
     * The final query's result set, stored after it has been read to the end and closed, or null
     * when the final query did not run.
     */
    public ResultSetParser finalResult = null;
    public Boolean isTableKey = false;
    String isTableKeyText = null;
    // in a Table item, the row key is stored as the value
    public Boolean keyAsValue = false;
    Boolean unusedFlag = false;
    String unusedText = null;
    /**
     * Rows built during a run; the final query and probeHosts produce rows shaped [field, value,
     * key], while setSingleRow produces a header row followed by a value row.
     */
    ArrayList<ArrayList<String>> resultRows = null;
    /**
     * Result columns by row key, keyed by the upper-cased key as looked up in buildResultsFromMap.
     */
    HashMap<String, HashMap<String, String>> resultMap = null;

    // backup of the field settings while a substituted copy is processed
    HashMap<String, String> savedFields = new HashMap();
    public String tableKeyFieldName = null;
    // skip this protocol rule if item yield null
    public Boolean skipProtocolIfFails = false;
    String skipProtocolIfFailsText = null;

    /**
     * The map passed to process, used for placeholder resolution in applySettings and for the
     * value function in probeHosts.
     */
    HashMap<String, String> valueMap = null;
    public ArrayList<DataParser> dataParsers = new ArrayList<>();
    /**
     * Scratch holder for the latest parseValue result, overwritten cell by cell in
     * processResultRows.
     */
    ArrayList<ArrayList<String>> parsedRows = new ArrayList<>();

    public DiscoveryFieldItem() {
    }

    /**
     * Chooses the side by a case-insensitive "Line" type; any other type is cast to
     * TableDiscoveryItem, and the cast throws ClassCastException when it is something else.
     */
    public DiscoveryFieldItem(DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        if (this.discoveryItem.type.compareToIgnoreCase("Line") == 0) {
            lineItem = (LineDiscovery)discoveryItem;
        } else {
            groupItem = (TableDiscoveryItem) discoveryItem;
        }
        itemId = UUID.randomUUID().toString();
    }

    /**
     * Only keeps the document; the caller must call loadFromXml afterwards to read the settings.
     * This constructor picks the side by a className substring, not by type.
     */
    public DiscoveryFieldItem(Document document, DiscoveryItem discoveryItem) {
        this.xmlDocument = document;
        this.discoveryItem = discoveryItem;
        if (discoveryItem.className.indexOf("DiscoveryLineItem") != -1) {
            lineItem = (LineDiscovery) discoveryItem;
        } else {
            groupItem = (TableDiscoveryItem) discoveryItem;
        }
        itemId = UUID.randomUUID().toString();
    }

    /**
     * Needs discoveryItem.owner to be set, since every data parser receives the owner's logger and
     * connection.
     */
    public void loadFromXml() {
        // The generated UUID is the default, so a document without strId keeps the new id.
        itemId = xmlDocument.getValue("strId", itemId);
        method = xmlDocument.getValue("strMethod");
        tableField = xmlDocument.getValue("strTableField");
        tableFieldDescription = xmlDocument.getValue("strTableFieldDescription", null);
        fieldType = xmlDocument.getValue("strFieldType");
        originalValue = xmlDocument.getValue("strValue", null);

        // With no strValueFunction element the function name is the text "None", not null.
        valueFunction = xmlDocument.getValue("strValueFunction", "None");

        // Missing flags default to "0", which is parsed into the Boolean right after.
        ignoreFieldText = xmlDocument.getValue("fIgnoreField", "0");
        ignoreField = BooleanParser.parse(ignoreFieldText);

        isKeyText = xmlDocument.getValue("fIsKey", "0");
        isKey = BooleanParser.parse(isKeyText);

        skipProtocolIfFailsText = xmlDocument.getValue("fSkipProtocolIfFails", "0");
        skipProtocolIfFails = BooleanParser.parse(skipProtocolIfFailsText);

        uniqueFieldQuery = xmlDocument.getValue("strUniqueFieldQuery", null);

        finalSqlQuery = xmlDocument.getValue("strFinalSQLQuery", null);
        finalSqlFieldName = xmlDocument.getValue("strFinalSQLFieldName", null);
        finalSqlTableKeyName = xmlDocument.getValue("strFinalSQLTableKeyName", null);

        isTableKeyText = xmlDocument.getValue("fIsTableKey", "0");
        isTableKey = BooleanParser.parse(isTableKeyText);
        tableKeyFieldName = xmlDocument.getValue("strTableKeyFieldName", null);

        // Runs after tableField is read because each DataParser is built with this field's table
        // field name; one parser per DataParser element, in document order.
        for (XmlElement element: xmlDocument.getElements("DataParser")) {
            DataParser dataParser;
            dataParser = new DataParser(element.toDocument(xmlDocument), this, this.discoveryItem.name, tableField, this.discoveryItem.owner.logger, this.discoveryItem.owner.connection);
            dataParsers.add(dataParser);
        }
    }

    /**
     * The order is fixed: clear the last run's results, resolve the settings, execute, run the
     * final query, then restore. Any exception is logged and not rethrown, and the finally block
     * puts the raw settings back even when execute fails.
     */
    public void process(HashMap<String, String> valueMap) {
        try {
            discoveryItem.owner.logger.info("Field.Item::process::Start::DiscoveryItem=" + discoveryItem.name + " Method=" + method + " Type=" + fieldType + " Table Field=" + tableField);
            this.valueMap = valueMap;
            // Assigned before applySettings resolves originalValue, so value starts from the
            // stored text and execute decides what to keep.
            value = originalValue;
            // Cleared so rows or key maps from an earlier run do not reach processFinalSqlQuery or
            // processResultRows.
            resultRows = null;
            resultMap = null;
            // Passing true backs up every raw setting into savedFields; placeholder files go under
            // the owner's working directory in temp/.
            applySettings(true, this.discoveryItem.owner.logger, this.discoveryItem.owner.workingDirectory + "/temp/");
            this.execute();
            // Runs after execute so it sees the rows or value execute produced, and before
            // restoreFields so it still uses the resolved query text.
            processFinalSqlQuery();
            discoveryItem.owner.logger.info("Field.Item::process::Stop::DiscoveryItem=" + discoveryItem.name + " Method=" + method + " Type=" + fieldType + " Table Field=" + tableField);
            if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
                discoveryItem.owner.logger.info("Field.Item::process::Value Returned=" + value);
        } catch (Exception e) {
            ExceptionFormatter.logException(e, this.discoveryItem.owner.logger);
        } finally {
            restoreFields();
        }
    }

    /**
     * Runs only when a table item has rows, or for any Line item, and only when the query is
     * present, not blank and not the literal "null", and the field name is non-empty. A missing
     * key column name falls back to the field name: a key name of "null" with field name HOST
     * reads both cells from HOST.
     */
    public void processFinalSqlQuery() {
        finalResult = null;
        if ((resultRows != null && resultRows.size() > 0 || discoveryItem.type.compareToIgnoreCase("Line") == 0) &&
                finalSqlQuery != null && finalSqlQuery.length() > 0 &&
                !StringUtils.isBlank(finalSqlQuery) && finalSqlQuery.compareToIgnoreCase("null") != 0 &&
                finalSqlFieldName != null && finalSqlFieldName.length() > 0) {
            if (finalSqlTableKeyName == null || finalSqlTableKeyName.length() == 0 || finalSqlTableKeyName.compareToIgnoreCase("null") == 0) {
                finalSqlTableKeyName = finalSqlFieldName;
            }
            // Makes sure rows exist before they are joined: a Line item without rows gets a header
            // and value row.
            prepareFinalSql();
            // The rows collected so far are joined into one string and handed to executeScript
            // together with the query and the ";" delimiter.
            String tableKey = StringUtils.joinRows(resultRows);
            discoveryItem.owner.logger.info("processFinalSQLQuery::Processing sql command:\n" + finalSqlQuery);
            ResultSetParser resultSet = DatabaseUtil.executeScript(discoveryItem.owner.connection, tableKey, finalSqlQuery, ";", true, discoveryItem.owner.logger);
            // The old rows are already used by joinRows, so they are replaced by one row per
            // record: a record with HOST=srv1 and KEY=k7 becomes [HOST, srv1, k7].
            resultRows.clear();
            ArrayList<String> row;
            String newValue = "";
            if (resultSet != null) {
                while (resultSet.next()) {
                    row = new ArrayList<>();
                    row.add(finalSqlFieldName);
                    // A field name that is blank or the text "null" passes the outer check, so in
                    // that case the first column is read instead.
                    if (finalSqlFieldName != null && finalSqlFieldName.length() != 0 &&
                            finalSqlFieldName.compareToIgnoreCase("null") != 0 && !StringUtils.isBlank(finalSqlFieldName)) {
                        newValue = resultSet.getString(finalSqlFieldName);
                    } else {
                        newValue = resultSet.getString(1);
                    }
                    row.add(newValue);
                    row.add(resultSet.getString(finalSqlTableKeyName));
                    resultRows.add(row);
                }
                // Built after the loop that reads every record and before close, keyed by the key
                // column.
                resultMap = resultSet.toKeyedMap(finalSqlTableKeyName);
                resultSet.close();
            }
            // A Line item takes the second cell of the first row as its value, or null when the
            // query returned no records.
            if (discoveryItem.type.compareToIgnoreCase("Line") == 0) {
                value = null;
                if (resultRows.size() > 0) {
                    value = resultRows.get(0).get(1);
                }
            }
            finalResult = resultSet;
        }
    }

    /**
     * For a Line item without rows this builds a header and value row, using tableField when no
     * field name is set. Otherwise it turns resultMap into rows, which happens only when rows are
     * still null.
     */
    public void prepareFinalSql() {
        if (discoveryItem.type.compareToIgnoreCase("Line") == 0 && resultRows == null) {
            if (finalSqlFieldName == null) {
                finalSqlFieldName = tableField;
            }
            setSingleRow(finalSqlFieldName, value);
        } else {
            buildResultsFromMap();
        }
    }

    /**
     * Each setting is saved under an upper-cased key and then replaced by its resolved form; with
     * backup false the saved copies are left alone, so resolving again keeps the original raw
     * text. The method setting is neither saved nor resolved.
     */
    public void applySettings(Boolean backup, Logger logger, String tempDir) {
        if (backup) {
            // Emptied first so entries from a previous run cannot be restored by mistake.
            savedFields.clear();
            savedFields.put("m_strTableField".toUpperCase(), tableField);
        }
        tableField = ParameterMaps.resolveParameter(valueMap, null, tableField, logger, tempDir);
        if (backup) {
            savedFields.put("m_strTableFieldDescription".toUpperCase(), tableFieldDescription);
        }
        tableFieldDescription = ParameterMaps.resolveParameter(valueMap, null, tableFieldDescription, logger, tempDir);
        if (backup) {
            savedFields.put("m_strFieldType".toUpperCase(), fieldType);
        }
        fieldType = ParameterMaps.resolveParameter(valueMap, null, fieldType, logger, tempDir);
        if (backup) {
            savedFields.put("m_strOriginalValue".toUpperCase(), originalValue);
        }
        originalValue = ParameterMaps.resolveParameter(valueMap, null, originalValue, logger, tempDir);
        if (backup) {
            savedFields.put("m_strValueFunction".toUpperCase(), valueFunction);
        }
        valueFunction = ParameterMaps.resolveParameter(valueMap, null, valueFunction, logger, tempDir);
        if (backup) {
            savedFields.put("m_strIgnoreField".toUpperCase(), ignoreFieldText);
        }
        // Only the Boolean takes the resolved value; ignoreFieldText keeps the raw text, and the
        // same holds for the other three flags.
        ignoreField = BooleanParser.parse( ParameterMaps.resolveParameter(valueMap, null, ignoreFieldText, logger, tempDir));
        if (backup) {
            savedFields.put("m_strIsKey".toUpperCase(), isKeyText);
        }
        isKey = BooleanParser.parse( ParameterMaps.resolveParameter(valueMap, null, isKeyText, logger, tempDir));
        if (backup) {
            savedFields.put("m_strSkipProtocolIfFails".toUpperCase(), skipProtocolIfFailsText);
        }
        skipProtocolIfFails = BooleanParser.parse( ParameterMaps.resolveParameter(valueMap, null, skipProtocolIfFailsText, logger, tempDir));
        if (backup) {
            savedFields.put("m_strUniqueFieldQuery".toUpperCase(), uniqueFieldQuery);
        }
        uniqueFieldQuery = ParameterMaps.resolveParameter(valueMap, null, uniqueFieldQuery, logger, tempDir);
        if (backup) {
            savedFields.put("m_strFinalSQLQuery".toUpperCase(), finalSqlQuery);
        }
        finalSqlQuery = ParameterMaps.resolveParameter(valueMap, null, finalSqlQuery, logger, tempDir);
        if (backup) {
            savedFields.put("m_strFinalSQLFieldName".toUpperCase(), finalSqlFieldName);
        }
        finalSqlFieldName = ParameterMaps.resolveParameter(valueMap, null, finalSqlFieldName, logger, tempDir);
        if (backup) {
            savedFields.put("m_strFinalSQLTableKeyName".toUpperCase(), finalSqlTableKeyName);
        }
        finalSqlTableKeyName = ParameterMaps.resolveParameter(valueMap, null, finalSqlTableKeyName, logger, tempDir);
        if (backup) {
            savedFields.put("m_strIsTableKey".toUpperCase(), isTableKeyText);
        }
        isTableKey = BooleanParser.parse( ParameterMaps.resolveParameter(valueMap, null, isTableKeyText, logger, tempDir));
        if (backup) {
            savedFields.put("m_strTableKeyFieldName".toUpperCase(), tableKeyFieldName);
        }
        tableKeyFieldName = ParameterMaps.resolveParameter(valueMap, null, tableKeyFieldName, logger, tempDir);
    }

    /**
     * Reverses applySettings from savedFields; before any backup run the keys are missing, get
     * returns null and each setting ends up null.
     */
    public void restoreFields() {
        tableField = savedFields.get("m_strTableField".toUpperCase());
        tableFieldDescription = savedFields.get("m_strTableFieldDescription".toUpperCase());
        fieldType = savedFields.get("m_strFieldType".toUpperCase());
        originalValue = savedFields.get("m_strOriginalValue".toUpperCase());
        valueFunction = savedFields.get("m_strValueFunction".toUpperCase());
        ignoreField = BooleanParser.parse(savedFields.get("m_strIgnoreField".toUpperCase()));
        isKey = BooleanParser.parse(savedFields.get("m_strIsKey".toUpperCase()));
        skipProtocolIfFails =BooleanParser.parse( savedFields.get("m_strSkipProtocolIfFails".toUpperCase()));
        uniqueFieldQuery = savedFields.get("m_strUniqueFieldQuery".toUpperCase());
        isTableKey = BooleanParser.parse(savedFields.get("m_strIsTableKey".toUpperCase()));
        tableKeyFieldName = savedFields.get("m_strTableKeyFieldName".toUpperCase());
        finalSqlQuery = savedFields.get("m_strFinalSQLQuery".toUpperCase());
        finalSqlFieldName = savedFields.get("m_strFinalSQLFieldName".toUpperCase());
        finalSqlTableKeyName = savedFields.get("m_strFinalSQLTableKeyName".toUpperCase());
    }

    /**
     * Called by process after the settings are resolved and before the final query; an
     * implementation fills value, resultRows or resultMap.
     */
    public abstract void execute() throws IOException, InterruptedException, SQLException, NamingException;

    /**
     * Returns null when the text is null or empty, or when there are no parsers; otherwise the
     * result of the first parser that returned rows, which may still be null or empty if none did.
     */
    public ArrayList<ArrayList<String>> parseValue(String columnValue) {
        ArrayList<ArrayList<String>> parsedResults = null;
        if (columnValue != null && columnValue.length() > 0) {
            if (dataParsers.size() > 0) {
                // the first parser that yields rows wins
                for (DataParser parser : dataParsers) {
                    if (parsedResults == null || parsedResults.isEmpty()) {
                        // Each parser receives the current, null or empty, result; once one yields
                        // rows the check skips all later parsers.
                        parsedResults = parser.parseInto(columnValue, parsedResults);
                    }
                }
                discoveryItem.owner.logger.info("Results of processing Data parser for:" + tableField + " of type:" + fieldType);
                ColumnLookup.logRows(discoveryItem.owner.logger, parsedResults);
            }
        }
        return parsedResults;
    }

    /**
     * The async field items: probe runs at once on every host of the column ipListField of the rows collected
     * so far (filtered by the Async_Fields_Compare conditions on this field). Each host gives a row
     * [field, answer, host]; a Line item takes the stored value of its key, else the answer of its host.
     */
    protected void probeHosts(String ipListField, java.util.function.Function<String, String> probe) {
        // A key field whose unique query finds a stored row takes that row's first column and
        // skips probing altogether.
        if (discoveryItem.type.compareToIgnoreCase("Line") == 0) {
            ResultSetParser rs = getKeyValue();
            if (rs != null && rs.next()) {
                value = rs.getString(1);
                return;
            }
        }
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        // distinct drops repeated hosts, so [a, b, a] means two probes, run in parallel; the probe
        // function must tolerate concurrent calls, and rows appear in completion order, not host
        // order.
        getFilteredValues(tableField, ipListField).parallelStream().distinct().forEach(host -> {
            ArrayList<String> row = new ArrayList<String>(java.util.Arrays.asList(tableField, probe.apply(host), host));
            // ArrayList is not thread-safe, so the parallel adds are serialized on the list
            // itself.
            synchronized (rows) {
                rows.add(row);
            }
        });
        resultRows = rows;
        // A Line item keeps only the first row's answer, resets the rows to null so
        // processResultRows parses the value, and applies the value function before parsing.
        if (discoveryItem.type.compareToIgnoreCase("Line") == 0) {
            value = resultRows.size() > 0 ? resultRows.get(0).get(1) : null;
            resultRows = null;
            applyValueFunction(valueMap);
        }
        processResultRows();
    }

    /**
     * Runs the data parsers over each cell of the result rows, or over the value, and refills the result rows.
     */
    public void processResultRows() {
        // Table items with rows, or with no value, parse cell by cell; Line items, and table items
        // that have a value but no rows, parse the value.
        if (discoveryItem.type.compareToIgnoreCase("Line") != 0 &&
                 (value == null || resultRows != null)) {
            if (resultRows != null) {
                for (ArrayList<String> row: resultRows) {
                    for (int i = 0; i < row.size(); i++) {
                        // Only the top-left cell of the parse is kept: a result of [[A, B], [C,
                        // D]] turns the cell into A.
                        parsedRows = parseValue(row.get(i));
                        // expecting simple single column single row columnName, columnValue
                        if (parsedRows != null && parsedRows.size() > 0 && parsedRows.get(0).size() > 0) {
                            row.set(i, parsedRows.get(0).get(0));
                        }
                    }
                }
            }
        } else {
            parsedRows = parseValue(value);
            // expecting to rows with columnNames single row on first line
            if (parsedRows != null && parsedRows.size() > 1 && parsedRows.get(0).size() > 0){
                if (discoveryItem.type.compareToIgnoreCase("Line") == 0) {
                    value = parsedRows.get(1).get(0);
                    HashMap<String, String> map = new HashMap<>();
                    for (Integer i = 0; i < parsedRows.get(0).size(); i++) {
                        map.put(parsedRows.get(0).get(i), parsedRows.get(1).get(i));
                    }
                    resultMap = new HashMap<>();
                    resultMap.put(value.toUpperCase(), map);
                    resultRows = parsedRows;
                } else {
                    resultRows = parsedRows;
                }
            }
        }
    }

    /**
     * Resolves value through the function named in valueFunction, with the given map as its
     * parameters.
     */
    public void applyValueFunction(HashMap<String, String> valueProofsMap) {
        value = ParameterMaps.resolveParameter(valueProofsMap, valueFunction, value, discoveryItem.owner.logger, discoveryItem.owner.workingDirectory + "/temp/");
    }

    /**
     * For a key field, runs the unique field query; when no key is found the discovery item is flagged.
     */
    public ResultSetParser getKeyValue() {
        // Returns null for a non-key field or a key field without a query; otherwise the query's
        // result set, even when it is empty.
        ResultSetParser rs = null;
        Boolean exists = false;

        if (isKey) {
            // Any key field marks the item as a possible update, whether or not the key is found.
            discoveryItem.possibleUpdateLine = true;
            // test for key existence
            if (uniqueFieldQuery != null && !StringUtils.isBlank(uniqueFieldQuery)) {
                // Placeholders are filled from the discovery item's parameters, not from the run's
                // valueMap.
                String scriptQuery = ParameterMaps.expandPlaceholders(discoveryItem.parameters, uniqueFieldQuery);
                discoveryItem.owner.logger.info("Field.Item::GetKeyValue::" + scriptQuery);
                rs = DatabaseUtil.execute(discoveryItem.owner.connection, scriptQuery, DatabaseUtil.DatabaseOperation.Query);
                if (rs.getRowCount() > 0) {
                    exists = true;
                    discoveryItem.owner.logger.info("Field.Item::GetKeyValue::Key found. Rs Count=" + rs.getRowCount());
                } else {
                    discoveryItem.owner.logger.info("Field.Item::GetKeyValue::Key not found.");
                }
            }
            // A missing query also leaves exists false, so the item is flagged as initialized in
            // that case too.
            if (!exists) {
                discoveryItem.initialized = true;
            }

        } else {
            discoveryItem.owner.logger.info("getKeyValue::Not a key field operation skipped.");
        }
        return rs;
    }

    /**
     * Writes tab-indented elements with the same tag names loadFromXml reads, followed by each
     * parser's XML, with no enclosing element. The null text settings are set to "" on the object
     * itself before writing, which leaves them changed afterwards.
     */
    public String toXml() {
        if (method == null) method = "";
        if (tableField == null) tableField = "";
        if (tableFieldDescription == null) tableFieldDescription = "";
        if (fieldType == null) fieldType = "";
        if (originalValue == null) originalValue = "";
        if (uniqueFieldQuery == null) uniqueFieldQuery = "";
        if (valueFunction == null) valueFunction = "";
        if (tableKeyFieldName == null) tableKeyFieldName = "";

        String result = "\t\t<strId>" + StringUtils.escapeXml(itemId) + "</strId>\n";
        result += "\t\t<strMethod>" + StringUtils.escapeXml(method) + "</strMethod>\n";
        result += "\t\t<strTableField>" + StringUtils.escapeXml(tableField) + "</strTableField>\n";
        result += "\t\t<strTableFieldDescription>" + StringUtils.escapeXml(tableFieldDescription) + "</strTableFieldDescription>\n";
        result += "\t\t<strFieldType>" + StringUtils.escapeXml(fieldType) + "</strFieldType>\n";
        result += "\t\t<strValue>" + StringUtils.escapeXml(originalValue) + "</strValue>\n";
        result += "\t\t<strUniqueFieldQuery>" + StringUtils.escapeXml(uniqueFieldQuery) + "</strUniqueFieldQuery>\n";
        result += "\t\t<strValueFunction>" + StringUtils.escapeXml(valueFunction) + "</strValueFunction>\n";
        result += "\t\t<strFinalSQLQuery>" + StringUtils.escapeXml(finalSqlQuery) + "</strFinalSQLQuery>\n";
        result += "\t\t<strFinalSQLFieldName>" + StringUtils.escapeXml(finalSqlFieldName) + "</strFinalSQLFieldName>\n";
        result += "\t\t<strFinalSQLTableKeyName>" + StringUtils.escapeXml(finalSqlTableKeyName) + "</strFinalSQLTableKeyName>\n";
        // Flags are written from the Boolean, not from the raw text, so an unresolved placeholder
        // in the text is lost here.
        result += "\t\t<fIgnoreField>" + BooleanParser.toFlag(ignoreField) + "</fIgnoreField>\n";
        result += "\t\t<fIsKey>" + BooleanParser.toFlag(isKey) + "</fIsKey>\n";
        result += "\t\t<fSkipProtocolIfFails>" +  BooleanParser.toFlag(skipProtocolIfFails) + "</fSkipProtocolIfFails>\n";
        result += "\t\t<fIsTableKey>" + BooleanParser.toFlag(isTableKey) + "</fIsTableKey>\n";
        result += "\t\t<strTableKeyFieldName>" + StringUtils.escapeXml(tableKeyFieldName) + "</strTableKeyFieldName>\n";

        for (DataParser dataParser : dataParsers) {
            result += dataParser.toXml();
        }
        return result;
    }

    public void updateFromMap(HashMap<String, String> map) {
        // The default re-registers the field under its new name in the item's name index.
        updateFromMap(map, true);
    }

    /**
     * Keys are the upper-cased setting names. When tableField is null or differs ignoring case,
     * the field takes the new name, and with replace true it moves its entry in fieldItemsByName
     * from the old upper-cased name to the new one. When tableField is set, the map must hold
     * STRTABLEFIELD, since compareToIgnoreCase throws NullPointerException on a null argument.
     */
    public void updateFromMap(HashMap<String, String> map, Boolean replace) {
        if (tableField == null || tableField.compareToIgnoreCase(map.get("strTableField".toUpperCase())) != 0) {
            String oldTableField = tableField;
            tableField = map.get("strTableField".toUpperCase());
            if (replace) {
                if (oldTableField != null) {
                    discoveryItem.fieldItemsByName.remove(oldTableField.toUpperCase());
                }
                discoveryItem.fieldItemsByName.put(tableField.toUpperCase(), this);
            }
        }
        tableFieldDescription = map.get("strTableFieldDescription".toUpperCase());
        method = map.get("strMethod".toUpperCase());
        fieldType = map.get("strFieldType".toUpperCase());
        originalValue = map.get("strValue".toUpperCase());
        uniqueFieldQuery = map.get("strUniqueFieldQuery".toUpperCase());
        valueFunction = map.get("strValueFunction".toUpperCase());
        finalSqlQuery = map.get("strFinalSQLQuery".toUpperCase());
        finalSqlFieldName = map.get("strFinalSQLFieldName".toUpperCase());
        finalSqlTableKeyName = map.get("strFinalSQLTableKeyName".toUpperCase());

        // A missing flag or the text "null" gives false, digits go through fromInteger, so "1"
        // becomes fromInteger(1), and any other text through parse.
        if (map.get("fIgnoreField".toUpperCase()) != null && map.get("fIgnoreField".toUpperCase()).compareToIgnoreCase("null") != 0) {
            if (StringUtils.isNumeric(map.get("fIgnoreField".toUpperCase()))) {
                ignoreField = BooleanParser.fromInteger(Integer.parseInt(map.get("fIgnoreField".toUpperCase())));
            } else {
                ignoreField = BooleanParser.parse( map.get("fIgnoreField".toUpperCase()));
            }
        } else {
            ignoreField = false;
        }
        // The raw text is rebuilt from the new Boolean so the next applySettings starts from it.
        ignoreFieldText = BooleanParser.toFlag(ignoreField);
        if (map.get("fIsKey".toUpperCase()) != null && map.get("fIsKey".toUpperCase()).compareToIgnoreCase("null") != 0) {
            if (StringUtils.isNumeric(map.get("fIsKey".toUpperCase()))) {
                isKey = BooleanParser.fromInteger(Integer.parseInt(map.get("fIsKey".toUpperCase())));
            } else {
                isKey = BooleanParser.parse(map.get("fIsKey".toUpperCase()));
            }
        } else {
            isKey = false;
        }
        isKeyText = BooleanParser.toFlag(isKey);
        if (map.get("fSkipProtocolIfFails".toUpperCase()) != null && map.get("fSkipProtocolIfFails".toUpperCase()).compareToIgnoreCase("null") != 0) {
            if (StringUtils.isNumeric(map.get("fSkipProtocolIfFails".toUpperCase()))) {
                skipProtocolIfFails = BooleanParser.fromInteger(Integer.parseInt(map.get("fSkipProtocolIfFails".toUpperCase())));
            } else {
                skipProtocolIfFails = BooleanParser.parse(map.get("fSkipProtocolIfFails".toUpperCase()));
            }
        } else {
            skipProtocolIfFails = false;
        }
        skipProtocolIfFailsText = BooleanParser.toFlag(skipProtocolIfFails);
        if (map.get("fIsTableKey".toUpperCase()) != null && map.get("fIsTableKey".toUpperCase()).compareToIgnoreCase("null") != 0) {
            if (StringUtils.isNumeric(map.get("fIsTableKey".toUpperCase()))) {
                isTableKey = BooleanParser.fromInteger(Integer.parseInt(map.get("fIsTableKey".toUpperCase())));
            } else {
                isTableKey = BooleanParser.parse( map.get("fIsTableKey".toUpperCase()));
            }
        } else {
            isTableKey = false;
        }
        isTableKeyText = BooleanParser.toFlag(isTableKey);
        tableKeyFieldName = map.get("strTableKeyFieldName".toUpperCase());
    }

    /**
     * Uses the same upper-cased keys updateFromMap reads, but without the id. Flags are written as
     * "true" or "false", which updateFromMap reads back through parse because they are not
     * numeric.
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("strMethod".toUpperCase(), method);
        map.put("strTableField".toUpperCase(), tableField);
        map.put("strTableFieldDescription".toUpperCase(), tableFieldDescription);
        map.put("strFieldType".toUpperCase(), fieldType);
        map.put("strValue".toUpperCase(), originalValue);
        map.put("strUniqueFieldQuery".toUpperCase(), uniqueFieldQuery);
        map.put("strValueFunction".toUpperCase(), valueFunction);
        map.put("strFinalSQLQuery".toUpperCase(), finalSqlQuery);
        map.put("strFinalSQLFieldName".toUpperCase(), finalSqlFieldName);
        map.put("strFinalSQLTableKeyName".toUpperCase(), finalSqlTableKeyName);

        map.put("fIgnoreField".toUpperCase(), ignoreField.toString());
        map.put("fIsKey".toUpperCase(), isKey.toString());
        map.put("fSkipProtocolIfFails".toUpperCase(), skipProtocolIfFails.toString());
        map.put("fIsTableKey".toUpperCase(), isTableKey.toString());
        map.put("strTableKeyFieldName".toUpperCase(), tableKeyFieldName);
        return map;
    }

    public abstract DiscoveryFieldItem copy();

    /**
     * Matches the id ignoring case and returns the first match, or null when none matches; later
     * matches are skipped by the parser == null check.
     */
    public DataParser getDataParser(String dataParserId) {
        DataParser parser = null;
        for (DataParser item : dataParsers) {
            if (parser == null && item.dataParserId.compareToIgnoreCase(dataParserId) == 0) {
                parser = item;
            }
        }
        return parser;
    }

    @Override
    public String getId() {
        return itemId;
    }

    @Override
    public String getType() {
        // The method setting doubles as the type reported to Discoverable callers.
        return method;
    }

    @Override
    public Discoverable getParent() {
        return discoveryItem;
    }

    public String buildValueFromColumns(ResultSetParser rs) {
        String newValue = "";
        String columnName = null;

        if (tableKeyFieldName != null) {
            String[] columns = tableKeyFieldName.split(",");
            for (String column: columns){
                newValue += rs.getString(column);
            }
        }
        return newValue;
    }

    /**
     * Gives the header-plus-value shape: [[columnName], [columnValue]].
     */
    public void setSingleRow(String columnName, String columnValue) {
        resultRows = new ArrayList<>();
        resultRows.clear();
        ArrayList<String> arrayLabels = new ArrayList<>();
        ArrayList<String> arrayValues = new ArrayList<>();
        arrayLabels.add(columnName);
        arrayValues.add(columnValue);
        resultRows.add(arrayLabels);
        resultRows.add(arrayValues);
    }

    /**
     * Only builds rows when there are none yet and resultMap exists. The header is
     * [finalSqlFieldName, "strKey"], then one [column value, key] row per key, reading each key's
     * tableField column. The order follows HashMap iteration.
     */
    public void buildResultsFromMap() {
        if (resultRows == null && resultMap != null) {
            resultRows = new ArrayList<>();
            ArrayList<String> row;
            row = new ArrayList<>();
            row.add(finalSqlFieldName);
            row.add("strKey");
            resultRows.add(row);
            for (String key: resultMap.keySet()) {
                row = new ArrayList<>();
                row.add(resultMap.get(key.toUpperCase()).get(tableField.toUpperCase()));
                row.add(key);
                resultRows.add(row);
            }
        }
    }

    /**
     * Builds the same two-row shape as setSingleRow from tableField and the current value, without
     * touching resultRows.
     */
    public ArrayList<ArrayList<String>> getValueRows() {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        ArrayList<String> cols = new ArrayList<>();
        cols.add(tableField);
        rows.add(cols);
        cols = new ArrayList<>();
        cols.add(value);
        rows.add(cols);
        return rows;
    }

    /**
     * value must be non-null. "a,b" gives [[F, a], [F, b]], or [[F, a, a], [F, b, b]] when
     * isTableKey repeats each part as its key.
     */
    public ArrayList<ArrayList<String>> splitValueRows() {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        ArrayList<String> cols;

        String[] parts = value.split(",");
        for (String part: parts) {
            cols = new ArrayList<>();
            cols.add(tableField);
            cols.add(part);
            if (isTableKey) {
                cols.add(part);
            }
            rows.add(cols);
        }
        return rows;
    }

    /**
     * Collects the column's non-empty values other than "null" from every group row and from the
     * line row, with no condition filter; duplicates are kept.
     */
    public ArrayList<String> getAsyncValues(String referenceLineItemName) {
        ArrayList<String> asyncValues = new ArrayList<>();
        String value;
        if (groupItem != null) {
            for (HashMap<String, String> row: groupItem.keyedRows.values()) {
                value = row.get(referenceLineItemName.toUpperCase());
                if (value != null && value.length() > 0 && value.compareToIgnoreCase("null") != 0) {
                    asyncValues.add(value);
                }
            }
        }
        if (lineItem != null) {
            value = lineItem.rowValues.get(referenceLineItemName.toUpperCase());
            if (value != null && value.length() > 0  && value.compareToIgnoreCase("null") != 0) {
                asyncValues.add(value);
            }
        }
        return asyncValues;
    }

    /**
     * Keeps only conditions whose type starts with ASYNC_ ignoring case and whose async field
     * matches referenceLineName; each such condition must be an AsyncFieldsCompareItem or the cast
     * fails. A row qualifies when every kept condition passes, so every row qualifies when none
     * are kept. Values come from referenceColumnName, skipping empty ones and "null".
     */
    public ArrayList<String> getFilteredValues(String referenceLineName, String referenceColumnName) {
        ArrayList<String> asyncValues = new ArrayList<>();
        ArrayList<AsyncFieldsCompareItem> asyncConditions = new ArrayList<>();
        Boolean flagAllAsyncCondition;
        String value;
        String columnValue;

        // Collect from line item all async conditions on same async line item
        for (Condition condition: discoveryItem.conditions) {
            columnValue = null;
            if (condition.conditionType.toUpperCase().indexOf("ASYNC_") == 0) {
                AsyncFieldsCompareItem item = (AsyncFieldsCompareItem) condition;
                if (item.asyncFieldName != null && item.asyncFieldName.compareToIgnoreCase(referenceLineName) == 0) {
                    asyncConditions.add(item);
                }
            }
        }

        // test group item for statisfied conditions
        if (groupItem != null) {
            for (HashMap<String, String> row: groupItem.keyedRows.values()) {
                flagAllAsyncCondition = true;
                // test for async condition compliance
                for (AsyncFieldsCompareItem asyncItem: asyncConditions) {
                    // && stops calling evaluate once a condition has failed for this row.
                    flagAllAsyncCondition = flagAllAsyncCondition && FieldsCompareCondition.evaluate(discoveryItem.owner, asyncItem.fieldName, asyncItem.comparison, asyncItem.compareValue, asyncItem.compareField, row);
                }
                if (flagAllAsyncCondition) {
                    value = row.get(referenceColumnName.toUpperCase());
                    if (value != null) {
                        if (value != null && value.length() > 0  && value.compareToIgnoreCase("null") != 0) {
                            asyncValues.add(value);
                        }
                    }
                }
            }
        }

        if (lineItem != null) {
            flagAllAsyncCondition = true;
            // test for async condition compliance
            for (AsyncFieldsCompareItem asyncItem: asyncConditions) {
                flagAllAsyncCondition = flagAllAsyncCondition && FieldsCompareCondition.evaluate(discoveryItem.owner, asyncItem.fieldName, asyncItem.comparison, asyncItem.compareValue, asyncItem.compareField, lineItem.rowValues);
            }
            if (flagAllAsyncCondition) {
                value = lineItem.rowValues.get(referenceColumnName.toUpperCase());
                if (value != null && value.length() > 0  && value.compareToIgnoreCase("null") != 0) {
                    asyncValues.add(value);
                }
            }
        }
        return asyncValues;
    }

    /**
     * Uses the same condition filter as getFilteredValues but maps the upper-cased key column to
     * the value column, whose value may be null. Rows with the same key overwrite each other, and
     * the line row goes in last, so it wins over a group row with the same key.
     */
    public HashMap<String, String> getValueMapping(String referenceLineName, String referenceKeyName, String referenceValueName) {
        HashMap<String, String> asyncValues = new HashMap<>();
        ArrayList<AsyncFieldsCompareItem> asyncConditions = new ArrayList<>();
        Boolean flagAllAsyncCondition;
        String key;
        String value;
        String columnValue;

        // Collect from line item all async conditions on same async line item
        for (Condition condition: discoveryItem.conditions) {
            columnValue = null;
            if (condition.conditionType.toUpperCase().indexOf("ASYNC_") == 0) {
                AsyncFieldsCompareItem item = (AsyncFieldsCompareItem) condition;
                if (item.asyncFieldName != null && item.asyncFieldName.compareToIgnoreCase(referenceLineName) == 0) {
                    asyncConditions.add(item);
                }
            }
        }

        // test group item for statisfied conditions
        if (groupItem != null) {
            for (HashMap<String, String> row: groupItem.keyedRows.values()) {
                flagAllAsyncCondition = true;
                // test for async condition compliance
                for (AsyncFieldsCompareItem asyncItem: asyncConditions) {
                    flagAllAsyncCondition = flagAllAsyncCondition && FieldsCompareCondition.evaluate(discoveryItem.owner, asyncItem.fieldName, asyncItem.comparison, asyncItem.compareValue, asyncItem.compareField, row);
                }
                if (flagAllAsyncCondition) {
                    key = row.get(referenceKeyName.toUpperCase());
                    if (key != null) {
                        if (key != null && key.length() > 0 && key.compareToIgnoreCase("null") != 0) {
                            value = row.get(referenceValueName.toUpperCase());
                            asyncValues.put(key.toUpperCase(), value);
                        }
                    }
                }
            }
        }

        if (lineItem != null) {
            flagAllAsyncCondition = true;
            // test for async condition compliance
            for (AsyncFieldsCompareItem asyncItem: asyncConditions) {
                flagAllAsyncCondition = flagAllAsyncCondition && FieldsCompareCondition.evaluate(discoveryItem.owner, asyncItem.fieldName, asyncItem.comparison, asyncItem.compareValue, asyncItem.compareField, lineItem.rowValues);
            }
            if (flagAllAsyncCondition) {
                key = lineItem.rowValues.get(referenceKeyName.toUpperCase());
                if (key != null && key.length() > 0 && key.compareToIgnoreCase("null") != 0) {
                    value = lineItem.rowValues.get(referenceValueName.toUpperCase());
                    asyncValues.put(key.toUpperCase(), value);
                }
            }
        }
        return asyncValues;
    }
}
