/*
 * Restores from a backup zip on a ProcessThread under a ProgressBarDialog. restore asks for the
 * file and a confirmation, then opens the dialog, which blocks until process has ended. After that
 * it resets the current item and fires events so the views reload. process unpacks the zip's db/
 * entries into a temporary folder inside the data folder and checks that a database is there. It
 * then shuts Derby down, replaces db, deletes the index and rebuilds it. m_restored carries the
 * outcome from the worker back to restore.
 */
package org.sf.pkb.gui;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.util.P;

/**
 * Replaces the program's database with the one in a backup zip that BackupThread wrote, then
 * rebuilds the search index.
 */
public class RestoreThread extends ProcessThread {
	private String m_file_name;
	/**
	 * Written by the worker thread. It is read only after pb.open has returned, when that thread
	 * is no longer alive.
	 */
	private boolean m_restored = false;

	public RestoreThread(int max, ProgressBarDialog dialog, String fileName) {
		super(max, dialog);
		m_file_name = fileName;
	}

	/**
	 * File > Restore...: asks for a backup zip, confirms, restores it and refreshes the views.
	 */
	public static void restore() {
		String fileName;
		// In test mode a text input takes the place of the file chooser.
		if (P.BOT.underTestMode()) {
			fileName = P.BOT.showInputDialog(PKBMain.shell, "Backup file:", "Restore");
		} else {
			FileDialog fileDlg = new FileDialog(PKBMain.shell, SWT.OPEN);
			fileDlg.setText("Please choose pkb bakup file");
			fileDlg.setFilterNames(new String[] { "Zip Files", "All Files (*.*)" });
			fileDlg.setFilterExtensions(new String[] { "*.zip", "*.*" });
			fileName = fileDlg.open();
		}
		// The chooser returns null on cancel, and a blank name is treated the same way.
		if (fileName == null || fileName.trim().length() == 0) {
			return;
		}
		if (PKBMain.showWarningDialog("Restoring replaces your whole knowledge base with the backup\n\"" + fileName
				+ "\". Do you want to continue?") != SWT.YES) {
			return;
		}
		ProgressBarDialog pb = new ProgressBarDialog(PKBMain.shell);
		RestoreThread thread = new RestoreThread(100, pb, fileName);
		pb.registerProcessThread(thread);
		pb.open();

		// These run whether or not the restore succeeded. They clear the current item so no view
		// keeps showing an item from the replaced database.
		GlobalData.currentInfo = null;
		MainScreen.Widget.getKnowledgeNavPanel().refreshAutoCompleteKeywords();
		PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
		MainScreen.Widget.getKnowledgeNavPanel().getKnowledgeTreeComponent().reload();
		PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
		if (thread.m_restored) {
			PKBMain.showSuccessMessage("Restored!");
		} else {
			PKBMain.showErrorMessage("Cannot restore from " + fileName);
		}
	}

	/**
	 * The backup is unpacked and checked first, so a file that is not a backup leaves the database
	 * as it is.
	 */
	public void process() {
		File dataDir = new File(P.DIR.getPKBDataPath());
		File tempDir = null;
		try {
			update("Reading " + m_file_name + " ...", 5);
			// Created inside the data folder so that the final Files.move of db stays within one
			// file store, where a directory can be moved.
			tempDir = Files.createTempDirectory(dataDir.toPath(), "restore").toFile();
			// The trailing separator makes the prefix test reject a sibling such as restore123x
			// next to restore123.
			String tempPath = tempDir.getCanonicalPath() + File.separator;
			try (ZipFile zip = new ZipFile(m_file_name)) {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File target = new File(tempDir, entry.getName());
					// Skips entries outside db/, and any entry such as db/../../x whose canonical
					// path leaves the temporary folder.
					if (!entry.getName().startsWith("db/") || !target.getCanonicalPath().startsWith(tempPath)) {
						continue;
					}
					if (entry.isDirectory()) {
						target.mkdirs();
					} else {
						// Parents are made because a zip may list a file without separate
						// directory entries.
						target.getParentFile().mkdirs();
						try (InputStream in = zip.getInputStream(entry)) {
							// Files.copy fails when the target already exists, so a repeated entry
							// name aborts the restore.
							Files.copy(in, target.toPath());
						}
					}
				}
			}
			// Derby keeps service.properties in every database folder, so its absence means the
			// zip held no database.
			if (!new File(tempDir, "db" + File.separator + "service.properties").isFile()) {
				throw new Exception("No database in " + m_file_name);
			}

			update("Closing database ...", 40);
			// The connection is closed and Derby shut down so the old database files are released
			// before they are deleted.
			DBHelper.closeConnection();
			try {
				DriverManager.getConnection("jdbc:derby:" + dataDir.getPath() + File.separator + "db;shutdown=true");
			} catch (SQLException ex) {
				// Derby reports a database shut down with an exception.
			}
			deleteDirectory(new File(dataDir, "db"));
			// The index is deleted because it is rebuilt from the restored database below.
			deleteDirectory(new File(dataDir, "index"));
			Files.move(new File(tempDir, "db").toPath(), new File(dataDir, "db").toPath());

			update("Rebuilding index ...", 70);
			DBHelper.rebuildIndex();
			m_restored = true;
			update("Finished", 100);
		} catch (Exception ex) {
			ex.printStackTrace();
			update("Error occurs during restore!", 100);
		} finally {
			if (tempDir != null) {
				// The temporary folder is removed after both success and failure.
				deleteDirectory(tempDir);
			}
		}
	}

	/**
	 * Deletes depth-first, because File.delete removes only empty folders. A plain file has no
	 * listing and is deleted directly. Failed deletions are ignored.
	 */
	public static void deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child);
			}
		}
		dir.delete();
	}
}
