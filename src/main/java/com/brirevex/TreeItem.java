package com.brirevex;

/**
 * The object of a node of a tree the server serves.
 */
public class TreeItem {
	public String name = null;
	public String title = null;
	public String type = null;
	public String nodeType = null;
	public String label = null;
	public String id = null;
	public String value = null;
	public String path = null;
	public String method = null;
	public String tableField = null;
	public String menuName = null;
	public String overrideMenuName = null;
}
