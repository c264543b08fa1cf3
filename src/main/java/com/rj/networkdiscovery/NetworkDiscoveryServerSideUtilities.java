/*
 * Handles the GUI commands of a network discovery web application: executeCommand matches the
 * command name, performs the edit or query, and hands any name it does not know to the inherited
 * handler. Most commands edit a tree of discovery rules (items, conditions, field items, data
 * parsers and their nodes) that is cached in a static field shared by every instance.
 * ensureDiscoveryTree loads that tree lazily and reattaches the current connection; edits are
 * written by saving the owning item, and structural changes drop the tree and reload it. Other
 * commands maintain the table of remote discovery sites, send a site its rules as a base64 zip,
 * import a site's results from an uploaded HSQLDB database, and queue shell jobs in the job-entry
 * table after checking the status of earlier ones. buildChildrenXml renders one level of the tree
 * as Item XML, and its colon-separated ids are the paths the other commands take.
 */
package com.rj.networkdiscovery;

import com.brirevex.ArrayUtils;
import com.brirevex.Base64Codec;
import com.brirevex.AuthException;
import com.brirevex.ColumnLookup;
import com.brirevex.JobEntryUtil;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.compression.CompressionUilities;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.dataparser.BaseParser;
import com.rj.common.dataparser.DataParser;
import com.rj.common.dataparser.FieldParser;
import com.rj.common.dataparser.HeadPosition;
import com.rj.common.dataparser.LineParser;
import com.rj.common.dataparser.Locator;
import com.rj.common.dataparser.LocatorParser;
import com.rj.common.dataparser.ParagraphParser;
import com.rj.common.dataparser.ParserNode;
import com.rj.common.dataparser.Position;
import com.rj.common.dataparser.RegexFieldArrayParser;
import com.rj.common.dataparser.SkipCharsParser;
import com.rj.common.dataparser.SkipLinesParser;
import com.rj.common.dataparser.SkipTextParser;
import com.rj.common.dataparser.SkipWordsParser;
import com.rj.common.dataparser.TableParser;
import com.rj.common.dataparser.TailPosition;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.tomcat.CommonServerSideUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.rj.discovery.Condition;
import com.rj.discovery.Discoverable;
import com.rj.discovery.DirectFieldItem;
import com.rj.discovery.DiscoveryFieldItem;
import com.rj.discovery.DiscoveryItem;
import com.rj.discovery.DiscoveryRules;
import com.rj.discovery.FieldsCompareCondition;
import com.rj.discovery.LineDiscovery;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import lombok.SneakyThrows;

