package com.rj.discovery;

import com.brirevex.ExceptionFormatter;
import com.brirevex.StringUtils;
import com.rj.common.io.FileUtil;
import com.rj.common.xmlparser.Document;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * The discovery rules: one DiscoveryItem file per item under the rules directory (sub directories
 * included), the file named after the item. Items are found by their upper-cased name; the root
 * items are the exposed ones.
 */
public class DiscoveryRules implements Discoverable {
	public String rootDir=null;
	public String workingDirectory=null;
	public String configPath=null;
	public String databaseType=null;
	// the rules directory: item locations are given relative to it
	public String rulesDir=null;
	public String rootItemName=null;
	public Connection connection=null;
	public Logger logger=null;
	public HashMap<String,DiscoveryItem> itemsByName=new HashMap<String,DiscoveryItem>();
	public HashMap<String,DiscoveryItem> exposedItems=new HashMap<String,DiscoveryItem>();
	// values the field items share during a run, e.g. the hosts a protocol failed on
	public HashMap<String,Object> attributes=new HashMap<String,Object>();
	public Boolean enabled=true;
	// licensed number of lines the items may insert; -1 means no limit
	public Integer uniqueCounter=-1;
	public Integer recordCount=0;

	public DiscoveryRules(String rootDir,String configPath,Connection connection,String databaseType,String rulesDir,String rootItemName,Logger logger){
		this.rootDir=rootDir;
		this.workingDirectory=rootDir;
		this.configPath=configPath;
		this.connection=connection;
		this.databaseType=databaseType;
		this.rulesDir=rulesDir;
		this.rootItemName=rootItemName;
		this.logger=logger;
	}

	/** Loads every item file (strType Table or Line) and links the items to their parents. */
	public void load(){
		itemsByName.clear();
		exposedItems.clear();
		for(File file:FileUtil.listFiles(rulesDir,true)){
			try{
				Document document=new Document(file);
				if(document.getName().compareTo("DiscoveryItem")!=0)
					continue;
				DiscoveryItem item;
				if(document.getValue("strType","Line").compareToIgnoreCase("Table")==0)
					item=new TableDiscoveryItem(document,this,file.getAbsolutePath());
				else
					item=new LineDiscovery(document,this,file.getAbsolutePath());
				item.load();
				itemsByName.put(item.name.toUpperCase(),item);
			}catch(Exception e){
				logger.severe("Discovery.Rules::Cannot load the rules file:"+file.getAbsolutePath()+" "+ExceptionFormatter.summarize(e));
			}
		}
		for(DiscoveryItem item:itemsByName.values()){
			for(String parentName:StringUtils.split(item.parentNameList,",")){
				DiscoveryItem parent=itemsByName.get(parentName.trim().toUpperCase());
				if(parent!=null){
					parent.childItems.put(item.name.toUpperCase(),item);
					parent.addToChildrenList(item.name);
				}
			}
			if(item.isRoot)
				exposedItems.put(item.name.toUpperCase(),item);
		}
	}

	public HashMap<String,DiscoveryItem> getExposedItems(){
		return exposedItems;
	}

	@Override
	public String getId(){
		return rulesDir;
	}

	@Override
	public String getType(){
		return "DiscoveryRules";
	}

	@Override
	public Discoverable getParent(){
		return null;
	}
}
