/*
 * Symbol generator that walks an SNMP OID tree on one device, imports the walked entries as a CSV
 * table through DatabaseUtil.importCsv, and creates or updates one diagram symbol for each
 * resulting row. Its settings are read from XML in load and from a string map in loadFromMap, and
 * are written back by toXml and toMap. For each row, processValues copies the columns into values,
 * then calls restoreFields and applyFields so that every setting is resolved again against that
 * row before the symbol is built and its children are generated. savedValues holds the unresolved
 * settings between rows, so restoreFields depends on an earlier applyFields call with
 * storeValueMaps set to true; without it every field becomes null.
 */
package com.rj.common.mapping.generator;

import com.brirevex.BooleanParser;
import com.brirevex.DiagramObject;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.snmp.SNMPHandler;
import com.rj.common.xmlparser.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Logger;

public class SnmpViewGenerator extends BaseSymbolGenerator {
  public String ipAddress;
  public String community;
  public Integer sampleCount;
  /**
   * The version, timeout, retries and PDU size are kept as text so they can be resolved like the
   * other settings; querySnmp parses them to integers.
   */
  String snmpVersion;
  public Integer retryDelay;
  String timeoutMsec;
  public Integer pollCount;
  String retries;
  public Integer batchSize;
  String maxPduSize;
  public String oid;
  public String oidName;
  /**
   * Each flag is paired with its text form; the text is what gets resolved and saved, and the
   * Boolean is parsed again from it.
   */
  public Boolean possibleHexData = false;
  String possibleHexDataText;
  Boolean getKeyValue = false;
  String getKeyValueText;
  public String command;
  public String sqlQueryFieldName;

  //SNMP client
  SNMPHandler snmpHandler;

  public SnmpViewGenerator(ViewMapper context) {
    super(context);
  }


  @Override
  public void load(XmlElement el) {
    super.load(el);
    // Tags that are absent take the given defaults: community and OID default to null, and the
    // others default to text values such as "1" for the version and "3000" for the timeout.
    ipAddress = el.toDocument(context.document).getValue("strIpAddr", "");
    community = el.toDocument(context.document).getValue("strCommunity", (String) null);
    oid = el.toDocument(context.document).getValue("strOID", (String) null);
    oidName = el.toDocument(context.document).getValue("strOIDName", "");
    snmpVersion = el.toDocument(context.document).getValue("strSNMPVersion", "1");
    timeoutMsec = el.toDocument(context.document).getValue("strTimeoutMsec", "3000");
    retries = el.toDocument(context.document).getValue("strRetries", "3");
    maxPduSize = el.toDocument(context.document).getValue("strMaxPDUSize", "64000");
    possibleHexDataText = el.toDocument(context.document).getValue("fIsPossibleHexData", "0");
    // The flag text is kept so that applyFields can resolve it again later; the Boolean is derived
    // from it here.
    possibleHexData = BooleanParser.parse(possibleHexDataText);
    getKeyValueText = el.toDocument(context.document).getValue("fGetKeyValue", "0");
    getKeyValue = BooleanParser.parse(getKeyValueText);
    command = el.toDocument(context.document).getValue("strCommand", "");
    sqlQueryFieldName = el.toDocument(context.document).getValue("strSQLQueryFieldName", "");
  }


