/*
 * Forms the root of a parser tree, building its top-level parsers from ElementParser elements in
 * the config and running them over input text to produce rows of strings. parseInto feeds the data
 * to each top-level parser in order, passing a parser's remainder on as the next parser's input,
 * then puts headerRow at row 0. BaseParser.parse calls back into applyPositions and parseElement
 * here, so the positioning and row-building rules for the whole tree live in this class.
 */
package com.rj.common.dataparser;

import com.brirevex.AuthException;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Logger;

public class DataParser implements ParserNode {

	Object source=null;
	Document document=null;
	/**
	 * Replaced by a new empty list at the start of each parseInto and inserted there as row 0.
	 */
	ArrayList<String> headerRow=new ArrayList<String>();
	/**
	 * Reset to 0 by TableParser.parse.
	 */
	Integer count=0;
	String sourceType=null;
	String sourceName=null;
	Logger logger=null;
	Connection connection=null;
	public String dataParserId=null;
	public ArrayList<BaseParser> parsers = new ArrayList<BaseParser>();
	
	public DataParser(Document document, Object inputSource, String sourceType, String sourceName, Logger logger, Connection connection )
	{
		this.logger=logger;
		this.connection=connection;
		this.sourceType=sourceType;
		this.sourceName=sourceName;
		this.source=inputSource;
		this.document=document;
		this.dataParserId=UUID.randomUUID().toString();
		if (document !=null)
		{
			dataParserId=document.getValue("strId", dataParserId);
		}
		// These names are matched exactly by indexOf in loadParsers, while the branches there
		// compare in any case.
		ArrayList<String> nonTerminalNodeTypes = new ArrayList<String>();
		
		nonTerminalNodeTypes.add("ParagraphParser");
		nonTerminalNodeTypes.add("TableParser");
		nonTerminalNodeTypes.add("LineParser");
		nonTerminalNodeTypes.add("FieldParser");
		nonTerminalNodeTypes.add("RegexFieldArrayParser");
		loadParsers(document, this.parsers, nonTerminalNodeTypes, null);

	}

	/**
	 * Parsers built here get parent as their parent parser, which is null for the top-level
	 * parsers. Their getParent then returns this DataParser.
	 */
	public void loadParsers(Document xmlConfig, ArrayList<BaseParser> targetParsers, ArrayList<String> elementTypes, BaseParser parent)
	{
		if (xmlConfig != null)
		{
			for(XmlElement xe :xmlConfig.getChildren("ElementParser"))
			{
				Document cd = xe.toDocument(xmlConfig);
				String nodeType = xe.getText(xmlConfig,"strType",null);
				if (nodeType!=null && elementTypes.indexOf(nodeType) >-1)
				{				
						BaseParser current = null;
						if (nodeType.compareToIgnoreCase("ParagraphParser")==0)
						{
							current = new ParagraphParser(this,parent,cd,nodeType,sourceType, sourceName, logger, connection);
						}
						if (nodeType.compareToIgnoreCase("TableParser")==0)
						{
							current = new TableParser(this,parent,cd,nodeType,sourceType, sourceName, logger, connection);
						}
						if (nodeType.compareToIgnoreCase("LineParser")==0)
						{
							current = new LineParser(this,parent,cd,nodeType,sourceType, sourceName, logger, connection);
						}
						if (nodeType.compareToIgnoreCase("FieldParser")==0)
						{
							current = new FieldParser(this,parent,cd,nodeType,sourceType, sourceName, logger, connection);
						}
						
						if (nodeType.compareToIgnoreCase("RegexFieldArrayParser")==0)
						{
							current = new RegexFieldArrayParser(this,parent,cd,nodeType,sourceType, sourceName, logger, connection);
						}
						targetParsers.add(current);
				}
				
			}
		}
		
	}
	
	/**
	 * result must not be null, because row 0 is inserted into it. Example: if P1's positions leave
	 * remainder R, the next parser P2 parses R instead of the original data.
	 */
	public ArrayList<ArrayList<String>> parseInto(String data, ArrayList<ArrayList<String>> result)
	{

		headerRow=new ArrayList<String>();

		for (BaseParser p: parsers )
		{
			result=p.parse(data,result,null);
			// remainder is set only by positions, or cleared to "" in parseElement. A parser
			// without positions hands on the data it was given.
			if (p.remainder != null) data = p.remainder;
			
		}
		
		// Each call inserts its own headerRow, so a later call leaves row 0 of earlier results as
		// it was.
		result.add(0,headerRow);
				
		return result;		
	}
	
