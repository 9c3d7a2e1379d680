package org.sf.pkb.util.event;

/**
 * A handler registered on a knode for one event name.
 */
public interface KListener {
	public String getDesc();

	public boolean handle(KNode knode, KEvent kev) throws Exception;
}
