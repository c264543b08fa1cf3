package com.brirevex;

import java.util.IllegalFormatException;

// C-style printf formatting (%s, %5d, %-7s, %02d ...). Arguments beyond the pattern's specifiers
// are ignored; a pattern that does not fit its arguments is returned as it is (null arguments count
// as none, so a message logged without parameters comes out literally).
public class PrintfFormat {
	private String pattern;

	public PrintfFormat(String pattern) {
		this.pattern = pattern;
	}

	public String format(Object[] args) {
		try {
			return String.format(pattern, args == null ? new Object[0] : args);
		} catch (IllegalFormatException e) {
			return pattern;
		}
	}
}
