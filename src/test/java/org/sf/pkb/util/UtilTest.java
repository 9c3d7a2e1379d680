/*
 * Checks three helpers: the index format check, the output of two command-line mains, and URL
 * validation. The format check is tested by pointing the base path property at an empty folder and
 * then writing segment files into it, with the property restored afterwards.
 */
package org.sf.pkb.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sf.pkb.TestData;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.link.PKBLink;

public class UtilTest {
	@BeforeClass
	public static void init() {
		TestData.init();
	}

	/**
	 * Writes a file holding only the given format number as a four-byte int, enough for the format
	 * check to read.
	 */
	static void segments(File dir, String name, int format) throws Exception {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
			out.writeInt(format);
		}
	}

	@Test
	public void indexFormat() throws Exception {
		// A fresh rebuild gives an index whose format counts as unchanged.
		DBHelper.rebuildIndex();
		assertFalse(P.Lucene.isLuceneIndexFormatChanged());
		String base = System.getProperty("pkb.base");
		File other = new File(base, "other");
		File index = new File(other, "data/index");
		try {
			// The other folder has no index yet, so the check must report a change.
			System.setProperty("pkb.base", other.getPath());
			assertTrue(P.Lucene.isLuceneIndexFormatChanged());
			index.mkdirs();
			segments(index, "segments_10", -9);
			segments(index, "segments_z", -7);
			assertFalse(P.Lucene.isLuceneIndexFormatChanged());
		} finally {
			// Restoring the base path keeps the other tests on the shared test data.
			System.setProperty("pkb.base", base);
		}
	}

	@Test
	public void mains() throws Exception {
		// Standard output is swapped for an auto-flushing buffer so both mains' printed lines can
		// be compared.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ProcessKeywordsUtil.main(new String[0]);
			PKBLink.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("read text from character input stream buffering characters so provide efficient reading characters arrays lines \n"
				+ "knowledge/get\nknowledge/get\n", buf.toString());
	}

	@Test
	public void isValidURL() {
		for (String s : new String[] { "example.com", "http://www.example.com/a?b=1" }) {
			assertTrue(s, P.STR.isValidURL(s));
		}
		// A host without a dot and any text with a space must be rejected.
		for (String s : new String[] { "http://hello", "http://two words", "hello", "two words" }) {
			assertFalse(s, P.STR.isValidURL(s));
		}
	}
}
