/*
 * Reads registry data through RegistryUtilities.query as a discovery field, using an address, a
 * user, a password, a root key, a path and a query type. The settings come from XML or a flat map;
 * applySettings resolves parameters in them, with an optional backup that restoreFields reads
 * back. execute either fills a single value for a "Line" item or builds result rows, and in both
 * cases it ends in processResultRows. toXml, toMap and copy write the settings back out.
 */
package com.rj.discovery;

import com.brirevex.ColumnLookup;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.ResultSetParser;
import com.rj.common.registry.RegistryUtilities;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class FieldItemRegistry extends DiscoveryFieldItem
{
	
	public String user;
	public String password;
	public String rootKey;
	public String path;
	public String ipAddr;
	public String queryType;
	public String fieldName;
	/**
	 * Result of the most recent query, replaced on each queryRegistry call.
	 */
	ArrayList<ArrayList<String>> rows;

	/**
	 * Unlike the other two constructors, this one leaves method unset.
	 */
	public FieldItemRegistry() {	}
	public FieldItemRegistry(DiscoveryItem ItemOwner) { super(ItemOwner); method = "Registry";	}
	public FieldItemRegistry(Document TableFieldNode, DiscoveryItem ItemOwner) 
	{  
		super(TableFieldNode, ItemOwner);
		method = "Registry";
	}
	
	@Override
	public void loadFromXml()
	{
		super.loadFromXml();
		
		// Each missing element defaults to an empty string.
		ipAddr = xmlDocument.getValue("strIpAddr",""); 
		user = xmlDocument.getValue("strUser","");
		password = xmlDocument.getValue("strPassword",""); 
		rootKey = xmlDocument.getValue("strRootKey",""); 
		path = xmlDocument.getValue("strPath",""); 
		queryType = xmlDocument.getValue("strQueryType",""); 
		fieldName = xmlDocument.getValue("strRegistryFieldName",""); 
	}
	@Override
	public void applySettings(Boolean backup, Logger logger, String tempDir) 
	{
		// queryType is neither backed up nor resolved here, so it is used exactly as loaded.
		super.applySettings(backup, logger, tempDir);
		
		if(backup) savedFields.put("m_strIpAddr".toUpperCase(),ipAddr);
		ipAddr = ParameterMaps.resolveParameter(valueMap, null, ipAddr, logger, tempDir);
		if(backup) savedFields.put("m_strUser".toUpperCase(),user);
		user = ParameterMaps.resolveParameter(valueMap, null, user, logger, tempDir);
		if(backup) savedFields.put("m_strPassword".toUpperCase(),password);
		password = ParameterMaps.resolveParameter(valueMap, null, password, logger, tempDir);
		if(backup) savedFields.put("m_strRootKey".toUpperCase(),rootKey);
		rootKey = ParameterMaps.resolveParameter(valueMap, null, rootKey, logger, tempDir);
		if(backup) savedFields.put("m_strPath".toUpperCase(),path);
		path = ParameterMaps.resolveParameter(valueMap, null, path, logger, tempDir);
		if(backup) savedFields.put("m_strRegistryFieldName".toUpperCase(),fieldName);
		fieldName = ParameterMaps.resolveParameter(valueMap, null, fieldName, logger, tempDir);
	}
	
	@Override
	public void restoreFields()
	{
		super.restoreFields();
		
		// Reads the keys saved by applySettings; any missing key gives null.
		ipAddr = savedFields.get("m_strIpAddr".toUpperCase());
		user = savedFields.get("m_strUser".toUpperCase());
		password = savedFields.get("m_strPassword".toUpperCase());
		rootKey = savedFields.get("m_strRootKey".toUpperCase());
		path = savedFields.get("m_strPath".toUpperCase());
		fieldName = savedFields.get("m_strRegistryFieldName".toUpperCase());
		
	}

	public ArrayList<ArrayList<String>> queryRegistry()
	{
		// The result is stored in rows as well as returned, so execute and later calls see the
		// same list.
		rows = RegistryUtilities.query(ipAddr, user, password, queryType, rootKey, path, discoveryItem.owner.logger);
		return rows;
	}
	
	@Override
	public void execute() 
	{
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
		{
			ResultSetParser result = getKeyValue();
			// A stored value takes priority, and when it yields a row, no registry query is made.
			if ( result != null && result.next())
			{
				value = result.getString(1);	
			}
			else
			{
				rows = queryRegistry();
				// A value is taken only when there is at least one row and the first row has at
				// least one cell.
				if ((rows.size()> 0) && (rows.get(0).size()>0))
				{
					// For a "Field" query, compared ignoring case, the value is looked up by
					// fieldName through ColumnLookup. For any other type, the first cell of the
					// first row is used.
					if (this.queryType.compareToIgnoreCase("Field") == 0)
					{ 
						value = ColumnLookup.getColumnValue(rows, fieldName);
					}
					else
					{
						value = rows.get(0).get(0);
					}
					this.applyValueFunction(valueMap);
				}
				else
				{
					// An empty result clears the value, and applyValueFunction is skipped.
					value = null;
				}
			}	
		}
		else
		{
			rows = queryRegistry();
			resultRows = new ArrayList<ArrayList<String>>();
			// A null or empty result leaves resultRows empty, and processResultRows still runs.
			if ((rows!= null) && (rows.size()>0) )
			{
				if (this.queryType.compareToIgnoreCase("Field") == 0)
				{	
					// A "Field" query yields at most one record, [fieldName, value, key].
					// resultMap holds that row's values under the upper-cased key, when the key
					// column exists. A null lookup value adds nothing.
					resultMap = new HashMap<String, HashMap<String, String>>();
					String fieldValue = ColumnLookup.getColumnValue(rows, fieldName);
					String key = ColumnLookup.getColumnValue(rows, this.tableKeyFieldName);
					if (fieldValue != null)
					{
						ArrayList<String> record = new ArrayList<String>();
						record.add(fieldName);
						record.add(fieldValue);
						record.add(key);
						resultRows.add(record);
						if (key != null)
							resultMap.put(key.toUpperCase(), ColumnLookup.getRowValues(rows));
					}
				}
				else
				{
					// For other query types, each row gives the record [tableField, first cell],
					// so every row needs at least one cell.
					for(ArrayList<String> row:rows)
					{
						ArrayList<String> record = new ArrayList<String>();
						record.add(this.tableField);
						record.add(row.get(0));
						resultRows.add(record);
					}
				}
			}
		}
		this.processResultRows();
	}
	
	@Override
	public String toXml()
	{
		// The null checks replace nulls with empty strings in the fields themselves before they
		// are written.
		if(ipAddr == null) ipAddr = "";
		if(user == null) user = "";
		if(password == null) password = "";
		if(rootKey == null) rootKey = "";
		if(path == null) path = "";
		if(queryType == null) queryType = "";
		if(fieldName == null) fieldName = "";
		
		String retVal = super.toXml();
		
		retVal = retVal + ("\t\t<strIpAddr>" + StringUtils.escapeXml(ipAddr) + "</strIpAddr>\n");
		retVal = retVal + ("\t\t<strUser>" + StringUtils.escapeXml(user) + "</strUser>\n");
		
		retVal = retVal + ("\t\t<strPassword>" + StringUtils.escapeXml(password) + "</strPassword>\n");
		retVal = retVal + ("\t\t<strRootKey>" + StringUtils.escapeXml(rootKey) + "</strRootKey>\n");
		retVal = retVal + ("\t\t<strPath>" + StringUtils.escapeXml(path) + "</strPath>\n");
		retVal = retVal + ("\t\t<strQueryType>" + StringUtils.escapeXml(queryType) + "</strQueryType>\n");
		retVal = retVal + ("\t\t<strRegistryFieldName>" + StringUtils.escapeXml(fieldName) + "</strRegistryFieldName>\n");	
		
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
		super.updateFromMap(valueSet,replace);
		
		// Every absent key sets its field to null, whatever replace is.
		user = valueSet.get("strUser".toUpperCase());
		password = valueSet.get("strPassword".toUpperCase());
		ipAddr = valueSet.get("strIpAddr".toUpperCase());
		rootKey = valueSet.get("strRootKey".toUpperCase());
		path = valueSet.get("strPath".toUpperCase());
		queryType = valueSet.get("strQueryType".toUpperCase());
		fieldName = valueSet.get("strRegistryFieldName".toUpperCase());
		
	}
	
	@Override
	public HashMap<String, String> toMap()
	{
		return fillMap(super.toMap());
	}

	public HashMap<String, String> fillMap(HashMap<String, String> valueSet)
	{
		// Writes every field, nulls included, under the same upper-cased keys that updateFromMap
		// reads.
		valueSet.put("strUser".toUpperCase(),user);
		valueSet.put("strPassword".toUpperCase(),password);
		valueSet.put("strIpAddr".toUpperCase(),ipAddr);
		valueSet.put("strRootKey".toUpperCase(),rootKey);
		valueSet.put("strQueryType".toUpperCase(),queryType);
		valueSet.put("strPath".toUpperCase(),path);
		valueSet.put("strRegistryFieldName".toUpperCase(),fieldName);
		
		return valueSet;
	}

	@Override
	public DiscoveryFieldItem copy()
	{
		FieldItemRegistry item = new FieldItemRegistry(discoveryItem);
				
		// The copy is rebuilt from toMap with replace false, so every field passes through the
		// map.
		item.updateFromMap(toMap(), false);
		
		return item;
	}
	
}
