package org.sf.pkb.gui.mainscreen.treenav;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.util.P;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

/**
 * The "Content" tab: every item, shown by its subject, in a tree the user arranges by dragging one
 * item onto another. The arrangement is kept here, so a tab rebuilt after being closed shows it;
 * save() writes it to the table pkb_tree, which the first setup reads back.
 */
public class KnowledgeTreeComponent {
	// The ids under each item, in order; key 0 holds the top level (Derby ids start at 1).
	private HashMap<Integer, ArrayList<Integer>> m_children = null;
	// Null until the items and their arrangement have been read.
	private HashMap<Integer, KnowledgeInfo> m_items = null;
	private Tree m_tree = null;
	private int m_dragId = 0;

	public Control setup(Composite parent)
	{
		if(m_tree==null)
		{
			setupKEvHandler();
		}
		if(m_items==null)
		{
			load();
		}
		m_tree = new Tree(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		P.BOT.register(m_tree, P.BOT.WIDGET_TreeView_tree);
		m_tree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Choosing an item shows it, as the Search list does; content is loaded when shown.
				KnowledgeInfo info = m_items.get(event.item.getData());
				GlobalData.currentInfo = new KnowledgeInfo(info.getId(), info.getSubject(), info.getKeywords(), null);
				PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
			}
		});
		setupDND();
		fill(0);
		return m_tree;
	}

	/**
	 * Replaces the rows of pkb_tree with the arrangement: each item's parent (0 for the top level)
	 * and its position among its siblings. Does nothing when the tree was never read.
	 */
	public void save()
	{
		if(m_items==null)
			return;
		try{
			Connection conn = getConnection();
			conn.setAutoCommit(false);
			try{
				Statement s = conn.createStatement();
				s.executeUpdate("DELETE FROM pkb_tree");
				s.close();
				PreparedStatement stat = conn.prepareStatement("INSERT INTO pkb_tree(id, parent_id, position) VALUES (?, ?, ?)");
				for(Map.Entry<Integer, ArrayList<Integer>> entry : m_children.entrySet())
				{
					for(int i=0;i<entry.getValue().size();i++)
					{
						stat.setInt(1, entry.getValue().get(i));
						stat.setInt(2, entry.getKey());
						stat.setInt(3, i);
						stat.addBatch();
					}
				}
				stat.executeBatch();
				stat.close();
				conn.commit();
			} catch (Exception ex){
				conn.rollback();
				throw ex;
			} finally {
				conn.setAutoCommit(true);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The program's database, with the table pkb_tree made on first use.
	 */
	private Connection getConnection() throws Exception
	{
		Connection conn = DBHelper.getConnection();
		DBHelper.createTableIfMissing(conn, "PKB_TREE", "CREATE TABLE pkb_tree(id INT, parent_id INT, position INT)");
		return conn;
	}

	/**
	 * Every item, in subject order.
	 */
	private LinkedHashMap<Integer, KnowledgeInfo> readItems() throws Exception
	{
		ArrayList<KnowledgeInfo> list = DBHelper.search("");
		Collections.sort(list, new Comparator<KnowledgeInfo>() {
			public int compare(KnowledgeInfo a, KnowledgeInfo b) {
				return String.CASE_INSENSITIVE_ORDER.compare(a.getSubject(), b.getSubject());
			}
		});
		LinkedHashMap<Integer, KnowledgeInfo> items = new LinkedHashMap<Integer, KnowledgeInfo>();
		for(KnowledgeInfo info : list)
		{
			items.put(info.getId(), info);
		}
		return items;
	}

	/**
	 * Reads the items and their saved places. Items with no saved place, or whose parent is gone,
	 * go to the top level.
	 */
	private void load()
	{
		try{
			LinkedHashMap<Integer, KnowledgeInfo> items = readItems();
			m_children = new HashMap<Integer, ArrayList<Integer>>();
			Statement s = getConnection().createStatement();
			ResultSet rs = s.executeQuery("SELECT id, parent_id FROM pkb_tree ORDER BY parent_id, position");
			while(rs.next())
			{
				int id = rs.getInt(1);
				int parent = rs.getInt(2);
				if(items.containsKey(id))
				{
					children(items.containsKey(parent) ? parent : 0).add(id);
				}
			}
			rs.close();
			s.close();
			// Each item is kept once; one the top level does not reach (in a loop of parents)
			// is put there.
			HashSet<Integer> placed = new HashSet<Integer>();
			place(0, placed);
			for(Integer id : items.keySet())
			{
				if(!placed.contains(id))
				{
					children(0).add(id);
					place(id, placed);
				}
			}
			m_items = items;
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	private void place(int id, HashSet<Integer> placed)
	{
		placed.add(id);
		Iterator<Integer> itr = children(id).iterator();
		while(itr.hasNext())
		{
			int child = itr.next();
			if(placed.contains(child))
				itr.remove();
			else
				place(child, placed);
		}
	}

	private ArrayList<Integer> children(int id)
	{
		ArrayList<Integer> list = m_children.get(id);
		if(list==null)
		{
			list = new ArrayList<Integer>();
			m_children.put(id, list);
		}
		return list;
	}

	/**
	 * Reads the items and their arrangement again, as the first setup does, and shows them.
	 */
	public void reload()
	{
		load();
		fill(0);
	}

	/**
	 * Reads the items again: new ones go last at the top level, deleted ones leave, the rest keep
	 * their places with their current subjects.
	 */
	private void refresh() throws Exception
	{
		LinkedHashMap<Integer, KnowledgeInfo> items = readItems();
		for(Integer id : new ArrayList<Integer>(m_items.keySet()))
		{
			if(!items.containsKey(id))
				remove(id);
		}
		for(Integer id : items.keySet())
		{
			if(!m_items.containsKey(id))
				children(0).add(id);
		}
		m_items = items;
		fill(0);
	}

	/**
	 * Drops an item; its children take its place.
	 */
	private void remove(int id)
	{
		for(ArrayList<Integer> list : m_children.values())
		{
			int index = list.indexOf(id);
			if(index>=0)
			{
				list.remove(index);
				ArrayList<Integer> orphans = m_children.remove(id);
				if(orphans!=null)
					list.addAll(index, orphans);
				break;
			}
		}
		m_items.remove(id);
	}

	private boolean isInSubtree(int id, int root)
	{
		if(id==root)
			return true;
		for(Integer child : children(root))
		{
			if(isInSubtree(id, child))
				return true;
		}
		return false;
	}

	/**
	 * Puts an item last under newParent (0 for the top level). Refused onto the item itself or one
	 * of its descendants.
	 */
	private boolean move(int id, int newParent)
	{
		if(!m_items.containsKey(id) || (newParent!=0 && !m_items.containsKey(newParent)) || isInSubtree(newParent, id))
			return false;
		for(ArrayList<Integer> list : m_children.values())
		{
			if(list.remove(Integer.valueOf(id)))
				break;
		}
		children(newParent).add(id);
		fill(newParent);
		return true;
	}

	/**
	 * Shows the arrangement in the tree, keeping the expanded items and the selection, and expanding
	 * expandId too.
	 */
	private void fill(int expandId)
	{
		if(m_tree==null || m_tree.isDisposed() || m_items==null)
			return;
		HashSet<Integer> expanded = new HashSet<Integer>();
		expanded.add(expandId);
		collectExpanded(m_tree.getItems(), expanded);
		TreeItem[] selection = m_tree.getSelection();
		Object selectedId = selection.length>0 ? selection[0].getData() : null;
		m_tree.setRedraw(false);
		m_tree.removeAll();
		addItems(null, 0);
		restoreState(m_tree.getItems(), expanded, selectedId);
		if(m_tree.getSelectionCount()==0 && m_tree.getItemCount()>0)
		{
			// A cursor with nothing selected keeps GTK from choosing the first item when the tree
			// gets the focus.
			m_tree.setSelection(m_tree.getItem(0));
			m_tree.deselectAll();
		}
		m_tree.setRedraw(true);
	}

	private void collectExpanded(TreeItem[] items, HashSet<Integer> expanded)
	{
		for(TreeItem item : items)
		{
			if(item.getExpanded())
				expanded.add((Integer)item.getData());
			collectExpanded(item.getItems(), expanded);
		}
	}

	private void addItems(TreeItem parentItem, int parent)
	{
		for(Integer id : children(parent))
		{
			TreeItem item = parentItem==null ? new TreeItem(m_tree, SWT.NONE) : new TreeItem(parentItem, SWT.NONE);
			item.setText(m_items.get(id).getSubject());
			item.setData(id);
			addItems(item, id);
		}
	}

	/**
	 * Parents first: GTK expands no item inside a collapsed one.
	 */
	private void restoreState(TreeItem[] items, HashSet<Integer> expanded, Object selectedId)
	{
		for(TreeItem item : items)
		{
			if(expanded.contains(item.getData()))
				item.setExpanded(true);
			if(item.getData().equals(selectedId))
				m_tree.setSelection(item);
			restoreState(item.getItems(), expanded, selectedId);
		}
	}

	private void setupDND()
	{
		Transfer[] types = new Transfer[] {TextTransfer.getInstance()};
		DragSource source = new DragSource(m_tree, DND.DROP_MOVE);
		source.setTransfer(types);
		source.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				TreeItem item = m_tree.getItem(new Point(event.x, event.y));
				event.doit = item!=null;
				m_dragId = item==null ? 0 : (Integer)item.getData();
			}
			public void dragSetData(DragSourceEvent event) {
				event.data = Integer.toString(m_dragId);
			}
			public void dragFinished(DragSourceEvent event) {
				m_dragId = 0;
			}
		});

		// Only a drag started in this tree (m_dragId) is accepted; empty space means the top level.
		DropTarget target = new DropTarget(m_tree, DND.DROP_MOVE);
		target.setTransfer(types);
		target.addDropListener(new DropTargetAdapter() {
			public void dragOver(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
				int parent = event.item==null ? 0 : (Integer)event.item.getData();
				boolean ok = m_dragId!=0 && m_items.containsKey(m_dragId) && !isInSubtree(parent, m_dragId);
				event.detail = ok ? DND.DROP_MOVE : DND.DROP_NONE;
			}
			public void drop(DropTargetEvent event) {
				int parent = event.item==null ? 0 : (Integer)event.item.getData();
				if(m_dragId==0 || !move(m_dragId, parent))
					event.detail = DND.DROP_NONE;
			}
		});
	}

	private void setupKEvHandler()
	{
		PKBEvent.addKevListener(PKBEvent.KN_TreeView, PKBEvent.EV_REFRESH, new KListener() {
			@Override
			public String getDesc() {
				return "Reload the items into the tree, keeping their arrangement.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				if(m_items!=null)
					refresh();
				return true;
			}
		});

		PKBEvent.addKevListener(PKBEvent.KN_TreeView, PKBEvent.EV_DELETE_INFO, new KListener() {
			@Override
			public String getDesc() {
				return "Drop the node of GlobalData.currentInfo; its children take its place.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				if(m_items!=null && GlobalData.currentInfo!=null)
				{
					remove(GlobalData.currentInfo.getId());
					fill(0);
				}
				return true;
			}
		});
	}
}
