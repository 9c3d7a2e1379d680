/*
 * Drives the main screen's content area, which a StackLayout flips between a read-only browser
 * view and an edit form used both for editing and for adding knowledge. setup must run first: it
 * builds both composites, shows the view, and registers the four PKBEvent handlers that do most of
 * the work. Most toolbar buttons and keyboard shortcuts fire events (EV_SEARCH, EV_SHOW_INFO,
 * EV_ADD_INFO, EV_MODIFY_INFO) rather than act directly, and the handlers read and write
 * GlobalData.currentInfo, searchResult and keywords. m_mode decides how EV_SHOW_INFO renders, and
 * the enabled state of the Save and Add buttons serves as the unsaved-changes flag that
 * promptAddSaveIfModified and triggerSaveAction check.
 */
package org.sf.pkb.gui.mainscreen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.contentprocess.ProcessHTMLContent;
import org.sf.pkb.contentprocess.ProcessTextContent;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.db.SearchIndexHelper;
import org.sf.pkb.gui.ContentEditor.ContentEditor;
import org.sf.pkb.gui.CustomSeparator;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.PreferenceDialog;
import org.sf.pkb.gui.mainscreen.nav_buttons.HelperNavigation;
import org.sf.pkb.gui.mainscreen.nav_buttons.NAVItem;
import org.sf.pkb.gui.mainscreen.nav_buttons.NAVPKBItem;
import org.sf.pkb.gui.mainscreen.nav_buttons.NAVURLItem;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.link.PKBLink;
import org.sf.pkb.link.PKBLinkHelper;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.FontUtil;
import org.sf.pkb.util.P;
import org.sf.pkb.util.ProcessKeywordsUtil;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

public class KnowledgeContentPanel {
    /**
     * Parent whose StackLayout shows either m_view_composite or m_edit_composite; it is set once
     * in setup.
     */
    private Composite m_parent = null;
    private Composite m_view_composite = null;
    
    /**
     * Renders stored knowledge, search misses and ordinary web pages; link clicks inside it are
     * routed by the listeners that initializeBrowser installs.
     */
    private Browser m_browser = null;
    
    private Composite m_edit_composite = null;
    private Text m_text_subject = null;
    private Text m_text_keywords = null;
    private Label m_label_content = null;
    /**
     * Editor for the knowledge body; its StyledText carries the shared CONTENT_EDITOR_FONT and
     * receives the Ctrl+F find action.
     */
    private ContentEditor m_content = null;
        
    private ToolBar m_toolbar_view_mode = null;
    private ToolBar m_toolbar_view_mode_nav = null;
    private ToolBar m_toolbar_edit_mode = null;
    
    
    /**
     * Static, so every instance shares these buttons; their enabled state marks unsaved edits, and
     * showEditMode, showAddMode and the edit-side EV_SHOW_INFO handler reset them to disabled.
     */
    private static ToolItem m_button_add_editNadd_mode = null;
    private static ToolItem m_button_save_editNadd_mode = null;
    
    /**
     * Enabled or disabled by refreshNavButtons according to the navigation history.
     */
    private static ToolItem m_button_nav_backward = null;
    private static ToolItem m_button_nav_forward = null;
   
    /**
     * Mode codes held in m_mode; the edit composite serves both EDIT_MODE and ADD_MODE, which
     * differ only in which button and which event a save uses.
     */
    private static int VIEW_MODE = 0;
    private static int EDIT_MODE = 1;
    private static int ADD_MODE = 2;
    /**
     * Also static; the EV_SHOW_INFO handler reads it to choose between rendering in the browser
     * and filling the edit form.
     */
    private static int m_mode = VIEW_MODE; // default initial mode.
    
