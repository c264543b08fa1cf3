/*
 * Parses a whole array of values at once. It reuses FieldParser's column name and adds regex,
 * stored as strRegex. parse does not call FieldParser.parse. Instead it registers the header
 * itself, cuts the text with dataParser.applyPositions, and collects every regex match. It then
 * passes the matches to dataParser.parseElement.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes every match of regex in the positioned text as a value (group 1 when the regex has a
 * group, else the whole match).
 */
public class RegexFieldArrayParser extends FieldParser {

	/**
	 * When null, no matches are collected, and parseElement receives an empty list.
	 */
	String regex=null;

	public RegexFieldArrayParser(DataParser dataParser, BaseParser parentParser, Document document, String nodeType,
			String sourceType, String sourceName, Logger logger, Connection connection) {
		super(dataParser, parentParser, document, nodeType, sourceType, sourceName, logger, connection);
		if (document != null)
		{
			regex = document.getValue("strRegex", null);
		}
	}

	@Override
	public BaseParser copy()
	{
		RegexFieldArrayParser regexCopy = new RegexFieldArrayParser(this.dataParser, this.parentParser, null, this.parserType,sourceType, sourceName, logger, connection);
		regexCopy.loadConfig(this.toConfig());
		return super.copyInto(regexCopy);
	}

	@Override
	public ArrayList<ArrayList<String>> parse(String documentData, ArrayList<ArrayList<String>> result, ArrayList<String> previousValues)
	{
		// This repeats FieldParser's header rule, since this parse replaces FieldParser.parse.
		if (fieldName != null && dataParser.headerRow.indexOf(fieldName) < 0) dataParser.headerRow.add(fieldName);
		if (result==null) result = new ArrayList<ArrayList<String>>();
		String parseData = dataParser.applyPositions(this, documentData);
		ArrayList<String> matches = new ArrayList<String>();
		if (parseData != null && regex != null)
		{
			// The pattern is compiled on each parse. With regex "(\d+)," over "a1,b22," the values
			// are "1" and "22"; without a group, "\d+" gives the whole matches.
			Matcher matcher = Pattern.compile(regex).matcher(parseData);
			while (matcher.find()) matches.add(matcher.groupCount() > 0 ? matcher.group(1) : matcher.group());
		}
		// When the positioned text is null, matches stays empty and parseData is passed as null.
		return dataParser.parseElement(this, parseData, result, matches);
	}

	@Override
	public String toXml()
	{
		// The regex goes inside CDATA unescaped.
		return super.toXml() + "\t\t\t<strRegex><![CDATA[" + regex + "]]></strRegex>\n";
	}

	@Override
	public void loadConfig(HashMap<String,String> configMap)
	{
		super.loadConfig(configMap);
		// A map without "STRREGEX" sets regex to null.
		regex = configMap.get("strRegex".toUpperCase());
	}

	@Override
	public HashMap<String,String> toConfig()
	{
		HashMap<String,String> results = super.toConfig();
		results.put("strRegex".toUpperCase(),regex);
		return results;
	}
}
