package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Makes one row of its positioned text. Its children, Field or RegexFieldArray parsers, each add
 * one value to the row, each taking the text the previous one left.
 */
public class LineParser extends BaseParser {

	public LineParser(DataParser dataParser, BaseParser parentParser, Document document, String nodeType,
			String sourceType, String sourceName, Logger logger, Connection connection) {
		super(dataParser, parentParser, document, nodeType, sourceType, sourceName, logger, connection);

		ArrayList<String> nonTerminalNodeTypes = new ArrayList<String>();
		nonTerminalNodeTypes.add("FieldParser");
		nonTerminalNodeTypes.add("RegexFieldArrayParser");
		this.dataParser.loadParsers(this.document, this.children, nonTerminalNodeTypes, this);
	}

	@Override
	public BaseParser copy()
	{
		LineParser lineCopy = new LineParser(this.dataParser, this.parentParser, null, this.parserType,sourceType, sourceName, logger, connection);
		lineCopy.loadConfig(this.toConfig());
		return super.copyInto(lineCopy);
	}

	/**
	 * Starts a new row at the end of result and counts it.
	 */
	@Override
	public ArrayList<ArrayList<String>> parse(String documentData, ArrayList<ArrayList<String>> result, ArrayList<String> previousValues)
	{
		if (result==null) result = new ArrayList<ArrayList<String>>();
		result.add(new ArrayList<String>());
		dataParser.count += 1;
		return super.parse(documentData, result, previousValues);
	}
}
