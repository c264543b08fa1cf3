/*
 * Builds a container parser from its document. The constructor loads its children through
 * dataParser.loadParsers. Paragraphs may nest inside paragraphs, and tables, lines and fields may
 * sit at any depth.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Runs its children in turn over its positioned text, each on the text the previous one left.
 */
public class ParagraphParser extends BaseParser {

	public ParagraphParser(DataParser dataParser, BaseParser parentParser, Document document, String nodeType,
			String sourceType, String sourceName, Logger logger, Connection connection) {
		super(dataParser, parentParser, document, nodeType, sourceType, sourceName, logger, connection);

		// These names are the child node types passed to loadParsers together with this.children.
		ArrayList<String> nonTerminalNodeTypes = new ArrayList<String>();
		nonTerminalNodeTypes.add("ParagraphParser");
		nonTerminalNodeTypes.add("TableParser");
		nonTerminalNodeTypes.add("LineParser");
		nonTerminalNodeTypes.add("FieldParser");
		nonTerminalNodeTypes.add("RegexFieldArrayParser");
		this.dataParser.loadParsers(this.document, this.children, nonTerminalNodeTypes, this);
	}

	@Override
	public BaseParser copy()
	{
		// With a null document, the copy's children and settings come from config and copyInto
		// rather than from XML.
		ParagraphParser paragraphCopy = new ParagraphParser(this.dataParser, this.parentParser, null, this.parserType,sourceType, sourceName, logger, connection);
		paragraphCopy.loadConfig(this.toConfig());
		return super.copyInto(paragraphCopy);
	}
}
