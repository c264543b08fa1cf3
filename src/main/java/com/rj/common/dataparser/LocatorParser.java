/*
 * Holds the settings shared by locators that count from one end of the data: how many units to
 * skip, top or bottom, and what to do on failure. These are read from the XML config or an
 * upper-cased key map and written back by toXml and toConfig. Subclasses copy themselves by
 * passing toConfig output to loadConfig.
 */
package com.rj.common.dataparser;

import com.brirevex.AuthException;
import com.brirevex.ErrorLogger;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

public abstract class LocatorParser extends Locator {

	Integer count=1;
	Boolean fromTop=true;
	String startFrom=null;
	/**
	 * Ignore, Log or Fail in any case, where null, empty or the text null mean Ignore.
	 */
	String onErrorAction=null;

	public LocatorParser(Position parentPosition, Document document, String parserType, String sourceType, String sourceName,	Logger logger, Connection connection) {
		super(parentPosition, document, parserType, sourceType, sourceName, logger, connection);

		if (this.document != null)
		{
			onErrorAction = this.document.getValue("strOnErrorAction", "Ignore");
			if (onErrorAction == null || onErrorAction.length()==0 || onErrorAction.compareToIgnoreCase("null") == 0) onErrorAction = "Ignore";
			count = this.document.getInteger("nCount", 1);
			fromTop = this.document.getBoolean("fFromTop", true);
			// When present, strStartFrom overrides fFromTop: only Top, in any case, counts from
			// the top, and any other value counts from the bottom.
			startFrom=this.document.getValue("strStartFrom", null);		
			if (startFrom != null)
			{
				if (startFrom.compareToIgnoreCase("Top")==0)
				{
					fromTop=true;
				}
				else fromTop=false;
			}
		}
	}
	
	@Override
	public String toXml()
	{
		// Derives startFrom from fromTop so the written XML always carries a strStartFrom value.
		if(startFrom == null) startFrom = fromTop ? "Top" : "Bottom";
		return super.toXml()+
				"\t\t\t<strStartFrom>" +   startFrom + "</strStartFrom>\n" +
				"\t\t\t<nCount>" + count + "</nCount>\n" +	
				"\t\t\t<strOnErrorAction>" + onErrorAction + "</strOnErrorAction>\n";

	}
	
	public void loadConfig(HashMap<String,String> configMap)
	{
		startFrom = configMap.get("strStartFrom".toUpperCase());
		if (startFrom == null || startFrom.compareToIgnoreCase("null") == 0) fromTop=true;
		else if (startFrom.compareToIgnoreCase("Top") == 0) fromTop=true;
		else fromTop=false;

		// nCount must be present and numeric, or parseInt throws.
		count=Integer.parseInt(configMap.get("nCount".toUpperCase()));
		onErrorAction =  configMap.get("strOnErrorAction".toUpperCase());
		if (onErrorAction == null || onErrorAction.length()==0 || onErrorAction.compareToIgnoreCase("null") == 0) onErrorAction = "Ignore";
	}
	
	public HashMap<String,String> toConfig()
	{
		String startFrom="Top";
		if (fromTop==false) startFrom = "Bottom";
		HashMap<String,String> results = new HashMap<String,String>();
		results.put("strStartFrom".toUpperCase(),startFrom);
		results.put("nCount".toUpperCase(),count.toString());
		if (onErrorAction == null || onErrorAction.length()==0 || onErrorAction.compareToIgnoreCase("null") == 0) onErrorAction = "Ignore";
		results.put("strOnErrorAction".toUpperCase(),onErrorAction);
		return  results;
		
	}
	
	/**
	 * Log writes the message through ErrorLogger. Fail logs as well and then throws AuthException,
	 * and any other value does nothing.
	 */
	public void reportError(String message)
	{
		if (onErrorAction == null || onErrorAction.length()==0 || onErrorAction.compareToIgnoreCase("Ignore") == 0)
		{
		}
		else
		{
			if (onErrorAction.compareToIgnoreCase("Log") == 0)
			{
				ErrorLogger.log(connection, "Error" , "Inventory", sourceType, sourceName,message);
			}
			if (onErrorAction.compareToIgnoreCase("Fail") == 0)
			{
				ErrorLogger.log(connection, "Error" , "Inventory", sourceType, sourceName,message);
				throw new AuthException("Element not found for:"+ sourceType + ":" + sourceName + " Details:" + message);
			}
		}
	}
	
}
