/*
 * Base of the parser tree nodes, each holding head and tail positions plus nested child parsers.
 * These come from its XML config in the constructor or are attached later through addChild and
 * addSibling. parse passes the data through the owning DataParser's applyPositions, which runs
 * each position and records a remainder, then hands the result to DataParser.parseElement. Tree
 * edits re-point parentParser and dataParser so that getParent, findById and copies all resolve to
 * one owning DataParser. toXml and toConfig write the node back using the same element and key
 * names that the constructor and loadConfig read.
 */
package com.rj.common.dataparser;

import com.brirevex.BooleanParser;
import com.brirevex.StringUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

public abstract class BaseParser implements ParserNode  {

	/**
	 * Holds a random UUID unless the config supplies strId; findById compares it in any case.
	 */
	public String parserId=null;
	public DataParser dataParser=null;
	public BaseParser parentParser=null;
	/**
	 * DataParser.applyPositions runs these in list order, before the tail positions, and toXml
	 * writes them in the same order.
	 */
	public ArrayList<Position> headPositions= new ArrayList<Position>();
	public ArrayList<Position> tailPositions = new ArrayList<Position>();
	String sourceType=null;
	String sourceName=null;
	Logger logger=null;
	Connection connection=null;
	public ArrayList<BaseParser> children=new ArrayList<BaseParser>();
	Document document=null;
	public String parserType=null;
	/**
	 * Holds the data left over for whatever runs next. It is null until a position sets it or
	 * parseElement clears it to "", and parseInto checks for that null.
	 */
	String remainder=null;
	/**
	 * Gates the child loop in DataParser.parseElement: when false, a container parser adds nothing
	 * and returns the result unchanged.
	 */
	Boolean continueUntilEnd=true;
	
	public BaseParser(DataParser dataParser, BaseParser parentParser, Document document, String nodeType, String sourceType, String sourceName, Logger logger, Connection connection ) 
		{
			this.dataParser=dataParser;
			this.sourceType=sourceType;
			this.sourceName=sourceName;
			this.logger=logger;
			this.connection=connection;
			this.parentParser=parentParser;
			this.document=document;
			this.parserType=nodeType;
			this.parserId=UUID.randomUUID().toString();
			// Must run after sourceType, logger and connection are set, since each Position is
			// built with them, and after parserId has its UUID so strId can replace it.
			loadPositions();
		}
	
	private void loadPositions()
	{
		if (document != null)
		{
			parserId=document.getValue("strId", parserId);
			continueUntilEnd = document.getBoolean("fContinueUntilEndOfData",true);
			for(XmlElement xe :document.getChildren("Position"))
			{
				String nodeType = xe.getText(document,"strType",null);
				// A Position element with no strType, or with a type other than HeadPosition or
				// TailPosition, is skipped.
				if (nodeType!=null )
				{
					Position currentPosition=null;
					Document cd = xe.toDocument(document);
					if (nodeType.compareToIgnoreCase("HeadPosition")==0)
					{
						currentPosition =  new HeadPosition(this, cd, nodeType,sourceType, sourceName, logger, connection);
						headPositions.add(currentPosition);
					}
					
					if (nodeType.compareToIgnoreCase("TailPosition")==0)
					{
						currentPosition =  new TailPosition(this, cd, nodeType,sourceType, sourceName, logger, connection);
						tailPositions.add(currentPosition);
					}
					
				}
			}
		}
	}
	
	/**
	 * A null result is replaced with a new list. previousValues is passed on to parseElement,
	 * which reads it only for RegexFieldArrayParser.
	 */
	public ArrayList<ArrayList<String>> parse(String documentData,ArrayList<ArrayList<String>> result, ArrayList<String> previousValues)
	{
		if (result==null) result = new ArrayList<ArrayList<String>>();
		String parseData = dataParser.applyPositions(this, documentData);
		result=dataParser.parseElement(this,parseData,result, previousValues);
		return result; 
	}
	
