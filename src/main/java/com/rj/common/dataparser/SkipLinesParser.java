package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.logging.Logger;

public class SkipLinesParser extends LocatorParser {

	public SkipLinesParser(Position parentPosition, Document document, String parserType, String sourceType, String sourceName,	Logger logger, Connection connection) {
		super(parentPosition, document, parserType, sourceType, sourceName, logger, connection);
	}

	/**
	 * From the top the offset just after count lines, from the bottom the start of the count-th
	 * line from the end (a final "\n" ends the last line). Too few lines gives the end (top) or
	 * the start (bottom) and a failure is reported.
	 */
	@Override
	public Integer locate(String documentData, Boolean logSearch)
	{
		Integer result = 0;
		Boolean success = false;

		if (documentData!=null && documentData.length()>0)
		{
			String[] lines = documentData.split("\n", -1);
			int total = documentData.endsWith("\n") ? lines.length-1 : lines.length;
			int skip = (fromTop!=null && fromTop==false) ? total-count : count;
			success = skip >= 0 && skip <= total;
			for (int i = 0; i < skip && i < lines.length; i++)
			{
				result += lines[i].length() + 1;
			}
			result = Math.min(result, documentData.length());
		}

		this.locatedPosition = result;
		if (success==false)
		{
			reportError("Skip lines locator failed");
		}
		return result;
	}

	@Override
	public Locator copyLocator()
	{
		SkipLinesParser lc = new SkipLinesParser(this.parentPosition,null,this.locatorType,this.sourceType,this.sourceName,this.logger,this.connection);
		lc.loadConfig(this.toConfig());
		return lc;
	}
}
