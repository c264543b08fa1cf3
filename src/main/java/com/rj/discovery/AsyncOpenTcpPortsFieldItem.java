package com.rj.discovery;

import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.xmlparser.Document;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Field "AsyncOpenTcpPorts": the OpenTcpPorts probe run at once on every host found in the column
 * strIpListField of the rows collected so far (filtered by the item's Async_Fields_Compare
 * conditions on this field). Each host gives a row [field, open ports as a comma list, host]; a Line
 * item takes the open ports of its host.
 */
public class AsyncOpenTcpPortsFieldItem extends OpenTcpPortsItem {
	public String ipListField;

	public AsyncOpenTcpPortsFieldItem(){
		super();
	}

	public AsyncOpenTcpPortsFieldItem(DiscoveryItem discoveryItem){
		super(discoveryItem);
		method="AsyncOpenTcpPorts";
	}

	public AsyncOpenTcpPortsFieldItem(Document document,DiscoveryItem discoveryItem){
		super(document,discoveryItem);
		method="AsyncOpenTcpPorts";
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

	@Override
	public void execute(){
		probeHosts(ipListField,host->String.join(",",findOpenPorts(host)));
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
		AsyncOpenTcpPortsFieldItem item=new AsyncOpenTcpPortsFieldItem(discoveryItem);
		item.updateFromMap(toMap(),false);
		return item;
	}
}
