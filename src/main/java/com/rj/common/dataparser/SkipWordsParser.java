/*
 * Locates the point after a number of words, splitting on separator characters and counting from
 * the top or the bottom of the data.
 */
package com.rj.common.dataparser;

import com.brirevex.StringUtils;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

public class SkipWordsParser extends LocatorParser {

	/**
	 * Defaults to space, comma and semicolon from the XML; loadConfig turns a missing value into
	 * empty.
	 */
	String wordSeparators;
	
	public SkipWordsParser(Position parentPosition, Document document, String parserType, String sourceType, String sourceName,	Logger logger, Connection connection) {
	
		super(parentPosition, document, parserType, sourceType, sourceName, logger, connection);

		if (document != null)
		{
				wordSeparators = this.document.getValue("strWordSeperators", " ,;");
		}

	}
	
	@Override
	public Integer locate(String documentData, Boolean logSearch)
	{
		Integer result = 0;
		Boolean success = false;
		
		if (documentData!=null && documentData.length()>0)
		{
			// Counting from the bottom asks findWordPosition for one word more than count.
			int currentCount = count + 1;
			if (fromTop == true) currentCount = count;
			result = StringUtils.findWordPosition(documentData, wordSeparators, currentCount, fromTop);
		}
		
		
		// For a tail position the result steps back over separators before it. Example: in "ab,
		// cd" a result of 4 skips the space and comma and becomes 2, just after b.
		if (parentPosition.positionType.compareToIgnoreCase("TailPosition")==0)
		{
			// step back over trailing separators
			if (result > 0)
			{
				int currentPosition = result - 1;
				while (wordSeparators.indexOf(documentData.charAt(currentPosition))>-1 && currentPosition > 0)
				{
					currentPosition -= 1;
				}
				result = currentPosition + 1;
			}
		} 

		// A -1 from findWordPosition uses the data length and reports an error. Otherwise
		// locatedPosition is one less than the returned index.
		if (result==-1)
		{
			result = documentData.length();
			this.locatedPosition = result;
			
		}
		
		else
		{
			success=true;
			this.locatedPosition = result-1;
		}
		
		if (success==false)
		{
			reportError("Locator skip words failed");
		}
		
		if (result<0)
		{
			result = -1;
		}
		
		return result;
	}	
	
	
	@Override
	public String toXml()
	{	if (wordSeparators == null) wordSeparators = "";
		return super.toXml() +
				"\t\t\t<strWordSeperators>" + StringUtils.escapeXml(wordSeparators) + "</strWordSeperators>\n";
				
	}

	@Override
	public void loadConfig(HashMap<String,String> configMap)
	{
		super.loadConfig(configMap);
		wordSeparators = configMap.get("strWordSeperators".toUpperCase());
		if (wordSeparators == null) wordSeparators = "";
	}
	
	@Override
	public HashMap<String,String> toConfig()
	{
		HashMap<String,String> results = super.toConfig();
		results.put("strWordSeperators".toUpperCase(),wordSeparators);
		return  results;
		
	}
	
	@Override
	public Locator copyLocator()
	{
		SkipWordsParser lc = new SkipWordsParser(this.parentPosition,null,this.locatorType,this.sourceType,this.sourceName,this.logger,this.connection);
		
		lc.loadConfig(this.toConfig());
		
		return lc;
		
	}
	
	
}
