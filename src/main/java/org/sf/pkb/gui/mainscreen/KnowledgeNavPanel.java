/*
 * Builds the left navigation panel: a one-line search box above a tab folder that holds a "Search"
 * tab (the list component) and a "Content" tab (the tree component). Each key release copies the
 * box text into GlobalData.keywords. Enter fires the search event and, if there are results, makes
 * the first one current and fires the show-info event. The tabs that exist and their order come
 * from the "nav-panel-tabs-at-startup" preference, which is written back whenever tabs are added,
 * closed or reordered by dragging. setup must run first, because every other method uses the
 * folder it creates.
 */
package org.sf.pkb.gui.mainscreen;

import java.util.HashSet;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.sf.pkb.gui.CustomSeparator;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.gui.PreferenceDialog;
import org.sf.pkb.gui.mainscreen.autocompletekeywords.AutoCompleteKeywords;
import org.sf.pkb.gui.mainscreen.listnav.KnowledgeListComponent;
import org.sf.pkb.gui.mainscreen.treenav.KnowledgeTreeComponent;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.P;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

public class KnowledgeNavPanel{
	private CTabFolder m_tabfolder=null;
	private Text m_text_search=null;
	/**
	 * Stays null if the constructor in setup throws, which is why both public methods check for
	 * null.
	 */
	private AutoCompleteKeywords m_autocompleteTextInput=null;
	
	/**
	 * Both components are created once by their getters and reused, so a tab that is closed and
	 * then shown again calls setup on the same instance.
	 */
	private KnowledgeTreeComponent m_category_tree=null;
	private KnowledgeListComponent m_list=null;
	
	public void refreshAutoCompleteKeywords(){
		if(m_autocompleteTextInput!=null)
			m_autocompleteTextInput.resetProposals();
	}
	
	public void enableAutoCompleteKeywords(boolean bool)
	{
		if(m_autocompleteTextInput!=null)
			m_autocompleteTextInput.setEnabled(bool);
	}
	
