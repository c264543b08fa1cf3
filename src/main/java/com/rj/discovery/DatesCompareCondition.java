/*
 * Decides a condition by comparing two dates, each with an optional time, against a difference
 * value, units and a function. loadConfig fills eleven text fields from the XML document. evaluate
 * expands parameter placeholders in all of them on every call and hands the results to
 * DateComparison, whose passed flag becomes the result. toXml, toMap and loadFromMap carry the
 * same eleven fields, with map keys being the element names upper-cased, and copy builds its clone
 * by a toMap and loadFromMap round trip.
 */
package com.rj.discovery;

import com.brirevex.DateComparison;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.xmlparser.Document;

import java.util.HashMap;

public class DatesCompareCondition extends Condition {
	
	String unusedTextA=null;
	String unusedTextB=null;	
	public String date1Pattern=null;
	public String date1Value=null;
	public String time1Pattern=null;
	public String time1Value=null;
	public String date2Pattern=null;
	public String date2Value=null;
	public String time2Pattern=null;
	public String time2Value=null;
	public String diffValue=null;
	public String diffUnits=null;
	public String function=null;
	
	/**
	 * Leaves conditionType as Condition sets it; only the document constructor marks the condition
	 * as "Dates_Compare".
	 */
	public DatesCompareCondition(){
		super();
	}

	public DatesCompareCondition(Document document,DiscoveryItem field){
		super(document,field);
		conditionType="Dates_Compare";
	}

	@Override
	public void loadConfig(){
		super.loadConfig();
		
		// Date and time fields default to an empty string when the element is absent, while the
		// difference, units and function below default to null.
		date1Value=document.getValue("strDate1Value", "");
		date1Pattern=document.getValue("strDate1Pattern", "");
		time1Value=document.getValue("strTime1Value", "");
		time1Pattern=document.getValue("strTime1Pattern", "");

		date2Value=document.getValue("strDate2Value", "");
		date2Pattern=document.getValue("strDate2Pattern", "");
		time2Value=document.getValue("strTime2Value", "");
		time2Pattern=document.getValue("strTime2Pattern", "");

		diffValue=document.getValue("strDiffValue", null);
		diffUnits=document.getValue("strDiffUnits", null);
		function=document.getValue("strFunction", null);

	}
	
