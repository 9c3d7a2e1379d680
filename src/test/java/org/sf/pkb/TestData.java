package org.sf.pkb;

import java.io.File;

/**
 * The tests share one base folder (the pkb.base the build sets) for the whole run; it is emptied
 * once, before the first test uses it.
 */
public class TestData {
	static {
		delete(new File(System.getProperty("pkb.base")));
	}

	public static void init() {
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
