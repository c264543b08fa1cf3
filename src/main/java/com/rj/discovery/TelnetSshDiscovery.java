/*
 * Runs a script of commands on a remote host over SSH2 or Telnet and takes the session transcript
 * as the discovered value. loadFromXml reads the raw settings and derives scriptPath under the
 * owner's conf/scripts/telnetssh folder. applySettings, when change is true, saves the raw text
 * under "M_"-prefixed keys before resolving each setting, and restoreFields puts it back. execute
 * builds the command lines from inline scriptData or the script file, expands scriptParameters
 * into them, and picks runSshCommands or runTelnetCommands by protocol. Both runners share
 * applyDirective, which lets script lines change the prompt, timeout and fail flag held in fields.
 */
package com.rj.discovery;

import com.brirevex.BooleanParser;
import com.brirevex.ErrorLogger;
import com.brirevex.ExceptionFormatter;
import com.brirevex.IntegerParser;
import com.brirevex.ParameterMaps;
import com.brirevex.StringMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.ResultSetParser;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.ssh.AutomatedSSHClient;
import com.rj.common.telnet.AutomatedTelnetClient;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class TelnetSshDiscovery extends DiscoveryFieldItem {

	public String protocol;
	public String scriptName;
	public String scriptData;
	public String hostName;
	/**
	 * promptText, regexPrompt, commandTimeout and failOnError are changed by directive lines
	 * during a run, and nothing in this class resets them, so later runs on the same object start
	 * from the last values set.
	 */
	public String promptText=null;
	public String regexPrompt=null;
	public Integer commandTimeout=600;
	public Boolean failOnError=false;
	public Integer port=null;
	/**
	 * Raw port text, possibly holding a placeholder; applySettings recomputes port from this text
	 * each time.
	 */
	String portText=null;

	public String userPassword;
	public String authMethod;
	public String pemFile;
	public String scriptParameters;

	public String scriptPath;
	ArrayList<ArrayList<String>> rows;
	
	public TelnetSshDiscovery()
	{
		super();
	}
	public TelnetSshDiscovery(DiscoveryItem item)
	{
		super(item);
		// method must be "TelnetSSH" for the runners to send any commands; the no-argument
		// constructor leaves it as the base class sets it.
		method="TelnetSSH";
	}

	public TelnetSshDiscovery(Document document,DiscoveryItem item)
	{
		super(document,item);
		method="TelnetSSH";
	}


	@Override
	public void loadFromXml(){
		super.loadFromXml();

		hostName=xmlDocument.getValue("strHostName",null);

		// A missing nPort reads as "22", so the Telnet default of 23 applies only when port ends
		// up null.
		portText=xmlDocument.getValue("nPort","22");
		port=IntegerParser.parseIntOrNull(portText);
		// The element fFailOnTimeout feeds failOnError; a missing one reads as "0".
		failOnError=BooleanParser.parse(xmlDocument.getValue("fFailOnTimeout","0"));
		scriptName=xmlDocument.getValue("strScriptName",null);
		scriptData=xmlDocument.getValue("strScriptData",null);
		protocol=xmlDocument.getValue("strProtocol",null);

		userPassword=xmlDocument.getValue("strUserPassword",null);
		authMethod=xmlDocument.getValue("strAuthMethod",null);
		pemFile=xmlDocument.getValue("strPemFile",null);
		scriptParameters=xmlDocument.getValue("strScriptParameters",null);


		// Script files are looked up under the owner's root directory, e.g. rootDir "root" and
		// scriptName "show.txt" give "root/conf/scripts/telnetssh/show.txt" before normalisation.
		scriptPath=discoveryItem.owner.rootDir+"/conf/scripts/telnetssh/"+scriptName;

		scriptPath=PathUtil.normalize(scriptPath);

	
	}

	
	@Override
	public void applySettings(Boolean change,Logger logger,String tempPath)
	{
		super.applySettings(change,logger, tempPath);
		
		if (change) savedFields.put("m_strHostName".toUpperCase(), hostName);
		hostName=com.brirevex.ParameterMaps.resolveParameter(valueMap, null,hostName,logger,tempPath);
		
		// The raw portText is saved and stays unchanged; only port takes the resolved, parsed
		// value.
		if (change) savedFields.put("m_strPort".toUpperCase(), portText);	
		port=IntegerParser.parseIntOrNull(ParameterMaps.resolveParameter(valueMap, null,portText,logger,tempPath));

		if (change) savedFields.put("m_strScriptName".toUpperCase(), scriptName);	
		scriptName=com.brirevex.ParameterMaps.resolveParameter(valueMap, null,scriptName,logger,tempPath);
		// scriptPath is recomputed from the resolved name so a placeholder in scriptName reaches
		// the file lookup.
		scriptPath=PathUtil.normalize(discoveryItem.owner.rootDir+"/conf/scripts/telnetssh/"+scriptName);

		if (change) savedFields.put("m_strScriptData".toUpperCase(), scriptData);
		scriptData=com.brirevex.ParameterMaps.resolveParameter(valueMap, null,scriptData,logger,tempPath);
		
		if (change) savedFields.put("m_strProtocol".toUpperCase(), protocol);
		protocol=com.brirevex.ParameterMaps.resolveParameter(valueMap, null,protocol,logger,tempPath);

		if (change) savedFields.put("m_strUserPassword".toUpperCase(), userPassword);
		userPassword=com.brirevex.ParameterMaps.resolveParameter(valueMap, null,userPassword,logger,tempPath);

		if (change) savedFields.put("m_strAuthMethod".toUpperCase(), authMethod);
		authMethod=com.brirevex.ParameterMaps.resolveParameter(valueMap, null,authMethod,logger,tempPath);

		if (change) savedFields.put("m_strPemFile".toUpperCase(), pemFile);
		pemFile=com.brirevex.ParameterMaps.resolveParameter(valueMap, null,pemFile,logger,tempPath);

		if (change) savedFields.put("m_strScriptParameters".toUpperCase(), scriptParameters);
		scriptParameters=com.brirevex.ParameterMaps.resolveParameter(valueMap, null,scriptParameters,logger,tempPath);
	
	}

	@Override
	public void restoreFields()
	{
		super.restoreFields();
		
		hostName=savedFields.get("m_strHostName".toUpperCase());
		// port is parsed back from the saved raw port text.
		port= IntegerParser.parseIntOrNull(savedFields.get("m_strPort".toUpperCase()));
		scriptName=savedFields.get("m_strScriptName".toUpperCase());
		scriptData=savedFields.get("m_strScriptData".toUpperCase());
		protocol=savedFields.get("m_strProtocol".toUpperCase());
	
		userPassword=savedFields.get("m_strUserPassword".toUpperCase());
		authMethod=savedFields.get("m_strAuthMethod".toUpperCase());
		pemFile=savedFields.get("m_strPemFile".toUpperCase());
		scriptParameters=savedFields.get("m_strScriptParameters".toUpperCase());
	}


	//Interact with the Discovery Target
	public String runSshCommands(String[] commands)
	{
		// Username and password stay empty unless userPassword splits on commas into exactly two
		// parts, e.g. "admin,secret" gives admin and secret; any other part count leaves both
		// empty.
		String username="";
		String password="";
		AutomatedSSHClient client=null;

		String result="";
		
		if(userPassword!=null){
	

			String[] credentials=com.brirevex.StringUtils.split(userPassword,",");
			if (credentials.length==2){
				username=credentials[0];
				password=credentials[1];
			}
		}

		try{

			// A null port is replaced by 22 in the field itself, so the value persists for later
			// calls.
			if(port==null)port=22;
			 client = new AutomatedSSHClient(hostName, port);
		
			// SSH credentials go to login; unlike the Telnet runner, no @user@ or @password@
			// replacement is done in the command text.
			client.login(authMethod, username, password, pemFile,discoveryItem.owner.logger);

			// When commands are null, or the method is not TelnetSSH, nothing is sent after login
			// and the value becomes the user name and a comma. The password is left out, since
			// the value is stored and written to telnetssh.out.
			if (method.compareToIgnoreCase("TelnetSSH")==0 && commands!=null){
				Boolean firstCommand=true;
				
				for(String command:commands){
					
					if (applyDirective(command)==false)
					{
						
						// The first non-directive line first triggers processCommand with a null
						// command, so directives placed before it, such as #PROMPT=, already apply
						// to that call; a blank line still counts as first but is not sent.
						if (firstCommand){
							
							firstCommand=false;
							client.processCommand(null,promptText,regexPrompt,commandTimeout,failOnError);
						}
						if (com.brirevex.StringUtils.isBlank(command)==false){
							System.out.println("SSH:runCommandAndreadUntilResponse:Command:"+command+". Wait for Prompt:"+promptText);
							client.processCommand(command,promptText,regexPrompt,commandTimeout,failOnError);
						}
						
					}
				}

				// getTranscript gives the whole session, not just the last command's output.
				result=client.getTranscript();
				discoveryItem.owner.logger.info("SSH:Total Output received:"+result);
			}
			else result=username+",";

		}catch(Exception ex){

			// On failure the partial transcript, when a client was created, becomes the result,
			// and the error is recorded through ErrorLogger against this item's name and
			// tableField; the exception is not rethrown.
			if(client!=null) result= client.getTranscript();


			discoveryItem.owner.logger.severe("SSH:Total Output received:"+result);

			
			ErrorLogger.log(discoveryItem.owner.connection,"Error","Inventory",discoveryItem.name, tableField,ExceptionFormatter.summarize(ex));
			ExceptionFormatter.logException(ex, discoveryItem.owner.logger);
		}
		// Disconnect sits in its own try so a failure while closing leaves the result unchanged
		// and is not reported.
		try{
			if(client!=null)client.disconnect();
		}catch(Exception ex){

		}
		
		// Only the SSH runner writes its result to temp/telnetssh.out under the root directory,
		// after success and failure alike.
		FileUtil.writeFile(PathUtil.normalize(discoveryItem.owner.rootDir+"/temp/telnetssh.out"),result);

		return result;
	}
	
	public String runTelnetCommands(String[] commands)
	{
		String username="";
		String password="";
		AutomatedTelnetClient client=null;
		
		String result="";
		
		if(userPassword!=null){

			String[] credentials=com.brirevex.StringUtils.split(userPassword,",");
			if (credentials.length==2){
				username=credentials[0];
				password=credentials[1];
			}
		}
		
		try{
			
			// Telnet defaults to port 23 when port is null, stored in the field like the SSH
			// default.
			if(port==null)port=23;
			// No login call is made; credentials reach the host only through @user@ and @password@
			// placeholders in the script lines.
			client = new AutomatedTelnetClient(hostName,port);
			
			if (method.compareToIgnoreCase("TelnetSSH")==0 && commands!=null){
				
				for(String command:commands){
					
					if (applyDirective(command)==false)
					{
						discoveryItem.owner.logger.info("Telnet:Execute command:"+command);

						// Both placeholders are replaced in each line before sending, e.g. "login
						// @user@" with username "admin" becomes "login admin".
						client.processCommand(com.brirevex.StringUtils.replace(com.brirevex.StringUtils.replace(command,"@user@",username),"@password@",password),promptText,regexPrompt,commandTimeout,failOnError);
							
	
						}
					
				}
				
				// Unlike the SSH runner, the call with a null command comes after all lines have
				// been sent, and happens once even when every line was a directive.
				client.processCommand(null,promptText,regexPrompt,commandTimeout,failOnError);

				result=client.getTranscript();
				discoveryItem.owner.logger.info("Telnet:Total Output received:"+result);
			}
			else result=username+",";

			}catch(Exception ex){
			
				if(client!=null)result=client.getTranscript();
	
				discoveryItem.owner.logger.severe("Telnet:Total Output received:"+result);

			ErrorLogger.log(discoveryItem.owner.connection,"Error","Inventory",discoveryItem.name, tableField,ExceptionFormatter.summarize(ex));
			ExceptionFormatter.logException(ex, discoveryItem.owner.logger);
		}

		try{
			if(client!=null)client.disconnect();
		}catch(Exception ex){
			
		}
		
		return result;
	}
		
	
	// Lines starting with #PROMPT=, #REGEXPROMPT=, #COMMANDTIMEOUT= or #FAILONERROR= set session options
	// instead of being sent; returns true for such lines.
	private Boolean applyDirective(String command)
	{
		// Checks run on the upper-cased line so directive names match in any case, while values
		// come from the original line and keep their case; "#REGEXPROMPT=" does not start with
		// "#PROMPT=", so at most one branch matches.
		Boolean isDirective=false;
		
		String upCommand=command.toUpperCase(); 
		if (upCommand.indexOf("#PROMPT=")==0) {
			isDirective=true;
			String[] tokens=com.brirevex.StringUtils.split(command,"=",2);
			if (tokens.length>1) promptText=tokens[1];
			else promptText=null;
		}
		if (upCommand.indexOf("#REGEXPROMPT=")==0) {
			isDirective=true;
			String[] tokens=com.brirevex.StringUtils.split(command,"=",2);
			if (tokens.length>1) regexPrompt=tokens[1];
			else regexPrompt=null;
		}
		if (upCommand.indexOf("#COMMANDTIMEOUT=")==0) {
			isDirective=true;
			String[] tokens=com.brirevex.StringUtils.split(command,"=",2);
			// A non-numeric value makes Integer.parseInt throw, and the runner's catch then ends
			// the session with its partial transcript.
			if (tokens.length>1) commandTimeout=Integer.parseInt(tokens[1]);
			else commandTimeout=null;
		}
		if (upCommand.indexOf("#FAILONERROR=")==0) {
			isDirective=true;
			String[] tokens=com.brirevex.StringUtils.split(command,"=",2);
			// Boolean.parseBoolean gives true only for "true" in any case, so any other value sets
			// false; a line without a value leaves failOnError unchanged.
			if (tokens.length>1) failOnError=Boolean.parseBoolean(tokens[1]);
		}
		
		return isDirective;
	}
	
	@Override
	public void execute()
	{
		
		ResultSetParser rs;
		
		String[] commandsList=null;
		String command="";
		// cached becomes true only for a "Line" item whose key already has a stored value; then no
		// session is opened and processResultRows is skipped.
		Boolean cached=false;
		
		if (discoveryItem.type.compareToIgnoreCase("Line")==0){
			rs=getKeyValue();
			
			if(rs!=null && rs.next()){
				value=rs.getString(1);
				cached=true;
			}
		}
    
		if(cached==false){
	
			if (protocol!=null){
			
				// && binds tighter than ||, so a script is built when the method is "TelnetSSH"
				// with a non-empty scriptPath, or whenever scriptData is not blank.
				if(method.compareToIgnoreCase("TelnetSSH")==0 && scriptPath!=null && scriptPath.length()>0 ||  scriptData!=null && com.brirevex.StringUtils.isBlank(scriptData)==false){
					command="";
					
					// Inline scriptData wins over the script file when both are set.
					if (scriptData!=null && com.brirevex.StringUtils.isBlank(scriptData)==false){
						command=scriptData;

					}else{
						command=com.rj.common.io.FileUtil.readFile(scriptPath);
					}
					if (scriptParameters!=null && scriptParameters.compareTo("")!=0){
	
						// scriptParameters is read as properties and substituted into the script
						// text, with temp under the root directory as the temp path.
						command=ParameterMaps.resolveParameter(StringMaps.parseProperties(scriptParameters), null,command,discoveryItem.owner.logger,discoveryItem.owner.rootDir+"/temp/");
					}
	
					// Each line becomes one command or directive; without a script commandsList
					// stays null and the runners send nothing.
					commandsList=command.split("\n");
				}
			
				// protocol is matched case-insensitively against "SSH2" and "Telnet"; any other
				// value leaves value as it was.
				if (protocol.compareToIgnoreCase("SSH2")==0) value=runSshCommands(commandsList);
				if (protocol.compareToIgnoreCase("Telnet")==0) value=runTelnetCommands(commandsList);
	
			}
			
			 // applyValueFunction and processResultRows run even when protocol is null and no
			 // session was opened.
			 applyValueFunction(valueMap);

			processResultRows();	
				
		}
		
		 // Non-empty parsedRows replace resultRows, on the cached path as well.
		 if (parsedRows!=null && parsedRows.size()>0){
			 resultRows=parsedRows;
		 }

		
	}
	
	@Override
	public String toXml(){
		String result=super.toXml();
		// This local hides the field. The field's raw text is written when set, so a parameter in
		// it is kept; otherwise the port, and a null port as an empty nPort element.
		String portText="";
		
		// Null fields are set to empty strings on the object itself before writing.
		if (hostName==null) hostName="";
		if (scriptName==null) scriptName="";
		if (scriptData==null) scriptData="";
		if (protocol==null) protocol="";

		if (userPassword==null) userPassword="";
		if (authMethod==null) authMethod="";
		if (scriptParameters==null) scriptParameters="";
		if (pemFile==null) pemFile="";

		if (port!=null) portText=port.toString();
		if (this.portText!=null) portText=this.portText;

		result+="\t\t<strHostName>"+StringUtils.escapeXml(hostName)+"</strHostName>\n";
		// nPort is written without XML escaping.
		result+="\t\t<nPort>"+portText+"</nPort>\n";
		result+="\t\t<fFailOnTimeout>"+BooleanParser.toFlag(failOnError)+"</fFailOnTimeout>\n";
				
		result+="\t\t<strScriptName>"+StringUtils.escapeXml(scriptName)+"</strScriptName>\n";
		result+="\t\t<strScriptData>"+StringUtils.escapeXml(scriptData)+"</strScriptData>\n";
		result+="\t\t<strProtocol>"+StringUtils.escapeXml(protocol)+"</strProtocol>\n";

		result+="\t\t<strUserPassword>"+StringUtils.escapeXml(userPassword)+"</strUserPassword>\n";
		result+="\t\t<strAuthMethod>"+StringUtils.escapeXml(authMethod)+"</strAuthMethod>\n";
		result+="\t\t<strScriptParameters>"+StringUtils.escapeXml(scriptParameters)+"</strScriptParameters>\n";
		result+="\t\t<strPemFile>"+StringUtils.escapeXml(pemFile)+"</strPemFile>\n";

		return result;
		

	}
	
	@Override
	public void updateFromMap(HashMap<String,String>m){
		updateFromMap(m,true);}
	
	@Override
	public void updateFromMap(HashMap<String,String>m,Boolean update){
		super.updateFromMap(m,update);

		
		protocol=m.get("strProtocol".toUpperCase());
	
		// port and portText change only when nPort is present and numeric; otherwise both keep
		// their earlier values.
		if(m.get("nPort".toUpperCase())!=null && StringUtils.isNumeric(m.get("nPort".toUpperCase()))){
			port=Integer.parseInt(m.get("nPort".toUpperCase()));
			portText=m.get("nPort".toUpperCase());
		}

		// Numeric text goes through fromInteger and other text through parse, which reads the
		// "true" or "false" that toMap writes; a missing value or the text "null" gives false.
		if(m.get("fFailOnTimeout".toUpperCase())!=null && m.get("fFailOnTimeout".toUpperCase()).compareToIgnoreCase("null")!=0){
			if (StringUtils.isNumeric(m.get("fFailOnTimeout".toUpperCase()))) failOnError=BooleanParser.fromInteger(Integer.parseInt(m.get("fFailOnTimeout".toUpperCase())));
			else 	failOnError=BooleanParser.parse(m.get("fFailOnTimeout".toUpperCase()));
		}
		else failOnError=false;
		
		hostName=m.get("strHostName".toUpperCase());
		
		scriptData=m.get("strScriptData".toUpperCase());
		scriptName=m.get("strScriptName".toUpperCase());
		
		// scriptPath is derived again from the new scriptName, before any parameter resolution.
		scriptPath=discoveryItem.owner.rootDir+"/conf/scripts/telnetssh/"+scriptName;
		scriptPath=PathUtil.normalize(scriptPath);

				
		userPassword=m.get("strUserPassword".toUpperCase());
		authMethod=m.get("strAuthMethod".toUpperCase());
		scriptParameters=m.get("strScriptParameters".toUpperCase());
		pemFile=m.get("strPemFile".toUpperCase());

	}

	@Override
	public HashMap<String,String>toMap(){

		HashMap<String,String> mcMap=null;

		mcMap=super.toMap();
		

		mcMap.put("strHostName".toUpperCase(), hostName);
		
		// A null port leaves nPort out, so updateFromMap on the receiving object keeps its own
		// port.
		if(port!=null)mcMap.put("nPort".toUpperCase(), port.toString());

		mcMap.put("fFailOnTimeout".toUpperCase(), failOnError.toString());
		
		mcMap.put("strScriptData".toUpperCase(), scriptData);
		mcMap.put("strScriptName".toUpperCase(), scriptName);
		
		mcMap.put("strProtocol".toUpperCase(), protocol);
		

		mcMap.put("strUserPassword".toUpperCase(), userPassword);
		mcMap.put("strAuthMethod".toUpperCase(), authMethod);
		mcMap.put("strScriptParameters".toUpperCase(), scriptParameters);
		mcMap.put("strPemFile".toUpperCase(), pemFile);

		return mcMap;
	}

	@Override
	public DiscoveryFieldItem copy(){

		// Only map-carried fields and the raw port text transfer. Prompt, regex prompt and timeout
		// start from their initial values in the copy.
		TelnetSshDiscovery ta=new  TelnetSshDiscovery(discoveryItem);

		ta.updateFromMap(this.toMap(),false);
		ta.portText=portText;
		
		return ta;
	}
		
		


}
