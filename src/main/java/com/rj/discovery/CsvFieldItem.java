/*
 * Reads a delimited file whose first line names the columns and turns it into one field value or a
 * set of result rows. loadFromXml reads the three settings. applySettings first stores their raw
 * text in savedFields (when backup is set) and then overwrites them with their placeholders
 * resolved against valueMap. restoreFields reads that saved text back, so it only gives the
 * configured values after a backing-up applySettings. execute works on the resolved values and
 * ends in processResultRows; toXml, toMap and updateFromMap carry the same three settings, and
 * copy rebuilds an item through toMap and updateFromMap.
 */
package com.rj.discovery;

import com.brirevex.ColumnLookup;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.ResultSetParser;
import com.rj.common.io.FileUtil;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Field "CSV": reads a CSV file whose first line names the columns. The value is the column
 * strCSVFieldName (the first column when empty); in a Table item each line gives a row keyed by the
 * column strTableKeyFieldName (the first column when empty).
 */
public class CsvFieldItem extends DiscoveryFieldItem {
	public String filePath;
	public String delimiter;
	public String csvFieldName;

	public CsvFieldItem(){
		super();
	}

	public CsvFieldItem(DiscoveryItem discoveryItem){
		super(discoveryItem);
		method="CSV";
	}

	public CsvFieldItem(Document document,DiscoveryItem discoveryItem){
		super(document,discoveryItem);
		method="CSV";
	}

	@Override
	public void loadFromXml(){
		super.loadFromXml();
		filePath=xmlDocument.getValue("strFilePath","");
		delimiter=xmlDocument.getValue("strDelimiter",",");
		csvFieldName=xmlDocument.getValue("strCSVFieldName","");
	}

	@Override
	public void applySettings(Boolean backup,Logger logger,String tempDir){
		super.applySettings(backup,logger,tempDir);
		if(backup){
			savedFields.put("m_strFilePath".toUpperCase(),filePath);
			savedFields.put("m_strDelimiter".toUpperCase(),delimiter);
			savedFields.put("m_strCSVFieldName".toUpperCase(),csvFieldName);
		}
		// Resolution replaces the configured text in place, so the copies stored just above are
		// the only record of it for restoreFields.
		filePath=ParameterMaps.resolveParameter(valueMap,null,filePath,logger,tempDir);
		delimiter=ParameterMaps.resolveParameter(valueMap,null,delimiter,logger,tempDir);
		csvFieldName=ParameterMaps.resolveParameter(valueMap,null,csvFieldName,logger,tempDir);
	}

	@Override
	public void restoreFields(){
		super.restoreFields();
		filePath=savedFields.get("m_strFilePath".toUpperCase());
		delimiter=savedFields.get("m_strDelimiter".toUpperCase());
		csvFieldName=savedFields.get("m_strCSVFieldName".toUpperCase());
	}

	@Override
	public void execute(){
		// For a Line item a value already stored under the item's key wins and the file is not
		// read at all.
		if(discoveryItem.type.compareToIgnoreCase("Line")==0){
			ResultSetParser rs=getKeyValue();
			if(rs!=null && rs.next()){
				value=rs.getString(1);
				return;
			}
		}
		ArrayList<ArrayList<String>> lines=FileUtil.readCsv(filePath,delimiter,0);
		if(lines.size()>0){
			ArrayList<String> header=lines.get(0);
			// A blank name picks column 0; otherwise the header is searched, and a negative index
			// means the name was not found. For example, header [host, ip] with csvFieldName "ip"
			// gives column 1.
			int column=StringUtils.isBlank(csvFieldName)?0:ColumnLookup.find(header,csvFieldName);
			int keyColumn=StringUtils.isBlank(tableKeyFieldName)?0:ColumnLookup.find(header,tableKeyFieldName);
			// Only a missing value column stops here, and this return also skips
			// processResultRows; a missing key column instead gives every row a null key below.
			if(column<0){
				discoveryItem.owner.logger.severe("CSV::"+filePath+" has no column "+csvFieldName);
				return;
			}
			if(discoveryItem.type.compareToIgnoreCase("Line")==0){
				// With only the header line the value is left as it was, yet applyValueFunction
				// still runs on it.
				if(lines.size()>1)
					value=lines.get(1).get(column);
				applyValueFunction(valueMap);
			}else{
				resultRows=new ArrayList<ArrayList<String>>();
				resultMap=new HashMap<String,HashMap<String,String>>();
				for(ArrayList<String> line:lines.subList(1,lines.size())){
					String key=keyColumn<0?null:line.get(keyColumn);
					ArrayList<String> row=new ArrayList<String>();
					row.add(header.get(column));
					row.add(line.get(column));
					row.add(key);
					resultRows.add(row);
					// resultMap is keyed by the upper-cased key value, and it holds every column
					// of the line under its upper-cased header name. A repeated key replaces the
					// earlier line's map, while resultRows keeps both rows.
					if(key!=null){
						HashMap<String,String> values=new HashMap<String,String>();
						for(int i=0;i<header.size();i++)
							values.put(header.get(i).toUpperCase(),line.get(i));
						resultMap.put(key.toUpperCase(),values);
					}
				}
			}
		}
		// An empty file also reaches this point, with value and resultRows as they were before
		// execute.
		processResultRows();
	}

	@Override
	public String toXml(){
		// Nulls, as left by updateFromMap from a map lacking these keys, are replaced by the
		// loadFromXml defaults before writing.
		if(filePath==null)filePath="";
		if(delimiter==null)delimiter=",";
		if(csvFieldName==null)csvFieldName="";
		String xml=super.toXml();
		xml+="\t\t<strFilePath>"+StringUtils.escapeXml(filePath)+"</strFilePath>\n";
		xml+="\t\t<strDelimiter>"+StringUtils.escapeXml(delimiter)+"</strDelimiter>\n";
		xml+="\t\t<strCSVFieldName>"+StringUtils.escapeXml(csvFieldName)+"</strCSVFieldName>\n";
		return xml;
	}

	@Override
	public void updateFromMap(HashMap<String,String> map,Boolean replace){
		super.updateFromMap(map,replace);
		// A key missing from the map sets its field to null whatever replace says, since replace
		// only reaches the superclass.
		filePath=map.get("strFilePath".toUpperCase());
		delimiter=map.get("strDelimiter".toUpperCase());
		csvFieldName=map.get("strCSVFieldName".toUpperCase());
	}

	@Override
	public HashMap<String,String> toMap(){
		HashMap<String,String> map=super.toMap();
		map.put("strFilePath".toUpperCase(),filePath);
		map.put("strDelimiter".toUpperCase(),delimiter);
		map.put("strCSVFieldName".toUpperCase(),csvFieldName);
		return map;
	}

	@Override
	public DiscoveryFieldItem copy(){
		CsvFieldItem item=new CsvFieldItem(discoveryItem);
		item.updateFromMap(toMap(),false);
		return item;
	}
}