	public void setup(Composite parent){
		FormData d=null;
		m_text_search = new Text(parent, SWT.BORDER | SWT.SINGLE);
		d = new FormData();
		d.top = new FormAttachment(0, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		d.height = 18;
		m_text_search.setLayoutData(d);
		m_text_search.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				// Copied on every release, not only on Enter, so the keywords always match the
				// box.
				GlobalData.keywords = m_text_search.getText();
				if(e.keyCode == SWT.CR)
				{
					//CR hit, do search
					PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
					//if have search result, show the first one
					if(GlobalData.searchResult!=null &&
							GlobalData.searchResult.size()>0)
					{
						// The EV_SEARCH handler in MainScreen replaces a null search result with
						// an empty list, but this check still protects against a null or empty
						// result.
						GlobalData.currentInfo = GlobalData.searchResult.get(0);
						PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
					}
				}
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		P.BOT.register(m_text_search, P.BOT.WIDGET_NavPanel_txt_search);
		
		try{//Keyword auto-completion, enabled by preference
			m_autocompleteTextInput = new AutoCompleteKeywords(m_text_search);
			// If the preference lookup yields null, compareTo throws. The catch only prints the
			// exception, and the helper already assigned to the field stays there with its default
			// enabled state.
			m_autocompleteTextInput.setEnabled(PreferenceDialog.getProperty("auto-complete-keywords").compareTo("true")==0);
		} catch (Exception ex){
			ex.printStackTrace();
		} 
		
		CustomSeparator separator1 = new CustomSeparator(parent, SWT.HORIZONTAL | SWT.SHADOW_IN);

        d = new FormData();
        d.top = new FormAttachment(m_text_search, 0);
        d.left = new FormAttachment(0, 0);
        d.right = new FormAttachment(100, 10);
        separator1.setLayoutData(d);
        
		d = new FormData();
		d.top = new FormAttachment(separator1, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		d.bottom = new FormAttachment(100, 0);
		// The folder fills the space below the separator down to the bottom of the parent.
		setupCTabFolder(parent, d);
		
		// Registered last because the handler calls selectTab, which needs the folder.
		setupKEvHandler();
	}
	
	/**
	 * Matches on the exact tab text. When no tab has that name, for example after the user closed
	 * it, nothing happens.
	 */
	public void selectTab(String tabName)
	{
		CTabItem[] items = m_tabfolder.getItems();
		for(int i=0;i<items.length;i++)
		{
			CTabItem current = items[i];
			String name = current.getText();
			if(name.compareTo(tabName)==0)
			{
				m_tabfolder.setSelection(current);
				m_tabfolder.layout();
				break;
			}
		}
	}
	
	public KnowledgeTreeComponent getKnowledgeTreeComponent()
	{
		if(m_category_tree==null)
		{
			m_category_tree = new KnowledgeTreeComponent();
		}
		return m_category_tree;
	}
	
	public KnowledgeListComponent getKnowledgeListComponent()
	{
		if(m_list==null)
		{
			m_list = new KnowledgeListComponent();
		}
		return m_list;
	}
	
	/**
	 * Does nothing beyond a relayout if a tab with this text already exists, and only the names
	 * "Search" and "Content" create a tab. For example, "Show all tabs" with only Search open
	 * appends Content at the end and saves "Search,Content".
	 */
	private void setupTabItem(String tabName)
	{
		CTabItem[] items = m_tabfolder.getItems();
		boolean alreadyExsist = false;
		for(int i=0;i<items.length;i++)
		{
			CTabItem current = items[i];
			String name = current.getText();
			if(name.compareTo(tabName)==0)
			{
				alreadyExsist = true;
				break;
			}
		}
		if(!alreadyExsist)
		{
			//Setup Search
			if(tabName.compareTo("Search")==0)
			{
				CTabItem item1 = new CTabItem(m_tabfolder, SWT.BORDER);
				P.BOT.register(item1, P.BOT.WIDGET_NavPanel_tabitem_search);
				
				item1.setText("Search");
				item1.setControl(getKnowledgeListComponent().setup(m_tabfolder));
				// Creating Search selects it, so the last Search created during startup ends up
				// selected.
				m_tabfolder.setSelection(item1);
			}
			//Setup Content
			if(tabName.compareTo("Content")==0)
			{
				CTabItem item2 = new CTabItem(m_tabfolder, SWT.BORDER);
				P.BOT.register(item2, P.BOT.WIDGET_NavPanel_tabitem_content);
				
				item2.setText("Content");
				// Only Content gets a close button, so the Search tab cannot be closed with the
				// mouse.
				item2.setShowClose(true);
				item2.setControl(getKnowledgeTreeComponent().setup(m_tabfolder));
			}
			// Runs after each creation, including those during startup, so the preference always
			// reflects the folder.
			saveTabViewToProperties(null);
		}
        m_tabfolder.setTabHeight(18);
        m_tabfolder.layout();
	}
	
	private void setupCTabFolder(Composite parent, FormData d){
		m_tabfolder = new CTabFolder(parent, SWT.NONE);
		m_tabfolder.setLayoutData(d);
		m_tabfolder.setSelectionBackground(new Color[] {
				parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW),
				parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW),
				parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW) }, new int[] { 50, 100 });

		String tabsConfig = PreferenceDialog.getProperty("nav-panel-tabs-at-startup");
		// A missing or blank preference falls back to both tabs in the default order.
		if(tabsConfig==null||tabsConfig.trim().length()==0)
		{
			tabsConfig="Search,Content";
		}
		
		StringTokenizer st = new StringTokenizer(tabsConfig, ",");
		// Tokens are not trimmed, so " Content" does not match. The set ignores repeats:
		// "Content,Content,Search" yields Content, then Search.
		HashSet<String> tabsAleadySetUp = new HashSet<String>();
		while(st.hasMoreTokens())
		{
			String tabName = st.nextToken();
			if(tabName.compareTo("Search")==0 && !tabsAleadySetUp.contains(tabName))
			{
				setupTabItem("Search");
				tabsAleadySetUp.add("Search");
			}
			
			if(tabName.compareTo("Content")==0 && !tabsAleadySetUp.contains(tabName))
			{
				setupTabItem("Content");
				tabsAleadySetUp.add("Content");
			}
		}
		//while nothing was set up in config, set up all tabs
		if(tabsAleadySetUp.isEmpty())
		{
			setupTabItem("Search");
			setupTabItem("Content");
		}
        m_tabfolder.setUnselectedCloseVisible(false);
        