	/**
	 * Writes only the inner elements, leaving the caller to wrap them in ElementParser tags.
	 * Nested parsers are wrapped here the same way, matching what loadPositions and
	 * DataParser.loadParsers read back.
	 */
	public String toXml()
	{ 	String result="";
	
		result = result + "\t\t\t<" + "strType" + ">" + parserType + "</" + "strType" + ">\n";
		result = result + "\t\t\t<" + "strId" + ">" + parserId + "</" + "strId" + ">\n";
		result = result + "\t\t\t<fContinueUntilEndOfData>" + BooleanParser.toFlag(continueUntilEnd) + "</fContinueUntilEndOfData>\n";

		for (Position p : headPositions)
			{ result = result + "\t\t\t<Position>\n";
			  result = result + "\t\t\t\t<" + "strType" + ">" + "HeadPosition" + "</" + "strType" + ">\n";
			  result = result + p.toXml() + "\t\t\t</Position>\n";
			}
		
		for (Position p : tailPositions)
		{ result = result + "\t\t\t<Position>\n";
		  result = result + "\t\t\t\t<" + "strType" + ">" + "TailPosition" + "</" + "strType" + ">\n";
		  result = result + p.toXml()+ "\t\t\t</Position>\n";
		}
		
		for (BaseParser tc :children )
		{ result = result + "\t\t\t<ElementParser>\n" + tc.toXml() + "\t\t\t</ElementParser>\n";

		}
		
		return result;
	}
	
	/**
	 * Keys are upper-cased. A missing value or the text null sets continueUntilEnd to false rather
	 * than the XML default of true. Numeric text goes through BooleanParser.fromInteger and any
	 * other text through BooleanParser.parse.
	 */
	public void loadConfig(HashMap<String,String> configMap)
	{
		if (configMap.get("fContinueUntilEndOfData".toUpperCase())!=null && configMap.get("fContinueUntilEndOfData".toUpperCase()).compareToIgnoreCase("null") !=0)
		{
			if (StringUtils.isNumeric(configMap.get("fContinueUntilEndOfData".toUpperCase())))
			{
				this.continueUntilEnd = BooleanParser.fromInteger(Integer.parseInt(configMap.get("fContinueUntilEndOfData".toUpperCase())));
			} 
			else
			{
				this.continueUntilEnd = BooleanParser.parse(configMap.get("fContinueUntilEndOfData".toUpperCase()));
			}
			
		} else
		{
			this.continueUntilEnd = false;
		}

	}
	
	/**
	 * Writes Boolean.toString output, true or false, which loadConfig reads back through its
	 * non-numeric branch.
	 */
	public HashMap<String,String> toConfig()
	{
		HashMap<String,String> results = new HashMap<String,String>();		
		results.put("fContinueUntilEndOfData".toUpperCase(),this.continueUntilEnd.toString());		
		return  results;
		
	}
	
	public abstract BaseParser copy();

	/**
	 * Each position and child copy is attached through addChild, so it gets copy as its parent and
	 * nested parsers get the copy's DataParser. The node type name routes each position to the
	 * head or tail list.
	 */
	public BaseParser copyInto(BaseParser copy)
	{

		
		for (Position p: this.headPositions)
		{
			copy.addChild(p.copyPosition(), null);
		}
		
		for (Position p: this.tailPositions)
		{
			copy.addChild(p.copyPosition(), null);
		}
		
		for (BaseParser r: this.children)
		{
			copy.addChild(r.copy(), null);
		}

		return copy;
		
	}
	
	@Override
	public String getNodeType()
	{
		return this.parserType;
	}


	/**
	 * Top-level parsers have no parentParser, so their parent in the node tree is the owning
	 * DataParser.
	 */
	@Override
	public ParserNode getParent() {
		ParserNode result=null;
		if (this.parentParser != null) result = this.parentParser;
		else result = this.dataParser;
		return result;
	}


	/**
	 * Dispatches on the node type name, and any name other than the two position types is cast to
	 * BaseParser. A node not in the list leaves the lists unchanged.
	 */
	@Override
	public void removeChild(ParserNode stm)
	{
		if (stm.getNodeType().compareToIgnoreCase("HeadPosition")==0)
		{
			Position stmr = (Position)stm;			
			this.headPositions.remove(stmr);
		} else
		if (stm.getNodeType().compareToIgnoreCase("TailPosition")==0)
		{
			Position stmr = (Position)stm;
			this.tailPositions.remove(stmr);
		}
		else 
		{
			BaseParser stmParser = (BaseParser)stm;
			this.children.remove(stmParser);
		}
	}
	
	/**
	 * direction is not used. A node added here is re-parented to this node, and a parser with its
	 * nested parsers also to this node's DataParser.
	 */
	@Override
	public void addChild(ParserNode stm, String direction)
	{
		// The type name, not the class, picks the target list.
		if (stm instanceof Position) ((Position)stm).parentParser = this;
		if (stm.getNodeType().compareToIgnoreCase("HeadPosition")==0)
		{
			
			this.headPositions.add((Position)stm);
		} else
			if (stm.getNodeType().compareToIgnoreCase("TailPosition")==0)
		{
			
			this.tailPositions.add((Position)stm);
		} else
		{
			BaseParser stmParser = (BaseParser)stm;
			this.children.add(stmParser);
			// setDataParser recurses, so the whole added subtree points at this node's DataParser.
			stmParser.setDataParser(this.dataParser);
			stmParser.parentParser = this;
		}
	}

