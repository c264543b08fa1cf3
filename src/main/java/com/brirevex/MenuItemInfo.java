/*
 * Holds one menu item's settings, read from its XML document.
 */
package com.brirevex;

import com.rj.common.xmlparser.Document;

public class MenuItemInfo {
	// Holds a single menu item's information.
	String name = null;
	String icon = null;
	public String displayName = null;
	String tip = null;
	String altText = null;
	Integer hidden = 0;

	public MenuItemInfo() {

	}

	public MenuItemInfo(Document a_menuItemDoc) {
		name = a_menuItemDoc.getValue("Name", (String) null);
		// displayName starts equal to name. Name and Icon are null when absent, and Tip and
		// AltText are empty.
		displayName = name;
		icon = a_menuItemDoc.getValue("Icon", (String) null);
		tip = a_menuItemDoc.getValue("Tip", "");
		altText = a_menuItemDoc.getValue("AltText", "");
		// fHide is read as an integer and is 0 when missing.
		hidden = a_menuItemDoc.getInteger("fHide", 0);
	}
}
