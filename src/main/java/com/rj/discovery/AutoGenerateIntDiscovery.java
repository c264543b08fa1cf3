package com.rj.discovery;

import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.Document;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Discovery field whose value is a number taken from the database sequence, either for one line or
 * for every line of the Table item (groupItem.keyedRows).
 */
public class AutoGenerateIntDiscovery extends DiscoveryFieldItem
{
	Integer sequenceValue;

	public AutoGenerateIntDiscovery()
	{
		super();
	}
	
	public AutoGenerateIntDiscovery(DiscoveryItem aDiscoveryItem)
	{
		super(aDiscoveryItem);
		method = "AutoGenerateInt";
	}

	public AutoGenerateIntDiscovery(Document aXmlDocument, DiscoveryItem aDiscoveryItem)
	{
		super(aXmlDocument, aDiscoveryItem);
		method = "AutoGenerateInt";
	}

	@Override
	public void applySettings(Boolean fillOriginalFlag, Logger logger, String tempDir)
	{
		super.applySettings(fillOriginalFlag, logger, tempDir);
	}

	@Override
	public void restoreFields()
	{
		super.restoreFields();
	}

	@Override
	public void execute()
	{
		
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
			generateSingleValue();
		else
			syncLineMap();
		
	}

	/**
	 * A stored value is kept. Otherwise one sequence value is consumed for each call.
	 */
	public void generateSingleValue()
	{
		ResultSetParser rsp = getKeyValue();
		if ((rsp != null) && (rsp.next()))
		{
			value = rsp.getString(1);
		}
		else
		{
			Integer seq = DatabaseUtil.nextId(discoveryItem.owner.connection);
			value = seq.toString();
		}
	}
	
	// Marks stored lines as old and gives every line without a value a newly generated one
	public void syncLineMap()
	{
		// resultRows is cleared, and the results go into the lines of the Table item instead.
		resultRows = null;
		
		if (discoveryItem.name.compareToIgnoreCase("SNMPInterface") == 0){
			System.out.println("zzzz");
		}
	
		ResultSetParser rsp = getKeyValue();
		if (rsp != null){
			while (rsp.next()){
				String aValue = rsp.getString(1);
				String aKey = rsp.getString(2);
				if (groupItem.keyedRows.get(aKey.toUpperCase()) != null){
					groupItem.keyedRows.get(aKey.toUpperCase()).put("@@OLDLINE@@", "True");
					groupItem.keyedRows.get(aKey.toUpperCase()).put(tableField.toUpperCase(), aValue);
				}
				else{
					// A key not yet among the lines is added only when this field is the table
					// key.
					if (isTableKey){
						HashMap<String,String> aLine = new HashMap<String,String>();
						aLine.put(tableField.toUpperCase(), aValue);
						aLine.put(tableKeyFieldName.toUpperCase(), aKey);
						groupItem.keyedRows.put(aKey.toUpperCase(), aLine);
					}
				}
			}
		}
		// Lines that already have a value, including stored ones filled above, keep it. Each
		// remaining line costs one sequence call.
		for (HashMap<String, String> aLine: groupItem.keyedRows.values()){
			if (!aLine.containsKey(tableField.toUpperCase())){
				Integer nextId = DatabaseUtil.nextId(discoveryItem.owner.connection);
				aLine.put(tableField.toUpperCase(), nextId.toString());
			
		    }
		}
	}
	

	@Override
	public String toXml()
	{
		return super.toXml();
	}
	
	@Override
	public DiscoveryFieldItem copy()
	{
		AutoGenerateIntDiscovery sd = new AutoGenerateIntDiscovery(discoveryItem);
		sd.updateFromMap(toMap(), Boolean.valueOf(false));
		return sd;
	}
}
