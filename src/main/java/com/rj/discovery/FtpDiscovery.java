/*
 * Fetches entries that match a search pattern from an FTP host through FTPClientHandler and turns
 * the returned strings into this field's value or its table rows. Settings arrive from XML in
 * loadFromXml or from an upper-cased key map in updateFromMap, and leave again through toXml,
 * toMap and copy. applySettings resolves parameters in every setting, first saving the raw values
 * when asked so that restoreFields can put them back. execute connects with whatever the fields
 * hold at that moment, so parameters are resolved only if applySettings ran before it. For a Line
 * item a value already stored for the key is preferred, and the host is contacted only when none
 * is found.
 */
package com.rj.discovery;

import com.brirevex.ErrorLogger;
import com.brirevex.ExceptionFormatter;
import com.brirevex.IntegerParser;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.ResultSetParser;
import com.rj.common.ftp.FTPClientHandler;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class FtpDiscovery extends DiscoveryFieldItem
{
	public String hostName;
	/**
	 * Raw port text as read or set, possibly holding a parameter. port is derived from it, and
	 * applySettings here does not overwrite it, so toXml can write the unresolved text back.
	 */
	public String portText;
	public Integer port;
	public String user;
	public String password;
	public String searchPattern;
	public String searchType;
	public String directory;
	public String deleteMethod;
	public String protocol;
	ArrayList<ArrayList<String>> rows;
	
	public FtpDiscovery()
	{
		super();
	}
	
	public FtpDiscovery(DiscoveryItem aDiscoveryItem)
	{
		super(aDiscoveryItem);
		method = "FTP";
	}

	public FtpDiscovery(Document aXmlDocument, DiscoveryItem aDiscoveryItem)
	{
		super(aXmlDocument, aDiscoveryItem);
		method = "FTP";
	}

	@Override
	public void loadFromXml()
	{
		super.loadFromXml();
		hostName = xmlDocument.getValue("strHostName", null);
		// Without an nPort element the text "21" is used, so port becomes 21.
		portText = xmlDocument.getValue("nPort", "21");
		port = IntegerParser.parseIntOrNull(portText);
		user = xmlDocument.getValue("strUser", null);
		password = xmlDocument.getValue("strPassword", null);
		searchPattern = xmlDocument.getValue("strSearchPattern", "");
		searchType = xmlDocument.getValue("strSearchType", "Text");
		// The element name strstrDirectory is also used by toXml, toMap and updateFromMap, so all
		// of them must change together.
		directory = xmlDocument.getValue("strstrDirectory", "");
		deleteMethod = xmlDocument.getValue("strDeleteMethod", "DeleteNone");
		protocol = xmlDocument.getValue("strProtocol", "FTP");
	}

	// Optionally remembers the raw values, then resolves parameters in each setting
	@Override
	public void applySettings(Boolean fillOriginalFlag, Logger logger, String tempDir)
	{
		super.applySettings(fillOriginalFlag, logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strHostName".toUpperCase(), hostName);
		hostName = ParameterMaps.resolveParameter(this.valueMap, null, hostName, 
				logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strPort".toUpperCase(), portText);
		// The port is resolved from portText rather than from port, so a port given as a parameter
		// is resolved before parsing, while portText keeps the raw text.
		port = IntegerParser.parseIntOrNull(ParameterMaps.resolveParameter(this.valueMap, 
				null, portText, logger, tempDir));
		if (fillOriginalFlag)
			this.savedFields.put("m_strUser".toUpperCase(), user);
		user = ParameterMaps.resolveParameter(this.valueMap, null, user, logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strPassword".toUpperCase(), password);
		password = ParameterMaps.resolveParameter(this.valueMap, null, password, logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strSearchPattern".toUpperCase(), searchPattern);
		searchPattern = ParameterMaps.resolveParameter(this.valueMap, null, searchPattern, 
				logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strSearchType".toUpperCase(), searchType);
		searchType = ParameterMaps.resolveParameter(this.valueMap, null, searchType, 
				logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strstrDirectory".toUpperCase(), directory);
		directory = ParameterMaps.resolveParameter(this.valueMap, null, directory, 
				logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strDeleteMethod".toUpperCase(), deleteMethod);
		deleteMethod = ParameterMaps.resolveParameter(this.valueMap, null, deleteMethod, 
				logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strProtocol".toUpperCase(), protocol);
		protocol = ParameterMaps.resolveParameter(this.valueMap, null, protocol, logger, 
				tempDir);
	}

	@Override
	public void restoreFields()
	{
		// Restores each setting from the values saved by applySettings with fillOriginalFlag true.
		// port is parsed again from the saved text, and portText needs no restoring because
		// applySettings left it unchanged.
		super.restoreFields();
		hostName = savedFields.get("m_strHostName".toUpperCase());
		port = IntegerParser.parseIntOrNull(savedFields.get("m_strPort".toUpperCase()));
		user = savedFields.get("m_strUser".toUpperCase());
		password = savedFields.get("m_strPassword".toUpperCase());
		searchPattern = savedFields.get("m_strSearchPattern".toUpperCase());
		searchType = savedFields.get("m_strSearchType".toUpperCase());
		directory = savedFields.get("m_strstrDirectory".toUpperCase());
		deleteMethod = savedFields.get("m_strDeleteMethod".toUpperCase());
		protocol = savedFields.get("m_strProtocol".toUpperCase());
	}

	/**
	 * Connects with the current settings and fetches up to amount matching entries; execute passes
	 * 1 for a Line item and -1 for a table. It returns the entries and also logs their
	 * concatenation and writes it to temp/ftp.out under the owner's working directory. Any
	 * exception is logged to the database and to the owner's logger instead of being thrown, so a
	 * failed fetch yields an empty list and the file still gets written, with empty output.
	 */
	public ArrayList<String> fetchFiles(Integer amount)
	{
		FTPClientHandler ftpc = null;
		String output = "";
		ArrayList res = new ArrayList();

		try
		{
			ftpc = new FTPClientHandler(hostName, port, protocol, user, 
					password, directory, searchPattern, searchType, deleteMethod);
			ftpc.connect();
			res = ftpc.fetchMatchingFiles(amount);
			discoveryItem.owner.logger.info("FTP:Total Output received:");
			for (String rs : (ArrayList<String>)res)
			{
				output = output + rs;
			}
			discoveryItem.owner.logger.info(output);
		} catch (Exception e)
		{
			if (ftpc != null)
				ftpc.disconnect();
			ErrorLogger.log(discoveryItem.owner.connection, "Error", "Inventory", discoveryItem.name, tableField, ExceptionFormatter.summarize(e));
			ExceptionFormatter.logException(e, discoveryItem.owner.logger);
		}
		// Disconnecting sits in its own try with the exception ignored, so a failed disconnect
		// cannot stop the output file being written or the list being returned.
		try
		{
			if (ftpc != null)
				ftpc.disconnect();
		} catch (Exception localException1)
		{
		}
		FileUtil.writeFile(discoveryItem.owner.workingDirectory
				+ "/temp/ftp.out", output);
		return res;
	}

	@Override
	public void execute()
	{
		
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
		{
			ResultSetParser rsp = getKeyValue();
			// A value already stored for the key wins, and the host is contacted only when
			// getKeyValue returns nothing or no row.
			if ((rsp != null) && (rsp.next()))
			{
				value = rsp.getString(1);
			} else
			{
				ArrayList res = fetchFiles(1);
				// With no matching entry, value keeps what it held before. applyValueFunction then
				// runs on it, while execute does not call it for a stored value.
				if (res.size() > 0)
					value = ((String)res.get(0));
				applyValueFunction(this.valueMap);
			}
		} else
		{
			// Each fetched entry becomes one row of three strings: the field name, then the entry
			// twice. For example, entries "a" and "b" give rows [tableField, a, a] and
			// [tableField, b, b].
			this.resultRows = new ArrayList();
			ArrayList<String> res = fetchFiles(-1);
			for (String rs : res)
			{
				ArrayList row = new ArrayList();
				row.add(tableField);
				row.add(rs);
				row.add(rs);
				this.resultRows.add(row);
			}
		}
		processResultRows();
		
	}

	@Override
	public String toXml()
	{
		String result = super.toXml();
		// Null settings are replaced by empty strings in the fields themselves, so after toXml a
		// later toMap or copy carries "" where it had null.
		if (hostName == null)
			hostName = "";
		if (user == null)
			user = "";
		if (password == null)
			password = "";
		if (searchPattern == null)
			searchPattern = "";
		if (searchType == null)
			searchType = "";
		if (directory == null)
			directory = "";
		if (deleteMethod == null)
			deleteMethod = "";
		if (protocol == null)
			protocol = "";
		// The raw port text is written when set, so a parameter in it is kept; otherwise the port,
		// and a null port as an empty nPort element.
		String portString = "";
		if (port != null)
			portString = port.toString();
		if (portText != null)
			portString = portText;
		result = result + "\t\t<strHostName>" + StringUtils.escapeXml(hostName)
				+ "</strHostName>\n";
		result = result + "\t\t<nPort>" + portString + "</nPort>\n";
		result = result + "\t\t<strProtocol>" + StringUtils.escapeXml(protocol)
				+ "</strProtocol>\n";
		result = result + "\t\t<strUser>" + StringUtils.escapeXml(user) + "</strUser>\n";
		result = result + "\t\t<strPassword>" + StringUtils.escapeXml(password)
				+ "</strPassword>\n";
		result = result + "\t\t<strSearchPattern>" + StringUtils.escapeXml(searchPattern)
				+ "</strSearchPattern>\n";
		result = result + "\t\t<strSearchType>" + StringUtils.escapeXml(searchType)
				+ "</strSearchType>\n";
		result = result + "\t\t<strstrDirectory>" + StringUtils.escapeXml(directory)
				+ "</strstrDirectory>\n";
		result = result + "\t\t<strDeleteMethod>" + StringUtils.escapeXml(deleteMethod)
				+ "</strDeleteMethod>\n";
		return result;
	}

	@Override
	public void updateFromMap(HashMap<String,String> field)
	{
		updateFromMap(field, Boolean.valueOf(true));
	}

	@Override
	public void updateFromMap(HashMap<String,String> field, Boolean update)
	{
		super.updateFromMap(field, update);
		this.hostName = field.get("strHostName".toUpperCase());
		// The port and its text change only when nPort is present and an integer, otherwise the
		// previous ones are kept. Every other setting becomes null when its key is missing.
		if ((field.get("nPort".toUpperCase()) != null)
				&& (StringUtils.isNumeric(field.get("nPort".toUpperCase())))) {
			this.port = Integer.valueOf(Integer
					.parseInt(field.get("nPort".toUpperCase())));
			this.portText = field.get("nPort".toUpperCase());
		}
		this.user = field.get("strUser".toUpperCase());
		this.password = field.get("strPassword".toUpperCase());
		this.searchPattern = field.get("strSearchPattern".toUpperCase());
		this.searchType = field.get("strSearchType".toUpperCase());
		this.directory = field.get("strstrDirectory".toUpperCase());
		this.deleteMethod = field.get("strDeleteMethod".toUpperCase());
		this.protocol = field.get("strProtocol".toUpperCase());
	}

	@Override
	public HashMap<String,String> toMap()
	{
		// Keys are the upper-cased XML element names, the same ones updateFromMap reads, so toMap
		// output can be fed straight into updateFromMap, as copy does.
		HashMap result = super.toMap();
		result.put("strHostName".toUpperCase(), hostName);
		// A null port leaves nPort out, and updateFromMap then keeps the target's previous port
		// and portText.
		if (port != null)
			result.put("nPort".toUpperCase(), this.port.toString());
		result.put("strUser".toUpperCase(), user);
		result.put("strPassword".toUpperCase(), password);
		result.put("strSearchPattern".toUpperCase(), searchPattern);
		result.put("strSearchType".toUpperCase(), searchType);
		result.put("strstrDirectory".toUpperCase(), directory);
		result.put("strDeleteMethod".toUpperCase(), deleteMethod);
		result.put("strProtocol".toUpperCase(), protocol);
		return result;
	}
	
	@Override
	public DiscoveryFieldItem copy()
	{
		// The copy shares discoveryItem and gets every setting through toMap, with update set to
		// false, and the raw port text, so a parameter in it is kept.
		FtpDiscovery sd = new FtpDiscovery(discoveryItem);
		sd.updateFromMap(toMap(), Boolean.valueOf(false));
		sd.portText = portText;
		return sd;
	}
}
