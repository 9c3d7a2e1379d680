package org.sf.pkb.util.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named node of a KDom tree. Its handlers run in the order they were added; with spread, its
 * children follow in the order they were added, each with its own descendants.
 */
public class KNode {
	private KDom m_kdom;
	private String m_name;
	private List<KNode> m_children = new ArrayList<KNode>();
	private Map<String, List<KListener>> m_listeners = new HashMap<String, List<KListener>>();

	KNode(KDom kdom, String name) {
		m_kdom = kdom;
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public KNode add(String name) throws Exception {
		return m_kdom.addKNode(this, name);
	}

	void addChild(KNode child) {
		m_children.add(child);
	}

	public void addListener(String eventName, KListener listener) {
		List<KListener> list = m_listeners.get(eventName);
		if (list == null) {
			list = new ArrayList<KListener>();
			m_listeners.put(eventName, list);
		}
		list.add(listener);
	}

	public void fireEvent(KEvent kev, boolean spread) throws Exception {
		List<KListener> list = m_listeners.get(kev.getName());
		if (list != null) {
			for (KListener listener : new ArrayList<KListener>(list)) {
				listener.handle(this, kev);
			}
		}
		if (spread) {
			for (KNode child : new ArrayList<KNode>(m_children)) {
				child.fireEvent(kev, true);
			}
		}
	}
}
