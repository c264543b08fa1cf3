/*
 * Turns a map of field values into one condition string. Each configured condition part whose
 * field appears in the map adds the text its FieldCondition returns for that value.
 */
package com.brirevex;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.logging.Logger;

public class ConditionResolver {
	Logger log = null;
	HashMap<String, FieldCondition> parts = new HashMap<String, FieldCondition>();
	Document document = null;

	public ConditionResolver(Document a_document, Logger a_log) {
		log = a_log;
		document = a_document;
		loadParts();
	}

	private void loadParts() {
		// Loops through the "ConditionPart" tags.
		for (XmlElement partTag : document.getElements("ConditionPart")) {
			FieldCondition fieldCondition = new FieldCondition(partTag.toDocument(document), log);
			// Parts with the same field name replace each other, so only the last one read is
			// kept.
			parts.put(fieldCondition.fieldName, fieldCondition);
		}
	}

	public String resolve(HashMap<String, String> a_fields) {
		String result = "";

		// Appends the condition of every part whose field is present
		// in the given field list.
		for (String part : parts.keySet()) {
			// Keys of a_fields are looked up in upper case, so that map must use upper-case field
			// names. HashMap iteration leaves the order of the joined pieces unspecified.
			String field = a_fields.get(part.toUpperCase());
			if (field != null) {
				FieldCondition condition = parts.get(part);
				result += condition.matchCondition(field);
			}
		}

		return result;
	}
}
