package com.brirevex;

import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers that collect the records under one element path (basePath, such as
 * "/Form/Values"). currentPath follows the element being read; elementStack holds the elements
 * from the base element down, so the base element is at depth 1 and its records at baseDepth.
 * Child handlers registered by path parse parts of a record themselves.
 */
public abstract class XmlParserBase extends DefaultHandler {

	protected String basePath = null;
	protected String currentPath = null;
	protected boolean matching = false;
	protected boolean collectingXml = false;
	protected Stack<String> elementStack = new Stack<String>();
	protected int baseDepth = 2;
	protected HashMap<String, XmlChildHandler> childHandlers = new HashMap<String, XmlChildHandler>();
	protected StringBuilder xmlBuffer = null;

	public XmlParserBase(String a_basePath) {
		basePath = a_basePath;
		reset();
	}

	public abstract ResultNode getStore();

	public abstract boolean isFinished();

	/** Readies the handler for another document. */
	public void reset() {
		currentPath = "";
		matching = false;
		collectingXml = false;
		elementStack.clear();
		xmlBuffer = null;
	}

	public int getDepth() {
		return elementStack.size();
	}

	public XmlChildHandler findChildHandler(String path) {
		return childHandlers.get(path);
	}

	/** Drops the element that ends from currentPath. */
	public void leaveElement(String element) {
		currentPath = currentPath.substring(0, currentPath.length() - element.length() - 1);
	}
}
