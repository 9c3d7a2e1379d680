/*
 * Checks the import step that renumbers knowledge links and the step that copies files linked from
 * imported content into the destination folder.
 */
package org.sf.pkb.contentprocess.forimport;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sf.pkb.TestData;

public class ImportProcessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void init() {
		TestData.init();
	}

	@Test
	public void linkIds() throws Exception {
		ProcessTextHTMLContentForImportPKBLink p = new ProcessTextHTMLContentForImportPKBLink();
		p.OLD_NEW_ID_MAP.put(1, 101);
		assertEquals("pkb://knowledge/get?id=101 <a href=\"res://pkb/knowledge/get?id=101\">pkb://knowledge/get?id=12",
				p.process("pkb://knowledge/get?id=1 <a href=\"res://pkb/knowledge/get?id=1\">pkb://knowledge/get?id=12"));
	}

	@Test
	public void copyFiles() throws Exception {
		// dest is not created here, so the processors must make its folders themselves.
		File src = tmp.newFolder("src"), dest = new File(tmp.getRoot(), "dest");
		for (String f : new String[] { "a/b.png", "docs/c d.txt", "h/e.png" }) {
			new File(src, f).getParentFile().mkdirs();
			Files.writeString(new File(src, f).toPath(), f);
		}
		ProcessTextContentForImportPKBFile t = new ProcessTextContentForImportPKBFile();
		t.IS_PROCESS_LINK = true;
		t.IMPORT_SRC_DIR = src;
		t.IMPORT_DEST_DIR = dest;
		// The %20 names a file with a space in it; the copy keeps each path relative to the source
		// folder.
		t.process("see pkb://img/a/b.png and pkb://file/docs/c%20d.txt");
		ProcessHTMLContentForImportPKBFile h = new ProcessHTMLContentForImportPKBFile();
		h.IMPORT_SRC_DIR = src;
		h.IMPORT_DEST_DIR = dest;
		h.process("<html><body><img src=\"pkb://img/h/e.png\"></body></html>");
		for (String f : new String[] { "a/b.png", "docs/c d.txt", "h/e.png" }) {
			assertEquals(f, Files.readString(new File(dest, f).toPath()));
		}
	}
}