	public ArrayList<ArrayList<String>> parse(String data)
	{
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		result = parseInto(data,result);		
		return result;
	}
	
	/**
	 * Head positions run in list order, then tail positions, each taking the previous output.
	 * p.remainder ends as the remainder of the last position applied, and is untouched when p has
	 * no positions.
	 */
	public String applyPositions(BaseParser p, String data)
	{
		for(Position hp : p.headPositions)
		{
			data = hp.apply(data,"HeadPosition");
			p.remainder=hp.remainder;
		}
		
		for(Position hp : p.tailPositions)
		{
			data = hp.apply(data,"TailPosition");
			p.remainder=hp.remainder;
		}
		
		return data;
	}
	
	/**
	 * A container with children runs each child over the data, chaining remainders from one child
	 * to the next. A field parser, or any parser without children, appends a value to row 0 of
	 * result.
	 */
	public ArrayList<ArrayList<String>> parseElement (BaseParser parser, String data, ArrayList<ArrayList<String>> result, ArrayList<String> previousParserValues)
	{	
		if (parser.parserType.compareToIgnoreCase("FieldParser")!=0 && parser.parserType.compareToIgnoreCase("RegexFieldArrayParser")!=0 && parser.children.size()>0)
		{

			// Empty or null data, or continueUntilEnd false, leaves result as it came in.
			while (parser.continueUntilEnd && data != null && data.length()>0)
			{
				for (BaseParser p : parser.children )
				{
					// clear p.remainder
					p.remainder="";
					// Passing a null result makes the child build its own list, whose contents are
					// merged below.
					ArrayList<ArrayList<String>> childResult = p.parse(data,null,null);
					data = p.remainder;

					// A field child appends its first value to the last row. For example, result
					// [[a]] and childResult [[b]] give [[a, b]].
					if (p.parserType.compareToIgnoreCase("FieldParser")==0 || p.parserType.compareToIgnoreCase("RegexFieldArrayParser")==0 )
					{				
						if (result.size() == 0) result.add(new ArrayList<String>());
						if (childResult != null && childResult.size() > 0 && childResult.get(0).size() > 0)
						{
							result.get(result.size()-1).add(childResult.get(0).get(0));
						}
					}
					
					// Rows from line, table and paragraph children are appended as new rows after
					// the current ones.
					if (p.parserType.compareToIgnoreCase("LineParser")==0 || p.parserType.compareToIgnoreCase("TableParser")==0 || p.parserType.compareToIgnoreCase("ParagraphParser")==0)
					{
						
						for(ArrayList<String> row: childResult)
						{
							result.add(row);
						}
					}
				}

				// the children run over the data only once
				data = "";
			}

		} else
			{ 
				// For RegexFieldArrayParser each value in previousParserValues is appended to row
				// 0; otherwise the data itself is appended.
				if (result == null) result = new ArrayList<ArrayList<String>>();
				if (result.size() == 0) result.add(new ArrayList<String>());
				if (parser.parserType.compareToIgnoreCase("RegexFieldArrayParser")==0)
				{
					for(String s: previousParserValues)
					{
						result.get(0).add(s);						
					}
				}
				else result.get(0).add(data);
			}
		return result;
	}

	/**
	 * Searches depth first through parsers and their nested children, comparing ids in any case.
	 * Once a match is found, the rest of the loop does nothing.
	 */
	public BaseParser findParser(ArrayList<BaseParser> nodes, String parserId)
	{
		BaseParser result=null;
		if (nodes != null)
		{
			for( BaseParser pn : nodes)
				{
					if (result==null && pn.parserId.compareToIgnoreCase(parserId)==0) 
					{
						result = pn;
					}
					if (result==null) result = findParser(pn.children,parserId);
				}
		}
		return result;		
	}
	
	/**
	 * Checks each parser's head positions, then its nested parsers, depth first; the first id
	 * match wins.
	 */
	public Position findPosition(ArrayList<BaseParser> nodes, String positionId)
	{
		Position result=null;
		if (nodes != null)
		{
			for( BaseParser pn : nodes)
			{
				for (Position p: pn.headPositions)
				{
					if (result==null && p.positionId.toString().compareToIgnoreCase(positionId)==0) result = p;
				}
			
				if (result==null) result = findPosition(pn.children,positionId);
			}
		}
		return result;		
	}
	
