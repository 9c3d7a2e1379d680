/*
 * Checks the order in which listeners of one event are called. A fire with no node reaches the
 * main screen's two listeners first, in the order they were added, then the nav panel's, list
 * view's and content panel's.
 */
package org.sf.pkb.kevent;

import static org.junit.Assert.*;

import org.junit.Test;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

public class PKBEventTest {
	static StringBuilder log = new StringBuilder();

	static void add(String knode, final String tag) {
		PKBEvent.addKevListener(knode, "JOB5", new KListener() {
			public String getDesc() {
				return tag;
			}

			public boolean handle(KNode kn, KEvent kev) {
				log.append(tag);
				return true;
			}
		});
	}

	@Test
	public void order() {
		add(PKBEvent.KN_ContentPanel, "c");
		add(PKBEvent.KN_ListView, "l");
		add(PKBEvent.KN_MainScreen, "m");
		add(PKBEvent.KN_NavPanel, "n");
		add(PKBEvent.KN_MainScreen, "M");
		PKBEvent.fireEvent("JOB5");
		assertEquals("mMnlc", log.toString());
		// The log is shared and static, so it is cleared before the second fire, which is aimed at
		// the nav panel and must reach only its listener.
		log.setLength(0);
		PKBEvent.fireEvent(PKBEvent.KN_NavPanel, "JOB5", false);
		assertEquals("n", log.toString());
	}
}
