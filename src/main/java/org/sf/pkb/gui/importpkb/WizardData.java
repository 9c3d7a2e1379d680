/*
 * Holds the values that the import wizard's pages and threads pass to each other. These are the
 * source type and location, the source database path, the source's items and the user's selection,
 * this base's items keyed by subject, and a map from source ids to new ids. Setting either final
 * count can also raise the refresh flag, which nothing here lowers again.
 */
package org.sf.pkb.gui.importpkb;

import java.util.ArrayList;
import java.util.HashMap;

import org.sf.pkb.KnowledgeInfo;

/**
 * What the import wizard's pages and threads share during one run.
 */
public class WizardData {
	/** 1: a backup file, 2: a knowledge base folder (the source combo's index). */
	private int m_data_source_type = 0;
	private String m_data_source_location = "";
	private String m_db_location = "";
	/**
	 * Every item read from the source. The selected list is the subset chosen for import.
	 */
	private ArrayList<KnowledgeInfo> m_list = null;
	private ArrayList<KnowledgeInfo> m_selected_list = null;
	private HashMap<String, KnowledgeInfo> m_current_pkb = null;
	/**
	 * Maps a source item id to the id it received here. It starts empty.
	 */
	private HashMap<Integer, Integer> m_old_new_id_map = new HashMap<Integer, Integer>();
	private int m_final_count_added = 0;
	private int m_final_count_overwrite = 0;
	/**
	 * Only ever changes from false to true, because both count setters OR into it and no setter
	 * clears it.
	 */
	private boolean m_refresh_needed = false;
	private boolean m_finished = false;

	public int getDataSourceType() {
		return m_data_source_type;
	}

	public void setDataSourceType(int type) {
		m_data_source_type = type;
	}

	public String getDataSourceLocation() {
		return m_data_source_location;
	}

	public void setDataSourceLocation(String location) {
		m_data_source_location = location;
	}

	public String getDBLocation() {
		return m_db_location;
	}

	public void setDBLocation(String location) {
		m_db_location = location;
	}

	public ArrayList<KnowledgeInfo> getList() {
		return m_list;
	}

	public void setList(ArrayList<KnowledgeInfo> list) {
		m_list = list;
	}

	public ArrayList<KnowledgeInfo> getSelectedList() {
		return m_selected_list;
	}

	public void setSelectedList(ArrayList<KnowledgeInfo> list) {
		m_selected_list = list;
	}

	/** The items of this knowledge base by subject; null until the source page builds it. */
	public HashMap<String, KnowledgeInfo> getCurrentPKB() {
		return m_current_pkb;
	}

	public void setCurrentPKB(HashMap<String, KnowledgeInfo> map) {
		m_current_pkb = map;
	}

	public HashMap<Integer, Integer> getOldNewIDMap() {
		return m_old_new_id_map;
	}

	public void resetOldNewIDMap() {
		// A new map replaces the old one, so a reference taken earlier keeps the previous entries.
		m_old_new_id_map = new HashMap<Integer, Integer>();
	}

	public int getFinalCountAdded() {
		return m_final_count_added;
	}

	public void setFinalCountAdded(int count) {
		m_final_count_added = count;
		// The OR keeps an earlier true: setting 2 added and then 0 overwritten still leaves a
		// refresh needed.
		m_refresh_needed |= count > 0;
	}

	public int getFinalCountOverwrite() {
		return m_final_count_overwrite;
	}

	public void setFinalCountOverwrite(int count) {
		m_final_count_overwrite = count;
		m_refresh_needed |= count > 0;
	}

	/** True once anything was added or overwritten. */
	public boolean isRefreshNeeded() {
		return m_refresh_needed;
	}

	public boolean isFinished() {
		return m_finished;
	}

	public void setFinished(boolean finished) {
		m_finished = finished;
	}
}
