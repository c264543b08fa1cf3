package com.rj.common.xml;

/**
 * Arrays written as XML.
 */
public class XmlArrays {

	/** {@code <Array><Entry>value</Entry>...</Array>}, one Entry per value. */
	public static String toXml(Object[] values) {
		StringBuilder xml = new StringBuilder("<Array>");
		for (Object value : values) {
			xml.append("<Entry>").append(value).append("</Entry>");
		}
		return xml.append("</Array>").toString();
	}
}
