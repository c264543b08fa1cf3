/*
 * Defines the shared behaviour of symbol generators, which form a tree registered in a ViewMapper
 * context. Attributes load from XML or from an upper-cased key map. On each generate call the
 * parent's parameter values are copied in, then the field templates are saved and resolved against
 * them. Next the subclass's processValues does the run's work, and finally the templates are
 * restored so the next run starts from unresolved text. Children are generated plain ones first
 * and containers second, each first reading the database symbols under the current symbol. Helpers
 * also mark database rows deleted, serialise to XML or a map, and clone or detach subtrees.
 */
package com.rj.common.mapping.generator;

import com.brirevex.DiagramObject;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Abstract node in a tree of symbol generators. It holds field templates that may reference
 * parameters, resolves them against values for each run, and then puts the templates back. The
 * context's generatorsByUuid maps upper-cased uuids to generators.
 */
public abstract class BaseSymbolGenerator implements GeneratorConfig {
	/**
	 * Shared context. It supplies the document, the generatorsByUuid registry, the database
	 * connection, the map job and the root generator that the methods here and in subclasses read.
	 */
	ViewMapper context;

	public String uuid;
	public String viewUuid;
	public String parentUuid;
	public String name;
	public String description;
	public String type;
	public String symbolType;
	public String symbolSubType;
	String label;
	String state;
	String iconName;
	String backgroundImage;
	public String layout;
	String userData;
	String colorSource;
	public String xPos;
	public String yPos;
	String weight;

	/**
	 * Symbol most recently built or updated by this generator. generateChildren passes its uuid as
	 * the parent when children query the database, and subclasses set it once per produced symbol.
	 */
	DiagramObject symbol = null;

	HashMap<String, String> valuesByKey = new HashMap<String, String>();
	/**
	 * Kept in step with children by deleteTree and cloneTree. Unlike generatorsByUuid, it is keyed
	 * by the raw uuid, not the upper-cased form.
	 */
	public HashMap<String, BaseSymbolGenerator> childrenByKey = new HashMap<String, BaseSymbolGenerator>();
	public ArrayList<BaseSymbolGenerator> children = new ArrayList<BaseSymbolGenerator>();
	// Parameter values copied from the parent and filled from query result
	// columns
	public HashMap<String, String> values = new HashMap<String, String>();
	/**
	 * Holds the unresolved templates stored by applyFields(true), keyed by upper-cased "m_str..."
	 * names and read back by restoreFields. A subclass that resolves extra fields must save and
	 * restore them under matching keys.
	 */
	HashMap<String, String> savedValues = new HashMap<String, String>();

	public BaseSymbolGenerator() {

	}

	public BaseSymbolGenerator(ViewMapper ctx) {
		context = ctx;
	}

	public void load(XmlElement xmlElement) {
		loadAttributes(xmlElement);
	}

	public void loadAttributes(XmlElement xmlElement) {
		// Only uuid passes its current value as the fallback, so an element without strUUID keeps
		// the existing uuid. The numeric attributes are kept as strings.
		uuid = xmlElement.toDocument(context.document).getValue("strUUID",
				uuid);
		viewUuid = xmlElement.toDocument(context.document).getValue(
				"strViewUUID");
		parentUuid = xmlElement.toDocument(context.document).getValue(
				"strParentUUID");
		name = xmlElement.toDocument(context.document).getValue("strName");
		type = xmlElement.toDocument(context.document).getValue("strType",
				(String) null);
		symbolType = xmlElement.toDocument(context.document).getValue(
				"strSymbolType", (String) null);
		symbolSubType = xmlElement.toDocument(context.document).getValue(
				"strSymbolSubType", (String) null);
		state = xmlElement.toDocument(context.document).getValue("strState",
				(String) null);
		description = xmlElement.toDocument(context.document).getValue(
				"strDescription", (String) null);
		label = xmlElement.toDocument(context.document).getValue("strLabel",
				(String) null);
		iconName = xmlElement.toDocument(context.document).getValue(
				"strIconName", (String) null);
		backgroundImage = xmlElement.toDocument(context.document).getValue(
				"strBackgroundImage", (String) null);
		layout = xmlElement.toDocument(context.document).getValue("strLayout",
				(String) null);
		userData = xmlElement.toDocument(context.document).getValue(
				"strUserData", (String) null);
		colorSource = xmlElement.toDocument(context.document).getValue(
				"strColorSource", (String) null);
		weight = xmlElement.toDocument(context.document).getValue("nWeight",
				(String) null);
		xPos = xmlElement.toDocument(context.document).getValue("nXpos",
				(String) null);
		yPos = xmlElement.toDocument(context.document).getValue("nYpos",
				(String) null);
	}

