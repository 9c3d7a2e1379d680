package org.sf.pkb;

/**
 * One knowledge item. A null content means it has not been loaded from the database yet.
 */
public class KnowledgeInfo {
	private int m_id;
	private String m_subject;
	private String m_keywords;
	private String m_content;

	public KnowledgeInfo(int id, String subject, String keywords, String content) {
		m_id = id;
		m_subject = subject;
		m_keywords = keywords;
		m_content = content;
	}

	public int getId() {
		return m_id;
	}

	public void setId(int id) {
		m_id = id;
	}

	public String getSubject() {
		return m_subject;
	}

	public void setSubject(String subject) {
		m_subject = subject;
	}

	public String getKeywords() {
		return m_keywords;
	}

	public void setKeywords(String keywords) {
		m_keywords = keywords;
	}

	public String getContent() {
		return m_content;
	}

	public void setContent(String content) {
		m_content = content;
	}
}