  @Override
  public void applyFields(Boolean storeValueMaps, Logger logger, String tempDir) {
    super.applyFields(storeValueMaps, logger, tempDir);
    // With storeValueMaps set, each field's value before resolution is saved under an upper-cased
    // key, and the save must come before the resolve in each pair. These keys only need to match
    // the ones restoreFields reads, and they differ from the XML tag names.
    if (storeValueMaps) {
      savedValues.put("m_strIpAddr".toUpperCase(), ipAddress);
    }
    // Each field is replaced by the result of ParameterMaps.resolveParameter given the current
    // values map, which processValues fills with the columns of the current row.
    ipAddress = ParameterMaps.resolveParameter(values, null, ipAddress, logger, tempDir);
    if (storeValueMaps) {
      savedValues.put("m_strCommunity".toUpperCase(), community);
    }
    community = ParameterMaps.resolveParameter(values, null, community, logger, tempDir);
    if (storeValueMaps) {
      savedValues.put("m_strOID".toUpperCase(), oid);
    }
    oid = ParameterMaps.resolveParameter(values, null, oid, logger, tempDir);
    if (storeValueMaps) {
      savedValues.put("m_strOIDName".toUpperCase(), oidName);
    }
    oidName = ParameterMaps.resolveParameter(values, null, oidName, logger, tempDir);
    if (storeValueMaps) {
      savedValues.put("strSNMPVersion".toUpperCase(), snmpVersion);
    }
    snmpVersion = ParameterMaps.resolveParameter(values, null, snmpVersion, logger, tempDir);

    if (storeValueMaps) {
      savedValues.put("strTimeoutMsec".toUpperCase(), timeoutMsec);
    }
    timeoutMsec = ParameterMaps.resolveParameter(values, null, timeoutMsec, logger, tempDir);

    if (storeValueMaps) {
      savedValues.put("strRetries".toUpperCase(), retries);
    }
    retries = ParameterMaps.resolveParameter(values, null, retries, logger, tempDir);
    if (storeValueMaps) {
      savedValues.put("strMaxPDUSize".toUpperCase(), maxPduSize);
    }
    maxPduSize = ParameterMaps.resolveParameter(values, null, maxPduSize, logger, tempDir);
    if (storeValueMaps) {
      savedValues.put("strPossibleHexData".toUpperCase(), possibleHexDataText);
    }
    possibleHexDataText = ParameterMaps.resolveParameter(values, null, possibleHexDataText, logger, tempDir);
    // The Boolean is parsed again from the resolved text so that it follows any substitution;
    // restoreFields restores only the text.
    possibleHexData = BooleanParser.parse(possibleHexDataText);
    if (storeValueMaps) {
      savedValues.put("strGetKeyValue".toUpperCase(), getKeyValueText);
    }
    getKeyValueText = ParameterMaps.resolveParameter(values, null, getKeyValueText, logger, tempDir);
    getKeyValue = BooleanParser.parse(getKeyValueText);
    if (storeValueMaps) {
      savedValues.put("m_strCommand".toUpperCase(), command);
    }
    command = ParameterMaps.resolveParameter(values, null, command, logger, tempDir);
    if (storeValueMaps) {
      savedValues.put("m_strSQLQueryFieldName".toUpperCase(), sqlQueryFieldName);
    }
    sqlQueryFieldName = ParameterMaps.resolveParameter(values, null, sqlQueryFieldName, logger, tempDir);
  }

  @Override
  public void restoreFields() {
    // This puts back the values saved by applyFields(true, ...). The Boolean flags are not
    // restored here; they are refreshed when applyFields runs next.
    super.restoreFields();
    ipAddress = savedValues.get("m_strIpAddr".toUpperCase());
    community = savedValues.get("m_strCommunity".toUpperCase());
    oid = savedValues.get("m_strOID".toUpperCase());
    oidName = savedValues.get("m_strOIDName".toUpperCase());
    snmpVersion = savedValues.get("strSNMPVersion".toUpperCase());
    timeoutMsec = savedValues.get("strTimeoutMsec".toUpperCase());
    retries = savedValues.get("strRetries".toUpperCase());
    maxPduSize = savedValues.get("strMaxPDUSize".toUpperCase());
    possibleHexDataText = savedValues.get("strPossibleHexData".toUpperCase());
    getKeyValueText = savedValues.get("strGetKeyValue".toUpperCase());
    command = savedValues.get("m_strCommand".toUpperCase());
    sqlQueryFieldName = savedValues.get("m_strSQLQueryFieldName".toUpperCase());

  }

  public ResultSetParser querySnmp() {
    // All numeric settings are parsed before the handler is built, so a non-numeric version,
    // timeout, retry count or PDU size throws NumberFormatException before any connection is
    // opened.
    SNMPHandler handler = new SNMPHandler(ipAddress, null, community, Integer.parseInt(snmpVersion), Integer.parseInt(timeoutMsec), Integer.parseInt(retries), Integer.parseInt(maxPduSize), context.generators.logger);
    handler.open();
    context.generators.logger.info("SNMP:Execute command:" + command);
    ArrayList snmpValues;
    // The handler is closed in finally, so it is released even if the walk throws.
    try {
      snmpValues = handler.walk(oid, possibleHexData);
    } finally {
      handler.close();
    }
    StringBuilder sb = new StringBuilder();
    sb.append("strOID,strValue,strKey\n");

    // Each walk entry is a list of up to three strings: OID, value and key, with missing positions
    // left empty. Commas in a value become semicolons so each CSV line keeps three columns; for
    // example, value "a,b" is written as "a;b".
    for (Object resultObject : snmpValues) {
      ArrayList resultSnmp = (ArrayList) resultObject;
      String entryOid = "";
      String entryValue = "";
      String entryKey = "";
      if (resultSnmp.size() > 0) {
        entryOid = (String) resultSnmp.get(0);
      }
      if (resultSnmp.size() > 1) {
        entryValue = (String) resultSnmp.get(1);
        entryValue = StringUtils.replace(entryValue, ",", ";");

      }
      if (resultSnmp.size() > 2) {
        entryKey = (String) resultSnmp.get(2);
      }
      sb.append(entryOid + "," + entryValue + "," + entryKey + "\n");
    }
    // The CSV, with its header row, is imported using command and a comma delimiter, and the
    // returned parser supplies the rows that processValues iterates.
    ResultSetParser rsp = DatabaseUtil.importCsv(context.generators.connection, sb.toString(), command, ",", true, context.generators.logger);
    rsp.setLogger(context.generators.logger);
    return rsp;
  }


