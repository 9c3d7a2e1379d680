/*
 * Holds the string ids under which widgets are tagged for SWTBot tests, plus small dialog helpers
 * and a JVM-wide test-mode flag. register stores one of those ids on a widget under the key SWTBot
 * looks up. The dialog methods wrap JFace MessageDialog and InputDialog with fixed buttons, and
 * setTestMode and underTestMode share one system property.
 */
package org.sf.pkb.util;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class SWTBotHelper
{
    ////////////////////////////////////////////////
    // data
    ////////////////////////////////////////////////
    
    public String DATA_browser_setText = "content of Browser.setText goes here...";
    public String DATA_browser_setUrl = "content of Browser.setUrl goes here...";

    
    ////////////////////////////////////////////////
    // widget constants
    ////////////////////////////////////////////////
    
    public String WIDGET_NavPanel_txt_search = "NavPanel_txt_search";
    /**
     * Each WIDGET_, MENU_ and WIZARD string is an id passed to register; SWTBot finds the tagged
     * widget by this exact string, so a rename must change both sides.
     */
    public String WIDGET_NavPanel_tabitem_search = "NavPanel_tabitem_search";
    public String WIDGET_NavPanel_tabitem_content = "NavPanel_tabitem_content";
    
    public String WIDGET_ListView_list = "ListView_list";
    public String WIDGET_TreeView_tree = "TreeView_tree";

    public String WIDGET_ContentViewComposite_toolbar_btn_add = "ContentViewComposite_toolbar_btn_add";
    public String WIDGET_ContentViewComposite_toolbar_btn_delete = "ContentViewComposite_toolbar_btn_delete";
    
    public String WIDGET_ContentEditComposite_txt_subject = "ContentEditComposite_txt_subject";
    public String WIDGET_ContentEditComposite_txt_keywords = "ContentEditComposite_txt_keywords";
    public String WIDGET_ContentEditComposite_stxt_content = "ContentEditComposite_stxt_content";
    public String WIDGET_ContentEditComposite_toolbar_btn_view = "ContentEditComposite_toolbar_btn_view";
    public String WIDGET_ContentEditComposite_toolbar_btn_save = "ContentEditComposite_toolbar_btn_save";
    public String WIDGET_ContentEditComposite_toolbar_btn_add = "ContentEditComposite_toolbar_btn_add";
    public String WIDGET_ContentEditComposite_toolbar_btn_delete = "ContentEditComposite_toolbar_btn_delete";

    public String WIDGET_Content_browser = "Content_browser";
    
    public String MENU_File_import = "File_import";
    public String MENU_File_restore = "File_restore";
    public String WIZARDimport_PAGEselectSource_selectSource = "WIZARDimport_PAGEselectSource_selectSource";



    ////////////////////////////////////////////////
    // swtbot helpers
    ////////////////////////////////////////////////
    
    private static final String SWTBOT_WIDGET_KEY = "org.eclipse.swtbot.widget.key";
    
    public void register(Widget widget, String name)
    {
        // SWTBot's id lookup reads this data key, so the name stored here is what a test searches
        // for.
        widget.setData(SWTBOT_WIDGET_KEY,name);
    }

    public void showMessageBox(Shell shell, String messageText, String title, int iconStyle)
    {
        // One OK button at index 0, which is also the default; the return code is ignored.
        MessageDialog messagDialog = new MessageDialog(shell, title, null, messageText, iconStyle, new String[] {"OK"}, 0);
        messagDialog.open();
    }

    public int showDialog(Shell shell, String messageText, String title, int iconStyle)
    {
        MessageDialog messagDialog = new MessageDialog(shell, title, null, messageText, iconStyle, new String[] {"Yes", "No"}, 0);
        int id = messagDialog.open();
        // MessageDialog returns the index of the pressed button, which is turned into SWT.YES or
        // SWT.NO so that callers can compare it like an SWT MessageBox result; any other code is
        // returned unchanged.
        switch (id)
        {
            case 0: return SWT.YES;
            case 1: return SWT.NO;
            default: return id;
        }            
    }

    public String showInputDialog(Shell shell, String messageText, String title)
    {
        InputDialog inputDialog = new InputDialog(shell, title, messageText, "", null);
        inputDialog.open();
        // getValue is read whichever button closed the dialog.
        return inputDialog.getValue();
    }
    
    private String JVM_SWTBOT_FLAG = "SWTBOT_TEST_MODE";
    
    /** 
     * Marks the JVM as running under SWTBot tests.
     */
    public void setTestMode()
    {
        // Both flag methods use the flag name on the shared P.BOT instance, so they agree across
        // all SWTBotHelper objects.
        System.setProperty(P.BOT.JVM_SWTBOT_FLAG, "true");
    }
    
    public boolean underTestMode()
    {
        // Only the property's presence counts: any value, not just "true", turns test mode on for
        // the whole JVM.
        return System.getProperty(P.BOT.JVM_SWTBOT_FLAG) != null;
    }
}
