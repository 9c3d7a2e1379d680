/*
 * Builds the main screen: a separator above a horizontal sash with the navigation panel on the
 * left and the content panel on the right. All state is held in static fields, so there is one
 * shared screen, and setup must run before show, the width getters, Action or Widget. setup also
 * registers two event handlers. One runs a database search of GlobalData.keywords into
 * GlobalData.searchResult; the other navigates to GlobalData.currentInfo. ScreenAction deletes the
 * current item and keeps the search result and the views in step.
 */
package org.sf.pkb.gui.mainscreen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.CustomSeparator;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.PreferenceDialog;
import org.sf.pkb.gui.mainscreen.nav_buttons.HelperNavigation;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

public class MainScreen {
	private static Composite m_composite = null;
	private static Composite m_parent = null;
	
	private static Composite m_leftNavBarComposite = null;
	private static Composite m_contentComposite = null;
	
	/**
	 * These are inner-class instances, so they need an enclosing MainScreen; setup creates unused
	 * MainScreen objects just for that.
	 */
	public static ScreenAction Action = null;
	public static ScreenWidget Widget = null;
	private static KnowledgeContentPanel knowledgeContentPanel = null;
	private static KnowledgeNavPanel knowledgeNavPanel = null;
	
    public class ScreenAction{

    	public void performDeleteKnowledge(){
			  try{
				  if(GlobalData.currentInfo==null)
				  {
					  PKBMain.showErrorMessage("Please select a knowledge to delete!");
					  return;
				  }
		    	int buttonID = PKBMain.showWarningDialog("Are you sure to delete knowledge item\n\""+GlobalData.currentInfo.getSubject()+"\"?");
		      	if(buttonID == SWT.YES){
		      		int idToDelete = GlobalData.currentInfo.getId();
		      		// The database delete comes first, so if it throws, the search list and views
		      		// are left unchanged and only the error message is shown.
		      		DBHelper.deleteKnowledge(idToDelete);
					//Adjust searched result manually
					List<KnowledgeInfo> results = GlobalData.searchResult;
					if(results!=null)
					{
						Iterator<KnowledgeInfo> itr = results.iterator(); 
						KnowledgeInfo info;
						while(itr.hasNext())
						{
							info = itr.next();
							if(info.getId() == idToDelete)
							{
								// Removes only the first entry with the deleted id, and only from
								// the in-memory list, so the EV_SEARCH refresh below can show the
								// result without searching again.
								itr.remove();
								break;
							}
						}
					}
					
					PKBEvent.fireEvent(PKBEvent.KN_TreeView, PKBEvent.EV_DELETE_INFO,false);
					PKBEvent.fireEvent(PKBEvent.KN_ListView, PKBEvent.EV_SEARCH,false);
					
					// Cleared before the show-info event, so the navigation handler registered
					// below sees null and does not navigate.
					GlobalData.currentInfo=null;
					PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
		      	}
			  } catch (Exception ex){
			    	ex.printStackTrace();
			    	PKBMain.showErrorMessage("Cannot delete the knowledge!");
			  }
    	}
    }
    
    public class ScreenWidget{
		/**
		 * @uml.property  name="knowledgeContentPanel"
		 */
		public KnowledgeContentPanel getKnowledgeContentPanel(){
			return knowledgeContentPanel;
		}
		/**
		 * @uml.property  name="knowledgeNavPanel"
		 */
		public KnowledgeNavPanel getKnowledgeNavPanel(){
			return knowledgeNavPanel;
		}
    }

	public static void show(){
		((StackLayout)m_parent.getLayout()).topControl = m_composite;
		m_parent.getShell().layout();	
	}
	
