/*
 * Copies the selected knowledge entries from the source database into the current one, then
 * rewrites links inside the copied content. For each selected item it reads the content by id. It
 * then saves that content over an existing entry with the same subject, or adds a new entry, and
 * records the old id against the new one in the map from WizardData. Entries whose content holds
 * file or image links, or links to other entries, are collected and handled after the loop, once
 * the source connection is closed. Entry links are rewritten through the id map, so they need
 * every item to have its new id first.
 */
package org.sf.pkb.gui.importpkb;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.contentprocess.ProcessHTMLContent;
import org.sf.pkb.contentprocess.forimport.ProcessHTMLContentForImportPKBFile;
import org.sf.pkb.contentprocess.forimport.ProcessTextContentForImportPKBFile;
import org.sf.pkb.contentprocess.forimport.ProcessTextHTMLContentForImportPKBLink;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.ProgressBarDialog;
import org.sf.pkb.util.P;
import org.sf.pkb.util.io.FileUtil;

public class ImportFromPKBThread extends GetListFromPKBThread {

	public ImportFromPKBThread(int max, ProgressBarDialog dialog) {
		super(max, dialog);
	}
	
	public ImportFromPKBThread(int max, ProgressBarDialog dialog, WizardData data) {
		super(max, dialog, data);
	}

