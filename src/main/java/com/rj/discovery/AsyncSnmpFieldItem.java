package com.rj.discovery;

import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.snmp.SNMPHandler;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Field "AsyncSNMP": the SNMP GET of strOID run at once on every host found in the column
 * strIpListField of the rows collected so far (filtered by the item's Async_Fields_Compare
 * conditions on this field), with the item's community and settings. Each host gives a row
 * [field, value, host]; a Line item takes the value of its host.
 */
public class AsyncSnmpFieldItem extends SnmpDiscoveryItem {
	public String ipListField;

	public AsyncSnmpFieldItem(){
		super();
	}

	public AsyncSnmpFieldItem(DiscoveryItem discoveryItem){
		super(discoveryItem);
		method="AsyncSNMP";
	}

	public AsyncSnmpFieldItem(Document document,DiscoveryItem discoveryItem){
		super(document,discoveryItem);
		method="AsyncSNMP";
	}

	@Override
	public void loadFromXml(){
		super.loadFromXml();
		ipListField=xmlDocument.getValue("strIpListField","");
	}

	@Override
	public void applySettings(Boolean backup,Logger logger,String tempDir){
		super.applySettings(backup,logger,tempDir);
		if(backup)
			savedFields.put("m_strIpListField".toUpperCase(),ipListField);
		ipListField=ParameterMaps.resolveParameter(valueMap,null,ipListField,logger,tempDir);
	}

	@Override
	public void restoreFields(){
		super.restoreFields();
		ipListField=savedFields.get("m_strIpListField".toUpperCase());
	}

	/** The GET of oid on one host, null when the host gives no value. */
	public String getValue(String host){
		SNMPHandler handler=new SNMPHandler(host,null,community,snmpVersion,timeoutMsec,retries,maxPduSize,discoveryItem.owner.logger);
		handler.open();
		try{
			ArrayList<ArrayList<String>> rows=handler.getValues(oid,possibleHexData);
			if(rows.size()==0)
				return null;
			return getKeyValue?rows.get(0).get(2):rows.get(0).get(1);
		}finally{
			handler.close();
		}
	}

	@Override
	public void execute(){
		probeHosts(ipListField,this::getValue);
	}

	@Override
	public String toXml(){
		if(ipListField==null)ipListField="";
		return super.toXml()+"\t\t<strIpListField>"+StringUtils.escapeXml(ipListField)+"</strIpListField>\n";
	}

	@Override
	public void updateFromMap(HashMap<String,String> map,Boolean replace){
		super.updateFromMap(map,replace);
		ipListField=map.get("strIpListField".toUpperCase());
	}

	@Override
	public HashMap<String,String> toMap(){
		HashMap<String,String> map=super.toMap();
		map.put("strIpListField".toUpperCase(),ipListField);
		return map;
	}

	@Override
	public DiscoveryFieldItem copy(){
		AsyncSnmpFieldItem item=new AsyncSnmpFieldItem(discoveryItem);
		item.updateFromMap(toMap(),false);
		return item;
	}
}
