/*
 * Runs the first page of the import wizard: the user picks a PKB backup zip or a PKB directory,
 * and the page turns that choice into a database location stored in the wizard's shared data. The
 * Next button is always enabled, and getNextPage does the validation; it returns null to keep the
 * user on this page. For a zip, getNextPage extracts it into a fresh temp directory; for a
 * directory, it looks for one of three known layouts. It then runs GetListFromPKBThread under a
 * progress dialog to load the importable items. It also caches the current knowledge base by
 * subject before handing off to PageSelectItem. The page also offers a link that backs up the
 * current knowledge base first.
 */
package org.sf.pkb.gui.importpkb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.BackupThread;
import org.sf.pkb.gui.Hyperlink;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.ProgressBarDialog;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.P;
import org.sf.pkb.util.io.FileUtil;

public class PageSelectSource extends WizardPage
{
    public final static String PAGE_NAME = "Select import source";

    public PageSelectSource()
    {
        super(PAGE_NAME);
        setTitle(PAGE_NAME);
        setImageDescriptor(ImageDescriptor.createFromImage(Resources.IMAGE_IMPORT_WIZ));
        setDescription ("Choose import source.");
    }

    /**
     * Combo entries follow this order after a leading blank item, so combo index 1 means backup
     * file and index 2 means directory; the same index is stored as the data source type that
     * WizardImport.cleanup checks.
     */
    private static String [] IMPORT_SOURCE = new String [] {"PKB backup file", "PKB directory"};

    private Combo m_selectSource;
    /**
     * Always false, so the wizard cannot finish from this page and the user must go through the
     * later pages.
     */
    public  boolean isPageComplete()
    {
        return false;
    }

    /**
     * Always true, so Next stays enabled even with empty inputs; getNextPage reports what is
     * missing and returns null instead.
     */
    public boolean canFlipToNextPage()
    {
        return true;
    }

    /**
     * Returns true only when parent is an existing directory with a direct child whose name
     * exactly matches sub (case-sensitive compareTo); null or empty sub gives false.
     */
    private boolean hasFileOrDir(File parent, String sub) throws Exception
    {
        if(parent == null || sub == null || sub.length() == 0)
            return false;

        if(!parent.isDirectory())
            return false;

        File list [] = parent.listFiles();

        for(int i = 0; i < list.length; i++)
        {
            File file = list[i];
            if(file.getName().compareTo(sub) == 0)
                return true;
        }
        return false;
    }

    // Keeps extracted zip entries from being written outside the temp directory
    private boolean isInsideDir(File dir, File target) throws Exception
    {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator stops a sibling such as "/tmp/data2" from passing as inside
        // "/tmp/data"; canonical paths resolve "..", so an entry named "../x" is rejected.
        return targetPath.equals(dirPath) || targetPath.startsWith(dirPath + File.separator);
    }

