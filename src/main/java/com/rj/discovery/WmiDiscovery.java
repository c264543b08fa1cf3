package com.rj.discovery;

import com.brirevex.ColumnLookup;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.brirevex.WmiQueryRunner;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * A field item whose value comes from a WMI query. Row 0 of every query result holds the column
 * names.
 */
public class WmiDiscovery
extends DiscoveryFieldItem
{
	public String ipAddress;
	public String user;
	public String password;
	public String command;
	public String wmiQueryFieldName;
	public String path;
	ArrayList<ArrayList<String>> queryResult;
	ArrayList<String> columnNames = new ArrayList<String>();

	/**
	 * Constructor
	 * 
	 * Instantiates an WmiDiscovery object.
	 */
	public WmiDiscovery()
	{
		// Unlike the other constructors, this one leaves method unset.
		super();
	}

	/**
	 * Constructor
	 * 
	 * Instantiates an WmiDiscovery object.
	 */
	public WmiDiscovery( DiscoveryItem di )
	{
		super(di);
		method="WMI";
	}

	/**
	 * Constructor
	 * 
	 * Instantiates an WmiDiscovery object using the contents
	 * of an XML document.
	 * 
	 * @param xml An XML document to parse.
	 * @param di The DiscoveryItem in which this item resides.
	 */
	public WmiDiscovery( Document xml, DiscoveryItem di )
	{
		super(xml, di);
		method = "WMI";
	}

	/**
	 * Reads the internal variables of the object from the XML document
	 * stored in memory.
	 */
	@Override
	public void loadFromXml()
	{
		super.loadFromXml();
	
		// A missing element defaults to "" here, whereas SnmpDiscovery defaults its address and
		// community list to null.
		this.ipAddress = this.xmlDocument.getValue("strIpAddr", "");
		this.user = this.xmlDocument.getValue("strUser", "");
		this.password = this.xmlDocument.getValue("strPassword", "");
		this.command = this.xmlDocument.getValue("strCommand", "");
		this.path = this.xmlDocument.getValue("strPath", "");
		this.wmiQueryFieldName = this.xmlDocument.getValue("strWMIQueryFieldName", "");
	}

	/**
	 * Resolves all variables and parameters using the provided context and
	 * variable resolver.
	 * 
	 * @param createBackup A Boolean value indicating whether or not to record
	 * 		the original values of the variables for later use.
	 * @param logger A Logger object to which status and error messages can be written.
	 * @param tempDir The temp directory in which this object can store any files
	 * 		that it needs to create on the system.
	 */
	@Override
	public void applySettings( Boolean createBackup, Logger logger, String tempDir )
	{
		super.applySettings(createBackup, logger, tempDir);

		// Each original is saved before it is resolved, so restoreFields can bring back the
		// unresolved text. Keys are upper-cased, for example "M_STRIPADDR".
		if( createBackup ) this.savedFields.put("m_strIpAddr".toUpperCase(),ipAddress);
		this.ipAddress = ParameterMaps.resolveParameter(this.valueMap, null, this.ipAddress, logger, tempDir);
		if( createBackup ) this.savedFields.put("m_strUser".toUpperCase(), user);
		this.user = ParameterMaps.resolveParameter(this.valueMap, null, this.user, logger, tempDir);
		if( createBackup ) this.savedFields.put("m_strPassword".toUpperCase(), password);
		this.password = ParameterMaps.resolveParameter(this.valueMap, null, this.password, logger, tempDir);
		if( createBackup ) this.savedFields.put("m_strCommand".toUpperCase(), command);
		this.command = ParameterMaps.resolveParameter(this.valueMap, null, this.command, logger, tempDir);
		if( createBackup ) this.savedFields.put("m_strPath".toUpperCase(), path);
		this.path = ParameterMaps.resolveParameter(this.valueMap, null, this.path, logger, tempDir);
		if( createBackup ) this.savedFields.put("m_strWMIQueryFieldName".toUpperCase(), wmiQueryFieldName);
		this.wmiQueryFieldName = ParameterMaps.resolveParameter(this.valueMap, null, this.wmiQueryFieldName, logger, tempDir);
	}

	/**
	 * Restores all previously saved parameters.
	 */
	@Override
	public void restoreFields()
	{
		super.restoreFields();
		// These read exactly the keys written by applySettings when createBackup is true, so
		// both sets of names must stay in step.
		this.ipAddress = this.savedFields.get("m_strIpAddr".toUpperCase());
		this.user = this.savedFields.get("m_strUser".toUpperCase());
		this.password = this.savedFields.get("m_strPassword".toUpperCase());
		this.command = this.savedFields.get("m_strCommand".toUpperCase());
		this.path = this.savedFields.get("m_strPath".toUpperCase());
		this.wmiQueryFieldName = this.savedFields.get("m_strWMIQueryFieldName".toUpperCase());
	}

	/**
	 * Runs a WMI query on the remote system and stores the resuts in an ArrayList
	 * of ArrayList<String> objects.
	 * 
	 * @return An ArrayList of ArrayList<String> objects where the first ArrayList
	 * 		contains the names of all columns found in the table.
	 */
	public ArrayList<ArrayList<String>> runWmiQuery()
    {
	    // discoveryItem must be set, because the logger comes from its owner. execute's non-Line
	    // branch reads the stored queryResult.
	    this.queryResult = WmiQueryRunner.runWmiQuery(ipAddress, path, user, password, command, discoveryItem.owner.logger);
		return this.queryResult;
    }
	
	/**
	 * Executes the Discovery process for this item
	 *  
	 */
	@Override
	public void execute()
	{

		if( this.discoveryItem.type.compareToIgnoreCase("Line") == 0 )
		{
			// If we are a Line Discovery type, then take a single value,
			// either from the table or from the first row of the WMI query.
			
			// Determine whether this is an existing entry in the table, or a
			// new item not yet existing there. If it is an existing item, then
			// use the value from the table; if not, then attempt to discover it.		
			ResultSetParser results = this.getKeyValue();
			
			// A value already in the table takes precedence; the WMI query runs only when
			// getKeyValue yields no row.
			if( results != null && results.next() )
			{
				value = results.getString(1);
			}
			else
			{
				// Run the WMI query and collect the results in an ArrayList.
			    ArrayList<ArrayList<String>> resultList =  this.runWmiQuery();

			    // This needs the header plus at least one data row. Only row 1 is used, and with
			    // fewer rows value keeps whatever it held before.
			    if( resultList.size() > 1 )
			    {
				    Integer columnNumber = ColumnLookup.find(resultList.get(0), this.wmiQueryFieldName);
    					
				    // find returns -1 when the column is not in the header. value is
				    // then null and no value function is applied.
				    if( columnNumber > -1 )
				    {
    					
				    	value = resultList.get(1).get(columnNumber);
	    				
					    // If there is a value function specified, apply it before
					    // storing the value.
					    this.applyValueFunction(this.valueMap);
				    }
				    else
				    {
				    	value = null;
				    }
			    }
			}
			
		    // Process the item to ensure that all internal
		    // structures are ready to use.
		    this.processResultRows();	
		}
		else
		{
			// If we are not a Line Discovery type, then run the WMI query
			// and process all returned rows.			
		    this.runWmiQuery();

		    // Both are reset on every run, so they hold only this query's rows and stay empty when
		    // the query returns nothing.
		    this.resultRows = new ArrayList<ArrayList<String>>();
			this.resultMap = new HashMap<String,HashMap<String,String>>();

		    if( this.queryResult != null && this.queryResult.size() > 0 )
			{
				// Locate the column names and the index for the name of this WMI field
				// and the key value to store.
				
				Integer fieldNameIndex = ColumnLookup.find(this.queryResult.get(0), this.wmiQueryFieldName);
				Integer keyValueIndex = ColumnLookup.find(this.queryResult.get(0), this.tableKeyFieldName);
			
				// Both the query field column and the tableKeyFieldName column must be in the
				// header; otherwise no rows are recorded.
				if( fieldNameIndex > -1 && keyValueIndex > -1 )
				{	
					Boolean bFirstRecord = true;
					String strKeyValue;
					
					for(ArrayList<String> row: this.queryResult)
					{
						// Each resultRows entry has three items: the query field name, that
						// column's value, and the key value, for example ["Caption", "C:", "7"].
						ArrayList<String> rowList = new ArrayList<String>();
						HashMap<String,String> resultRow = new HashMap<String,String>();

						if( bFirstRecord )
						{
							// The first row holds the column names.
							bFirstRecord = false;
							// The header replaces columnNames and is used below to name each value
							// by position.
							columnNames = row;
							continue;
						}
						else
						{
							// Add this WMI entry's name and value to the current record's array of items.
							rowList.add(wmiQueryFieldName);
							rowList.add(row.get(fieldNameIndex));
	
							// Add the key value of the current WMI entry to the record's array of items.
							strKeyValue = row.get(keyValueIndex);
							rowList.add(strKeyValue);
	
							// Add this completed row to the list of all result rows.
							this.resultRows.add(rowList);
							
							// Add each value to the map of current results.
							for(int i=0;i < row.size();i++)
							{
								resultRow.put(this.columnNames.get(i), row.get(i));
							}
							
							// Rows are keyed by the upper-cased key value, so a later row whose
							// key differs only in case replaces the earlier one.
							this.resultMap.put(strKeyValue.toUpperCase(), resultRow);
						}
					}
					
				}
			}
		}

	}


	/**
	 * Returns an XML fragment representing this object.
	 * 
	 * @return An XML string.
	 */
	@Override
	public String toXml()
    {
		// Ensure that variables whose values are null contain empty strings instead.
		if( ipAddress == null ) ipAddress = "";
		if( user == null ) user = "";
		if( password == null ) password = "";
		if( command == null ) command = "";
		if( path == null ) path = "";
		if( wmiQueryFieldName == null ) wmiQueryFieldName = "";

    	// The base fragment comes first. Element names must match those read in loadFromXml for a
    	// save-and-load round trip.
    	String value = super.toXml();
		
		value += "\t\t<strIpAddr>" + StringUtils.escapeXml(ipAddress) + "</strIpAddr>\n";
		value += "\t\t<strUser>" + StringUtils.escapeXml(user) + "</strUser>\n";
		value += "\t\t<strPassword>" + StringUtils.escapeXml(password) + "</strPassword>\n";
		value += "\t\t<strCommand>" + StringUtils.escapeXml(command) + "</strCommand>\n";
		value += "\t\t<strPath>" + StringUtils.escapeXml(path) + "</strPath>\n";
		value += "\t\t<strWMIQueryFieldName>" + StringUtils.escapeXml(wmiQueryFieldName) + "</strWMIQueryFieldName>\n";
		
		return value;
	}	


	/**
	 * Updates the values of this WmiDiscovery object using the values from the HashMap provided.
	 * 
	 * @param namevaluelist A HashMap of strings containing the values that should be placed
	 * 		into the DiscoveryFieldItem.
	 */
	@Override
	public void updateFromMap(HashMap<String,String> namevaluelist)
    {
		// The one-argument form passes replace as true.
		this.updateFromMap(namevaluelist, true);
    }

	/**
	 * Updates the values of this WmiDiscovery object using the values from the HashMap provided.
	 * 
	 * @param namevaluelist A HashMap of strings containing the values that should be placed
	 * 		into the DiscoveryFieldItem.
	 * @param replace Whether discoveryItem.fieldItemsByName follows a changed table field.
	 */
	@Override
	public void updateFromMap(HashMap<String,String> namevaluelist, Boolean replace)
    {
		// Keys are the upper-cased XML element names. A key missing from the map sets its field to
		// null.
		super.updateFromMap(namevaluelist, replace);

		// Now we have to add our values to the stack
		this.ipAddress = namevaluelist.get("strIpAddr".toUpperCase());
		this.path = namevaluelist.get("strPath".toUpperCase());
		this.user = namevaluelist.get("strUser".toUpperCase());
		this.password = namevaluelist.get("strPassword".toUpperCase());
		this.command = namevaluelist.get("strCommand".toUpperCase());
		this.wmiQueryFieldName = namevaluelist.get("strWMIQueryFieldName".toUpperCase());
    }
	
	/**
	 * Converts the internal variables of the DiscoveryFieldItem into a HashMap
	 * containing the essential pieces of information for display in the UI.
	 * 
	 * @return A HashMap of strings containing the values that appear in the fields on the
	 * 		current DiscoveryFieldItem.	 
	 */
	@Override
	public HashMap<String,String> toMap()
    {
		HashMap namevaluelist = null;
		
	    namevaluelist = super.toMap();
		
		// putSettings writes the same keys that updateFromMap reads, so a map from toMap restores
		// these settings.
		return this.putSettings(namevaluelist);
    }

	/**
	 * Adds the basic elements of this object into the received HashMap and returns
	 * a reference to that HashMap.
	 * 
	 * @param namevaluelist A HashMap of strings containing values associated with the
	 * 		current DiscoveryFieldItem.
	 * @return A reference to the HashMap passed into this method.
	 */
	public HashMap<String,String> putSettings(HashMap<String,String> namevaluelist)
    {
		// For the lit of settings that will be needed for display of this object, 
		// create a map and return it.
		namevaluelist.put("strIpAddr".toUpperCase(),ipAddress);
		namevaluelist.put("strPath".toUpperCase(), path);
		namevaluelist.put("strUser".toUpperCase(), user);
		namevaluelist.put("strPassword".toUpperCase(), password);
		namevaluelist.put("strCommand".toUpperCase(), command);
		namevaluelist.put("strWMIQueryFieldName".toUpperCase(), wmiQueryFieldName);
		
		return namevaluelist;
    }

	/**
	 * Duplicates this object and returns a reference to that newly created object,
	 * attached to the same DiscoveryItem as this one.
	 * 
	 * @return A reference to a new object that is a copy of this one.
	 */
	@Override
	public DiscoveryFieldItem copy()
    {
		// Only what toMap carries is copied; queryResult and columnNames start empty in the copy.
		WmiDiscovery copiedItem = new WmiDiscovery(this.discoveryItem);

		copiedItem.updateFromMap(this.toMap(), false);
		
		return copiedItem;
    }

}