  @Override
  public void processValues(HashMap<String, String> symbols, Logger logger, String tempDir) {
    ResultSetParser rs = querySnmp();
    //Get Parent UUID
    String parentSymbolUuid = null;
    // The parent is looked up by its upper-cased uuid. If there is no parent, or it has no symbol
    // yet, parentSymbolUuid stays null.
    BaseSymbolGenerator parentGenerator = context.generatorsByUuid.get(this.parentUuid.toUpperCase());
    if (parentGenerator != null) {
      if (parentGenerator.symbol != null) {
        parentSymbolUuid = parentGenerator.symbol.uuid;
      }
    }

    //Loop through the rows and create Symbols
    while (rs.next()) {
      //Build Symbol Name value
      String strName = rs.getString(sqlQueryFieldName);

      //Add returned fields to values hash-map
      HashMap<String, String> m = rs.getRow();
      // Every column of the row is stored in values under an upper-cased key, and the column named
      // by sqlQueryFieldName is also stored as STRNAME, so the resolution that follows sees this
      // row.
      Iterator it = m.keySet().iterator();
      while (it.hasNext()) {
        String key = (String) it.next();
        values.put(key.toUpperCase(), rs.getString(key));
      }
      values.put("strName".toUpperCase(), strName);
      // Restoring first makes each row resolve from the saved originals and not from the previous
      // row's already resolved values.
      restoreFields();
      applyFields(false, logger, tempDir);

      //Find the existing Symbol or create a new one
      DiagramObject mapSymbol = null;
      // A symbol that matches the parent, this generator's uuid and the name is reused together
      // with its uuid; otherwise a new one is created with a random UUID.
      mapSymbol = context.mapJob.findSymbol(parentSymbolUuid, uuid, strName);
      String uuidMapSymbol;
      if (mapSymbol == null) {
        mapSymbol = new DiagramObject(context.mapJob);
        uuidMapSymbol = UUID.randomUUID().toString();
      } else {
        uuidMapSymbol = mapSymbol.uuid;
      }

      Integer iweight = null;
      // A weight or position that is not numeric is passed on as null.
      if (StringUtils.isNumeric(weight)) {
        iweight = Integer.parseInt(weight);
      }
      Integer ixPos = null;
      if (StringUtils.isNumeric(xPos)) {
        ixPos = Integer.parseInt(xPos);
      }
      Integer iyPos = null;
      if (StringUtils.isNumeric(yPos)) {
        iyPos = Integer.parseInt(yPos);
      }
      mapSymbol.update(uuidMapSymbol, parentSymbolUuid, context.rootGenerator.uuid, uuid, strName, symbolType, symbolSubType, description, label, state, iconName, backgroundImage, layout, userData, colorSource, iweight, ixPos, iyPos);
      // Setting symbol before generateChildren lets the child generators read it as their parent
      // symbol, the same way this method reads its own parent's symbol.
      symbol = mapSymbol;

      addSymbolToMap(symbols, mapSymbol);
      generateChildren(logger, tempDir);
    }
  }

  @Override
  public String toXml() {
    StringBuilder sb = new StringBuilder();
    sb.append("\t<SymbolGenerator>\n");
    sb.append(super.toXml());
    sb.append("\t\t<strIpAddr>" + StringUtils.escapeXml(ipAddress) + "</strIpAddr>\n");
    sb.append("\t\t<strCommunity>" + StringUtils.escapeXml(community) + "</strCommunity>\n");
    sb.append("\t\t<strOID>" + StringUtils.escapeXml(oid) + "</strOID>\n");
    sb.append("\t\t<strOIDName>" + StringUtils.escapeXml(oidName) + "</strOIDName>\n");
    sb.append("\t\t<strSNMPVersion>" + StringUtils.escapeXml(snmpVersion) + "</strSNMPVersion>\n");
    sb.append("\t\t<strTimeoutMsec>" + StringUtils.escapeXml(timeoutMsec) + "</strTimeoutMsec>\n");
    sb.append("\t\t<strRetries>" + StringUtils.escapeXml(retries) + "</strRetries>\n");
    sb.append("\t\t<strMaxPDUSize>" + StringUtils.escapeXml(maxPduSize) + "</strMaxPDUSize>\n");
    // Flags are written through BooleanParser.toFlag, while every text setting is XML-escaped.
    sb.append("\t\t<fIsPossibleHexData>" + BooleanParser.toFlag(possibleHexData) + "</fIsPossibleHexData>\n");
    sb.append("\t\t<fGetKeyValue>" + BooleanParser.toFlag(getKeyValue) + "</fGetKeyValue>\n");
    sb.append("\t\t<strCommand>" + StringUtils.escapeXml(command) + "</strCommand>\n");
    sb.append("\t\t<strSQLQueryFieldName>" + StringUtils.escapeXml(sqlQueryFieldName) + "</strSQLQueryFieldName>\n");
    sb.append("\t</SymbolGenerator>\n");
    return (sb.toString());
  }

