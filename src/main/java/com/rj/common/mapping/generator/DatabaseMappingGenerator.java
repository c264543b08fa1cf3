/*
 * Turns each row of a database query result into one diagram symbol, then runs child generation
 * under that symbol. Settings come from an XML node (load) or an upper-cased key map
 * (loadFromMap), and are written back out with toXml or toMap. applyFields(true) must run first:
 * it stores each raw setting in savedValues before resolving it, and restoreFields reads those
 * entries back. For each row, processValues copies the row's columns into values, restores the raw
 * settings and resolves them again against that row, so each symbol's text can depend on its own
 * row.
 */
package com.rj.common.mapping.generator;

import com.brirevex.BooleanParser;
import com.brirevex.DiagramObject;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

public class DatabaseMappingGenerator extends BaseSymbolGenerator {

    /**
     * The connection, query and naming settings below hold raw text after load, and resolved text
     * after applyFields.
     */
    public String url;
    public String separator;
    public String user;
    public String password;
    public String command;
    public String queryFieldName;
    /**
     * Raw text of the header flag; applyFields and restoreFields never overwrite it, so it keeps
     * the unresolved template.
     */
    public String firstLineHeaderValue;
    /**
     * Parsed form of firstLineHeaderValue, recomputed each time the text is resolved or restored.
     */
    public Boolean firstLineHeader;

    public DatabaseMappingGenerator(ViewMapper context) {
        super(context);
    }

    @Override
    public void load(XmlElement node) {
        super.load(node);

        // User and password default to null when their element is absent, the other strings
        // default to "", and the header flag defaults to "0".
        url = node.toDocument(context.document).getValue("strURL", "");
        separator = node.toDocument(context.document).getValue("strSeparator", "");
        user =node.toDocument(context.document).getValue("strUser", (String)null);
        password =node.toDocument(context.document).getValue("strPassword", (String)null);
        command =node.toDocument(context.document).getValue("strCommand", "");
        queryFieldName =node.toDocument(context.document).getValue("strSQLQueryFieldName", "");
        firstLineHeaderValue =node.toDocument(context.document).getValue("strIsFirstLineHeader", "0");
        firstLineHeader = BooleanParser.parse(firstLineHeaderValue);

    }


    /**
     * Each setting follows the same two steps: when save is true its current text is stored under
     * an upper-cased "m_str..." key, then the field is replaced by its value resolved against
     * values. Keys must match those read in restoreFields; for example, "m_strUrl" becomes
     * "M_STRURL" in both places.
     */
    @Override
    public void applyFields(Boolean save, Logger jobLog, String tempDir) {
        super.applyFields(save,jobLog,tempDir);
        if (save) {
            savedValues.put("m_strUrl".toUpperCase(),url);
        }
        url = ParameterMaps.resolveParameter(values,null, url,jobLog,tempDir);

        if (save) {
            savedValues.put("m_strSeparator".toUpperCase(),separator);
        }
        separator = ParameterMaps.resolveParameter(values,null, separator,jobLog,tempDir);

        if (save) {
            savedValues.put("m_strUser".toUpperCase(),user);
        }
        user = ParameterMaps.resolveParameter(values,null, user,jobLog,tempDir);

        if (save) {
            savedValues.put("m_strPassword".toUpperCase(),password);
        }
        password = ParameterMaps.resolveParameter(values,null, password,jobLog,tempDir);

        if (save) {
            savedValues.put("m_strCommand".toUpperCase(),command);
        }
        command = ParameterMaps.resolveParameter(values,null, command,jobLog,tempDir);

        if (save) {
            savedValues.put("m_strSQLQueryFieldName".toUpperCase(),queryFieldName);
        }
        queryFieldName = ParameterMaps.resolveParameter(values,null, queryFieldName,jobLog,tempDir);

        if (save) {
            savedValues.put("m_strIsFirstLineHeader".toUpperCase(),firstLineHeaderValue);
        }
        // Resolution starts from the raw header text rather than from the boolean, so a parameter
        // reference in the flag is resolved again on every call.
        firstLineHeader = BooleanParser.parse(ParameterMaps.resolveParameter(values,null, firstLineHeaderValue,jobLog,tempDir));

    }

    /**
     * Puts back the raw settings captured by applyFields(true); without that earlier call every
     * lookup returns whatever savedValues already holds for those keys.
     */
    @Override
    public void restoreFields() {
        super.restoreFields();
        url = savedValues.get("m_strUrl".toUpperCase());
        separator = savedValues.get("m_strSeparator".toUpperCase());
        user = savedValues.get("m_strUser".toUpperCase());
        password = savedValues.get("m_strPassword".toUpperCase());
        command = savedValues.get("m_strCommand".toUpperCase());
        queryFieldName = savedValues.get("m_strSQLQueryFieldName".toUpperCase());
        firstLineHeader = BooleanParser.parse(savedValues.get("m_strIsFirstLineHeader".toUpperCase()));
    }



    /**
     * Uses the fields as they stand at call time, so processValues opens the source with whatever
     * values are current when it starts, before any per-row restore.
     */
    public ResultSetParser openDatabase() {
        return  DatabaseUtil.open(context.generators.environment, url, user, password, command, separator, firstLineHeader,context.generators.options);
    }

