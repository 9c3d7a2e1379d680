/*
 * Migrates the pkb_knowledge table so that its content column becomes a BLOB. needToUpgrade tests
 * the column type by preparing an UPDATE and reading its parameter metadata. The two upgrade entry
 * points prompt the user, optionally run backupBeforeUpgrade, and then run an instance of this
 * class inside a ProgressBarDialog, which executes process. process reads every row into memory,
 * drops and recreates the table, and writes the rows back, folding in a pending save or add
 * described by the action and KnowledgeInfo given to the constructor. Callers learn the outcome
 * from isDone once the dialog's open returns.
 */
package org.sf.pkb.upgrade;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.BackupThread;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.ProcessThread;
import org.sf.pkb.gui.ProgressBarDialog;
import org.sf.pkb.gui.mainscreen.MainScreen;

public class Upgrade1ChangeContentToBlob extends ProcessThread
{
    /**
     * Pending user action to merge during the rewrite: "save" in any case replaces the matching
     * row's fields, "add" appends a new row, and null or any other value copies the rows
     * unchanged.
     */
    private String m_current_action = "";
    /**
     * The item being saved or added; with "save" it is matched to a stored row by its old id.
     */
    private KnowledgeInfo m_current_process_info = null;

    public Upgrade1ChangeContentToBlob(int max, ProgressBarDialog dialog, String action, KnowledgeInfo currentProcessInfo)
    {
        // max is the progress scale handed to ProcessThread; both callers here pass 100, which
        // matches the values process reports.
        super(max,dialog);
        m_current_action = action;                
        m_current_process_info = currentProcessInfo;
    }

    /**
     * Returns true when the driver describes the content parameter as anything other than BLOB.
     * The UPDATE with id -1 is only prepared and never executed, so no row changes, and the
     * connection is closed in finally whatever the result.
     */
    public static boolean needToUpgrade() throws Exception
    {
        try
        {
            Connection conn = DBHelper.getConnection();
            String sql = "UPDATE pkb_knowledge SET content = ? WHERE id = -1";
            PreparedStatement stat = conn.prepareStatement(sql);
            if (stat.getParameterMetaData().getParameterType(1) != java.sql.Types.BLOB)
                return true;
            else
                return false;
        }
        finally
        {
            DBHelper.closeConnection();
        }
    }

    /**
     * Offers a save dialog for a zip file, asks before overwriting an existing file, then runs
     * BackupThread under a progress dialog and reports success or failure. Cancelling either
     * dialog returns without a backup, and the caller goes on with the upgrade either way.
     */
    protected static void backupBeforeUpgrade() 
    {        
        FileDialog dialog = new FileDialog(PKBMain.shell, SWT.SAVE);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added; month and day are padded to two digits, so
        // month 3 becomes "03", and the name is backup_pkb_ followed by year, month, day and .zip.
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DATE);
        dialog.setFileName("backup_pkb_" + year + (month<10? "0"+month: ""+month) + (day<10? "0"+day: ""+day) + ".zip");
        dialog.setFilterNames(new String[]{"Zip Files", "All Files (*.*)"});
        dialog.setFilterExtensions(new String[]{"*.zip", "*.*"});
        
        String fileName = dialog.open();
        // A null result means the file dialog was cancelled.
        if (fileName != null && fileName.trim().length()>0)
        {
            File file = new File(fileName);
            if (file.exists())
            {
                MessageBox messageBox = new MessageBox(PKBMain.shell, SWT.ICON_QUESTION | SWT.YES |
                        SWT.NO);
                messageBox.setMessage("File already exsists, do you want to replace?");    
                messageBox.setText("Backup");    
                int response = messageBox.open();    
                if (response != SWT.YES) return;
            }       
            
            MainScreen.Widget.getKnowledgeNavPanel().getKnowledgeTreeComponent().save();
            
            boolean done = false;
            try 
            {
                ProgressBarDialog pb = new ProgressBarDialog(PKBMain.shell);        
                BackupThread thread = new BackupThread(100,pb, fileName);
                pb.registerProcessThread(thread);                    
                pb.open();        
                // done stays false if the dialog or the thread throws, which leads to the error
                // message below.
                done = thread.isDone();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            
            if (done)
                PKBMain.showSuccessMessage("Database is succesfully backuped!");
            else
                PKBMain.showErrorMessage("Error occurs during backup!");
        }
    }

