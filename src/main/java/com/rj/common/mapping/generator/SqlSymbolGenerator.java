/*
 * Generates one diagram symbol per row of a SQL query. On each generate, the resolved command runs
 * on the shared connection, or on a newly opened one when a driver is configured. Each row's
 * columns are merged into values and the templates are resolved again. Then an existing symbol
 * with the same name under the same parent is updated, or a new one is created, and the child
 * generators run under it. The driver, manager, user, password, command and name-column settings
 * join the base fields in loading, resolving, restoring and the XML and map round-trips.
 */
package com.rj.common.mapping.generator;

import com.brirevex.DiagramObject;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.XmlElement;

import lombok.SneakyThrows;

import java.sql.Connection;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

public class SqlSymbolGenerator extends BaseSymbolGenerator {
	public String driverName;
	public String manager;
	public String user;
	public String password;
	public String command;
	/**
	 * Column whose value names each symbol. Null, blank or the text "null" falls back to the first
	 * column.
	 */
	public String sqlQueryFieldName;

	public SqlSymbolGenerator(ViewMapper ctx) {
		super(ctx);

	}

	@Override
	public void load(XmlElement xmlElement) {
		super.load(xmlElement);

		driverName = xmlElement.toDocument(context.document).getValue(
				"strDriverName", "");
		manager = xmlElement.toDocument(context.document).getValue("strManager",
				"");
		user = xmlElement.toDocument(context.document).getValue("strUser",
				(String) null);
		password = xmlElement.toDocument(context.document).getValue(
				"strPassword", (String) null);
		command = xmlElement.toDocument(context.document).getValue("strCommand",
				"");
		sqlQueryFieldName = xmlElement.toDocument(context.document).getValue(
				"strSQLQueryFieldName", "");

	}

	@Override
	public void applyFields(Boolean save, Logger logger, String tempDir) {
		super.applyFields(save, logger, tempDir);
		// Runs after the base fields, so these keys are added to the savedValues that the base
		// call just cleared and filled.
		if (save) {
			savedValues.put("m_strDriverName".toUpperCase(),
					driverName);
		}
		driverName = ParameterMaps.resolveParameter(values, null, driverName,
				logger, tempDir);
		if (save) {
			savedValues.put("m_strManager".toUpperCase(),
					this.manager);
		}
		this.manager = ParameterMaps.resolveParameter(values, null,
				this.manager, logger, tempDir);
		if (save) {
			savedValues.put("m_strUser".toUpperCase(), user);
		}
		user = ParameterMaps.resolveParameter(values, null, user, logger, tempDir);
		if (save) {
			savedValues.put("m_strPassword".toUpperCase(),
					password);
		}
		password = ParameterMaps.resolveParameter(values, null, password,
				logger, tempDir);
		if (save) {
			savedValues.put("m_strCommand".toUpperCase(), command);
		}
		// Only the command uses the quote-doubled copy of values; every other field is resolved
		// against values unchanged.
		command = ParameterMaps.resolveParameter(sqlValues(), null, command,
				logger, tempDir);
		if (save) {
			savedValues.put("m_strSQLQueryFieldName"
					.toUpperCase(), sqlQueryFieldName);
		}
		sqlQueryFieldName = ParameterMaps.resolveParameter(values, null,
				sqlQueryFieldName, logger, tempDir);

	}

	// parameter values with single quotes doubled for use inside the command
	private HashMap<String, String> sqlValues() {
		HashMap<String, String> escaped = new HashMap<String, String>();
		for (String key : values.keySet()) {
			escaped.put(key, escapeSql(values.get(key)));
		}
		return escaped;
	}

	@Override
	public void restoreFields() {
		super.restoreFields();
		driverName = savedValues.get("m_strDriverName"
				.toUpperCase());
		manager = savedValues.get("m_strManager".toUpperCase());
		user = savedValues.get("m_strUser".toUpperCase());
		password = savedValues
				.get("m_strPassword".toUpperCase());
		command = savedValues.get("m_strCommand".toUpperCase());
		sqlQueryFieldName = savedValues.get("m_strSQLQueryFieldName"
				.toUpperCase());
	}

	@SneakyThrows
	public ResultSetParser executeQuery() {
		Connection connection = null;
		connection = context.generators.connection;
		// Tracks ownership, so only a connection opened here is closed and the shared one stays
		// open. An empty driver name, or the text "null" in any case, keeps the shared connection.
		Boolean needClose = false;
		// a configured driver means the command runs on its own connection
		if (driverName != null && driverName.length() > 0
				&& driverName.compareToIgnoreCase("null") != 0) {
			connection = DatabaseUtil.openConnection(driverName, manager, user,
					password);
			needClose = true;
		}
		context.generators.logger.info("SQL:Execute command:" + command);
		ResultSetParser results = DatabaseUtil.execute(connection, command,
				DatabaseOperation.Query);
		results.setLogger(context.generators.logger);
		if (needClose && connection != null)
			connection.close();

		return results;
	}

