/*
 * Sets up a file logger through LogUtil from an XML config and reads the file back. It checks
 * level filtering, printf-style filling of parameters, a literal percent sign, and the
 * continuation line that text after a newline becomes.
 */
package com.rj.common.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirevex.ConfigLoader;
import com.rj.common.xmlparser.Document;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogUtilTest {
	@TempDir
	Path dir;

	@Test
	void printfLogShowsHeaderAndFormattedMessage() throws Exception {
		File logFile = dir.resolve("test.log").toFile();
		File configFile = dir.resolve("config.xml").toFile();
		Files.writeString(configFile.toPath(), "<Config><logutil.test.log><FileName>" + logFile
				+ "</FileName><Verbose>INFO</Verbose></logutil.test.log></Config>");
		Document config = ConfigLoader.load(configFile.getPath());
		new LogUtil(config.getElements("logutil.test.log").get(0).toDocument(config));
		Logger logger = Logger.getLogger("logutil.test.log");
		// FINE is below INFO, so this message must not reach the file.
		logger.log(Level.FINE, "filtered out");
		// The parameters fill %d and %s as String.format would. The newline splits the message
		// over two lines of the file.
		logger.log(Level.INFO, "Found %d nodes in %s\nsecond line", new Object[] {3, "lan"});
		logger.info("100% done");
		// Closing the handlers flushes the file before it is read.
		for (Handler handler : logger.getHandlers())
			handler.close();

		List<String> lines = Files.readAllLines(logFile.toPath());
		assertEquals(3, lines.size());
		// Each header has 14 digits, then a sequence number in group 1, then the level padded to
		// eight columns, then the calling class and method.
		String header = "\\d{14} +(\\d+) INFO    com\\.rj\\.common\\.logger\\.LogUtilTest\\.printfLogShowsHeaderAndFormattedMessage ";
		assertTrue(lines.get(0).matches(header + "Found 3 nodes in lan"), lines.get(0));
		// Pulls out the sequence number so the continuation line can be checked for the same
		// value.
		String sequence = lines.get(0).replaceFirst(header + ".*", "$1");
		// The continuation line replaces the 14 digits with plus signs and the level with eight
		// spaces, and it has no caller.
		assertTrue(lines.get(1).matches("\\+{14} +" + sequence + " {8}second line"), lines.get(1));
		// A message without parameters keeps its percent sign as it is.
		assertTrue(lines.get(2).matches(header + "100% done"), lines.get(2));
	}
}
