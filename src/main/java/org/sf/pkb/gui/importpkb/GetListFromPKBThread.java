/*
 * Loads the id, subject and keywords of every row in the source pkb_knowledge table, ordered by
 * subject, into the WizardData list, and reports progress through the inherited update calls. The
 * database is started before reading, the connection is closed in a finally block, and the
 * database is shut down afterwards. A failure while reading only prints the stack trace, so
 * setList is never reached and the list stays as it was.
 */
package org.sf.pkb.gui.importpkb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.gui.ProcessThread;
import org.sf.pkb.gui.ProgressBarDialog;

public class GetListFromPKBThread extends ProcessThread {
	protected ImportFromDBHelper m_db_helper = null;
	protected WizardData m_data;
	
	public GetListFromPKBThread(int max, ProgressBarDialog dialog) {
		super(max, dialog);
	}
	
	/**
	 * This is the constructor that creates the database helper and sets the wizard data, and
	 * process relies on both.
	 */
	public GetListFromPKBThread(int max, ProgressBarDialog dialog, WizardData data) {
		super(max, dialog);
		m_data = data;
		m_db_helper = new ImportFromDBHelper(m_data.getDBLocation());
	}

	public void process() {
		try {
			update("Starting database ...", 0);
			m_db_helper.startDB();
			
			update("Reading ...", 5);
			
			int count = m_db_helper.getCount();
			ArrayList<KnowledgeInfo> list = new ArrayList<KnowledgeInfo>();
			ResultSet rs = null;
			int index = 0;
			try {
				String sql = "SELECT id, subject, keywords FROM pkb_knowledge ORDER BY subject";
				PreparedStatement stat = m_db_helper.getConnection().prepareStatement(sql);
				rs = stat.executeQuery();
				while (rs.next()) {
					KnowledgeInfo info = new KnowledgeInfo(rs.getInt(1), rs.getString(2), rs.getString(3), null);
					list.add(info);
					index++;
					// Progress here runs from 0 to 90 as index reaches count. For example, row 50
					// of 200 gives round(90 * 50 / 200) = round(22.5) = 23.
					update("reading ...", Math.round(90f * index / count));
				}
				m_data.setList(list);
				stat.close();
				rs.close();
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				m_db_helper.closeConnection();
			}
			
			update("Shutdown database ...", 96);
			m_db_helper.shutdownDB();
			
			update("Finished", 100);
		} catch (Exception ex) {
			ex.printStackTrace();
			update("Error occurs reading from import source!", 100);
		}
	}
}
