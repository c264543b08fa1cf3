package com.rj.common.dataparser;

/**
 * A node of the parser tree (DataParser, parser, position or locator) as the rules editor sees it.
 */
public interface ParserNode {

	String getNodeType();

	ParserNode getParent();

	void removeChild(ParserNode node);

	void addChild(ParserNode node, String direction);

	void addSibling(ParserNode node, String direction, ParserNode sibling, String location);

	String getId();

	ParserNode findById(String id);

	Boolean canContain(String nodeType);

	ParserNode duplicate();
}