  @Override
  public void loadFromMap(HashMap<String, String> values) {
    super.loadFromMap(values);
    ipAddress = values.get("strIpAddr".toUpperCase());
    community = values.get("strCommunity".toUpperCase());
    oid = values.get("strOID".toUpperCase());
    oidName = values.get("strOIDName".toUpperCase());
    snmpVersion = values.get("strSNMPVersion".toUpperCase());
    timeoutMsec = values.get("strTimeoutMsec".toUpperCase());
    retries = values.get("strRetries".toUpperCase());
    maxPduSize = values.get("strMaxPDUSize".toUpperCase());
    // A flag that is absent or the literal text "null" means false; numeric text goes through
    // fromInteger and anything else through parse. The raw text is then stored unchanged in the
    // text field.
    if (values.get("fIsPossibleHexData".toUpperCase()) != null && values.get("fIsPossibleHexData".toUpperCase()).compareToIgnoreCase("null") != 0) {
      if (StringUtils.isNumeric(values.get("fIsPossibleHexData".toUpperCase()))) {
        possibleHexData = BooleanParser.fromInteger(Integer.parseInt(values.get("fIsPossibleHexData".toUpperCase())));
      } else {
        possibleHexData = BooleanParser.parse(values.get("fIsPossibleHexData".toUpperCase()));
      }
    } else {
      possibleHexData = false;
    }
    possibleHexDataText = values.get("fIsPossibleHexData".toUpperCase());
    if (values.get("fGetKeyValue".toUpperCase()) != null && values.get("fGetKeyValue".toUpperCase()).compareToIgnoreCase("null") != 0) {
      if (StringUtils.isNumeric(values.get("fGetKeyValue".toUpperCase()))) {
        getKeyValue = BooleanParser.fromInteger(Integer.parseInt(values.get("fGetKeyValue".toUpperCase())));
      } else {
        getKeyValue = BooleanParser.parse(values.get("fGetKeyValue".toUpperCase()));
      }
    } else {
      getKeyValue = false;
    }
    getKeyValueText = values.get("fGetKeyValue".toUpperCase());
    command = values.get("strCommand".toUpperCase());
    sqlQueryFieldName = values.get("strSQLQueryFieldName".toUpperCase());
  }

  @Override
  public HashMap<String, String> toMap() {
    HashMap<String, String> values = null;
    values = super.toMap();
    values.put("strIpAddr".toUpperCase(), ipAddress);
    values.put("strCommunity".toUpperCase(), community);
    values.put("strOID".toUpperCase(), oid);
    values.put("strOIDName".toUpperCase(), oidName);
    values.put("strSNMPVersion".toUpperCase(), snmpVersion);
    values.put("strTimeoutMsec".toUpperCase(), timeoutMsec);
    values.put("strRetries".toUpperCase(), retries);
    values.put("strMaxPDUSize".toUpperCase(), maxPduSize);
    // Flags are stored as "true" or "false", which loadFromMap sends through parse because they
    // are not numeric.
    values.put("fIsPossibleHexData".toUpperCase(), possibleHexData.toString());
    values.put("fGetKeyValue".toUpperCase(), getKeyValue.toString());
    values.put("strCommand".toUpperCase(), command);
    values.put("strSQLQueryFieldName".toUpperCase(), sqlQueryFieldName);
    return (values);

  }

  @Override
  public BaseSymbolGenerator duplicate() {
    // The copy carries only what toMap writes, so state such as savedValues, symbol and the
    // resolved row values starts fresh.
    SnmpViewGenerator symbolGenerator = new SnmpViewGenerator(context);
    symbolGenerator.loadFromMap(this.toMap());
    return (symbolGenerator);
  }

}
