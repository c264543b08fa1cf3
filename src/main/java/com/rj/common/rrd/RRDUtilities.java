package com.rj.common.rrd;

import com.rj.common.io.FileUtil;

import java.io.File;
import java.util.ArrayList;

// The RRD files lie in RRDDbDirPath/<graph type>/<db name>.
public class RRDUtilities {
	// The graph types: names of the sub directories of dir, sorted. A missing dir gives an empty list.
	public static ArrayList<String> listDbTypes(String dir) {
		ArrayList<String> types = new ArrayList<String>();
		for (File file : FileUtil.listTree(dir, false)) {
			if (file.isDirectory())
				types.add(file.getName());
		}
		return types;
	}
}
