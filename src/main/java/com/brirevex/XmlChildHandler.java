package com.brirevex;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the part of a record found at its path; XmlParserBase passes it every SAX event.
 */
public interface XmlChildHandler {

	public void startElement(String uri, String element, String name, Attributes attrs) throws SAXException;

	public void characters(char[] ch, int start, int length) throws SAXException;

	public void endElement(String uri, String element, String name) throws SAXException;

	public String getPath();

	public boolean isFinished();

	public ResultNode getResult();
}
