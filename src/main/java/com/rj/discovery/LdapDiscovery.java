/*
 * Runs an LDAP subtree search over JNDI and uses the text of the matching entries as this field's
 * value. The user, password, URL, search base and filter are loaded from XML or from an
 * upper-cased key map and written back through toXml, toMap and copy. applySettings resolves
 * parameters in each of them, saving the raw values first when asked so that restoreFields can
 * bring them back. execute prefers a value stored for the key of a Line item and otherwise calls
 * queryDirectory, and any NamingException from the directory reaches the caller of execute.
 */
package com.rj.discovery;

import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class LdapDiscovery extends DiscoveryFieldItem
{
	public String user;
	public String password;
	public String url;
	public String searchBase;
	public String searchFilter;
	ArrayList<ArrayList<String>> rows;
	ArrayList<String> results = new ArrayList();
	

	public LdapDiscovery()
	{
		super();
	}
	
	public LdapDiscovery(DiscoveryItem aDiscoveryItem)
	{
		super(aDiscoveryItem);
		method = "LDAP";
	}

	public LdapDiscovery(Document aXmlDocument, DiscoveryItem aDiscoveryItem)
	{
		super(aXmlDocument, aDiscoveryItem);
		method = "LDAP";
	}

	@Override
	public void loadFromXml()
	{
		super.loadFromXml();
		// Missing elements give empty strings here, while updateFromMap leaves a missing key as
		// null; toXml turns such nulls back into empty strings.
		user = xmlDocument.getValue("strUser", "");
		password = xmlDocument.getValue("strPassword", "");
		// The filter lives in the strCommand element and the search base in strSource, and the
		// saved and map keys follow those element names, not the field names.
		searchFilter = xmlDocument.getValue("strCommand", "");
		searchBase = xmlDocument.getValue("strSource", "");
		url = xmlDocument.getValue("strURL", "");
	}

	// Optionally remembers the raw values, then resolves parameters in each setting
	@Override
	public void applySettings(Boolean fillOriginalFlag, Logger logger, String tempDir)
	{
		super.applySettings(fillOriginalFlag, logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strUser".toUpperCase(), user);
		user = ParameterMaps.resolveParameter(this.valueMap, null, user, logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strPassword".toUpperCase(), password);
		password = ParameterMaps.resolveParameter(this.valueMap, null, password, logger, 
				tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strCommand".toUpperCase(), searchFilter);
		searchFilter = ParameterMaps.resolveParameter(this.valueMap, null, searchFilter, 
				logger, tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strSource".toUpperCase(), searchBase);
		searchBase = ParameterMaps.resolveParameter(this.valueMap, null, searchBase, logger, 
				tempDir);
		if (fillOriginalFlag)
			this.savedFields.put("m_strURL".toUpperCase(), url);
		url = ParameterMaps.resolveParameter(this.valueMap, null, url, logger, tempDir);
	}

	@Override
	public void restoreFields()
	{
		super.restoreFields();
		user = savedFields.get("m_strUser".toUpperCase());
		password = savedFields.get("m_strPassword".toUpperCase());
		searchFilter = savedFields.get("m_strCommand".toUpperCase());
		searchBase = savedFields.get("m_strSource".toUpperCase());
		url = savedFields.get("m_strURL".toUpperCase());
	}

	// One output line per entry: its name followed by all of its attributes
	public String queryDirectory() throws NamingException
	{
		String output = "";
		// Uses simple authentication with user and password, ignores referrals and relies on the
		// JDK's LDAP context factory. The connection is opened by the InitialLdapContext below,
		// with no request controls.
		Hashtable env = new Hashtable();
		env.put("java.naming.factory.initial", 
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put("java.naming.provider.url", url);
		env.put("java.naming.referral", "ignore");
		env.put("java.naming.security.principal", user);
		env.put("java.naming.security.credentials", password);
		env.put("java.naming.security.authentication", "simple");

		Control[] connCtls = null;
		LdapContext ctx = new InitialLdapContext(env, connCtls);

		SearchControls ctls = new SearchControls();
		// Scope 2 is SearchControls.SUBTREE_SCOPE, so the base entry and everything below it are
		// searched. No attribute list is set, so each result carries all its returned attributes.
		ctls.setSearchScope(2);

		String[] retAtts = null;

		NamingEnumeration answer = ctx.search(searchBase, searchFilter, ctls);

		while (answer.hasMore())
		{
			SearchResult sr = (SearchResult)answer.next();
			String line = "" + sr.getName();
			Attributes attrs = sr.getAttributes();
			NamingEnumeration ne = attrs.getIDs();
			while (ne.hasMore())
			{
				String attrId = ne.next().toString();
				Attribute attr = attrs.get(attrId);
				// Each attribute is appended after a space in its own toString form, so an entry
				// with two attributes yields its name followed by two space-separated parts on one
				// line.
				line = line + " " + attr.toString();
			}
			output = output + line + "\n";
		}
		ctx.close();
		return output;
	}

	@Override
	public void execute() throws NamingException
	{
		Boolean sqlOK = Boolean.valueOf(false);
		if (this.discoveryItem.type.compareToIgnoreCase("Line") == 0)
		{
			ResultSetParser rsp = getKeyValue();
			if ((rsp != null) && (rsp.next()))
			{
				value = rsp.getString(1);
				// sqlOK marks that a stored value was found, which skips the directory query.
				// Table items never set it and always query.
				sqlOK = true;
			}
		}
		if (!sqlOK.booleanValue())
		{
			// The whole multi-line query output becomes value before processResultRows runs.
			value = queryDirectory();
			processResultRows();
			
		}
		// Non-empty parsedRows replace resultRows after either path; when parsedRows is null or
		// empty, resultRows is left as it was.
		if ((parsedRows != null) && (parsedRows.size() > 0))
			this.resultRows = parsedRows;
	}

	@Override
	public String toXml()
	{
		// Nulls are replaced by empty strings in the fields themselves before serialising, so
		// later toMap calls see "" instead of null.
		if (user == null)
			user = "";
		if (password == null)
			password = "";
		if (searchFilter == null)
			searchFilter = "";
		if (searchBase == null)
			searchBase = "";
		if (url == null)
			url = "";
		String result = super.toXml();
		result = result + "\t\t<strUser>" + StringUtils.escapeXml(user) + "</strUser>\n";
		result = result + "\t\t<strPassword>" + StringUtils.escapeXml(password) + "</strPassword>\n";
		result = result + "\t\t<strCommand>" + StringUtils.escapeXml(searchFilter)
				+ "</strCommand>\n";
		result = result + "\t\t<strSource>" + StringUtils.escapeXml(searchBase) + "</strSource>\n";
		result = result + "\t\t<strURL>" + StringUtils.escapeXml(url) + "</strURL>\n";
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
		this.user = field.get("strUser".toUpperCase());
		this.password = field.get("strPassword".toUpperCase());
		this.searchFilter = field.get("strCommand".toUpperCase());
		this.url = field.get("strURL".toUpperCase());
		this.searchBase = field.get("strSource".toUpperCase());
	}

	@Override
	public HashMap<String,String> toMap()
	{
		HashMap result = super.toMap();
		// The five settings are added by fillSettings, which puts them into the given map and
		// returns that same map.
		return fillSettings(result);
	}

	public HashMap<String,String> fillSettings(HashMap<String,String> result)
	{
		result.put("strUser".toUpperCase(), user);
		result.put("strPassword".toUpperCase(), password);
		result.put("strCommand".toUpperCase(), searchFilter);
		result.put("strSource".toUpperCase(), searchBase);
		result.put("strURL".toUpperCase(), url);
		return result;
	}
	
	@Override
	public DiscoveryFieldItem copy()
	{
		LdapDiscovery sd = new LdapDiscovery(discoveryItem);
		sd.updateFromMap(toMap(), Boolean.valueOf(false));
		return sd;
	}
}
