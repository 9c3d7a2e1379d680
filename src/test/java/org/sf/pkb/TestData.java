package org.sf.pkb;

import java.io.File;

import org.sf.pkb.gui.RestoreThread;

/**
 * The tests share one base folder (the pkb.base the build sets) for the whole run; it is emptied
 * once, before the first test uses it.
 */
public class TestData {
	static {
		RestoreThread.deleteDirectory(new File(System.getProperty("pkb.base")));
	}

	public static void init() {
	}
}
