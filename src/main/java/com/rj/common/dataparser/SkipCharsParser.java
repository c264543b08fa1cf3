/*
 * Locates a point count characters from the start, or count characters before the end, of the
 * data.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.logging.Logger;

public class SkipCharsParser extends LocatorParser {

	public SkipCharsParser(Position parentPosition, Document document, String parserType, String sourceType, String sourceName,	Logger logger, Connection connection) {
		super(parentPosition, document, parserType, sourceType, sourceName, logger, connection);
		
	}
	
	/**
	 * Example with length 10 and count 3: from the top gives 3, from the bottom 7. A count beyond
	 * the length gives the end (top) or 0 (bottom) and reports an error, as does null or empty
	 * data, which gives 0.
	 */
	@Override
	public Integer locate(String documentData, Boolean logSearch)
	{
		Integer result = 0;
		Boolean success = false;
		
		if (documentData!=null && documentData.length()>0)
		{
			if (fromTop!=null && fromTop==false )
			{
				result = documentData.length()-count;
				if (result < 0)
				{
					result = 0;
				}
				else success=true;
			}
			else
			{
				if (count>documentData.length() )
				{
					result=documentData.length();	
				}
				else
				{
					success=true;		
					result=count;
				}
			}
						
		}
		
		// Set before reportError, so it keeps the clamped value even when Fail throws.
		this.locatedPosition = result;
		if (success==false)
		{
			reportError("Skip chars locator failed");
		}
		
		if (result<0)
		{
			result = -1;
		}
		
		return result;
	}	

	@Override
	public Locator copyLocator()
	{
		// The copy is built with no document and takes count, direction and error action from this
		// locator's toConfig.
		SkipCharsParser lc = new SkipCharsParser(this.parentPosition,null,this.locatorType,this.sourceType,this.sourceName,this.logger,this.connection);
		
		lc.loadConfig(this.toConfig());
		
		return lc;
		
	}
	
	
}
