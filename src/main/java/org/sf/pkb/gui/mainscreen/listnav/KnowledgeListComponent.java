/*
 * Shows the subjects of GlobalData.searchResult in an SWT list and keeps that list in step through
 * PKBEvent. EV_SEARCH redraws the rows. EV_REFRESH re-reads the items from the database and drops
 * any that are gone. EV_SHOW_INFO moves the selection to GlobalData.currentInfo. Clicking a row
 * sets currentInfo and fires EV_SHOW_INFO.
 */
package org.sf.pkb.gui.mainscreen.listnav;

import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.util.P;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

/**
 * The "Search" tab: the subjects of GlobalData.searchResult, row i being item i of that list.
 */
public class KnowledgeListComponent {
	/**
	 * Null until setup runs. Every handler checks for null or disposed, so events arriving then do
	 * nothing.
	 */
	private org.eclipse.swt.widgets.List m_list = null;
	
	/**
	 * The handlers are added once here; they always work on the list of the latest setup.
	 */
	public KnowledgeListComponent() {
		setupKEvHandler();
	}
	
	public Control setup(Composite parent) {
		m_list = new org.eclipse.swt.widgets.List(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		P.BOT.register(m_list, P.BOT.WIDGET_ListView_list);
		m_list.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				int index = m_list.getSelectionIndex();
				// Guards against no selection (-1) and against a list that is out of step with
				// searchResult.
				if(index>=0 && GlobalData.searchResult!=null && index<GlobalData.searchResult.size())
				{
					GlobalData.currentInfo = GlobalData.searchResult.get(index);
					// This event also reaches this component's own handler, which selects the same
					// row again.
					PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
				}
			}
		});
		showSearchResult();
		return m_list;
	}
	
	private void showSearchResult() {
		if(m_list==null || m_list.isDisposed())
			return;
		// The rows are rebuilt from scratch so that row i matches item i.
		m_list.removeAll();
		if(GlobalData.searchResult!=null)
		{
			for(KnowledgeInfo info : GlobalData.searchResult)
			{
				m_list.add(info.getSubject());
			}
		}
		// removeAll cleared the selection, so it is restored from currentInfo.
		selectCurrentInfo();
	}
	
	private void selectCurrentInfo() {
		if(m_list==null || m_list.isDisposed())
			return;
		m_list.deselectAll();
		if(GlobalData.currentInfo!=null && GlobalData.searchResult!=null)
		{
			for(int i=0;i<GlobalData.searchResult.size();i++)
			{
				// Matched by id, not by reference, because EV_REFRESH swaps in new objects for the
				// same items.
				if(GlobalData.searchResult.get(i).getId()==GlobalData.currentInfo.getId())
				{
					m_list.setSelection(i);
					m_list.showSelection();
					break;
				}
			}
		}
	}
	
	private void setupKEvHandler()
	{
		PKBEvent.addKevListener(PKBEvent.KN_ListView, PKBEvent.EV_SEARCH, new KListener() {
			@Override
			public String getDesc() {
				return "Show GlobalData.searchResult.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				showSearchResult();
				return true;
			}
		});
		
		PKBEvent.addKevListener(PKBEvent.KN_ListView, PKBEvent.EV_REFRESH, new KListener() {
			@Override
			public String getDesc() {
				return "Re-read the listed items from the database and show them.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				// Updates the shared list in place, so anything else holding
				// GlobalData.searchResult sees the same change.
				List<KnowledgeInfo> results = GlobalData.searchResult;
				if(results!=null)
				{
					// One read of all items (without content, loaded again when shown); an item
					// no longer saved leaves the list.
					HashMap<Integer, KnowledgeInfo> saved = new HashMap<Integer, KnowledgeInfo>();
					for(KnowledgeInfo info : DBHelper.search(""))
					{
						saved.put(info.getId(), info);
					}
					// Walks backwards so that a removal does not shift entries not yet visited.
					// Removing index 3 of 5 leaves indices 0 to 2 unchanged.
					for(int i=results.size()-1;i>=0;i--)
					{
						KnowledgeInfo info = saved.get(results.get(i).getId());
						if(info==null)
							results.remove(i);
						else
							results.set(i, info);
					}
				}
				showSearchResult();
				return true;
			}
		});
		
		PKBEvent.addKevListener(PKBEvent.KN_ListView, PKBEvent.EV_SHOW_INFO, new KListener() {
			@Override
			public String getDesc() {
				return "Select GlobalData.currentInfo where it is listed.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				selectCurrentInfo();
				return true;
			}
		});
	}
}
