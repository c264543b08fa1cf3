package com.brirevex;

import java.util.LinkedHashMap;

/**
 * The records XmlFormParser collects, in document order: a key is added when its record starts,
 * its value (text, markup or child results) when the record is read.
 */
public class ValueStore implements ResultNode {

	public LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public void clear() {
		values.clear();
	}

	public void addKey(String key) {
		values.put(key, null);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}
}
