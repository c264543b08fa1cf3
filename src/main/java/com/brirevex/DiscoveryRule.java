package com.brirevex;

/**
 * A node of the discovery-rules tree.
 */
public class DiscoveryRule extends TreeItem {
}