	public void process() {
		try {
			update("Starting database ...", 0);
			m_db_helper.startDB();
			
			update("Import selected items ...", 5);
			
			ArrayList<KnowledgeInfo> listToImport = m_data.getSelectedList();
			ArrayList<KnowledgeInfo> listToPKBLink = new ArrayList<KnowledgeInfo>();
			ArrayList<KnowledgeInfo> listToFileLink = new ArrayList<KnowledgeInfo>();
			int totalToImport = listToImport.size();
			
			ResultSet rs = null;
			KnowledgeInfo info;
			String sql = "SELECT content FROM pkb_knowledge WHERE id = ?";
			String content;
			HashMap<Integer, Integer> oldNewIDMap = m_data.getOldNewIDMap();
			HashMap<String, KnowledgeInfo> currentPKB =  m_data.getCurrentPKB();
			int newID, countAdded = 0, countOverwrite = 0;
			KnowledgeInfo existInfo, newInfo;
			boolean needToProcessPKBLink, needToProcessFileLink;
			byte[] bytes;
			try {
				for (int i = 0; i < listToImport.size(); i++) {
					PreparedStatement stat = m_db_helper.getConnection().prepareStatement(sql);
					info = listToImport.get(i);
					stat.setInt(1, info.getId());
					rs = stat.executeQuery();
					content = "";
					if (rs.next()) {
						// The content column may come back as a BLOB or as text. BLOB bytes are
						// decoded as UTF-8, and a null value becomes an empty string.
						if(rs.getMetaData().getColumnType(1) == java.sql.Types.BLOB) {
							bytes = rs.getBytes(1);
							content = bytes == null ? "" : new String(bytes, "UTF-8");
						} else {
							content = java.util.Objects.toString(rs.getString(1), "");
						}
					}
					stat.close();
					rs.close();
					
					needToProcessPKBLink = false;
					needToProcessFileLink = false;
					if (content.indexOf("pkb://knowledge/get?id=") >=0
							|| content.indexOf("res://pkb/knowledge/get?id=") >=0) {
						needToProcessPKBLink = true;
					}
					if (content.indexOf("pkb://img/") >= 0
							|| content.indexOf("res://pkb/img/") >= 0
							|| content.indexOf("pkb://file/") >= 0
							|| content.indexOf("res://pkb/file/") >= 0
							) {
						needToProcessFileLink = true;
					}
					
					newID = -1;
					// The subject is the match key. An imported entry whose subject is already in
					// the current knowledge base is saved under that entry's existing id instead
					// of being added as a second entry.
					if (currentPKB.keySet().contains(info.getSubject())) {
						// overwrite
						existInfo = currentPKB.get(info.getSubject());
						newID = existInfo.getId();
						
						DBHelper.saveKnowledge(newID, info.getSubject(), info.getKeywords(), content);
						oldNewIDMap.put(info.getId(), newID);
						
						countOverwrite++;
						// Each running total is written to WizardData after every item, so the
						// totals cover the items done before any failure.
						m_data.setFinalCountOverwrite(countOverwrite);
					} else {
						// add new
						newID = DBHelper.addKnowledge(info.getSubject(), info.getKeywords(), content);
						oldNewIDMap.put(info.getId(), newID);
						
						countAdded++;
						m_data.setFinalCountAdded(countAdded);
					}
					
					if (needToProcessPKBLink) {
						// The copy carries the new id with the content as read from the source.
						// The later passes work on this content and store results under the new
						// id.
						newInfo = new KnowledgeInfo(newID, info.getSubject(), info.getKeywords(), content);
						listToPKBLink.add(newInfo);
					}
					if (needToProcessFileLink) {
						newInfo = new KnowledgeInfo(newID, info.getSubject(), info.getKeywords(), content);
						listToFileLink.add(newInfo);
					}
					
					// Import progress spans 5 to 75. For item 3 of 4, 5 + 70 * 3 / 4 = 57.5, which
					// rounds to 58.
					update("Import selected items ...", Math.round(5f + 70f * (i+1) / totalToImport));
				}
				// The caller tells the user of a failure that skipped the remaining items.
				m_done = true;
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				m_db_helper.closeConnection();
			}
			
			// Both link passes run even after a failure in the import loop, and they work on
			// whatever entries were collected up to that point.
			processFileLink(listToFileLink, 76, 85);
			processPKBLink(listToPKBLink, 86, 95, oldNewIDMap);

			update("Shutdown database ...", 96);
			m_db_helper.shutdownDB();
			
			update("Finished", 100);
		} catch (Exception ex) {
			ex.printStackTrace();
			update("Error occurs while importing!", 100);
		}
	}
	/**
	 * Rewrites links to other entries in each collected content through the old-to-new id map,
	 * then saves the result under the entry's new id. A failure on one entry is printed and the
	 * loop goes on to the next.
	 */
	private void processPKBLink(ArrayList<KnowledgeInfo> list, int start, int end, HashMap<Integer, Integer> map) {
		if (list == null || list.size() == 0) {
			update("Process pkb link end.", end);
			return;
		}
		
		ProcessTextHTMLContentForImportPKBLink processor = new ProcessTextHTMLContentForImportPKBLink();
		processor.OLD_NEW_ID_MAP = map;
		
		KnowledgeInfo info;
		String content;
		for (int i=0; i < list.size(); i++) {
			info = list.get(i);
			content = info.getContent();
			try {
				String newContent = processor.process(content);
				DBHelper.saveKnowledge(info.getId(), info.getSubject(), info.getKeywords(), newContent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Passes each collected content to the HTML or the plain-text import processor, chosen by
	 * ProcessHTMLContent.isHTML, with the source and destination resource directories set on it.
	 * It stops early and reports end when the list is empty, when no source resource directory
	 * resolves, or when the destination is null or exists but is not a directory. A missing
	 * destination is created with mkdirs.
	 */
	private void processFileLink(ArrayList<KnowledgeInfo> list, int start, int end) {
		update("Process file link ...", start);
		
		if (list == null || list.size() == 0) {
			update("Process file link end.", end);
			return;
		}

		File srcResDir = getPKBResourceDir(m_data.getDBLocation());
		if (srcResDir == null) {
			update("Process file link end.", end);
			return;
		}
		
		File destResDir = P.DIR.getPKBResourceDir();
		if (destResDir == null) {
			update("Process file link end.", end);
			return;
		}
		
		if (destResDir.exists() && !destResDir.isDirectory()) {
			update("Process file link end.", end);
			return;
		} else {
			if (!destResDir.exists()) {
				destResDir.mkdirs();
			}
		}
		
		ProcessTextContentForImportPKBFile textProcessor = new ProcessTextContentForImportPKBFile();
		textProcessor.IS_PROCESS_LINK = true;
		textProcessor.IMPORT_SRC_DIR = srcResDir;
		textProcessor.IMPORT_DEST_DIR = destResDir;
		
		ProcessHTMLContentForImportPKBFile htmlProcessor = new ProcessHTMLContentForImportPKBFile();
		htmlProcessor.IMPORT_SRC_DIR = srcResDir;
		htmlProcessor.IMPORT_DEST_DIR = destResDir;
		
		KnowledgeInfo info;
		String content;
		for (int i=0; i < list.size(); i++) {
			info = list.get(i);
			content = info.getContent();
			try {
				if (ProcessHTMLContent.isHTML(content)) {
					htmlProcessor.process(content);
				} else {
					textProcessor.process(content);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Finds the external resources directory of the source database. dbPath must be an existing
	 * directory, its parent is taken as the data directory and the grandparent as the base
	 * directory. The pkb-external-resources-base-dir setting is read from pkb_data.config in the
	 * data directory if that file exists, otherwise from pkb.config in the base directory. A
	 * missing piece, a blank setting, a path that is not an existing directory or any exception
	 * yields null.
	 */
	private File getPKBResourceDir(String dbPath) {
		try {
			// source database
			File dbDir = new File(dbPath);
			if (!dbDir.exists()) {
				return null;
			}
			if (!dbDir.isDirectory()) {
				return null;
			}

			File dataDir = dbDir.getParentFile();
			if (!dataDir.exists()) {
				return null;
			}
			if (!dataDir.isDirectory()) {
				return null;
			}

			File pkbBase = dataDir.getParentFile();

			File pkbDataConfig = new File(dataDir, "pkb_data.config");
			Properties propFromFile = null;
			String pkbExtResDir = "";
			if (pkbDataConfig.exists()) {
				propFromFile = new Properties();
				try (FileInputStream in = new FileInputStream(pkbDataConfig)) {
					propFromFile.load(in);
				}
				pkbExtResDir = propFromFile
						.getProperty("pkb-external-resources-base-dir");
			} else {
				if (!pkbBase.isDirectory()) {
					return null;
				}
				File pkbConfig = new File(pkbBase, "pkb.config");
				if (!pkbConfig.exists()) {
					return null;
				}

				propFromFile = new Properties();
				try (FileInputStream in = new FileInputStream(pkbConfig)) {
					propFromFile.load(in);
				}
				pkbExtResDir = propFromFile
						.getProperty("pkb-external-resources-base-dir");
			}

			if (pkbExtResDir.trim().length() == 0) {
				return null;
			}

			String replaceToken = "${pkb.base}";
			// The canonical path of the base directory is computed only when the token appears. It
			// is substituted before normalizePath runs.
			if (pkbExtResDir.indexOf(replaceToken) >= 0) {
				String pkbBaseDir = pkbBase.getCanonicalPath();
				pkbExtResDir = P.STR.replace(pkbExtResDir, replaceToken, pkbBaseDir, true);
			}
			
			pkbExtResDir = FileUtil.normalizePath(pkbExtResDir);
			
			File resDir = new File(pkbExtResDir);
			if (!resDir.exists()) {
				return null;
			}
			if (resDir.isDirectory()) {
				return resDir;
			}
			
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
