package com.brirevex;

import com.rj.common.xmlparser.Document;

import java.util.logging.Logger;

/**
 * A named group of field conditions: <ConditionGroup><Name/> and its condition parts.
 */
public class ConditionGroup extends ConditionResolver {

	public String name = null;

	public ConditionGroup(Document a_document, Logger a_log) {
		super(a_document, a_log);
		name = a_document.getValue("Name", (String) null);
	}
}
