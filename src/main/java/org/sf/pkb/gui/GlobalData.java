package org.sf.pkb.gui;

import java.util.ArrayList;
import java.util.List;

import org.sf.pkb.KnowledgeInfo;

/**
 * What the window's parts share: the item shown now, the last search's words and its result.
 */
public class GlobalData {
	public static KnowledgeInfo currentInfo = null;
	/** Empty until the first search; an item added before it is put at the top of this list. */
	public static List<KnowledgeInfo> searchResult = new ArrayList<KnowledgeInfo>();
	public static String keywords = "";
}
