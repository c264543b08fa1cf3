/*
 * Abstract base for one discovery item that is loaded from an XML rule file, run against a
 * parameter map, and written back to XML and a tblDiscoveryItems row. load reads the item's own
 * settings and builds its Condition and DiscoveryFieldItem objects, then records the item in the
 * database. run sets the shared parameter maps, applies the startup parameter file, and runs the
 * delete commands for the configured phase. It then evaluates the synchronous conditions in order
 * and, only if all pass, calls the subclass execute with the table name's placeholders expanded.
 * existsInDatabase and hasChanged build WHERE clauses from the key field items' current values.
 * update, removeFromParent and addToChildrenList keep the owner's name maps and the parent and
 * child name lists in step.
 */
package com.rj.discovery;

import com.brirevex.ArrayUtils;
import com.brirevex.AuthException;
import com.brirevex.BooleanParser;
import com.brirevex.ColumnLookup;
import com.brirevex.IniConfig;
import com.brirevex.ParameterMaps;
import com.brirevex.StringMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public abstract class DiscoveryItem implements Discoverable{
	/**
	 * Rule set this item belongs to; supplies the connection, logger, rootDir, rulesDir and the
	 * itemsByName and exposedItems maps used throughout.
	 */
	public DiscoveryRules owner=null;
	/**
	 * location is the path of this item's XML file; save and removeFromParent move or delete that
	 * file, and recordInDatabase keys the row on it together with name.
	 */
	public String location=null,itemId=null,name=null,description=null,type=null,tableName=null,tableDescription=null;
	public String parentNameList=null,childrenNameList=null,startupParametersFilePath=null,deleteCommand=null,deleteConditionCommand=null;
	/**
	 * possibleUpdateLine is reset to false at the start of each run and is only otherwise set
	 * through update.
	 */
	public Boolean isRoot=false,skipResults=false,executeDeletePriorToCommand=false,possibleUpdateLine=false;
	String className=this.getClass().toString();
	Document document=null;
	Boolean initialized=false;
	/**
	 * Keyed by the child's upper-cased name; update and containsItem rely on that key form.
	 */
	public HashMap<String,DiscoveryItem> childItems=new HashMap();
	/**
	 * parameters and parameterValues are replaced by the caller's maps in run, so later puts here
	 * also change the caller's maps.
	 */
	HashMap<String,String> parameters=new HashMap();
	HashMap<String,Object> parameterValues=new HashMap();
	public java.util.ArrayList<Condition> conditions=new ArrayList();
	/**
	 * Keyed by the condition name upper-cased, as filled in load.
	 */
	public HashMap<String,Condition> conditionsByName=new HashMap();
	public java.util.ArrayList<DiscoveryFieldItem> fieldItems=new ArrayList();
	/**
	 * Keyed by the upper-cased tableField; fieldItems keeps load order for XML output and lookups.
	 */
	public HashMap<String,DiscoveryFieldItem> fieldItemsByName=new HashMap();
	/**
	 * Subset of fieldItems whose isKey is set; these columns form the WHERE clause in
	 * existsInDatabase and hasChanged.
	 */
	ArrayList<DiscoveryFieldItem> keyFieldItems=new ArrayList();
	public Boolean updateOnChangeOnly=false;
	public String updateOnChangeOnlyFieldList=null;
	/**
	 * updateOnChangeOnlyFieldList split on commas, or null when that list is blank; hasChanged
	 * treats null or empty as always changed.
	 */
	String[] updateOnChangeFields=null;
	/* #######################################################################################
	   #######################################################################################
	   ## Constructor
	   #######################################################################################
	   ####################################################################################### */
	public DiscoveryItem(){}
	/* #######################################################################################
	   #######################################################################################
	   ## Constructor
	   #######################################################################################
	   ####################################################################################### */
	public DiscoveryItem(Document xdoc,DiscoveryRules owner,String path){
		// Only stores the document; nothing is read from it until load is called.
		document=xdoc;
		this.owner=owner;
		location=path;
		// Fresh id used when the XML has no strId; load replaces it otherwise.
		itemId=UUID.randomUUID().toString();
	}
	public abstract void execute();
	@Override
	public Discoverable getParent(){
		return this.owner;
	}
	/* #######################################################################################
	   #######################################################################################
	   ## add parameter or overwrite with new value
	   #######################################################################################
	   ####################################################################################### */
	public HashMap<String,String> addDefaultParameters(HashMap<String,String> hm){
		// Mutates and returns the same map, so callers may either reassign or ignore the result.
		if(hm==null)
			hm=new HashMap<String,String>();
		// Epoch seconds, stored as text under CURRENTTIME; e.g. 1700000000123 ms becomes
		// "1700000000".
		Long epoch=System.currentTimeMillis()/1000;
		hm.put("INSTALLDIR",owner.rootDir);
		hm.put("CurrentTime".toUpperCase(),epoch.toString());
		// Entries for comparison operators so placeholders in SQL templates can stand in for them.
		hm.put("GT",">");
		hm.put("LT","<");
		hm.put("GE",">=");
		hm.put("GET","<=");
		return hm;
	}
	public void load(){
		// Keeps the random id from the constructor when the XML has no strId.
		itemId=document.getValue("strId",itemId);
		name=document.getValue("strName");
		description=document.getValue("strDescription",null);
		tableName=document.getValue("strTableName",null);
		tableDescription=document.getValue("strTableDescription",null);
		parentNameList=document.getValue("strParentNameList","");
		childrenNameList=document.getValue("strChildrenNameList","");
		isRoot=document.getBoolean("fIsRoot",false);
		executeDeletePriorToCommand=document.getBoolean("fExecuteDeletePriorToCommand",false);
		skipResults=document.getBoolean("fSkipResults",false);
		updateOnChangeOnly=document.getBoolean("fUpdateOnChangeOnly",false);
		deleteCommand=document.getValue("strSQLDeleteCommand",null);
		deleteConditionCommand=document.getValue("strSQLDeleteConditionCommand",null);
		startupParametersFilePath=document.getValue("strStartupParametersFilePath",null);
		updateOnChangeOnlyFieldList=document.getValue("strUpdateOnChangeFieldList",null);
		// A blank list leaves updateOnChangeFields as it was, which is null on a fresh item.
		if(updateOnChangeOnlyFieldList!=null && !StringUtils.isBlank(updateOnChangeOnlyFieldList))
			updateOnChangeFields=updateOnChangeOnlyFieldList.split(",");
		Condition c=null;
		for(XmlElement childXml:document.getElements("Condition")){
			// A Condition element without strMethod is treated as Fields_Compare.
			String strMethod=childXml.getText(document,"strMethod","Fields_Compare");
			c=createCondition(strMethod,childXml.toDocument(document));
			// Conditions are configured before being indexed, because the name used as the map key
			// is set by loadConfig.
			if(c!=null){
				c.loadConfig();
				this.conditionsByName.put(c.name.toUpperCase(),c);
				this.conditions.add(c);
			}else
				throw(new AuthException(1,"Discovery.Rules::ERROR::Unknown Discovery Condition Method:"+strMethod));
		}
		DiscoveryFieldItem fi=null;
		for(XmlElement el:document.getElements("FieldItem")){
			String strMethod=el.getText(document,"strMethod",null);
			fi=createFieldItem(strMethod,el.toDocument(document));
			if(fi!=null){
				// loadFromXml must run before indexing, since tableField and isKey come from it.
				fi.loadFromXml();
				this.fieldItems.add(fi);
				this.fieldItemsByName.put(fi.tableField.toUpperCase(),fi);
				if(fi.isKey)
					this.keyFieldItems.add(fi);
			}else
				throw(new AuthException(1,"Discovery.Rules::ERROR::Unknown Field Item Method:"+strMethod));
		}
		// Database registration happens only after every condition and field item loaded without
		// error.
		this.recordInDatabase();
		owner.logger.info("Discovery.Rules:: Initialization completed for:"+this.name);
	}
	/* #######################################################################################
	   #######################################################################################
	   ## insert or update the row of this item in tblDiscoveryItems
	   #######################################################################################
	   ####################################################################################### */
	public void recordInDatabase(){
		Boolean exists=false;
		// Without a connection nothing is recorded.
		if(owner.connection!=null){
			String cond="",strSQL="";
			// The row is identified by name and location together, so the same name in two files
			// gives two rows.
			cond +="\tstrName = "+quoteSql(name)+" AND ";
			cond +="\tstrLocation = "+quoteSql(location);
			strSQL="SELECT strName FROM tblDiscoveryItems WHERE "+cond;
			HashMap<String,String> h=new HashMap();
			h.put("strName",quoteSql(name));
			String val=description;
			// A null description is stored as a SQL NULL value in the map; every other value is
			// quoted.
			if(val!=null)
				val=quoteSql(val);
			h.put("strDescription",val);
			h.put("strLocation",quoteSql(location));
			// The literal text "null" is normalised to an empty list before storing.
			if(this.parentNameList==null || this.parentNameList.compareToIgnoreCase("null")==0)
				this.parentNameList="";
			h.put("strParentNameList",quoteSql(this.parentNameList));
			// Update if a matching row exists, insert otherwise, both with the same column map h.
			if((DatabaseUtil.execute(owner.connection,strSQL,DatabaseUtil.DatabaseOperation.Query)).getRowCount()>0)
				strSQL=DatabaseUtil.buildUpdate(owner.connection,"tblDiscoveryItems",h,cond);
			else
				strSQL=DatabaseUtil.buildInsert(owner.connection,"tblDiscoveryItems",h);
			DatabaseUtil.execute(owner.connection,strSQL,DatabaseUtil.DatabaseOperation.NonQuery);
		}
	}
	private static String quoteSql(String value){
		// Wraps the value in single quotes and doubles embedded quotes, e.g. O'Neil becomes
		// 'O''Neil'; a null value becomes the text 'null'.
		return "'"+String.valueOf(value).replace("'","''")+"'";
	}
	private static String toSqlValue(DiscoveryFieldItem fi,String value){
		// Quotes when the field is declared String or the value is not numeric; e.g. a numeric
		// field with value 42 stays 42, with value abc becomes 'abc'.
		if(fi.fieldType.compareToIgnoreCase("String")==0 || !StringUtils.isNumeric(value))
			return quoteSql(value);
		return value;
	}
	public Condition createCondition(String strMethod, Document el){
		// Returns null for an unrecognised method name; load turns that into an AuthException.
		Condition c=null;
			// Matching is case-insensitive; each test runs, so the last matching line wins.
			if(strMethod.compareToIgnoreCase("Fields_Compare")==0)c=new FieldsCompareCondition(el,this);
			if(strMethod.compareToIgnoreCase("Async_Fields_Compare")==0)c=new AsyncFieldsCompareItem(el,this);
			if(strMethod.compareToIgnoreCase("Dates_Compare")==0)c=new DatesCompareCondition(el,this);
		return c;
	}
	public DiscoveryFieldItem createFieldItem(String strMethod, Document el){
		// Maps the strMethod text case-insensitively to a field item subclass, returning null when
		// none matches so load can raise its error.
		DiscoveryFieldItem fi=null;
		if(strMethod.compareToIgnoreCase("Direct")==0)fi=new DirectFieldItem(el,this);
		if(strMethod.compareToIgnoreCase("SNMP")==0)fi=new SnmpDiscoveryItem(el,this);
		if(strMethod.compareToIgnoreCase("AsyncDiscoverSNMPCommunity")==0)fi=new AsyncDiscoverSnmpCommunityFieldItem(el,this);
		if(strMethod.compareToIgnoreCase("DiscoverSNMPCommunity")==0)fi=new SnmpDiscovery(el,this);
		if(strMethod.compareToIgnoreCase("SQL")==0)fi=new FieldItemSql(el,this);
		if(strMethod.compareToIgnoreCase("CSV")==0)fi=new CsvFieldItem(el,this);
		if(strMethod.compareToIgnoreCase("FileList")==0)fi=new FileListDiscovery(el,this);
		if(strMethod.compareToIgnoreCase("WMI")==0)fi=new WmiDiscovery(el,this);
		if(strMethod.compareToIgnoreCase("SystemCommand")==0)fi=new SystemCommandItem(el,this);
		if(strMethod.compareToIgnoreCase("LDAP")==0)fi=new LdapDiscovery(el,this);
		if(strMethod.compareToIgnoreCase("Registry")==0)fi=new FieldItemRegistry(el,this);
		if(strMethod.compareToIgnoreCase("TelnetSSH")==0)fi=new TelnetSshDiscovery(el,this);
		if(strMethod.compareToIgnoreCase("POP3")==0)fi=new Pop3Discovery(el,this);
		if(strMethod.compareToIgnoreCase("FTP")==0)fi=new FtpDiscovery(el,this);
		if(strMethod.compareToIgnoreCase("IsTelnetSSHResponding")==0)fi=new IsTelnetSshRespondingFieldItem(el,this);
		if(strMethod.compareToIgnoreCase("DiscoverIpRange")==0)fi=new FieldItemDiscoverIpRange(el,this);
		if(strMethod.compareToIgnoreCase("AsyncPing")==0)fi=new FieldItemAsyncPing(el,this);
		if(strMethod.compareToIgnoreCase("AsyncOpenTcpPorts")==0)fi=new AsyncOpenTcpPortsFieldItem(el,this);
		if(strMethod.compareToIgnoreCase("AsyncSNMP")==0)fi=new AsyncSnmpFieldItem(el,this);
		if(strMethod.compareToIgnoreCase("OpenTcpPorts")==0)fi=new OpenTcpPortsItem(el,this);
		if(strMethod.compareToIgnoreCase("AutoGenerateInt")==0)fi=new AutoGenerateIntDiscovery(el,this);
		return fi;
	}
	public void run(HashMap<String, String> parms, HashMap<String, Object> parmValues) {
		Boolean result=true;
		owner.logger.info("Start Discovery Process:"+this.name);
		// The caller's maps become this item's maps, so entries added here and in
		// loadParameterFile stay visible to the caller.
		parameters=parms;
		parameterValues=parmValues;
		possibleUpdateLine=false;
		initialized=false;
		// Startup file values are merged first, so they can override caller entries with the same
		// upper-cased key.
		loadParameterFile();
			owner.logger.info("perfrom delete commands prior to run");
			// Only acts when executeDeletePriorToCommand is true; the call after execute covers
			// the other case.
			runDeleteCommands(true);
		owner.logger.info("Available parameters:");
		for(String k:parameters.keySet())
			owner.logger.info(k+"="+parameters.get(k));
		// Conditions run in list order; once one returns false, later ones are not evaluated.
		for(Condition cond:this.conditions){
			// Conditions whose type contains ASYNC_ (any case) are skipped here and never block
			// execution.
			if(cond.conditionType.toUpperCase().indexOf("ASYNC_")==-1)
				if(result)
					result=cond.evaluate();
		}
		if(result){
			// The literal @strParentTable@ is not published, so children do not receive an
			// unresolved placeholder as their parent table.
			if(this.tableName!=null && this.tableName.compareToIgnoreCase("@strParentTable@")!=0)
				parameters.put("strParentTable".toUpperCase(),this.tableName);
			parameters=this.addDefaultParameters(parameters);
			// The template table name is saved and restored around execute so placeholders resolve
			// again on the next run.
			String tn=this.tableName;
				this.tableName= ParameterMaps.expandPlaceholders(parameters,this.tableName);
			this.execute();
			this.tableName=tn;
		}
			owner.logger.info("perfrom delete commands after run");
			// Runs whether or not the conditions passed; it only acts when
			// executeDeletePriorToCommand is false.
			runDeleteCommands(false);
		owner.logger.info("End Discovery Process:"+this.name);
	}
	/* #######################################################################################
	   #######################################################################################
	   ## check whether a row with the current key field values exists in the item table
	   #######################################################################################
	   ####################################################################################### */
	public Boolean existsInDatabase(){
		// Returns false when there is no connection or no key field items.
		Boolean result=false,hasRecords=false;
		ResultSetParser rs=null;
		String strSql="";
		if(this.owner.connection!=null){
			if(this.keyFieldItems.size()>0){
				String cond="";
				String nameList="";
				for(DiscoveryFieldItem fi:this.keyFieldItems){
					hasRecords=true;
					cond +=fi.tableField;
					nameList +=fi.tableField+" ,";
					// A null key value matches '' for String fields and IS NULL for others.
					if(fi.value==null)
						cond +=fi.fieldType.compareToIgnoreCase("String")==0?" = '' AND ":" is null AND ";
					else
						cond +=" = "+toSqlValue(fi,fi.value)+" AND ";
				}
				// Drops the trailing "AND " left by the loop; e.g. host = 'a' AND port = 161 AND
				// becomes host = 'a' AND port = 161 with one trailing space.
				cond=cond.substring(0,cond.length()-4);
				nameList=StringUtils.trimTrailingComma(nameList);
				strSql="SELECT "+nameList+" FROM "+this.tableName+" WHERE "+cond;

				// Placeholders in the table name and values are resolved from the run's parameters
				// before querying.
				strSql=ParameterMaps.resolveParameter(parameters,null,strSql,owner.logger,owner.rootDir+"/temp/");
				if(hasRecords){
					rs=DatabaseUtil.execute(owner.connection,strSql,DatabaseUtil.DatabaseOperation.Query);
					int rows=rs.getRowCount();
					if(rows>0)
						result=true;
				}
			}
		}
		return result;
	}
	/* #######################################################################################
	   #######################################################################################
	   ## check whether the update-on-change fields differ from the stored row
	   #######################################################################################
	   ####################################################################################### */
	public Boolean hasChanged(HashMap<String,String> hash){
		Boolean result=false,hasRecords=false;
		ResultSetParser rs=null;
		String strSql="";
		HashMap<String,String> storedRow=new HashMap();
		String value="";
		// With no update-on-change fields configured every row counts as changed.
		if(this.updateOnChangeFields==null || this.updateOnChangeFields.length==0){
			return true;
		}
		if(this.owner.connection!=null){
			String cond="";
			for(DiscoveryFieldItem fi:this.keyFieldItems){
				hasRecords=true;
				cond +=fi.tableField;
				value=fi.value;
				// When a map is given, key values come from it by upper-cased column name instead
				// of the field items.
				if(hash!=null)
					value=hash.get(fi.tableField.toUpperCase());
				if(value==null)
					cond +=fi.fieldType.compareToIgnoreCase("String")==0?" = '' AND ":" is null AND ";
				else
					cond +=" = "+toSqlValue(fi,value)+" AND ";
			}
			// The trailing "AND " is only trimmed when at least one key field was added.
			if(hasRecords)
				cond=cond.substring(0,cond.length()-4);
			strSql="SELECT "+this.updateOnChangeOnlyFieldList+" FROM "+this.tableName+" WHERE "+cond;
			// Without key fields no query runs and storedRow stays an empty map.
			if(hasRecords){
				rs=DatabaseUtil.execute(owner.connection,strSql,DatabaseUtil.DatabaseOperation.Query);
				if(rs.next())
					storedRow=rs.getRow();
			}
			if(storedRow!=null){
				Integer i=0;
				String fieldName="",storedValue="",newValue="",key="";
				// Stops at the first field that differs.
				while((i<this.updateOnChangeFields.length) && !result){
					fieldName=this.updateOnChangeFields[i];
					// Looks up the stored column name for fieldName in the returned row's keys, so
					// the configured name need not match the row's key exactly.
					key=StringMaps.findOption(storedRow.keySet().toArray(),fieldName);
					storedValue=storedRow.get(key);
					newValue=null;
					if(hash!=null){
						newValue=hash.get(fieldName.toUpperCase());
					}else{
						DiscoveryFieldItem fi=findFieldItem(fieldName);
						if(fi!=null){
							newValue=fi.value;
						}
					}
					// Both null counts as unchanged; exactly one null counts as changed; otherwise
					// values compare ignoring case, so stored "Up" against new "up" is unchanged.
					if(storedValue!=null || newValue!=null)
					if((storedValue==null && newValue!=null)||(storedValue!=null && newValue==null))
						result=true;
					else
						if(storedValue.compareToIgnoreCase(newValue)!=0)
							result=true;
					i++;
				}
			}
		}
		return result;
	}
	public DiscoveryFieldItem findFieldItem(String strField){
		// Linear search returning the first field item whose tableField matches ignoring case, or
		// null.
		DiscoveryFieldItem f=null;
		Boolean found=false;
		Integer i=0;
		while(i<fieldItems.size() && !found){
			f=fieldItems.get(i);
			if(f.tableField.compareToIgnoreCase(strField)==0)
				found=true;
			i++;
		}
		// Without this reset the last item examined would be returned on a miss.
		if(!found)
			f=null;
		return f;
	}
	public String toXml(){
		// Null fields are replaced with empty strings on the object itself, so after this call
		// they read as "" rather than null.
		String xml="";
		if(name==null)name="";
		if(description==null)description="";
		if(tableName==null)tableName="";
		if(tableDescription==null)tableDescription="";
		if(parentNameList==null)parentNameList="";
		if(childrenNameList==null)childrenNameList="";
		if(type==null)type="";
		if(deleteCommand==null)deleteCommand="";
		if(deleteConditionCommand==null)deleteConditionCommand="";
		if(startupParametersFilePath==null)startupParametersFilePath="";
		if(this.updateOnChangeOnlyFieldList==null)this.updateOnChangeOnlyFieldList="";
		xml +="	<strId>"+StringUtils.escapeXml(itemId)+"</strId>\n";
		xml +="	<strName>"+StringUtils.escapeXml(name)+"</strName>\n";
		xml +="	<strDescription>"+StringUtils.escapeXml(description)+"</strDescription>\n";
		xml +="	<strTableName>"+StringUtils.escapeXml(tableName)+"</strTableName>\n";
		xml +="	<strTableDescription>"+StringUtils.escapeXml(tableDescription)+"</strTableDescription>\n";
		xml +="	<strParentNameList>"+StringUtils.escapeXml(parentNameList)+"</strParentNameList>\n";
		xml +="	<strChildrenNameList>"+StringUtils.escapeXml(childrenNameList)+"</strChildrenNameList>\n";
		xml +="	<fIsRoot>"+BooleanParser.toFlag(isRoot)+"</fIsRoot>\n";
		xml +="	<fExecuteDeletePriorToCommand>"+BooleanParser.toFlag(executeDeletePriorToCommand)+"</fExecuteDeletePriorToCommand>\n";
		xml +="	<fSkipResults>"+BooleanParser.toFlag(skipResults)+"</fSkipResults>\n";
		xml +="	<fPossibleUpdateLine>"+BooleanParser.toFlag(possibleUpdateLine)+"</fPossibleUpdateLine>\n";
		xml +="	<fUpdateOnChangeOnly>"+BooleanParser.toFlag(updateOnChangeOnly)+"</fUpdateOnChangeOnly>\n";
		xml +="	<strType>"+StringUtils.escapeXml(type)+"</strType>\n";
		// Delete commands go in CDATA unescaped so SQL text with quotes and angle brackets
		// survives.
		xml +="	<strSQLDeleteConditionCommand><![CDATA["+deleteConditionCommand+"]]></strSQLDeleteConditionCommand>\n";
		xml +="	<strSQLDeleteCommand><![CDATA["+deleteCommand+"]]></strSQLDeleteCommand>\n";
		xml +="	<strStartupParametersFilePath>"+StringUtils.escapeXml(startupParametersFilePath)+"</strStartupParametersFilePath>\n";
		xml +="	<strUpdateOnChangeFieldList>"+StringUtils.escapeXml(updateOnChangeOnlyFieldList)+"</strUpdateOnChangeFieldList>\n";
		xml +=this.conditionsXml();
		for(DiscoveryFieldItem fi:this.fieldItems)
			xml +="	<"+"FieldItem>\n"+fi.toXml()+"	</FieldItem>\n";
		return xml;
	}
	private String conditionsXml(){
		// Concatenates each condition's own XML in list order.
		String xml="";
		for(Condition c:conditions)
			xml +=c.toXml();
		return xml;
	}
	/* #######################################################################################
	   #######################################################################################
	   ## update an item with new values
	   #######################################################################################
	   ####################################################################################### */
	public void update(java.util.HashMap<String,String> hash){
		// Detaches this item from its old parents using the old name, which must happen before
		// name is overwritten below.
		if(this.parentNameList!=null && !StringUtils.isBlank(this.parentNameList)){
		for(String s:StringUtils.split(parentNameList,",")){
			if(owner.itemsByName.get(s.toUpperCase())!=null){
				owner.itemsByName.get(s.toUpperCase()).childItems.remove(this.name.toUpperCase());
			}
		}
		}
		// Missing keys set fields to null, since every value is taken straight from the map.
		name=hash.get("strName".toUpperCase());
		parentNameList=hash.get("strParentNameList".toUpperCase());
		// Attaches this item under each new parent found in itemsByName; unknown parent names are
		// ignored.
		String[] names=StringUtils.split(parentNameList,",");
		if(names!=null){
			for(String s:names){
				if(owner.itemsByName.get(s.toUpperCase())!=null){
					owner.itemsByName.get(s.toUpperCase()).childItems.put(this.name.toUpperCase(),this);
				}
			}
		}
		tableName=hash.get("strTableName".toUpperCase());
		tableDescription=hash.get("strTableDescription".toUpperCase());
		// Each flag accepts a number (via fromInteger) or text (via parse); an absent key sets it
		// to false.
		if(hash.containsKey("fIsRoot".toUpperCase())){
			if(StringUtils.isNumeric(hash.get("fIsRoot".toUpperCase())))
				isRoot=BooleanParser.fromInteger(Integer.parseInt(hash.get("fIsRoot".toUpperCase())));
			else
				isRoot=BooleanParser.parse(hash.get("fIsRoot".toUpperCase()));
		}else
			isRoot=false;
		if(hash.containsKey("fPossibleUpdateLine".toUpperCase())){
			if(StringUtils.isNumeric(hash.get("fPossibleUpdateLine".toUpperCase())))
				possibleUpdateLine=BooleanParser.fromInteger(Integer.parseInt(hash.get("fPossibleUpdateLine".toUpperCase())));
			else
				possibleUpdateLine=BooleanParser.parse(hash.get("fPossibleUpdateLine".toUpperCase()));
		}else
			possibleUpdateLine=false;
		if(hash.containsKey("fSkipResults".toUpperCase())){
			if(StringUtils.isNumeric(hash.get("fSkipResults".toUpperCase())))
				skipResults=BooleanParser.fromInteger(Integer.parseInt(hash.get("fSkipResults".toUpperCase())));
			else
				skipResults=BooleanParser.parse(hash.get("fSkipResults".toUpperCase()));
		}else
			skipResults=false;
		if(hash.containsKey("fExecuteDeletePriorToCommand".toUpperCase())){
			if(StringUtils.isNumeric(hash.get("fExecuteDeletePriorToCommand".toUpperCase())))
				executeDeletePriorToCommand=BooleanParser.fromInteger(Integer.parseInt(hash.get("fExecuteDeletePriorToCommand".toUpperCase())));
			else
				executeDeletePriorToCommand=BooleanParser.parse(hash.get("fExecuteDeletePriorToCommand".toUpperCase()));
		}else
			executeDeletePriorToCommand=false;
		description=hash.get("strDescription".toUpperCase());
		type=hash.get("strType".toUpperCase());
		this.startupParametersFilePath=hash.get("strStartupParametersFilePath".toUpperCase());
		this.deleteConditionCommand=hash.get("strSQLDeleteConditionCommand".toUpperCase());
		this.deleteCommand=hash.get("strSQLDeleteCommand".toUpperCase());
		this.updateOnChangeOnlyFieldList=hash.get("strUpdateOnChangeFieldList".toUpperCase());
		updateOnChangeOnly=BooleanParser.parse(hash.get("fUpdateOnChangeOnly".toUpperCase()));
		// Keeps the split array consistent with the new field list, null when the list is blank.
		updateOnChangeFields=StringUtils.isBlank(updateOnChangeOnlyFieldList)?null:updateOnChangeOnlyFieldList.split(",");
	}
	public HashMap<String,String>toMap(){
		// Keys are upper-cased field names as update expects; booleans are written as "true" or
		// "false".
		HashMap<String,String> hm=new HashMap();
		// These three fields are set to "" on the object itself when null.
		if(this.parentNameList==null)this.parentNameList="";
		if(this.childrenNameList==null)this.childrenNameList="";
		if(this.updateOnChangeOnlyFieldList==null)this.updateOnChangeOnlyFieldList="";
		hm.put("strPath".toUpperCase(),this.location);
		hm.put("strName".toUpperCase(),this.name);
		hm.put("strDescription".toUpperCase(),this.description);
		hm.put("strTableName".toUpperCase(),this.tableName);
		hm.put("strTableDescription".toUpperCase(),this.tableDescription);
		hm.put("fIsRoot".toUpperCase(),this.isRoot.toString());
		hm.put("fExecuteDeletePriorToCommand".toUpperCase(),this.executeDeletePriorToCommand.toString());
		hm.put("fSkipResults".toUpperCase(),this.skipResults.toString());
		hm.put("fPossibleUpdateLine".toUpperCase(),this.possibleUpdateLine.toString());
		hm.put("strType".toUpperCase(),this.type);
		hm.put("strParentNameList".toUpperCase(),this.parentNameList);
		hm.put("strChildrenNameList".toUpperCase(),this.childrenNameList);
		hm.put("strStartupParametersFilePath".toUpperCase(),this.startupParametersFilePath);
		hm.put("strSQLDeleteConditionCommand".toUpperCase(),this.deleteConditionCommand);
		hm.put("strSQLDeleteCommand".toUpperCase(),this.deleteCommand);
		hm.put("strUpdateOnChangeFieldList".toUpperCase(),this.updateOnChangeOnlyFieldList);
		hm.put("fUpdateOnChangeOnly".toUpperCase(),this.updateOnChangeOnly.toString());
		return hm;
	}
	/* #######################################################################################
	   #######################################################################################
	   ## save discvoery item and all its conditions and items in external (xml) file
	   #######################################################################################
	   ####################################################################################### */
	public void save(){
		String xml=this.toXml();
		File f1=new File(this.location);
		// When the item was renamed, the old file is deleted and the new file goes in the same
		// directory under the item's name.
		if(f1.getName().compareTo(name)!=0){
			f1.delete();
			location=PathUtil.normalize(f1.getParentFile().getAbsolutePath()+"/"+name);
		}
		FileUtil.writeFile(location,"<"+"DiscoveryItem>\n"+xml+"</"+"DiscoveryItem>\n");
		// Records the row under the current name and location, which may have just changed.
		recordInDatabase();
	}
	/* #######################################################################################
	   #######################################################################################
	   ## load the parameters from startup file (optional) specified in the config xml file
	   #######################################################################################
	   ####################################################################################### */
	public void loadParameterFile(){
		// Nothing happens unless a non-blank startup path is set.
		if(this.startupParametersFilePath!=null)
		if(this.startupParametersFilePath.length()>0)
		if(!StringUtils.isBlank(this.startupParametersFilePath)){
			IniConfig iic=new IniConfig(this.startupParametersFilePath);
			// Only the section stored under the empty name is used; keys are upper-cased and
			// overwrite existing parameters.
			HashMap<String,String> h=iic.sections.get("");
			if(h!=null)
			for(String key:h.keySet())
				parameters.put(key.toUpperCase(),h.get(key));
		}
	}
	/* #######################################################################################
	   #######################################################################################
	   ## run the delete commands configured for prior or after process execution
	   #######################################################################################
	   ####################################################################################### */
	public void runDeleteCommands(Boolean fPriorToExecution){
		ResultSetParser rs=null;

		// Acts only in the phase chosen by executeDeletePriorToCommand: with true, only the call
		// with fPriorToExecution true runs; with false, only the call with false runs.
		if((executeDeletePriorToCommand && fPriorToExecution) || (!executeDeletePriorToCommand && !fPriorToExecution)){
			Boolean fRunDelete=true;
			// The delete is suppressed only when a condition query actually runs and returns no
			// rows; with no condition the delete runs.
			if(owner.connection!=null && deleteConditionCommand!=null && deleteConditionCommand.length()>0 && !StringUtils.isBlank(deleteConditionCommand)){
				parameters=addDefaultParameters(parameters);
				String strSql=ParameterMaps.resolveParameter(parameters,"",deleteConditionCommand,owner.logger,owner.rootDir+"/temp/");
				owner.logger.finer("Discovery.Rules::"+name+":: Prior:"+fPriorToExecution+" Executing Delete condition command:"+strSql);
				rs=DatabaseUtil.execute(owner.connection,strSql,DatabaseUtil.DatabaseOperation.Query);
				if(rs.getRowCount()==0){
					fRunDelete=false;
					owner.logger.info("Discovery.Rules::"+name+":: Delete command was not executed because of Delete Condition SQL.");
				}
			}
			if(fRunDelete){
			if(owner.connection!=null && deleteCommand!=null && deleteCommand.length()>0 && !StringUtils.isBlank(deleteCommand)){
				// Default parameters are added again so INSTALLDIR, CURRENTTIME and the operator
				// entries resolve in the command.
				parameters=addDefaultParameters(parameters);
				String strSql=ParameterMaps.resolveParameter(parameters,"",deleteCommand,owner.logger,owner.rootDir+"/temp/");
				owner.logger.finer("Discovery.Rules::"+name+":: Prior:"+fPriorToExecution+" Executing Delete command:"+strSql);
				DatabaseUtil.execute(owner.connection,strSql,DatabaseUtil.DatabaseOperation.NonQuery);
			}
			}
		}
	}
	public void removeFromParent(String name)throws IOException{
		// The name parameter is the parent being removed and shadows the name field; this.name is
		// the item's own name.
		if((this.parentNameList!=null) && (this.parentNameList.compareTo("")!=0) && (this.parentNameList.compareToIgnoreCase("null")!=0)){
			String[] names=StringUtils.split(parentNameList,",");
			if(owner.itemsByName.containsKey(this.name.toUpperCase())){
				// Removing the pseudo-parent Root takes the item out of exposedItems and clears
				// its root flag.
				if(name.compareToIgnoreCase("Root")==0){
					owner.exposedItems.remove(this.name.toUpperCase());
					this.isRoot=false;
				}
				// With one parent the list is cleared only if it is that parent; with several,
				// every case-insensitive match is removed and the rest rejoined with commas.
				if(names.length==1){
					if(names[0].compareToIgnoreCase(name)==0)
						parentNameList=null;
				}else
					parentNameList=ArrayUtils.join(ArrayUtils.removeAllIgnoreCase(names,name),",");
			}
			// save writes the null list as "", which the check below treats as having no parent.
			save();
		}
		// An item left with no parent is moved to rootDir/temp, its row deleted by name, and it is
		// dropped from both owner maps; e.g. parents "A" minus "A" ends here, parents "A,B" minus
		// "A" keeps the item with "B".
		if(((this.parentNameList==null) || (this.parentNameList.compareTo("")==0) || (this.parentNameList.compareToIgnoreCase("null")==0)) && (this.location!=null)){
			File fSrc=new File(this.location);
			File fDst=new File(PathUtil.normalize(owner.rootDir+"/temp/"+fSrc.getName()));
			FileUtil.copyFile(fSrc,fDst);
			fSrc.delete();
			if(owner.connection!=null){
				String strSql="DELETE FROM tblDiscoveryItems WHERE strName = "+quoteSql(this.name);
				DatabaseUtil.execute(owner.connection,strSql,DatabaseUtil.DatabaseOperation.NonQuery);
			}
			owner.itemsByName.remove(this.name.toUpperCase());
			owner.exposedItems.remove(this.name.toUpperCase());
		}
	}
	/* #######################################################################################
	   #######################################################################################
	   ## return the first field item or condition whose id matches the search string
	   #######################################################################################
	   ####################################################################################### */
	public Discoverable findItem(String searchString){
		// Field items are searched before conditions; the first id that matches ignoring case is
		// returned, else null.
		Discoverable di=null;
		for(DiscoveryFieldItem dfitem:this.fieldItems){
			if(di==null)
				if(dfitem.getId().compareToIgnoreCase(searchString)==0)
					di=dfitem;
		}
		if(di==null)
		for(Condition condition:this.conditions){
			if(di==null)
				if(condition.getId().compareToIgnoreCase(searchString)==0)
					di=condition;
		}
		return di;
	}
	/* #######################################################################################
	   #######################################################################################
	   ## get directory location of item relative to master rule directory
	   #######################################################################################
	   ####################################################################################### */
	public String getRelativeDirectory(){
		String result="";
		File f=new File(owner.rulesDir);
		File file=new File(this.location);
		// Removes the rulesDir prefix by length, so location must lie under rulesDir; e.g.
		// rulesDir /r and location /r/net/item give /net.
		result=file.getParentFile().getAbsolutePath().substring(f.getAbsolutePath().length());
		return result;
	}
	/* #######################################################################################
	   #######################################################################################
	   ## get path location of item relative to master rule directory
	   #######################################################################################
	   ####################################################################################### */
	public String getRelativePath(){
		String result="";
		File f=new File(owner.rulesDir);
		File file=new File(this.location);
		// Same prefix removal as getRelativeDirectory but keeps the file name; /r/net/item gives
		// /net/item.
		result=file.getAbsolutePath().substring(f.getAbsolutePath().length());
		return result;
	}
	/* #######################################################################################
	   #######################################################################################
	   ## check to see if item is contained in current item or one of its children
	   #######################################################################################
	   ####################################################################################### */
	public Boolean containsItem(DiscoveryItem item){
		Boolean result=false;
		// Compares by identity, then searches children depth-first, skipping further recursion
		// once found.
		if(this==item)
			result=true;
		else{
			for(DiscoveryItem child:childItems.values()){
				if(!result)
					result=child.containsItem(item);
			}
		}
		return result;
	}
	/* #######################################################################################
	   #######################################################################################
	   ## get this item execution id
	   #######################################################################################
	   ####################################################################################### */
	@Override
	public String getId() {
		return this.itemId;
	}
	/* #######################################################################################
	   #######################################################################################
	   ## get type of discoverable
	   #######################################################################################
	   ####################################################################################### */
	@Override
	public String getType() {
		return this.type;
	}
	/* #######################################################################################
	   #######################################################################################
	   ## create a copy of the current item with a new id, location and name
	   #######################################################################################
	   ####################################################################################### */
	public DiscoveryItem createCopy(File file) {
		DiscoveryItem copy=null;
		// The copy is built from the file on disk, so in-memory changes not yet saved are not
		// copied.
		Document xdoc=new Document(new File(this.location));
		// Copies are only built for type Line or Table.
		if(this.type.compareToIgnoreCase("Line")==0)
			copy=new LineDiscovery(xdoc,this.owner,this.location);
		if(this.type.compareToIgnoreCase("Table")==0)
			copy=new TableDiscoveryItem(xdoc,this.owner,this.location);
		// load registers a row under the source's name and location before the new identity is
		// assigned below.
		copy.load();
		copy.itemId=java.util.UUID.randomUUID().toString();
		copy.location=file.getAbsolutePath();
		copy.name=file.getName();
		return copy;
	}
	/* #######################################################################################
	   #######################################################################################
	   ## add a child to this parent
	   #######################################################################################
	   ####################################################################################### */
	public void addToChildrenList(String name) {
		ArrayList<String> list=new ArrayList();
		// An empty list or the text "null" starts from an empty list.
		if(this.childrenNameList!=null && this.childrenNameList.length()>0)
			if(this.childrenNameList.compareToIgnoreCase("null")!=0)
				list=ColumnLookup.toList(this.childrenNameList.split(","));
		// Adds the name only when find reports it absent with -1, so repeated calls do not
		// duplicate it; e.g. "A,B" plus C gives "A,B,C".
		if(ColumnLookup.find(list,name)==-1)
			list.add(name);
		StringBuilder sb=new StringBuilder();
		for(String s:list)sb.append(s+",");
		// Drops the trailing comma from the rebuilt list.
		if(sb.length()>0){
			sb.deleteCharAt(sb.length()-1);
			this.childrenNameList=sb.toString();
		}else
			this.childrenNameList="";
	}
}
