/*
 * Checks that each form of knowledge link resolves to the entry it names and gets a readable
 * label. A subject is added to the test database first, and its id is then reached by id, by
 * subject, by keywords and by query.
 */
package org.sf.pkb.link;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.TestData;
import org.sf.pkb.db.DBHelper;

public class PKBLinkHelperTest {
	@BeforeClass
	public static void init() {
		TestData.init();
	}

	/**
	 * The URL is the assertion message, so a failure names the link form that broke; the link must
	 * resolve to exactly one entry, the given id.
	 */
	static void check(String url, int id, String label) throws Exception {
		PKBLink link = new PKBLink(url);
		List<KnowledgeInfo> list = PKBLinkHelper.click(link);
		assertEquals(url, 1, list.size());
		assertEquals(url, id, list.get(0).getId());
		assertEquals(label, PKBLinkHelper.getLabel(link));
	}

	@Test
	public void clickAndLabel() throws Exception {
		int id = DBHelper.addKnowledge("Clicked linked subject", "clickedkw", "qclicked");
		check("pkb://knowledge/get?id=" + id, id, "Clicked linked subject");
		// The plus signs in the query stand for the spaces of the subject.
		check("pkb://knowledge/get?subject=Clicked+linked+subject", id, "Clicked linked subject");
		check("res://pkb/knowledge/get?keywords=clickedkw", id, "knowledge with keywords:\"clickedkw\"");
		check("pkb://knowledge/get?query=qclicked", id, "knowledge match :\"qclicked\"");
		// An id with no entry resolves to an empty list but still gets a label built from the id;
		// an empty id keeps only the label's prefix.
		PKBLink absent = new PKBLink("pkb://knowledge/get?id=999999");
		assertTrue(PKBLinkHelper.click(absent).isEmpty());
		assertEquals("knowledge with ID:999999", PKBLinkHelper.getLabel(absent));
		assertEquals("knowledge with ID:", PKBLinkHelper.getLabel(new PKBLink("pkb://knowledge/get?id=")));
		// A link with no query string yields no query pairs at all.
		assertTrue(new PKBLink("pkb://knowledge/get").getQueryMapAsList().isEmpty());
	}
}
