/*
 * Position marked as the tail kind: copyPosition keeps this class, and getNodeType reports
 * "TailPosition". It adds nothing of its own.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.logging.Logger;

public class TailPosition extends Position {

	public TailPosition(BaseParser parentParser, Document document, String positionType, String sourceType, String sourceName, Logger logger, Connection connection) {
		super(parentParser, document, positionType, sourceType, sourceName, logger, connection);
	}
}
