package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * A locator finds an offset in the text a position cuts. It is a leaf of the parser tree.
 */
public abstract class Locator implements ParserNode {

	public String locatorId=null;
	public String locatorType=null;
	Position parentPosition=null;
	Document document=null;
	String sourceType=null;
	String sourceName=null;
	Logger logger=null;
	Connection connection=null;
	Integer locatedPosition=null;

	public Locator(Position parentPosition, Document document, String locatorType, String sourceType, String sourceName, Logger logger, Connection connection)
	{
		this.parentPosition=parentPosition;
		this.document=document;
		this.locatorType=locatorType;
		this.sourceType=sourceType;
		this.sourceName=sourceName;
		this.logger=logger;
		this.connection=connection;
		this.locatorId=UUID.randomUUID().toString();
		if (document != null)
		{
			locatorId=document.getValue("strId", locatorId);
		}
	}

	/**
	 * The offset in documentData, or -1 when nothing is located.
	 */
	public abstract Integer locate(String documentData, Boolean logSearch);

	public abstract Locator copyLocator();

	/**
	 * Emits only the inner content. The position adds the enclosing Locator tag.
	 */
	public String toXml()
	{
		return "\t\t\t<strType>" + locatorType + "</strType>\n" +
				"\t\t\t<strId>" + locatorId + "</strId>\n";
	}

	@Override
	public String getNodeType() {
		return locatorType;
	}

	@Override
	public ParserNode getParent() {
		return parentPosition;
	}

	@Override
	public void removeChild(ParserNode node) {
	}

	@Override
	public void addChild(ParserNode node, String direction) {
	}

	@Override
	public void addSibling(ParserNode node, String direction, ParserNode sibling, String location) {
	}

	@Override
	public String getId() {
		return locatorId;
	}

	@Override
	public ParserNode findById(String strId) {
		return locatorId.compareToIgnoreCase(strId)==0 ? this : null;
	}

	@Override
	public Boolean canContain(String nodeType) {
		return false;
	}

	@Override
	public ParserNode duplicate() {
		return copyLocator();
	}
}