	public static void setup(Composite parent){
		knowledgeContentPanel = new KnowledgeContentPanel();
		knowledgeNavPanel = new KnowledgeNavPanel();
		Action = (new MainScreen()).new ScreenAction();
		Widget = (new MainScreen()).new ScreenWidget();
		m_parent = parent;
		FormData d = null;
		m_composite = new Composite(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		m_composite.setLayout(layout);	
		
        CustomSeparator separator2 = new CustomSeparator(m_composite, SWT.HORIZONTAL | SWT.SHADOW_IN); 
        d = new FormData();
        d.top = new FormAttachment(0, 0);
        d.left = new FormAttachment(0, 0);
        d.right = new FormAttachment(100, 0);
        separator2.setLayoutData(d);
        
		SashForm sashForm = new SashForm(m_composite, SWT.HORIZONTAL);
		
		d = new FormData();
		d.top = new FormAttachment(separator2, 0);
		d.bottom = new FormAttachment(100, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		sashForm.setLayoutData(d);
				
		m_leftNavBarComposite = new Composite(sashForm, SWT.NONE);
		m_leftNavBarComposite.setLayout(layout);
		d = new FormData();
		d.top = new FormAttachment(0, 0);
		d.bottom = new FormAttachment(100, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		m_leftNavBarComposite.setLayoutData(d);
		knowledgeNavPanel.setup(m_leftNavBarComposite);
				
		m_contentComposite = new Composite(sashForm, SWT.NONE);
		m_contentComposite.setLayout(layout);
		d = new FormData();
		d.top = new FormAttachment(0, 1);
		d.bottom = new FormAttachment(100, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		m_contentComposite.setLayoutData(d);
		knowledgeContentPanel.setup(m_contentComposite);
		
		String leftPanelWidthFromConfig = PreferenceDialog.getProperty("retain_left_panel_width");
		// The values are sash weights, not pixels. A missing or non-numeric value keeps 200 and
		// 400, a 1:2 split; saved values of 250 and 500 give the same split.
		int leftPanelWidth = 200;
		try{
			leftPanelWidth = Integer.parseInt(leftPanelWidthFromConfig);
		} catch (Exception ex){
			// keep default width
		}
		
		String rightPanelWidthFromConfig = PreferenceDialog.getProperty("retain_right_panel_width");
		int rightWidth = 400;
		try{
			rightWidth = Integer.parseInt(rightPanelWidthFromConfig);
		} catch (Exception ex){
			// keep default width
		}
		sashForm.setSashWidth(2);
		sashForm.setWeights(new int[] {leftPanelWidth, rightWidth});
		
		// By this point the nav panel has saved the preference while building its tabs. Creating
		// Search selects it, so "Content,Search" needs Content selected again here.
		if(PreferenceDialog.getProperty("nav-panel-tabs-at-startup").startsWith("Content"))
		{
			knowledgeNavPanel.selectTab("Content");
		}
		setupKEvHandler();		
		setupKEvHandler_for_navigation();		
	}
	
	/**
	 * Returns the current pixel width of the composite, not the stored weight.
	 */
	public static int getLeftPanelWidth() {
		return m_leftNavBarComposite.getBounds().width;
	}

	public static int getRightPanelWidth() {
		return m_contentComposite.getBounds().width;
	}	
	
	private static void setupKEvHandler()
	{
		PKBEvent.addKevListener(PKBEvent.KN_MainScreen, PKBEvent.EV_SEARCH, new KListener() {
			@Override
			public String getDesc() {
				return "Search by Set GlobalData.keywords.\nSet GlobalData.searchResult.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				List<KnowledgeInfo> results = DBHelper.search(GlobalData.keywords);
				// A null result becomes an empty list, so code reading the result can call size()
				// without a null check.
				GlobalData.searchResult = results==null?new ArrayList<KnowledgeInfo>():results;
				return true;
			}
			
		});
	}
	
	private static void setupKEvHandler_for_navigation()
	{
		PKBEvent.addKevListener(PKBEvent.KN_Navigation, PKBEvent.EV_SHOW_INFO, new KListener() {
			@Override
			public String getDesc() {
				return "Navigate to current info.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				KnowledgeInfo info = GlobalData.currentInfo;
				// With no current item, the event is handled without navigating.
				if(info!=null)
				{
					HelperNavigation.navToPKBItem(info.getId(), info.getSubject());
				}				
				return true;
			}
			
		});
	}
}
