package com.brirevex;

/**
 * What an XML handler collects: values by key.
 */
public interface ResultNode {

	public void clear();

	public void addKey(String key);

	public void put(String key, Object value);
}
