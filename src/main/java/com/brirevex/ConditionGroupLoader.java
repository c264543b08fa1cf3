package com.brirevex;

import com.rj.common.io.FileUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 *  ConditionGroupLoader load the ConditionGroup definitions from the XML files
 * 
 *  
 */
public class ConditionGroupLoader
{
Logger logger = null;
String configDir = null;
public HashMap<String,ConditionGroup> conditionGroups = new HashMap<String,ConditionGroup>();

	/** Constructor this loads all the conifg xml files from the configDir */
	public ConditionGroupLoader(String p_configDir, Logger p_logger )
	{
		logger = p_logger;
		configDir = p_configDir;
		this.loadConditionGroups();
	}
	/** Load the ConditionGroups from the Config xml files */
	private void loadConditionGroups()
	{
		ConditionGroup group;
		
		//Ok now go insert all the xml data in the config directory
		for(File xmlFile : FileUtil.listFiles(this.configDir, true))
		{
			logger.info("ConditionGroups::Processing ConditionsGroup file:" + xmlFile.getAbsolutePath());
			Document xmlDoc = new Document(xmlFile);
			for(XmlElement groupElement : xmlDoc.getElements("ConditionGroup"))
			{
				//load the new conditionsGroup
				group = new ConditionGroup(groupElement.toDocument(xmlDoc),logger);
				
				//if this conditionGroup exists, just replace it with the new version.
				conditionGroups.put(group.name,group);
			}
		}
	}		
}