    /**
     * Mandatory variant: the message box offers only OK, so the user cannot decline, no backup is
     * offered and no action is merged; only a failure is reported.
     */
    public static void upgrade() throws Exception
    {
        if (! needToUpgrade()) return;

        MessageBox messageBox = new MessageBox(PKBMain.shell, SWT.ICON_QUESTION
                | SWT.OK);
        messageBox
                .setMessage("Your database is outdated. Currently the knowledge content is restricted to 32K. To remove the restriction, You need to proceed the following upgrade.");
        messageBox.setText("Upgrade");
        messageBox.open();
        
        try 
        {
            ProgressBarDialog pb = new ProgressBarDialog(PKBMain.shell);        
            Upgrade1ChangeContentToBlob thread = new Upgrade1ChangeContentToBlob(100,pb, null, null);
            pb.registerProcessThread(thread);                    
            pb.open();        
            if (!thread.isDone())
                PKBMain.showErrorMessage("Error occurs during upgrade!");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Variant used with a pending save or add. The user may decline, in which case nothing is
     * written and the pending action is not carried out here; otherwise a backup is offered and
     * the action is merged into the rewritten table.
     */
    public static void upgrade(String action, KnowledgeInfo currentProcessInfo) throws Exception
    {
        if (! needToUpgrade()) return;

        MessageBox messageBox = new MessageBox(PKBMain.shell, SWT.ICON_QUESTION
                | SWT.YES | SWT.NO);
        messageBox
                .setMessage("Currently the knowledge content is restricted to 32K. To remove the restriction, You need to proceed the following upgrade.\nDo you wish to continue?");
        messageBox.setText("Upgrade");
        int response = messageBox.open();
        if (response != SWT.YES) return;

        messageBox = new MessageBox(PKBMain.shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);    
        messageBox.setMessage("We strongly suggest you make a backup before upgrade.");    
        messageBox.setText("Backup");    
        response = messageBox.open();    
        // Only an explicit Yes starts the backup; No or closing the box goes straight to the
        // upgrade.
        if (response == SWT.YES) 
        {        
            backupBeforeUpgrade();
        } 
        
        boolean done = false;
        try 
        {
            ProgressBarDialog pb = new ProgressBarDialog(PKBMain.shell);        
            Upgrade1ChangeContentToBlob thread = new Upgrade1ChangeContentToBlob(100,pb, action, currentProcessInfo);
            pb.registerProcessThread(thread);                    
            pb.open();        
            done = thread.isDone();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        if (done)
            PKBMain.showSuccessMessage("Database is succesfully upgrated!");
        else
            PKBMain.showErrorMessage("Error occurs during upgrade!");
    }
    
    /**
     * Order matters. Rows must be fully read before the DROP, because the list is then the only
     * copy of the data. The statements form one transaction, so a failure rolls the table back
     * to its old form with every row; it is committed once all rows are written. Progress
     * runs 3 to 43 while reading, 46 after the drop, 50 after the create, 50 to 95 while writing,
     * and 100 at the end.
     */
    public void process()
    {
        try
        {
            Connection conn = DBHelper.getConnection();
            conn.setAutoCommit(false);
                
            // get the record count
            
            Statement s = conn.createStatement();
            
            // The count only scales the progress values; the row list below is built from the
            // SELECT itself.
            String sql = "select count(*) from pkb_knowledge";
            System.out.println("SQL:"+sql);
            ResultSet rs = s.executeQuery(sql);
            int count = 0;
            if (rs.next())
            {
                count = rs.getInt(1);
            }
            rs.close();
            rs = null;
            s.close();
            s = null;

// backup knowledge content to an array
            
            int cursor = 3;
            update ("Process knowledge base...", cursor);
            s = conn.createStatement();

            sql = "SELECT id, subject, keywords, content from pkb_knowledge";
            System.out.println("SQL:" + sql);

            
            rs = s.executeQuery(sql);
            KnowledgeInfo info = null;
            ArrayList<KnowledgeInfo> list = new ArrayList<KnowledgeInfo>();
            int index = 0;
            while (rs.next())
            {
                // Content is read as a string while the old column type is still in place; each
                // KnowledgeInfo keeps its old id only so that a pending save can be matched.
                info = new KnowledgeInfo(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4));
                list.add(info);
                index++;
                // Reading progress: with a count of 200, item 50 reports 3 + 50/200*40 = 13. With
                // a count of 0 the loop body never runs, so the ratio is never computed.
                update ("Process knowledge base, reading item: " + info.getSubject(), (int)(cursor+(float)index/(count*1.0)*40));
            }
            rs.close();
            rs = null;
            s.close();
            s = null;

// drop and recreate table

            System.out.println("===== drop table");

            s = conn.createStatement();
            sql = "DROP table pkb_knowledge";
            System.out.println("SQL:" + sql);
            s.execute(sql);
            s.close();
            s = null;

            cursor = 46;
            update ("Upgrade table", cursor);

            System.out.println("===== recreate table");

            s = conn.createStatement();
            // The inserts below supply no id, so the database assigns each written row's id.
            sql = "CREATE TABLE pkb_knowledge(id INT generated always as identity, subject VARCHAR(128), keywords VARCHAR(128), content BLOB)";            
            System.out.println("SQL:" + sql);
            s.execute(sql);
            s.close();
            s = null;

            cursor = 50;
            update ("Upgrade table", cursor);

// copy the saved records back into the recreated table
            System.out.println("===== populate table with data");
            for (int i=0; i< list.size(); i++)
            {
                info = list.get(i);
                // A pending save takes the place of the stored row with the same old id, so the
                // edited text is written instead of what was read.
                if (m_current_action != null &&
                        m_current_action.compareToIgnoreCase("save") == 0 &&
                        m_current_process_info != null && 
                        m_current_process_info.getId() == info.getId())
                {
                    info.setSubject(m_current_process_info.getSubject());
                    info.setKeywords(m_current_process_info.getKeywords());
                    info.setContent(m_current_process_info.getContent());
                }
                
                addKnowledge(conn,info.getSubject(),info.getKeywords(),info.getContent());
                // Writing progress: with a count of 200, item 100 reports 50 + 100/200*45 = 72.5,
                // truncated to 72.
                update ("Process knowledge base, writting item: " + info.getSubject(),(int)(cursor+(float)(i+1)/(count*1.0)*45));
            }
            // A pending add is written after all existing rows and is reported at 95.
            if (m_current_action != null &&
                    m_current_action.compareToIgnoreCase("add") == 0 &&
                    m_current_process_info != null)
            {
                addKnowledge(conn, m_current_process_info.getSubject(), m_current_process_info.getKeywords(), m_current_process_info.getContent());
                update ("Process knowledge base, writting item: " + m_current_process_info.getSubject(),cursor+45);
            }
            conn.commit();
            // rebuildIndex runs only after a successful commit; if it throws, the data stays
            // committed and the catch below reports an error.
            conn.setAutoCommit(true);
            
            DBHelper.rebuildIndex();
            update ("Rebuild index.",100);
            update ("Upgrade is done!",100);
            // m_done is set only after every step has succeeded; the upgrade methods read it
            // through isDone.
            m_done = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Failures are printed and shown as progress text, and the caller tells the user; any
            // uncommitted change is rolled back, and the connection is still closed.
            try
            {
                DBHelper.getConnection().rollback();
            }
            catch (Exception ex1)
            {
                ex1.printStackTrace();
            }
            update ("Error occurs during upgrade!", 100);
        }
        finally
        {
            DBHelper.closeConnection();
        }
    }


    /**
     * Inserts one row without an id and stores content as its UTF-8 bytes; null content stays
     * null. The statement is closed even when the insert fails, and the exception reaches process,
     * which rolls back.
     */
    private static void addKnowledge(Connection conn, String subject, String keywords, String content) throws Exception
    {
        PreparedStatement stat = null;
        try
        {            
            String sql = "INSERT INTO pkb_knowledge(subject,keywords,content) VALUES (?, ?, ?)";
            stat = conn.prepareStatement(sql);
            stat.setString(1, subject);
            stat.setString(2, keywords);
            stat.setBytes(3, content == null ? null : content.getBytes("UTF-8"));
            stat.executeUpdate();                
        }
        finally
        {
            if (stat != null)
            {
                stat.close();
            }
        }
    }

}