    /**
     * Produces no symbols and generates no children when the result set has no rows.
     */
    @Override
    public void processValues(HashMap<String, String> symbols,Logger jobLog, String tempDir) {
        ResultSetParser data = null;

        data = openDatabase();
        String parentSymbolUuid = null;

        // The parent is looked up by upper-cased parentUuid; with no parent, or a parent that has
        // no symbol yet, the objects get a null parent symbol uuid.
        BaseSymbolGenerator parentGenerator =context.generatorsByUuid.get(parentUuid.toUpperCase());
        if ( parentGenerator != null ) {
            if (parentGenerator.symbol != null ) {
                parentSymbolUuid = parentGenerator.symbol.uuid;
            }
        }
        // one symbol per result row, with the row's columns available as parameters
        while (data.next()) {
            // The column named by queryFieldName supplies each symbol's name and its lookup key.
            String item = data.getString(queryFieldName);

            // Columns are copied before the restore and resolve below, so references to a column
            // resolve to this row's value; entries from earlier rows stay in values unless a later
            // row has the same column.
            for (String key : data.getColumns().keySet()) {
                values.put(key,data.getString(key));
            }
            values.put("strName",item);
            // Restoring first means resolution starts from the template text, not from the text
            // resolved for the previous row.
            restoreFields();
            applyFields(false,jobLog,tempDir);

            // An existing symbol with the same parent, generator and name is reused with its uuid,
            // so a rerun updates objects rather than duplicating them; otherwise a new object gets
            // a random uuid.
            DiagramObject obj = context.mapJob.findSymbol(parentSymbolUuid,uuid,item);
            String objUUID = null;
            if (obj == null) {
                obj = new DiagramObject(context.mapJob);
                objUUID = UUID.randomUUID().toString();
            } else {
                objUUID = obj.uuid;
            }
            // Weight and positions become integers only when the text is numeric; for example,
            // "12" gives 12, while "abc" or null leaves the value null.
            Integer iWeight = null;
            if (weight != null && StringUtils.isNumeric(weight)) {
                iWeight = Integer.parseInt(weight);
            }

            Integer iXPos = null;
            if (xPos != null && StringUtils.isNumeric(xPos)) {
                iXPos = Integer.parseInt(xPos);
            }

            Integer iYPos = null;
            if (yPos != null && StringUtils.isNumeric(yPos)) {
                iYPos = Integer.parseInt(yPos);
            }
            obj.setProperties(objUUID,
                    parentSymbolUuid,
                    context.rootGenerator.uuid,
                    uuid,
                    item,
                    symbolType,
                    symbolSubType,
                    description,
                    label,
                    state,
                    iconName,
                    backgroundImage,
                    layout,
                    userData,
                    colorSource,
                    iWeight,
                    iXPos,
                    iYPos);

            // symbol is set before generateChildren, so it holds this row's object while the
            // children are generated.
            symbol = obj;
            addSymbolToMap(symbols,obj);
            generateChildren(jobLog,tempDir);
        }
    }



    /**
     * Wraps the base XML and these settings in a SymbolGenerator element; strings are XML-escaped,
     * and the header is written as a flag derived from the parsed boolean.
     */
    @Override
    public String toXml() {
        StringBuilder data = new StringBuilder();

        data.append("\t<SymbolGenerator>\n");
        data.append(super.toXml());
        data.append("\t\t<strURL>" + StringUtils.escapeXml(url) + "</strURL>\n");

        data.append("\t\t<strSeparator>" + StringUtils.escapeXml(separator) + "</strSeparator>\n");

        data.append("\t\t<strUser>" + StringUtils.escapeXml(user) + "</strUser>\n");
        data.append("\t\t<strPassword>" + StringUtils.escapeXml(password) + "</strPassword>\n");
        data.append("\t\t<strCommand>" + StringUtils.escapeXml(command) + "</strCommand>\n");
        data.append("\t\t<strSQLQueryFieldName>" + StringUtils.escapeXml(queryFieldName) + "</strSQLQueryFieldName>\n");
        data.append("\t\t<strIsFirstLineHeader>" + BooleanParser.toFlag(firstLineHeader) + "</strIsFirstLineHeader>\n");

        data.append("\t</SymbolGenerator>\n");
        return data.toString();
    }

    /**
     * Map keys are upper-cased element names, such as "STRURL"; the header defaults to false when
     * its key is absent.
     */
    @Override
    public void loadFromMap(HashMap<String, String> values) {
        super.loadFromMap(values);

        url = values.get("strURL".toUpperCase());
        separator = values.get("strSeparator".toUpperCase());
        user = values.get("strUser".toUpperCase());
        password = values.get("strPassword".toUpperCase());
        command = values.get("strCommand".toUpperCase());
        queryFieldName = values.get("strSQLQueryFieldName".toUpperCase());
        firstLineHeaderValue = values.get("strIsFirstLineHeader".toUpperCase());
        firstLineHeader = false;

        if (firstLineHeaderValue != null) {
            firstLineHeader = BooleanParser.parse(firstLineHeaderValue);
        }
    }

    @Override
    public HashMap<String, String> toMap() {
        HashMap<String,String> map = null;
        map = super.toMap();

        map.put("strURL".toUpperCase(),url);
        map.put("strSeparator".toUpperCase(),separator);
        map.put("strUser".toUpperCase(),user);
        map.put("strPassword".toUpperCase(),password);
        map.put("strCommand".toUpperCase(),command);
        map.put("strSQLQueryFieldName".toUpperCase(),queryFieldName);
        // The raw text is stored, so duplicate re-parses it in loadFromMap.
        map.put("strIsFirstLineHeader".toUpperCase(),firstLineHeaderValue);
        return map;
    }

    /**
     * Copies through a toMap/loadFromMap round trip; the copy shares this generator's context.
     */
    @Override
    public BaseSymbolGenerator duplicate() {
        DatabaseMappingGenerator newgen = new DatabaseMappingGenerator(context);
        newgen.loadFromMap(this.toMap());
        return newgen;
    }
}
