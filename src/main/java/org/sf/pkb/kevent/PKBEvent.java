/*
 * Routes named UI events through one lazily built tree of knodes that mirrors the main screen
 * layout. Each public method builds the tree through init on first use. It then fires an event
 * from the root, fires it on one node found by name, or registers a listener on a named node.
 * Exceptions are printed and not rethrown, so callers get no error back.
 */
package org.sf.pkb.kevent;

import org.sf.pkb.util.event.KDom;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

public class PKBEvent {

	/**
	 * Shared by every caller; it stays null until the first public call, and init sets it.
	 */
	private static KDom m_kdom = null;
	
	/**
	 * Event names passed as eventName; the KEvent built for them carries null for both of its
	 * other arguments.
	 */
	public static String EV_ADD_INFO = "ADD_INFO";
	public static String EV_SHOW_INFO = "SHOW_INFO";
	public static String EV_DELETE_INFO = "DELETE_INFO";
	public static String EV_MODIFY_INFO = "MODIFY_INFO";
	public static String EV_REFRESH = "REFRESH";
	public static String EV_SEARCH = "SEARCH";
	
	/**
	 * Node names used by init to build the tree; callers must pass the same strings to find a
	 * node.
	 */
	public static String KN_MainScreen = "MainScreen";
    public static String KN_Navigation = "Navigation";
    public static String KN_NavPanel = "NavPanel";
    public static String KN_SearchTextBox = "SearchTextBox";
    public static String KN_ListView = "ListView";
    public static String KN_TreeView = "TreeView";
    public static String KN_ContentPanel = "ContentPanel";
    public static String KN_ContentEditComposite = "ContentEditComposite";
    public static String KN_ContentViewComposite = "ContentViewComposite";
    
	/**
	 * Fires the event on the whole knode tree.
	 */
	public static void fireEvent(String eventName){
		try{
			if(m_kdom == null){
				init();
			}
			m_kdom.fireEvent(new KEvent(eventName, null, null));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fires the event on the named knode.
	 */
	public static void fireEvent(String knodeName, String eventName, boolean spread){
		try{
			if(m_kdom == null){
				init();
			}
			KNode kn = m_kdom.findByName(knodeName);
			kn.fireEvent(new KEvent(eventName, null, null), spread);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static void addKevListener(String knodeName, String eventName, KListener klistener){
		try{
			if(m_kdom == null){
				init();
			}
			KNode kn = m_kdom.findByName(knodeName);
			// Unlike fireEvent, an unknown name here is reported with a message that names the
			// missing node.
			if(kn == null){
				throw new Exception("Error:Cannot find knode by name: " + knodeName );
			}
			kn.addListener(eventName, klistener);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds MainScreen as the root. Its children are Navigation, NavPanel (with SearchTextBox,
	 * ListView and TreeView) and ContentPanel (with ContentEditComposite and
	 * ContentViewComposite).
	 */
	private static void init() throws Exception{
		m_kdom = KDom.getKDom("pkb");
        KNode knMainScreen = m_kdom.addKNode(null, KN_MainScreen);
        knMainScreen.add(KN_Navigation);

        KNode knNavPanel = knMainScreen.add(KN_NavPanel);
        knNavPanel.add(KN_SearchTextBox);
        knNavPanel.add(KN_ListView);
        knNavPanel.add(KN_TreeView);
        
        KNode knContentPanel = knMainScreen.add(KN_ContentPanel);
        knContentPanel.add(KN_ContentEditComposite);
        knContentPanel.add(KN_ContentViewComposite);
	}
	
}
