package org.sf.pkb.gui.importpkb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.sf.pkb.db.DBHelper;

/**
 * An import source's Derby database, opened and shut down on its own; the program's own database
 * stays up.
 */
public class ImportFromDBHelper {
	private String m_db_location;
	private Connection m_conn = null;

	public ImportFromDBHelper(String dbLocation) {
		m_db_location = dbLocation;
	}

	/**
	 * Boots the source database; it must exist.
	 */
	public void startDB() throws Exception {
		getConnection();
	}

	public Connection getConnection() throws Exception {
		if (m_conn == null || m_conn.isClosed()) {
			m_conn = DriverManager.getConnection("jdbc:derby:" + m_db_location);
		}
		return m_conn;
	}

	public void closeConnection() {
		try {
			if (m_conn != null) {
				m_conn.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		m_conn = null;
	}

	public int getCount() throws Exception {
		PreparedStatement stat = getConnection().prepareStatement("SELECT COUNT(*) FROM pkb_knowledge");
		ResultSet rs = stat.executeQuery();
		rs.next();
		int count = rs.getInt(1);
		rs.close();
		stat.close();
		return count;
	}

	/**
	 * "" when the source has no item with that id.
	 */
	public String getKnowledgeContent(int id) throws Exception {
		PreparedStatement stat = getConnection().prepareStatement("SELECT content FROM pkb_knowledge WHERE id = ?");
		stat.setInt(1, id);
		ResultSet rs = stat.executeQuery();
		String content = rs.next() ? DBHelper.readContent(rs, 1) : "";
		rs.close();
		stat.close();
		return content;
	}

	public void shutdownDB() {
		closeConnection();
		try {
			DriverManager.getConnection("jdbc:derby:" + m_db_location + ";shutdown=true");
		} catch (SQLException ex) {
			// Derby reports a database shut down with an exception.
		}
	}
}
