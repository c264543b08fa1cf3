package com.brirevex;

import com.rj.common.xmlparser.Document;

import java.io.File;

// Loads a program's XML configuration file.
public class ConfigLoader {
	public static Document load(String path) {
		return new Document(new File(path));
	}
}
