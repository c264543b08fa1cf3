/*
 * Runs each field item, groups their result rows into table lines keyed by row key, and for each
 * line inserts a new row or updates the existing one in the owner's database connection. It then
 * runs the named child items with that line's values added to the parameters. keyedRows is rebuilt
 * on every execute by collectKeyedValues. Only a field marked as a table key can start a line, and
 * a non-key field can only add values to lines that already exist. The order of fieldItems
 * therefore decides which values reach which lines.
 */
package com.rj.discovery;

import com.brirevex.StringUtils;
import com.rj.common.CommonApiJni;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.xmlparser.Document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class TableDiscoveryItem extends DiscoveryItem {
	/**
	 * Maps each upper-cased row key to that line's values, keyed by upper-cased tableField.
	 */
	HashMap<String,HashMap<String, String>> keyedRows=null;
	public TableDiscoveryItem(Document doc,DiscoveryRules owner,String folder) {
		super(doc,owner,folder);
		type="Table";
		className="DiscoveryTableItem";
	}
	@Override
	public void execute() {
		String sql = "";
		String sqlValueNames = "";
		String sqlValues = "";
		String sqlWhereNames="";		
		keyedRows=new HashMap<String,HashMap<String, String>>();;
		// A zero result from CommonPrepareCommandForExecute ends execute before any field runs or
		// any row is written.
		if(CommonApiJni.CommonPrepareCommandForExecute()==0){
			return;
		}
		for(int i=0;i<fieldItems.size();i++){
			DiscoveryFieldItem fldItem=fieldItems.get(i);
			fldItem.process(parameters);			
			// Each field's value is stored in its own valueMap as well; for example, tableField ip
			// is stored under NEW:IP.
			fldItem.valueMap.put(("NEW:"+fldItem.tableField).toUpperCase(),fldItem.value);
			collectKeyedValues(fldItem);
		}
		Integer i=0;		
		for(String key:keyedRows.keySet()){
			HashMap<String,String> keyedLine=this.keyedRows.get(key.toUpperCase());
			// With skipResults set or no connection, the database steps are skipped, but the child
			// items still run for each line.
			if(skipResults==false && this.owner.connection!=null){
				sql="";
				sqlValues="";
				sqlWhereNames="";				
				// update data in table with discovery Line data.
				if (keyedLine.containsKey("@@OLDLINE@@")==false && recordExists(keyedLine)==false){
					sql = "INSERT INTO "+this.tableName+"( ";		
					for(int j=0;j<fieldItems.size();j++){
						DiscoveryFieldItem fldItem=fieldItems.get(j);
						if(fldItem.ignoreField==false){
							sql+=fldItem.tableField + ",";
							if(fldItem.fieldType.compareToIgnoreCase("Int")==0){
								// Int values go through sqlNumber, and String values are escaped
								// and quoted, with a missing String value written as ''.
								sqlValues+= sqlNumber(keyedLine.get(fldItem.tableField.toUpperCase())) + ",";
							}
							if(fldItem.fieldType.compareToIgnoreCase("String")==0){
								if(keyedLine.get(fldItem.tableField.toUpperCase())==null){
									sqlValues+="\'\',";
								} else {
									sqlValues+="\'"+DatabaseUtil.escape(keyedLine.get(fldItem.tableField.toUpperCase()))+"\',";
								}
							}
						}
					}
					sql=StringUtils.trimTrailingComma(sql);
					sqlValues=StringUtils.trimTrailingComma(sqlValues);
					sql+= ") " + "VALUES (" + sqlValues + ")";
					this.owner.logger.info("Insert SQL command:="+sql);
					// A uniqueCounter of -1 means no limit; otherwise, with a limit of 100 and
					// recordCount already at 100, the insert is logged as severe and skipped.
					if (this.owner.uniqueCounter!=-1 && this.owner.uniqueCounter<=this.owner.recordCount){
						this.owner.logger.severe("Error::Discovery Lines license limits:"+this.owner.uniqueCounter+ " was reached. ");
					} else {
						this.owner.recordCount++;
						DatabaseUtil.execute(owner.connection, sql,DatabaseUtil.DatabaseOperation.NonQuery);
					}
				// update if different
				} else  {
					Boolean update=true;
					if(this.updateOnChangeOnly){
						update=hasChanged(keyedLine);
					}
					if(update){
						sql = "UPDATE "+this.tableName+" SET ";	
						for(int j=0;j<fieldItems.size();j++){
							DiscoveryFieldItem fldItem=fieldItems.get(j);
							// Unlike INSERT, the SET list includes every field item, including
							// those with ignoreField set.
							sql+=fldItem.tableField+ " = ";
							if(fldItem.fieldType.compareToIgnoreCase("Int")==0){
								sql+= sqlNumber(keyedLine.get(fldItem.tableField.toUpperCase())) + ",";
							}
							if(fldItem.fieldType.compareToIgnoreCase("String")==0){
								if(keyedLine.get(fldItem.tableField.toUpperCase())==null){
									sql+="\'\',";
								} else {
									sql+="\'"+DatabaseUtil.escape(keyedLine.get(fldItem.tableField.toUpperCase()))+"\',";
								}
							}						
							if(fldItem.isKey){
								sqlWhereNames+=fldItem.tableField;
								// A missing key value is matched as insert stores it: '' for a String, NULL for an Int.
								if(keyedLine.get(fldItem.tableField.toUpperCase())==null){
									sqlWhereNames+=fldItem.fieldType.compareToIgnoreCase("String")==0?" = '' AND ":" is null AND ";
								} else {
									if(fldItem.fieldType.compareToIgnoreCase("Int")==0){
										sqlWhereNames+= " = " + sqlNumber(keyedLine.get(fldItem.tableField.toUpperCase())) + " AND ";
									}
									if(fldItem.fieldType.compareToIgnoreCase("String")==0){
										sqlWhereNames+= " = \'" + DatabaseUtil.escape(keyedLine.get(fldItem.tableField.toUpperCase())) + "\' AND ";
									}
								}
							}
						}
						sqlWhereNames=sqlWhereNames.substring(0,sqlWhereNames.length()-4);;
						sql=StringUtils.trimTrailingComma(sql);
						sql+= " WHERE " + sqlWhereNames;
						this.owner.logger.info("Update SQL command:="+sql);
						DatabaseUtil.execute(owner.connection, sql,DatabaseUtil.DatabaseOperation.NonQuery);
					}
				}
			}				
			// The parameters are cloned for each line, so one line's field values and resultMap
			// values do not carry into the next line.
			HashMap<String,String> clonedParams=(HashMap<String, String>) parameters.clone();
			HashMap<String,Object> clonedParamValues=null;
			if(parameterValues!=null){
				clonedParamValues	=(HashMap<String, Object>) parameterValues.clone();	
			}
			for(int j=0;j<fieldItems.size();j++){
				DiscoveryFieldItem fldItem=fieldItems.get(j);
				clonedParams.put(fldItem.tableField.toUpperCase(),keyedLine.get(fldItem.tableField.toUpperCase()));
				if(fldItem.resultMap!=null){
					// A field's resultMap entry for this line's key adds extra named values for
					// the child items.
					HashMap<String, String> valueMap=fldItem.resultMap.get(key.toUpperCase());
					if(valueMap!=null){
						for(String engineKey:valueMap.keySet()){
							clonedParams.put(engineKey.toUpperCase(),valueMap.get(engineKey));
						}	
					}
				}
			}
			i++;
			// childrenNameList is comma-separated, and each name is upper-cased to look up
			// childItems; names with no match are skipped, and each child gets its own copy of the
			// parameters.
			String [] items=childrenNameList.split(",");
			for(String item:items){
				DiscoveryItem child=this.childItems.get(item.toUpperCase());
				if(child!=null){
					HashMap<String, String> newParams=(HashMap<String, String>) clonedParams.clone();
					child.run(newParams,clonedParamValues);
				}
			}
		}		
	}
	
	/**
	 * Each result row carries the value at index 1 and the line key at index 2. For a row such as
	 * ["x","10","eth0"], an existing ETH0 line gets this field set to "10". A new key creates a
	 * line only for a table-key field, holding "eth0" when keyAsValue is set and "10" otherwise.
	 */
	public void collectKeyedValues(DiscoveryFieldItem fldItem){
		if(fldItem.resultRows!=null){
			for(ArrayList<String> row:fldItem.resultRows){
				if (row.size()>2 && (row.get(2)!=null && row.get(2).length()>0) ){
					if(this.keyedRows.containsKey(row.get(2).toUpperCase())){
						this.keyedRows.get(row.get(2).toUpperCase()).put(fldItem.tableField.toUpperCase(),row.get(1));
					} else {
						if (fldItem.isTableKey==true){
							HashMap<String,String> line=new HashMap<String,String>();
							if(fldItem.keyAsValue){
								line.put(fldItem.tableField.toUpperCase(),row.get(2));
							} else {
								line.put(fldItem.tableField.toUpperCase(),row.get(1));								
							}
							keyedRows.put(row.get(2).toUpperCase(),line );
						} else {
							this.owner.logger.warning("Warning!!! Field entry:"+fldItem.tableField+" was not processed");
							this.owner.logger.warning("because it is not a table Key value, and no key for it was found (check if it should be a key)!");
						}
					}
				} else {
					// A row without a key gives its value to every line already collected, so only
					// lines created by earlier field items receive it.
					this.owner.logger.warning("A table entry was given for a record without a key. Adding value to all lines");
				for(HashMap<String,String> line:keyedRows.values()){
						line.put(fldItem.tableField.toUpperCase(),row.get(1));
				}
			}
		}
		}
	}
	/**
	 * Builds a SELECT of the key columns with a WHERE over every key field, matching a missing Int
	 * value with "is null" and a missing String value with ''. It returns true when the query
	 * gives at least one row, and false without any query when there are no key fields.
	 */
	private Boolean recordExists(HashMap<String,String> linesValues){
		Boolean ret=false;
		String sql="";
		String sqlValueNames = "";
		String sqlWhereNames="";
		for (int i=0;i<fieldItems.size();i++){
			DiscoveryFieldItem fldItem=fieldItems.get(i);
			if(fldItem.isKey==true){
				sqlWhereNames+= fldItem.tableField;
				if(fldItem.fieldType.compareToIgnoreCase("Int")==0 ){
					if(linesValues.get(fldItem.tableField.toUpperCase())==null){
						sqlWhereNames+= " is null AND ";
					} else {
						sqlWhereNames+= " = "+ sqlNumber(linesValues.get(fldItem.tableField.toUpperCase())) + " AND ";
					}
				}
				if(fldItem.fieldType.compareToIgnoreCase("String")==0 ){
					if(linesValues.get(fldItem.tableField.toUpperCase())==null){
						sqlWhereNames+= " = \'\' AND ";
					} else {
						sqlWhereNames+= "= \'"+ DatabaseUtil.escape(linesValues.get(fldItem.tableField.toUpperCase()))+"\' AND ";
					}
				}
				sqlValueNames+=fldItem.tableField + ",";
			}
		}
		if(sqlWhereNames.length()>0){
			sqlWhereNames=sqlWhereNames.substring(0,sqlWhereNames.length()-4);
			sqlValueNames=StringUtils.trimTrailingComma(sqlValueNames);
			sql="SELECT "+sqlValueNames+" FROM "+this.tableName+ " WHERE " +sqlWhereNames;
			if(sqlValueNames.length()>0){
				this.owner.logger.info("IsRecordExists:: SQL command:="+sql);
				if(DatabaseUtil.execute(owner.connection, sql,DatabaseUtil.DatabaseOperation.Query).getRowCount()> 0){
				 ret=true;
				}
			}
		}
		return ret;
	}
	/**
	 * Parses the trimmed text with BigDecimal and returns it in plain notation, so " 1E3 " becomes
	 * "1000", while null or non-numeric text such as "abc" becomes the SQL literal null.
	 */
	private static String sqlNumber(String value){
		if(value==null){
			return "null";
		}
		try{
			return new BigDecimal(value.trim()).toPlainString();
		} catch(NumberFormatException ex){
			return "null";
		}
	}
	@Override
	public String toXml() {		
		return super.toXml();
	}	
}
