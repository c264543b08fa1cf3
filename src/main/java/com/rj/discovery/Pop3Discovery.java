/*
 * Reads messages from a POP3 mailbox through POP3MailClient, using a search pattern, a search
 * type, message parts and a delete method, and turns the strings it returns into this field's
 * value or table rows. Settings come from XML in loadFromXml or from an upper-cased key map in
 * updateFromMap, and leave through toXml, toMap and copy. applySettings resolves parameters in
 * every setting, first saving raw values when asked so that restoreFields can restore them.
 * execute connects with the fields as they stand, so it sees resolved values only after
 * applySettings. For a Line item, a value stored for the key is used without contacting the
 * server.
 */
package com.rj.discovery;

import com.brirevex.ErrorLogger;
import com.brirevex.ExceptionFormatter;
import com.brirevex.IntegerParser;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.ResultSetParser;
import com.rj.common.mail.POP3MailClient;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class Pop3Discovery extends DiscoveryFieldItem
{
	public String host;
	public String portText;
	public Integer port;
	public String user;
	public String password;
	public String searchPattern;
	public String searchType;
	/**
	 * searchMessagePart and returnedMessagePart are passed to POP3MailClient after searchType, and
	 * both default to "Body" when their elements are missing.
	 */
	public String searchMessagePart;
	public String returnedMessagePart;
	public String deleteMethod;
	/**
	 * Passed to POP3MailClient right after the port; loadFromXml defaults it to "None".
	 */
	public String secureConnectionMode;
	ArrayList<ArrayList<String>> rows;
	
	public Pop3Discovery()
	{
		super();
	}
	
	public Pop3Discovery(DiscoveryItem aDiscoveryItem)
	{
		super(aDiscoveryItem);
		method = "POP3";
	}

	public Pop3Discovery(Document aXmlDocument, DiscoveryItem aDiscoveryItem)
	{
		super(aXmlDocument, aDiscoveryItem);
		method = "POP3";
	}

	@Override
	public void loadFromXml()
	{
		super.loadFromXml();
		// Unlike the search settings, host, user and password default to null, which toXml later
		// writes as empty elements.
		host = xmlDocument.getValue("strHostName", null);
		// When nPort is absent the text "110" is used. The raw text is kept in portText so that a
		// parameter in it can be resolved in applySettings.
		portText = xmlDocument.getValue("nPort", "110");
		port = IntegerParser.parseIntOrNull(portText);
		user = xmlDocument.getValue("strUser", null);
		password = xmlDocument.getValue("strPassword", null);
		searchPattern = xmlDocument.getValue("strSearchPattern", "");
		searchType = xmlDocument.getValue("strSearchType", "Text");
		searchMessagePart = xmlDocument.getValue("strSearchMessagePart", "Body");
		returnedMessagePart = xmlDocument.getValue("strReturnedMessagePart", "Body");
		deleteMethod = xmlDocument.getValue("strDeleteMethod", "DeleteNone");
		secureConnectionMode = xmlDocument.getValue("strSecureConnectionMode", "None");
	}

	// Optionally remembers the raw values, then resolves parameters in each setting
	@Override
	public void applySettings(Boolean fillOriginalFlag, Logger logger, String tempDir)
	{
		super.applySettings(fillOriginalFlag, logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strHostName".toUpperCase(), host);
		host = ParameterMaps.resolveParameter(this.valueMap, null, host, logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strPort".toUpperCase(), portText);
		// The port is parsed from the resolved portText, so a port given as a parameter works,
		// while portText itself keeps the raw text for toXml and for the saved copy.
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
			this.savedFields.put("m_strSearchMessagePart".toUpperCase(), searchMessagePart);
		searchMessagePart = ParameterMaps.resolveParameter(this.valueMap, null,
				searchMessagePart, logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strReturnedMessagePart".toUpperCase(), 
					returnedMessagePart);
		returnedMessagePart = ParameterMaps.resolveParameter(this.valueMap, null, 
				returnedMessagePart, logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strDeleteMethod".toUpperCase(), deleteMethod);
		deleteMethod = ParameterMaps.resolveParameter(this.valueMap, null, deleteMethod, 
				logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strSecureConnectionMode".toUpperCase(), 
					secureConnectionMode);
		secureConnectionMode = ParameterMaps.resolveParameter(this.valueMap, null,
				secureConnectionMode, logger, tempDir);
	}

	@Override
	public void restoreFields()
	{
		// Puts back the values saved by applySettings with fillOriginalFlag true. port is parsed
		// again from the saved text, and portText, which applySettings never changes, is left
		// alone.
		super.restoreFields();
		host = savedFields.get("m_strHostName".toUpperCase());
		port = IntegerParser.parseIntOrNull(savedFields.get("m_strPort".toUpperCase()));
		user = savedFields.get("m_strUser".toUpperCase());
		password = savedFields.get("m_strPassword".toUpperCase());
		searchPattern = savedFields.get("m_strSearchPattern".toUpperCase());
		searchType = savedFields.get("m_strSearchType".toUpperCase());
		searchMessagePart = savedFields.get("m_strSearchMessagePart".toUpperCase());
		returnedMessagePart = savedFields.get("m_strReturnedMessagePart".toUpperCase());
		deleteMethod = savedFields.get("m_strDeleteMethod".toUpperCase());
		secureConnectionMode = savedFields.get("m_strSecureConnectionMode".toUpperCase());
	}

	/**
	 * Connects with the current settings and fetches up to amount matching contents; execute
	 * passes 1 for a Line item and -1 for a table. It returns them and also logs their
	 * concatenation and writes it to temp/pop3.out under the owner's working directory. Any
	 * exception is logged to the database and to the owner's logger rather than thrown, so a
	 * failed fetch yields an empty list.
	 */
	public ArrayList<String> fetchMessages(Integer amount)
	{
		POP3MailClient pmc = null;
		String output = "";
		ArrayList messages = new ArrayList();
		try
		{
			pmc = new POP3MailClient(host, port, secureConnectionMode, 
					user, password, searchPattern, searchType, searchMessagePart, 
					returnedMessagePart, deleteMethod);
			pmc.connect();
			messages = pmc.fetchMatchingContents(amount);
			discoveryItem.owner.logger.info("Pop3:Total Output received:");
			for (String message : (ArrayList<String>)messages)
			{
				output = output + message;
			}
			discoveryItem.owner.logger.info(output);
		} catch (Exception e)
		{
			ErrorLogger.log(discoveryItem.owner.connection, "Error", "Inventory", discoveryItem.name, tableField, ExceptionFormatter.summarize(e));
			ExceptionFormatter.logException(e, discoveryItem.owner.logger);
		}
		// Disconnect happens in its own try with any exception ignored, after both success and
		// failure, so the output file is still written and the list returned.
		try
		{
			if (pmc != null)
				pmc.disconnect();
		} catch (Exception localException1)
		{
		}
		// The file is written even on failure, and is empty when the fetch itself failed.
		FileUtil.writeFile(discoveryItem.owner.workingDirectory
				+ "/temp/pop3.out", output);
		return messages;
	}

	@Override
	public void execute()
	{
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
		{
			ResultSetParser rsp = getKeyValue();
			// A stored value for the key is taken as is, and the mailbox is read only when
			// getKeyValue gives no row.
			if ((rsp != null) && (rsp.next()))
			{
				value = rsp.getString(1);
			} else
			{
				ArrayList messages = fetchMessages(1);
				// No matching message leaves value unchanged. applyValueFunction then runs on it,
				// while execute does not call it for a stored value.
				if (messages.size() > 0)
					value = ((String)messages.get(0));
				applyValueFunction(this.valueMap);
			}
		} else
		{
			// Every fetched message makes one row of three strings: the field name, then the
			// message twice, so three messages give three such rows.
			resultRows = new ArrayList();
			ArrayList<String> messages = fetchMessages(-1);
			for (String msg : messages)
			{
				ArrayList row = new ArrayList();
				row.add(tableField);
				row.add(msg);
				row.add(msg);
				resultRows.add(row);
			}
		}
		// Runs after either branch, on the value or on the rows just built.
		processResultRows();
	}

	@Override
	public String toXml()
	{
		String result = super.toXml();
		// Null settings become empty strings in the fields themselves, not only in the output, so
		// a later toMap or copy carries "" where there was null.
		if (host == null)
			host = "";
		if (user == null)
			user = "";
		if (password == null)
			password = "";
		if (searchPattern == null)
			searchPattern = "";
		if (searchType == null)
			searchType = "";
		if (searchMessagePart == null)
			searchMessagePart = "";
		if (returnedMessagePart == null)
			returnedMessagePart = "";
		if (deleteMethod == null)
			deleteMethod = "";
		if (secureConnectionMode == null)
			secureConnectionMode = "";
		// The raw port text is written when set, so a parameter in it is kept; otherwise the port,
		// and a null port as an empty nPort element.
		String portString = "";
		if (port != null)
			portString = port.toString();
		if (portText != null)
			portString = portText;
		result = result + "\t\t<strHostName>" + StringUtils.escapeXml(host)
				+ "</strHostName>\n";
		result = result + "\t\t<nPort>" + portString + "</nPort>\n";
		// Every setting except the port passes through StringUtils.escapeXml, and the element
		// names match those loadFromXml reads.
		result = result + "\t\t<strSecureConnectionMode>"
				+ StringUtils.escapeXml(secureConnectionMode) + "</strSecureConnectionMode>\n";
		result = result + "\t\t<strUser>" + StringUtils.escapeXml(user) + "</strUser>\n";
		result = result + "\t\t<strPassword>" + StringUtils.escapeXml(password)
				+ "</strPassword>\n";
		result = result + "\t\t<strSearchPattern>" + StringUtils.escapeXml(searchPattern)
				+ "</strSearchPattern>\n";
		result = result + "\t\t<strSearchType>" + StringUtils.escapeXml(searchType)
				+ "</strSearchType>\n";
		result = result + "\t\t<strSearchMessagePart>" + StringUtils.escapeXml(searchMessagePart)
				+ "</strSearchMessagePart>\n";
		result = result + "\t\t<strReturnedMessagePart>" + StringUtils.escapeXml(returnedMessagePart)
				+ "</strReturnedMessagePart>\n";
		result = result + "\t\t<strDeleteMethod>" + StringUtils.escapeXml(deleteMethod)
				+ "</strDeleteMethod>\n";
		return result;
	}

	@Override
	public void updateFromMap(HashMap<String,String> field)
	{
		// The one-argument form passes update as true; copy uses the two-argument form with false.
		updateFromMap(field, Boolean.valueOf(true));
	}

	@Override
	public void updateFromMap(HashMap<String,String> field, Boolean update)
	{
		super.updateFromMap(field, update);
		host = field.get("strHostName".toUpperCase());
		// The port and its text change only when nPort is present and an integer, otherwise the
		// previous ones are kept. Every other setting becomes null when its key is missing.
		if ((field.get("nPort".toUpperCase()) != null) && (StringUtils.isNumeric(field.get("nPort".toUpperCase())))) {
			// For example, nPort "995" sets port to 995 and portText to "995".
			port = Integer.parseInt(field.get("nPort".toUpperCase()));
			portText = field.get("nPort".toUpperCase());
		}
		user = field.get("strUser".toUpperCase());
		password = field.get("strPassword".toUpperCase());
		searchPattern = field.get("strSearchPattern".toUpperCase());
		searchType = field.get("strSearchType".toUpperCase());
		searchMessagePart = field.get("strSearchMessagePart".toUpperCase());
		returnedMessagePart = field.get("strReturnedMessagePart".toUpperCase());
		deleteMethod = field.get("strDeleteMethod".toUpperCase());
		secureConnectionMode = field.get("strSecureConnectionMode".toUpperCase());
	}

	@Override
	public HashMap<String,String> toMap()
	{
		// Keys are the upper-cased element names that updateFromMap reads, so toMap output
		// round-trips through updateFromMap, as copy relies on.
		HashMap result = super.toMap();
		result.put("strHostName".toUpperCase(), host);
		// With a null port, nPort is left out, so updateFromMap on the copy keeps that copy's own
		// port.
		if (port != null)
			result.put("nPort".toUpperCase(), port.toString());
		result.put("strUser".toUpperCase(), user);
		result.put("strPassword".toUpperCase(), password);
		result.put("strSearchPattern".toUpperCase(), searchPattern);
		result.put("strSearchType".toUpperCase(), searchType);
		result.put("strSearchMessagePart".toUpperCase(), searchMessagePart);
		result.put("strReturnedMessagePart".toUpperCase(), returnedMessagePart);
		result.put("strDeleteMethod".toUpperCase(), deleteMethod);
		result.put("strSecureConnectionMode".toUpperCase(), secureConnectionMode);
		return result;
	}
	
	@Override
	public DiscoveryFieldItem copy()
	{
		// The copy shares discoveryItem and gets every setting through toMap, with update set to
		// false, and the raw port text, so a parameter in it is kept.
		Pop3Discovery sd = new Pop3Discovery(discoveryItem);
		sd.updateFromMap(toMap(), Boolean.valueOf(false));
		sd.portText = portText;
		return sd;
	}
}