public class NetworkDiscoveryServerSideUtilities extends CommonServerSideUtilities implements ServletContextListener
{
	/**
	 * Rules directory read from the configuration key strDiscoveryRulesDir. It is handed to
	 * DiscoveryRules when the tree is built, and it is the default rules path for remote sites
	 * that have no row of their own.
	 */
	String discoveryRulesDir =null;
	/**
	 * Shared by every instance of this class, including the short-lived one created in
	 * contextInitialized. Null means not loaded. Handlers that change the rules on disk set it to
	 * null and call ensureDiscoveryTree, so the next lookup sees a freshly loaded tree.
	 */
	static DiscoveryRules discoveryTree =null;
	/**
	 * The directory must be read before ensureDiscoveryTree, because the tree is constructed with
	 * discoveryRulesDir. Loading here means the first GUI request finds the rules already in
	 * memory.
	 */
	@Override
	public void onInitialized(Connection conn)
	{
		super.onInitialized(conn);
		discoveryRulesDir=config.getValue("strDiscoveryRulesDir");
		ensureDiscoveryTree(conn);
	} 
	/**
	 * Dispatches on commandDescription, compared case-insensitively against fixed names. The
	 * blocks are separate ifs, and each one clears useSuperClass when it matches, so only a name
	 * that no block knows is passed to the superclass. Many payloads are colon- or hash-separated
	 * paths rather than XML, and their part count selects the target, for example "Item",
	 * "Item:Field" or "Item:Field:DataParserId:NodeId". Failures throw AuthException, mostly with
	 * code 11003 for tree edits and 11004 for the remote-site table. SneakyThrows lets checked
	 * exceptions, such as one from closing a JDBC connection, escape without a throws clause.
	 */
	@Override
	@SneakyThrows
	public String executeCommand(Connection conn, String commandDescription, String theXmlString)
	{
		// Stays true only when no block below recognises the command.
		Boolean useSuperClass=true;
		Document xmlDoc =null;
		String strResult="Command not found.";
		/*-------------------------------------------------------------------------------------------------------
		 * Check for jobs before execution of GUI demanded jobs ot be placed in task scheduler:
		 * 		"Run Discovery"
		 *      "Add Arp Info to Provision File"
		 *      "Run Arp Provisioning and Discovery"
		 -------------------------------------------------------------------------------------------------------*/
		if (   (commandDescription.compareToIgnoreCase("Run Discovery")==0)
			|| (commandDescription.compareToIgnoreCase("Run Arp Provisioning and Discovery")==0)
			|| (commandDescription.compareToIgnoreCase("Add Arp Info to Provision File")==0)
			|| (commandDescription.compareToIgnoreCase("Run Inventory process")==0)
			|| (commandDescription.compareToIgnoreCase("Inventory_on_selected_record")==0)
			)
		{
			useSuperClass=false;
			// The scheduling commands and Inventory_on_selected_record are not run here. runJob
			// queues them in the job-entry table and returns a status message for the GUI.
			strResult=runJob(conn, commandDescription, theXmlString);
		} 
		/*
		 * Saves the content of the properties page
		 */
		if (commandDescription.compareToIgnoreCase("SaveDiscoveryRulesProperties")==0)
		{
			// The payload is base64-encoded XML, decoded below unlike the other commands. It holds
			// the edited properties plus ItemName, a colon path. One part edits the discovery item
			// itself, two parts a condition or field item, and four parts a node of a data parser;
			// a three-part path matches no branch, so the item is only saved again.
			useSuperClass=false;
			strResult="Save Completed Successfully.";
			
			Document doc=null;
			HashMap map=new HashMap();
			// Loads the tree if a refresh or first use left it null, and points it at this
			// request's connection.
			ensureDiscoveryTree(conn);
			doc=new Document(Base64Codec.decode(theXmlString));
			String strItemList=doc.getValue("ItemName","");
			// Parameters are read back below with upper-case keys such as STRMETHOD.
			HashMap<String, String> mapParams=ParameterMaps.readParameterMap(doc);
			// Example: "Switches:ifIndex:dp1:n7" gives item Switches, sub-item ifIndex, data
			// parser dp1 and node n7.
			String[] arrStrItemName=StringUtils.split(strItemList, ":");
			String strItemName=arrStrItemName[0];			
			// The tree's name map is keyed by upper-case names, so the item lookup ignores case.
			DiscoveryItem item=discoveryTree.itemsByName.get(strItemName.toUpperCase());
			if (item==null)
			{
				throw new AuthException("Invalid Discovery Item name given:"+strItemName.toUpperCase());
			}
			if (arrStrItemName.length==1)
			{
				item.update(mapParams);
			}
			else
			{
	
				String strMethod=null;
				if (arrStrItemName.length>1)
				{
					Discoverable disco=item.findItem(arrStrItemName[1]);
					if (disco!=null)
					{
						// Any sub-item whose type is not DiscoveryCondition is taken to be a field
						// item.
						if (disco.getType().compareToIgnoreCase("DiscoveryCondition")==0)
						{
							Condition cond=(Condition)disco;
							cond.updateFromMap(mapParams);
						}
						else
						{
							DiscoveryFieldItem fieldItem=(DiscoveryFieldItem)disco;
							if (arrStrItemName.length==2)
							{
								// A changed method needs a different field-item class. The old
								// object is removed from both the name map and the list, and a new
								// one is built with createFieldItem. For a two-part path the map
								// must carry STRMETHOD.
								if (mapParams.get("strMethod".toUpperCase()).compareToIgnoreCase(fieldItem.method)!=0)
								{
									// The old itemId is copied onto the new object, so ids the GUI
									// already holds keep addressing this field. Because the new
									// object is re-added with add, the field moves to the end of
									// the item's field list.
									String itemId=fieldItem.itemId;
									// Removal uses the old tableField, before updateFromMap can
									// change the name. The new object is filed under whatever name
									// the map gives it.
									item.fieldItemsByName.remove(fieldItem.tableField.toUpperCase());
									item.fieldItems.remove(fieldItem);
									fieldItem=item.createFieldItem(mapParams.get("strMethod".toUpperCase()),null);
									fieldItem.updateFromMap(mapParams);
									fieldItem.itemId=itemId;
									item.fieldItemsByName.put(fieldItem.tableField.toUpperCase(),fieldItem);
									item.fieldItems.add(fieldItem);
								}
								else
								{
									fieldItem.updateFromMap(mapParams);
								}
							}
							if (arrStrItemName.length==4 )
							{	
								String strDataParserId=arrStrItemName[2];
								String nodeId=arrStrItemName[3];
								DataParser dataParser=fieldItem.getDataParser(strDataParserId);
								if (dataParser!=null)
								{
									ParserNode parserNode=dataParser.findById(nodeId);
									// Node types containing SKIP are locators and take their
									// settings through LocatorParser. Every other node type is
									// treated as a BaseParser.
									if (parserNode.getNodeType().toUpperCase().indexOf("SKIP")!=-1)
									{
										LocatorParser locator=(LocatorParser)parserNode;
										locator.loadConfig(mapParams);
									}
									else
									{
										BaseParser baseParser =(BaseParser)parserNode;
										baseParser.loadConfig(mapParams);
									}
								}
							}
						}
					}
				}
			}
			// Only the top-level discovery item is saved. Edits to its conditions, field items and
			// parser nodes reach storage through this call.
			item.save();
		}
		if (commandDescription.compareToIgnoreCase("LoadRemoteDiscoveryRules")==0)
		{
			useSuperClass=false;
			// Here the payload is the bare site id, not XML.
			String strSiteName=theXmlString;
			String strDiscoveryRules=discoveryRulesDir;
			String strRootDiscoveryRule="RemoteDiscoveryRoot";
			// These defaults apply when the site has no row: the local rules directory, root rule
			// RemoteDiscoveryRoot and delete flag 1. Only the first matching row is read.
			Integer isToDelete=Integer.valueOf(1);
			ResultSetParser rs=DatabaseUtil.execute(conn, "SELECT " +
				"\tstrDiscoveryRulesPath, " +
				"\tstrRootDiscoveryRule, " +
				"\tnIsToDeleteCurrentDatabase FROM tblRemoteDiscoveryRulesLocations WHERE strSiteId = '"+escapeSqlLiteral(strSiteName)+"'",DatabaseUtil.DatabaseOperation.Query);
			if (rs.next())
			{
				strDiscoveryRules=rs.getString("strDiscoveryRulesPath");
				strRootDiscoveryRule=rs.getString("strRootDiscoveryRule");
				isToDelete=rs.getInteger("nIsToDeleteCurrentDatabase");
			}
			
			// The rules directory is zipped into rootDir/temp. A null path means no archive was
			// produced, and the request fails.
			String strZipPathName=CompressionUilities.zipDirectory(strDiscoveryRules,PathUtil.normalize(rootDir+"/temp"));
			if (strZipPathName==null)
			{
				throw new AuthException("No Compressed file was found.");				
			}
			// The reply carries the delete flag, the root rule name and the zip as base64 text.
			// Wrapping it in CDATA keeps the outer XML transport from parsing these tags.
			String tempResult="<Data>\n" +
					"<nIsToDeleteCurrentDatabase>"+isToDelete.toString()+"</nIsToDeleteCurrentDatabase>" +
					"<RootDiscoveryRuleName>"+strRootDiscoveryRule+"</RootDiscoveryRuleName>" +
					"<Zip>"+Base64Codec.encode(FileUtil.readBytes(strZipPathName))+"</Zip>"+
					"</Data>\n";
			strResult="<![CDATA["+ tempResult+"]]>";
			// The temporary archive is removed once its bytes are in the reply.
			File file=new File(strZipPathName);
			file.delete();
		}
		/*
		 * Add/Update to Remote Discovery Management Table Information 
		 */
		if (   commandDescription.compareToIgnoreCase("Add To Remote Discovery Management Table")==0
			|| commandDescription.compareToIgnoreCase("Update Remote Discovery Management Table")==0
			)
		{
			// Add and Update share the validation and the column building. They differ only in the
			// existence check and in running INSERT versus UPDATE.
			useSuperClass=false;
			xmlDoc=new Document(theXmlString);

			String siteID=null;
			HashMap mapParams=ParameterMaps.readParameterMap(xmlDoc);
			Boolean isRecordFound=false;
			// A SITE that is missing, empty, blank, or the literal text null in any case is
			// rejected with code 11004.
			if ( mapParams.get("SITE")==null ||
				 ((String)(mapParams.get("SITE"))).length()==0  ||
				 ((String)(mapParams.get("SITE"))).compareToIgnoreCase("null")==0 ||
				 StringUtils.isBlank((String)mapParams.get("SITE"))
				 )
			{
				throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 
						11004,"NetworkDiscoveryServerSideUtilities:AddRemoteDiscoveryManagementEntry: No Site name was given");
			}
			else
			{
				siteID=(String)mapParams.get("SITE");
			}
			String sqlStatement="SELECT strSiteId FROM tblRemoteDiscoveryRulesLocations WHERE strSiteId = '"+escapeSqlLiteral((String)mapParams.get("SITE"))+"'";
			//Check if Record already exists:
			ResultSetParser rs=DatabaseUtil.execute(conn,sqlStatement,DatabaseUtil.DatabaseOperation.Query);	
			// Any returned row counts as existing. Add then fails on an existing site, and Update
			// fails on a missing one.
			if (rs.getRowCount()>0)
			{
				isRecordFound=true;
			}
			if (   commandDescription.compareToIgnoreCase("Add To Remote Discovery Management Table")==0
				&& isRecordFound==true)
			{
				throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11004,
					"NetworkDiscoveryServerSideUtilities:AddRemoteDiscoveryManagementEntry: Record with Name:"+(String)mapParams.get("SITE")+" already exists.");				
			}
			if (   commandDescription.compareToIgnoreCase("Update Remote Discovery Management Table")==0
				&& isRecordFound==false)
			{
				throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11004,
					"NetworkDiscoveryServerSideUtilities:AddRemoteDiscoveryManagementEntry: Record with Name:"+(String)mapParams.get("SITE")+" was not found");				
			}
			// Optional fields fall back to defaults when absent or empty: description "no
			// description given.", the local rules directory, root rule RemoteDiscoveryRoot and
			// delete flag 0.
			String strDescription="no description given.";
			if (mapParams.get("DESCRIPTION")!=null && (((String)mapParams.get("DESCRIPTION")).compareTo("")!=0))
			{
				strDescription=(String)mapParams.get("DESCRIPTION");
			}
			String strStorageDir=discoveryRulesDir;
			if (mapParams.get("DISCOVERY_RULES_DIRECTORY")!=null && (((String)mapParams.get("DISCOVERY_RULES_DIRECTORY")).compareTo("")!=0))
			{
				strStorageDir=(String)mapParams.get("DISCOVERY_RULES_DIRECTORY");
			}
			String strRootDiscoveryRule="RemoteDiscoveryRoot";
			if (mapParams.get("ROOT_DISCOVERY_RULE")!=null && (((String)mapParams.get("ROOT_DISCOVERY_RULE")).compareTo("")!=0))
			{
				strRootDiscoveryRule=(String)mapParams.get("ROOT_DISCOVERY_RULE");
			}
			Integer isToDeleteCurrentDatabase=0;
			if (mapParams.get("DELETE_BEFORE_RUN") !=null && (((String)mapParams.get("DELETE_BEFORE_RUN")).compareTo("")!=0))
			{
				// parseInt throws NumberFormatException when DELETE_BEFORE_RUN is not an integer,
				// so no row is written.
				isToDeleteCurrentDatabase=Integer.parseInt((String)mapParams.get("DELETE_BEFORE_RUN")); 
			}
			HashMap map=new HashMap();
			String strSqlCommand="";
			// Map values are complete SQL literals. Text is quoted with embedded single quotes
			// doubled, for example a'b becomes 'a''b', and the flag is a bare number.
			map.put("strSiteId", "'"+escapeSqlLiteral(siteID)+"'");
			map.put("strDescription", "'"+escapeSqlLiteral(strDescription)+"'");
			map.put("strDiscoveryRulesPath", "'"+escapeSqlLiteral(strStorageDir)+"'");
			map.put("strRootDiscoveryRule", "'"+escapeSqlLiteral(strRootDiscoveryRule)+"'");
			map.put("nIsToDeleteCurrentDatabase",isToDeleteCurrentDatabase.toString());
			if (commandDescription.compareToIgnoreCase("Add To Remote Discovery Management Table")==0)
			{
				strSqlCommand=DatabaseUtil.buildInsert(conn,"tblRemoteDiscoveryRulesLocations", map);						
			}
			if (commandDescription.compareToIgnoreCase("Update Remote Discovery Management Table")==0)
			{
				// The WHERE fragment repeats the site id, so only that site's row is updated.
				strSqlCommand=DatabaseUtil.buildUpdate(conn,"tblRemoteDiscoveryRulesLocations", map,"\tstrSiteId = '"+escapeSqlLiteral(siteID)+"'");						
			}
			DatabaseUtil.execute(conn,strSqlCommand,DatabaseUtil.DatabaseOperation.NonQuery);
			strResult=commandDescription+" was executed.";
		}
		/*
		 * Delete From Remote Discovery Management Table' 
		 */
		if (commandDescription.compareToIgnoreCase("Delete From Remote Discovery Management Table")==0)
		{
			// Only a missing SITE is refused. Deleting a site that has no row still runs the
			// DELETE and reports that the command was executed.
			useSuperClass=false;
			xmlDoc=new Document(theXmlString);
			String siteID=null;
			HashMap mapParams=ParameterMaps.readParameterMap(xmlDoc);
			siteID=(String)mapParams.get("SITE");
			if (siteID==null)
			{
				throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11004,
						"NetworkDiscoveryServerSideUtilities:DeleteRemoteDiscoveryManagementEntry: Record with SiteId:"
						+(String)mapParams.get("SITE")+" was not found");				
			}						
			String sqlStatement="DELETE FROM tblRemoteDiscoveryRulesLocations WHERE strSiteId = '"+escapeSqlLiteral(siteID)+"'";
			DatabaseUtil.execute(conn,sqlStatement,DatabaseUtil.DatabaseOperation.NonQuery);
			strResult=commandDescription+" was executed.";
		}
		/*
		 * UploadRemoteDiscoveryResults:
		 * Here we take care of the results that were returned by a remote discovery operation:
		 * 	+ Refuse the upload when a listed table is not a table of this database
		 * 	+ Reconstruct the zipped file that contains all the tables
		 *  + Extract it to a temporary location
		 *  + For each listed table that has a field 'strSiteId', delete the rows of this site
		 *  + Copy each table from the uploaded HSQLDB database to the destination database
		 */
		if (commandDescription.compareToIgnoreCase("UploadRemoteDiscoveryResults")==0)
		{
			// The payload XML carries Zip (a base64 archive), SiteId and TablesListCSV. The steps
			// run in order: filter the tables, unpack the archive, open the unpacked HSQLDB
			// database, delete this site's rows, copy the tables, then clean up.
			useSuperClass=false;
			strResult="";
			Document doc=new Document(theXmlString);
			String strZip=doc.getValue("Zip",(String)null);
			String strSiteId=doc.getValue("SiteId");
			String strTablesToCopy=doc.getValue("TablesListCSV");
			String[] tables=null;
			// only the tables that hold the site's rows by its strSiteId are taken, not the server's list of the sites
			String strSiteTables="";
			// Each listed name is passed through knownTable before the column check. A table stays
			// in the list only if it has a strSiteId column and is not
			// tblRemoteDiscoveryRulesLocations, so the site registry is not copied. Example:
			// "tblDevices,tblRemoteDiscoveryRulesLocations" keeps only tblDevices, provided it has
			// strSiteId.
			for (String strTable:StringUtils.split(strTablesToCopy, ","))
			{
				if (DatabaseUtil.hasColumn(conn,knownTable(conn,strTable), "strSiteId") && strTable.compareToIgnoreCase("tblRemoteDiscoveryRulesLocations")!=0)
					strSiteTables+=strTable+",";
			}
			strTablesToCopy=strSiteTables;
			// The current time in milliseconds names both the temporary zip and the extraction
			// directory, and the directory name also carries the site id.
			Double pseudoRandom=Double.valueOf(System.currentTimeMillis());
			String strTempLocation=PathUtil.normalize(rootDir+"/temp/"+strSiteId+"_"+pseudoRandom.toString());
			String strTempZipFile=PathUtil.normalize(rootDir+"/temp/discoveryrule_"+pseudoRandom.toString()+".zip");
			FileUtil.writeFile(strTempZipFile, Base64Codec.decodeBytes(strZip));
			File fileTempLocation=new File(strTempLocation);
			//prepare the temporary storage area:
			FileUtil.prepareDirectory(fileTempLocation);
			// The directory was prepared just before this call. The zip file is deleted as soon as
			// it is unpacked.
			CompressionUilities.unzip(strTempZipFile,fileTempLocation.getAbsolutePath());
			File fileZip=new File(strTempZipFile);
			fileZip.delete();
			// The archive must contain an HSQLDB database named jilroyRemoteDiscovery, opened with
			// user sa and an empty password.
			Connection connLocal=DatabaseUtil.openConnection("org.hsqldb.jdbcDriver","jdbc:hsqldb:"+PathUtil.normalize(strTempLocation+"/jilroyRemoteDiscovery"), "sa", "");
			tables=StringUtils.split(strTablesToCopy, ",");
			// All deletes run before any copy, so this site's rows in every listed table are
			// replaced by the uploaded ones rather than merged. Each delete removes only rows
			// carrying this site id.
			for (String strTable:tables)
			{
				DatabaseUtil.execute(conn, "DELETE FROM "+strTable+" WHERE strSiteId = '"+escapeSqlLiteral(strSiteId)+"'", DatabaseUtil.DatabaseOperation.NonQuery);				
			}
			for (String strTable:tables)
			{
				// Copies each table from the uploaded database into the table of the same name on
				// the main connection.
				DatabaseUtil.copyTable(connLocal, strTable,conn, strTable);
			}
			if (connLocal!=null)
			{
				connLocal.close();
			}
			// Removes the extracted database after its connection is closed.
			FileUtil.deleteDirectory(fileTempLocation);			
		}
		if (commandDescription.compareToIgnoreCase("GetDiscoveryRulesProperties")==0)
		{
			// The payload is the same colon path as in SaveDiscoveryRulesProperties, sent as plain
			// text. The reply is the selected element's settings as parameter XML. map stays null
			// when the path names nothing, for example an unknown sub-item or a three-part path.
			useSuperClass=false;
			strResult="";
			Document doc=null;
			HashMap map=null;
			ensureDiscoveryTree(conn);
			String[] arrStrItemName=StringUtils.split(theXmlString, ":");
			String strItemName=arrStrItemName[0];
			DiscoveryItem item=discoveryTree.itemsByName.get(strItemName.toUpperCase());
			if (item==null)
			{
				throw new AuthException("Invalid Discovery Item name given:"+strItemName);
			}
			if (arrStrItemName.length==1)
			{
				map=item.toMap();
			}
			else
			{
				String strMethod=null;
				if (arrStrItemName.length>1)
				{
					Discoverable disco=item.findItem(arrStrItemName[1]);
					if (disco!=null)
					{
						if (disco.getType().compareToIgnoreCase("DiscoveryCondition")==0)
						{
							map=((Condition)disco).toMap();
						}
						else
						{
							DiscoveryFieldItem fieldItem=(DiscoveryFieldItem)disco;
							if (arrStrItemName.length==2)
							{
								map=fieldItem.toMap();
							}
							if (arrStrItemName.length==4 )
							{	
								String strDataParserId=arrStrItemName[2];
								String nodeId=arrStrItemName[3];
								DataParser dataParser=fieldItem.getDataParser(strDataParserId);
								if (dataParser!=null)
								{
									ParserNode parserNode=dataParser.findById(nodeId);
									// Unlike the save branch, a node is read only when its type
									// contains SKIP or PARSER. A node that matches neither leaves
									// map null.
									if (parserNode.getNodeType().toUpperCase().indexOf("SKIP")!=-1)
									{
										LocatorParser locator=(LocatorParser)parserNode;
										map=locator.toConfig();
									}
									if (parserNode.getNodeType().toUpperCase().indexOf("PARSER")!=-1)
									{
										BaseParser baseParser =(BaseParser)parserNode;
										map=baseParser.toConfig();
									}
								}
							}
						}
					}
				}
			}
			strResult=strResult+ParameterMaps.toXml(map);
		}
		if (commandDescription.compareToIgnoreCase("RefreshDiscoveryRulesTree")==0)
		{
			// Only drops the cached tree. The next command that calls ensureDiscoveryTree reloads
			// it from disk.
			useSuperClass=false;
			discoveryTree=null;
			strResult="";
		}
		if (commandDescription.compareToIgnoreCase("NewDiscoveryItem")==0)
		{
			// The payload is "Parent:RelativePath". The last element of the path becomes the item
			// name and must not already be used in the tree. The file lives under
			// rootDir/conf/discoveryrules.
			useSuperClass=false;
			strResult="New Discovery Item was added";
			ensureDiscoveryTree(conn);
			String[] arrStrItemName=StringUtils.split(theXmlString, ":");
			String strSelectedPath=arrStrItemName[0];
			String strFullPathItemName=PathUtil.normalize(rootDir+"/conf/discoveryrules/"+arrStrItemName[1]);
			String fileName=new File(strFullPathItemName).getName();
			if (discoveryTree.itemsByName.get(fileName.toUpperCase())!=null)
			{
				throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
						"NetworkDiscoveryServerSideUtilities:A node with the given name already exists.");
			}
			LineDiscovery newItem=new LineDiscovery(null,discoveryTree,strFullPathItemName);
			newItem.name=fileName;
			newItem.type="Line";
			// A parent of "Root" makes a top-level item, listed among the exposed items. Any other
			// parent is looked up and, when found, gets the new name added to its children and is
			// saved. An unknown parent leaves the new item with no link.
			if (strSelectedPath.compareToIgnoreCase("Root")!=0)
			{
				DiscoveryItem parentItem=discoveryTree.itemsByName.get(strSelectedPath.toUpperCase());
				if (parentItem!=null)
				{
					newItem.parentNameList=strSelectedPath;
					parentItem.addToChildrenList(fileName);
					parentItem.save();
				}
			}
			else
			{
				newItem.isRoot=true;
				discoveryTree.exposedItems.put(fileName,newItem);
			}
			discoveryTree.itemsByName.put(fileName.toUpperCase(),newItem);
			newItem.save();
			// After saving, the tree is rebuilt from disk so that parent and child links match the
			// saved files.
			discoveryTree=null;
			ensureDiscoveryTree(conn);
		}
		if (commandDescription.compareToIgnoreCase("NewDiscoveryFieldItem")==0)
		{
			// The payload is "Item:FieldName". The new field item is a DirectFieldItem of type
			// String, and the name must not already be a field of that item. Nothing happens when
			// the item is unknown.
			useSuperClass=false;
			strResult="New Field Item was added";
			ensureDiscoveryTree(conn);
			String[] arrStrItemName=StringUtils.split(theXmlString, ":");
			String strSelectedPath=arrStrItemName[0];
			String strSelectedItemName=arrStrItemName[1];
			DiscoveryItem discoveryItem=discoveryTree.itemsByName.get(strSelectedPath.toUpperCase());
			if (discoveryItem!=null)
			{
				if (discoveryItem.fieldItemsByName.get(strSelectedItemName.toUpperCase())!=null)
				{
					throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
							"NetworkDiscoveryServerSideUtilities:A node with the given name already exists.");
				}
				DirectFieldItem newItem=new DirectFieldItem(null,discoveryItem);
				newItem.tableField=strSelectedItemName;
				newItem.fieldType="String";
				if (discoveryItem!=null)
				{
					discoveryItem.fieldItemsByName.put(strSelectedItemName.toUpperCase(), newItem);
					discoveryItem.fieldItems.add(newItem);
					discoveryItem.save();
				}
			}
		}
		if (commandDescription.compareToIgnoreCase("NewDiscoveryCondition")==0)
		{
			// The payload is "Item:ConditionName". The new condition is a FieldsCompareCondition
			// registered in both the item's name map and its ordered list, and then the item is
			// saved.
			useSuperClass=false;
			strResult="New Discovery condition was added";
			ensureDiscoveryTree(conn);
			String[] arrStrItemName=StringUtils.split(theXmlString, ":");
			String strSelectedPath=arrStrItemName[0];
			String strSelectedItemName=arrStrItemName[1];
			DiscoveryItem discoveryItem=discoveryTree.itemsByName.get(strSelectedPath.toUpperCase());
			if (discoveryItem!=null)
			{
				if (discoveryItem.fieldItemsByName.get(strSelectedItemName.toUpperCase())!=null)
				{
					throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
							"NetworkDiscoveryServerSideUtilities:A node with the given name already exists.");
				}
				Condition newItem=new FieldsCompareCondition(null,discoveryItem);
				newItem.name=strSelectedItemName;
				if (discoveryItem!=null)
				{
					discoveryItem.conditionsByName.put(strSelectedItemName.toUpperCase(), newItem);
					discoveryItem.conditions.add(newItem);
					discoveryItem.save();
				}
			}
		}
		if (commandDescription.compareToIgnoreCase("NewDataParser")==0)
		{
			// The payload is "Item:Field". On success the reply is the new parser's id, which the
			// GUI uses to address it; otherwise it stays the "No Data Parser was added" text. The
			// item is saved whenever it exists.
			useSuperClass=false;
			strResult="No Data Parser was added";
			ensureDiscoveryTree(conn);
			String[] arrStrItemName=StringUtils.split(theXmlString, ":");
			String strSelectedPath=arrStrItemName[0];
			String strSelectedItemName=arrStrItemName[1];
			DiscoveryItem discoveryItem=discoveryTree.itemsByName.get(strSelectedPath.toUpperCase());
			if (discoveryItem!=null)
			{
				DiscoveryFieldItem fieldItem=(DiscoveryFieldItem)discoveryItem.findItem(strSelectedItemName.toUpperCase());
				if (fieldItem!=null)
				{
					DataParser dataParser =new DataParser(null,fieldItem,null, null,this.log, null);
					fieldItem.dataParsers.add(dataParser);
					strResult=dataParser.dataParserId;
				}
				discoveryItem.save();
			}
		}
		if (   (commandDescription.compareToIgnoreCase("NewParagraphParser")==0)
				||(commandDescription.compareToIgnoreCase("NewTableParser")==0)
				||(commandDescription.compareToIgnoreCase("NewLineParser")==0)
			    ||(commandDescription.compareToIgnoreCase("NewFieldParser")==0)
			    ||(commandDescription.compareToIgnoreCase("NewRegexFieldArrayParser")==0)
				||(commandDescription.compareToIgnoreCase("NewPositionHead")==0)
				||(commandDescription.compareToIgnoreCase("NewPositionTail")==0)
				||(commandDescription.compareToIgnoreCase("NewLocatorText")==0)
				||(commandDescription.compareToIgnoreCase("NewLocatorLine")==0)
				||(commandDescription.compareToIgnoreCase("NewLocatorWord")==0)
				||(commandDescription.compareToIgnoreCase("NewLocatorChar")==0)
				)
		{
			// The payload is "Item:Field:DataParserId:NodeId", where NodeId is the node that will
			// receive the new element. The reply is the new node's id, or the "No New Parser
			// element was added" text when any step of the path is missing.
			useSuperClass=false;
			strResult="No New Parser element was added";
			ensureDiscoveryTree(conn);
			String[] arrStrItemName=StringUtils.split(theXmlString, ":");
			String strSelectedPath=arrStrItemName[0];
			String strSelectedItemName=arrStrItemName[1];
			String strDataParserId=arrStrItemName[2];
			String strNodeId=arrStrItemName[3];
			DiscoveryItem discoveryItem=discoveryTree.itemsByName.get(strSelectedPath.toUpperCase());
			if (discoveryItem!=null)
			{
				DiscoveryFieldItem fieldItem=(DiscoveryFieldItem)discoveryItem.findItem(strSelectedItemName.toUpperCase());
				if (fieldItem!=null)
				{
					DataParser dataParser=fieldItem.getDataParser(strDataParserId);
					if (dataParser!=null)
					{
						ParserNode parserNode=dataParser.findById(strNodeId);
						if (parserNode!=null)
						{
							ParserNode parserNewNode=null;	
							// The family is chosen by a substring of the command name: names
							// containing Parser add parsers, Position adds head or tail positions,
							// and Locator adds skip locators. Example: NewLocatorWord contains
							// only Locator, so it builds a SkipWordsParser.
							if (commandDescription.indexOf("Parser")>-1)
							{
								BaseParser parent=null;
								// A parser added directly under the data parser gets a null parent
								// parser. Under another parser it is nested in that parser.
								if (BaseParser.isParserType(parserNode.getNodeType()))
								{
									parent=(BaseParser)parserNode;
								}
								//NewParagraphParser
								if(commandDescription.compareToIgnoreCase("NewParagraphParser")==0)
								{
									parserNewNode=new ParagraphParser(dataParser,parent, null, "ParagraphParser", null, null, null, null);
								}
								//NewTableParser
								if(commandDescription.compareToIgnoreCase("NewTableParser")==0)
								{
									parserNewNode=new TableParser(dataParser,parent, null, "TableParser", null, null, null, null);
								}
								//NewLineParser
								if(commandDescription.compareToIgnoreCase("NewLineParser")==0)
								{
									parserNewNode=new LineParser(dataParser,parent, null, "LineParser", null, null, null, null);
								}
								//NewFieldParser
								if(commandDescription.compareToIgnoreCase("NewFieldParser")==0)
								{
									parserNewNode=new FieldParser(dataParser,parent, null, "FieldParser", null, null, null, null);
								}
								//NewRegexFieldArrayParser
								if(commandDescription.compareToIgnoreCase("NewRegexFieldArrayParser")==0)
								{
									parserNewNode=new RegexFieldArrayParser(dataParser,parent, null, "RegexFieldArrayParser", null, null, null, null);
								}
							}
							
							if (commandDescription.indexOf("Position")>-1)
							{
								//NewPositionHead
								if(commandDescription.compareToIgnoreCase("NewPositionHead")==0)
								{
									// Positions need the selected node to be a BaseParser, and
									// locators need a Position. Any other node makes these casts
									// throw ClassCastException.
									parserNewNode=new HeadPosition((BaseParser)parserNode,null, "HeadPosition", null, null, null, null);
								}
								//NewPositionTail
								if(commandDescription.compareToIgnoreCase("NewPositionTail")==0)
								{
									parserNewNode=new TailPosition((BaseParser)parserNode,null, "TailPosition", null, null, null, null);
								}
							}

							if (commandDescription.indexOf("Locator")>-1)
							{	
								//NewLocatorText
								if(commandDescription.compareToIgnoreCase("NewLocatorText")==0)
								{
									parserNewNode=new SkipTextParser((Position)parserNode,null, "SkipText", null, null, null, null);
								}
								//NewLocatorLine
								if(commandDescription.compareToIgnoreCase("NewLocatorLine")==0)
								{
									parserNewNode=new SkipLinesParser((Position)parserNode,null, "SkipLines", null, null, null, null);
								}
								//NewLocatorWord
								if(commandDescription.compareToIgnoreCase("NewLocatorWord")==0)
								{
									parserNewNode=new SkipWordsParser((Position)parserNode,null, "SkipWords", null, null, null, null);
								}
								//NewLocatorChar
								if(commandDescription.compareToIgnoreCase("NewLocatorChar")==0)
								{
									parserNewNode=new SkipCharsParser((Position)parserNode,null, "SkipChars", null, null, null, null);
								}
							}
							if (parserNewNode!=null)
							{
								// The node type is passed so the receiving node can tell which
								// kind of child it gets.
								parserNode.addChild(parserNewNode, parserNewNode.getNodeType());
								strResult=parserNewNode.getId();
							}
						}
					}
				}
				discoveryItem.save();
			}
		}
		if (   (commandDescription.compareToIgnoreCase("DeleteDiscoveryRulesItem")==0))
		{
			// The payload is "SelectedItem#SelectedPath#Type#Name", split on '#'. For a
			// DiscoveryItem, Name is the item and SelectedPath its parent, and removeFromParent
			// unlinks it; no save is called here for that case. For a condition or field item,
			// SelectedPath is the owning item and Name the element to drop.
			useSuperClass=false;
			strResult="Element was deleted";
			ensureDiscoveryTree(conn);
			String[] arrStrItemName=StringUtils.split(theXmlString, "#");
			String strSelectedItemName=arrStrItemName[0];
			String strSelectedPath=arrStrItemName[1];
			String strType=arrStrItemName[2];
			String strName=arrStrItemName[3];
			DiscoveryItem discoveryItem=null;
			//If the element to be deleted is a DiscoveryItem, we need to use the
			//  parent
			if (strType.compareToIgnoreCase("DiscoveryItem")==0)
			{
				discoveryItem=discoveryTree.itemsByName.get(strName.toUpperCase());
				strSelectedItemName=strName;
			}
			else
			{
				discoveryItem=discoveryTree.itemsByName.get(strSelectedPath.toUpperCase());
				strSelectedItemName=strSelectedPath;
			}
			if (strType.compareToIgnoreCase("DiscoveryItem")==0)
			{
				discoveryItem.removeFromParent(strSelectedPath);
			}
			else
			{
				if (strType.compareToIgnoreCase("DiscoveryCondition")==0)
				{
					Condition condItem=discoveryItem.conditionsByName.get(strName.toUpperCase());
					if (condItem!=null)
					{
						// The element is removed from both the name map and the ordered list,
						// since each keeps its own reference.
						Condition condItemRemoved=discoveryItem.conditionsByName.remove(condItem.name.toUpperCase());
						discoveryItem.conditions.remove(condItemRemoved);
					}
				}
				if (strType.compareToIgnoreCase("FieldItem")==0)
				{
					DiscoveryFieldItem fieldItem=discoveryItem.fieldItemsByName.get(strName.toUpperCase());
					if (fieldItem!=null)
					{
						discoveryItem.fieldItemsByName.remove(strName.toUpperCase());
						discoveryItem.fieldItems.remove(fieldItem);
					}
				}
				discoveryItem.save();
			}
			// Rebuilt so that the GUI sees the tree as stored.
			discoveryTree=null;
			ensureDiscoveryTree(conn);
		}
		if ( (commandDescription.compareToIgnoreCase("DeleteDataParserItem")==0))
		{
			// The payload is "Item:Field:DataParserId:NodeId". When NodeId equals DataParserId,
			// the whole data parser is removed from the field. Otherwise the node is detached from
			// its parent, and a node without a parent is left in place.
			useSuperClass=false;
			strResult="Element was deleted";
			ensureDiscoveryTree(conn);
			String[] arrStrItemName=StringUtils.split(theXmlString, ":");
			String strSelectedItemName=arrStrItemName[0];
			String strSelectedPath=arrStrItemName[1];		
			String strDataParserId=arrStrItemName[2];
			String strNodeId=arrStrItemName[3];
			DiscoveryItem discoveryItem=null;
			discoveryItem=discoveryTree.itemsByName.get(strSelectedItemName.toUpperCase());
			if (discoveryItem!=null)
			{
				DiscoveryFieldItem fieldItem=(DiscoveryFieldItem)discoveryItem.findItem(strSelectedPath);
				if (fieldItem!=null)
				{
					DataParser dataParser=fieldItem.getDataParser(strDataParserId);
					if (dataParser!=null)
					{
						if (strDataParserId.compareToIgnoreCase(strNodeId)==0)
						{
							fieldItem.dataParsers.remove(dataParser);
						}
						else
						{
							ParserNode parserNode=dataParser.findById(arrStrItemName[3]);
							if (parserNode!=null)
							{
								ParserNode parent=parserNode.getParent();
								if (parent!=null)
								{
									parent.removeChild(parserNode);
								}
							}
						}
						discoveryItem.save();
					}
				}
			}
			discoveryTree=null;
			ensureDiscoveryTree(conn);
		}
		//"Paste Into","Cut","Copy","Paste Before", "Paste After":
		if (commandDescription.compareToIgnoreCase("PasteDiscoveryItemToDirectory")==0)
		{
			// The payload is "Action:TargetPath:Id#Owner#Type#Name", and the clipboard element is
			// a discovery item. For type DiscoveryItem the fourth field names it; otherwise the
			// second field, its owning item, is used. The target path, with a leading "Root/"
			// stripped, is resolved under the rules directory, and its last element becomes the
			// copy's name.
			useSuperClass=false;       
			strResult="Paste completed";
			ensureDiscoveryTree(conn);
			DiscoveryItem itemFrom=null;
			DiscoveryItem itemTo=null;                                                                                     
			String[] arrStrItemName=StringUtils.split(theXmlString, ":",4);

		    String strSelectedPath=null;
			String strSelectedFromPath=null;
			String strSelectedItemName=null;
			
		    String strFromType=null;
		    String strFromName=null;
		    String strFromId=null;
		    String strFromParent=null;
		    String strAction=arrStrItemName[0];
			String[] arr=null;
		    if (arrStrItemName.length>1)
		    {
		    	strSelectedPath=arrStrItemName[1];
		    	if	(strSelectedPath.toUpperCase().indexOf("Root/".toUpperCase())==0)
		    	{
		    		// "Root/" is five characters, so "Root/net/core" becomes "net/core" and
		    		// resolves to rulesDir/net/core.
		    		strSelectedPath=strSelectedPath.substring(5);
		    	}
		    	strSelectedFromPath=PathUtil.normalize(discoveryTree.rulesDir+"/"+strSelectedPath);
		    }			
		    strSelectedPath=arrStrItemName[1];		    
		    if (arrStrItemName.length>2)
		    {
				arr=arrStrItemName[2].split("#");
			    strFromId=arr[0];
			    strFromName=arr[1];
			    strFromType=arr[2];
			    strFromParent=arr[3];
		    }

		    if (strFromType.compareToIgnoreCase("DiscoveryItem")==0)
		    {
				itemFrom=discoveryTree.itemsByName.get(strFromParent.toUpperCase());
				strSelectedItemName=strFromParent;
		    }
		    else
		    {
				itemFrom=discoveryTree.itemsByName.get(strFromName.toUpperCase());
				strSelectedItemName=strFromName;
		    }
		    if (itemFrom==null)
		    	{
		    		throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 
		    				11003,"NetworkDiscoveryServerSideUtilities:Invalid nodes were selected. Retry!");		    		
		    	}
		    	
            File newProvisioningDir=new File(discoveryTree.rulesDir+"/"+strSelectedItemName);
            File currentProvisioningDir=new File(strSelectedFromPath);
             
			File provisioningParent=currentProvisioningDir.getParentFile();

			if (!provisioningParent.exists()) provisioningParent.mkdirs();	
			String newName=currentProvisioningDir.getName();
			// A last path element equal to the source's own name means pasting onto itself, and
			// the source is just marked as a top-level item. Any other name must be unused, and a
			// copy is created in that directory as a top-level exposed item.
			if ((newName!=null)&&(newName.compareToIgnoreCase(strFromParent)!=0))
			{
				if (discoveryTree.itemsByName.get(newName.toUpperCase())!=null)
				{
					throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
							"NetworkDiscoveryServerSideUtilities:A node with the given name already exists.");
				}
				else
				{
					itemTo=itemFrom.createCopy(currentProvisioningDir);
					itemTo.isRoot=true;
					discoveryTree.itemsByName.put(itemTo.name.toUpperCase(), itemTo);
					if (itemTo.isRoot)
					{
						discoveryTree.exposedItems.put(itemTo.name.toUpperCase(), itemTo);
					}
					//Fix parent referenced in DiscoveryRules in memory:
					Boolean reloadTree=false;
					// Items whose parent list names the source are its children. Appending the
					// copy's name makes each of them a child of the copy as well, and each is
					// saved.
					for (DiscoveryItem parentItem:discoveryTree.itemsByName.values())
					{
						String[] parents=StringUtils.split(parentItem.parentNameList, ",");	
						HashMap pMap=new HashMap();
						for (String parent:parents)
						{
							pMap.put(parent,1);
						}
						if (   (itemFrom!=null)
							&& (pMap.containsKey(itemFrom.name))
							)
						{
							parentItem.parentNameList=parentItem.parentNameList+","+itemTo.name;
							parentItem.save();
							reloadTree=true;
						}
					}
					if (reloadTree)
					{
						ensureDiscoveryTree(conn);
					}
					// For a cut, the source's name is removed from the copy's parents and the copy
					// from the source's children, so the copy no longer hangs under the original.
					if (strAction.compareToIgnoreCase("CutDiscoveryRulesEntry")==0)
					{
						String[] parents=StringUtils.split(itemTo.parentNameList,",");
						if (itemFrom!=null)
						{
							parents=ArrayUtils.removeAllIgnoreCase(parents, itemFrom.name);
							itemFrom.childItems.remove(itemTo.name);
							itemFrom.save();
						}
						else
						{
							discoveryTree.exposedItems.remove(itemFrom.name.toUpperCase());
						}
						itemTo.parentNameList=ArrayUtils.join(parents, ",");						
					}
					itemTo.save();
				}
			}
			else
			{
				itemFrom.isRoot=true;
				itemFrom.save();
			}
			// Reloaded from disk after saving, so in-memory links match the files.
			discoveryTree=null;
			ensureDiscoveryTree(conn);
		} 
		if (   (commandDescription.compareToIgnoreCase("PasteIntoDiscoveryRulesEntry")==0)
			|| (commandDescription.compareToIgnoreCase("PasteBeforeDiscoveryRulesItem")==0)
			|| (commandDescription.compareToIgnoreCase("PasteAfterDiscoveryRulesItem")==0)
		    || (commandDescription.compareToIgnoreCase("PasteBeforeDiscoveryRulesEntry")==0)       
		    || (commandDescription.compareToIgnoreCase("PasteAfterDiscoveryRulesEntry")==0) )
		{
			// The payload is "Action:Selected:Clipboard[:NewName]", where Selected and Clipboard
			// are each "Id#Name#Type#Parent". For type DiscoveryItem the fourth field is the item
			// and the second its parent; for conditions and field items the second field is the
			// owning item and the fourth the element. The From variables describe the paste
			// destination, and the To variables describe the clipboard element.
			useSuperClass=false;       
			strResult="Paste completed";
			ensureDiscoveryTree(conn);
			DiscoveryItem itemFrom=null;
			DiscoveryItem itemTo=null;                                                                                    
			DiscoveryItem item2add=null;
			String[] arrStrItemName=StringUtils.split(theXmlString, ":",4);

		    String strSelectedItemName=null;
			String strSelectedPath=null;
		    String strFromType=null;
		    String strFromName=null;
		    String strFromId=null;
		    String strFromParent=null;
		    String strToId=null;
		    String strToType=null;
		    String strToName=null;
		    String strToParent=null;		    
		    String strNewName=null;
		    String strAction=arrStrItemName[0];
			String[] arr=null;		    
		    if (arrStrItemName.length>1)
		    {
				arr=arrStrItemName[1].split("#");
			    strFromId=arr[0];
			    strFromName=arr[1];
			    strFromType=arr[2];
			    strFromParent=arr[3];
		    }
		    // itemFrom is the destination item: the selected item itself, or the owner of the
		    // selected condition or field.
		    if (strFromType.compareToIgnoreCase("DiscoveryItem")==0)
		    {
				itemFrom=discoveryTree.itemsByName.get(strFromParent.toUpperCase());
				strSelectedItemName=strFromParent;
		    }
		    else
		    {
				itemFrom=discoveryTree.itemsByName.get(strFromName.toUpperCase());
				strSelectedItemName=strFromName;
		    }

		    if (arrStrItemName.length>2)
		    {
				arr=arrStrItemName[2].split("#");
			    strToId=arr[0];
			    strToName=arr[1];
			    strToType=arr[2];
			    // The clipboard's fourth field is cut at its first ':'. Without an explicit
			    // NewName, that first piece is reused as the name, so the element keeps its own
			    // name.
			    arr=arr[3].split(":");
			    strToParent=arr[0];
			    if (arrStrItemName.length>3)
			    {
			    	strNewName=arrStrItemName[3];
			    }
			    else
			    {
			    	strNewName=arr[0];
			    }
		    }
		    // itemTo is the item the clipboard element comes from: the item itself for
		    // DiscoveryItem, otherwise its owner.
		    if (strToType.compareToIgnoreCase("DiscoveryItem")==0)
		    {
				itemTo=discoveryTree.itemsByName.get(strToParent.toUpperCase());
				strSelectedPath=strToParent;
		    }
		    else
		    {
				itemTo=discoveryTree.itemsByName.get(strToName.toUpperCase());
				strSelectedPath=strToName;
		    }
		    
		    if (strAction==null)
		    	{
		    		throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
						"NetworkDiscoveryServerSideUtilities:Invalid nodes were selected. Retry!");		    		
		    	}
		    // Before and After need a sibling position, so they are refused on the Root node. Into
		    // is refused on a condition or field item, which cannot hold children, and Before and
		    // After also require both elements to be of the same type.
		    if (   (   (commandDescription.compareToIgnoreCase("PasteBeforeDiscoveryRulesEntry")==0)
		    		|| (commandDescription.compareToIgnoreCase("PasteAfterDiscoveryRulesEntry")==0)
		    	   )
		    		&&
		    		(	(strSelectedItemName.compareToIgnoreCase("Root")==0)
		    			||(strFromName.compareToIgnoreCase("Root")==0)
		    		)
		    	)
		    	{
		    		throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
							"NetworkDiscoveryServerSideUtilities:Paste before and Paste after are not valid to this target.");		    		
		    	}
		    if (   (commandDescription.compareToIgnoreCase("PasteIntoDiscoveryRulesEntry")==0)
		    		&&
		    		(	(strFromType.compareToIgnoreCase("FieldItem")==0)
		    			||
		    			(strFromType.compareToIgnoreCase("DiscoveryCondition")==0)
		    		)
		    	)
		    	{
		    		throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
							"NetworkDiscoveryServerSideUtilities:Paste into is not allowed to this Item.");		    		
		    	}
		    
		    if (   (commandDescription.compareToIgnoreCase("PasteBeforeDiscoveryRulesEntry")==0)
		    		|| (commandDescription.compareToIgnoreCase("PasteAfterDiscoveryRulesEntry")==0)
		    	)
		    {
		    	if (strFromType.compareToIgnoreCase(strToType)!=0)
		    	{
		    		throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
							"NetworkDiscoveryServerSideUtilities:Paste Before/After is not allowed to elements of different types.");		    		
		    	}
			}
			if (strToType.compareToIgnoreCase("DiscoveryItem")==0)
			{
		    	// item2add is the discovery item being pasted, and it must exist.
		    	item2add=discoveryTree.itemsByName.get(strToParent.toUpperCase());
		    	if (item2add==null)
		    	{
		    		throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
							"NetworkDiscoveryServerSideUtilities:Invalid nodes were selected. Retry!");		    		
		    	}
		    	String[] parentsAux=StringUtils.split(item2add.parentNameList, ","); 
		    	if ((parentsAux==null)||(itemFrom==null)||(Arrays.binarySearch(parentsAux, itemFrom.name)<0))
		    	{
					// When the destination is not yet among the pasted item's parents, a paste
					// other than a cut is refused as a loop if itemFrom.containsItem(item2add) is
					// true.
					if (   (strAction.compareToIgnoreCase("CutDiscoveryRulesEntry")!=0)
						&& (itemFrom.containsItem(item2add)==true) 
						)
					{
			    		throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
								"NetworkDiscoveryServerSideUtilities:A loop was created in the path.");		    		
					}
			    	if (itemFrom!=null)
			    	{
				    	// A new name that belongs to another item is refused. When the new name is
				    	// free, the item is renamed, moved to rootDir/conf/discoveryrules/NewName
				    	// with the destination as its only parent, and saved. When the name is
				    	// already its own, the destination is appended to its parents.
				    	if ((strToParent.compareToIgnoreCase(strNewName)!=0)&&(discoveryTree.itemsByName.get(strNewName.toUpperCase())!=null))
					    {
					    		throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
										"NetworkDiscoveryServerSideUtilities:A paste . was done " +
												"to a different node with the same name was done. Delete target first!.");		    		
					    }
				    	else
				    	{
					    		if (discoveryTree.itemsByName.get(strNewName.toUpperCase())==null)
					    		{
					    			item2add.parentNameList=itemFrom.name;
									item2add.location=PathUtil.normalize(rootDir+"/conf/discoveryrules/"+strNewName);								
					    			item2add.name=strNewName;
					    			item2add.save();
					    		}
					    		else
					    		{
					    			item2add.parentNameList=item2add.parentNameList+","+itemFrom.name;
					    		}
					    		// Appending to an empty parent list leaves a leading comma, for
					    		// example "" becomes ",Core", which is stripped to "Core".
					    		if (item2add.parentNameList.substring(0,1).compareTo(",")==0)
					    		{
					    			item2add.parentNameList=item2add.parentNameList.substring(1);
					    		}
					    		parentsAux=StringUtils.split(item2add.parentNameList,",");
				    	}
			    	}
		    	}
		    	// for Cut command:
		    	if (   (strAction.compareToIgnoreCase("CutDiscoveryRulesEntry")==0)
		    	    &&(  (( itemTo!=null) && (itemFrom!=null) && (itemFrom.name.compareToIgnoreCase(itemTo.name)!=0))
		    	          || ((itemTo!=null) && (itemFrom==null))
		    	       )
		    		)		    	    
		    	{
					// For a cut, the clipboard's old owner (its second field) is dropped from the
					// pasted item's parents, and the pasted item is dropped from itemTo's
					// children.
					parentsAux=ArrayUtils.removeAllIgnoreCase(parentsAux, strToName);
					item2add.parentNameList=ArrayUtils.join(parentsAux,",");
					itemTo.childItems.remove(item2add.name); 
		    	}				
				// The directory for NewName decides whether a copy is needed. When its name
				// differs from the clipboard's fourth field, a copy is created there, registered,
				// and pasted instead of the original; for a cut, the original is unlinked as
				// above.
				String provisioningSourceDir=PathUtil.normalize(rootDir+"/conf/discoveryrules/"+strNewName);
				File currentProvisioningDir=new File(provisioningSourceDir);
				File provisioningParent=currentProvisioningDir.getParentFile();
				if (!provisioningParent.exists()) provisioningParent.mkdirs();	
				String newName=currentProvisioningDir.getName();
				if ((newName!=null)&&(newName.compareToIgnoreCase(strToParent)!=0))
				{
					if (discoveryTree.itemsByName.get(newName.toUpperCase())!=null)
					{
						throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
								"NetworkDiscoveryServerSideUtilities:A node with the given name already exists.");
					}
					else
					{
						DiscoveryItem copiedItem=item2add.createCopy(currentProvisioningDir);
						discoveryTree.itemsByName.put(copiedItem.name.toUpperCase(), copiedItem);
						if (strAction.compareToIgnoreCase("CutDiscoveryRulesEntry")==0)
						{
							item2add.parentNameList=ArrayUtils.join(ArrayUtils.removeAllIgnoreCase(parentsAux, strToName),",");
							itemTo.childItems.remove(item2add.name);
						}
						item2add=copiedItem;
					}
				}
				// A destination that already has a child with the pasted name is refused before
				// the child is added.
				if ((itemFrom!=null)&&(itemFrom.childItems.containsKey(item2add.name)))
				{
					throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
					"NetworkDiscoveryServerSideUtilities:An entry with the given name already exists.");
				}
				if (itemFrom!=null)
				{
					itemFrom.childItems.put(item2add.name, item2add);
				}
		    }
		    else
		    {
			    if (strToType.compareToIgnoreCase("DiscoveryCondition")==0)
			    {
				    // discoTo is the anchor condition in the destination, looked up by the
				    // selected element's fourth field. discoFrom is the clipboard condition in its
				    // owning item. The anchor may be missing only for Paste Into.
				    Condition discoTo=itemFrom.conditionsByName.get(strFromParent.toUpperCase());
				    Condition discoFrom=itemTo.conditionsByName.get(strToParent.toUpperCase());				    
				    if ((discoFrom==null) || ((discoTo==null)&&(commandDescription.compareToIgnoreCase("PasteIntoDiscoveryRulesEntry")!=0)))
				    {
			    		throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
								"NetworkDiscoveryServerSideUtilities:Invalid nodes were selected. Retry!");		    		
				    }
				    // A cut moves the original object out of its owner. Any other action pastes a
				    // copy, so the source keeps its condition.
				    if (strAction.compareToIgnoreCase("CutDiscoveryRulesEntry")==0)
				    {
				    	itemTo.conditionsByName.remove(discoFrom.name.toUpperCase());
				    	itemTo.conditions.remove(discoFrom);
				    }
				    else
				    {
				    	discoFrom=discoFrom.copy();
				    }
			    	if ((strNewName!=null)&&(strNewName.compareToIgnoreCase(strToParent)!=0))
			    	{
			    		discoFrom.name=strNewName;
			    	}
					if (itemFrom.conditionsByName.containsKey(discoFrom.name.toUpperCase()))
					{
						throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
						"NetworkDiscoveryServerSideUtilities:An entry with the given name already exists.");
					}
					itemFrom.conditionsByName.put(discoFrom.name.toUpperCase(),discoFrom);
					// Counts positions up to the anchor; without an anchor the loop runs to the
					// end and i equals the list size. Example: with conditions [a,b,c] and anchor
					// b, i=1, so Before inserts at 1 giving [a,x,b,c] and After inserts at 2
					// giving [a,b,x,c]. With no anchor the condition is appended.
					Integer i=0;
					for (Condition cond:itemFrom.conditions)
					{
						if ((discoTo!=null)&&(cond.name.compareToIgnoreCase(discoTo.name.toUpperCase())==0))
						{
							break;
						}
						i++;
					}
				    if (commandDescription.compareToIgnoreCase("PasteBeforeDiscoveryRulesEntry")==0)
				    {
				    	itemFrom.conditions.add(i,discoFrom);
				    }
				    else
				    {
				    	if (i<itemFrom.conditions.size())
				    		{
				    			i=i+1;
				    		}
				    	itemFrom.conditions.add(i,discoFrom);
				    }
			    }			    
			    if (strToType.compareToIgnoreCase("FieldItem")==0)
			    {
				    // Here discoTo is the clipboard field item, taken from its owner by the fourth
				    // field. The anchor in the destination is found below by a tableField equal to
				    // the selected element's fourth field.
				    DiscoveryFieldItem discoTo=itemTo.fieldItemsByName.get(strToParent.toUpperCase());
				    if (discoTo==null)
				    {
			    		throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
								"NetworkDiscoveryServerSideUtilities:Invalid nodes were selected. Retry!");		    		
				    }
				    if (strAction.compareToIgnoreCase("CutDiscoveryRulesEntry")==0)
				    {
				    	itemTo.fieldItemsByName.remove(strToParent.toUpperCase());
				    	itemTo.fieldItems.remove(discoTo);
				    }
				    else
				    {
				    	discoTo=discoTo.copy();
				    }
			    	if ((strNewName!=null)&&(strNewName.compareToIgnoreCase(strToParent)!=0))
			    	{
			    		discoTo.tableField=strNewName;
			    	}
					if (itemFrom.fieldItemsByName.containsKey(discoTo.tableField.toUpperCase()))
					{
						throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
						"NetworkDiscoveryServerSideUtilities:An entry with the given name:"+discoTo.tableField+ " already exists.");
					}
					itemFrom.fieldItemsByName.put(discoTo.tableField.toUpperCase(),discoTo);
				    // Paste Into appends. Before and After insert next to the anchor, and append
				    // when it is not found.
				    if (commandDescription.compareToIgnoreCase("PasteIntoDiscoveryRulesEntry")==0)
				    {
				    	itemFrom.fieldItems.add(discoTo);
				    }
				    else
				    {
						Integer i=0;
						for (DiscoveryFieldItem field:itemFrom.fieldItems)
						{
							if (field.tableField.compareToIgnoreCase(strFromParent.toUpperCase())==0)
							{
								break;
							}
							i++;
						}
					    if (commandDescription.compareToIgnoreCase("PasteBeforeDiscoveryRulesEntry")==0)
					    {
					    	itemFrom.fieldItems.add(i,discoTo);
					    }
					    if (commandDescription.compareToIgnoreCase("PasteAfterDiscoveryRulesEntry")==0)
					    {
					    	if (i<itemFrom.fieldItems.size())
					    		{
					    			i++;
					    		}
					    	itemFrom.fieldItems.add(i,discoTo);
					    }
				    }
			    }
		    }
		    // Every touched item is saved and the tree is reloaded, so maps changed only in
		    // memory, such as the copy registered above, are replaced by what was stored.
		    if (item2add!=null)
		    {
			    item2add.save();
		    }
		    if (itemTo!=null)
		    {
		    	itemTo.save();
		    }
		    if (itemFrom!=null)
		    {
			    itemFrom.save();
		    }
		    discoveryTree=null;
		    ensureDiscoveryTree(conn);
		}
		//"Paste Into","Cut","Copy","Paste Before", "Paste After":
		if (   (commandDescription.compareToIgnoreCase("PasteIntoDataParserItem")==0)
			|| (commandDescription.compareToIgnoreCase("PasteBeforeDataParserItem")==0)
			|| (commandDescription.compareToIgnoreCase("PasteAfterDataParserItem")==0) )
		{
			// The payload XML names the clipboard source (the From elements) and the destination
			// (the To elements) by item, field, data parser id and component id. CopyCutCommand
			// tells whether the source is removed afterwards. A component id equal to its data
			// parser id means the whole data parser.
			useSuperClass=false;       
			strResult="Paste completed";
			ensureDiscoveryTree(conn);
			Document doc = new Document(theXmlString);
			String clipboardMode=doc.getValue("CopyCutCommand", "");
			String strDiscoItemFrom=doc.getValue("DiscoveryItemFrom","");
			String strFieldItemFrom=doc.getValue("FieldItemFrom","");
			String strDataParserFrom=doc.getValue("DataParserFrom","");
			String strDataParserComponentFrom=doc.getValue("DataParserComponentFrom","");

			String strDiscoItemTo=doc.getValue("DiscoveryItemTo","");
			String strFieldItemTo=doc.getValue("FieldItemTo","");
			String strDataParserTo=doc.getValue("DataParserTo","");
			String strDataParserComponentTo=doc.getValue("DataParserComponentTo","");

			DiscoveryItem fromDiscoItem=discoveryTree.itemsByName.get(strDiscoItemFrom.toUpperCase());
			DiscoveryItem toDiscoItem=discoveryTree.itemsByName.get(strDiscoItemTo.toUpperCase());
				
			DiscoveryFieldItem fromDiscoFieldItem=null;
			DiscoveryFieldItem toDiscoFieldItem=null;
			
			if (fromDiscoItem!=null) fromDiscoFieldItem=(DiscoveryFieldItem)fromDiscoItem.findItem(strFieldItemFrom);
			if (toDiscoItem!=null) toDiscoFieldItem=(DiscoveryFieldItem)toDiscoItem.findItem(strFieldItemTo);
			
			DataParser fromDataParser=null;
			DataParser toDataParser=null;
			if  (fromDiscoFieldItem!=null) fromDataParser=fromDiscoFieldItem.getDataParser(strDataParserFrom);
			// The destination parser and node are looked up only when their ids are non-empty. An
			// empty DataParserTo means the destination is the field item itself.
			if  ((toDiscoFieldItem!=null)&&(strDataParserTo!=null)&&(strDataParserTo.length()>0))
				toDataParser=toDiscoFieldItem.getDataParser(strDataParserTo);
			
			ParserNode fromParserNode=null;
			ParserNode toParserNode=null;
			if  ((fromDataParser!=null)&&(strDataParserComponentFrom!=null)&&(strDataParserComponentFrom.length()>0))
				fromParserNode=fromDataParser.findById(strDataParserComponentFrom);
			if  ((toDataParser!=null)&&(strDataParserComponentTo!=null)&&(strDataParserComponentTo.length()>0))
				toParserNode=toDataParser.findById(strDataParserComponentTo);
			if  (fromDataParser!=null)
			{
				//Paste a data parser obj:
				if   (   (strDataParserComponentFrom!=null)
					  && (strDataParserComponentFrom.length()>0)
					  && (strDataParserComponentFrom.compareToIgnoreCase(strDataParserFrom)==0)
					  )
				{
					// A whole data parser can be pasted Into only a field item, where it is
					// appended. Before and After place it next to the destination parser in that
					// field's list.
					if (commandDescription.compareToIgnoreCase("PasteIntoDataParserItem")==0)
					{
						if (   (strDataParserTo!=null)
							&& (strDataParserTo.length()>0)
							)
						{
							throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
									"NetworkDiscoveryServerSideUtilities:A data parser can only be pasted into a Field Item.");							
						}
						DataParser newParser=fromDataParser.copy();
						toDiscoFieldItem.dataParsers.add(newParser);
					}
					if (   (commandDescription.compareToIgnoreCase("PasteBeforeDataParserItem")==0)
							|| (commandDescription.compareToIgnoreCase("PasteAfterDataParserItem")==0)
						)
					{
						DataParser newParser=fromDataParser.copy();
						if (commandDescription.compareToIgnoreCase("PasteBeforeDataParserItem")==0)
						{
							toDataParser.insertSibling(newParser, toDiscoFieldItem.dataParsers, "Before");
						}
						else
						{
							toDataParser.insertSibling(newParser, toDiscoFieldItem.dataParsers, "After");
						}
					}
					// The original is removed only after its copy is placed, so cutting and
					// pasting within the same field keeps one instance.
					if (clipboardMode.compareToIgnoreCase("CutDataParserItem")==0)
					{
						fromDiscoFieldItem.dataParsers.remove(fromDataParser);
					}
				}
				else if  (   (fromDataParser!=null)
						  && (fromParserNode!=null)
						  && (toParserNode!=null)
						  )
				{
					//Paste a parser node obj:
					ParserNode newNode=fromParserNode.duplicate();
					// A single node is duplicated. Into requires the destination to accept the
					// node's type through canContain, and Before and After insert the copy next to
					// the destination through its parent.
					if (commandDescription.compareToIgnoreCase("PasteIntoDataParserItem")==0)
					{
						if (!toParserNode.canContain(fromParserNode.getNodeType()))
						{
							throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
								"NetworkDiscoveryServerSideUtilities:It is not allowed to paste an element of Type:"
								+fromParserNode.getNodeType()+" under an element of type:"+toParserNode.getNodeType());
						}
						toParserNode.addChild(newNode, newNode.getNodeType());
					}
					if (   (commandDescription.compareToIgnoreCase("PasteBeforeDataParserItem")==0)
						|| (commandDescription.compareToIgnoreCase("PasteAfterDataParserItem")==0)
						)
					{
						if (commandDescription.compareToIgnoreCase("PasteBeforeDataParserItem")==0)
						{
							toParserNode.getParent().addSibling(newNode, newNode.getNodeType(), toParserNode, "Before");
						}
						else
						{
							toParserNode.getParent().addSibling(newNode, newNode.getNodeType(), toParserNode, "After");
						}
					}
					if (clipboardMode.compareToIgnoreCase("CutDataParserItem")==0)
					{
						fromParserNode.getParent().removeChild(fromParserNode);
					}
				}
				else
				{
					// Any other combination, such as a source node without a destination node, is
					// refused.
					throw new AuthException("NetworkDiscoveryServerSideUtilities::Process", 11003,
							"NetworkDiscoveryServerSideUtilities:Invalid TO/From elements were selected.");					
				}
			}
			//save everything					
			fromDiscoItem.save();
			// Both items are saved even when nothing was pasted, and then the tree is reloaded.
			toDiscoItem.save();
		    discoveryTree=null;
		    ensureDiscoveryTree(conn);		    
		}
		//MoveDiscoveryItemDown, MoveDiscoveryItemUp
		if(   (commandDescription.compareToIgnoreCase("MoveDiscoveryItemDown")==0)
			||(commandDescription.compareToIgnoreCase("MoveDiscoveryItemUp")==0)
		   )
		{
			// The payload is "Parent:Child", and any other part count does nothing. The child is
			// reordered within the parent's comma-separated childrenNameList.
			useSuperClass=false;
			strResult="Move Discovery Item was done";
			ensureDiscoveryTree(conn);
			String[] arrStrItemName=StringUtils.split(theXmlString, ":");
			if (arrStrItemName.length==2)
			{
				String strParentName=arrStrItemName[0];
				String strItemName=arrStrItemName[1];
				DiscoveryItem discoveryItem=discoveryTree.itemsByName.get(strParentName.toUpperCase());
				if (discoveryItem!=null)
				{
					//Process children:
					ArrayList childTable=ColumnLookup.toList(discoveryItem.childrenNameList.split(","));
					//Find the position of the item with the given name
					Integer i=0;
					// i ends at the child's index, or at the list size when the name is absent; in
					// that case nothing moves.
					for (Object child:childTable)
					{
						String strChildName=(String)child;
						if (strChildName.compareToIgnoreCase(strItemName)==0)
						{
							break;
						}
						i++;
					}
					//Move the item with the given name:
					if (i<childTable.size())
					{
						// Example: moving b up in "a,b,c" gives i=1, so b is removed and inserted
						// at 0, giving "b,a,c". Moving c down changes nothing, since c is last.
						// The name is re-inserted as written in the request.
						if (commandDescription.compareToIgnoreCase("MoveDiscoveryItemUp")==0)
						{
							//if selected item is not first:
							if (i>0)
							{
								childTable.remove(i.intValue());
								childTable.add(i-1,strItemName);
							}
						}
						else
						{
							//Selected item is not last:
							if (i<childTable.size()-1)
							{ 
								childTable.remove(i.intValue());
								childTable.add(i+1,strItemName);
							}
						}
						//replace child node in collection			
						StringBuilder strNewChildrenList=new StringBuilder();
						// Rebuilds the comma-separated list; the trailing comma is removed below.
						for (String str:(ArrayList<String>)childTable)
						{
							strNewChildrenList.append(str+",");
						}
						//remove last , character from new children list
						if (strNewChildrenList.length()>0)
						{
							strNewChildrenList.deleteCharAt(strNewChildrenList.length()-1);
						}						
						discoveryItem.childrenNameList=strNewChildrenList.toString();
					}
					discoveryItem.save();
				}
			}
		}
		//MoveFieldItemDown,MoveFieldItemUp
		if(   (commandDescription.compareToIgnoreCase("MoveFieldItemDown")==0)
			||(commandDescription.compareToIgnoreCase("MoveFieldItemUp")==0)
		   )
		{
			// The payload is "Item:Field", and the field is swapped with its neighbour in
			// fieldItems. The first field cannot move up and the last cannot move down. The item
			// is saved whether or not anything moved.
			useSuperClass=false;
			strResult="Move Field Item was done";
			ensureDiscoveryTree(conn);
			String[] arrStrItemName=StringUtils.split(theXmlString, ":");
			String strParentName=arrStrItemName[0];
			String strItemName=arrStrItemName[1];
			DiscoveryItem discoveryItem=discoveryTree.itemsByName.get(strParentName.toUpperCase());
			if (discoveryItem!=null)
			{
				//Process children 
				DiscoveryFieldItem parserItem=(DiscoveryFieldItem)discoveryItem.findItem(strItemName);
				if (parserItem!=null)
				{
					int i=discoveryItem.fieldItems.indexOf(parserItem);
					if (i>-1)
					{
						if (commandDescription.compareToIgnoreCase("MoveFieldItemDown")==0)
						{
							//if selected item is not last
							if (i!=discoveryItem.fieldItems.size()-1)
							{ 
								discoveryItem.fieldItems.remove(i);
								discoveryItem.fieldItems.add(i+1, parserItem);
							}
						}
						else
						{
							//if selected item is not first:
							if (i!=0)
							{
								if (i-1>=0)
								{
									discoveryItem.fieldItems.remove(i);
									discoveryItem.fieldItems.add(i-1, parserItem);
								}
							}
						}
					}
				}
			}
			discoveryItem.save();
		}
		//MoveDataParserItemDown, MoveDataParserItemUp
		if(   (commandDescription.compareToIgnoreCase("MoveDataParserItemDown")==0)
				||(commandDescription.compareToIgnoreCase("MoveDataParserItemUp")==0)
		   )
		{
			// The payload is "Item:Field:DataParserId:NodeId". Which list is reordered depends on
			// the node: the field's data parsers for a root parser, the parent's parsers or
			// children for a parser, the head or tail positions for a position, and the position's
			// locators for a skip locator.
			useSuperClass=false;
			strResult="Move Data Parser Element was done";
			ensureDiscoveryTree(conn);
			String[] arrStrItemName=StringUtils.split(theXmlString, ":");
			String strDiscovery=arrStrItemName[0];
			String strItemName=arrStrItemName[1];
			String strDataParserId=arrStrItemName[2];
			String strNodeId=arrStrItemName[3];
			
			DiscoveryItem discoveryItem=discoveryTree.itemsByName.get(strDiscovery.toUpperCase());
			if (discoveryItem!=null)
			{
				//Process children 
				DiscoveryFieldItem parserItem=(DiscoveryFieldItem)discoveryItem.findItem(strItemName);
				if (parserItem!=null)
				{
					
					DataParser dataParser=parserItem.getDataParser(strDataParserId);
					if (dataParser!=null)
					{
						ParserNode parserNode=dataParser.findById(strNodeId);
						if (parserNode!= null)
						{
							// A NodeId equal to DataParserId addresses the data parser itself,
							// matching the ids buildChildrenXml produces for data parsers.
							if (strDataParserId.compareToIgnoreCase(strNodeId)==0)  //Check if this is a root data parser:
							{
								int i=parserItem.dataParsers.indexOf(parserNode);
								if (i>-1)
								{
									if (commandDescription.compareToIgnoreCase("MoveDataParserItemDown")==0)
									{
										//if selected item is not last:
										if (i!=parserItem.dataParsers.size()-1)
										{ 
											parserItem.dataParsers.remove(i);
											parserItem.dataParsers.add(i+1, (DataParser)parserNode);
										}
									}
									else
									{
										//if selected item is not first:
										if (i!=0)
										{
											if (i-1>=0)
											{
												parserItem.dataParsers.remove(i);
												parserItem.dataParsers.add(i-1, (DataParser)parserNode);
											}
										}
									}
								}
							}
							else
							{
								BaseParser baseParser=null;
								Position position=null;
								ParserNode parent=parserNode.getParent();
								// A parser directly under the data parser lives in its parsers
								// list. A parser nested in another parser lives in that parser's
								// children.
								if (parserNode.getNodeType().indexOf("Parser")>-1)
								{
									if (parent.getNodeType().compareToIgnoreCase("DataParser")==0)
									{
										DataParser parentNode=(DataParser)parent;
										int i=parentNode.parsers.indexOf(parserNode);
										if (i>-1)
										{
											if (commandDescription.compareToIgnoreCase("MoveDataParserItemDown")==0)
											{
												//if selected item is not last
												if (i!=parentNode.parsers.size()-1)
												{ 
													parentNode.parsers.remove(i);
													parentNode.parsers.add(i+1, (BaseParser)parserNode);
												}
											}
											else
											{
												//if selected item is not first:
												if (i!=0)
												{
													if (i-1>=0)
													{
														parentNode.parsers.remove(i);
														parentNode.parsers.add(i-1, (BaseParser)parserNode);
													}
												}
											}
										}									
									}
									else
									{
										baseParser=(BaseParser)parent;
										int i=baseParser.children.indexOf(parserNode);
										if (i>-1)
										{
											if (commandDescription.compareToIgnoreCase("MoveDataParserItemDown")==0)
											{
												//if selected item is not last
												if (i!=baseParser.children.size()-1)
												{ 
													baseParser.children.remove(i);
													baseParser.children.add(i+1, (BaseParser)parserNode);
												}
											}
											else
											{
												//if selected item is not first:
												if (i!=0)
												{
													if (i-1>=0)
													{
														baseParser.children.remove(i);
														baseParser.children.add(i-1, (BaseParser)parserNode);
													}
												}
											}
										}									
									}
								}
								if (parserNode.getNodeType().indexOf("Position")>-1)
								{
									baseParser=(BaseParser)parent;
									ArrayList positions=baseParser.headPositions;
									// Only the exact type TailPosition uses tailPositions. Every
									// other position type moves within headPositions.
									if (parserNode.getNodeType().compareToIgnoreCase("TailPosition")==0)
									{
										positions=baseParser.tailPositions;
									}
									int i=positions.indexOf(parserNode);
									if (i>-1)
									{
										if (commandDescription.compareToIgnoreCase("MoveDataParserItemDown")==0)
										{
											//if selected item is not last
											if (i!=positions.size()-1)
											{ 
												positions.remove(i);
												positions.add(i+1, (Position)parserNode);
											}
										}
										else
										{
											//if selected item is not first:
											if (i!=0)
											{
												if (i-1>=0)
												{
													positions.remove(i);
													positions.add(i-1, (Position)parserNode);
												}
											}
										}
									}									
								}
								if (parserNode.getNodeType().indexOf("Skip")>-1)
								{
									position=(Position)parent;
									ArrayList locators=position.locators;
									int i=locators.indexOf(parserNode);
									if (i>-1)
									{
										if (commandDescription.compareToIgnoreCase("MoveDataParserItemDown")==0)
										{
											//if selected item is not last
											if (i!=locators.size()-1)
											{ 
												locators.remove(i);
												locators.add(i+1, (Locator)parserNode);
											}
										}
										else
										{
											//if selected item is not first:
											if (i!=0)
											{
												if (i-1>=0)
												{
													locators.remove(i);
													locators.add(i-1, (Locator)parserNode);
												}
											}
										}
									}									
								}
							}
						}
					}
				}
			}
			discoveryItem.save();
		}
		if(   (commandDescription.compareToIgnoreCase("GetDiscoveryRulesChild")==0))
		{
			// Returns one level of the tree for the id given in the payload.
			useSuperClass=false;
			strResult="";
			Document doc=null;
			ensureDiscoveryTree(conn);
			strResult=buildChildrenXml(null,theXmlString);
		}
		if(   (commandDescription.compareToIgnoreCase("BlowDiscoveryRulesTree")==0))
		{
			useSuperClass=false;
			strResult="";
			Document doc=null;
			ensureDiscoveryTree(conn);
			// The payload is the id of the node to expand fully.
			String strBaseId=theXmlString;
			//Collect the child tree breadth-first:
			HashMap processedIds=new HashMap();
			// Expands breadth-first: each id's children are rendered and their ids queued.
			// processedIds keeps an item with several parents from being expanded more than once,
			// though its own entry still appears under every parent. Example: if Root lists A and
			// B and both are parents of C, C's own children are emitted once.
			ArrayList idsQueue=new ArrayList();
			processedIds.put(strBaseId,1);
			idsQueue.add(strBaseId);
			while (idsQueue.size()>0) 
			{
				ArrayList children=new ArrayList();
				String strId=(String)idsQueue.remove(0);
				strResult=strResult+buildChildrenXml(children,strId);
				for (String key:(ArrayList<String>)children)
				{
					if (!processedIds.containsKey(key))
					{
						processedIds.put(key,1);
						idsQueue.add(key);
					}
				}
			}
		}
		if (useSuperClass)
		{
			// Reached only when no block above recognised the command.
			strResult=super.executeCommand(conn,commandDescription,theXmlString);
		}
		return(strResult);		
	}
	/**
	 * Renders the direct children of strId as a string of Item elements. When childTable is not
	 * null, it also appends the id of each child that can itself be expanded. strId can be "Root"
	 * or "Root:Sub" for the top level, "Item" for an item's children, conditions and fields,
	 * "Item:Field" for its data parsers, or "Item:Field:DataParserId:NodeId" for a parser node's
	 * contents. The tree must already be loaded.
	 */
	public String buildChildrenXml(ArrayList<String> childTable, String strId)
	{
		String strResult="";
		if (strId.indexOf("Root")==0)
		{
			//Return list of files and directories in rootDir:
			String[] paths=strId.split(":",2);
			// The part after the first ':' is a path relative to rulesDir, used as a prefix
			// filter. For plain "Root" it is empty, and everything matches.
			String strSubPath="";
			if (paths.length==2)
			{
				strSubPath=paths[1];
			}
			File fileRoot=new File(discoveryTree.rulesDir);
			for (File file:ColumnLookup.filterFiles(FileUtil.listTree(discoveryTree.rulesDir,true /* recursive*/)))
			{
				//Build information:
				String name="";
				String strFile="";
				String strParent="";
				// Paths are made relative to rulesDir. Example: with rulesDir /r, the file
				// /r/net/core gives name core, strFile /net/core and parent /net. With Sub "/net"
				// this entry is listed, while /net itself is skipped because a path equal to Sub
				// is excluded. The rules directory itself yields empty paths.
				if (fileRoot.compareTo(file)!=0)
				{
					name=file.getName();
					strFile=file.getAbsolutePath().substring(fileRoot.getAbsolutePath().length());
					strParent=file.getParentFile().getAbsolutePath().substring(fileRoot.getAbsolutePath().length());
				}
				if (   strFile.indexOf(strSubPath)==0
					&& strFile.compareTo(strSubPath)!=0)
				{
					strResult =strResult +
						 "<Item><Name>"+name+"</Name>\n" +
						 "<strFullName>"+strFile+"</strFullName>\n"+
						 "<strParentName>"+strParent+"</strParentName>\n"+
					     "<Type>Directory</Type>\n"+
					     "<HaveChildren>"+0+"</HaveChildren>" +
					     "<ID>"+strFile+"</ID>" +
					     "</Item>";
				}
			}
			// Discovery items are keyed by upper-case name so that they can be emitted sorted by
			// name after the directories.
			HashMap discoveryMap=new HashMap();
			// Top-level items come from the exposed items that have isRoot set and a relative
			// directory starting with Sub.
			for (DiscoveryItem item:discoveryTree.getExposedItems().values())
			{
				Integer nHaveChildren=0;
				if ((item.childItems.size()>0) ||(item.fieldItems.size()>0)) nHaveChildren=1;
				if (item.isRoot)
				{
					if (item.getRelativeDirectory().indexOf(strSubPath)==0)
					{
						String strItem=
							 "<Item><Name>"+item.name+"</Name>\n" +
							 "<strFullName>"+item.name+"</strFullName>\n"+
							 "<strRelativePath>"+item.getRelativeDirectory()+"</strRelativePath>"+
							 "<strParentName>"+strId+"</strParentName>\n"+
						     "<Type>DiscoveryItem</Type>\n"+
						     "<HaveChildren>"+nHaveChildren+"</HaveChildren>" +
						     "<ID>"+item.itemId+"</ID>" +
						     "</Item>";
						discoveryMap.put(item.name.toUpperCase(), strItem);
						if (childTable!=null) childTable.add(item.name);
					}
				}
			}
			// Non-root items are also listed at the top level when none of their parent names
			// resolves to a known item, so items whose parents are gone stay reachable.
			for (DiscoveryItem item:discoveryTree.itemsByName.values())
			{
				Integer nHaveChildren=0;
				String parentNameList=item.parentNameList;
				Boolean isFound=false;
				if (item.isRoot==false)
				{
					if (   (parentNameList==null)
						|| (parentNameList.length()==0)
						|| (StringUtils.isBlank(parentNameList))
						)
					{
						isFound=false;
					}
					else
					{
						String[] parents=StringUtils.split(parentNameList, ",");
						for (String parentName:parents)
						{
							DiscoveryItem parent=discoveryTree.itemsByName.get(parentName.toUpperCase());
							if (parent!=null)
							{
								isFound=true;
							}
						}
					}
					if (isFound==false)
					{
						if ((item.childItems.size()>0) ||(item.fieldItems.size()>0)) nHaveChildren=1;
						if (item.getRelativeDirectory().indexOf(strSubPath)==0)
						{
							String strItem=
								 "<Item><Name>"+item.name+"</Name>\n" +
								 "<strFullName>"+item.getRelativePath()+"</strFullName>\n"+
								 "<strParentName>"+strId+"</strParentName>\n"+
							     "<strRelativePath>"+item.getRelativeDirectory()+"</strRelativePath>"+
							     "<Type>DiscoveryItem</Type>\n"+
							     "<HaveChildren>"+nHaveChildren+"</HaveChildren>" +
							     "<ID>"+item.itemId+"</ID>" +
							     "</Item>";
							discoveryMap.put(item.name.toUpperCase(), strItem);
							if (childTable!=null) childTable.add(item.name);
						}
					}
				}
			}
			String[] sortedKeys=new String[discoveryMap.size()];
			sortedKeys=(String[])(discoveryMap.keySet()).toArray(sortedKeys);
			// The keys are upper case, so items are ordered alphabetically ignoring case.
			Arrays.sort(sortedKeys);
			for (String strKey:sortedKeys)
			{
				strResult=strResult+(String)discoveryMap.get(strKey.toUpperCase()); 
			}
		}
		else
		{
			//Handle on base of strId:
			String[] arrStrItemName=strId.split(":");
			if (arrStrItemName.length==1)
			{
				DiscoveryItem discoveryItem=discoveryTree.itemsByName.get(strId.toUpperCase());
				if (discoveryItem!=null)
				{
					// Children follow the order of childrenNameList. Names without a matching
					// childItems entry are skipped.
					String[] children=discoveryItem.childrenNameList.split(",");
					for (String strChildName:children)
					{
						DiscoveryItem item=discoveryItem.childItems.get(strChildName.toUpperCase());
						if (item!=null)
						{
							Integer nHaveChildren=0;
							if  ( (item.childItems.size()>0)||(item.fieldItems.size()>0))
							{
								nHaveChildren=1;
							}
							strResult=strResult+"<Item>"+
							"<Name>"+item.name+"</Name>\n"+
							"<strFullName>"+item.getRelativePath()+"</strFullName>\n"+
							"<strParentName>"+strId+"</strParentName>\n"+
							"<Type>DiscoveryItem</Type>\n"+
							"<HaveChildren>"+nHaveChildren+"</HaveChildren>"+ "<ID>"+item.itemId+"</ID>" +
							"</Item>";
							if (childTable!=null) childTable.add(item.name);
						}
					}
					// Conditions are listed after the child items. They never have children, so
					// their ids are not added to childTable.
					for (Condition condition:discoveryItem.conditions)
					{
						strResult=strResult+
							"<Item>\n"+
							"<Name>"+condition.name+"</Name>\n"+
							"<strParentName>"+strId+"</strParentName>\n"+
							"<strFullName>"+strId+":"+condition.conditionId+"</strFullName>\n"+
							"<Type>DiscoveryCondition</Type>\n"+
							"<SubType>"+condition.conditionType+"</SubType>\n"+
							"<HaveChildren>"+0+"</HaveChildren>" +
							"<ID>"+condition.conditionId+"</ID>" +
							"</Item>\n";
					}
					for (DiscoveryFieldItem item:discoveryItem.fieldItems)
					{
						Integer nHaveChildren=0;
						if  ( item.dataParsers.size()>0)
						{
							nHaveChildren=1;
						}
						strResult=strResult+
						"<Item>\n"+
						"<Name>"+item.tableField+"</Name>\n"+
						"<strFullName>"+strId+":"+item.itemId+"</strFullName>\n"+
						"<strParentName>"+strId+"</strParentName>\n"+
						"<Type>FieldItem</Type>\n"+
						"<SubType>"+item.method+"</SubType>\n"+
						"<ID>"+item.itemId+"</ID>" +
					    "<HaveChildren>"+nHaveChildren+"</HaveChildren>" +
					    "</Item>\n";
						// Field items are addressed as "Item:FieldId", the form that the two-part
						// branch below expands.
						if (childTable!=null) childTable.add(strId+":"+item.itemId);
					}
				}
			}
			if (arrStrItemName.length==2)
			{
				DiscoveryItem discoveryItem=discoveryTree.itemsByName.get(arrStrItemName[0].toUpperCase());					
				if (discoveryItem!=null)
				{
					DiscoveryFieldItem fieldItem=(DiscoveryFieldItem)discoveryItem.findItem(arrStrItemName[1]);
					if (fieldItem!=null)
					{
						for (DataParser dataParser:fieldItem.dataParsers)
						{
							Integer nHaveChildren=0;
							if  ( dataParser.parsers.size()>0)
							{
								nHaveChildren=1;
							}
							strResult=strResult+"<Item>\n"+
							"<Name>"+"DataParser"+"</Name>\n"+
							"<strFullName>"+strId+":"+dataParser.dataParserId+":"+dataParser.dataParserId+"</strFullName>\n"+
							"<strParentName>"+strId+"</strParentName>\n"+
							"<Type>DataParser</Type>\n"+
							"<SubType></SubType>\n"+
							"<ID>"+dataParser.dataParserId+"</ID>"+
							"<HaveChildren>"+nHaveChildren+"</HaveChildren>"+
							"</Item>\n";
							// The data parser id is repeated so that the four-part form addresses
							// the data parser itself as its own root node.
							if (childTable!=null) childTable.add(strId+":"+dataParser.dataParserId+":"+dataParser.dataParserId);				
						}
					}
				}
			}
			// The node type decides what is listed: a data parser shows its parsers; a parser
			// shows head positions, tail positions and nested parsers; a position shows its
			// locators. Items are emitted parsers first, then head positions, tail positions and
			// locators.
			if (arrStrItemName.length==4)
			{
				DiscoveryItem discoveryItem=discoveryTree.itemsByName.get(arrStrItemName[0].toUpperCase());					
				if (discoveryItem!=null)
				{
					DiscoveryFieldItem fieldItem=(DiscoveryFieldItem)discoveryItem.findItem(arrStrItemName[1]);
					if (fieldItem!=null)
					{
						DataParser dataParser=fieldItem.getDataParser(arrStrItemName[2]);
						if (dataParser!=null)
						{
							ParserNode parserNode=dataParser.findById(arrStrItemName[3]);
							if (parserNode!=null)
							{	
								ArrayList<BaseParser> baseParsers=null;
								ArrayList<Position> positions=null;
								ArrayList<Position> tailpositions=null;
								ArrayList<Locator> skips=null;
								if (parserNode.getNodeType().compareToIgnoreCase("DataParser")==0)
								{
									DataParser parent=dataParser;
									baseParsers=parent.parsers;
								}
								if (  (parserNode.getNodeType().compareToIgnoreCase("ParagraphParser")==0)
									||(parserNode.getNodeType().compareToIgnoreCase("TableParser")==0)
									||(parserNode.getNodeType().compareToIgnoreCase("LineParser")==0)
									||(parserNode.getNodeType().compareToIgnoreCase("RegexFieldArrayParser")==0)
									||(parserNode.getNodeType().compareToIgnoreCase("FieldParser")==0)
									)
								{
									BaseParser parent=(BaseParser)parserNode;
									positions=parent.headPositions;
									tailpositions=parent.tailPositions;
									baseParsers=parent.children;
								}
								if (parserNode.getNodeType().compareToIgnoreCase("HeadPosition")==0)
								{
									Position parent=(Position)parserNode;
									skips=parent.locators;
								}
								if (parserNode.getNodeType().compareToIgnoreCase("TailPosition")==0)
								{
									Position parent=(Position)parserNode;
									skips=parent.locators;
								}
								if (baseParsers!=null)
									for (BaseParser parser:baseParsers)
									{
										Integer nHaveChildren=0;
										if  (   (parser.children.size()>0)
												|| parser.headPositions.size()>0
												|| parser.tailPositions.size()>0)
										{
											nHaveChildren=1;
										}
										String strName=parser.parserType;
										// Field and regex array parsers show their field name, for
										// example FieldParser(ifName).
										if  ( parser.parserType.compareToIgnoreCase("FieldParser")==0)
										{
											FieldParser fParser=(FieldParser)parser;
											strName=parser.parserType+"("+fParser.fieldName+")";
										}
										if  ( parser.parserType.compareToIgnoreCase("RegexFieldArrayParser")==0)
										{
											RegexFieldArrayParser rfParser=(RegexFieldArrayParser)parser;
											strName=parser.parserType+"("+rfParser.fieldName+")";
										}
										// Every node, however deep, gets a four-part id with only
										// its own id last. Lookups therefore rely on
										// dataParser.findById with that id alone.
										strResult=strResult+"<Item>\n"+
										"<Name>"+strName+"</Name>\n"+
										"<strFullName>"+arrStrItemName[0]+":"+arrStrItemName[1]+":"+arrStrItemName[2]+":"+parser.parserId+"</strFullName>\n"+
										"<strParentName>"+strId+"</strParentName>\n"+
										"<Type>"+parser.parserType+"</Type>\n"+
										"<SubType></SubType>\n"+
										"<ID>"+parser.parserId+"</ID>"+
										"<HaveChildren>"+nHaveChildren+"</HaveChildren>" +
										"</Item>\n";
										if (childTable!=null) childTable.add(arrStrItemName[0]+":"+arrStrItemName[1]+":"+arrStrItemName[2]+":"+parser.parserId);				
									}
								if (positions!=null)
									for (Position position:positions)
									{
										Integer nHaveChildren=0;
										if  ( position.locators.size()>0)
										{
											nHaveChildren=1;
										}
										strResult=strResult+"<Item>\n"+
										"<Name>"+position.positionType+"</Name>\n"+
										"<strFullName>"+arrStrItemName[0]+":"+arrStrItemName[1]+":"+arrStrItemName[2]+":"+position.positionId+"</strFullName>\n"+
										"<strParentName>"+strId+"</strParentName>\n"+
										"<Type>"+position.positionType+"</Type>\n"+
										"<SubType></SubType>\n"+
										"<ID>"+position.positionId+"</ID>"+ 
										    "<HaveChildren>"+nHaveChildren+"</HaveChildren>" +
										    "</Item>\n";
										if (childTable!=null) childTable.add(arrStrItemName[0]+":"+arrStrItemName[1]+":"+arrStrItemName[2]+":"+position.positionId);				
									}
								if (tailpositions!=null)
									for (Position position:tailpositions)
									{
										Integer nHaveChildren=0;
										if  ( position.locators.size()>0)
										{
											nHaveChildren=1;
										}
										strResult=strResult+"<Item>\n"+
										"<Name>"+position.positionType+"</Name>\n"+
										"<strFullName>"+arrStrItemName[0]+":"+arrStrItemName[1]+":"+arrStrItemName[2]+":"+position.positionId+"</strFullName>\n"+
										"<strParentName>"+strId+"</strParentName>\n"+
										"<Type>"+position.positionType+"</Type>\n"+
										"<SubType></SubType>\n"+
										"<ID>"+position.positionId+"</ID>"+ 
										    "<HaveChildren>"+nHaveChildren+"</HaveChildren>" +
										    "</Item>\n";
										if (childTable!=null) childTable.add(arrStrItemName[0]+":"+arrStrItemName[1]+":"+arrStrItemName[2]+":"+position.positionId);				
									}
								if (skips!=null)
									for (Locator locator:skips)
									{
										strResult=strResult+"<Item>\n"+
										"<Name>"+locator.locatorType+"</Name>\n"+
										"<strFullName>"+arrStrItemName[0]+":"+arrStrItemName[1]+":"+arrStrItemName[2]+":"+locator.locatorId+"</strFullName>\n"+
										"<strParentName>"+strId+"</strParentName>\n"+
										"<Type>"+locator.locatorType+"</Type>\n"+
										"<SubType></SubType>\n"+
										"<ID>"+locator.locatorId+"</ID>"+
										"<HaveChildren>"+0+"</HaveChildren>" +
										"</Item>\n";
										if (childTable!=null) childTable.add(arrStrItemName[0]+":"+arrStrItemName[1]+":"+arrStrItemName[2]+":"+locator.locatorId);				
									}
							}
						}
					}
				}
			}
		}
		return(strResult);

	}
	/**
	 * Lazily loads the shared tree; with a null connection it stays unloaded. The connection is
	 * set on every call because the shared tree outlives the connection of the request that loaded
	 * it.
	 */
	private void ensureDiscoveryTree(Connection conn)
	{
		if (discoveryTree==null)
		{
			if (conn!=null)
			{
				discoveryTree=new DiscoveryRules(rootDir,configFile,conn,driverClass,discoveryRulesDir,null,log);				
				discoveryTree.load();
			}
		}
		if (discoveryTree!=null) discoveryTree.connection=conn;
	}
	private void resolveDbFilePath(String strRootPath)
	{
	}
	// Doubles single quotes so that a value stays inside its SQL string literal.
	private static String escapeSqlLiteral(String value)
	{
		if (value==null)
		{
			return null;
		}
		// Example: it's becomes it''s. A null value stays null.
		return value.replace("'", "''");
	}
	// Accepts a value only if it forms a single command-line argument without shell metacharacters.
	private static boolean isCommandArgument(String value)
	{
		if (value==null)
		{
			return false;
		}
		// Example: rule_1 passes, while "a b" and "x;y" fail.
		for (char c:value.toCharArray())
		{
			if (Character.isWhitespace(c) || ";&|`$<>()\\\"'*?".indexOf(c)!=-1)
			{
				return false;
			}
		}
		return true;
	}
	/*
	 * This method: 
	 * (a) ensures that one job at a time is placed into JobEntry table.
	 * (b) it builds the right command based on the description of the task.
	 * (c) places the job in the table for later execution
	 */
	private String runJob(Connection conn, String commandDescription, String theXmlString)
	{
		// strError collects a reason that is appended to the "Invalid parameters passed." reply.
		String strResult="";
		String strError="";		
		// The request goes ahead only when no earlier job was found or the returned message
		// reports an ended job. Otherwise that message is the reply and nothing is scheduled.
		String statusMessage=getDiscoveryJobsStatus(conn);
		if (   statusMessage!=null
			&& statusMessage.toUpperCase().indexOf("Job has ended".toUpperCase())<=0
			)
		{
			strResult=statusMessage;
		}
		else
		{
			String jobCommand=null;
			// This description is what getJobStatus later searches for, so it must keep the "GUI
			// Launched:" prefix.
			String strDescription="GUI Launched:"+commandDescription;
			if (commandDescription.compareToIgnoreCase("Run Discovery")==0)
			{
				// Commands are built by appending directly to rootDir, so rootDir must end with a
				// path separator.
				jobCommand=rootDir+"bin/discovernet ALL "+rootDir+"conf/provisioning.csv ";
			}
			if (commandDescription.compareToIgnoreCase("Add Arp Info to Provision File")==0)
			{
				jobCommand=rootDir+"bin/buildprovisionfromarp "+rootDir+"conf/provisioning.csv ";
			}
			if (commandDescription.compareToIgnoreCase("Run Arp Provisioning and Discovery")==0)
			{
				jobCommand=rootDir+"bin/discovernetwitharp ALL "+rootDir+"conf/provisioning.csv ";
			}
			if (commandDescription.compareToIgnoreCase("Run Inventory process")==0)
			{
				if (theXmlString!=null)
				{
					// The payload holds the rule and, optionally, an inventory file name. Each
					// must pass isCommandArgument before a command is built; otherwise jobCommand
					// stays null and the reply is "Invalid parameters passed."
					String[] parms=StringUtils.split(theXmlString, " ,");
					String strRule="";
					if (parms.length>0) strRule=parms[0];
					boolean isValidArgs=isCommandArgument(strRule);
					String strInventoryFile="";
					if (parms.length>1)
					{
						// A second value that starts with rootDir, or is the text null, is
						// ignored, leaving the file argument empty. Any other value names a file
						// under rootDir/temp. Example: "myrule,inv1" gives bin/runinventory myrule
						// followed by rootDir/temp/inv1.
						if (   (parms[1].toUpperCase().indexOf(rootDir.toUpperCase())!=0)
							&& (parms[1].compareToIgnoreCase("null")!=0)
							)
						{
							isValidArgs=isValidArgs && isCommandArgument(parms[1]);
							strInventoryFile=PathUtil.normalize(rootDir+"/temp/"+parms[1]);
						}
					}
					if (isValidArgs)
					{
						jobCommand=rootDir+"bin/runinventory "+strRule+" "+strInventoryFile;
					}
				}
			}

			if (   (commandDescription.compareToIgnoreCase("Run Discovery")==0)
					|| (commandDescription.compareToIgnoreCase("Add Arp Info to Provision File")==0)
					|| (commandDescription.compareToIgnoreCase("Run Arp Provisioning and Discovery")==0)
					|| (commandDescription.compareToIgnoreCase("Run Inventory process")==0)
					)
			{
					if (jobCommand!=null)
					{
						//schedule a job here:
						Integer startTime=(int) (System.currentTimeMillis() / 1000);
						// Jobs are scheduled to start now, counted in whole seconds since the
						// epoch. The reply is the job description.
						JobEntryUtil.scheduleJob(conn, log, startTime, commandDescription, jobCommand, strDescription, 0, "Default", schedulerId, true, null,null);
						strResult=strDescription;
					}
					else
					{
						strResult="Invalid parameters passed."+strError;
					}
			}
			else if (commandDescription.compareToIgnoreCase("Inventory_on_selected_record")==0)
			{
				// The payload XML's first Record element holds the selected row's fields. Its
				// first strParameters element holds the command parameters, including a
				// comma-separated DISCOVERY_RULE list.
				Document doc=new Document(theXmlString);
				ArrayList recordElements=doc.getElements("Record");
				ArrayList parameterElements=doc.getElements("strParameters");
				XmlElement parametersElement=(XmlElement)parameterElements.get(0);
				HashMap mapParameters=ParameterMaps.readParameterMap(parametersElement.toDocument(doc));
				XmlElement recordElement=(XmlElement)recordElements.get(0);
				HashMap recordFields=ParameterMaps.readParameterMap(recordElement.toDocument(doc));
				String[] rules=((String)mapParameters.get("Discovery_rule".toUpperCase())).split(",");
				// buildUpdateCondition builds the query from the parameters and the record. Each
				// returned row is written to its own temporary file as name=value lines.
				ResultSetParser rs=DatabaseUtil.execute(conn, (String)buildUpdateCondition(mapParameters,recordFields).get("SQLCOMMAND"),DatabaseUtil.DatabaseOperation.Query);
				Boolean hasRecords=false;
				while (rs.next())
				{
					hasRecords=true;
					StringBuilder sb=new StringBuilder();
					for (String strColName:rs.getColumns().keySet())
					{
						sb.append(strColName+"="+rs.getString(strColName)+"\n");
					}
					//Create temporary files:
					Long time = System.currentTimeMillis();
					// The file name carries the current time in milliseconds.
					String strInventoryFile = PathUtil.normalize(rootDir+"/temp/Inventory."+time.toString());
					FileUtil.writeFile(strInventoryFile, sb.toString());		
					// One job is scheduled per valid rule and row. A rule failing
					// isCommandArgument is skipped and its reason kept, and the reply stays empty
					// unless at least one job was scheduled.
					for (String strRule:rules)
					{
						if (!isCommandArgument(strRule.trim()))
						{
							strError=" Reason: invalid discovery rule.";
							continue;
						}
						jobCommand=rootDir+"bin/runinventory "+strRule.trim()+" "+strInventoryFile;
						//schedule a job here:
						Integer startTime=(int) (System.currentTimeMillis() / 1000);
						JobEntryUtil.scheduleJob(conn, log, startTime, commandDescription, jobCommand, strDescription, 0, "Default", schedulerId, true, null,null);
						strResult=strDescription;
					}
				}
				if (!hasRecords)
				{
					strError=" Reason: selected record not found.";
				}
				if (strResult.length()==0)
				{
					strResult="Invalid parameters passed."+strError;
				}
			}
		}
		return(strResult); 
	}
	/*
	 * This method monitors the following jobs: "Run Discovery", "Run Arp Provisioning and Discovery" and "Add Arp Info to Provision File"
	 * in order to allow for the execution of only one of the jobs simultaneously
	 */
	private String getDiscoveryJobsStatus(Connection conn)
	{
		// Checks the three descriptions in order and stops at the first with a waiting or running
		// job. If none is active, the message of the last check is returned, which may be null or
		// an ended status. Run Inventory process is not among them.
		Boolean jobActive=false;
		String statusMessage=getJobStatus(conn,"Run Discovery");
		if (   statusMessage!=null
				&& statusMessage.toUpperCase().indexOf("Job has ended".toUpperCase())==-1
				)
		{
			jobActive=true;
		}
		if (jobActive==false)
		{
			statusMessage=getJobStatus(conn,"Run Arp Provisioning and Discovery");
			if ( statusMessage!=null
					&& statusMessage.toUpperCase().indexOf("Job has ended".toUpperCase())==-1
					)
			{
				jobActive=true;
			}
		}
		if (jobActive==false)
		{
			statusMessage=getJobStatus(conn,"Add Arp Info to Provision File");
			if ( statusMessage!=null
					&& statusMessage.toUpperCase().indexOf("Job has ended".toUpperCase())==-1
					)
			{
				jobActive=true;
			}
		}
		return(statusMessage);
	}
	/**
	 * Reduces every job entry recorded under "GUI Launched:" plus commandDescription to one
	 * status, with running taking precedence over waiting and waiting over ended. Returns null
	 * when there are no entries.
	 */
	protected String getJobStatus(Connection conn, String commandDescription)
	{
		String strResult="";
		String jobStatus="";
		String xml=JobEntryUtil.queryJobEntryXml(conn, "strDescription = 'GUI Launched:"+commandDescription+"'");
		if (xml!=null)
		{
			Document doc=new Document(xml);
			ArrayList jobEntries=doc.getElements("JobEntry");
			for (Object obj : jobEntries)
			{
				XmlElement jobEntry=(XmlElement) obj;
				Integer nStartTime=jobEntry.toDocument(doc).getInteger("nStartTime",0);
				Integer nStopTime=jobEntry.toDocument(doc).getInteger("nStopTime",0);
				// Example: entries [ended, waiting] first give "Job has ended", and then the
				// waiting entry overrides it. A running entry is never overridden.
				if (nStartTime==0)
				{
					if (jobStatus.compareToIgnoreCase("Job is already running")!=0)
					{
						jobStatus="Job is already waiting for execution"; // job scheduled, but not yet running
					}
				}
				if (nStartTime>0)
				{
					if (nStopTime==0)
					{
						jobStatus="Job is already running"; // job started, but not yet finished
					}
				}
				if (nStopTime>0)
				{
					if (jobStatus.compareToIgnoreCase("Job is already running")!=0)
					{
						if (jobStatus.compareToIgnoreCase("Job is already waiting for execution")!=0)
						{
							jobStatus="Job has ended"; // job finished
						}
					}
				}
			}
		}
		if (jobStatus.length()==0)
		{
			strResult=null; // no jobs found
		}
		else
		{
			// The status is appended directly to the description, for example "Run DiscoveryJob is
			// already running", followed by the note on a new line.
			strResult=commandDescription+jobStatus+"\n Two jobs can not run in parallel.";
		}
		return(strResult);		
	}

	public void contextDestroyed(ServletContextEvent event)
	{
	}
	/**
	 * Reads APP_CONFIG_FILE from the servlet context's init parameters. A separate instance
	 * initialises from that file and loads the static tree, which the request-handling instances
	 * then share. The connection is closed afterwards, and the tree's closed connection is
	 * replaced by the next ensureDiscoveryTree call. Any exception leaves the tree unloaded until
	 * the first command that calls ensureDiscoveryTree.
	 */
	public void contextInitialized(ServletContextEvent event)
	{
	      try
	        {
	 	       Object objResult=null;
	 	       String appConfigFile=event.getServletContext().getInitParameter("APP_CONFIG_FILE");
	 	       NetworkDiscoveryServerSideUtilities util=new NetworkDiscoveryServerSideUtilities();
	 	       Connection conn=util.initialize(appConfigFile);
	 	       if (conn!=null)
	 	       {
	 	    	   	util.ensureDiscoveryTree(conn);
	        		conn.close();	        			        			
        	}
		 }
	        catch (Exception ex)
	        {
	        }
	           	  
	}

}
