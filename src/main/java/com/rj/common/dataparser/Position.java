/*
 * Cuts a parser's text with a list of locators. The constructor reads the id and builds the
 * locators from Locator elements whose strType is SkipChars, SkipWords, SkipText or SkipLines.
 * apply runs the locators in list order, each on the text the previous one kept, and records the
 * remainder. The ParserNode methods let an editor add, move, find and remove locators. toXml
 * writes them back in the same Locator form the constructor reads.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Cuts a parser's input with its locators, run in order: a head position drops the text before
 * each located offset, a tail position the text after it. remainder is what is handed on to the
 * next parser.
 */
public abstract class Position implements ParserNode {

	public String positionId=null;
	public String positionType=null;
	public ArrayList<Locator> locators=new ArrayList<Locator>();
	/**
	 * Set only by apply. For a head position it equals the kept text; for a tail position it is
	 * the text after the cut.
	 */
	String remainder=null;
	BaseParser parentParser=null;
	String sourceType=null;
	String sourceName=null;
	Logger logger=null;
	Connection connection=null;

	public Position(BaseParser parentParser, Document document, String positionType, String sourceType, String sourceName, Logger logger, Connection connection)
	{
		this.parentParser=parentParser;
		this.positionType=positionType;
		this.sourceType=sourceType;
		this.sourceName=sourceName;
		this.logger=logger;
		this.connection=connection;
		// The random id stays unless the document supplies strId.
		this.positionId=UUID.randomUUID().toString();
		if (document != null)
		{
			positionId=document.getValue("strId", positionId);
			for(XmlElement xe :document.getChildren("Locator"))
			{
				String nodeType = xe.getText(document,"strType",null);
				Document cd = xe.toDocument(document);
				// A Locator without strType is skipped. One with an unrecognised type also adds
				// nothing.
				if (nodeType == null) continue;
				if (nodeType.compareToIgnoreCase("SkipChars")==0) locators.add(new SkipCharsParser(this, cd, "SkipChars", sourceType, sourceName, logger, connection));
				if (nodeType.compareToIgnoreCase("SkipWords")==0) locators.add(new SkipWordsParser(this, cd, "SkipWords", sourceType, sourceName, logger, connection));
				if (nodeType.compareToIgnoreCase("SkipText")==0) locators.add(new SkipTextParser(this, cd, "SkipText", sourceType, sourceName, logger, connection));
				if (nodeType.compareToIgnoreCase("SkipLines")==0) locators.add(new SkipLinesParser(this, cd, "SkipLines", sourceType, sourceName, logger, connection));
			}
		}
	}

	/**
	 * kind is HeadPosition or TailPosition. A locator that finds nothing (-1) leaves the text as it
	 * is. With no locators the data is returned whole and is also the remainder.
	 */
	public String apply(String data, String kind)
	{
		String text = data;
		// Any kind other than "HeadPosition", in any case, is treated as a tail.
		boolean head = kind.compareToIgnoreCase("HeadPosition")==0;
		for (Locator locator : locators)
		{
			// A null data string skips every locator, so apply returns null and remainder is null.
			if (text == null) break;
			Integer offset = locator.locate(text, false);
			// A null offset, -1, or an offset past the end leaves the text unchanged.
			if (offset != null && offset > -1 && offset <= text.length())
			{
				// For "abcdef" at offset 2, a head keeps "cdef" and a tail keeps "ab".
				text = head ? text.substring(offset) : text.substring(0, offset);
			}
		}
		// Tail cuts always keep a prefix of data, so the remainder is data after the kept length.
		// With data "abcdef" and kept "ab", the remainder is "cdef".
		remainder = (head || text == null) ? text : data.substring(text.length());
		return text;
	}

	public Position copyPosition()
	{
		// The copy gets a fresh random id, because no document is passed.
		Position copy = (this instanceof HeadPosition) ? new HeadPosition(parentParser, null, positionType, sourceType, sourceName, logger, connection)
				: new TailPosition(parentParser, null, positionType, sourceType, sourceName, logger, connection);
		for (Locator locator : locators)
		{
			// addChild re-points each copied locator's parentPosition to the copy.
			copy.addChild(locator.copyLocator(), null);
		}
		return copy;
	}

	/**
	 * Emits the id and the locators. The parser adds the enclosing Position tag and strType.
	 */
	public String toXml()
	{
		String result = "\t\t\t\t<strId>" + positionId + "</strId>\n";
		for (Locator locator : locators)
		{
			result = result + "\t\t\t\t<Locator>\n" + locator.toXml() + "\t\t\t\t</Locator>\n";
		}
		return result;
	}

	@Override
	public String getNodeType() {
		// Returns the class name, not positionType.
		return getClass().getSimpleName();
	}

	@Override
	public ParserNode getParent() {
		return parentParser;
	}

	@Override
	public void removeChild(ParserNode node) {
		locators.remove(node);
	}

	@Override
	public void addChild(ParserNode node, String direction) {
		// Any node that is not a Locator fails this cast; direction is ignored.
		Locator locator = (Locator)node;
		locators.add(locator);
		locator.parentPosition = this;
	}

	@Override
	public void addSibling(ParserNode node, String direction, ParserNode sibling, String location) {
		Locator locator = (Locator)node;
		int nodePosition = locators.indexOf(sibling);
		// A sibling not in the list appends the locator at the end. Otherwise the locator goes
		// before the sibling, or after it when location is "After".
		if (nodePosition < 0) nodePosition = locators.size();
		else if (location.compareToIgnoreCase("After")==0) nodePosition += 1;
		locators.add(nodePosition, locator);
		locator.parentPosition = this;
	}

	@Override
	public String getId() {
		return positionId;
	}

	@Override
	public ParserNode findById(String strId) {
		// The id comparison ignores case. This position is checked first, then the locators in
		// order, and the first match wins.
		ParserNode result = positionId.compareToIgnoreCase(strId)==0 ? this : null;
		for (Locator locator : locators)
		{
			if (result == null) result = locator.findById(strId);
		}
		return result;
	}

	@Override
	public Boolean canContain(String nodeType) {
		// The same four types the constructor recognises.
		return nodeType != null && (nodeType.compareToIgnoreCase("SkipChars")==0 || nodeType.compareToIgnoreCase("SkipWords")==0
				|| nodeType.compareToIgnoreCase("SkipText")==0 || nodeType.compareToIgnoreCase("SkipLines")==0);
	}

	@Override
	public ParserNode duplicate() {
		return copyPosition();
	}
}
