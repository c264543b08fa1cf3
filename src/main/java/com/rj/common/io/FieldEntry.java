package com.rj.common.io;

// One filter of FileUtil.filterRows: the column name, the value looked for and the field's data type.
public class FieldEntry {
	public String key;
	public String value;
	public String type;

	public FieldEntry(String key, String value, String type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}
}
