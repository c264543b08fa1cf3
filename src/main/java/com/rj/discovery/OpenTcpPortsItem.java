/*
 * Probes TCP ports on one address by trying a connection to each. loadFromXml reads the address,
 * the port list and the timeout text, and parses that text into timeoutMs. applySettings saves the
 * raw texts (when backup is set), resolves their placeholders, and parses timeoutMs from a
 * resolved copy, leaving timeoutText unresolved. restoreFields parses timeoutMs again from the
 * saved text. execute shapes the ports found by findOpenPorts into a value or rows and ends in
 * processResultRows; timeoutText, not timeoutMs, is what toXml, toMap and savedFields carry.
 */
package com.rj.discovery;

import com.brirevex.IntegerParser;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.Document;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Field "OpenTcpPorts": tries a TCP connection to each port of strPortList (a comma list) on
 * strIpAddr, waiting at most nTimeoutMs for each. A Line item gets the open ports as a comma list;
 * a Table item one row per open port, keyed by the port.
 */
public class OpenTcpPortsItem extends DiscoveryFieldItem {
	public String ipAddr;
	public String portList;
	/**
	 * The timeout as configured, possibly with placeholders; timeoutMs holds its parsed form.
	 */
	String timeoutText;
	public Integer timeoutMs;

	public OpenTcpPortsItem(){
		super();
	}

	public OpenTcpPortsItem(DiscoveryItem discoveryItem){
		super(discoveryItem);
		method="OpenTcpPorts";
	}

	public OpenTcpPortsItem(Document document,DiscoveryItem discoveryItem){
		super(document,discoveryItem);
		method="OpenTcpPorts";
	}

	@Override
	public void loadFromXml(){
		super.loadFromXml();
		ipAddr=xmlDocument.getValue("strIpAddr","");
		portList=xmlDocument.getValue("strPortList","");
		timeoutText=xmlDocument.getValue("nTimeoutMs","1000");
		// A missing element gives "1000". If timeoutMs ends up null, findOpenPorts falls back to
		// 1000 ms.
		timeoutMs=IntegerParser.parseIntOrNull(timeoutText);
	}

	@Override
	public void applySettings(Boolean backup,Logger logger,String tempDir){
		super.applySettings(backup,logger,tempDir);
		if(backup){
			savedFields.put("m_strIpAddr".toUpperCase(),ipAddr);
			savedFields.put("m_strPortList".toUpperCase(),portList);
			savedFields.put("m_strTimeoutMs".toUpperCase(),timeoutText);
		}
		ipAddr=ParameterMaps.resolveParameter(valueMap,null,ipAddr,logger,tempDir);
		portList=ParameterMaps.resolveParameter(valueMap,null,portList,logger,tempDir);
		// The resolved timeout text is only parsed, never stored, so timeoutText keeps the
		// configured form for toXml and toMap.
		timeoutMs=IntegerParser.parseIntOrNull(ParameterMaps.resolveParameter(valueMap,null,timeoutText,logger,tempDir));
	}

	@Override
	public void restoreFields(){
		super.restoreFields();
		ipAddr=savedFields.get("m_strIpAddr".toUpperCase());
		portList=savedFields.get("m_strPortList".toUpperCase());
		timeoutText=savedFields.get("m_strTimeoutMs".toUpperCase());
		timeoutMs=IntegerParser.parseIntOrNull(timeoutText);
	}

	/** The ports of the list that accept a connection on host, in list order. */
	public ArrayList<String> findOpenPorts(String host){
		ArrayList<String> open=new ArrayList<String>();
		// A part that is not a number, or a port out of range, throws a RuntimeException. It is
		// caught below and logged like a closed port, so one bad entry does not stop the others.
		for(String port:StringUtils.split(portList,", ")){
			// Ports are probed one after another, and each socket is closed as soon as it
			// connects. The worst-case wait is the number of ports times the timeout, for example
			// 5 unanswered ports at 1000 ms is about 5 s.
			try(Socket socket=new Socket()){
				// Socket.connect treats a timeout of 0 as no limit, so nTimeoutMs 0 can wait
				// indefinitely on a silent port.
				socket.connect(new InetSocketAddress(host,Integer.parseInt(port)),timeoutMs==null?1000:timeoutMs);
				open.add(port);
			}catch(IOException|RuntimeException e){
				discoveryItem.owner.logger.finer("OpenTcpPorts::"+host+":"+port+" is not open:"+e.getMessage());
			}
		}
		return open;
	}

	@Override
	public void execute(){
		if(discoveryItem.type.compareToIgnoreCase("Line")==0){
			ResultSetParser rs=getKeyValue();
			if(rs!=null && rs.next())
				value=rs.getString(1);
			else{
				// For example, with the list "22,80,443" and only 22 and 443 answering, the value
				// is "22,443". With nothing open it is the empty string.
				value=String.join(",",findOpenPorts(ipAddr));
				applyValueFunction(valueMap);
			}
		}else{
			// Each open port gives a row of [tableField, port, port], the port being both value
			// and key. resultMap is not filled here.
			resultRows=new ArrayList<ArrayList<String>>();
			for(String port:findOpenPorts(ipAddr)){
				ArrayList<String> row=new ArrayList<String>();
				row.add(tableField);
				row.add(port);
				row.add(port);
				resultRows.add(row);
			}
		}
		processResultRows();
	}

	@Override
	public String toXml(){
		if(ipAddr==null)ipAddr="";
		if(portList==null)portList="";
		String xml=super.toXml();
		xml+="\t\t<strIpAddr>"+StringUtils.escapeXml(ipAddr)+"</strIpAddr>\n";
		xml+="\t\t<strPortList>"+StringUtils.escapeXml(portList)+"</strPortList>\n";
		// The timeout text is written as given, without XML escaping.
		xml+="\t\t<nTimeoutMs>"+(timeoutText==null?"":timeoutText)+"</nTimeoutMs>\n";
		return xml;
	}

	@Override
	public void updateFromMap(HashMap<String,String> map,Boolean replace){
		super.updateFromMap(map,replace);
		ipAddr=map.get("strIpAddr".toUpperCase());
		portList=map.get("strPortList".toUpperCase());
		// A missing key leaves timeoutText and timeoutMs null, so probing then uses 1000 ms.
		timeoutText=map.get("nTimeoutMs".toUpperCase());
		timeoutMs=IntegerParser.parseIntOrNull(timeoutText);
	}

	@Override
	public HashMap<String,String> toMap(){
		HashMap<String,String> map=super.toMap();
		map.put("strIpAddr".toUpperCase(),ipAddr);
		map.put("strPortList".toUpperCase(),portList);
		map.put("nTimeoutMs".toUpperCase(),timeoutText);
		return map;
	}

	@Override
	public DiscoveryFieldItem copy(){
		OpenTcpPortsItem item=new OpenTcpPortsItem(discoveryItem);
		item.updateFromMap(toMap(),false);
		return item;
	}
}
