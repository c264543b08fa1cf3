package com.rj.discovery;

/**
 * A node of the discovery rules tree: the rules themselves, an item, a field item or a condition.
 */
public interface Discoverable {
	public String getId();
	public String getType();
	public Discoverable getParent();
}
