package org.sf.pkb.contentprocess;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sf.pkb.TestData;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.db.SearchIndexHelper;
import org.sf.pkb.util.P;

public class ContentProcessTest {
	/**
	 * The opening tag the processors put around each matched keyword; a plain span end closes it.
	 */
	static final String HI = "<span style=\"background-color:yellow\">";

	@BeforeClass
	public static void init() {
		TestData.init();
	}

	@Test
	public void plainText() throws Exception {
		// The item must exist so that its link renders with its subject as the anchor text.
		int id = DBHelper.addKnowledge("Rendered target", "", "x");
		ProcessTextContent p = new ProcessTextContent();
		p.HIGHTLIGHT_KEYWORDS = SearchIndexHelper.extractQueryKeywords("hello");
		p.IS_PROCESS_LINK = true;
		p.IS_TRANSFORM_MONOSPACE = true;
		p.IS_HTML_ENCODING_CHAR = true;
		String link = "pkb://knowledge/get?id=" + id;
		assertEquals("a&lt;b&gt; &amp; c<br>\n&nbsp;&nbsp;<a href=\"" + link + "\">Rendered target</a><br>\n"
				+ "<img src=\"file:///" + P.DIR.getPKBResourcePath() + "/pics/x.png\"></img> " + HI + "Hello</span>",
				p.process("a<b> & c\r\n  " + link + "\npkb://img/pics/x.png Hello"));
		// Only width survives from a file link's query; onclick and href are dropped, and the
		// anchor opens in a new window.
		assertEquals("<a href=\"file:///" + P.DIR.getPKBResourcePath() + "/pics/x.txt\" width=\"5\" TARGET=\"_BLANK\">x.txt</a>",
				p.process("pkb://file/pics/x.txt?width=5&onclick=go&href=javascript:go"));
	}

	@Test
	public void html() throws Exception {
		ProcessHTMLContent p = new ProcessHTMLContent();
		p.HIGHTLIGHT_KEYWORDS = SearchIndexHelper.extractQueryKeywords("\"hello world\"");
		assertEquals("<html><body><img src=\"file:///" + P.DIR.getPKBResourcePath() + "/pics/y.png\">" + HI
				+ "Hello</span> <b class=\"hello\">" + HI + "world</span></b></body></html>",
				p.process("<html><body><img src=\"pkb://img/pics/y.png\">Hello <b class=\"hello\">world</b></body></html>"));
		assertTrue(ProcessHTMLContent.isHTML("<!DOCTYPE html><html><body>x</body></html>"));
		assertTrue(ProcessHTMLContent.isHTML("<?xml version=\"1.0\"?><!DOCTYPE html><html><body></body></html>"));
		assertFalse(ProcessHTMLContent.isHTML("text <html>"));
	}
}
