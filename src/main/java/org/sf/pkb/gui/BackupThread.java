package org.sf.pkb.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.sf.pkb.db.DBHelper;

/**
 * Writes a zip of the running database, made with Derby's online backup; its entries begin with
 * "db/", the form the import page and the restore read.
 */
public class BackupThread extends ProcessThread {
	private String m_file_name;

	public BackupThread(int max, ProgressBarDialog dialog, String fileName) {
		super(max, dialog);
		m_file_name = fileName;
	}

	public void process() {
		File tempDir = null;
		try {
			update("Backing up database ...", 5);
			tempDir = Files.createTempDirectory("pkb_backup").toFile();
			CallableStatement stat = DBHelper.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
			stat.setString(1, tempDir.getAbsolutePath());
			stat.execute();
			stat.close();

			update("Writing " + m_file_name + " ...", 50);
			// The copy lies in a folder named after the database folder, "db".
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(m_file_name))) {
				addToZip(zip, new File(tempDir, "db"), "db/");
			}
			update("Finished", 100);
			m_done = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			update("Error occurs during backup!", 100);
		} finally {
			if (tempDir != null) {
				RestoreThread.deleteDirectory(tempDir);
			}
		}
	}

	private void addToZip(ZipOutputStream zip, File dir, String entryPrefix) throws Exception {
		zip.putNextEntry(new ZipEntry(entryPrefix));
		zip.closeEntry();
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				addToZip(zip, file, entryPrefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(entryPrefix + file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}
}
