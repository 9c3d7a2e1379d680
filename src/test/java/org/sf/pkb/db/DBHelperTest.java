/*
 * Tests the database helper's static calls on data that TestData.init prepares once before any
 * test runs. The first test follows one stored item through add, search by subject, keyword and
 * content word, save, lookup and delete. It also checks that a duplicate subject is refused and
 * that an overlong subject throws. The second test checks which words a query string yields as
 * keywords.
 */
package org.sf.pkb.db;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.TestData;

public class DBHelperTest {
	@BeforeClass
	public static void init() {
		TestData.init();
	}

	/**
	 * Maps each search hit to its id, in the order the search returns them; an empty query is
	 * expected to list both items added here.
	 */
	static List<Integer> ids(String query) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (KnowledgeInfo info : DBHelper.search(query)) {
			ids.add(info.getId());
		}
		return ids;
	}

	@Test
	public void addFindSaveDelete() throws Exception {
		int a = DBHelper.addKnowledge("Stored alpha", "storedkw", "body zebra");
		int b = DBHelper.addKnowledge("Stored beta", "other", "body");
		// A second add with a subject that already exists gives -2 instead of a new id.
		assertEquals(-2, DBHelper.addKnowledge("Stored alpha", "x", "y"));
		assertEquals(List.of(a), ids("alpha"));
		assertEquals(List.of(a), ids("storedkw"));
		assertEquals(List.of(a), ids("zebra"));
		assertTrue(ids("").containsAll(List.of(a, b)));
		DBHelper.saveKnowledge(a, "Stored alpha", "storedkw", "body yak");
		assertEquals(List.of(a), ids("yak"));
		// The save must reindex the content, so the old word no longer finds the item.
		assertEquals(List.of(), ids("zebra"));
		assertEquals("body yak", DBHelper.getKnowledgeContent(a));
		// A 129-character subject makes the save throw; the next assertion shows that the failed
		// save left the stored subject as it was.
		assertThrows(SQLException.class, () -> DBHelper.saveKnowledge(a, "s".repeat(129), "storedkw", "body"));
		assertEquals("Stored alpha", DBHelper.getKnowledgeByID(a).getSubject());
		DBHelper.deleteKnowledge(b);
		assertNull(DBHelper.getKnowledgeByID(b));
		assertFalse(ids("").contains(b));
		assertFalse(ids("beta").contains(b));
	}

	@Test
	public void extractQueryKeywords() {
		// Field prefixes such as subject: and title:, the operators AND, NOT, - and +, and
		// parentheses are dropped, while quoted phrases stay whole with their quotes.
		assertArrayEquals(new String[] { "foo", "\"big cat\"", "dog", "x", "y", "\"a b\"" },
				SearchIndexHelper.extractQueryKeywords("subject:foo AND \"big cat\" -dog +(x OR y) NOT title:\"a b\""));
	}
}
