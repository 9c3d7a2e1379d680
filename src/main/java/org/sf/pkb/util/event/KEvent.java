package org.sf.pkb.util.event;

/**
 * An event fired through a KDom: its name picks the handlers, the two arguments travel with it.
 */
public class KEvent {
	private String m_name;
	private Object m_source;
	private Object m_data;

	public KEvent(String name, Object source, Object data) {
		m_name = name;
		m_source = source;
		m_data = data;
	}

	public String getName() {
		return m_name;
	}

	public Object getSource() {
		return m_source;
	}

	public Object getData() {
		return m_data;
	}
}
