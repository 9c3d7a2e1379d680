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

	static void check(String url, int id, String label) throws Exception {
		PKBLink link = new PKBLink(url);
		List<KnowledgeInfo> list = PKBLinkHelper.click(link);
		assertEquals(url, 1, list.size());
		assertEquals(url, id, list.get(0).getId());
		assertEquals(label, PKBLinkHelper.getLabel(link));
	}

	@Test
	public void clickAndLabel() throws Exception {
		int id = DBHelper.addKnowledge("Job2 linked subject", "jobtwokw", "qjobtwo");
		check("pkb://knowledge/get?id=" + id, id, "Job2 linked subject");
		check("pkb://knowledge/get?subject=Job2+linked+subject", id, "Job2 linked subject");
		check("res://pkb/knowledge/get?keywords=jobtwokw", id, "knowledge with keywords:\"jobtwokw\"");
		check("pkb://knowledge/get?query=qjobtwo", id, "knowledge match :\"qjobtwo\"");
		PKBLink absent = new PKBLink("pkb://knowledge/get?id=999999");
		assertTrue(PKBLinkHelper.click(absent).isEmpty());
		assertEquals("knowledge with ID:999999", PKBLinkHelper.getLabel(absent));
		assertEquals("knowledge with ID:", PKBLinkHelper.getLabel(new PKBLink("pkb://knowledge/get?id=")));
		assertTrue(new PKBLink("pkb://knowledge/get").getQueryMapAsList().isEmpty());
	}
}