        setupCTabFolderDND();
        // The closing item is still in the folder when this event fires, so it is passed in as the
        // item to leave out of the saved list.
        m_tabfolder.addCTabFolder2Listener(new CTabFolder2Adapter() {
			public void close(CTabFolderEvent event) {
                saveTabViewToProperties((CTabItem)event.item);
				event.doit = true;
			}
		});
        setupCTabFolderContextualMenu(); 
	}
	
	/**
	 * Reorders tabs by dragging. An SWT tab cannot be moved, so a drop creates a new item at the
	 * target index, moves the control and text onto it, and disposes the dragged item.
	 */
	private void setupCTabFolderDND()
	{
		final CTabFolder folder = m_tabfolder;
		Listener listener = new Listener() {
			boolean drag = false;
			boolean exitDrag = false;
			CTabItem dragItem;
			Canvas insertMarker = null;
		  public void handleEvent(final Event e) {
		    Point p = new Point(e.x, e.y);
		    if (e.type == SWT.DragDetect)
		      p = folder.toControl(folder.getDisplay().getCursorLocation());
		    switch (e.type) {
		      case SWT.DragDetect: {
		        CTabItem item = folder.getItem(p);
		        if (item == null)
		          return;
		        // An 11x16 canvas painted with the down-arrow image marks the insert point. It
		        // stays hidden until the pointer is over another tab.
		        insertMarker = new Canvas(folder, SWT.NO_BACKGROUND);
		        insertMarker.setSize(11, 16);
		        insertMarker.moveAbove(null);
		        insertMarker.addPaintListener(new PaintListener() {
		          public void paintControl(PaintEvent e) {
		            e.gc.drawImage(Resources.IMAGE_THIN_DOWN_ARROW, 0, 0);
		          }
		        });
		        insertMarker.setVisible(false);
		        drag = true;
		        exitDrag = false;
		        dragItem = item;
		        break;
		      }
		      // Leaving the folder cancels the drag and disposes the marker. exitDrag lets a
		      // re-entry with a button held resume dragging, but dragItem keeps its old value.
		      case SWT.MouseExit: {
		        if (drag) {
		          if (insertMarker != null)
		            insertMarker.dispose();
		          insertMarker = null;
		          exitDrag = true;
		        }
		        drag = false;
		        break;
		      }
		      case SWT.MouseEnter: {
		        if (exitDrag) {
		          if (insertMarker != null)
		            insertMarker.dispose();
		          insertMarker = null;
		          exitDrag = false;
		          drag = (e.stateMask & SWT.BUTTON_MASK) != 0;//If a mouse button is still down we have started a new drag
		        }
		        break;
		      }
		      case SWT.MouseMove: {
		        if (!drag)
		          return;
		        // The y value is fixed at 2 so the hit test lands in the tab row whatever the
		        // pointer height.
		        CTabItem item = folder.getItem(new Point(p.x, 2));
		        if (item == null) {
		          return;
		        }
		        if (item == dragItem) {
		          return;
		        }
		        Rectangle rect = item.getBounds();
		        boolean moveRight = true;
		        // The target lies to the right when its x is at least the dragged tab's x. The
		        // marker then goes 6 px inside the target's right edge; otherwise it goes at the
		        // target's left edge.
		        if (dragItem.getBounds().x > rect.x)
		          moveRight = false;
		        CTabItem[] items = folder.getItems();
		        boolean isFirst = items[0] == dragItem;
		        boolean isLast = items[items.length - 1] == dragItem;
		        if (insertMarker != null && dragItem != item) {
		          if (moveRight) {
		            if (!isLast) {
		              insertMarker.setVisible(true);
		              insertMarker.setLocation(rect.x + rect.width - 6, rect.y);
		            }
		          }
		          else {
		            if (!isFirst) {
		              insertMarker.setVisible(true);
		              insertMarker.setLocation(rect.x, rect.y);
		            }
		          }
		        }
		        break;
		      }
		      case SWT.MouseUp: {

		        if (!drag) {
		          return;
		        }
		        // Without a visible marker the pointer x is used. With one, the point 5 px into
		        // the marker picks the tab it sits over.
		        Point testPoint = new Point(p.x, 1);
		        if (insertMarker != null && !insertMarker.isDisposed()
		            && insertMarker.isVisible())
		          testPoint = new Point(insertMarker.getBounds().x + 5, 1);
		        CTabItem item = folder.getItem(testPoint);
		        if (item != null) {
		          Rectangle rect = item.getBounds();
		          boolean moveRight = true;
		          if (dragItem.getBounds().x > rect.x)
		            moveRight = false;
		          // Example with [Search, Content]: dropping Search on Content gives index 1+1=2,
		          // producing [Search, Content, Search], and disposing the old item leaves
		          // [Content, Search]. Dropping Content on Search gives index 0 and [Content,
		          // Search].
		          int index = folder.indexOf(item);
		          index = moveRight ? index + 1 : index;
		          index = Math.max(0, index);
		          CTabItem newItem = new CTabItem(folder, SWT.BORDER, index);
		          Control c = dragItem.getControl();
		          dragItem.setControl(null);
		          newItem.setControl(c);
		          newItem.setText(dragItem.getText());
		          folder.setSelection(newItem);
		          // The new item starts without a close button, so Content gets it back here.
		          if(newItem.getText().compareTo("Content")==0)//Make "Content" closable!!
		          {
		        	  newItem.setShowClose(true);
		          }
		          dragItem.dispose();
		          // Saved after the dispose so the old item is not listed.
		          saveTabViewToProperties(null);
		        }
		        // Resets the state whether or not the drop landed on a tab.
		        drag = false;
		        exitDrag = false;
		        dragItem = null;
		        if (insertMarker != null)
		          insertMarker.dispose();
		        insertMarker = null;
		        break;
		      }
		    }
		  }
		};
		folder.addListener(SWT.DragDetect, listener);
		folder.addListener(SWT.MouseUp, listener);
		folder.addListener(SWT.MouseMove, listener);
		folder.addListener(SWT.MouseExit, listener);
		folder.addListener(SWT.MouseEnter, listener);
	}
	
	private void setupCTabFolderContextualMenu()
	{
		Menu menu = new Menu(m_tabfolder);
		m_tabfolder.setMenu(menu);
		
		MenuItem itemRestore = new MenuItem(menu, SWT.PUSH);
		itemRestore.setText("Show all tabs");
		// setupTabItem skips tabs that exist and saves after each one it creates. The extra save
		// here also writes the list when nothing was missing.
		itemRestore.addListener(SWT.Selection,new Listener() {
            public void handleEvent(Event event) {
				setupTabItem("Search");
				setupTabItem("Content");
                saveTabViewToProperties(null);
            }
        });
	}
	
	/**
	 * 
	 * @param exclude a CTabItem to be ignored
	 */
	private void saveTabViewToProperties(CTabItem exclude)
	{
		PreferenceDialog.loadProperties();
		
		CTabItem[] items = m_tabfolder.getItems();
		StringBuffer buf = new StringBuffer();
		int count = 0;
		// The comma is added before the exclude check. Closing Content in [Search, Content] saves
		// "Search,", and StringTokenizer skips the empty token on startup. Closing every tab saves
		// an empty string, which falls back to both tabs.
		for(int i=0;i<items.length;i++)
		{
			if(count>0)
				buf.append(',');
			if(items[i]!=exclude)
			{
				buf.append(items[i].getText().trim());
				count++;
			}
		}
		
		PreferenceDialog.setProperty("nav-panel-tabs-at-startup", buf.toString());
		
		//Save to file
		PreferenceDialog.saveProperties();
	}

	private void setupKEvHandler()
	{
		// When a search fires, this handler switches the panel to the Search tab, which does
		// nothing if that tab was closed.
		PKBEvent.addKevListener(PKBEvent.KN_NavPanel, PKBEvent.EV_SEARCH, new KListener() {
			@Override
			public String getDesc() {
				return "Switch to search tab.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				selectTab("Search");
				return true;
			}
			
		});
	}
}