	/**
	 * Resolves each template field against values through ParameterMaps.resolveParameter. With
	 * save true, each field's current text is stored in savedValues just before that field is
	 * replaced, so the save must come before the resolve. With save false, savedValues is left as
	 * it is, which lets a later pass resolve again from templates that restoreFields put back.
	 */
	public void applyFields(Boolean save, Logger logger, String tempDir) {
		if (save) {
			// Clearing first leaves only this pass's entries; subclasses add their own keys after
			// calling this method.
			savedValues.clear();
			savedValues.put("m_strName".toUpperCase(), name);
		}
		name = ParameterMaps
				.resolveParameter(values, null, name, logger, tempDir);
		if (save) {
			savedValues.put("m_strDescription".toUpperCase(),
					description);
		}
		description = ParameterMaps.resolveParameter(values, null, description,
				logger, tempDir);
		if (save) {
			savedValues.put("m_strLabel".toUpperCase(), label);
		}
		label = ParameterMaps.resolveParameter(values, null, label, logger,
				tempDir);
		if (save) {
			savedValues.put("m_strState".toUpperCase(), state);
		}
		state = ParameterMaps.resolveParameter(values, null, state, logger,
				tempDir);
		if (save) {
			savedValues.put("m_strIconName".toUpperCase(), iconName);
		}
		iconName = ParameterMaps.resolveParameter(values, null, iconName,
				logger, tempDir);
		if (save) {
			savedValues.put("m_strBackgroundImage".toUpperCase(),
					backgroundImage);
		}
		backgroundImage = ParameterMaps.resolveParameter(values, null,
				backgroundImage, logger, tempDir);
		if (save) {
			savedValues.put("m_strLayout".toUpperCase(), layout);
		}
		layout = ParameterMaps
				.resolveParameter(values, null, layout, logger, tempDir);
		if (save) {
			savedValues.put("m_strUserData".toUpperCase(), userData);
		}
		userData = ParameterMaps.resolveParameter(values, null, userData,
				logger, tempDir);
		if (save) {
			savedValues.put("m_strColorSource".toUpperCase(),
					colorSource);
		}
		colorSource = ParameterMaps.resolveParameter(values, null, colorSource,
				logger, tempDir);
		if (save) {
			savedValues.put("m_strWeight".toUpperCase(), weight);
		}
		weight = ParameterMaps
				.resolveParameter(values, null, weight, logger, tempDir);
		if (save) {
			savedValues.put("m_strXpos".toUpperCase(), xPos);
		}
		xPos = ParameterMaps
				.resolveParameter(values, null, xPos, logger, tempDir);
		if (save) {
			savedValues.put("m_strYpos".toUpperCase(), yPos);
		}
		yPos = ParameterMaps
				.resolveParameter(values, null, yPos, logger, tempDir);

	}

	/**
	 * Undoes applyFields(true). Calling it before any saving pass sets every field to null,
	 * because savedValues then has no entries.
	 */
	public void restoreFields() {
		name = savedValues.get("m_strName".toUpperCase());
		description = savedValues
				.get("m_strDescription".toUpperCase());
		label = savedValues.get("m_strLabel".toUpperCase());
		state = savedValues.get("m_strState".toUpperCase());
		iconName = savedValues.get("m_strIconName".toUpperCase());
		backgroundImage = savedValues.get("m_strBackgroundImage"
				.toUpperCase());
		layout = savedValues.get("m_strLayout".toUpperCase());
		userData = savedValues.get("m_strUserData".toUpperCase());
		colorSource = savedValues.get("m_strColorSource"
				.toUpperCase());
		weight = savedValues.get("m_strWeight".toUpperCase());
		xPos = savedValues.get("m_strXpos".toUpperCase());
		yPos = savedValues.get("m_strYpos".toUpperCase());
	}

