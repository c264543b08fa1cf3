/*
 * Reads a key=value properties file into a map after expanding "#$#include file=" lines into the
 * named files' contents, and joins a value whose line ends in a backslash with the next line.
 * reload parses the stored path again; saveProperties writes map values back over matching keys in
 * the main file.
 */
package com.brirevex;

import com.rj.common.io.FileUtil;

import java.util.HashMap;

//PropertiesFile
//Model object for the properties class

public class PropertiesFile
{
String filePath=null;
public HashMap<String,String> properties;
	
	
	public PropertiesFile()
	{
	}
	public PropertiesFile(String p_filePath)
	{
		filePath = p_filePath;
		this.parseProperties(p_filePath);
	}
	public void reload()
	{
		this.parseProperties(filePath);
	}
	
	/**
	 * Builds a new map each time, so values put in memory are lost on reload. A line counts only
	 * if non-empty, not starting with '#', and with '=' past its first character; the key is
	 * everything before the first '=', untrimmed, so "a = b" gives key "a ".
	 */
	public final void parseProperties(String p_propFile)
	{
		String[] props=null;
		String propDataAll=null;
		String propName=null;
		String propValue=null;
		
	
		properties = new HashMap<String,String>();
		
		propDataAll = expandIncludes(p_propFile);
		
		props = propDataAll.split("\n");
		Boolean inContinuation = false;
		for(String str:props)
		{
			if(str!=null)
			{	
				// A continuation line is appended uncleaned: "abc" so far plus "def" stores
				// "abcdef"; another trailing backslash keeps the value open.
				if(inContinuation)
				{	
					inContinuation=false;
					if(str.endsWith("\\"))
					{
						str=str.substring(0,str.length()-1);
						inContinuation=true;
					}
					propValue = propValue + str;
					if(!inContinuation)
					{
						properties.put(propName,propValue);
					}
				}
				else 
				{
					if(str.length()>0 && str.charAt(0)!= '#' && (str.indexOf("=")>0)  )
					{
						propName = str.substring(0,str.indexOf('='));
						propValue = str.substring(str.indexOf('=') + 1,str.length());
						propValue = StringUtils.clean(propValue);
						if(propValue!=null && propValue.endsWith("\\"))
						{
							propValue=propValue.substring(0,propValue.length()-1);
							inContinuation=true;
						}	
						else
						{
							inContinuation=false;
							properties.put(propName,propValue);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Paths after the marker are read as written and expanded in turn; an include line with a
	 * blank path is dropped.
	 */
	public static String expandIncludes(String p_filePath)
	{
		String[] strData=null;
		String file=null;
		StringBuilder strBuf = new StringBuilder();
		
		strData = StringUtils.split(FileUtil.readFile(p_filePath),"\n",-1);
		for(String str:strData)
		{
			if(str.indexOf("#$#include file=")==0)
			{
				file= str.substring("#$#include file=".length());
				if(file.length()>0 && (!StringUtils.isBlank(file)) )
				{	
					strBuf.append("#--------------------------------------------------------------------------\n");
					strBuf.append("#   start including file:" + file + "\n");
					strBuf.append("#--------------------------------------------------------------------------\n");
					strBuf.append(expandIncludes(file));
					strBuf.append("\n");
					strBuf.append("#--------------------------------------------------------------------------\n");
					strBuf.append("#   end including file:" + file + "\n");
					strBuf.append("#--------------------------------------------------------------------------\n");
				}
			}
			else
			{
				strBuf.append(str + "\n");
			}
		}
		
		return strBuf.toString();
	}
	
	/**
	 * Rewrites in place only keys already in the main file, keeping comments and order; keys found
	 * only in the map or in included files are not written. idx counts every line to stay aligned
	 * with strData.
	 */
	public void saveProperties()
	{
		String strName;
		Integer idx=0;
		String[] strData=null;
		
		if(filePath!=null)
		{	
			strData = FileUtil.readLines(filePath);
			for(String str:strData)
			{
				if(str.length()>0 && str.charAt(0)!= '#' && (str.indexOf("=")>0)  )
				{
					strName = str.substring(0,str.indexOf('='));
					if(strName!=null && properties.get(strName)!=null)
					{	
						strData[idx] = strName + "=" + properties.get(strName); 
					}
				}	
				idx++;	
			}
			//Now save the data on the file
			FileUtil.writeLines(filePath,strData);
		}
	}
}
