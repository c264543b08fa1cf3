/*
 * Acts as a container parser whose nested parsers may be lines or fields, run over the table text
 * one line at a time. The constructor loads them from its own config after the base constructor
 * has built its positions.
 */
package com.rj.common.dataparser;

import com.brirevex.StringUtils;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

public class TableParser extends BaseParser {

	public TableParser(DataParser dataParser, BaseParser parentParser, Document document, String nodeType,
			String sourceType, String sourceName, Logger logger, Connection connection) {
		super(dataParser, parentParser, document, nodeType, sourceType, sourceName, logger, connection);

		ArrayList<String> nonTerminalNodeTypes = new ArrayList<String>();
		nonTerminalNodeTypes.add("LineParser");
		nonTerminalNodeTypes.add("FieldParser");
		nonTerminalNodeTypes.add("RegexFieldArrayParser");
		this.dataParser.loadParsers(this.document, this.children, nonTerminalNodeTypes, this);
		
	}

	@Override
	public BaseParser copy()
	{
		// With no document the copy gets a new random id and empty lists, which copyInto then
		// fills.
		TableParser tableCopy = new TableParser(this.dataParser, this.parentParser, null, this.parserType,sourceType, sourceName, logger, connection);
		super.copyInto(tableCopy);
		return tableCopy;		
	}

	/**
	 * Positions apply to the whole text first. Each piece split on newline then goes through
	 * parseElement, which runs the nested parsers over it and appends to the shared result.
	 */
	@Override
	public ArrayList<ArrayList<String>> parse(String documentData,	ArrayList<ArrayList<String>> result, ArrayList<String> previousValues) {

		// reset the row counter
		dataParser.count = 0;
		documentData = dataParser.applyPositions(this,documentData);
		String[] allLines = StringUtils.split(documentData,"\n");
		if (result==null) result = new ArrayList<ArrayList<String>>();
		for (String line : allLines)
		{
			
			result=dataParser.parseElement(this,line,result,null);
		
		}
		
		return result;
	}
}