	/**
	 * Wraps each top-level parser in ElementParser tags, the form loadParsers reads back.
	 */
	public String toXml()
	{ 	String result="\t\t<DataParser>\n";
	
		result = result + "\t<strId>" + this.dataParserId + "</strId>\n";

		for (BaseParser stm: parsers)
		{
			result = result + "\t\t\t<ElementParser>\n" + stm.toXml() + "\t\t\t</ElementParser>\n";
		}
		result = result + "\t\t</DataParser>\n";

		return result;
	}
	
	/**
	 * Starts from an empty DataParser with no config, so it gets a fresh random id. addChild then
	 * re-points each copied subtree at the new DataParser.
	 */
	public DataParser copy()
	{
		DataParser dpCopy = new DataParser(null,source,sourceType, sourceName,logger, connection);
		for (BaseParser p: parsers)
		{
			BaseParser pCopy = p.copy(); 
			dpCopy.addChild(pCopy, null);
		}
		
		return dpCopy;
		
	}

	@Override
	public String getNodeType() {
		return "DataParser";
	}

	@Override
	public ParserNode getParent() {
		return null;
	}

	@Override
	public void removeChild(ParserNode stm)
	{
		BaseParser stmr = (BaseParser)stm;
		this.parsers.remove(stmr);
		
	}
	
	/**
	 * The cast admits only BaseParser nodes, and direction is not used.
	 */
	@Override
	public void addChild(ParserNode stm, String direction)
	{
		BaseParser stmParser = (BaseParser)stm;
		
		this.parsers.add(stmParser);
		stmParser.setDataParser(this);
	}
	
	@Override
	public void addSibling(ParserNode stm, String direction, ParserNode siblingStm, String location)
	{
		// Placing a DataParser beside another goes through insertSibling, which edits the caller's
		// list.
		throw new AuthException("a different method had to be implemented for addsibling on a data parser named: addDataParserSibling." );
	}
	
	/**
	 * Example: list [D0, this, D2] with After: the scan stops at 1, the increment makes 2, and stm
	 * lands between this and D2. With Before it lands at 1, and if this is absent, stm is appended
	 * either way.
	 */
	public void insertSibling(ParserNode stm, ArrayList<DataParser> dataParsers, String location)
	{
					
		// Ends at this DataParser's index in dataParsers, or at its size when it is absent.
		Integer nodePosition = 0;
		for (DataParser s: dataParsers)
		{
			if (s==this) break;
			nodePosition += 1;
		}
		
		if (location.compareToIgnoreCase("Before")==0)
		{
			dataParsers.add(nodePosition, (DataParser)stm);
		}
		else 
		{
			if (nodePosition < dataParsers.size())
			{
				nodePosition += 1;
			}
			dataParsers.add(nodePosition, (DataParser)stm);
		}
	}

	@Override
	public String getId() {
		
		return this.dataParserId.toString();
	}
	
	/**
	 * Checks this id, then each top-level parser subtree in order; the first match wins.
	 */
	@Override
	public ParserNode findById(String strId)
	{
		
		ParserNode result =null;
		
		if (this.getId().compareToIgnoreCase(strId)==0)
		{
			result = this;
		}
		
		if (result==null)
		{
			for (BaseParser r: this.parsers)
			{
				if (result == null)
				{
					result= r.findById(strId);
				}
			}
		}
		
		
		return result;
	}
	
	/**
	 * Takes the same five parser types in any case; positions are refused at this level.
	 */
	@Override
	public Boolean canContain(String nodeType)
	{
		Boolean result = false;
		if (nodeType !=null )
		{
			if (nodeType.compareToIgnoreCase("ParagraphParser") == 0) result = true;
			if (nodeType.compareToIgnoreCase("TableParser") == 0) result = true;
			if (nodeType.compareToIgnoreCase("LineParser") == 0) result = true;
			if (nodeType.compareToIgnoreCase("RegexFieldArrayParser") == 0) result = true;
			if (nodeType.compareToIgnoreCase("FieldParser") == 0) result = true;
			
		}
		
		return result;
	}
	
	@Override
	public ParserNode duplicate()
	{
		return this.copy();
	}
	
}