	void setDataParser(DataParser dataParser)
	{
		this.dataParser=dataParser;
		for (BaseParser r: children) r.setDataParser(dataParser);
	}
	
	/**
	 * Inserts stm before or after siblingStm in the list matching its type, and location must not
	 * be null. Example: children [A, B], siblingStm B, location After: the scan stops at 1, After
	 * makes it 2, and stm goes last. With Before, or any other location, it goes to index 1.
	 */
	@Override
	public void addSibling(ParserNode stm, String direction, ParserNode siblingStm, String location)
	{
		Integer nodePosition = null;
		ParserNode[] nodes = null;
		if (stm instanceof Position) ((Position)stm).parentParser = this;
		
		if (stm.getNodeType().compareToIgnoreCase("HeadPosition")==0)
		{
			
			nodes = headPositions.toArray(new ParserNode[0]);			
			
		} else
			if (stm.getNodeType().compareToIgnoreCase("TailPosition")==0)
			{
				
				nodes = tailPositions.toArray(new ParserNode[0]);			
			} else
			{
				BaseParser stmParser = (BaseParser)stm;
				ParserNode[] pnodes = this.children.toArray(new ParserNode[0]);
				nodes = pnodes;			
				stmParser.setDataParser(this.dataParser);
				stmParser.parentParser = this;
			}
		
			nodePosition = 0;
			
			// Ends at siblingStm's index in nodes, or at nodes.length when siblingStm is absent.
			// Either is a valid index for the insert below.
			for (ParserNode s: nodes)
			{
				if (s==siblingStm) break;
				nodePosition += 1;
			}

			// When siblingStm was absent, nodePosition already equals nodes.length, so the
			// increment is skipped to keep the index in range.
			if (location.compareToIgnoreCase("After")==0 )
			{
				if (nodePosition < nodes.length)
				{
					nodePosition += 1;
				}		
			}			
		
			if (stm.getNodeType().compareToIgnoreCase("HeadPosition")==0)
			{				
				headPositions.add(nodePosition,(Position)stm);				
			} else if (stm.getNodeType().compareToIgnoreCase("TailPosition")==0)
			{				
				tailPositions.add(nodePosition,(Position)stm);				
			} else
			{
				BaseParser stmParser = (BaseParser)stm;
				this.children.add(nodePosition, stmParser);
				
			}

	}

	/**
	 * Matches the five parser type names in any case; null gives false.
	 */
	public static Boolean isParserType(String s)
	{
		Boolean result=false;
		if (s!=null)
		{
			if (s.compareToIgnoreCase("ParagraphParser") == 0) result = true;
			if (s.compareToIgnoreCase("TableParser") == 0) result = true;
			if (s.compareToIgnoreCase("LineParser") == 0) result = true;
			if (s.compareToIgnoreCase("FieldParser") == 0) result = true;
			if (s.compareToIgnoreCase("RegexFieldArrayParser") == 0) result = true;
		}
		return result;
	}

	@Override
	public String getId() {
		return this.parserId;
	}
	
	/**
	 * Searches depth first: this node, then head positions, tail positions and nested parsers in
	 * list order. The first match wins, null means no match, and strId must not be null.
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
			for (Position fe: headPositions)
			{
				if (result == null)
				{
					result=fe.findById(strId);
				}
			}
		}
		
		if (result==null)
		{
			for (Position fe: tailPositions)
			{
				if (result == null)
				{
					result=fe.findById(strId);
				}
			}
		}
		
		if (result==null)
		{
			for (BaseParser r: this.children)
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
	 * Accepts both position types and all five parser types, in any case.
	 */
	@Override
	public Boolean canContain(String nodeType)
	{
		Boolean result = false;
		if (nodeType !=null )
		{
			if (nodeType.compareToIgnoreCase("HeadPosition")==0) result = true;
			if (nodeType.compareToIgnoreCase("TailPosition")==0) result = true;
			if (nodeType.compareToIgnoreCase("ParagraphParser") == 0) result = true;
			if (nodeType.compareToIgnoreCase("TableParser") == 0) result = true;
			if (nodeType.compareToIgnoreCase("LineParser") == 0) result = true;
			if (nodeType.compareToIgnoreCase("FieldParser") == 0) result = true;
			if (nodeType.compareToIgnoreCase("RegexFieldArrayParser") == 0) result = true;
		}
		
		return result;
	}
	
	/**
	 * Delegates to the subclass copy, which duplicates positions and children through copyInto.
	 */
	@Override
	public ParserNode duplicate()
	{
		return this.copy();
	}
	
}
