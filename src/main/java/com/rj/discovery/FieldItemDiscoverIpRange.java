/*
 * Pings an address range as one discovery field, using timeout and retry settings. It follows the
 * same settings cycle as the other field items: loadFromXml or updateFromMap fill the settings,
 * applySettings resolves parameters with an optional backup that restoreFields reads back, and
 * toXml, toMap and copy write them out. execute hands the range text to AsyncPinger.pingRange. A
 * "Line" item takes the first returned host unless getKeyValue already yields a row; any other
 * item turns every returned host into a row before processResultRows.
 */
package com.rj.discovery;

import com.brirevex.IntegerParser;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.Document;
import com.rj.rawsocket.AsyncPinger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class FieldItemDiscoverIpRange extends DiscoveryFieldItem 
{	
	/**
	 * Range text that goes unchanged to pingRange, which decides its format.
	 */
	public String ipRangeList;
	public Integer		timeoutMs; 
	/**
	 * Raw configured text of the timeout, kept so that a parameter reference survives toXml and
	 * copy.
	 */
	String timeoutText;
	public Integer 		retry;
	String retryText;
	
	public FieldItemDiscoverIpRange()
	{
		 super();
	}
	
	public FieldItemDiscoverIpRange(DiscoveryItem ItemOwner)
	{
		super(ItemOwner);
	}
	
	public FieldItemDiscoverIpRange(Document TableFieldNode, DiscoveryItem ItemOwner)
	{
		super(TableFieldNode, ItemOwner);
	}
	
	@Override
	public void loadFromXml()
	{
		super.loadFromXml();
		method = "DiscoverIpRange";		
		ipRangeList = xmlDocument.getValue("strIpRangeList",""); 
		timeoutText = xmlDocument.getValue("nTimeoutMs","1000");
		// Null when the text is not a plain number, until applySettings resolves it.
		timeoutMs = IntegerParser.parseIntOrNull(timeoutText);
		retryText = xmlDocument.getValue("nRetry","3"); 
		retry = IntegerParser.parseIntOrNull(retryText);
	}
	@Override
	public void applySettings(Boolean backup, Logger logger, String tempDir) 
	{
		super.applySettings(backup, logger, tempDir);
		// With backup, the raw texts are saved under upper-cased keys before resolution. The
		// numbers resolve from their text fields, which stay unchanged.
		if (backup) savedFields.put("m_strIpRangeList".toUpperCase(),ipRangeList);
		ipRangeList = ParameterMaps.resolveParameter(valueMap, null, ipRangeList, logger, tempDir);
		if (backup) savedFields.put("m_strTimeoutMs".toUpperCase(),timeoutText);
		timeoutMs = IntegerParser.parseIntOrNull(ParameterMaps.resolveParameter(valueMap, null, timeoutText, logger, tempDir));
		if (backup) savedFields.put("m_strRetry".toUpperCase(),retryText);
		retry = IntegerParser.parseIntOrNull(ParameterMaps.resolveParameter(valueMap, null, retryText, logger, tempDir));
	}
	@Override
	public void restoreFields()
	{
		super.restoreFields();
		// Keys that applySettings never saved come back as null.
		ipRangeList = savedFields.get("m_strIpRangeList".toUpperCase());
		timeoutMs = IntegerParser.parseIntOrNull( savedFields.get("m_strTimeoutMs".toUpperCase())); 
		retry = IntegerParser.parseIntOrNull(savedFields.get("m_strRetry".toUpperCase()));
	}
	public ArrayList<String> pingAll(Boolean logToScreen)throws IOException 
	{
		ArrayList<String> result = null;
		
		// The third argument is the constant 100. The timeout and retry are passed as they stand,
		// null included.
		result = new AsyncPinger().pingRange(ipRangeList, timeoutMs, 100, retry, logToScreen);
		
		return result;
	}
	@Override
	public void execute()throws IOException
	{
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
		{
			ResultSetParser result = getKeyValue();
			if ( result != null && result.next())
			{
				value = result.getString(1);	
			}
			else
			{
				Boolean singleValue = true;
				discoveryItem.owner.logger.info("FieldItemDiscoverIpRange:Strat Pinging list:"+ipRangeList);
				ArrayList<String> hosts = pingAll(singleValue);
				discoveryItem.owner.logger.info("FieldItemDiscoverIpRange:Ending Pinging");
				// When no host is returned, value keeps its earlier content, and
				// applyValueFunction still runs.
				if (hosts.size() > 0)
					value = hosts.get(0);				
				this.applyValueFunction(valueMap);
			}
		}
		else
		{
			Boolean singleValue = false;
						
			resultRows = new ArrayList<ArrayList<String>>();
			discoveryItem.owner.logger.info("FieldItemDiscoverIpRange:Strat Pinging list:"+ipRangeList);
			ArrayList<String> hosts = pingAll(singleValue);
			discoveryItem.owner.logger.info("FieldItemDiscoverIpRange:Ending Pinging");
			// Only the hosts that pingRange returns become rows, each laid out as
			// [tableKeyFieldName, host, host]. An empty result adds no rows, but processResultRows
			// still runs.
			for(String host:hosts)
			{
				ArrayList<String> dbRecord = new ArrayList<String>();
				dbRecord.add(this.tableKeyFieldName);
				dbRecord.add(host);
				dbRecord.add(host); 
				resultRows.add(dbRecord);
			}
		}
		processResultRows();
	}
	@Override
	public String toXml()
	{
		// The null check changes the field itself to an empty string.
		if(ipRangeList == null) ipRangeList = "";		
		String retVal = super.toXml(); 		
		retVal = retVal + ("\t\t<strIpRangeList>" + StringUtils.escapeXml(ipRangeList) + "</strIpRangeList>\n");
		// The raw text of a number is written when set, so a parameter in it is kept. Otherwise a
		// null number is written as the text "null", which updateFromMap treats as missing.
		retVal = retVal + ("\t\t<nTimeoutMs>"+ (timeoutText != null ? timeoutText : timeoutMs) +"</nTimeoutMs>\n");
		retVal = retVal + ("\t\t<nRetry>"+ (retryText != null ? retryText : retry) +"</nRetry>\n");
		return retVal;	
	}
	@Override
	public void updateFromMap(HashMap<String, String> valueSet)
	{
		updateFromMap( valueSet, true);
	}
	@Override
	public void updateFromMap(HashMap<String, String> valueSet, Boolean replace)
	{
		super.updateFromMap(valueSet,  replace); 
		// An absent key sets the range to null.
		ipRangeList = valueSet.get("strIpRangeList".toUpperCase());	
		// A missing or "null" entry falls back to 1000 ms and 1 retry, while the XML default retry
		// is 3. Non-numeric text throws NumberFormatException. Each raw text is set too, as
		// applySettings parses that.
		if ((valueSet.get("nTimeoutMs".toUpperCase()) != null) && (valueSet.get("nTimeoutMs".toUpperCase()).compareToIgnoreCase("null") != 0))
		{
			timeoutMs = Integer.parseInt(valueSet.get("nTimeoutMs".toUpperCase()));
		}
		else 
		{
			timeoutMs = 1000;
		}
		// The text becomes the number's decimal form, so copy sets the raw text again afterwards.
		timeoutText = timeoutMs.toString();
		if ((valueSet.get("nRetry".toUpperCase()) != null) && (valueSet.get("nRetry".toUpperCase()).compareToIgnoreCase("null") != 0))
		{
			retry = Integer.parseInt(valueSet.get("nRetry".toUpperCase()));
		}
		else 
		{
			retry = 1;
		}		
		retryText = retry.toString();
	}
	@Override
	public HashMap<String, String> toMap()
	{
		return fillMap( super.toMap()); 
	}

	public HashMap<String, String> fillMap(HashMap<String, String> valueSet)
	{
		// A null number is left out of the map, so reading the map back through updateFromMap
		// gives 1000 ms or 1 retry.
		valueSet.put("strIpRangeList".toUpperCase(),ipRangeList);	
		if (timeoutMs != null)	
			valueSet.put("nTimeoutMs".toUpperCase(),timeoutMs.toString());
		if (retry != null) 		
			valueSet.put("nRetry".toUpperCase(),retry.toString());
		
		return valueSet;
	}

	@Override
	public DiscoveryFieldItem copy()
	{
		FieldItemDiscoverIpRange item = new FieldItemDiscoverIpRange(discoveryItem);
		// The copy is rebuilt from the map with replace false, so the range and the parsed numbers
		// pass through toMap.
		item.updateFromMap(toMap(), false);
		// the raw texts too, so a parameter in them is kept
		item.timeoutText = timeoutText;
		item.retryText = retryText;
		return item;
	}
}
