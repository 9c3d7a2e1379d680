package org.sf.pkb.gui.mainscreen.nav_buttons;

import java.util.Stack;

import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.kevent.PKBEvent;

/**
 * The navigation history: the entries in the order they were shown and the index of the one shown
 * now. Going back or forward moves that index; a new entry drops the entries ahead of it.
 */
public class HelperNavigation {
	private static Stack<NAVItem> m_history = new Stack<NAVItem>();
	private static int m_current = -1;
	
	/**
	 * Adds nothing when the item is the entry shown now (a followed link arrives twice), but
	 * keeps its subject up to date.
	 */
	public static void navToPKBItem(int id, String subject) {
		if(m_current>=0 && m_history.get(m_current) instanceof NAVPKBItem
				&& ((NAVPKBItem)m_history.get(m_current)).getId()==id)
		{
			m_history.set(m_current, new NAVPKBItem(id, subject));
			return;
		}
		add(new NAVPKBItem(id, subject));
	}

	/**
	 * Ignores about:blank (what the browser reports for setText) and the URL shown now, including
	 * the page that the item shown now opens because its content is that URL.
	 */
	public static void navToURL(String url) {
		if(url==null || url.compareTo("about:blank")==0)
		{
			return;
		}
		NAVItem current = m_current>=0?m_history.get(m_current):null;
		if(current instanceof NAVURLItem && isSameURL(((NAVURLItem)current).getURL(), url))
		{
			return;
		}
		KnowledgeInfo info = GlobalData.currentInfo;
		if(current instanceof NAVPKBItem && info!=null && info.getId()==((NAVPKBItem)current).getId()
				&& info.getContent()!=null && isSameURL(info.getContent().trim(), url))
		{
			return;
		}
		add(new NAVURLItem(url));
	}

	public static void navBackward() {
		if(canNavBackward())
		{
			m_current--;
			show(m_history.get(m_current));
		}
	}

	public static void navForward() {
		if(canNavForward())
		{
			m_current++;
			show(m_history.get(m_current));
		}
	}

	/**
	 * Shows an entry chosen in the history menu, as going back or forward to it does.
	 */
	public static void navTo(NAVItem item) {
		m_current = m_history.indexOf(item);
		show(item);
	}

	public static boolean canNavBackward() {
		return m_current>0;
	}

	public static boolean canNavForward() {
		return m_current<m_history.size()-1;
	}

	public static Stack<NAVItem> getHistory() {
		return m_history;
	}
	
	/**
	 * The browser reports "example.com" as "http://example.com/".
	 */
	private static boolean isSameURL(String url1, String url2) {
		return normalizeURL(url1).compareToIgnoreCase(normalizeURL(url2))==0;
	}
	
	private static String normalizeURL(String url) {
		if(url.toLowerCase().startsWith("http://"))
			url = url.substring(7);
		if(url.endsWith("/"))
			url = url.substring(0, url.length()-1);
		return url;
	}
	
	private static void add(NAVItem item) {
		while(m_history.size()>m_current+1)
		{
			m_history.pop();
		}
		m_history.push(item);
		m_current = m_history.size()-1;
		MainScreen.Widget.getKnowledgeContentPanel().refreshNavButtons();
	}
	
	/**
	 * Shows an entry without adding one: an item only in the content panel, so the Navigation
	 * knode does not see it; a URL through the browser, whose location listener then finds it
	 * already current.
	 */
	private static void show(NAVItem item) {
		if(item instanceof NAVPKBItem)
		{
			try{
				GlobalData.currentInfo = DBHelper.getKnowledgeByID(((NAVPKBItem)item).getId());
			} catch (Exception ex){
				ex.printStackTrace();
				GlobalData.currentInfo = null;
			}
			PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_SHOW_INFO, false);
		}
		else
		{
			MainScreen.Widget.getKnowledgeContentPanel().showURLInBrowser(((NAVURLItem)item).getURL());
		}
		MainScreen.Widget.getKnowledgeContentPanel().refreshNavButtons();
	}
}
