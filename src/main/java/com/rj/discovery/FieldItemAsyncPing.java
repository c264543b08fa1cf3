/*
 * Pings a list of hosts as one discovery field and records which of them answered. Settings come
 * from XML through loadFromXml or from a flat map through updateFromMap. applySettings resolves
 * parameters in them and, when asked, backs up the raw values into savedFields so that
 * restoreFields can read them back. toXml, toMap and copy write the settings back out. execute
 * pings the filtered hosts through AsyncPinger, then either takes one host as the value of a
 * "Line" item or builds a "0"/"1" status row for every listed host before calling
 * processResultRows.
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

public class FieldItemAsyncPing extends DiscoveryFieldItem 
{	
	/**
	 * Host list text. applySettings overwrites it in place with its resolved form, and each table
	 * row carries it as its first column.
	 */
	public String ipList;
	public String ipListText;
	/**
	 * Raw configured text of the timeout, kept beside the parsed number so that a parameter
	 * reference in it survives toXml and copy.
	 */
	String timeoutText; 
	public Integer		timeoutMs; 
	public Integer 		retry;
	String retryText;
	public Integer 	    windowSize;
	String windowSizeText;
	public Integer 	    sendDelay;
	String sendDelayText; 

	public FieldItemAsyncPing()
	{
		 super();
	}
	
	public FieldItemAsyncPing(DiscoveryItem ItemOwner)
	{
		super(ItemOwner);
	}
	
	public FieldItemAsyncPing(Document TableFieldNode, DiscoveryItem ItemOwner)
	{
		super(TableFieldNode, ItemOwner);
	}
	
	@Override
	public void loadFromXml()
	{
		super.loadFromXml();
		method = "AsyncPing"; 
		// A missing element gives an empty list text, while each number falls back to the default
		// given here.
		ipList = xmlDocument.getValue("strIpListField",""); 
		timeoutText = xmlDocument.getValue("nTimeoutMs","1000");
		// Text that is not a number, such as a parameter reference, gives null until applySettings
		// resolves it.
		timeoutMs = IntegerParser.parseIntOrNull(timeoutText);
		retryText = xmlDocument.getValue("nRetry","3"); 
		retry = IntegerParser.parseIntOrNull(retryText);
		windowSizeText = xmlDocument.getValue("nWindowSize","5000"); 
		windowSize = IntegerParser.parseIntOrNull(windowSizeText);
		sendDelayText = xmlDocument.getValue("nSendDelay","100"); 
		sendDelay = IntegerParser.parseIntOrNull(sendDelayText);
	}
	@Override
	public void applySettings(Boolean backup, Logger logger, String tempDir) 
	{
		super.applySettings(backup, logger, tempDir);
		// With backup, each setting's raw text goes into savedFields under an upper-cased key
		// before it is resolved. The numbers resolve from their text fields and leave those texts
		// untouched, so the parameter is still there if applySettings runs again.
		if (backup) savedFields.put("m_strIpListField".toUpperCase(),ipList);
		ipList = ParameterMaps.resolveParameter(valueMap,null, ipList, logger, tempDir);
		if (backup) savedFields.put("m_strTimeoutMs".toUpperCase(),timeoutText);
		timeoutMs = IntegerParser.parseIntOrNull(ParameterMaps.resolveParameter(valueMap,null, timeoutText, logger, tempDir));
		if (backup) savedFields.put("m_strRetry".toUpperCase(),retryText);
		retry = IntegerParser.parseIntOrNull(ParameterMaps.resolveParameter(valueMap,null, retryText, logger, tempDir));
		if (backup) savedFields.put("m_strWindowSize".toUpperCase(),windowSizeText);
		windowSize = IntegerParser.parseIntOrNull(ParameterMaps.resolveParameter(valueMap,null, windowSizeText, logger, tempDir));
		if (backup) savedFields.put("m_strSendDelay".toUpperCase(),sendDelayText);
		sendDelay = IntegerParser.parseIntOrNull(ParameterMaps.resolveParameter(valueMap,null, sendDelayText, logger, tempDir));
	}
	
	@Override
	public void restoreFields()
	{
		super.restoreFields();
		// Reads the keys that applySettings saved. If applySettings never ran with backup, every
		// get returns null and every field here becomes null. The number texts are not restored
		// because applySettings never changed them.
		ipList = savedFields.get("m_strIpListField".toUpperCase());
		timeoutMs = IntegerParser.parseIntOrNull( savedFields.get("m_strTimeoutMs".toUpperCase())); 
		retry = IntegerParser.parseIntOrNull(savedFields.get("m_strRetry".toUpperCase()));
		windowSize = IntegerParser.parseIntOrNull(savedFields.get("m_strWindowSize".toUpperCase())); 
		sendDelay = IntegerParser.parseIntOrNull(savedFields.get("m_strSendDelay".toUpperCase()));
	}
	
	/**
	 * Filters ipList against tableField through getFilteredValues, then pings those hosts with
	 * timeoutMs and retry. The third argument is the constant 100. A null timeout or retry is
	 * passed through unchanged.
	 */
	public ArrayList<String> pingAll(Boolean logToScreen)throws IOException 
	{
		ArrayList<String> result = null;
		ArrayList<String> hosts = this.getFilteredValues(tableField, ipList);
		result = new AsyncPinger().pingHosts(hosts, this.timeoutMs, 100, this.retry, logToScreen);
		
		return result;
	}
	
	@Override
	public void execute()throws IOException
	{
		// The type is compared ignoring case, so "line" and "LINE" also take the single-value
		// branch; any other type builds table rows.
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
		{
			// A stored value is looked up first. When it yields a row, its first column becomes
			// the value and no ping is sent.
			ResultSetParser result = getKeyValue();
			if ( result != null && result.next())
			{
				value = result.getString(1);	
			}
			else
			{
				Boolean singleValue = true;
				discoveryItem.owner.logger.info("FieldItemAsyncPing:Strat Pinging list:"+ipList);
				ArrayList<String> hosts = pingAll(singleValue);
				discoveryItem.owner.logger.info("FieldItemAsyncPing:Ending Pinging");
				// When the ping returns no host, value keeps whatever it held before, and
				// applyValueFunction still runs.
				if (hosts.size() > 0)
					value = hosts.get(0);				
				this.applyValueFunction(valueMap);
			}
		}
		else
		{
			Boolean singleValue = false;
						
			// Rows are rebuilt from scratch on each run.
			resultRows = new ArrayList<ArrayList<String>>();
			discoveryItem.owner.logger.info("FieldItemAsyncPing:Strat Pinging list:"+ipList);
			ArrayList<String> hosts = pingAll(singleValue);
			discoveryItem.owner.logger.info("FieldItemAsyncPing:Ending Pinging");
			// A missing key field name is only logged; the rows are still built and processed.
			if ( this.tableKeyFieldName == null)
			{
				discoveryItem.owner.logger.severe("error::"+"FieldItemAsyncPing"+"::"+tableField+"::"+"no key field table name was supplied.");
			}
			// every host starts as "0"; hosts that answered are set to "1"
			HashMap<String, String> rowStatus = new HashMap<String, String>();
			// The rows come from the full list given by getAsyncValues, not from the filtered list
			// that was pinged. Example: the list gives [a, b, c] and the ping returns [b], so the
			// rows are [ipList, "0", a], [ipList, "1", b] and [ipList, "0", c]. A returned host
			// that is not in this list gets a map entry but no row.
			ArrayList<String> totalHosts   = this.getAsyncValues(ipList);
			for(String host:totalHosts)
			{
				rowStatus.put(host, "0");
			}
			for(String host:hosts)
			{
				rowStatus.put(host, "1");
			}
			
			// A host listed twice gives two identical rows, because both read the same map entry.
			for(String host:totalHosts)
			{
				ArrayList<String> dbRecord = new ArrayList<String>();
				// Row layout: the list text, then the status, then the host.
				dbRecord.add(ipList);
				dbRecord.add(rowStatus.get(host)); 
				dbRecord.add(host);
				resultRows.add(dbRecord);
			}
		}
		// Runs in both branches, including the one that read a stored value.
		processResultRows();
	}
	
	@Override
	public String toXml()
	{
		// Replacing null with an empty string changes the field itself, not only the output.
		if(ipList == null) ipList = "";		
		String retVal = super.toXml(); 		
		retVal = retVal + ("\t\t<strIpListField>" + StringUtils.escapeXml(ipList) + "</strIpListField>\n");
		// The raw text of a number is written when set, so a parameter in it is kept. Otherwise a
		// null number is written as the text "null", which updateFromMap reads back as a missing
		// value.
		retVal = retVal + ("\t\t<nTimeoutMs>"+ (timeoutText != null ? timeoutText : timeoutMs) +"</nTimeoutMs>\n");
		retVal = retVal + ("\t\t<nRetry>"+ (retryText != null ? retryText : retry) +"</nRetry>\n");
		retVal = retVal + ("\t\t<nWindowSize>"+ (windowSizeText != null ? windowSizeText : windowSize) +"</nWindowSize>\n");
		retVal = retVal + ("\t\t<nSendDelay>"+ (sendDelayText != null ? sendDelayText : sendDelay) +"</nSendDelay>\n");	

		
		return retVal;	
	}
	@Override
	public void updateFromMap(HashMap<String, String> valueSet)
	{
		// Calls the two-argument form with replace true.
		updateFromMap( valueSet, true);
	}
	@Override
	public void updateFromMap(HashMap<String, String> valueSet, Boolean replace)
	{
		super.updateFromMap(valueSet, replace); 
		// An absent key sets the list to null whatever replace is.
		ipList = valueSet.get("strIpListField".toUpperCase());			
		// A missing or "null" entry falls back to 1000 ms, 1 retry, a window of 1000 and a delay
		// of 100. loadFromXml defaults to 3 retries and a window of 5000. Non-numeric text throws
		// NumberFormatException. Each raw text is set too, as applySettings parses that.
		if ((valueSet.get("nTimeoutMs".toUpperCase()) != null) && (valueSet.get("nTimeoutMs".toUpperCase()).compareToIgnoreCase("null") != 0))
		{
			timeoutMs = Integer.parseInt(valueSet.get("nTimeoutMs".toUpperCase()));
		}
		else 
		{
			timeoutMs = 1000;
		}
		// The text now equals the number's decimal form, so any parameter reference is lost unless
		// the text is set again afterwards, as copy does.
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
		if ((valueSet.get("nWindowSize".toUpperCase()) != null) && (valueSet.get("nWindowSize".toUpperCase()).compareToIgnoreCase("null") != 0))
		{
			windowSize = Integer.parseInt(valueSet.get("nWindowSize".toUpperCase()));
		}
		else 
		{
			windowSize = 1000;
		}
		windowSizeText = windowSize.toString();
		if ((valueSet.get("nSendDelay".toUpperCase()) != null) && (valueSet.get("nSendDelay".toUpperCase()).compareToIgnoreCase("null") != 0))
		{
			sendDelay = Integer.parseInt(valueSet.get("nSendDelay".toUpperCase()));
		}
		else 
		{
			sendDelay = 100;
		}
		sendDelayText = sendDelay.toString();
	}
	@Override
	public HashMap<String, String> toMap()
	{
		return fillMap( super.toMap()); 
	}

	/**
	 * Writes the same upper-cased keys that updateFromMap reads. A null number is left out, so
	 * reading the map back applies updateFromMap's default; for example, a null retry comes back
	 * as 1.
	 */
	public HashMap<String, String> fillMap(HashMap<String, String> valueSet)
	{
		valueSet.put("strIpListField".toUpperCase(),ipList);
		if (timeoutMs != null)	
			valueSet.put("nTimeoutMs".toUpperCase(),timeoutMs.toString());
		if (retry != null) 		
			valueSet.put("nRetry".toUpperCase(),retry.toString());
		if (windowSize != null)	
			valueSet.put("nWindowSize".toUpperCase(),windowSize.toString());
		if (sendDelay != null)	
			valueSet.put("nSendDelay".toUpperCase(),sendDelay.toString());
		
		return valueSet;
	}

	@Override
	public DiscoveryFieldItem copy()
	{
		FieldItemAsyncPing item = new FieldItemAsyncPing(discoveryItem);
		// The copy goes through toMap and updateFromMap with replace false, so it holds only
		// what fillMap and the base map carry, and the raw texts, so a parameter in them is kept.
		item.updateFromMap(toMap(), false);
		// updateFromMap has just set the texts to the parsed numbers; these lines replace them
		// with the source's raw texts.
		item.timeoutText = timeoutText;
		item.retryText = retryText;
		item.windowSizeText = windowSizeText;
		item.sendDelayText = sendDelayText;
		return item;
	}
}
