package com.brirevex;

import com.rj.common.xmlparser.Document;

import java.util.HashMap;

/**
 * One item of a menu file: an item of Type "Menu" opens the menu file SubMenu (or its Name); any
 * other item is a command. Its Parameters are kept in attributes under upper-case keys.
 */
public class MenuCommand extends MenuItemInfo {
	String type = null;
	String subMenu = null;
	public HashMap<String, String> attributes = null;

	public MenuCommand(Document a_menuItemDoc) {
		super(a_menuItemDoc);
		type = a_menuItemDoc.getValue("Type", "Item");
		subMenu = a_menuItemDoc.getValue("SubMenu", (String) null);
		attributes = ParameterMaps.readParameterMap(a_menuItemDoc);
	}
}
