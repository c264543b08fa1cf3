/*
 * Gets a discovery field's value by running operating-system commands and collecting their output.
 * loadFromXml reads the script settings, and applySettings resolves their templates against
 * valueMap; with backup set it first saves them so restoreFields can bring them back. execute
 * takes the value from getKeyValue for a Line item when a row comes back. Otherwise it builds one
 * command per line from inline script data or a script file under the root's
 * conf/scripts/telnetssh directory, substitutes scriptParameters, and runs the commands through
 * executeCommands before applying the value function and result-row processing. toXml, toMap,
 * updateFromMap and copy move the settings between the XML, map and object forms.
 */
package com.rj.discovery;

import com.brirevex.ExceptionFormatter;
import com.brirevex.IntegerParser;
import com.brirevex.ParameterMaps;
import com.brirevex.StringMaps;
import com.brirevex.StringUtils;
import com.rj.common.daemon.StreamCollector;
import com.rj.common.database.ResultSetParser;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.xmlparser.Document;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class SystemCommandItem extends DiscoveryFieldItem {
	public String scriptName;
	public String scriptData;
	public String timeoutText=null;
	public Integer timeoutMs;
	public String scriptParameters;
	public String scriptPath;	
	ArrayList<ArrayList<String>> lineGroups;
	public SystemCommandItem() {
	}
	public SystemCommandItem(DiscoveryItem owner){
		super(owner);
		method="SystemCommand";
	}
	public SystemCommandItem(Document doc,DiscoveryItem owner){
		super(doc,owner);
		method="SystemCommand";
	}
	@Override
	public void loadFromXml(){
		super.loadFromXml();
		scriptName=xmlDocument.getValue("strScriptName",null);
		scriptData=xmlDocument.getValue("strScriptData",null);
		timeoutText=xmlDocument.getValue("nSingleCommandTimeoutMs",null);
		// timeoutText keeps the raw setting so applySettings can resolve a template in it later,
		// while timeoutMs holds the number used at run time.
		timeoutMs=IntegerParser.parseIntOrNull(timeoutText);
		scriptParameters=xmlDocument.getValue("strScriptParameters",null);
		// The path is built from the owner's rootDir; string concatenation turns a null scriptName
		// into the text "null", so scriptPath is non-empty after loading.
		scriptPath=discoveryItem.owner.rootDir+"/conf/scripts/telnetssh/"+scriptName;
		scriptPath=PathUtil.normalize(scriptPath);	
	}
	@Override
	public void applySettings(Boolean backup,Logger logger,String tempDir) {
		super.applySettings(backup, logger,tempDir);
		// With backup set, each unresolved template is saved in savedFields before it is
		// resolved, so restoreFields can bring it back.
		if(backup){
			savedFields.put("m_strScriptName".toUpperCase(),scriptName);
		}
    	scriptName=ParameterMaps.resolveParameter(valueMap, null, scriptName, logger,tempDir);
		// The path is rebuilt because the resolved name can differ from the template it came from.
		scriptPath=PathUtil.normalize(discoveryItem.owner.rootDir+"/conf/scripts/telnetssh/"+scriptName);
		if(backup){
			savedFields.put("m_strScriptData".toUpperCase(),scriptData);
		}
    	scriptData=ParameterMaps.resolveParameter(valueMap, null, scriptData, logger,tempDir);
		if(backup){
			savedFields.put("m_strSingleCommandTimeoutMs".toUpperCase(),timeoutText);
		}
    	// The timeout is resolved from timeoutText rather than from timeoutMs, so the unresolved
    	// text stays available for toXml and copy.
    	timeoutMs=IntegerParser.parseIntOrNull(ParameterMaps.resolveParameter(valueMap, null, timeoutText, logger,tempDir));
		if(backup){
			savedFields.put("m_strScriptParameters".toUpperCase(),scriptParameters);
		}
    	scriptParameters=ParameterMaps.resolveParameter(valueMap, null, scriptParameters, logger,tempDir);			
	}
	@Override
	public void restoreFields(){
		super.restoreFields();
		scriptName=savedFields.get("m_strScriptName".toUpperCase());
		scriptData=savedFields.get("m_strScriptData".toUpperCase());
		// scriptPath and timeoutText are not touched here, so scriptPath keeps the value built
		// from the resolved name.
		timeoutMs=IntegerParser.parseIntOrNull(savedFields.get("m_strSingleCommandTimeoutMs".toUpperCase()));
		scriptParameters=savedFields.get("m_strScriptParameters".toUpperCase());	
	}
	/**
	 * Runs each command in turn and returns the stdout lines of every command, then its stderr
	 * lines, each ending with a newline; with null commands it returns "".
	 */
	public String executeCommands(String [] commands){
		Integer timeoutMs=300;
		String rows="";
		try{
			if(commands!=null){
				for(String cmd:commands){
					discoveryItem.owner.logger.info("System Command:Execute command:"+cmd);
					Long before=System.currentTimeMillis();
					// StringUtils.split on space and tab gives the argument array for
					// exec(String[]), which starts the program directly without a shell, so shell
					// syntax in a script line is passed on as plain arguments.
					String[] parts=StringUtils.split(cmd, " \t");
					Process p=Runtime.getRuntime().exec(parts);
					StreamCollector errReader=new StreamCollector(p.getErrorStream(),true);
					StreamCollector inReader=new StreamCollector(p.getInputStream(),true);
					errReader.start();
					inReader.start();
					Boolean success=false;
					// A null timeout is set to 60000 on the field itself, so later calls and toMap
					// see that value.
					if(this.timeoutMs==null) this.timeoutMs=60000;
					// poll until the process exits or the per-command timeout elapses
					while(((System.currentTimeMillis()-before)<this.timeoutMs) && !success){
						try{
							// exitValue throws while the process is still running, so a caught
							// exception means it has not finished yet, and the loop sleeps 500 ms
							// before checking again.
							p.exitValue();
							success=true;
						} catch(Exception ex){
							Thread.sleep(500);
						}
					}
					// After the loop ends, by exit or by timeout, the collectors are read for
					// whatever they hold at that point.
					AbstractList<String> lines=inReader.getLines();
					if(lines!=null){
						for(Object line:lines){
							rows+=line+"\n";	
						}
					}
					lines=errReader.getLines();
					if(lines!=null){
						for(Object line:lines){
							rows+=line+"\n";	
						}
					}
				}
			}
			discoveryItem.owner.logger.info("System command:Total Output received:"+rows);
		} catch(Exception ex){
			// Any failure is logged, and the output gathered up to that point is still returned.
			ExceptionFormatter.logException(ex,discoveryItem.owner.logger);
		}
		return rows;
	}
	@Override
	public void execute(){
		String [] commands=null;
		String rows=null;
		Boolean queryOk=false;
		if(discoveryItem.type.compareToIgnoreCase("Line")==0){
			// For a Line item, the first column of the first row from getKeyValue becomes the
			// value and no command runs.
			ResultSetParser rsp=getKeyValue();
			if(rsp!=null && rsp.next()){
				value=rsp.getString(1);	
				queryOk=true;
			}
		}
		if(queryOk==false){
			if((scriptPath!=null && scriptPath.length()>0) || (scriptData!=null && !StringUtils.isBlank(scriptData))){
				String data="";
				// Inline scriptData takes precedence over the script file whenever it is not
				// blank.
				if((scriptData!=null && !StringUtils.isBlank(scriptData))){
					data=scriptData;
				} else {
					data=FileUtil.readFile(PathUtil.normalize(scriptPath));
				}
				if(scriptParameters!=null && scriptParameters.compareTo("")!=0){
					// scriptParameters is parsed as properties text and substituted into the
					// script, with rootDir/tmp/ passed as the temp directory.
					data=ParameterMaps.resolveParameter(StringMaps.parseProperties(scriptParameters),null, data, discoveryItem.owner.logger,discoveryItem.owner.rootDir+"/tmp/");
				}
				commands=data.split("\n");
			}
			// With no script, commands stays null, and executeCommands returns "" as the value.
			value=executeCommands(commands);		
			applyValueFunction(valueMap);
			processResultRows();
		}
		// parsedRows replaces resultRows only when it has at least one row.
		if(parsedRows!=null && parsedRows.size()>0)
			resultRows=parsedRows;
	}
	@Override
	public String toXml() {
		String ret="";
		String toutStr="";
		ret=super.toXml();
		// Null scriptName and scriptData are set to "" on the object itself, not only in the XML
		// output.
		if(scriptName==null)
			scriptName="";
		if(scriptData==null)
			scriptData="";
		// The raw timeout text is written when set, so a parameter in it is kept.
		if(timeoutMs!=null)
			toutStr=timeoutMs.toString();	
		if(timeoutText!=null)
			toutStr=timeoutText;
		ret+="		<strScriptName>"+StringUtils.escapeXml(scriptName)+"</strScriptName>"+"\n"+
             "		<strScriptData>"+StringUtils.escapeXml(scriptData)+"</strScriptData>"+"\n"+
             "		<nSingleCommandTimeoutMs>"+toutStr+"</nSingleCommandTimeoutMs>"+"\n"+
             "		<strScriptParameters>"+StringUtils.escapeXml(scriptParameters)+"</strScriptParameters>"+"\n";	
	    return ret;
	}
	@Override
	public void updateFromMap(HashMap<String,String> keyValueMap) {
		this.updateFromMap(keyValueMap, true);
	}	
	@Override
	public void updateFromMap(HashMap<String,String> keyValueMap,Boolean replace) {
		super.updateFromMap(keyValueMap,replace);
		// scriptData, scriptName and scriptParameters are overwritten even when the map lacks
		// them, becoming null; the replace flag is only passed on to the superclass.
		scriptData=keyValueMap.get("strScriptData".toUpperCase());
		scriptName=keyValueMap.get("strScriptName".toUpperCase());
		scriptPath=discoveryItem.owner.rootDir+"/conf/scripts/telnetssh/"+scriptName;
		scriptPath=PathUtil.normalize(scriptPath);	
		// An absent or non-numeric timeout keeps the current timeoutMs and timeoutText.
		if(keyValueMap.get("nSingleCommandTimeoutMs".toUpperCase())!=null && StringUtils.isNumeric(keyValueMap.get("nSingleCommandTimeoutMs".toUpperCase()))){
			timeoutMs=Integer.parseInt(keyValueMap.get("nSingleCommandTimeoutMs".toUpperCase()));
			timeoutText=keyValueMap.get("nSingleCommandTimeoutMs".toUpperCase());
		}
		scriptParameters=keyValueMap.get("strScriptParameters".toUpperCase());
	}
	@Override
	public HashMap<String,String> toMap(){
		HashMap<String, String> keyValueMap = null;
		keyValueMap=super.toMap();
		keyValueMap.put("strScriptData".toUpperCase(),scriptData);
		keyValueMap.put("strScriptName".toUpperCase(),scriptName);
		// The timeout key is left out when timeoutMs is null, and updateFromMap then keeps the
		// target's current timeout.
		if(timeoutMs!=null)
			keyValueMap.put("nSingleCommandTimeoutMs".toUpperCase(),timeoutMs.toString());
		keyValueMap.put("strScriptParameters".toUpperCase(),scriptParameters );
		return keyValueMap;
	}
	@Override
	public DiscoveryFieldItem copy(){
		// The copy is made through the map form with replace false. scriptPath is rebuilt
		// from scriptName; timeoutText is copied, so a parameter in it is kept.
		SystemCommandItem item=new SystemCommandItem(this.discoveryItem);
		item.updateFromMap(this.toMap(),false);
		item.timeoutText=timeoutText;
		return item;
	}	
}