	/**
	 * copy() returns the generator registered under parentUuid, so this copies the parent's
	 * values. values is cleared first so nothing from an earlier run leaks in. If the lookup
	 * yields this generator itself or no generator, values stays empty.
	 */
	public void copyValuesFromParent() {
		// copy parameters from the parent generator
		BaseSymbolGenerator parent;
		parent = (BaseSymbolGenerator) this.copy();

		values.clear();
		if (parent != null && parent != this) {
			for (String key : parent.values.keySet()) {
				values.put(key, parent.values.get(key));
			}
		}
	}

	/**
	 * The order is required. values must hold the parent's parameters before the templates are
	 * resolved, and restoreFields must run last so the next generate sees the template text rather
	 * than this run's results.
	 */
	public void generate(HashMap<String, String> symbols, Logger logger,
			String tempDir) {

		copyValuesFromParent();

		applyFields(true, logger, tempDir);

		processValues(symbols, logger, tempDir);

		restoreFields();
	}

	/**
	 * Called with every field already resolved; symbols collects uuid-to-name entries for the
	 * symbols produced.
	 */
	public abstract void processValues(HashMap<String, String> symbols,
			Logger logger, String tempDir);

	/**
	 * Runs every child generator against the current symbol. Both passes share one symbols map and
	 * one dbSymbols map, so containers run only after every plain child has added its entries.
	 */
	public void generateChildren(Logger logger, String tempDir) {
		HashMap<String, String> symbols = new HashMap<String, String>();
		HashMap<String, String> dbSymbols = new HashMap<String, String>();
		// plain generators first, containers afterwards
		for (BaseSymbolGenerator generator : children) {
			if (!generator.isContainer()) {
				// Without a current symbol no database lookup is made for this child.
				if (symbol != null)
					generator.querySymbols(symbol.uuid, dbSymbols, "Symbol");
				generator.generate(symbols, logger, tempDir);
			}
		}
		for (BaseSymbolGenerator generator : children) {
			if (generator.isContainer()) {
				if (symbol != null)
					generator.querySymbols(symbol.uuid, dbSymbols, "Symbol");
				generator.generate(symbols, logger, tempDir);
			}

		}
	}

	/**
	 * For each uuid in symbols that dbSymbols lacks, marks that row deleted with the current Unix
	 * time, then marks its descendants with the same time. Example: symbols {a, b} with dbSymbols
	 * {a} marks only b and b's subtree.
	 */
	public void deleteMissingSymbols(HashMap<String, String> symbols,
			HashMap<String, String> dbSymbols) {
		for (String uuid : symbols.keySet()) {
			if (!dbSymbols.containsKey(uuid)) {
				String query;
				// Seconds since the epoch cast to int. It is taken once per missing uuid, so a row
				// and its whole subtree share one timestamp.
				Integer updateTime = (int) (System.currentTimeMillis() / 1000L);

				query = "UPDATE tblMapSymbols SET fDelete = 1, nLastUpdateTime = "
						+ updateTime.toString() + " WHERE strUUID = '"
						+ escapeSql(uuid) + "'";
				DatabaseUtil.execute(context.generators.connection, query,
						DatabaseOperation.NonQuery);

				deleteChildSymbols(uuid, updateTime);
			}
		}
	}

	/**
	 * Recurses depth-first through tblMapSymbols by strParentUUID, so the deepest rows are marked
	 * first. It then sets fDelete and the given time on every direct child of uuid. A uuid with no
	 * children still issues the update, which then matches no rows.
	 */
	public void deleteChildSymbols(String uuid, Integer updateTime) {
		String query;
		query = "SELECT strUUID FROM tblMapSymbols WHERE strParentUUID = '"
				+ escapeSql(uuid) + "'";
		ResultSetParser results = DatabaseUtil.execute(
				context.generators.connection, query,
				DatabaseOperation.Query);
		Boolean valid = true;
		while (results.next()) {
			valid = true;
			deleteChildSymbols(results.getString("strUUID"), updateTime);
		}
		if (valid) {
			query = "UPDATE tblMapSymbols SET fDelete = 1, nLastUpdateTime = "
					+ updateTime.toString() + " WHERE strParentUUID = '"
					+ escapeSql(uuid) + "'";
			DatabaseUtil.execute(context.generators.connection, query,
					DatabaseOperation.NonQuery);
		}
	}

