package com.brirevex;

import com.rj.common.xmlparser.Document;

/**
 * The object of a node of a tree the server serves, read from one Item of the server's answer.
 * Its text is its name; its key towards the server is built from its id (and path for a
 * directory). The popup menu of the node is the one of its type, or of its sub type when one is
 * registered under that name.
 */
public class TreeItem {
	public String name = null;
	public String type = null;
	public String id = null;
	public String path = null;
	public String method = null;
	public String tableField = null;
	public String parentName = null;
	public Boolean haveChildren = false;
	public String menuName = null;
	public String overrideMenuName = null;

	public TreeItem(Document item) {
		name = item.getValue("Name", "");
		type = item.getValue("Type", "");
		id = item.getValue("ID", name);
		path = item.getValue("strFullName", "");
		method = item.getValue("SubType", (String) null);
		parentName = item.getValue("strParentName", "");
		haveChildren = "1".equals(item.getValue("HaveChildren", "0").trim());
		tableField = name;
		menuName = type;
		overrideMenuName = method;
	}

	public String toString() {
		return name;
	}
}