    // IMPORTANT: this method must be called before any action happen!
    protected void setup(Composite parent) {
        // Both composites are built before showViewMode, because it hands the StackLayout a
        // topControl; the event handlers are registered last, once every widget they touch exists.
        m_parent = parent;
                
        // A StackLayout shows only its topControl; the show*Mode methods swap that child to switch
        // views.
        StackLayout stackLayout = new StackLayout();
        m_parent.setLayout(stackLayout);
        
        setupViewComposite();
        setupEditComposite();
        
        showViewMode();
        
        setupKEvHandler();
    }
    /**
     * Builds the view side: an action toolbar pinned top-left, a back/forward toolbar pinned
     * top-right, a separator below them, and the browser filling the rest.
     */
    private void setupViewComposite() {        
        m_view_composite = new Composite(m_parent, SWT.NONE);
        FormLayout layout = new FormLayout();
        m_view_composite.setLayout(layout);
        
        m_toolbar_view_mode = new ToolBar(m_view_composite, SWT.FLAT|SWT.HORIZONTAL|SWT.RIGHT);
        FormData d = new FormData();
        d.top = new FormAttachment(0,2);
        d.left = new FormAttachment(0,0);
        m_toolbar_view_mode.setLayoutData(d);
        
        // Fires the global EV_SEARCH and then, if the search produced results, makes the first one
        // current and fires EV_SHOW_INFO so it appears straight away; a null or empty result
        // leaves the display to the EV_SEARCH handler.
        ToolItem toolItem = new ToolItem(m_toolbar_view_mode,SWT.PUSH);
        toolItem.setText("Search");
        toolItem.setImage(Resources.IMAGE_RUN);
        toolItem.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event event) {
                PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
                if (GlobalData.searchResult != null
                        && GlobalData.searchResult.size() > 0) {
                    GlobalData.currentInfo = GlobalData.searchResult.get(0);
                    PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO); // pick the first one
                }
            }
        });
        
        new ToolItem(m_toolbar_view_mode,SWT.SEPARATOR).setWidth(5);
        
        toolItem = new ToolItem(m_toolbar_view_mode,SWT.PUSH);
        toolItem.setImage(Resources.IMAGE_EDIT);
        toolItem.setText("Edit");
        toolItem.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event event) {
                // Editing needs a current item; without one an error is shown and the mode stays
                // unchanged.
                KnowledgeInfo info = GlobalData.currentInfo;
                if ( info == null ) {
                    PKBMain.showErrorMessage("Please select an item to edit!");
                }else{
                    // The mode must switch before the event fires, since the EV_SHOW_INFO handler
                    // fills the edit form only when m_mode is not VIEW_MODE.
                    showEditMode();
                    PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_SHOW_INFO, false);
                }
            }
        });
        
        new ToolItem(m_toolbar_view_mode,SWT.SEPARATOR).setWidth(5);
        
        toolItem = new ToolItem(m_toolbar_view_mode,SWT.PUSH);
        toolItem.setImage(Resources.IMAGE_ADD);
        toolItem.setText("Add");
        
        toolItem.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event event) {
                // ADD_MODE is set first and currentInfo cleared, so the EV_SHOW_INFO handler finds
                // no info and blanks the subject, keywords and content fields.
                showAddMode();
                GlobalData.currentInfo = null;
                PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
            }
        });
        P.BOT.register(toolItem,P.BOT.WIDGET_ContentViewComposite_toolbar_btn_add);
        
        new ToolItem(m_toolbar_view_mode,SWT.SEPARATOR).setWidth(5);
        
        toolItem = new ToolItem(m_toolbar_view_mode,SWT.PUSH);
        toolItem.setImage(Resources.IMAGE_DELETE);
        toolItem.setText("Delete");
        toolItem.setToolTipText("Del");
        toolItem.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event event) {
                // Deletion is delegated to MainScreen.Action; this panel only forwards the click.
                MainScreen.Action.performDeleteKnowledge();
            }
        });
        P.BOT.register(toolItem,P.BOT.WIDGET_ContentViewComposite_toolbar_btn_delete);
        
        // Attached to the right edge with offset -1, so the navigation buttons sit opposite the
        // action toolbar.
        m_toolbar_view_mode_nav = new ToolBar(m_view_composite, SWT.FLAT|SWT.HORIZONTAL|SWT.RIGHT);
        d = new FormData();
        d.top = new FormAttachment(0,2);
        d.right = new FormAttachment(100,-1);
        m_toolbar_view_mode_nav.setLayoutData(d);
 
        m_button_nav_backward = new ToolItem(m_toolbar_view_mode_nav,SWT.PUSH);
        m_button_nav_backward.setImage(Resources.IMAGE_NAV_BACKWARD);
        m_button_nav_backward.setToolTipText("Backward");
        m_button_nav_backward.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event event) {
                HelperNavigation.navBackward();
            }
        });
        
        m_button_nav_forward = new ToolItem(m_toolbar_view_mode_nav,SWT.PUSH);
        m_button_nav_forward.setImage(Resources.IMAGE_NAV_FORWARD);
        m_button_nav_forward.setToolTipText("Forward");
        m_button_nav_forward.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event event) {
                HelperNavigation.navForward();
            }
        });
        
        // Sets the initial enabled state and history menu; refreshNavButtons needs both nav
        // buttons to exist already.
        refreshNavButtons();
        
        CustomSeparator separator1 = new CustomSeparator(m_view_composite,SWT.HORIZONTAL|SWT.SHADOW_IN);
        d = new FormData();
        d.top = new FormAttachment(m_toolbar_view_mode,1);
        // The left offset of -10 starts the separator 10 pixels left of the composite's edge.
        d.left = new FormAttachment(0,-10);
        d.right = new FormAttachment(100,0);
        separator1.setLayoutData(d);
        
        // Fills everything between the separator and the bottom of the composite.
        m_browser = new Browser(m_view_composite, SWT.BORDER);
        d = new FormData();
        d.top = new FormAttachment(separator1,0);
        d.bottom = new FormAttachment(100,0);
        d.left = new FormAttachment(0,0);
        d.right = new FormAttachment(100,0);
        m_browser.setLayoutData(d);
        P.BOT.register(m_browser, P.BOT.WIDGET_Content_browser);
        
        // Starts on an empty page, then installs the link, popup and close handling that popup
        // browsers share.
        m_browser.setUrl("about:blank");
        initializeBrowser(m_parent.getDisplay(),m_browser);
    }
    
    /**
     * Syncs the back/forward buttons with HelperNavigation and rebuilds the nav toolbar's context
     * menu from the whole history; it reads the history only when called, so buttons and menu
     * reflect the history as of the last call.
     */
    public void refreshNavButtons() {
        if ( HelperNavigation.canNavBackward() ) {
            m_button_nav_backward.setEnabled(true);
        }else{
            m_button_nav_backward.setEnabled(false);
        }
        if ( HelperNavigation.canNavForward() ) {
            m_button_nav_forward.setEnabled(true);
        }else{
            m_button_nav_forward.setEnabled(false);
        }
        
        // The previous menu is disposed before a new one is set, so repeated refreshes do not pile
        // up menus.
        Menu menu = m_toolbar_view_mode_nav.getMenu();
        if ( menu != null ) {
            menu.dispose();
        }
        
        menu = new Menu(m_toolbar_view_mode_nav);
        m_toolbar_view_mode_nav.setMenu(menu);
        
        Stack<NAVItem> history = HelperNavigation.getHistory();
        Iterator<NAVItem> itr = history.iterator();
        // Entries come in the Stack's iteration order, from the element at index 0 upward;
        // anything that is neither a NAVPKBItem nor a NAVURLItem gets no menu entry.
        while( itr.hasNext() ) {
            NAVItem item = itr.next();
            MenuItem menuItem = null;
            if ( item instanceof NAVPKBItem ) {
                NAVPKBItem pkbItem = (NAVPKBItem)item;
                // The knowledge item already on display is left out of the menu, so every history
                // entry with the current id is skipped.
                if ( GlobalData.currentInfo != null
                        &&  GlobalData.currentInfo.getId() == pkbItem.getId() ) {
                    continue;
                }
                menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText(pkbItem.getSubject());
                menuItem.addListener(SWT.Selection, new Listener(){
                    public void handleEvent(Event event) {
                        // pkbItem is effectively final, so each listener captures the entry it was
                        // built for.
                        HelperNavigation.navTo(pkbItem);
                    }
                });
            } else if ( item instanceof NAVURLItem ) {
                NAVURLItem urlItem = (NAVURLItem)item;
                menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText(urlItem.getURL());
                menuItem.addListener(SWT.Selection, new Listener(){
                    public void handleEvent(Event event) {
                        HelperNavigation.navTo(urlItem);
                    }
                });
            }
        }
    }
    
    /**
     * Wires link routing and popup-window handling into a browser; it is static and applies to the
     * main browser and, recursively, to each popup browser it creates.
     */
    static void initializeBrowser(final Display display,final Browser browser) {
        browser.addLocationListener(new LocationListener(){
            public void changed(LocationEvent lev) {}
            public void changing(LocationEvent lev) {
                String url = lev.location;
                if ( url.toLowerCase().startsWith("pkb://") 
                        || url.toLowerCase().startsWith("res://pkb/") ) {
                    lev.doit = false; // Open link using PKB.
                    PKBLink link = new PKBLink(url);
                    try {
                        // PKBLinkHelper.click resolves the link to matching knowledge; only a
                        // single match is displayed here and pushed into navigation history, while
                        // two or more matches get no further handling in this listener.
                        List<KnowledgeInfo> results = PKBLinkHelper.click(link);
                        if ( results == null || results.size() == 0 ) {
                            PKBMain.showErrorMessage("No matched knowledge found!");
                        }else{
                            if (results.size() == 1 ) {
                                GlobalData.currentInfo = results.get(0);
                                PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
                                
                                HelperNavigation.navToPKBItem(results.get(0).getId(), results.get(0).getSubject());
                            }
                        }
                    }catch(Exception ex) {
                        // Any failure while resolving is reported to the user; the navigation
                        // itself stays cancelled.
                        ex.printStackTrace();
                        PKBMain.showErrorMessage("Cannot open the link!");
                    }
                    
                }else{
                    lev.doit = true; // open link using default Browser.
                    // Any other location is allowed to load and is also recorded in the navigation
                    // history.
                    HelperNavigation.navToURL(url);
                }
            }
        });
        browser.addOpenWindowListener(new OpenWindowListener(){
            public void open(WindowEvent event) {
                // Only open a new window when it is required.
                if ( ! event.required ) {
                    return;
                }
                // The popup gets its own shell and a browser filling it, initialised with these
                // same handlers so PKB links inside popups resolve the same way; assigning
                // event.browser tells SWT where to load the new window.
                Shell shell = new Shell(display);
                shell.setText("New Window");
                shell.setLayout(new FillLayout());
                Browser browser = new Browser(shell, SWT.NONE);
                initializeBrowser(display, browser);
                event.browser = browser;
            }});
        browser.addVisibilityWindowListener(new VisibilityWindowListener(){  
            public void hide(WindowEvent event) {  
                // Only hides the popup shell; the shell stays alive until the close listener
                // closes it.
                Browser browser = (Browser)event.widget;  
                Shell shell = browser.getShell();  
                shell.setVisible(false);  
            }  
            public void show(WindowEvent event) {  
                Browser browser = (Browser)event.widget;  
                Shell shell = browser.getShell();  
                // Location and size are optional in the event; the popup is placed and sized only
                // where the page asked for them.
                if ( event.location != null )   
                 shell.setLocation(event.location);  
                if ( event.size != null ) {  
                 Point size = event.size;  
                 shell.setSize(shell.computeSize(size.x, size.y));  
                }  
                if ( !event.addressBar && !event.menuBar && !event.statusBar && event.toolBar ) {
                }           
                shell.open();  
            }
        });
        browser.addCloseWindowListener(new CloseWindowListener(){
            public void close(WindowEvent event) {  
                // Closes the popup shell hosting the browser that asked to close.
                Browser browser = (Browser)event.widget;  
                Shell shell = browser.getShell();  
                shell.close();  
            }  
        });
    }
    
    /**
     * Builds the edit side shared by EDIT_MODE and ADD_MODE: a toolbar with View, Save, Add and
     * Delete, subject and keyword fields, and the content editor, with modify and key listeners
     * that keep the Save and Add buttons in step with edits.
     */
    private void setupEditComposite() {
        FormData d = null;
        
        m_edit_composite = new Composite(m_parent, SWT.NONE);
        FormLayout layout = new FormLayout();
        m_edit_composite.setLayout(layout);
        
        m_toolbar_edit_mode = new ToolBar(m_edit_composite, SWT.FLAT|SWT.HORIZONTAL|SWT.RIGHT);
        d = new FormData();
        d.top = new FormAttachment(0,2);
        d.left = new FormAttachment(0,0);
        m_toolbar_edit_mode.setLayoutData(d);
        
        ToolItem toolItem = null;
        
        // Edit mode buttons
        
        toolItem = new ToolItem(m_toolbar_edit_mode,SWT.PUSH);
        toolItem.setImage(Resources.IMAGE_RETURN);
        toolItem.setText("View");
        toolItem.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event event) {
                // Unsaved changes are offered for saving before the form is left; after switching
                // to view, EV_SHOW_INFO re-renders the current item in the browser.
                promptAddSaveIfModified();
                showViewMode();
                PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_SHOW_INFO, false);
            }
        });
        P.BOT.register(toolItem,P.BOT.WIDGET_ContentEditComposite_toolbar_btn_view);
    
        // After a save, the Save button is disabled until the next edit re-enables it through
        // onKnowledgeChange; a save that fails leaves it enabled.
        final Listener saveListener = new Listener(){
            public void handleEvent(Event event) {
                PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_MODIFY_INFO, false);
            }
        };
        // Add uses a separate event from Save: EV_ADD_INFO inserts a new record, while
        // EV_MODIFY_INFO overwrites the current one.
        final Listener addListener = new Listener(){
            public void handleEvent(Event event) {
                PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_ADD_INFO, false);
            }
        };
        
        // Shared by the subject and keywords fields; any text change, including one made by
        // setText, re-enables the button for the current mode.
        ModifyListener modifyListener = new ModifyListener(){
            public void modifyText(ModifyEvent e) {
                onKnowledgeChange();
            }  
        };
        
        // Installed for KeyDown on the subject and keywords fields; both letter cases are accepted
        // and only the Control bit of stateMask is checked, so Ctrl+Shift+S triggers a save as
        // well.
        final Listener ctrlSListener = new Listener(){
            public void handleEvent(Event event) {
                if ( (event.keyCode == 's' || event.keyCode == 'S') 
                        && (event.stateMask & SWT.CONTROL) != 0  ) {
                    KnowledgeContentPanel.this.triggerSaveAction();
                }
                // SPECIAL SOLUTION TO TRIGGER FIND ACTION when editing.
                if ( (event.keyCode == 'f' || event.keyCode == 'F') 
                        && (event.stateMask & SWT.CONTROL) != 0  ) {
                    // Ctrl+F runs the content editor's find even while focus is in the subject or
                    // keywords field.
                    m_content.triggerSearchAction();
                }
            }
        };
        
        new ToolItem(m_toolbar_edit_mode,SWT.SEPARATOR).setWidth(5);
        toolItem = new ToolItem(m_toolbar_edit_mode,SWT.PUSH);
        // Kept in the static field so triggerSaveAction, onKnowledgeChange, the mode switches and
        // the handlers can read and toggle it.
        m_button_save_editNadd_mode = toolItem;
        toolItem.setImage(Resources.IMAGE_SAVE);
        toolItem.setText("Save");
                
        toolItem.setToolTipText("CTRL+s");
        toolItem.addListener(SWT.Selection, saveListener);
        P.BOT.register(toolItem,P.BOT.WIDGET_ContentEditComposite_toolbar_btn_save);
        
        new ToolItem(m_toolbar_edit_mode,SWT.SEPARATOR).setWidth(5);
        toolItem = new ToolItem(m_toolbar_edit_mode,SWT.PUSH);
        m_button_add_editNadd_mode = toolItem;        
        toolItem.setImage(Resources.IMAGE_ADD);
        toolItem.setText("Add");
        // Add shows the same Ctrl+S tooltip because triggerSaveAction picks Add in ADD_MODE and
        // Save in EDIT_MODE.
        toolItem.setToolTipText("CTRL+s");        
        toolItem.addListener(SWT.Selection, addListener);
        P.BOT.register(toolItem,P.BOT.WIDGET_ContentEditComposite_toolbar_btn_add);
        
        new ToolItem(m_toolbar_edit_mode,SWT.SEPARATOR).setWidth(5);
        
        toolItem = new ToolItem(m_toolbar_edit_mode,SWT.PUSH);
        toolItem.setImage(Resources.IMAGE_DELETE);
        toolItem.setText("Delete");
        toolItem.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event event) {
                MainScreen.Action.performDeleteKnowledge();
            }
        });
        P.BOT.register(toolItem,P.BOT.WIDGET_ContentEditComposite_toolbar_btn_delete);
        
        CustomSeparator separator1 = new CustomSeparator(m_edit_composite,SWT.HORIZONTAL|SWT.SHADOW_IN);
        d = new FormData();
        d.top = new FormAttachment(m_toolbar_edit_mode,1);
        d.left = new FormAttachment(0,-10);
        d.right = new FormAttachment(100,0);
        separator1.setLayoutData(d);
        
        // Labels span pixels 2 to 58 from the left, so both text fields start at the same column.
        Label label1 = new Label(m_edit_composite, SWT.NONE);
        label1.setText("Subject: ");
        d = new FormData();
        d.top = new FormAttachment(separator1, 2);
        d.left = new FormAttachment(0,2);
        d.right = new FormAttachment(0,58);
        label1.setLayoutData(d);
        
        m_text_subject = new Text(m_edit_composite,SWT.SINGLE|SWT.BORDER);
        d = new FormData();
        d.top = new FormAttachment(separator1, 2);
        d.left = new FormAttachment(label1, 0);     
        d.right = new FormAttachment(100,-3);
        m_text_subject.setLayoutData(d);
        
        m_text_subject.addModifyListener(modifyListener);
        m_text_subject.addListener(SWT.KeyDown, ctrlSListener);
        
        P.BOT.register(m_text_subject,P.BOT.WIDGET_ContentEditComposite_txt_subject);
        
        Label label2 = new Label(m_edit_composite, SWT.NONE);
        label2.setText("Keywords:");
        d = new FormData();
        // Placed 10 pixels under the subject label's bottom edge.
        d.top = new FormAttachment(label1, 10, SWT.BOTTOM);
        d.left = new FormAttachment(0,2);
        d.right = new FormAttachment(0,58);
        label2.setLayoutData(d);
        
        m_text_keywords = new Text(m_edit_composite,SWT.SINGLE|SWT.BORDER);
        d = new FormData();
        d.top = new FormAttachment(label1, 10, SWT.BOTTOM);
        d.left = new FormAttachment(label2, 0, SWT.RIGHT);
        d.right = new FormAttachment(100,-3);
        m_text_keywords.setLayoutData(d);
        

        // Only a blank or whitespace-only field is filled, so keywords the user typed are left
        // alone; the resulting setText also fires the modify listener and enables the mode's
        // button.
        m_text_keywords.addListener(SWT.FocusOut, new Listener(){ // auto complete keywords
            public void handleEvent(Event event) {
                if ( m_text_keywords.getText().trim().length() == 0 ) {
                    m_text_keywords.setText(
                            ProcessKeywordsUtil.extractKeywords(m_text_subject.getText()));
                }
            }
        });
        
        m_text_keywords.addModifyListener(modifyListener);
        m_text_keywords.addListener(SWT.KeyDown, ctrlSListener);
        
        P.BOT.register(m_text_keywords,P.BOT.WIDGET_ContentEditComposite_txt_keywords);
        
        m_label_content = new Label(m_edit_composite, SWT.NONE);
        m_label_content.setText("Content:");
        d = new FormData();
        d.top = new FormAttachment(label2, 10);
        d.left = new FormAttachment(0,2);
        m_label_content.setLayoutData(d);
        
        // The preference match is exact and case-sensitive: only the value "true" turns wrapping
        // off, and any other value keeps it on.
        boolean wordWrap = true; // true: line breaks, false: horizontal scrollbars; 
        if ( PreferenceDialog.getProperty("no-wrap-edit-knowledge").compareTo("true") == 0  ) {
            wordWrap = false;
        }
        
        d = new FormData();
        d.top = new FormAttachment(m_label_content, 5);
        d.left = new FormAttachment(0,2);
        d.right = new FormAttachment(100,-3);
        d.bottom = new FormAttachment(100,-2);
        // The FormData is set on getStyledText() rather than on the ContentEditor, so the
        // StyledText is what the form layout positions.
        m_content = new ContentEditor(m_edit_composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        // Tab stops every 4 characters.
        m_content.getStyledText().setTabs(4);
        m_content.getStyledText().setWordWrap(wordWrap);
        m_content.getStyledText().setLayoutData(d);
                                
        P.BOT.register(m_content.getStyledText(), P.BOT.WIDGET_ContentEditComposite_stxt_content);
        
        // The editor font comes from the view-knowledge-font preference; if building it throws,
        // the OS default view setting is tried, and if that throws too the editor keeps its
        // default font.
        try {
            String fontSettings = PreferenceDialog.getProperty("view-knowledge-font");
            FontData monoSpaceFont = PreferenceDialog.getFont(m_parent.getShell(),fontSettings);
            // CONTENT_EDITOR_FONT is static and shared; a font left from an earlier setup is
            // disposed before being replaced so its handle is released.
            if ( CONTENT_EDITOR_FONT != null ) {
                CONTENT_EDITOR_FONT.dispose();
            }
            CONTENT_EDITOR_FONT = new Font(m_parent.getShell().getDisplay(), monoSpaceFont);
            m_content.getStyledText().setFont(CONTENT_EDITOR_FONT);
        }catch(Exception ex) {
            ex.printStackTrace();
            try {
                FontData monoSpaceFont = PreferenceDialog.getFont(m_parent.getShell(),
                        PreferenceDialog.getDefaultViewFontSettingForCurrentOS());
                if ( CONTENT_EDITOR_FONT != null ) {
                    CONTENT_EDITOR_FONT.dispose();
                }
                CONTENT_EDITOR_FONT = new Font(m_parent.getShell().getDisplay(), monoSpaceFont);
                m_content.getStyledText().setFont(CONTENT_EDITOR_FONT);
            }catch(Exception ex1){
                ex1.printStackTrace();
            }
        }
    }
    
    /**
     * Ctrl+S entry point that fires EV_ADD_INFO in ADD_MODE or EV_MODIFY_INFO in EDIT_MODE, but
     * only while that mode's button is enabled, so pressing it with no pending change, or in
     * VIEW_MODE, does nothing.
     */
    public void triggerSaveAction() {
        if ( (m_mode == ADD_MODE) && (m_button_add_editNadd_mode.isEnabled()) ) {
            PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_ADD_INFO, false);
        }else if ( (m_mode == EDIT_MODE) && (m_button_save_editNadd_mode.isEnabled()) ) {
            PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_MODIFY_INFO, false);
        }
    }
    
    /**
     * Marks the form dirty by enabling the button of the current mode; in VIEW_MODE it changes
     * nothing, and the isEnabled checks only skip redundant setEnabled calls.
     */
    public void onKnowledgeChange() {
        if ( (m_mode == EDIT_MODE) && (m_button_save_editNadd_mode.isEnabled() == false ) ) {
            m_button_save_editNadd_mode.setEnabled(true);
        }
        if ( (m_mode == ADD_MODE) && (m_button_add_editNadd_mode.isEnabled() == false ) ) {
            m_button_add_editNadd_mode.setEnabled(true);
        }
    }
    
    /**
     * One font handle shared by every instance; setupEditComposite and refreshOnPreferenceChanged
     * dispose it when they replace it.
     */
    private static Font CONTENT_EDITOR_FONT = null;
    /**
     * Shown by the EV_SEARCH handler when a search finds nothing and the keywords do not form a
     * valid URL.
     */
    private final static String CONTENT_NOT_FOUND = 
        "<html><body><p><h3>Your search did not match any documents</h3></p>";
    
    private void showViewMode() {
        ((StackLayout)m_parent.getLayout()).topControl = m_view_composite; 
        // layout() is needed for the StackLayout to bring the new topControl forward.
        m_parent.layout();
        m_mode = VIEW_MODE;
    }
    private void showEditMode() {
        ((StackLayout)m_parent.getLayout()).topControl = m_edit_composite; 
        m_parent.layout();
        m_mode = EDIT_MODE;
        // Entering edit mode starts clean: both buttons are disabled so no earlier change counts
        // as unsaved.
        if ( m_button_save_editNadd_mode.isEnabled() ) {
            m_button_save_editNadd_mode.setEnabled(false);
        }
        if ( m_button_add_editNadd_mode.isEnabled() ) {
            m_button_add_editNadd_mode.setEnabled(false);
        }
    }
    private void showAddMode() {
        ((StackLayout)m_parent.getLayout()).topControl = m_edit_composite; 
        m_parent.layout();
        // Same as showEditMode except for the mode; the two differ only in which button
        // onKnowledgeChange later enables.
        m_mode = ADD_MODE;
        if ( m_button_save_editNadd_mode.isEnabled() ) {
            m_button_save_editNadd_mode.setEnabled(false);
        }
        if ( m_button_add_editNadd_mode.isEnabled() ) {
            m_button_add_editNadd_mode.setEnabled(false);
        }
    }
    
    /**
     * Renders one knowledge item in the browser by one of four paths: null clears the page, short
     * URL-only content loads that page, HTML content is post-processed, and anything else is
     * wrapped as HTML under subject and keywords headers; keywords must not be null, since it is
     * trimmed.
     */
    private void showKnowledgeContent(KnowledgeInfo knowledge, String keywords) {
        // When P.BOT.underTestMode() is true, the HTML or URL handed to the browser is also copied
        // into P.BOT fields; both are reset first so each call leaves only its own value.
        boolean underSWTBOTTest = P.BOT.underTestMode();
        if ( underSWTBOTTest ) {
            P.BOT.DATA_browser_setText = null;
            P.BOT.DATA_browser_setUrl = null;
        }
        if ( knowledge == null ) {
            if ( underSWTBOTTest ) {
                P.BOT.DATA_browser_setText = "";
            }
            m_browser.setText("");
            return;
        }
        
        // Content is fetched from DBHelper only on first display and cached on the KnowledgeInfo,
        // so later displays reuse it.
        if ( knowledge.getContent() == null ) {
            knowledge.setContent(DBHelper.getKnowledgeContent(knowledge.getId()));
        }

        String content = knowledge.getContent().trim();
        // Short content that is a valid URL is opened directly.
        if ( content.length() < 2000 && P.STR.isValidURL(content)  ) {
            if ( underSWTBOTTest ) {
                P.BOT.DATA_browser_setUrl = content.trim();
            }
            m_browser.setUrl(content.trim());
            return;
        }
        
        if ( ProcessHTMLContent.isHTML(content) ) {
            String[] keywordArr = null;
            // Highlighting needs both non-blank search keywords and the highlight-keywords
            // preference set to exactly "true"; otherwise HIGHTLIGHT_KEYWORDS stays null.
            if ( keywords.trim().length() > 0
                    && PreferenceDialog
                            .getProperty("highlight-keywords").compareTo("true") == 0) {
                keywordArr = SearchIndexHelper.extractQueryKeywords(keywords);
            }
            ProcessHTMLContent processHTMLContent = new ProcessHTMLContent();
            processHTMLContent.HIGHTLIGHT_KEYWORDS = keywordArr;
            String processedContent = "";
            // If processing throws, processedContent stays empty and the browser shows a blank
            // page.
            try {
                processedContent = processHTMLContent.process(content);
            }catch(Exception e) {
                e.printStackTrace();
            }
            
            if ( underSWTBOTTest ) {
                P.BOT.DATA_browser_setText = processedContent;
            }
            
            m_browser.setText(processedContent);
        }else{
            // Plain-text content: the page is built by hand with a subject header, a keywords
            // header and the body.
            StringBuffer buf = new StringBuffer();
            buf.append("<html><body>");
            
            // Two processors with different settings: the first, with IS_NO_BR set, handles
            // subject and keywords; the second handles the body with link processing, monospace
            // transformation and optional no-wrap.
            ProcessTextContent processTextContent1 = new ProcessTextContent();
            ProcessTextContent processTextContent2 = new ProcessTextContent();
            
            if ( keywords.trim().length() > 0  ) {
                // Query keywords are extracted whenever keywords are non-blank, but they reach the
                // processors only when the highlight preference is "true".
                String[] arr = SearchIndexHelper.extractQueryKeywords(keywords);
                if ( PreferenceDialog.getProperty("highlight-keywords").compareTo("true") == 0  ) {
                    processTextContent2.HIGHTLIGHT_KEYWORDS = arr;
                    processTextContent1.HIGHTLIGHT_KEYWORDS = arr;
                }
            }
            
            if ( PreferenceDialog.getProperty("no-wrap-view-knowledge").compareTo("true") == 0  ) {
                processTextContent2.IS_NO_WRAP = true;
            }
            
            processTextContent1.IS_HTML_ENCODING_CHAR = true;
            processTextContent1.IS_NO_BR = true;
            
            try {
                // If the processor throws, the raw subject is written instead, without any
                // processing applied; the keywords header below falls back the same way.
                buf.append("<p><h3> Subject: ").append(
                        processTextContent1.process(knowledge.getSubject()))
                        .append("</h3></p>");
            }catch(Exception ex) {
                ex.printStackTrace();
                buf.append("<p><h3> Subject: ").append(knowledge.getSubject()).append("</h3></p>");
            }
            
            try {
                buf.append("<p><h4> Keywords: ").append(
                        processTextContent1.process(knowledge.getKeywords()))
                        .append("</h4></p>");
            }catch(Exception ex) {
                ex.printStackTrace();
                buf.append("<p><h4> Keywords: ").append(knowledge.getKeywords()).append("</h4></p>");
            }
            processTextContent2.IS_PROCESS_LINK = true;
            processTextContent2.IS_TRANSFORM_MONOSPACE = true;
            processTextContent2.IS_HTML_ENCODING_CHAR = true;
            
            try {
                // Body font family and size come from preferences; the point size is converted to
                // pixels through P.FONT for the inline style.
                String fontName = PreferenceDialog.getFontName();
                String fontSizeInPT = PreferenceDialog.getFontSize();
                String fontSizeInPX = P.FONT.convert(fontSizeInPT, FontUtil.PT_TO_PX);
                
                String fontStyle = "font-family:" + fontName + ";" + "font-size:" + fontSizeInPX + ";";
                
                if ( fontStyle.trim().length() > 0 ) {
                    buf.append("<p style=\""+ fontStyle +"\">");
                }
                
                buf.append(processTextContent2.process(content));
                
                if ( fontStyle.trim().length() > 0 ) {
                    buf.append("</p>");
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            
            buf.append("</body></html>");
            
            String processedContent = buf.toString();
            
            if ( underSWTBOTTest ) {
                P.BOT.DATA_browser_setText = processedContent;
            }
            
            m_browser.setText(processedContent);
        }
    }
    
    protected Browser getBrowser() {
        return m_browser;
    }
    
    /**
     * Snapshot of the form as a new KnowledgeInfo; id -1 is a placeholder that the modify handler
     * replaces with the current item's id and the add handler with the id DBHelper returns.
     */
    private KnowledgeInfo getKnowledgeInfo() {
        return new KnowledgeInfo(-1, m_text_subject.getText(), m_text_keywords.getText(), m_content.getContent());
    }
    
    public void promptAddSaveIfModified() {
        // An enabled Save or Add button is the unsaved-changes flag; the question asked depends on
        // the mode, YES fires the matching add or modify event, and any other answer saves
        // nothing.
        if ( (m_button_save_editNadd_mode.getEnabled() || (m_button_add_editNadd_mode.getEnabled()))) {
            if ( m_mode == ADD_MODE ) {
                int response = PKBMain.showQuestionDialog("Do you want to add the knowledge?");
                if ( response == SWT.YES ) {
                    PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_ADD_INFO, false);
                }
            }else if ( m_mode == EDIT_MODE ) {
                int response = PKBMain.showQuestionDialog("Do you want to save the knowledge?");
                if ( response == SWT.YES ) {
                    PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_MODIFY_INFO, false);
                }
            }
        }
    }
    
    public void showTextInBrowser(String txt) {
        // Offers to save pending edits, leaves edit mode, then shows the given HTML text.
        promptAddSaveIfModified();
        showViewMode();
        m_browser.setText(txt);
    }
    
    public void showURLInBrowser(String url) {
        // Offers to save pending edits, leaves edit mode, then loads the given URL.
        promptAddSaveIfModified();
        showViewMode();
        m_browser.setUrl(url);
    }
    
    public boolean isViewMode() {
        return ( m_mode == VIEW_MODE );
    }
    
    public void refreshOnPreferenceChanged() {
        // Reapplies preferences: wrapping in the editor, a re-render in VIEW_MODE so view settings
        // take effect, and a new editor font with the same OS-default fallback as
        // setupEditComposite.
        boolean newWrap = true; // true: line breaks, false: horizontal scrollbars; 
        if ( PreferenceDialog.getProperty("no-wrap-edit-knowledge").compareTo("true") == 0  ) {
            newWrap = false;
        }
        m_content.getStyledText().setWordWrap(newWrap);
        // Re-rendered only in VIEW_MODE; in edit modes EV_SHOW_INFO would reload the form from the
        // current item and drop pending edits.
        if ( m_mode == VIEW_MODE ) {
            PKBEvent.fireEvent(
                    PKBEvent.KN_ContentPanel, PKBEvent.EV_SHOW_INFO, false);
        }
        try {
            String fontSettings = PreferenceDialog.getProperty("view-knowledge-font");
            FontData monoSpaceFont = PreferenceDialog.getFont(m_parent.getShell(),fontSettings);
            Font oldFont = CONTENT_EDITOR_FONT;
            CONTENT_EDITOR_FONT = new Font(m_parent.getShell().getDisplay(), monoSpaceFont);
            m_content.getStyledText().setFont(CONTENT_EDITOR_FONT);
            // The editor draws with its old font until it has the new one.
            if ( oldFont != null ) {
                oldFont.dispose();
            }
        }catch(Exception ex) {
            ex.printStackTrace();
            try {
                FontData monoSpaceFont = PreferenceDialog.getFont(m_parent.getShell(),
                        PreferenceDialog.getDefaultViewFontSettingForCurrentOS());
                Font oldFont = CONTENT_EDITOR_FONT;
                CONTENT_EDITOR_FONT = new Font(m_parent.getShell().getDisplay(), monoSpaceFont);
                m_content.getStyledText().setFont(CONTENT_EDITOR_FONT);
                if ( oldFont != null ) {
                    oldFont.dispose();
                }
            }catch(Exception ex1){
                ex1.printStackTrace();
            }
        }
    }
    
    /**
     * Registers the panel's four handlers on node KN_ContentPanel; each returns true once it has
     * run, except the add handler, which returns false when validation or a duplicate subject
     * stops it.
     */
    private void setupKEvHandler() {
        PKBEvent.addKevListener(PKBEvent.KN_ContentPanel, PKBEvent.EV_SEARCH, new KListener() {
            public String getDesc() {
                return "Show view mode; ";
            }
            public boolean handle(KNode knode, KEvent kev) throws Exception {
                
                final boolean underSWTBOTTest = P.BOT.underTestMode();
                if ( underSWTBOTTest ) {
                    P.BOT.DATA_browser_setText = null;
                    P.BOT.DATA_browser_setUrl = null;
                }
                
                String url = "http://" + GlobalData.keywords;
                
                if ( GlobalData.searchResult == null || GlobalData.searchResult.size() == 0 ) {
                    if ( P.STR.isValidURL(url) ) { // Try to open the URL
                        if ( underSWTBOTTest ) {
                            P.BOT.DATA_browser_setUrl = url;
                        }
                        m_browser.setUrl(url);
                    }else {
                        if ( underSWTBOTTest ) {
                            P.BOT.DATA_browser_setText = CONTENT_NOT_FOUND;
                        }
                        m_browser.setText(CONTENT_NOT_FOUND);
                    }
                }
                return true;
            }
        });
        
        PKBEvent.addKevListener(PKBEvent.KN_ContentPanel, PKBEvent.EV_SHOW_INFO, new KListener() {
            public String getDesc() {
                return "Show current info in content pannel. Disable add/save buttons.";
            }
            public boolean handle(KNode knode, KEvent kev) throws Exception {
                KnowledgeInfo info = GlobalData.currentInfo;
                // In VIEW_MODE the item, or a blank page for null, is rendered with the current
                // search keywords for highlighting.
                if ( m_mode == VIEW_MODE ) {
                    showKnowledgeContent(info, GlobalData.keywords); // Show it in browser.
                } else {
                    // After a successful add, the newly added current info arrives here while
                    // still in ADD_MODE; switching to EDIT_MODE makes later saves modify that
                    // record instead of adding another.
                    if ( m_mode == ADD_MODE && info != null ) {
                        m_mode = EDIT_MODE; // Try to use the current info (which is just added).
                    }
                    // Get ready to edit
                    m_text_subject.setText(info == null ? "" : info.getSubject());
                    m_text_keywords.setText(info == null ? "" : info.getKeywords());
                    // Content is cleared first so that, if loading the stored content throws, the
                    // previous item's text is not left behind.
                    m_content.setContent("");
                    if ( info != null ) {
                        if ( info.getContent() == null ) { // lazily load knowledge content in EDIT mode.
                            info.setContent(DBHelper.getKnowledgeContent(info.getId()));
                        }
                        m_content.setContent(info.getContent());
                    }
                    // setText above fires the modify listener, which enables the mode's button;
                    // disabling afterwards makes the freshly loaded form count as unchanged.
                    if ( m_button_save_editNadd_mode.isEnabled() ) {
                        m_button_save_editNadd_mode.setEnabled(false);
                    }
                    if ( m_button_add_editNadd_mode.isEnabled() ) {
                        m_button_add_editNadd_mode.setEnabled(false);
                    }
                }
                return true;
            }
        });
        
        
        PKBEvent.addKevListener(PKBEvent.KN_ContentPanel, PKBEvent.EV_ADD_INFO, new KListener() {
            public String getDesc() {
                return "Collect info;Validate info;Add info.\nRefresh ListView;Show current info.";
            }
            public boolean handle(KNode knode, KEvent kev) throws Exception {
                // Validation order is subject, keywords, content; the first blank one, whitespace
                // counting as blank, stops the add with an error and a false result.
                KnowledgeInfo info = getKnowledgeInfo();
                try {
                    if ( info.getSubject().trim().length() == 0 ) {
                        PKBMain.showErrorMessage("Subject cannot be empty!");
                        return false;
                    }
                    if ( info.getKeywords().trim().length() == 0 ) {
                        PKBMain.showErrorMessage("Keywords cannot be empty!");
                        return false;
                    }
                    if ( info.getContent().trim().length() == 0 ) {
                        PKBMain.showErrorMessage("Content cannot be empty!");
                        return false;
                    }
                    
                    // Return values handled here: -2 for a duplicate subject, -10, and otherwise
                    // the new record's id.
                    int id = DBHelper.addKnowledge(info.getSubject(), info.getKeywords(), info.getContent());
                    if ( id == -2 ) { // duplicated subject
                        PKBMain.showErrorMessage("Duplicate subject, please search the duplication!");
                        return false;
                    }else if (id == -10){
                        // For -10 the search is rerun, the tree refreshed, and the panel cleared
                        // rather than showing the new record.
                        PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
                        PKBEvent.fireEvent(PKBEvent.KN_TreeView,PKBEvent.EV_REFRESH, false);
                        GlobalData.currentInfo = null;
                        PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
                    } else {
                        PKBEvent.fireEvent(PKBEvent.KN_TreeView,PKBEvent.EV_REFRESH, false);
                        // The new record is inserted at the head of the shared search result,
                        // creating the list if none exists, and the list view is redrawn through
                        // EV_SEARCH at KN_ListView before the record becomes current and is shown.
                        info.setId(id);
                        List<KnowledgeInfo> results = GlobalData.searchResult;
                        if ( results == null ) {
                            GlobalData.searchResult = results = new ArrayList<KnowledgeInfo>();
                        }
                        results.add(0, info); // add to the beginning of ListView.
                        
                        PKBEvent.fireEvent(PKBEvent.KN_ListView,PKBEvent.EV_SEARCH, false);
                        
                        GlobalData.currentInfo = info;
                        PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
                    }

                    // Keyword autocomplete is refreshed so the new keywords can be suggested.
                    MainScreen.Widget.getKnowledgeNavPanel().refreshAutoCompleteKeywords();
                    
                    // Switches to EDIT_MODE with both buttons disabled, so the form now edits the
                    // record just added.
                    showEditMode();
                    
                    PKBMain.showSuccessMessage("Added!");
                    
                }catch(Exception ex) {
                    // Any exception is reported to the user and the handler still returns true.
                    ex.printStackTrace();
                    PKBMain.showErrorMessage("Cannot add the knowledge!");
                }
                return true;
            }
        });
        
        
        PKBEvent.addKevListener(PKBEvent.KN_ContentPanel, PKBEvent.EV_MODIFY_INFO, new KListener() {
            public String getDesc() {
                return "Collect info; Save info; Refresh TreeView.";
            }
            public boolean handle(KNode knode, KEvent kev) throws Exception {
                // The form carries id -1, so the current item's id is copied in;
                // GlobalData.currentInfo must be non-null here, and since this runs outside the
                // try, a null current item propagates as an exception from handle.
                KnowledgeInfo newInfo = getKnowledgeInfo();
                newInfo.setId(GlobalData.currentInfo.getId()); // VERY IMPORTANT!
                try {
                    int result = DBHelper.saveKnowledge(newInfo.getId(), newInfo.getSubject(), newInfo.getKeywords(), newInfo.getContent());
                    // Tree and list views are refreshed before the panel re-renders, whatever
                    // saveKnowledge returned.
                    PKBEvent.fireEvent(PKBEvent.KN_TreeView,PKBEvent.EV_REFRESH, false);
                    PKBEvent.fireEvent(PKBEvent.KN_ListView,PKBEvent.EV_REFRESH, false);
                    // With -10 the panel is cleared; otherwise the saved snapshot becomes current,
                    // its content already set, so the next display needs no database fetch.
                    if ( result == -10 ) {
                        GlobalData.currentInfo = null;
                        PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
                    }else{
                        GlobalData.currentInfo = newInfo;
                        PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
                    }
                    m_button_save_editNadd_mode.setEnabled(false);
                    PKBMain.showSuccessMessage("Saved!");
                }catch(Exception ex) {
                    ex.printStackTrace();
                    PKBMain.showErrorMessage("Cannot save your knowledge!");
                }
                return true;
            }
        });
    }
}