	public void addSymbolToMap(HashMap<String, String> symbols,
			DiagramObject symbol) {

		// Records the symbol only when this generator is not a View and its parent is registered
		// in generatorsByUuid. A null symbols map skips the record, while a null type throws
		// NullPointerException.
		if (this.type.compareToIgnoreCase("View") != 0
				&& this.parentUuid != null
				&& context.generatorsByUuid.containsKey(parentUuid
						.toUpperCase())) {
			if (symbols != null)
				symbols.put(symbol.uuid, symbol.name);
		}
	}

	/**
	 * Looks up existing symbols belonging to this generator under the given parent; the parameter
	 * shadows the field of the same name.
	 */
	public HashMap<String, String> querySymbols(String parentUuid,
			HashMap<String, String> symbols, String symbolType) {
		HashMap<String, String> childrenSymbols = queryChildSymbols(symbols,
				parentUuid, uuid, symbolType);
		return childrenSymbols;
	}

	/**
	 * Adds to symbols the uuid and name of each row that is not marked deleted, sits under
	 * parentUuid, and belongs to this generator's view and to generatorUuid. A symbolType of "ALL"
	 * in any case, or null, drops the type filter. A null parentUuid skips the query. The same map
	 * is returned, not a new one.
	 */
	public HashMap<String, String> queryChildSymbols(
			HashMap<String, String> symbols, String parentUuid,
			String generatorUuid, String symbolType) {
		String query;
		if (parentUuid != null) {
			String suffix = "";
			if (symbolType != null && symbolType.compareToIgnoreCase("ALL") != 0)
				suffix = " AND strType = '" + escapeSql(symbolType) + "'";
			query = "SELECT \tstrUUID,strName " + "FROM tblMapSymbols "
					+ "WHERE " + "(fDelete = 0  OR fDelete is NULL ) "
					+ "  AND strParentUUID = '" + escapeSql(parentUuid)
					+ "' AND strViewGeneratorUUID = '" + escapeSql(viewUuid)
					+ "' AND strSymbolGeneratorUUID = '"
					+ escapeSql(generatorUuid) + "'" + suffix;
			ResultSetParser results = DatabaseUtil.execute(
					context.generators.connection, query,
					DatabaseOperation.Query);
			while (results.next()) {
				symbols.put(results.getString("strUUID"),
						results.getString("strName"));
			}
		}
		return symbols;
	}