    /**
     * Validates the inputs and resolves the database location, then loads the item list and
     * prepares PageSelectItem; any failure shows a message and returns null so the wizard stays on
     * this page.
     */
    public IWizardPage getNextPage()
    {
        int index = m_selectSource.getSelectionIndex();
        // Index 0 is the blank combo entry, and -1 means nothing is selected; both count as no
        // source.
        if(index < 1)
        {
            PKBMain.showErrorMessage("Please select an import source.");
            return null;
        }

        if(m_locationTxt.getText().length() == 0)
        {
            PKBMain.showErrorMessage("Please choose location.");
            return null;
        }

        WizardImport wizard = (WizardImport)getWizard();

        wizard.data.setDataSourceType(index);
        // Reset before resolving, so a location from an earlier attempt is never reused and
        // cleanup sees an empty path if resolution fails.
        wizard.data.setDBLocation("");
        wizard.data.setDataSourceLocation(m_locationTxt.getText());
        wizard.data.setList(null);
        wizard.data.resetOldNewIDMap();

        if(index == 1)
        {
            String zipFilePath = wizard.data.getDataSourceLocation();
            File tempDir = null;
            try (ZipFile zf = new ZipFile(zipFilePath))
            {
                String sysTempPath = System.getProperty("java.io.tmpdir");
                sysTempPath = FileUtil.normalizePath(sysTempPath, true);
                // For example, a tmpdir of "/tmp/" gives "/tmp/pkb_temp1700000000000/data/";
                // WizardImport.cleanup recognises this pkb_temp/data/db shape when deleting.
                String tempDirStr = sysTempPath + "pkb_temp" + Long.toString(System.currentTimeMillis()) + File.separator + "data" + File.separator;
                tempDir = new File(tempDirStr);
                // mkdirs returns false if the directory already exists, so a name clash is also
                // treated as an error.
                if(tempDir.mkdirs() == false)
                    throw new Exception("Could not create temp directory: " + tempDir.getAbsolutePath());

                Enumeration<? extends ZipEntry> zipEnum = zf.entries();
                byte[] buffer = new byte[4096];
                while (zipEnum.hasMoreElements())
                {
                    ZipEntry item = zipEnum.nextElement();

                    if (item.isDirectory())
                    {
                        File newdir = new File(tempDirStr + FileUtil.normalizePath(item.getName()));
                        // Rejects any entry that would resolve outside tempDir; the thrown
                        // exception is caught below and aborts the import with an error message.
                        if(!isInsideDir(tempDir, newdir))
                            throw new Exception("Invalid entry in zip file: " + item.getName());
                        newdir.mkdirs();
                    }
                    else
                    {
                        String newfile = tempDirStr + FileUtil.normalizePath(item.getName());
                        if(!isInsideDir(tempDir, new File(newfile)))
                            throw new Exception("Invalid entry in zip file: " + item.getName());
                        // Creates the entry's parent directories, because zip files need not
                        // contain separate directory entries before their files.
                        int pos = newfile.lastIndexOf(File.separator);
                        if(pos >= 0)
                        {
                            String newfileDir = newfile.substring(0, pos);
                            if(newfileDir.length() >= 0)
                            {
                                File newdir = new File(newfileDir);
                                if(!newdir.exists())
                                    newdir.mkdirs();
                            }
                        }
                        try (InputStream is = zf.getInputStream(item);
                             FileOutputStream fos = new FileOutputStream(newfile))
                        {
                            int byteCount = 0;
                            // read returns -1 only at the end of the stream, so a zero-byte read
                            // writes nothing and the loop continues.
                            while ((byteCount = is.read(buffer)) >= 0)
                                fos.write(buffer, 0, byteCount);
                        }
                    }
                }

                // The canonical path normally has no trailing separator, so the else branch
                // usually applies, giving ".../pkb_tempNNN/data/db".
                tempDirStr = tempDir.getCanonicalPath();
                if(tempDirStr.endsWith("/") || tempDirStr.endsWith("\\"))
                    wizard.data.setDBLocation(tempDirStr + "db");
                else
                    wizard.data.setDBLocation(tempDirStr + File.separator + "db");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                PKBMain.showErrorMessage("Error process file " + zipFilePath);
                return null;
            }
        }
        else if(index == 2)
        {
            String location = wizard.data.getDataSourceLocation();
            try
            {
                File locationDir = new File(location);
                // Three layouts are accepted, in this order: the db directory itself (name ends in
                // db, contains seg0); a data directory containing db; or an install directory
                // containing pkb.jar. For example, "/home/u/pkb" holding pkb.jar resolves to
                // "/home/u/pkb/data/db".
                if(location.endsWith("db") && hasFileOrDir(locationDir, "seg0"))
                {
                    wizard.data.setDBLocation(location);
                }
                else if(location.endsWith("data") && hasFileOrDir(locationDir, "db"))
                {
                    if(location.endsWith("/") || location.endsWith("\\"))
                        wizard.data.setDBLocation(location + "db");
                    else
                        wizard.data.setDBLocation(location + File.separator + "db");
                }
                else if(hasFileOrDir(locationDir, "pkb.jar"))
                {
                    if(location.endsWith("/") || location.endsWith("\\"))
                        wizard.data.setDBLocation(location + "data" + File.separator + "db");
                    else
                        wizard.data.setDBLocation(location + File.separator + "data" + File.separator + "db");
                }
                else
                {
                    PKBMain.showErrorMessage("Directory does not contain any PKB database.");
                    return null;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                PKBMain.showErrorMessage("Directory does not contain any PKB database.");
                return null;
            }
        }
        
        try
        {
            // The dialog runs GetListFromPKBThread to fill wizard.data's list from the resolved
            // location and is drawn over m_dlg_zone; errors are only printed, and the empty-list
            // check below then stops navigation.
            ProgressBarDialog pb = new ProgressBarDialog(getShell());
            pb.setCoverControl(m_dlg_zone);
            pb.registerProcessThread(new GetListFromPKBThread(100, pb, wizard.data));
            pb.open();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        if(wizard.data.getList() == null || wizard.data.getList().size() == 0)
        {
            PKBMain.showErrorMessage("Nothing to import.");
            return null;
        }

        // Built only once per wizard, keyed by subject; when two entries share a subject, the
        // later one in the search result replaces the earlier.
        if(wizard.data.getCurrentPKB() == null)
        {
            ArrayList<KnowledgeInfo> list = DBHelper.search("");
            HashMap<String, KnowledgeInfo> map = new HashMap<String, KnowledgeInfo>();
            for(int i = 0; i < list.size(); i++)
            {
                KnowledgeInfo info = list.get(i);
                map.put(info.getSubject(), info);
            }
            wizard.data.setCurrentPKB(map);
        }

        // The next page is the one added after this page in WizardImport; its table is filled
        // here, because the item list only now exists.
        IWizardPage nextPage = super.getNextPage();
        if(nextPage instanceof PageSelectItem)
            ((PageSelectItem)nextPage).fillTable();

        return nextPage;
    }

    private Text m_locationTxt;
    /**
     * Empty 180-pixel area below the warning line, used as the cover control for both progress
     * dialogs on this page.
     */
    private Composite m_dlg_zone;

    /**
     * Lays out the source combo, the location field with its Browse button, the backup warning and
     * link, and the progress area. All of these use FormLayout attachments relative to each other.
     */
    public void createControl(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        FormData d = null;

        FormLayout formLayout = new FormLayout();
        composite.setLayout(formLayout);

        int rowDistance = 5;
        int colDistance = 10;

        d = new FormData ();
        d.top   = new FormAttachment(0, rowDistance);
        d.left  = new FormAttachment(0, colDistance);

        Label label1 = new Label(composite, SWT.LEFT);
        label1.setText("Import from:");
        label1.setLayoutData(d);

        d = new FormData ();
        d.top   = new FormAttachment(0, rowDistance);
        d.left  = new FormAttachment(label1, colDistance);

        m_selectSource = new Combo (composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        
        // The blank first item makes index 0 mean "no source chosen", which both getNextPage and
        // the Browse handler reject.
        m_selectSource.add("");
        for(int i = 0; i < IMPORT_SOURCE.length; i++)
            m_selectSource.add(IMPORT_SOURCE[i]);

        m_selectSource.setLayoutData (d);

        d = new FormData ();
        d.top   = new FormAttachment(m_selectSource, rowDistance);
        d.left  = new FormAttachment(0, colDistance);

        Label label2 = new Label(composite, SWT.LEFT);
        label2.setText("Location:");
        label2.setLayoutData(d);
        
        d = new FormData ();
        d.top   = new FormAttachment(m_selectSource, rowDistance);
        d.left  = new FormAttachment(label1, colDistance);
        d.right  = new FormAttachment(100, -70);
        
        m_locationTxt = new Text(composite, SWT.SINGLE | SWT.BORDER);
        m_locationTxt.setLayoutData(d);

        d = new FormData ();
        d.top   = new FormAttachment(m_selectSource, rowDistance - 1);
        d.left  = new FormAttachment(m_locationTxt, colDistance);

        final Button browseBtn = new Button(composite, SWT.PUSH);
        browseBtn.setText(" Browse ");
        browseBtn.setLayoutData(d);

        browseBtn.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Opens a file dialog for a backup zip or a directory dialog for a PKB directory,
                // depending on the combo index. Only a non-blank result replaces the location
                // text, so cancelling keeps the old value.
                int index = m_selectSource.getSelectionIndex();
                if(index < 1)
                {
                    PKBMain.showErrorMessage("Please select an import source.");
                    return;
                }

                switch(index)
                {
                    case 1:
                    // When P.BOT.underTestMode() is true, the path is read through
                    // P.BOT.showInputDialog instead of the native file dialog.
                    if(P.BOT.underTestMode())
                    {
                        String str = P.BOT.showInputDialog(composite.getShell(), "", "");
                        if(str != null)
                            if (str.trim().length() > 0)
                                  m_locationTxt.setText(str);
                    }
                    else
                    {
                        FileDialog fileDlg = new FileDialog(composite.getShell(), SWT.OPEN);
                        fileDlg.setText("Please choose pkb bakup file");
                        fileDlg.setFilterNames (new String [] {"Zip Files", "All Files (*.*)"});
                        fileDlg.setFilterExtensions (new String [] {"*.zip", "*.*"});
                        String str = fileDlg.open();
                        if (str != null)
                            if (str.trim().length() > 0)
                                m_locationTxt.setText(str);
                    }
                    break;

                    case 2:
                        DirectoryDialog dirDlg = new DirectoryDialog(composite.getShell(), SWT.OPEN);
                        dirDlg.setMessage("Please choose pkb directory.");
                        // Starts the directory dialog at whatever is already typed in the location
                        // field.
                        dirDlg.setFilterPath(m_locationTxt.getText());

                        String str = dirDlg.open();
                        if (str != null)
                            if (str.trim().length() > 0)
                                 m_locationTxt.setText(str);
                    break;
                }
            }
        });

        // Picking a source fires the Browse button's listener directly, so the matching dialog
        // opens at once; choosing the blank item shows the select-source error instead.
        m_selectSource.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                Event event = new Event();
                event.type = SWT.Selection;
                event.widget = browseBtn;
                browseBtn.notifyListeners(SWT.Selection, event);
                e.doit = false;
            }
            public void widgetDefaultSelected(SelectionEvent e) 
            {
                Event event = new Event();
                event.type = SWT.Selection;
                event.widget = browseBtn;
                browseBtn.notifyListeners(SWT.Selection, event);
                e.doit = false;
            }
        });

        Label labelWarningImg = new Label(composite, SWT.LEFT);
        labelWarningImg.setImage(Resources.IMAGE_WARNING);

        d = new FormData ();
        d.top   = new FormAttachment(m_locationTxt, rowDistance * 2 - 2);
        d.left  = new FormAttachment(0, colDistance);

        labelWarningImg.setLayoutData(d);

        Label labelWarningTxt1 = new Label(composite, SWT.LEFT);
        labelWarningTxt1.setText("To protect your knowledge base,");

        d = new FormData ();
        d.top   = new FormAttachment(m_locationTxt, rowDistance * 2);
        d.left  = new FormAttachment(labelWarningImg, colDistance / 2);

        labelWarningTxt1.setLayoutData(d);

        // Backs up the current knowledge base to a zip of the user's choice before importing. It
        // asks before overwriting an existing file.
        Hyperlink link = new Hyperlink(composite, SWT.NO_FOCUS);
        link.setText("please click here to backup before importing.");
        link.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    FileDialog dialog = new FileDialog(composite.getShell(), SWT.SAVE);
                    Calendar cal = Calendar.getInstance();

                    int year = cal.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, so one is added; month and day are
                    // zero-padded, so month 3 and day 12 give "0312" in the default file name.
                    int month = cal.get(Calendar.MONTH) + 1;
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    dialog.setFileName("backup_pkb_before_import_" + (year)
                            + (month < 10 ? ("0" + month) : ("" + month)) + (day < 10 ? ("0" + day) : ("" + day)) + ".zip");

                    dialog.setFilterNames(new String[] {"Zip Files", "All Files (*.*)" });
                    dialog.setFilterExtensions(new String[] {"*.zip", "*.*" });
                    String fileName = dialog.open();
                    if (fileName == null || fileName.trim().length() <= 0) 
                        return;

                    File file = new File(fileName);
                    if(file.exists())
                    {
                        MessageBox messageBox = new MessageBox (composite.getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
                        messageBox.setMessage("File already exsists, do you want to replace?");
                        messageBox.setText("Backup");
                        int response = messageBox.open();
                        if(response != SWT.YES)
                            return;
                    }
                    
                    //Before backup data, export the tree control to db
                    MainScreen.Widget.getKnowledgeNavPanel().getKnowledgeTreeComponent().save();

                    try
                    {
                        ProgressBarDialog pb = new ProgressBarDialog(composite.getShell());
                        pb.setCoverControl(m_dlg_zone);
                        // BackupThread writes the backup to fileName while the progress dialog
                        // covers m_dlg_zone.
                        pb.registerProcessThread(new BackupThread(100, pb, fileName));
                        pb.open();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

        d = new FormData();
        d.top   = new FormAttachment(m_locationTxt, rowDistance * 2);
        d.left  = new FormAttachment(labelWarningTxt1, 2);

        link.setLayoutData(d);

        m_dlg_zone = new Composite(composite, SWT.NONE);
        d = new FormData ();
        d.top   = new FormAttachment(labelWarningImg, rowDistance);
        d.left  = new FormAttachment(0, colDistance);
        d.right  = new FormAttachment(100, -colDistance);
        d.height = 180;

        m_dlg_zone.setLayoutData(d);
        
        // Registers the combo with P.BOT under the import-wizard select-source identifier.
        P.BOT.register(m_selectSource, P.BOT.WIZARDimport_PAGEselectSource_selectSource);

        // Hands the composite to JFace as this page's control; without it the page has nothing to
        // display.
        setControl(composite);
    }
}
