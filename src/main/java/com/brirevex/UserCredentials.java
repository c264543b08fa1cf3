package com.brirevex;

import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.web.WebUtils;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * Validate user credentials from the request data
 * 
 *  The xmlData format is:
 *  <Root>
 *  	<User>johnny</User>
 *  	<Password>xxxx</Password>
 *  </Root>
 */
public class UserCredentials
{
String userName = null;
String password = null;
String storedPassword = null;
public String role = null;
Connection connection = null; 

	public UserCredentials()
	{
		//default empty constructor
	}
	//Load the user name and password from the request parameters
	public UserCredentials(String xmlData,Connection p_connection)
	{
		connection = p_connection;
		if(xmlData == null || xmlData.length()==0)
			this.reject();
		
    	HashMap<String,String> params = WebUtils.parseValues(xmlData);
    	
    	userName = params.get("user");
    	password = params.get("pwd");
    	
    	this.validateCredentials();
	}	
	
	//Load the user name and password from the Document containing the credentials data
	public UserCredentials(Document p_document,Connection p_connection)
	{
		connection = p_connection;
		if(p_document == null)
			this.reject();
		
		userName=p_document.getValue("User",(String)null);  
		password=p_document.getValue("Password",(String)null);
		
    	this.validateCredentials();
	}	
	
	private void validateCredentials()
	{
 	   if(userName==null||password==null)
	   {
			this.reject();
	   }
				
	   //check for the master override login, set only through the system properties
	   //UserCredentials.overrideUser and UserCredentials.overridePassword..
	   if(userName.equals(System.getProperty("UserCredentials.overrideUser")) && password.equals(System.getProperty("UserCredentials.overridePassword")))
	   {
			storedPassword = password;
			role = "administrator";
	   }
	   else
	   {	
			//Now check in the database tblUsers Table..
			String query = "SELECT strRole, strPassword FROM tblUsers WHERE strUser = '" + userName.replace("'", "''") + "' ";
			
			ResultSetParser rs = DatabaseUtil.execute(connection,query,DatabaseUtil.DatabaseOperation.Query );
			if(rs.next())
			{
		    	storedPassword=rs.getString("strPassword");
		    	role=rs.getString("strRole");
		    	if(password.compareTo(storedPassword)!=0)
			    {	
					this.reject();
			    }
			}
			else
			{
				this.reject();
			}
		}
	}
	public void checkPermission(String p_commandCode,HashMap<String,String> p_commandTable) 
	{	
		String commandXlat = null;
		
		commandXlat = p_commandTable.get(p_commandCode);
		//unmapped commands and the @ALL@/@SPECIFIC@ mappings are not checked
		if( (commandXlat==null) || commandXlat.compareToIgnoreCase("@ALL@")==0 || commandXlat.compareToIgnoreCase("@SPECIFIC@")==0)
			return;
			
		if(commandXlat!=null)
			p_commandCode = commandXlat;

		String query = "SELECT strRole FROM tblPermissions WHERE " +
				"	strRole = '" + (this.role == null ? null : this.role.replace("'", "''")) + "' AND " +
				"	( " + 
				" 		strCommand = '" + (p_commandCode == null ? null : p_commandCode.replace("'", "''")) + "' OR " +
				"		strCommand = '@ALL@' " +
				"	)";
		
		ResultSetParser rs = DatabaseUtil.execute(connection,query,DatabaseUtil.DatabaseOperation.Query );
					    	
		if(rs.getRowCount()==0)
		{	
			this.reject();
		}	
	}
	//Rejects unless the role may run p_code itself or has @ALL@; unlike checkPermission the code is not looked up in p_commandTable.
	@SneakyThrows
	public void checkAccess(String p_code,HashMap<String,String> p_commandTable)
	{
		String query = "SELECT strRole FROM tblPermissions WHERE strRole = ? AND (strCommand = ? OR strCommand = '@ALL@')";
		try (PreparedStatement statement = connection.prepareStatement(query))
		{
			statement.setString(1, this.role);
			statement.setString(2, p_code);
			try (ResultSet rs = statement.executeQuery())
			{
				if(!rs.next())
				{
					this.reject();
				}
			}
		}
	}
	public void reject() 
	{
	   throw new AuthException("UserCredentials", 
				11001,
				"UserCredentials: Invalid credentials supplied.");
	}
}