	@Override
	public void processValues(HashMap<String, String> symbols, Logger logger,
			String tempDir) {

		// Runs once per generate call, using the command already resolved by applyFields.
		ResultSetParser results = executeQuery();

		String parentSymbolUuid = null;
		// The parent generator's current symbol becomes the parent of every symbol made here;
		// without one, parentSymbolUuid stays null.
		BaseSymbolGenerator parentGen = context.generatorsByUuid
				.get(parentUuid.toUpperCase());
		if (parentGen != null && parentGen.symbol != null) {
			parentSymbolUuid = parentGen.symbol.uuid;
		}
		while (results.next()) {
			String symbolName = results.getString(1);
			// The symbol name defaults to column 1 unless a name column is configured.
			if (sqlQueryFieldName != null
					&& sqlQueryFieldName.compareToIgnoreCase("null") != 0
					&& !StringUtils.isBlank(sqlQueryFieldName))
				symbolName = results.getString(sqlQueryFieldName);

			// Each row's columns overwrite values under the same key. Parameters from the parent
			// or from a previous row therefore change only where this row has that column. strName
			// is then set to the chosen name.
			for (String key : results.getColumns().keySet()) {
				values.put(key, results.getString(key));
			}

			values.put("strName", symbolName);


			// Restoring the templates saved in generate and then resolving without saving makes
			// each row resolve from the template text, not from the previous row's result.
			restoreFields();
			applyFields(false, logger, tempDir);

			// Matches on the parent symbol, this generator's uuid and the name, so a rerun updates
			// the same symbol and keeps its uuid.
			DiagramObject existing = context.mapJob.findSymbol(parentSymbolUuid,
					uuid, symbolName);
			DiagramObject symbol = null;
			String symbolUuid;
			if (existing == null) {
				symbol = new DiagramObject(context.mapJob);
				symbolUuid = UUID.randomUUID().toString();
			} else {
				symbol = existing;
				symbolUuid = existing.uuid;
			}
			Integer newWeight = null;
			// Null or non-numeric weight and positions pass null to update. Example: "12" gives
			// 12, while "abc" gives null.
			if (weight != null && StringUtils.isNumeric(weight))
				newWeight = Integer.parseInt(weight);
			Integer xNewPos = null;
			if (xPos != null && StringUtils.isNumeric(xPos))
				xNewPos = Integer.parseInt(xPos);
			Integer yNewPos = null;
			if (yPos != null && StringUtils.isNumeric(yPos))
				yNewPos = Integer.parseInt(yPos);
			symbol.update(symbolUuid, parentSymbolUuid,
					context.rootGenerator.uuid, uuid, symbolName, symbolType,
					symbolSubType, description, label, state, iconName,
					backgroundImage, layout, userData, colorSource, newWeight,
					xNewPos, yNewPos);
			// Set before generateChildren so that the children query and attach under this row's
			// symbol.
			this.symbol = symbol;

			addSymbolToMap(symbols, symbol);

			// Children run once per row, each time under that row's symbol and with that row's
			// values.
			generateChildren(logger, tempDir);

		}
	}

	@Override
	public String toXml() {
		StringBuilder xmlText = new StringBuilder();
		// Wraps the base fields and these settings in one SymbolGenerator element.
		xmlText.append("\t<SymbolGenerator>\n");
		xmlText.append(super.toXml());
		xmlText.append("\t\t<strDriverName>" + StringUtils.escapeXml(driverName)
				+ "</strDriverName>\n");
		xmlText.append("\t\t<strManager>" + StringUtils.escapeXml(manager) + "</strManager>\n");
		xmlText.append("\t\t<strUser>" + StringUtils.escapeXml(user) + "</strUser>\n");
		xmlText.append("\t\t<strPassword>" + StringUtils.escapeXml(password) + "</strPassword>\n");
		xmlText.append("\t\t<strCommand>" + StringUtils.escapeXml(command) + "</strCommand>\n");
		xmlText.append("\t\t<strSQLQueryFieldName>" + StringUtils.escapeXml(sqlQueryFieldName)
				+ "</strSQLQueryFieldName>\n");

		xmlText.append("\t</SymbolGenerator>\n");
		return xmlText.toString();

	}

	@Override
	public void loadFromMap(HashMap<String, String> value) {
		super.loadFromMap(value);

		driverName = value
				.get("strDriverName".toUpperCase());
		manager = value.get("strManager".toUpperCase());
		user = value.get("strUser".toUpperCase());
		password = value.get("strPassword".toUpperCase());
		command = value.get("strCommand".toUpperCase());
		sqlQueryFieldName = value.get("strSQLQueryFieldName"
				.toUpperCase());

	}

	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> value = null;
		value = super.toMap();

		value.put("strDriverName".toUpperCase(), driverName);
		value.put("strManager".toUpperCase(), manager);
		value.put("strUser".toUpperCase(), user);
		value.put("strPassword".toUpperCase(), password);
		value.put("strCommand".toUpperCase(), command);
		value.put("strSQLQueryFieldName".toUpperCase(),
				sqlQueryFieldName);

		return value;
	}

	@Override
	public BaseSymbolGenerator duplicate() {
		// Round-trips through toMap and loadFromMap, so the copy has the same settings and shares
		// the context, but starts with empty values and no children.
		SqlSymbolGenerator newInstance = new SqlSymbolGenerator(context);
		newInstance.loadFromMap(toMap());
		return newInstance;
	}

}
