/*
 * A history entry for one knowledge item, matched and reloaded by its id alone.
 */
package org.sf.pkb.gui.mainscreen.nav_buttons;

public class NAVPKBItem extends NAVItem {
	private int m_id;
	private String m_subject;
	
	public NAVPKBItem(int id, String subject) {
		m_id = id;
		m_subject = subject;
	}
	
	public int getId() {
		return m_id;
	}

	public String getSubject() {
		return m_subject;
	}
}
