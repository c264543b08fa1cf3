/*
 * Creates link symbols between existing diagram symbols from the rows of an SQL query, where
 * column 1 is the source key and column 2 the target key. The query runs only when the parent
 * generator has already produced a symbol, because every link is saved under that symbol's UUID.
 * Rows are de-duplicated within a single run and self-links are dropped. When the generator is
 * undirected, a reversed pair also counts as a duplicate. For each accepted row the fields are
 * restored and re-resolved with the link name, and then a matching existing Link is updated or a
 * new one is saved, before the children are generated.
 */
package com.rj.common.mapping.generator;

import com.brirevex.DiagramObject;
import com.brirevex.Link;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

public class LinkSqlGenerator extends DirectionalGenerator
{

	/**
	 * This holds the query text, which is parameter-resolved by applyFields.
	 */
	String sqlCommand;

	public LinkSqlGenerator(ViewMapper context)
    {
	    super(context);
    }

	@Override
	public void load(XmlElement element)
	{
		super.load(element);
		Document document = context.document;
		sqlCommand = element.toDocument(document).getValue("strSQLCommand", "");
	}

	@Override
	public void applyFields(Boolean save, Logger logger, String tempDir)
	{
		super.applyFields(save, logger, tempDir);

		if(save)
		{
			savedValues.put("m_strSQLCommand".toUpperCase(), sqlCommand);
		}
		sqlCommand = ParameterMaps.resolveParameter(values, null, sqlCommand, logger, tempDir);
	}

	@Override
	public void restoreFields()
	{
		super.restoreFields();
		sqlCommand = savedValues.get("m_strSQLCommand".toUpperCase());
	}

	@Override
	public void processValues(HashMap<String, String> symbols, Logger logger, String tempDir)
	{
		// A parent whose UUID equals this generator's own UUID is treated as no parent, so no
		// links are made in that case.
		BaseSymbolGenerator parent = context.generatorsByUuid.get(parentUuid.toUpperCase());
		String parentSymbolUUID = null;
		if (parent != null && parent.uuid.compareTo(uuid) != 0)
        {
			if(parent.symbol != null)
			{
				parentSymbolUUID = parent.symbol.uuid;
			}
        }

		// The query is skipped when the command is empty, is "null" in any letter case, or when
		// there is no parent symbol.
		if (sqlCommand != null &&
			sqlCommand.compareTo("") != 0 &&
			sqlCommand.compareToIgnoreCase("null") != 0 &&
			parentSymbolUUID != null)
		{
			ResultSetParser results = DatabaseUtil.execute(context.generators.connection, sqlCommand, DatabaseOperation.Query);
			results.setLogger(context.generators.logger);

			// Keys take the form "FROM:TO" in upper case and are used only as a set for this call.
			HashMap<String,Integer> linkCreated = new HashMap<String,Integer>();

			while (results.next())
            {
                String from = results.getString(1);
                
				String to = results.getString(2);

				// //silently ignore;
				if (from == null || to == null)
				{
					continue;
				}//silently ignore;

				Boolean createLink = true;
				// Rows whose endpoints are not both known symbols of mapJob are skipped.
				DiagramObject firstSymbol = context.mapJob.symbols.get(from.toUpperCase());
				DiagramObject secondSymbol = context.mapJob.symbols.get(to.toUpperCase());
				if (firstSymbol != null && secondSymbol != null)
				{
					String first = firstSymbol.name;
					String second = secondSymbol.name;
					String linkName = first + "->" + second;

					if (linkCreated.containsKey(from.toUpperCase() + ":" + to.toUpperCase()))
					{
						createLink = false;
					}
					
					// For rows (a,b) then (b,a), directional mode creates both "A->B" and "B->A",
					// while undirected mode creates only "A--B".
					if (createLink && directional == 0)
					{
						linkName = first + "--" + second;

						// an undirected link also matches the reverse pair
						if (linkCreated.containsKey(to.toUpperCase() + ":" + from.toUpperCase()))
						{
							createLink = false;
						}
					}
					
					// A row that links a symbol to itself, compared ignoring case, is never
					// created.
					if (from.compareToIgnoreCase(to) == 0)
					{
						createLink = false;
					}

					if(createLink)
					{
						linkCreated.put(from.toUpperCase() + ":" + to.toUpperCase(), 1);

						// An existing link is matched by parent symbol UUID, generator UUID and
						// name; reusing it keeps its UUID on update.
						Link generatedLink = (Link)context.mapJob.findSymbol(parentSymbolUUID, uuid, linkName);
						Boolean create = true;
						if(generatedLink == null)
						{
							generatedLink = new Link(context.mapJob);
						}
						else
						{
							create = false;
						}

						// strName is set so that the resolution step sees this link's name.
						// restoreFields runs first so that every row resolves from the stashed
						// templates rather than from the previous row's results.
						values.put("strName", linkName);
						restoreFields();
						applyFields(false, logger, tempDir);

						if (create)
						{
							// A new link gets a random UUID.
							generatedLink.saveChanges(
									UUID.randomUUID().toString(),
									parentSymbolUUID,
									context.rootGenerator.uuid,
									uuid, linkName,
									symbolType,
									symbolSubType,
									description,
									label,
									state,
									iconName,
									backgroundImage,
									layout,
									userData,
									from,
									to,
									directional,
									colorSource);
						}
						else
						{
							generatedLink.saveChanges(
									generatedLink.uuid,
									parentSymbolUUID,
									context.rootGenerator.uuid,
									uuid,
									linkName,
									symbolType,
									symbolSubType,
									description,
									label,
									state,
									iconName,
									backgroundImage,
									layout,
									userData,
									from,
									to,
									directional,
									colorSource);
						}

						// This ends as the last link saved; when no row is accepted, it keeps its
						// earlier value.
						symbol = generatedLink;

						addSymbolToMap(symbols, generatedLink);
					}
				}
            }
		}

		// Children are generated whether or not the query ran.
		generateChildren(logger, tempDir);
	}

	@Override
	public String toXml()
	{
		StringBuilder xml = new StringBuilder();

		xml.append("\t<SymbolGenerator>\n");
		xml.append(super.toXml());

		xml.append("\t\t<strSQLCommand>" + StringUtils.escapeXml(sqlCommand) + "</strSQLCommand>\n");

		xml.append("\t</SymbolGenerator>\n");
		return xml.toString();
	}

	@Override
	public void loadFromMap(HashMap<String, String> item)
	{
		super.loadFromMap(item);
		sqlCommand = item.get("strSQLCommand".toUpperCase());
	}

	@Override
	public HashMap<String, String> toMap()
	{
		HashMap<String, String> map = null;
		map = super.toMap();

		map.put("strSQLCommand".toUpperCase(), sqlCommand);

		return map;
	}

	@Override
	public BaseSymbolGenerator duplicate()
	{
		// Only the fields carried by toMap are copied, and the copy shares this context.
		LinkSqlGenerator copy = new LinkSqlGenerator(this.context);
		copy.loadFromMap(this.toMap());
		return copy;
	}
}
