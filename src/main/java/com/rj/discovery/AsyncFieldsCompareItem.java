package com.rj.discovery;

import com.brirevex.StringUtils;
import com.rj.common.xmlparser.Document;

import java.util.HashMap;

/**
 * Condition "Async_Fields_Compare": not a test of the item run but a filter of the rows an async
 * field item (the one whose table field is asyncFieldName) works on; see
 * DiscoveryFieldItem.getFilteredValues.
 */
public class AsyncFieldsCompareItem extends FieldsCompareCondition {
	public String asyncFieldName=null;

	public AsyncFieldsCompareItem(Document document,DiscoveryItem parentItem){
		super(document,parentItem);
		conditionType="Async_Fields_Compare";
	}

	@Override
	public void loadConfig(){
		super.loadConfig();
		asyncFieldName=document.getValue("strAsyncFieldName",null);
	}

	@Override
	public Boolean evaluate(){
		return true;
	}

	@Override
	String innerXml(){
		return super.innerXml()+"\t\t<strAsyncFieldName>"+StringUtils.escapeXml(asyncFieldName==null?"":asyncFieldName)+"</strAsyncFieldName>\n";
	}

	@Override
	public void loadFromMap(HashMap<String,String> map){
		super.loadFromMap(map);
		asyncFieldName=map.get("strAsyncFieldName".toUpperCase());
	}

	@Override
	public void writeToMap(HashMap<String,String> map){
		super.writeToMap(map);
		map.put("strAsyncFieldName".toUpperCase(),asyncFieldName);
	}

	@Override
	public Condition copy(){
		AsyncFieldsCompareItem c=new AsyncFieldsCompareItem(null,parentItem);
		c.loadFromMap(toMap());
		return c;
	}
}
