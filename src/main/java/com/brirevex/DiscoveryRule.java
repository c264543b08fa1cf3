package com.brirevex;

import com.rj.common.xmlparser.Document;

/**
 * A node of the discovery-rules tree.
 */
public class DiscoveryRule extends TreeItem {

	public DiscoveryRule(Document item) {
		super(item);
	}
}
