/*
 * Reads one value, or a table of values, over SNMP for a discovery item, using settings loaded
 * from the item's XML. loadFromXml fills each setting and keeps numbers and flags both parsed and
 * as raw text. applySettings can save the unresolved values and replace each with the result of
 * resolving parameters from valueMap; restoreFields puts the saved ones back. execute does a
 * single GET for a Line item, unless a stored row already holds the value, and a walk for other
 * types. One SNMPHandler is cached per DiscoveryItem in its parameterValues, and a failed GET can
 * mark the agent so later reads skip it.
 */
package com.rj.discovery;

import com.brirevex.BooleanParser;
import com.brirevex.IntegerParser;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.ResultSetParser;
import com.rj.common.snmp.SNMPHandler;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class SnmpDiscoveryItem extends DiscoveryFieldItem {
    // fields populated from xml
    public String ipAddress;
    public String community;
    public Integer snmpVersion;
    /**
     * The raw text of nSNMPVersion as loaded, kept beside the parsed number because it may hold a
     * parameter that only applySettings resolves; the other Text fields work the same way.
     */
    String snmpVersionText;
    public Integer timeoutMsec;
    String timeoutMsecText;
    public Integer retries;
    String retriesText;
    public Integer maxPduSize;
    String maxPduSizeText;
    public String oid;
    public String oidName;
    /**
     * Passed to the handler's get and walk.
     */
    public Boolean possibleHexData = false;
    String possibleHexDataText;
    /**
     * Chooses which column of the first GET row getValue returns.
     */
    public Boolean getKeyValue = false;
    String getKeyValueText;
    // end fields populated from xml

    SNMPHandler snmpHandler;

    public SnmpDiscoveryItem() {}

    public SnmpDiscoveryItem(DiscoveryItem a_discoveryItem) {
        super(a_discoveryItem);
    }

    public SnmpDiscoveryItem(Document a_xmlDocument, DiscoveryItem a_discoveryItem) {
        super(a_xmlDocument, a_discoveryItem);
    }
    /**
     * When a tag is absent the defaults are version 1, timeout 3000 ms, 3 retries, PDU size 64000
     * and both flags 0. Each number is parsed from its text, and the text is kept so a parameter
     * reference survives until applySettings.
     */
    @Override
    public void loadFromXml() {
        super.loadFromXml();
        ipAddress = xmlDocument.getValue("strIpAddr", null);;
        community = xmlDocument.getValue("strCommunity", null);;
        oid = xmlDocument.getValue("strOID", null);;
        oidName = xmlDocument.getValue("strOIDName", "");;
        snmpVersionText = xmlDocument.getValue("nSNMPVersion", "1");;
        snmpVersion = IntegerParser.parseIntOrNull(snmpVersionText);
        timeoutMsecText = xmlDocument.getValue("nTimeoutMsec", "3000");;
        timeoutMsec = IntegerParser.parseIntOrNull(timeoutMsecText);
        retriesText = xmlDocument.getValue("nRetries", "3");;
        retries = IntegerParser.parseIntOrNull(retriesText);
        maxPduSizeText = xmlDocument.getValue("nMaxPDUSize", "64000");;
        maxPduSize = IntegerParser.parseIntOrNull(maxPduSizeText);
        possibleHexDataText = xmlDocument.getValue("fIsPossibleHexData", "0");;
        possibleHexData = BooleanParser.parse(possibleHexDataText);
        getKeyValueText = xmlDocument.getValue("fGetKeyValue", "0");;
        getKeyValue = BooleanParser.parse(getKeyValueText);
    }
    /**
     * For each field, when a_fSaveValue is true, the unresolved value is stored in savedFields
     * under an upper-cased m_str key before being overwritten, so restoreFields can undo it.
     * Numbers and flags are resolved from their raw text, not from the parsed value, so a
     * parameter written in place of a number still works. The Text fields themselves stay
     * unresolved, so a later applySettings resolves them again.
     */
    @Override
    public void applySettings(Boolean a_fSaveValue, Logger a_logger, String a_sTempDir)
    {
        super.applySettings(a_fSaveValue, a_logger, a_sTempDir);
        if (a_fSaveValue)
            savedFields.put("m_strIpAddr".toUpperCase(), ipAddress);
        ipAddress = ParameterMaps.resolveParameter(valueMap, null, ipAddress , a_logger, a_sTempDir);
        if (a_fSaveValue)
            savedFields.put("m_strCommunity".toUpperCase(), community);
        community = ParameterMaps.resolveParameter(valueMap, null, community , a_logger, a_sTempDir);
        if (a_fSaveValue)
            savedFields.put("m_strOID".toUpperCase(), oid);
        oid = ParameterMaps.resolveParameter(valueMap, null, oid , a_logger, a_sTempDir);
        if (a_fSaveValue)
            savedFields.put("m_strOIDName".toUpperCase(), oidName);
        oidName = ParameterMaps.resolveParameter(valueMap, null, oidName , a_logger, a_sTempDir);
        if (a_fSaveValue)
            savedFields.put("m_strSNMPVersion".toUpperCase(), snmpVersionText);
        snmpVersion = IntegerParser.parseIntOrNull (ParameterMaps.resolveParameter(valueMap, null, snmpVersionText , a_logger, a_sTempDir));
        if (a_fSaveValue)
            savedFields.put("m_strTimeoutMsec".toUpperCase(), timeoutMsecText);
        timeoutMsec = IntegerParser.parseIntOrNull( ParameterMaps.resolveParameter(valueMap, null, timeoutMsecText , a_logger, a_sTempDir));
        if (a_fSaveValue)
            savedFields.put("m_strRetries".toUpperCase(), retriesText);
        retries = IntegerParser.parseIntOrNull (ParameterMaps.resolveParameter(valueMap, null, retriesText , a_logger, a_sTempDir));
        if (a_fSaveValue)
            savedFields.put("m_strMaxPDUSize".toUpperCase(), maxPduSizeText);
        maxPduSize = IntegerParser.parseIntOrNull (ParameterMaps.resolveParameter(valueMap, null, maxPduSizeText , a_logger, a_sTempDir));
        if (a_fSaveValue)
            savedFields.put("m_strPossibleHexData".toUpperCase(), possibleHexDataText);
        possibleHexData = BooleanParser.parse(ParameterMaps.resolveParameter(valueMap, null, possibleHexDataText , a_logger, a_sTempDir));
        if (a_fSaveValue)
            savedFields.put("m_strGetKeyValue".toUpperCase(), getKeyValueText);
        getKeyValue = BooleanParser.parse(ParameterMaps.resolveParameter(valueMap, null, getKeyValueText, a_logger, a_sTempDir ));
    }

    /**
     * Reverses applySettings: strings come back as saved, and numbers and flags are parsed again
     * from the saved raw text.
     */
    @Override
    public void restoreFields()
    {
        super.restoreFields();
        ipAddress = savedFields.get("m_strIpAddr".toUpperCase());
        community= savedFields.get("m_strCommunity".toUpperCase());
        oid= savedFields.get("m_strOID".toUpperCase());
        oidName= savedFields.get("m_strOIDName".toUpperCase());
        snmpVersion =  IntegerParser.parseIntOrNull(savedFields.get("m_strSNMPVersion".toUpperCase()));
        timeoutMsec=  IntegerParser.parseIntOrNull(savedFields.get("m_strTimeoutMsec".toUpperCase()));
        retries =  IntegerParser.parseIntOrNull(savedFields.get("m_strRetries".toUpperCase()));
        maxPduSize =  IntegerParser.parseIntOrNull(savedFields.get("m_strMaxPDUSize".toUpperCase()));
        possibleHexData =  BooleanParser.parse(savedFields.get("m_strPossibleHexData".toUpperCase()));
        getKeyValue= BooleanParser.parse(savedFields.get("m_strGetKeyValue".toUpperCase()));
    }

    /**
     * Does a GET of oid through the shared handler, unless this agent's key is already in the
     * owner's attributes. When no rows come back the result is null, and with skipProtocolIfFails
     * the key is added so later GETs and walks against the same agent are skipped.
     */
    public String getValue()
    {
    	String a_value = null;
        SNMPHandler l_snmpHandler = getSnmpHandler();
        // Joins protocol, host, port and community with colons, so host h, port 161 and community
        // c give SNMP:h:161:c. The key is null only when there is no handler, and then no lookup
        // is made.
        String l_failKey = l_snmpHandler == null ? null : "SNMP" + ":" + l_snmpHandler.host + ":" + l_snmpHandler.port + ":" + l_snmpHandler.community.toString();
        if (l_snmpHandler != null)
            if (!discoveryItem.owner.attributes.containsKey(l_failKey)) {
                // for snmp
	            ArrayList<ArrayList<String>> l_valuesTable = l_snmpHandler.getValues(this.oid, this.possibleHexData);
                if (l_valuesTable != null && l_valuesTable.size() > 0) {
                    // Only the first row is read: index 2 with getKeyValue, index 1 otherwise.
                    if (getKeyValue)
                        a_value = l_valuesTable.get(0).get(2);
                    else
                        a_value = l_valuesTable.get(0).get(1);
                }
                else
                    if (this.skipProtocolIfFails)
                        discoveryItem.owner.attributes.put(l_failKey, true);
            }
    	return a_value;
    }
    /**
     * Walks the subtree under oid with the same handler and failure key as getValue, but never
     * adds to the failure set. With no handler, or with the agent already marked failed, it
     * returns an empty list rather than null.
     */
    public ArrayList<ArrayList<String>> getTable()
    {
        ArrayList<ArrayList<String>> l_valuesTable = null;
        l_valuesTable = new ArrayList<ArrayList<String>>();
        SNMPHandler l_snmpHandler = getSnmpHandler();
        String l_failKey = l_snmpHandler == null ? null : "SNMP" + ":" + l_snmpHandler.host + ":" + l_snmpHandler.port + ":" + l_snmpHandler.community.toString();
        if (l_snmpHandler != null)
            if (!discoveryItem.owner.attributes.containsKey(l_failKey)) {
	            l_valuesTable = l_snmpHandler.walk(this.oid, this.possibleHexData);
            }
        return l_valuesTable;
    }

    /**
     * The type is compared without regard to case. A Line item first asks the inherited
     * getKeyValue() for a stored row and takes its first column. Only without such a row does it
     * GET and apply the value function. Every other type takes the walked table as resultRows.
     * processResultRows runs in both cases.
     */
    @Override
    public void execute() {
        if  (this.discoveryItem.type.compareToIgnoreCase("Line") == 0) {
            ResultSetParser l_oldValuesTable = getKeyValue();
            if (l_oldValuesTable != null && l_oldValuesTable.next() )
                    this.value = l_oldValuesTable.getString(1);
            else {
                this.value = getValue();
                this.applyValueFunction(valueMap);
            }
        }
        else
            this.resultRows = this.getTable();
    	this.processResultRows();
    }

    /**
     * Null strings become empty and null numbers take the loadFromXml defaults before writing, so
     * this call changes the fields in place. Strings are XML-escaped; raw texts are written as
     * they are.
     */
    @Override
    public String toXml() {
        if (ipAddress == null)
            ipAddress = "";
        if (community == null)
            community = "";
        if (oid == null)
            oid = "";
        if (oidName == null)
            oidName = "";

        if (snmpVersion == null)
            snmpVersion = 1;
        if (timeoutMsec == null)
            timeoutMsec = 3000;
        if (retries == null)
            retries = 3;
        if (maxPduSize == null)
            maxPduSize = 64000;

        String l_sXml = super.toXml();

        // The raw text of a number or flag is written when set, so a parameter in it is kept.
        l_sXml +=
            "\t\t<strIpAddr>" + StringUtils.escapeXml(ipAddress) + "</strIpAddr>\n" +
            "\t\t<strCommunity>" + StringUtils.escapeXml(community) + "</strCommunity>\n" +
            "\t\t<nSNMPVersion>" + (snmpVersionText != null ? snmpVersionText : snmpVersion.toString()) + "</nSNMPVersion>\n" +
            "\t\t<nTimeoutMsec>" + (timeoutMsecText != null ? timeoutMsecText : timeoutMsec.toString()) + "</nTimeoutMsec>\n" +
            "\t\t<nRetries>" + (retriesText != null ? retriesText : retries.toString()) + "</nRetries>\n" +
            "\t\t<nMaxPDUSize>" + (maxPduSizeText != null ? maxPduSizeText : maxPduSize.toString()) + "</nMaxPDUSize>\n" +
            "\t\t<strOID>" + StringUtils.escapeXml(oid) + "</strOID>\n" +
            "\t\t<strOIDName>" + StringUtils.escapeXml(oidName) + "</strOIDName>\n" +
            "\t\t<fIsPossibleHexData>" + (possibleHexDataText != null ? possibleHexDataText : BooleanParser.toFlag(possibleHexData))  + "</fIsPossibleHexData>\n" +
            "\t\t<fGetKeyValue>" + (getKeyValueText != null ? getKeyValueText : BooleanParser.toFlag(getKeyValue))  + "</fGetKeyValue>\n";
       return l_sXml;
    }

    /**
     * Same as the two-argument form with replace set to true.
     */
    @Override
    public void updateFromMap(HashMap<String,String> a_changes) {
        updateFromMap(a_changes , true);
    }

    /**
     * Keys are the upper-cased XML tag names. A number key that is present must hold an integer,
     * or Integer.parseInt throws NumberFormatException; an absent key leaves the number and its
     * text unchanged. A flag given as a number goes through fromInteger, and other text goes
     * through parse. An absent flag, or the text "null" in any case, sets false.
     */
    @Override
    public void updateFromMap(HashMap<String,String> a_changes, Boolean a_fReplace) {
        super.updateFromMap(a_changes, a_fReplace);
        // String fields are always overwritten; a key missing from the map sets them to null. A
        // number or flag also sets its text, which applySettings resolves.
        ipAddress = a_changes.get("strIpAddr".toUpperCase());
        community = a_changes.get("strCommunity".toUpperCase());
        if (a_changes.get("nSNMPVersion".toUpperCase()) != null) {
            snmpVersion = Integer.parseInt( a_changes.get("nSNMPVersion".toUpperCase()));
            snmpVersionText = a_changes.get("nSNMPVersion".toUpperCase());
        }
        if (a_changes.get("nTimeoutMsec".toUpperCase()) != null) {
            timeoutMsec = Integer.parseInt( a_changes.get("nTimeoutMsec".toUpperCase()));
            timeoutMsecText = a_changes.get("nTimeoutMsec".toUpperCase());
        }
        if (a_changes.get("nRetries".toUpperCase()) != null) {
            retries = Integer.parseInt( a_changes.get("nRetries".toUpperCase()));
            retriesText = a_changes.get("nRetries".toUpperCase());
        }
        if (a_changes.get("nMaxPDUSize".toUpperCase()) != null) {
            maxPduSize = Integer.parseInt( a_changes.get("nMaxPDUSize".toUpperCase()));
            maxPduSizeText = a_changes.get("nMaxPDUSize".toUpperCase());
        }
        oid = a_changes.get("strOID".toUpperCase());
        oidName = a_changes.get("strOIDName".toUpperCase());
        if (a_changes.get("fIsPossibleHexData".toUpperCase()) != null && a_changes.get("fIsPossibleHexData".toUpperCase()).compareToIgnoreCase("null") != 0)
            if (StringUtils.isNumeric(a_changes.get("fIsPossibleHexData".toUpperCase())))
                possibleHexData = BooleanParser.fromInteger(Integer.parseInt(a_changes.get("fIsPossibleHexData".toUpperCase())));
            else
                possibleHexData = BooleanParser.parse(a_changes.get("fIsPossibleHexData".toUpperCase() ));
        else
            possibleHexData = false;
        // The flag text is rebuilt from the parsed value, so any parameter it held is replaced by
        // the flag form of the result.
        possibleHexDataText = BooleanParser.toFlag(possibleHexData);

        if (a_changes.get("fGetKeyValue".toUpperCase()) != null && a_changes.get("fGetKeyValue".toUpperCase()).compareToIgnoreCase("null") != 0)
            if (StringUtils.isNumeric(a_changes.get("fGetKeyValue".toUpperCase())))
                getKeyValue = BooleanParser.fromInteger(Integer.parseInt(a_changes.get("fGetKeyValue".toUpperCase())));
            else
                getKeyValue = BooleanParser.parse(a_changes.get("fGetKeyValue".toUpperCase()));
        else
            getKeyValue = false;
        getKeyValueText = BooleanParser.toFlag(getKeyValue);
    }

    /**
     * Fills null numbers with the defaults in place, then adds this class's settings to the
     * superclass map under the same upper-cased tag keys updateFromMap reads. Numbers are written
     * from the parsed values rather than the raw texts. Flags are written as "true" or "false",
     * which updateFromMap sends to BooleanParser.parse because they are not numeric.
     */
    @Override
    public HashMap<String,String> toMap()
    {
        if (snmpVersion == null)
            snmpVersion = 1;
        if (timeoutMsec == null)
            timeoutMsec = 3000;
        if (retries == null)
            retries = 3;
        if (maxPduSize == null)
            maxPduSize = 64000;

        HashMap<String,String> l_attributes= null;
        l_attributes = super.toMap();

        l_attributes.put("strIpAddr".toUpperCase(), ipAddress);
        l_attributes.put("strCommunity".toUpperCase(), community);
        l_attributes.put("nSNMPVersion".toUpperCase(), snmpVersion.toString());
        l_attributes.put("nTimeoutMsec".toUpperCase(), timeoutMsec.toString());
        l_attributes.put("nRetries".toUpperCase(), retries.toString() );
        l_attributes.put("nMaxPDUSize".toUpperCase(), maxPduSize.toString());
        l_attributes.put("strOID".toUpperCase(), oid);
        l_attributes.put("strOIDName".toUpperCase(), oidName);
        l_attributes.put("fIsPossibleHexData".toUpperCase(), possibleHexData.toString());
        l_attributes.put("fGetKeyValue".toUpperCase(), getKeyValue.toString());
        return l_attributes;
    }
    /**
     * The port is 161 unless valueMap holds NSNMPGETPORT with a value other than null or the text
     * "null"; that value must then be an integer. A handler already cached under SNMPHANDLER in
     * the DiscoveryItem's parameterValues is reused whatever this item's own address is. Otherwise
     * one is created, opened and cached when ipAddress is non-empty. With neither a cached handler
     * nor an address it returns null.
     */
    public SNMPHandler getSnmpHandler() {
        SNMPHandler l_snmpHandler = null;
        Integer l_SnmpGetPort =161;
        if (this.valueMap.containsKey("nSnmpGetPort".toUpperCase()) && this.valueMap.get("nSnmpGetPort".toUpperCase()) != null && this.valueMap.get("nSnmpGetPort".toUpperCase()).compareToIgnoreCase("null") != 0)
            l_SnmpGetPort = Integer.parseInt(this.valueMap.get("nSnmpGetPort".toUpperCase()));
        // Creates the map when it is missing so the new handler can be cached on the
        // DiscoveryItem.
        if (this.discoveryItem.parameterValues != null)
            l_snmpHandler = (SNMPHandler) this.discoveryItem.parameterValues.get("SNMPHandler".toUpperCase());
        else
            this.discoveryItem.parameterValues = new HashMap<String,Object>();
        if (l_snmpHandler == null && this.ipAddress != null && this.ipAddress.length() > 0) {
            this.discoveryItem.owner.logger.info("Creating SNMP handler for IP:" + this.ipAddress + " Port:" + l_SnmpGetPort);
            l_snmpHandler = new com.rj.common.snmp.SNMPHandler(this.ipAddress, l_SnmpGetPort, this.community, this.snmpVersion, this.timeoutMsec, this.retries, this.maxPduSize, this.discoveryItem.owner.logger);
            l_snmpHandler.open();
            this.discoveryItem.parameterValues.put("SNMPHandler".toUpperCase(), l_snmpHandler);
        }
        return l_snmpHandler;
    }
    /**
     * Static form for callers holding only a DiscoveryItem. It builds the handler from the item's
     * upper-cased parameters rather than resolved fields, passes null as the port, and caches it
     * the same way. The four numeric parameters must be present as integers or parseInt throws. It
     * reads parameterValues without first creating it.
     */
    public static SNMPHandler getSnmpHandlerFor(DiscoveryItem a_discoveryItem) {
        SNMPHandler l_snmpHandler = null;
        l_snmpHandler = (SNMPHandler) a_discoveryItem.parameterValues.get("SNMPHandler".toUpperCase());
        if (l_snmpHandler == null) {
            l_snmpHandler =
                    new com.rj.common.snmp.SNMPHandler(
                       a_discoveryItem.parameters.get("strIpAddr".toUpperCase()),
                       null,
                       a_discoveryItem.parameters.get("strCommunity".toUpperCase()),
                       Integer.parseInt(a_discoveryItem.parameters.get("nSNMPVersion".toUpperCase())),
                       Integer.parseInt(a_discoveryItem.parameters.get("nTimeoutMsec".toUpperCase())),
                       Integer.parseInt(a_discoveryItem.parameters.get("nRetries".toUpperCase())),
                       Integer.parseInt(a_discoveryItem.parameters.get("nMaxPDUSize".toUpperCase())),
                       a_discoveryItem.owner.logger);
            l_snmpHandler.open();
            a_discoveryItem.parameterValues.put("SNMPHandler".toUpperCase(), l_snmpHandler);
        }
        return l_snmpHandler;
    }

    /**
     * Builds a sibling on the same DiscoveryItem by round-tripping through toMap and a
     * non-replacing updateFromMap. That path fills defaults into this instance, writes parsed
     * numbers and rebuilds the flag texts, so the raw texts are copied after it.
     */
    @Override
    public DiscoveryFieldItem copy()
    {
        SnmpDiscoveryItem l_newItem = new SnmpDiscoveryItem(this.discoveryItem);
        l_newItem.updateFromMap(this.toMap(), false);
        // the raw texts too, so a parameter in them is kept
        l_newItem.snmpVersionText = snmpVersionText;
        l_newItem.timeoutMsecText = timeoutMsecText;
        l_newItem.retriesText = retriesText;
        l_newItem.maxPduSizeText = maxPduSizeText;
        l_newItem.possibleHexDataText = possibleHexDataText;
        l_newItem.getKeyValueText = getKeyValueText;
        return l_newItem;
    }

}
