/*
 * Runs a SQL command as a discovery field and turns its result into either one value or result
 * rows. The driver, manager, credentials, command and column name come from XML or a flat map;
 * applySettings resolves parameters in them, with an optional backup that restoreFields reads
 * back. executeQuery runs the command on a connection of its own when a driver name is set, or on
 * the owner's connection otherwise, and stores the parser in the result field. execute reads that
 * parser and ends in processResultRows.
 */
package com.rj.discovery;

import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class FieldItemSql extends DiscoveryFieldItem 
{
	
	public String driverName;
	public String manager;
	public String user;
	public String password;
	public String command;
	public String fieldName;
	
	/**
	 * The connection used by the last query. One opened by executeQuery is closed before that call
	 * returns.
	 */
	Connection connection;
	/**
	 * Parser from the last executeQuery call. The single-value branch of execute reads column
	 * names from this field, which holds the same parser as its local rp.
	 */
	ResultSetParser result = null;
	
	/**
	 * Unlike the other two constructors, this one leaves method unset.
	 */
	public FieldItemSql()
	{
		 super();
	}

	public FieldItemSql(DiscoveryItem ItemOwner)
	{
		super(ItemOwner);
		method = "SQL";
	}

	public FieldItemSql(Document TableFieldNode, DiscoveryItem ItemOwner)
	{
		super(TableFieldNode, ItemOwner);
		method = "SQL";
	}

	@Override
	public void loadFromXml()
	{
		super.loadFromXml();
		
		// Each missing element defaults to an empty string, and an empty driver name later selects
		// the owner's connection.
		driverName = xmlDocument.getValue("strDriverName",""); 
		manager = xmlDocument.getValue("strManager",""); 
		user = xmlDocument.getValue("strUser","");
		password = xmlDocument.getValue("strPassword",""); 
		command = xmlDocument.getValue("strCommand",""); 
		fieldName = xmlDocument.getValue("strSQLQueryFieldName",""); 
	}

	@Override
	public void applySettings(Boolean backup, Logger logger, String tempDir) 
	{
		super.applySettings(backup, logger, tempDir);
		
		// With backup, each raw value is saved under an upper-cased key before it is resolved.
		if(backup) savedFields.put("m_strDriverName".toUpperCase(),driverName);
		driverName = ParameterMaps.resolveParameter(valueMap, null, driverName, logger, tempDir);
		if(backup) savedFields.put("m_strManager".toUpperCase(),manager);
		manager = ParameterMaps.resolveParameter(valueMap, null, manager, logger, tempDir);
		if(backup) savedFields.put("m_strUser".toUpperCase(),user);
		user = ParameterMaps.resolveParameter(valueMap, null, user, logger, tempDir);
		if(backup) savedFields.put("m_strPassword".toUpperCase(),password);
		password = ParameterMaps.resolveParameter(valueMap, null, password, logger, tempDir);
		if(backup) savedFields.put("m_strCommand".toUpperCase(),command);
		command = ParameterMaps.resolveParameter(valueMap, null, command, logger, tempDir);
		if(backup) savedFields.put("m_strSQLQueryFieldName".toUpperCase(),fieldName);
		fieldName = ParameterMaps.resolveParameter(valueMap, null, fieldName, logger, tempDir);
	}
	
	@Override
	public void restoreFields()
	{
		super.restoreFields();
		
		// Keys that applySettings never saved give null.
		driverName = savedFields.get("m_strDriverName".toUpperCase());
		manager = savedFields.get("m_strManager".toUpperCase());
		user = savedFields.get("m_strUser".toUpperCase());
		password = savedFields.get("m_strPassword".toUpperCase());
		command = savedFields.get("m_strCommand".toUpperCase());
		fieldName = savedFields.get("m_strSQLQueryFieldName".toUpperCase());
	}
	
	public ResultSetParser executeQuery() throws SQLException
	{
		Boolean newConnection = false;
		
		// a configured driver gets its own connection, otherwise the owner's connection is used
		if ( driverName != null && !StringUtils.isBlank(driverName) )
		{
			// A connection opened here belongs to this call and is closed below. The owner's
			// connection is shared and left open.
			connection = DatabaseUtil.openConnection(driverName, manager,  user, password);
			newConnection = true;
		}
		else
		{
			connection = discoveryItem.owner.connection;
		}
		
		discoveryItem.owner.logger.info("SQL:Execute command:" + command);
		
		result = DatabaseUtil.execute(connection, command,  DatabaseUtil.DatabaseOperation.Query);
		
		result.setLogger(discoveryItem.owner.logger);
		
		if (newConnection)
			connection.close();
		
		return result;
	}
	@Override
	public void execute()throws SQLException 
	{
		if (this.discoveryItem.type.compareToIgnoreCase("Line") == 0)
		{
			// This local variable hides the result field. A stored value takes priority, and when
			// it yields a row, the query is skipped.
			ResultSetParser result = getKeyValue();
			if ( result != null && result.next())
			{
				value = result.getString(1);	
			}
			else
			{
				ResultSetParser rp = executeQuery();
				if (rp.next())
				{
					// A null, empty or "null" column name falls back to the first column name, and
					// the field keeps it for later runs and for toXml. Example: the name is "" and
					// the columns are [ID, NAME], so the name becomes "ID".
					if ((fieldName == null) || (fieldName.length()==0) || (fieldName.compareToIgnoreCase("null")==0))
					{
						if (this.result.columnNames.size() > 0) fieldName = this.result.columnNames.get(0);
					}
					value = rp.getString(fieldName);
				}
				// applyValueFunction runs even when the query returns no row; value then keeps its
				// earlier content.
				this.applyValueFunction(valueMap);
			}
		}
		else
		{	
			resultRows = new ArrayList<ArrayList<String>>();
			
			result = executeQuery();
			while (result.next())
			{
				ArrayList<String> dbRecord = new ArrayList<String>();
				// The same first-column fallback is applied on each record, but it takes effect
				// only on the first one.
				if ((fieldName == null) || (fieldName.length()==0) || (fieldName.compareToIgnoreCase("null")==0))
				{
					if (result.columnNames.size() > 0) fieldName = result.columnNames.get(0);
				}
				// Record layout: the column name, that column's value, then the value that
				// buildValueFromColumns builds from the row.
				dbRecord.add(fieldName);
				dbRecord.add(result.getString(fieldName));
				dbRecord.add(this.buildValueFromColumns(result));
				resultRows.add(dbRecord);
			}
			
			// A blank or "null" key name falls back to the first column name and stays set;
			// resultMap is then keyed by that column.
			if ((tableKeyFieldName == null) || (tableKeyFieldName.length()==0) || (tableKeyFieldName.compareToIgnoreCase("null")==0))
			{
				if (result.columnNames.size() > 0) tableKeyFieldName = result.columnNames.get(0);
			}
			resultMap = result.toKeyedMap(tableKeyFieldName);
			result.close();
		}
		
		this.processResultRows();
	}

	@Override
	public String toXml()
	{
		// The null checks replace nulls with empty strings in the fields themselves before they
		// are written.
		if(driverName == null) driverName = "";
		if(manager == null) manager = "";
		if(user == null) user = "";
		if(password == null) password = "";
		if(command == null) command = "";
		if(fieldName == null) fieldName = "";
		
		String retVal = super.toXml();
		
		retVal = retVal + ("\t\t<strDriverName>" + StringUtils.escapeXml(driverName) + "</strDriverName>\n");
		retVal = retVal + ("\t\t<strManager>" + StringUtils.escapeXml(manager) + "</strManager>\n");
		retVal = retVal + ("\t\t<strUser>" + StringUtils.escapeXml(user) + "</strUser>\n");
		
		retVal = retVal + ("\t\t<strPassword>" + StringUtils.escapeXml(password) + "</strPassword>\n");
		retVal = retVal + ("\t\t<strCommand>" + StringUtils.escapeXml(command) + "</strCommand>\n");
		retVal = retVal + ("\t\t<strSQLQueryFieldName>" + StringUtils.escapeXml(fieldName) + "</strSQLQueryFieldName>\n");	
		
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
		driverName = valueSet.get("strDriverName".toUpperCase());
		manager = valueSet.get("strManager".toUpperCase());
		user = valueSet.get("strUser".toUpperCase());
		password = valueSet.get("strPassword".toUpperCase());
		command = valueSet.get("strCommand".toUpperCase());
		fieldName = valueSet.get("strSQLQueryFieldName".toUpperCase());
	}
	
	@Override
	public HashMap<String, String> toMap()
	{
		HashMap<String, String> valueSet = null;
		
		valueSet = super.toMap();
		
		// Writes every field, nulls included, under the same upper-cased keys that updateFromMap
		// reads.
		valueSet.put("strDriverName".toUpperCase(),driverName);
		valueSet.put("strManager".toUpperCase(),manager);
		valueSet.put("strUser".toUpperCase(),user);
		valueSet.put("strPassword".toUpperCase(),password);
		valueSet.put("strCommand".toUpperCase(),command);
		valueSet.put("strSQLQueryFieldName".toUpperCase(),fieldName);
		
		return valueSet;
	}

	@Override
	public DiscoveryFieldItem copy()
	{
		FieldItemSql item = new FieldItemSql(discoveryItem);
				
		// The copy is rebuilt from toMap with replace false, so it carries exactly the map's
		// fields.
		item.updateFromMap(toMap(), false);
		
		return item;
	}

}
