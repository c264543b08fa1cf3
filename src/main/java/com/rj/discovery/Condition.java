package com.rj.discovery;

import com.brirevex.StringUtils;
import com.rj.common.xmlparser.Document;

import java.util.HashMap;
import java.util.UUID;

/**
 * A condition of a discovery item, a &lt;Condition&gt; element of its rules file. The item runs
 * only when every condition that is not an async one evaluates to true.
 */
public abstract class Condition implements Discoverable {
	public Document document=null;
	public DiscoveryItem parentItem=null;
	public String conditionId=UUID.randomUUID().toString();
	public String name=null;
	// the strMethod of the condition: Fields_Compare, Async_Fields_Compare or Dates_Compare
	public String conditionType=null;

	public Condition(){}

	public Condition(Document document,DiscoveryItem parentItem){
		this.document=document;
		this.parentItem=parentItem;
	}

	public void loadConfig(){
		conditionId=document.getValue("strId",conditionId);
		name=document.getValue("strName",name);
		conditionType=document.getValue("strMethod",conditionType);
	}

	public abstract Boolean evaluate();

	public abstract Condition copy();

	/** The common elements; each subclass wraps them with its own in a Condition element. */
	public String toXml(){
		String xml="\t\t<strId>"+StringUtils.escapeXml(conditionId)+"</strId>\n";
		xml+="\t\t<strName>"+StringUtils.escapeXml(name)+"</strName>\n";
		xml+="\t\t<strMethod>"+StringUtils.escapeXml(conditionType)+"</strMethod>\n";
		return xml;
	}

	public void loadFromMap(HashMap<String,String> map){
		name=map.get("strName".toUpperCase());
		if(map.get("strMethod".toUpperCase())!=null)
			conditionType=map.get("strMethod".toUpperCase());
	}

	public void updateFromMap(HashMap<String,String> map){
		loadFromMap(map);
	}

	public void writeToMap(HashMap<String,String> map){
		map.put("strName".toUpperCase(),name);
		map.put("strMethod".toUpperCase(),conditionType);
	}

	public HashMap<String,String> toMap(){
		HashMap<String,String> map=new HashMap<String,String>();
		writeToMap(map);
		return map;
	}

	@Override
	public String getId(){
		return conditionId;
	}

	@Override
	public String getType(){
		return "DiscoveryCondition";
	}

	@Override
	public Discoverable getParent(){
		return parentItem;
	}
}
