package com.rj.discovery;

import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.snmp.SNMPHandler;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Field "AsyncDiscoverSNMPCommunity": the community search of DiscoverSNMPCommunity run at once on
 * every host found in the column strIpListField of the rows collected so far (filtered by the
 * item's Async_Fields_Compare conditions on this field). Each host gives a row
 * [field, community answered or null, host]; a Line item takes the community of its host.
 */
public class AsyncDiscoverSnmpCommunityFieldItem extends SnmpDiscovery {
	public String ipListField;

	public AsyncDiscoverSnmpCommunityFieldItem(){
		super();
	}

	public AsyncDiscoverSnmpCommunityFieldItem(DiscoveryItem discoveryItem){
		super(discoveryItem);
		method="AsyncDiscoverSNMPCommunity";
	}

	public AsyncDiscoverSnmpCommunityFieldItem(Document document,DiscoveryItem discoveryItem){
		super(document,discoveryItem);
		method="AsyncDiscoverSNMPCommunity";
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

	/** The first community of communityList that the host answers, null when none. */
	public String findCommunityOf(String host){
		SNMPHandler handler=new SNMPHandler(host,null,"public",snmpVersion,timeoutMsec,retries,maxPduSize,discoveryItem.owner.logger);
		handler.open();
		try{
			if(communityList!=null && handler.tryCommunities(new ArrayList<String>(Arrays.asList(communityList.split(",")))))
				return handler.community;
			return null;
		}finally{
			handler.close();
		}
	}

	@Override
	public void execute(){
		probeHosts(ipListField,this::findCommunityOf);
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
		AsyncDiscoverSnmpCommunityFieldItem item=new AsyncDiscoverSnmpCommunityFieldItem(discoveryItem);
		item.updateFromMap(toMap(),false);
		return item;
	}
}
