package org.sf.pkb.util.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named tree of knodes. Knode names are unique within one KDom, so a knode can be found by name.
 */
public class KDom {
	private static Map<String, KDom> m_kdoms = new HashMap<String, KDom>();

	private List<KNode> m_roots = new ArrayList<KNode>();
	private Map<String, KNode> m_knodes = new HashMap<String, KNode>();

	public static synchronized KDom getKDom(String name) {
		KDom kdom = m_kdoms.get(name);
		if (kdom == null) {
			kdom = new KDom();
			m_kdoms.put(name, kdom);
		}
		return kdom;
	}

	/**
	 * A null parent adds a root knode.
	 */
	public KNode addKNode(KNode parent, String name) throws Exception {
		if (m_knodes.containsKey(name)) {
			throw new Exception("Error:Duplicate knode name: " + name);
		}
		KNode knode = new KNode(this, name);
		m_knodes.put(name, knode);
		if (parent == null) {
			m_roots.add(knode);
		} else {
			parent.addChild(knode);
		}
		return knode;
	}

	public KNode findByName(String name) {
		return m_knodes.get(name);
	}

	/**
	 * Runs the handlers of every knode, a parent before its children.
	 */
	public void fireEvent(KEvent kev) throws Exception {
		for (KNode root : new ArrayList<KNode>(m_roots)) {
			root.fireEvent(kev, true);
		}
	}
}
