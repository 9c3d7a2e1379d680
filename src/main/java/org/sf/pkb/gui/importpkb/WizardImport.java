/*
 * Builds the three-page import wizard and owns the WizardData instance that all pages read and
 * write through the public data field. On finish, or on a confirmed cancel, it deletes the
 * temporary extraction directory if the import came from a backup zip. It refreshes the main
 * screen's keywords, search and tree when the import changed anything. Finishing is allowed only
 * once the shared data reports it is finished.
 */
package org.sf.pkb.gui.importpkb;

import java.io.File;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.RestoreThread;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.kevent.PKBEvent;

public class WizardImport extends Wizard
{
    /**
     * Shared by all pages through getWizard(); PageSelectSource fills the source type, location
     * and item list here.
     */
    public WizardData data = new WizardData();
    public WizardImport()
    {
        super();
        setWindowTitle("Import wizard");
        addPage(new PageSelectSource());
        addPage(new PageSelectItem());
        addPage(new PageFinishImport());
    }

    /**
     * Runs only for source type 1 (backup zip). It deletes the db directory, and deletes its
     * pkb_temp grandparent only when the path matches the data/db layout PageSelectSource creates.
     * An empty location, left when extraction failed, is skipped.
     */
    private void cleanup()
    {
        if(data.getDataSourceType() == 1)
        {
            String tmpDir = data.getDBLocation();
            try
            {
                if(tmpDir.trim().length() > 0 && tmpDir.endsWith("db"))
                {
                    File file = new File(tmpDir);
                    RestoreThread.deleteDirectory(file);

                    File dataDir = file.getParentFile();
                    if(dataDir.getName().endsWith("data"))
                    {
                        File pkbTempDir = dataDir.getParentFile();
                        if(pkbTempDir.getName().startsWith("pkb_temp"))
                        {
                            RestoreThread.deleteDirectory(pkbTempDir);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cleanup runs before the refresh events; the return value of true closes the wizard.
     */
    public boolean performFinish()
    {
        cleanup();
        if(data.isRefreshNeeded())
        {
            MainScreen.Widget.getKnowledgeNavPanel().refreshAutoCompleteKeywords();
            PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
            PKBEvent.fireEvent(PKBEvent.KN_TreeView, PKBEvent.EV_REFRESH, false);
        }
        return true;
    }

    public boolean performCancel()
    {
        // Any answer but Yes returns false, which keeps the wizard open without cleaning up.
        int response = PKBMain.showQuestionDialog("Are you sure to cancel?");
        if(response != SWT.YES)
            return false;

        cleanup();

        if(data.isRefreshNeeded())
        {
            MainScreen.Widget.getKnowledgeNavPanel().refreshAutoCompleteKeywords();
            PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
            PKBEvent.fireEvent(PKBEvent.KN_TreeView, PKBEvent.EV_REFRESH, false);
        }
        return true;
    }

    public boolean canFinish()
    {
        return data.isFinished();
    }
}
