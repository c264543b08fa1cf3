package com.rj.discovery;

import com.brirevex.IntegerParser;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.ResultSetParser;
import com.rj.common.snmp.SNMPHandler;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * A field item whose value is the SNMP community string the device answers to, chosen from a
 * comma-separated list.
 */
public class SnmpDiscovery
extends DiscoveryFieldItem
{
    public String ipAddress;
    public String communityList;
    public Integer snmpVersion;
    /**
     * Each numeric setting keeps its unresolved text alongside it. The Integer is the parse of
     * that text after parameters are resolved.
     */
    String snmpVersionText;
    public Integer timeoutMsec;
    String timeoutMsecText;
    public Integer retries;
    String retriesText;
    public Integer maxPduSize;
    String maxPduSizeText;
    
    SNMPHandler handler;

	/**
	 * Constructor
	 * 
	 * Instantiates an SnmpDiscovery object.
	 */
    public SnmpDiscovery()
    {
    	super();
    }		
    
    /**
	 * Constructor
	 * 
	 * Instantiates an SnmpDiscovery object.
	 */
    public SnmpDiscovery( DiscoveryItem di )
    {
    	super(di);
    }		
    
    /**
	 * Constructor
	 * 
	 * Instantiates an SnmpDiscovery object using the contents
	 * of an XML document.
	 * 
	 * @param xml An XML document to parse.
	 * @param di The DiscoveryItem in which this item resides.
	 */
    public SnmpDiscovery( Document xml, DiscoveryItem di )
    {
    	super(xml, di);
    }		
    
	/**
	 * Reads the internal variables of the object from the XML document
	 * stored in memory.
	 */
    @Override
    public void loadFromXml()
    {
    	super.loadFromXml();

        this.ipAddress = this.xmlDocument.getValue("strIpAddr", null);
        this.communityList = this.xmlDocument.getValue("strCommunityList", null);
        // Defaults are version 1, 3000 ms timeout, 3 retries and a 64000 maximum PDU size.
        this.snmpVersionText = this.xmlDocument.getValue("nSNMPVersion", "1");
        this.snmpVersion = IntegerParser.parseIntOrNull(this.snmpVersionText);
        this.timeoutMsecText = this.xmlDocument.getValue("nTimeoutMsec", "3000");
        this.timeoutMsec = IntegerParser.parseIntOrNull(this.timeoutMsecText);
        this.retriesText = this.xmlDocument.getValue("nRetries", "3");
        this.retries = IntegerParser.parseIntOrNull(this.retriesText);
        this.maxPduSizeText = this.xmlDocument.getValue("nMaxPDUSize", "64000");
        this.maxPduSize = IntegerParser.parseIntOrNull(this.maxPduSizeText);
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
    public void applySettings(Boolean createBackup, Logger logger, String tempDir)
    {
    	super.applySettings(createBackup, logger, tempDir);
    	
		if( createBackup ) this.savedFields.put("m_strIpAddr".toUpperCase(),ipAddress);
        this.ipAddress = ParameterMaps.resolveParameter(this.valueMap, null, this.ipAddress, logger, tempDir);
		if( createBackup ) this.savedFields.put("m_strCommunityList".toUpperCase(),communityList);
        this.communityList = ParameterMaps.resolveParameter(this.valueMap, null, this.communityList, logger, tempDir);
        
        // The backups hold the text forms, not the parsed numbers. The text fields are never
        // overwritten, so resolving again starts from the original text.
        if( createBackup ) this.savedFields.put("m_strSNMPVersion".toUpperCase(),snmpVersionText);
        String snmpVersionString = ParameterMaps.resolveParameter(this.valueMap, null, this.snmpVersionText, logger, tempDir);
        this.snmpVersion = IntegerParser.parseIntOrNull(snmpVersionString);
 
        if( createBackup ) this.savedFields.put("m_strTimeoutMsec".toUpperCase(),timeoutMsecText);
        String timeoutMsecString = ParameterMaps.resolveParameter(this.valueMap, null, this.timeoutMsecText, logger, tempDir);
        this.timeoutMsec = IntegerParser.parseIntOrNull(timeoutMsecString);

        if( createBackup ) this.savedFields.put("m_strRetries".toUpperCase(),retriesText);
        String retriesString = ParameterMaps.resolveParameter(this.valueMap, null, this.retriesText, logger, tempDir);
        this.retries = IntegerParser.parseIntOrNull(retriesString);

        if( createBackup ) this.savedFields.put("m_strMaxPDUSize".toUpperCase(),maxPduSizeText);
        String maxPduSizeString = ParameterMaps.resolveParameter(this.valueMap, null, this.maxPduSizeText, logger, tempDir);
        this.maxPduSize = IntegerParser.parseIntOrNull(maxPduSizeString);
    }

	/**
	 * Restores all previously saved parameters.
	 */
    @Override
    public void restoreFields()
    {
    	super.restoreFields();

        this.ipAddress = this.savedFields.get("m_strIpAddr".toUpperCase());
        this.communityList = this.savedFields.get("m_strCommunityList".toUpperCase());
        // Only the Integer fields are reset, by parsing the saved text again.
        this.snmpVersion = IntegerParser.parseIntOrNull(this.savedFields.get("m_strSNMPVersion".toUpperCase()));
        this.timeoutMsec = IntegerParser.parseIntOrNull(this.savedFields.get("m_strTimeoutMsec".toUpperCase()));
        this.retries = IntegerParser.parseIntOrNull(this.savedFields.get("m_strRetries".toUpperCase()));
        this.maxPduSize = IntegerParser.parseIntOrNull(this.savedFields.get("m_strMaxPDUSize".toUpperCase()));
	}
    
	/**
	 * Uses the community string list provided as input to determine a valid
	 * SNMP Community string on the remote device.
	 * 
	 * @param CommunityListString A comma-separated list of community strings to
	 * 		try when communicating with the device.
	 * @return The community string value that works for this device.
	 */
    public String findCommunity( String CommunityListString )
    {
		SNMPHandler tmpHandler = null;
    	String strCommunityResults = null;

		this.discoveryItem.owner.logger.info("Checking Community for node:" + this.ipAddress + " Community list:" + CommunityListString);

		if( CommunityListString != null )
		{
			// Entries are not trimmed, so "public, private" tries " private" with a leading space.
			String[] strCommunities = CommunityListString.split(",");

			ArrayList<String> communities = new ArrayList<String>();
			communities.addAll(Arrays.asList(strCommunities));

			tmpHandler = this.getSnmpHandler();

			if( tmpHandler != null )
			{
				// On success the handler's community is the one that answered.
				if( tmpHandler.tryCommunities(communities) )
				{
					strCommunityResults = tmpHandler.community;
				}
				else
				{
					// The key has the form "SNMP:<ip>:<port>:<community>", the one SnmpDiscoveryItem
					// checks. It is recorded in the owner's attributes only when skipProtocolIfFails is set.
					String failKey = "SNMP:" + tmpHandler.host + ":" + tmpHandler.port + ":" + tmpHandler.community;

					if( this.skipProtocolIfFails )
					{
						discoveryItem.owner.attributes.put(failKey, true);
					}
				}
			}
		}
		
		this.discoveryItem.owner.logger.info("Community found for node:" + ipAddress+ " is:" + (strCommunityResults == null ? "null" : strCommunityResults));
		// The result is null when the list is null, when no handler exists (no IP address), or
		// when no community answered.
		return strCommunityResults;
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
	    	// Determine whether this is an existing entry in the table, or a
			// new item not yet existing there. If it is an existing item, then
			// use the value from the table; if not, then attempt to discover it.
			ResultSetParser results = this.getKeyValue();

			// A value already in the table takes precedence; the device is probed only when no row
			// exists.
			if( results != null && results.next() )
			{
				value = results.getString(1);
			}
			else
			{
				// Determine the community string that applies, if any.
				value = this.findCommunity(this.communityList);

				// If there is a value function specified, apply it before
				// storing the value.
				this.applyValueFunction( this.valueMap );
			}

	    	// Process the item to ensure that all internal
	    	// structures are ready to use.
			this.processResultRows();
    	}
    	else
    	{
    		// If we are not a Line Discovery type, then find the community
			// string and apply it to all keyed rows.

			// Determine the community string that applies, if any.
			value = this.findCommunity(this.communityList);
			// This branch sets resultRows to null, whereas WmiDiscovery uses an empty list.
			this.resultRows = null;

			// If there is a value function specified, apply it before
			// storing the value.
			this.applyValueFunction( this.valueMap );

	    	// Apply the same value to all rows currently in the tree.
			for(String keyValue: this.groupItem.keyedRows.keySet())
			{
				this.applyValueFunction( this.valueMap );
				// Every keyed row receives the same community under the upper-cased tableField.
				// Rows are looked up by upper-cased key, so this relies on keyedRows keys being
				// stored that way.
				this.groupItem.keyedRows.get(keyValue.toUpperCase()).put( this.tableField.toUpperCase(), value);
			}

			this.processResultRows();
    	}
    }

	/**
	 * Override toXml method to serialize the SnmpDiscovery object's internal
	 * values into an XML string.
	 */
    @Override
    public String toXml()
    {
		// Ensure that variables whose values are null contain empty strings instead.
		if( ipAddress == null ) ipAddress = "";
		if( communityList == null ) communityList = "";
		// Nulls are replaced with the same defaults used by loadFromXml, so the XML reloads to the
		// same settings. This changes the fields themselves. The raw text is written when set, so
		// a parameter in it is kept.
		if( snmpVersion == null ) snmpVersion = 1;
		if( timeoutMsec == null ) timeoutMsec = 3000;
		if( retries == null ) retries = 3;
		if( maxPduSize == null ) maxPduSize = 64000;

    	String value = super.toXml();
		
		value += "\t\t<strIpAddr>" + StringUtils.escapeXml(ipAddress) + "</strIpAddr>\n";
		value += "\t\t<strCommunityList>" + StringUtils.escapeXml(communityList) + "</strCommunityList>\n";
		value += "\t\t<nSNMPVersion>" + (snmpVersionText != null ? snmpVersionText : snmpVersion) + "</nSNMPVersion>\n";
		value += "\t\t<nTimeoutMsec>" + (timeoutMsecText != null ? timeoutMsecText : timeoutMsec) + "</nTimeoutMsec>\n";
		value += "\t\t<nRetries>" + (retriesText != null ? retriesText : retries) + "</nRetries>\n";
		value += "\t\t<nMaxPDUSize>" + (maxPduSizeText != null ? maxPduSizeText : maxPduSize) + "</nMaxPDUSize>\n";
		
		return value;
	}	


    /**
     * Update the internal parameters of this object using the values provided
     * in the namevaluelist.
     * 
     * @param namevaluelist A dictionary containing values that should be populated into
     * 		the internal parameters of the named objects.
     */
	@Override
	public void updateFromMap(HashMap<String,String> namevaluelist)
    {
		this.updateFromMap(namevaluelist, true);
    }

    /**
     * Update the internal parameters of this object using the values provided
     * in the namevaluelist.
     * 
     * @param namevaluelist A dictionary containing values that should be populated into
     * 		the internal parameters of the named objects.
     * @param replace Whether discoveryItem.fieldItemsByName follows a changed table field.
     */
	@Override
	public void updateFromMap(HashMap<String,String> namevaluelist, Boolean replace)
    {
		super.updateFromMap(namevaluelist, replace);

		// Now we have to add our values to the stack
		this.ipAddress = namevaluelist.get("strIpAddr".toUpperCase());
		this.communityList = namevaluelist.get("strCommunityList".toUpperCase());

		// A missing key keeps the setting. Integer.parseInt throws NumberFormatException when the
		// value is not a number. The text is set too, as applySettings resolves it.
		if( namevaluelist.get("nSNMPVersion".toUpperCase()) != null )
		{
			this.snmpVersion = Integer.parseInt(namevaluelist.get("nSNMPVersion".toUpperCase()));
			this.snmpVersionText = namevaluelist.get("nSNMPVersion".toUpperCase());
		}

		if( namevaluelist.get("nTimeoutMsec".toUpperCase()) != null )
		{
			this.timeoutMsec = Integer.parseInt(namevaluelist.get("nTimeoutMsec".toUpperCase()));
			this.timeoutMsecText = namevaluelist.get("nTimeoutMsec".toUpperCase());
		}

		if( namevaluelist.get("nRetries".toUpperCase()) != null )
		{
			this.retries = Integer.parseInt(namevaluelist.get("nRetries".toUpperCase()));
			this.retriesText = namevaluelist.get("nRetries".toUpperCase());
		}

		if( namevaluelist.get("nMaxPDUSize".toUpperCase()) != null )
		{
			this.maxPduSize = Integer.parseInt(namevaluelist.get("nMaxPDUSize".toUpperCase()));
			this.maxPduSizeText = namevaluelist.get("nMaxPDUSize".toUpperCase());
		}
    }
	
	/**
	 * Converts the settings of this object into a HashMap of strings.
	 * 
	 * @return A HashMap containing the values of this object.
	 */
	@Override
	public HashMap<String,String> toMap()
    {
		// For the list of settings that will be needed for display of this object, 
		// create a map and return it.

		if( this.snmpVersion == null ) this.snmpVersion = 1;
		// Defaults are filled in first so that toString below never meets null. This changes the
		// fields, which copy also relies on.
		if( this.timeoutMsec == null ) this.timeoutMsec = 3000;
		if( this.retries == null ) this.retries = 3;
		if( this.maxPduSize == null ) this.maxPduSize = 64000;
		
		HashMap namevaluelist = null;
		
	    namevaluelist = super.toMap();
	    
	    namevaluelist.put("strIpAddr".toUpperCase(),this.ipAddress);
	    namevaluelist.put("strCommunityList".toUpperCase(),this.communityList);
	    namevaluelist.put("nSNMPVersion".toUpperCase(), this.snmpVersion.toString());
	    namevaluelist.put("nTimeoutMsec".toUpperCase(), this.timeoutMsec.toString());
	    namevaluelist.put("nRetries".toUpperCase(), this.retries.toString());
	    namevaluelist.put("nMaxPDUSize".toUpperCase(), this.maxPduSize.toString());
		
		return namevaluelist;
    }

	/**
	 * Returns the SNMP handler cached on the DiscoveryItem, creating it
	 * when none exists yet and an IP address is set.
	 */
	public SNMPHandler getSnmpHandler()
    {
		// The handler is cached in the DiscoveryItem's parameterValues under "SNMPHANDLER". All
		// SNMP items under one DiscoveryItem reuse the first one created, even when their
		// ipAddress differs. Children share it too, because LineDiscovery passes them a shallow
		// clone of that map.
		SNMPHandler handler = null;

		if( this.discoveryItem.parameterValues != null )
		{
			handler = (SNMPHandler)this.discoveryItem.parameterValues.get("SNMPHandler".toUpperCase());
		}
		else
		{
			// The map is created when absent so that a new handler can be cached.
			this.discoveryItem.parameterValues = new HashMap<>();
		}

		// Without an IP address no handler is created, and the caller receives null.
		if( handler == null && 
			(this.ipAddress != null && this.ipAddress.length() > 0) )
		{
			this.discoveryItem.owner.logger.info("Creating SNMP handler for IP:" + this.ipAddress);
			// The handler starts with "public"; findCommunity then tries the configured list.
			handler = new SNMPHandler(this.ipAddress, null, "public", this.snmpVersion, this.timeoutMsec, this.retries, this.maxPduSize, this.discoveryItem.owner.logger);
			handler.open();

			this.discoveryItem.parameterValues.put("SNMPHandler".toUpperCase(), handler);
		}
		
		return handler;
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
		SnmpDiscovery copiedItem = new SnmpDiscovery(this.discoveryItem);

		// toMap also fills default settings into this object before they are copied.
		copiedItem.updateFromMap(this.toMap(), false);
		// the raw texts too, so a parameter in them is kept
		copiedItem.snmpVersionText = snmpVersionText;
		copiedItem.timeoutMsecText = timeoutMsecText;
		copiedItem.retriesText = retriesText;
		copiedItem.maxPduSizeText = maxPduSizeText;

		return copiedItem;
    }

}
