package com.rj.common;

import java.io.File;

/**
 * Stand-in for the native (JNI) licence library, which cannot be had. It grants no licence: every
 * licence check refuses and the licence file is always reported as not valid. The native
 * preparation step run before a discovery item has nothing to prepare here and succeeds.
 */
public class CommonApiJni {
	// 0 = the licence file is not valid. Always refuses.
	public static int CommoncheckLicenseFile(String licenseFile, String features) {
		return 0;
	}

	// A printable description of the licence file.
	public static String CommonGetFilePrintInfo(String licenseFile) {
		File file = new File(licenseFile);
		return "License file:" + file.getAbsolutePath() + "\n"
				+ (file.exists() ? "Size:" + file.length() + " bytes" : "File not found") + "\n"
				+ "Status:Invalid License file";
	}

	// Non-zero = ready to execute.
	public static int CommonPrepareCommandForExecute() {
		return 1;
	}
}
