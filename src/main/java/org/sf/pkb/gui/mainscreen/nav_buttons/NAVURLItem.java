/*
 * A history entry for a page, shown again through the browser.
 */
package org.sf.pkb.gui.mainscreen.nav_buttons;

public class NAVURLItem extends NAVItem {
	private String m_url;
	
	public NAVURLItem(String url) {
		m_url = url;
	}
	
	public String getURL() {
		return m_url;
	}
}
