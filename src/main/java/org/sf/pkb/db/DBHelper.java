package org.sf.pkb.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.upgrade.Upgrade1ChangeContentToBlob;
import org.sf.pkb.util.P;

/**
 * The program's own Derby database in <data>/db, created with its table on first use, and the
 * search index that every change keeps in step with it.
 */
public class DBHelper {
	private static Connection m_conn = null;

	public static synchronized Connection getConnection() throws Exception {
		if (m_conn == null || m_conn.isClosed()) {
			new File(P.DIR.getPKBDataPath()).mkdirs();
			m_conn = DriverManager.getConnection("jdbc:derby:" + P.DIR.getPKBDataPath() + File.separator + "db;create=true");
			createTableIfMissing(m_conn, "PKB_KNOWLEDGE",
					"CREATE TABLE pkb_knowledge(id INT generated always as identity, subject VARCHAR(128), keywords VARCHAR(128), content BLOB)");
		}
		return m_conn;
	}

	/**
	 * Runs the create statement when the database has no table of that (upper case) name.
	 */
	public static void createTableIfMissing(Connection conn, String table, String createSql) throws Exception {
		ResultSet rs = conn.getMetaData().getTables(null, null, table, null);
		boolean exists = rs.next();
		rs.close();
		if (!exists) {
			Statement s = conn.createStatement();
			s.execute(createSql);
			s.close();
		}
	}

	public static synchronized void closeConnection() {
		try {
			if (m_conn != null) {
				m_conn.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		m_conn = null;
	}

	/**
	 * Returns the new id, -2 when an item with that subject exists, or -10 as saveKnowledge does.
	 */
	public static int addKnowledge(String subject, String keywords, String content) throws Exception {
		Connection conn = getConnection();
		PreparedStatement stat = conn.prepareStatement("SELECT id FROM pkb_knowledge WHERE subject = ?");
		stat.setString(1, subject);
		ResultSet rs = stat.executeQuery();
		boolean duplicate = rs.next();
		rs.close();
		stat.close();
		if (duplicate) {
			return -2;
		}
		stat = conn.prepareStatement("INSERT INTO pkb_knowledge(subject, keywords, content) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
		stat.setString(1, subject);
		stat.setString(2, keywords);
		if (!executeContentUpdate(stat, 3, content, "add", new KnowledgeInfo(-1, subject, keywords, content))) {
			return -10;
		}
		rs = stat.getGeneratedKeys();
		rs.next();
		int id = rs.getInt(1);
		rs.close();
		stat.close();
		SearchIndexHelper.updateDocument(new KnowledgeInfo(id, subject, keywords, content));
		return id;
	}

	/**
	 * Gives -10 when the content did not fit a database that is not upgraded yet; the upgrade was
	 * offered then, and stores the item when the user takes it.
	 */
	public static int saveKnowledge(int id, String subject, String keywords, String content) throws Exception {
		PreparedStatement stat = getConnection().prepareStatement("UPDATE pkb_knowledge SET subject = ?, keywords = ?, content = ? WHERE id = ?");
		stat.setString(1, subject);
		stat.setString(2, keywords);
		stat.setInt(4, id);
		if (!executeContentUpdate(stat, 3, content, "save", new KnowledgeInfo(id, subject, keywords, content))) {
			return -10;
		}
		stat.close();
		SearchIndexHelper.updateDocument(new KnowledgeInfo(id, subject, keywords, content));
		return id;
	}

	public static void deleteKnowledge(int id) throws Exception {
		PreparedStatement stat = getConnection().prepareStatement("DELETE FROM pkb_knowledge WHERE id = ?");
		stat.setInt(1, id);
		stat.executeUpdate();
		stat.close();
		SearchIndexHelper.deleteDocument(id);
	}

	/**
	 * Null when there is no item with that id.
	 */
	public static KnowledgeInfo getKnowledgeByID(int id) throws Exception {
		ArrayList<KnowledgeInfo> list = readKnowledge(true, " WHERE id = ?", id);
		return list.size() == 0 ? null : list.get(0);
	}

	/**
	 * "" when there is no item with that id or it cannot be read.
	 */
	public static String getKnowledgeContent(int id) {
		try {
			KnowledgeInfo info = getKnowledgeByID(id);
			if (info != null) {
				return info.getContent();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * "" gives every item; other text is looked up in the search index, best match first. Content
	 * is left null, to be loaded when an item is shown. Nothing is found when the database or
	 * the index cannot be read.
	 */
	public static ArrayList<KnowledgeInfo> search(String query) {
		try {
			if (query == null || query.trim().length() == 0) {
				return readKnowledge(false, " ORDER BY id");
			}
			return SearchIndexHelper.search(query, Integer.MAX_VALUE);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new ArrayList<KnowledgeInfo>();
		}
	}

	public static ArrayList<KnowledgeInfo> searchField(String field, String value, int max) throws Exception {
		return SearchIndexHelper.searchField(field, value, max);
	}

	public static void rebuildIndex() throws Exception {
		SearchIndexHelper.rebuild(readKnowledge(true, ""));
	}

	/**
	 * Sets the content as UTF-8 bytes for a BLOB column, or as text for the column of a database
	 * that is not upgraded yet, and runs the statement. Content such a text column cannot hold
	 * offers the upgrade to a BLOB column, which then does the action; false tells so.
	 */
	private static boolean executeContentUpdate(PreparedStatement stat, int index, String content, String action,
			KnowledgeInfo info) throws Exception {
		boolean blob = stat.getParameterMetaData().getParameterType(index) == java.sql.Types.BLOB;
		if (blob) {
			stat.setBytes(index, content == null ? null : content.getBytes("UTF-8"));
		} else {
			stat.setString(index, content);
		}
		try {
			stat.executeUpdate();
			return true;
		} catch (SQLException ex) {
			// A subject or keywords too long for its column throws as any other failure.
			if (blob || !"22001".equals(ex.getSQLState())) {
				throw ex;
			}
		}
		stat.close();
		Upgrade1ChangeContentToBlob.upgrade(action, info);
		return false;
	}

	/**
	 * A content column's value: UTF-8 bytes in a BLOB, or text in a database that has not been
	 * upgraded yet.
	 */
	public static String readContent(ResultSet rs, int column) throws Exception {
		if (rs.getMetaData().getColumnType(column) == java.sql.Types.BLOB) {
			byte[] bytes = rs.getBytes(column);
			return bytes == null ? "" : new String(bytes, "UTF-8");
		}
		return java.util.Objects.toString(rs.getString(column), "");
	}

	/**
	 * Reads the items the condition picks, its parameters given as ids; without withContent the
	 * content is left null.
	 */
	private static ArrayList<KnowledgeInfo> readKnowledge(boolean withContent, String condition, int... ids) throws Exception {
		ArrayList<KnowledgeInfo> list = new ArrayList<KnowledgeInfo>();
		PreparedStatement stat = getConnection().prepareStatement(
				"SELECT id, subject, keywords" + (withContent ? ", content" : "") + " FROM pkb_knowledge" + condition);
		for (int i = 0; i < ids.length; i++) {
			stat.setInt(i + 1, ids[i]);
		}
		ResultSet rs = stat.executeQuery();
		while (rs.next()) {
			list.add(new KnowledgeInfo(rs.getInt(1), rs.getString(2), rs.getString(3), withContent ? readContent(rs, 4) : null));
		}
		rs.close();
		stat.close();
		return list;
	}
}