	// doubles single quotes so a value cannot end the SQL string literal
	static String escapeSql(String value) {
		// Example: O'Neil becomes O''Neil, and null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Keys must be upper case. The three uuids and type keep their current values when their key
	 * is absent; every other field becomes null in that case.
	 */
	public void loadFromMap(HashMap<String, String> value) {
		if (value.containsKey("strUUID".toUpperCase()))
			uuid = value.get("strUUID".toUpperCase());

		if (value.containsKey("strViewUUID".toUpperCase()))
			viewUuid = value.get("strViewUUID".toUpperCase());

		if (value.containsKey("strParentUUID".toUpperCase()))
			parentUuid = value.get("strParentUUID".toUpperCase());

		name = value.get("strName".toUpperCase());
		if (value.containsKey("strType".toUpperCase()))
			type = value.get("strType".toUpperCase());
		symbolType = value.get("strSymbolType".toUpperCase());
		symbolSubType = value
				.get("strSymbolSubType".toUpperCase());
		state = value.get("strState".toUpperCase());
		description = value.get("strDescription".toUpperCase());
		label = value.get("strLabel".toUpperCase());
		iconName = value.get("strIconName".toUpperCase());
		backgroundImage = value.get("strBackgroundImage"
				.toUpperCase());
		layout = value.get("strLayout".toUpperCase());
		userData = value.get("strUserData".toUpperCase());
		colorSource = value.get("strColorSource".toUpperCase());
		weight = value.get("nWeight".toUpperCase());
		xPos = value.get("nXpos".toUpperCase());
		yPos = value.get("nYpos".toUpperCase());
	}

	/**
	 * Text fields are XML-escaped; a null field is written as the text "null".
	 */
	public String toXml() {
		StringBuilder xmlText = new StringBuilder();
		// The uuids, type and numeric fields are written without escaping.
		xmlText.append("\t\t<strUUID>" + uuid + "</strUUID>\n");
		xmlText.append("\t\t<strParentUUID>" + parentUuid
				+ "</strParentUUID>\n");
		xmlText.append("\t\t<strViewUUID>" + viewUuid + "</strViewUUID>\n");
		xmlText.append("\t\t<strName>" + StringUtils.escapeXml(name) + "</strName>\n");
		xmlText.append("\t\t<strType>" + type + "</strType>\n");
		xmlText.append("\t\t<strSymbolType>" + StringUtils.escapeXml(symbolType)
				+ "</strSymbolType>\n");
		xmlText.append("\t\t<strSymbolSubType>" + StringUtils.escapeXml(symbolSubType)
				+ "</strSymbolSubType>\n");
		xmlText.append("\t\t<strDescription>" + StringUtils.escapeXml(description)
				+ "</strDescription>\n");
		xmlText.append("\t\t<strLabel>" + StringUtils.escapeXml(label) + "</strLabel>\n");
		xmlText.append("\t\t<strState>" + StringUtils.escapeXml(state) + "</strState>\n");
		xmlText.append("\t\t<strIconName>" + StringUtils.escapeXml(iconName) + "</strIconName>\n");
		xmlText.append("\t\t<strBackgroundImage>" + StringUtils.escapeXml(backgroundImage)
				+ "</strBackgroundImage>\n");
		xmlText.append("\t\t<strLayout>" + StringUtils.escapeXml(layout) + "</strLayout>\n");
		xmlText.append("\t\t<strUserData>" + StringUtils.escapeXml(userData) + "</strUserData>\n");
		xmlText.append("\t\t<strColorSource>" + StringUtils.escapeXml(colorSource)
				+ "</strColorSource>\n");
		xmlText.append("\t\t<nWeight>" + weight + "</nWeight>\n");
		xmlText.append("\t\t<nXpos>" + xPos + "</nXpos>\n");
		xmlText.append("\t\t<nYpos>" + yPos + "</nYpos>\n");

		return xmlText.toString();

	}

	/**
	 * Uses the same upper-cased keys that loadFromMap reads, with null fields stored as null
	 * values.
	 */
	public HashMap<String, String> toMap() {
		HashMap<String, String> value = new HashMap<String, String>();
		value.put("strUUID".toUpperCase(), uuid);
		value.put("strViewUUID".toUpperCase(), viewUuid);
		value.put("strParentUUID".toUpperCase(), parentUuid);
		value.put("strName".toUpperCase(), name);
		value.put("strType".toUpperCase(), type);
		value.put("strSymbolType".toUpperCase(), symbolType);
		value.put("strSymbolSubType".toUpperCase(), symbolSubType);
		value.put("strState".toUpperCase(), state);
		value.put("strDescription".toUpperCase(), description);
		value.put("strLabel".toUpperCase(), label);
		value.put("strIconName".toUpperCase(), iconName);
		value.put("strBackgroundImage".toUpperCase(),
				backgroundImage);
		value.put("strLayout".toUpperCase(), layout);
		value.put("strUserData".toUpperCase(), userData);
		value.put("strColorSource".toUpperCase(), colorSource);
		value.put("nWeight".toUpperCase(), weight);
		value.put("nXpos".toUpperCase(), xPos);
		value.put("nYpos".toUpperCase(), yPos);

		return value;
	}

	/**
	 * Must return a new generator of the same class with the same settings; cloneTree then
	 * replaces its uuid, parentUuid, viewUuid and context.
	 */
	public abstract BaseSymbolGenerator duplicate();

	/**
	 * Walks the subtree breadth-first. Children are queued before each node is unlinked from its
	 * parent's lists and removed from generatorsByUuid.
	 */
	public void deleteTree(BaseSymbolGenerator itemGenerator) {
		ArrayList<BaseSymbolGenerator> subTreeList = new ArrayList<BaseSymbolGenerator>();
		BaseSymbolGenerator currentGen;
		BaseSymbolGenerator parentGen;
		subTreeList.add(itemGenerator);
		while (subTreeList.size() > 0) {
			currentGen = subTreeList.remove(0);
			// parentUuid must not be null. A node whose parent is not registered, such as the
			// tree's root, is only dropped from generatorsByUuid.
			parentGen = currentGen.context.generatorsByUuid
					.get(currentGen.parentUuid.toUpperCase());

			for (BaseSymbolGenerator item : currentGen.children) {
				subTreeList.add(item);
			}
			if (parentGen != null) {
				parentGen.children.remove(currentGen);
				// Removed by the raw uuid, matching how cloneTree adds entries.
				parentGen.childrenByKey.remove(currentGen.uuid);
			}
			context.generatorsByUuid.remove(currentGen.uuid.toUpperCase());
		}
	}

	/**
	 * Yields null when the parent is not registered; a null parentUuid throws
	 * NullPointerException.
	 */
	@Override
	public GeneratorConfig copy() {
		return context.generatorsByUuid
				.get(parentUuid.toUpperCase());
	}

	@Override
	public String getDescription() {
		return type;
	}

	@Override
	public String getName() {
		// Example: view V and generator G give "V:G".
		return viewUuid + ":" + uuid;
	}

	/**
	 * Copies the subtree rooted at this generator under itemGenerator, breadth-first. Each copy
	 * gets a random uuid, and changedUuids maps old uuids to new ones so that each later node
	 * finds its copied parent. The copy whose uuid equals this generator's uuid is attached to
	 * itemGenerator. Every copy takes the root generator's uuid as viewUuid and itemGenerator's
	 * context, and is registered under its upper-cased uuid.
	 */
	public void cloneTree(BaseSymbolGenerator itemGenerator) {
		ArrayList<BaseSymbolGenerator> subTreeList = new ArrayList<BaseSymbolGenerator>();
		BaseSymbolGenerator currentGen;
		BaseSymbolGenerator newGen;
		HashMap<String, String> changedUuids = new HashMap<String, String>();
		// Maps itemGenerator's uuid to itself so that a lookup of it resolves unchanged.
		changedUuids.put(itemGenerator.uuid, itemGenerator.uuid);
		subTreeList.add(this);
		while (subTreeList.size() > 0) {
			currentGen = subTreeList.remove(0);

			newGen = currentGen.duplicate();
			if (newGen.uuid.compareToIgnoreCase(uuid) == 0) {
				newGen.parentUuid = itemGenerator.uuid;
			} else {
				newGen.parentUuid = changedUuids.get(currentGen.parentUuid);
			}
			String newUuid = UUID.randomUUID().toString();
			// Recorded before this node's children are queued, so each child, processed later,
			// maps its parentUuid to this new uuid.
			changedUuids.put(currentGen.uuid, newUuid);
			newGen.uuid = newUuid;
			// A View copy is rebuilt as a SingleSymbolGenerator of type Container with the same
			// map settings.
			if (newGen.type.compareToIgnoreCase("View") == 0) {
				HashMap<String, String> viewMap = newGen.toMap();
				newGen = new SingleSymbolGenerator(itemGenerator.context);
				newGen.loadFromMap(viewMap);
				newGen.type = "Container";
			}
			newGen.viewUuid = itemGenerator.context.rootGenerator.uuid;
			newGen.context = itemGenerator.context;
			itemGenerator.context.generatorsByUuid.put(
					newGen.uuid.toUpperCase(), newGen);

			BaseSymbolGenerator parentGen = itemGenerator.context.generatorsByUuid
					.get(newGen.parentUuid.toUpperCase());
			// The uuid check keeps a copy from being added as its own child.
			if (parentGen != null
					&& parentGen.uuid.compareTo(newGen.uuid) != 0) {
				parentGen.children.add(newGen);
				parentGen.childrenByKey.put(newGen.uuid,
						newGen);
			}
			for (BaseSymbolGenerator item : currentGen.children) {
				subTreeList.add(item);
			}

		}
	}

	/**
	 * Compares names ignoring case. When several children match, the last one wins, and null is
	 * returned when none does. Example: children Alpha and ALPHA searched for "alpha" return
	 * ALPHA's uuid.
	 */
	public static String findChildUuid(BaseSymbolGenerator itemGenerator,
			String childName) {
		String found = null;
		for (BaseSymbolGenerator generator : itemGenerator.children) {
			if (generator.name.compareToIgnoreCase(childName) == 0)
				found = generator.uuid;
		}
		return found;
	}

	/**
	 * The default is non-container. Subclasses returning true are generated in the second pass of
	 * generateChildren.
	 */
	Boolean isContainer() {
		return false;
	}
}
