/*
 * Parses one column value and names it: the name comes from strFieldName in the document, or from
 * the config map when a copy is built. parse adds that name to the header row shared through
 * dataParser, then hands the work to the base parse. toXml and toConfig write the name out, and
 * loadConfig reads it back under the same key.
 */
package com.rj.common.dataparser;

import com.brirevex.StringUtils;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Takes the positioned text as one value. Its fieldName is the column name in the header row.
 */
public class FieldParser extends BaseParser {

	/**
	 * When this is null, parse adds no header column.
	 */
	public String fieldName=null;

	public FieldParser(DataParser dataParser, BaseParser parentParser, Document document, String nodeType,
			String sourceType, String sourceName, Logger logger, Connection connection) {
		super(dataParser, parentParser, document, nodeType, sourceType, sourceName, logger, connection);
		if (document != null)
		{
			fieldName = document.getValue("strFieldName", null);
		}
	}

	@Override
	public BaseParser copy()
	{
		// The null document makes the constructor skip reading strFieldName. The name instead
		// comes from this parser's own config, and super.copyInto completes the copy.
		FieldParser fieldCopy = new FieldParser(this.dataParser, this.parentParser, null, this.parserType,sourceType, sourceName, logger, connection);
		fieldCopy.loadConfig(this.toConfig());
		return super.copyInto(fieldCopy);
	}

	/**
	 * Adds fieldName to the header row the first time it is seen.
	 */
	@Override
	public ArrayList<ArrayList<String>> parse(String documentData, ArrayList<ArrayList<String>> result, ArrayList<String> previousValues)
	{
		// The indexOf test keeps the header row free of duplicates: two parsers with the same
		// fieldName add one column.
		if (fieldName != null && dataParser.headerRow.indexOf(fieldName) < 0) dataParser.headerRow.add(fieldName);
		return super.parse(documentData, result, previousValues);
	}

	@Override
	public String toXml()
	{
		return super.toXml() + "\t\t\t<strFieldName>" + StringUtils.escapeXml(fieldName) + "</strFieldName>\n";
	}

	@Override
	public void loadConfig(HashMap<String,String> configMap)
	{
		super.loadConfig(configMap);
		// The key is upper-cased ("STRFIELDNAME"). A map without it sets fieldName to null.
		fieldName = configMap.get("strFieldName".toUpperCase());
	}

	@Override
	public HashMap<String,String> toConfig()
	{
		HashMap<String,String> results = super.toConfig();
		results.put("strFieldName".toUpperCase(),fieldName);
		return results;
	}
}