	@Override
	public Boolean evaluate(){
		Boolean pass=false;
		
		// Placeholders are expanded into locals on every evaluation, so the fields keep their raw
		// text for toXml and toMap, and a change in parentItem.parameters between calls changes
		// the outcome.
		String dte1Pattern=ParameterMaps.expandPlaceholders(parentItem.parameters, date1Pattern);
		String dte2Pattern=ParameterMaps.expandPlaceholders(parentItem.parameters, date2Pattern);
		String tme1Pattern=ParameterMaps.expandPlaceholders(parentItem.parameters, time1Pattern);
		String tme2Pattern=ParameterMaps.expandPlaceholders(parentItem.parameters, time2Pattern);
		
		String date1V=ParameterMaps.expandPlaceholders(parentItem.parameters, date1Value);
		String date2V=ParameterMaps.expandPlaceholders(parentItem.parameters, date2Value);
		String time1V=ParameterMaps.expandPlaceholders(parentItem.parameters, time1Value);
		String time2V=ParameterMaps.expandPlaceholders(parentItem.parameters, time2Value);
		String func=ParameterMaps.expandPlaceholders(parentItem.parameters, function);
		String diff=ParameterMaps.expandPlaceholders(parentItem.parameters, diffValue);
		String units=ParameterMaps.expandPlaceholders(parentItem.parameters, diffUnits);
		DateComparison comparison=null;
		
		// DateComparison takes both date patterns, then both time patterns, then the values in
		// that same order, then function, difference and units; this differs from the field order,
		// so keep it when adding arguments.
		comparison=new DateComparison(dte1Pattern,dte2Pattern,tme1Pattern,
				tme2Pattern,date1V,date2V,time1V,time2V,func,diff,units);
		
		pass=comparison.passed;
		
		return pass;
	}
	@Override
	public String toXml(){
		
		// Base-class elements come first inside the Condition element, followed by one child
		// element per field with escaped text.
		String xml="\t<Condition>\n";
		
		xml+=super.toXml();		

		xml+="\t\t<strDate1Pattern>"+StringUtils.escapeXml(date1Pattern)+"</strDate1Pattern>\n";
		xml+="\t\t<strDate1Value>"+StringUtils.escapeXml(date1Value)+"</strDate1Value>\n";

		xml+="\t\t<strTime1Pattern>"+StringUtils.escapeXml(time1Pattern)+"</strTime1Pattern>\n";
		xml+="\t\t<strTime1Value>"+StringUtils.escapeXml(time1Value)+"</strTime1Value>\n";

		xml+="\t\t<strDate2Pattern>"+StringUtils.escapeXml(date2Pattern)+"</strDate2Pattern>\n";
		xml+="\t\t<strDate2Value>"+StringUtils.escapeXml(date2Value)+"</strDate2Value>\n";

		xml+="\t\t<strTime2Pattern>"+StringUtils.escapeXml(time2Pattern)+"</strTime2Pattern>\n";
		xml+="\t\t<strTime2Value>"+StringUtils.escapeXml(time2Value)+"</strTime2Value>\n";

		xml+="\t\t<strDiffValue>"+StringUtils.escapeXml(diffValue)+"</strDiffValue>\n";
		xml+="\t\t<strDiffUnits>"+StringUtils.escapeXml(diffUnits)+"</strDiffUnits>\n";
		xml+="\t\t<strFunction>"+StringUtils.escapeXml(function)+"</strFunction>\n";

		xml+="\t</Condition>\n";

		return xml;
	}

	
	@Override
	public void loadFromMap(HashMap<String,String>map)
	{
		super.loadFromMap(map);
		// Keys are the XML element names upper-cased, such as "STRDATE1PATTERN"; a missing key
		// leaves the field null, not the empty string loadConfig would give.
		date1Pattern=map.get("strDate1Pattern".toUpperCase());
		date1Value=map.get("strDate1Value".toUpperCase());
		time1Pattern=map.get("strTime1Pattern".toUpperCase());
		time1Value=map.get("strTime1Value".toUpperCase());

		date2Pattern=map.get("strDate2Pattern".toUpperCase());
		date2Value=map.get("strDate2Value".toUpperCase());
		time2Pattern=map.get("strTime2Pattern".toUpperCase());
		time2Value=map.get("strTime2Value".toUpperCase());

		diffValue=map.get("strDiffValue".toUpperCase());
		diffUnits=map.get("strDiffUnits".toUpperCase());
		function=map.get("strFunction".toUpperCase());
	}

	@Override
	public HashMap<String,String> toMap(){
		HashMap<String,String> mcMap=new HashMap<String,String>();
		super.writeToMap(mcMap);

		mcMap.put("strDate1Pattern".toUpperCase(),date1Pattern);
		mcMap.put("strDate1Value".toUpperCase(),date1Value);
		mcMap.put("strTime1Pattern".toUpperCase(),time1Pattern);
		mcMap.put("strTime1Value".toUpperCase(),time1Value);
		mcMap.put("strDate2Pattern".toUpperCase(),date2Pattern);
		mcMap.put("strDate2Value".toUpperCase(),date2Value);
	
		mcMap.put("strTime2Pattern".toUpperCase(),time2Pattern);
		mcMap.put("strTime2Value".toUpperCase(),time2Value);
		mcMap.put("strDiffValue".toUpperCase(),diffValue);
		mcMap.put("strDiffUnits".toUpperCase(),diffUnits);

		mcMap.put("strFunction".toUpperCase(),function);
		
		return mcMap;
	}
	
	@Override
	public Condition copy(){
		
		// A null document is enough because the state comes from loadFromMap rather than
		// loadConfig; the constructor still sets conditionType, and the base entries written by
		// writeToMap carry over as well.
		DatesCompareCondition c=new DatesCompareCondition(null,parentItem);
		
		c.loadFromMap(this.toMap());
		
		return c;
		
	}	
	
	

}
