/*
 * Lists files under a root path and feeds the file names to a database list query, taking
 * discovered values from one named column of the result. loadFromXml reads the raw settings.
 * applySettings, when asked, saves that raw text under "M_"-prefixed keys and replaces each
 * setting with its parameter-resolved form, and restoreFields puts the saved text back. execute
 * either reuses a cached key value for "Line" items or runs openFileList, and both paths end in
 * processResultRows.
 */
package com.rj.discovery;

import com.brirevex.BooleanParser;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class FileListDiscovery extends DiscoveryFieldItem {
	public String rootPath;
	public String fileNameFilter;
	public String command;
	public String sqlQueryFieldName;
	public String recursiveText;
	/**
	 * recursive is the parsed form of recursiveText; the text is kept so a parameter placeholder
	 * in it survives applySettings and serialisation.
	 */
	public Boolean recursive;

	
	com.rj.common.database.ResultSetParser resultSet=null;

	public FileListDiscovery() {
		super();
	}
	public FileListDiscovery(DiscoveryItem item)
	{
		super(item);
	}
	public FileListDiscovery(Document document,DiscoveryItem item )
	{
		super(document,item);

	}
	@Override
	public void loadFromXml(){

		super.loadFromXml();
		// Set after super.loadFromXml so it overrides whatever the base class read.
		method="FileList";
		
		rootPath=xmlDocument.getValue("strRootPath","");
		fileNameFilter=xmlDocument.getValue("strFileNameFilter","");
		command=xmlDocument.getValue("strCommand","");
		sqlQueryFieldName=xmlDocument.getValue("strSQLQueryFieldName","");
		// A missing fRecursive element reads as "0".
		recursiveText=xmlDocument.getValue("fRecursive","0");

		recursive=BooleanParser.parse(recursiveText);


	}

	
	@Override
	public void applySettings(Boolean update,Logger logger,String tempPath)
	{
		super.applySettings(update,logger, tempPath);

		
		// The unresolved text is saved before resolution so restoreFields can bring back
		// placeholders after a run; with update false nothing is saved and the resolved values
		// replace the raw ones.
		if (update) savedFields.put("m_strRootPath".toUpperCase(),rootPath);
		rootPath=com.brirevex.ParameterMaps.resolveParameter(valueMap, null,rootPath,logger,tempPath);
	
		if (update)savedFields.put("m_strFileNameFilter".toUpperCase(),fileNameFilter);
		fileNameFilter=com.brirevex.ParameterMaps.resolveParameter(valueMap, null,fileNameFilter,logger,tempPath);

		if (update)savedFields.put("m_strCommand".toUpperCase(),command);
		command=com.brirevex.ParameterMaps.resolveParameter(valueMap, null,command,logger,tempPath);

		if (update)savedFields.put("m_strSQLQueryFieldName".toUpperCase(),sqlQueryFieldName);
		sqlQueryFieldName=com.brirevex.ParameterMaps.resolveParameter(valueMap, null, sqlQueryFieldName,logger,tempPath);

		if (update)savedFields.put("m_strRecursive".toUpperCase(),recursiveText);
		// recursiveText itself stays raw; only the Boolean is taken from the resolved text.
		recursive=BooleanParser.parse(ParameterMaps.resolveParameter(valueMap, null,recursiveText,logger,tempPath));

	}
	@Override
	public void restoreFields()
	{
		super.restoreFields();
		
		rootPath=savedFields.get("m_strRootPath".toUpperCase());
		fileNameFilter=savedFields.get("m_strFileNameFilter".toUpperCase());
		command=savedFields.get("m_strCommand".toUpperCase());
		sqlQueryFieldName=savedFields.get("m_strSQLQueryFieldName".toUpperCase());
		recursive=BooleanParser.parse(savedFields.get("m_strRecursive".toUpperCase()));
		
		
	}

	public ResultSetParser openFileList()
	{
		// The file names become the rows offered to command, which runs on the owner's connection.
		ArrayList<String> filenamesList=com.rj.common.io.FileUtil.listFiles(rootPath,fileNameFilter,recursive);

		return DatabaseUtil.openListQuery(discoveryItem.owner.connection, command, filenamesList,true,true,null,true,false);
		
	}
	
	@Override
	public void execute()
	{	
		
		// For a "Line" item a value already stored for the key is taken from its first column and
		// the file list is not opened; applyValueFunction runs only when the value is freshly
		// read.
		if (discoveryItem.type.compareToIgnoreCase("Line")==0){
			ResultSetParser rs=getKeyValue();
			if(rs!=null && rs.next()){
				value=rs.getString(1);
			}
			else{
		
				resultSet=openFileList();
	
				if(resultSet.next()){
						// Only the first row of the list query is used; with no rows the value
						// keeps what it had.
						value=resultSet.getString(sqlQueryFieldName);
				}
			 applyValueFunction(valueMap);
			}
			
		}
		else{
			resultRows= new ArrayList<ArrayList<String>>();

			resultSet=openFileList();
			ArrayList<String> list;

			while(resultSet.next()){
				
				// Each row becomes a three-entry list: the column name, its value, and the value
				// built from all columns by buildValueFromColumns.
				list=new ArrayList<String>();
				
				list.add(sqlQueryFieldName);
				list.add(resultSet.getString(sqlQueryFieldName));
				list.add(buildValueFromColumns(resultSet));

					
				resultRows.add(list);
			}
			
			// The keyed map is built after the loop, from the same result set, before it is
			// closed.
			resultMap=resultSet.toKeyedMap(tableKeyFieldName);
	
			 
	    	resultSet.close();
		}
		processResultRows();
	}
    
	
	@Override
	public String toXml(){
		
		// Null fields are replaced by empty strings on the object itself, not only in the output.
		if (rootPath==null) rootPath="";
		if (fileNameFilter==null) fileNameFilter="";
		if (command==null) command="";
		if (sqlQueryFieldName==null) sqlQueryFieldName="";

		
		String result=super.toXml();
		
		result+="\t\t<strRootPath>"+StringUtils.escapeXml(rootPath)+"</strRootPath>\n";
		result+="\t\t<strFileNameFilter>"+StringUtils.escapeXml(fileNameFilter)+"</strFileNameFilter>\n";
		result+="\t\t<strCommand>"+StringUtils.escapeXml(command)+"</strCommand>\n";
		result+="\t\t<strSQLQueryFieldName>"+StringUtils.escapeXml(sqlQueryFieldName)+"</strSQLQueryFieldName>\n";
		result+="\t\t<fRecursive>"+BooleanParser.toFlag(recursive)+"</fRecursive>\n";

		return result;
	}

	@Override
	public void updateFromMap(HashMap<String,String>m){
		updateFromMap(m,true);}
	
	@Override
	public void updateFromMap(HashMap<String,String>m,Boolean update){
		super.updateFromMap(m,update);
		
		rootPath=m.get("strRootPath".toUpperCase());
		
		fileNameFilter=m.get("strFileNameFilter".toUpperCase());
		command=m.get("strCommand".toUpperCase());
		sqlQueryFieldName=m.get("strSQLQueryFieldName".toUpperCase());
		// A missing value or the text "null" gives false. toMap writes "true" or "false", which
		// fromText reads back. recursiveText is set too, as applySettings parses that.
		if(m.get("fRecursive".toUpperCase())!=null && m.get("fRecursive".toUpperCase()).compareToIgnoreCase("null")!=0){
			if (StringUtils.isNumeric(m.get("fRecursive".toUpperCase()))) recursive=BooleanParser.fromInteger(Integer.parseInt(m.get("fRecursive".toUpperCase())));
			else 	recursive=BooleanParser.parse(m.get("fRecursive".toUpperCase()));
		}
		else recursive=false;
		recursiveText=BooleanParser.toFlag(recursive);
		
	}

	@Override
	public HashMap<String,String>toMap(){

		HashMap<String,String> mcMap=null;

		mcMap=super.toMap();
		
		mcMap.put("strRootPath".toUpperCase(), rootPath);
		mcMap.put("strFileNameFilter".toUpperCase(), fileNameFilter);
		mcMap.put("strCommand".toUpperCase(), command);
		mcMap.put("strSQLQueryFieldName".toUpperCase(), sqlQueryFieldName);
		mcMap.put("fRecursive".toUpperCase(), recursive.toString());

		return mcMap;
	}

	
	@Override
	public DiscoveryFieldItem copy(){

		// updateFromMap runs with update false, then recursiveText is copied raw, replacing the
		// flag text updateFromMap derived, so a placeholder in the original survives in the copy.
		FileListDiscovery ta=new FileListDiscovery(discoveryItem);

		ta.updateFromMap(toMap(),false);
		ta.recursiveText=recursiveText;
		
		return ta;
	}
	
}
