/*
 * Locates the count-th occurrence of text, using count, fromTop and reportError inherited from
 * LocatorParser. The offset it returns depends on the parent position's type: after the match for
 * a head, at the start of the match for a tail. The search text is read from strText and
 * round-trips through toXml and the config map.
 */
package com.rj.common.dataparser;

import com.brirevex.StringUtils;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

public class SkipTextParser extends LocatorParser {

	/**
	 * Never null, because both the constructor and loadConfig fall back to "". locate relies on
	 * this for text.length().
	 */
	String text="";

	public SkipTextParser(Position parentPosition, Document document, String parserType, String sourceType, String sourceName,	Logger logger, Connection connection) {
		super(parentPosition, document, parserType, sourceType, sourceName, logger, connection);
		if (document != null)
		{
			text = this.document.getValue("strText", "");
		}
	}

	/**
	 * The count-th occurrence of text, from the top or the bottom. A head position gets the offset
	 * after the match, a tail position the start of the match. Not found gives -1 and a failure.
	 */
	@Override
	public Integer locate(String documentData, Boolean logSearch)
	{
		Integer result = -1;
		if (documentData!=null)
		{
			// A null fromTop counts from the top.
			result = StringUtils.indexOf(documentData, text, count, fromTop==null || fromTop);
		}
		if (result > -1 && parentPosition.positionType.compareToIgnoreCase("HeadPosition")==0)
		{
			// If "ID:" is found at 4, a head gets 7 and keeps the text after "ID:", while a tail
			// gets 4 and keeps the text before it. The parent's positionType string decides, not
			// its class.
			result += text.length();
		}
		this.locatedPosition = result;
		// Returning -1 makes Position.apply leave the text unchanged.
		if (result < 0)
		{
			reportError("Skip text locator failed");
		}
		return result;
	}

	@Override
	public String toXml()
	{
		return super.toXml() + "\t\t\t<strText><![CDATA[" + text + "]]></strText>\n";
	}

	@Override
	public void loadConfig(HashMap<String,String> configMap)
	{
		super.loadConfig(configMap);
		text = configMap.get("strText".toUpperCase());
		if (text == null) text = "";
	}

	@Override
	public HashMap<String,String> toConfig()
	{
		HashMap<String,String> results = super.toConfig();
		results.put("strText".toUpperCase(),text);
		return results;
	}

	@Override
	public Locator copyLocator()
	{
		// The copy still points at this parent; Position.addChild re-points it when the copy is
		// added.
		SkipTextParser lc = new SkipTextParser(this.parentPosition,null,this.locatorType,this.sourceType,this.sourceName,this.logger,this.connection);
		lc.loadConfig(this.toConfig());
		return lc;
	}
}
