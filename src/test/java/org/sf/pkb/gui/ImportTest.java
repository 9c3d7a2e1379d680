/*
 * Drives the import wizard, backup, restore and the content-column upgrade through the window
 * helpers of WindowTestBase, answering each dialog as it opens. Helpers build Derby databases and
 * knowledge base folders under the pkb.base directory. The tests then step the wizard page by
 * page, collecting message texts and table rows into one list that is compared at the end. Some
 * helpers point pkb.base at another folder for a while or replace the program's own database, so
 * the order in which they close, shut down, delete and recreate matters.
 */
package org.sf.pkb.gui;

import static org.junit.Assert.*;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.Test;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.importpkb.ImportFromDBHelper;
import org.sf.pkb.gui.importpkb.ImportFromPKBThread;
import org.sf.pkb.gui.importpkb.WizardData;
import org.sf.pkb.gui.importpkb.WizardImport;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.gui.mainscreen.treenav.KnowledgeTreeComponent;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.link.PKBLink;
import org.sf.pkb.link.PKBLinkHelper;
import org.sf.pkb.upgrade.Upgrade1ChangeContentToBlob;
import org.sf.pkb.util.P;

public class ImportTest extends WindowTestBase {

	static File base(String name) {
		// Every test file goes under the directory named by the pkb.base property, the same
		// property that source swaps so that the program saves its config elsewhere.
		return new File(System.getProperty("pkb.base"), name);
	}

	/** Creates a Derby database with the given content column and items, and shuts it down. */
	static void database(File db, String contentType, String... subjectsAndContents) throws Exception {
		// The arguments alternate subject, content, and every row gets the keywords 'imp'. The
		// identity column numbers rows 1, 2, 3 in insert order, and source relies on that when it
		// links to id 2.
		try (Connection conn = DriverManager.getConnection("jdbc:derby:" + db + ";create=true")) {
			conn.createStatement().execute("CREATE TABLE pkb_knowledge(id INT generated always as identity, "
					+ "subject VARCHAR(128), keywords VARCHAR(128), content " + contentType + ")");
			PreparedStatement stat = conn.prepareStatement("INSERT INTO pkb_knowledge(subject, keywords, content) VALUES (?, 'imp', ?)");
			for (int i = 0; i < subjectsAndContents.length; i += 2) {
				stat.setString(1, subjectsAndContents[i]);
				// A BLOB column is given the UTF-8 bytes; any other column type is given the
				// string as it is.
				if (contentType.equals("BLOB")) {
					stat.setBytes(2, subjectsAndContents[i + 1].getBytes("UTF-8"));
				} else {
					stat.setString(2, subjectsAndContents[i + 1]);
				}
				stat.executeUpdate();
			}
		}
		// Shutting the database down after filling it releases the directory, so a later open by
		// the importer or by the program sees the committed rows.
		new ImportFromDBHelper(db.getPath()).shutdownDB();
	}

	/** A knowledge base folder: pkb.jar, the pkb.config that the program saves there, resources, data/db. */
	static File source(String name, String existing) throws Exception {
		// existing names a subject that the current database also holds. The rows are the existing
		// one (id 1), "<name> target" (id 2) and "<name> linker", whose content links to id 2; an
		// import must rewrite that link to the target's new id.
		File dir = base(name);
		new File(dir, "resources/pics").mkdirs();
		Files.write(new File(dir, "resources/pics/a.png").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(dir, "pkb.jar").toPath(), new byte[0]);
		String own = System.getProperty("pkb.base");
		// pkb.base points at the new folder only while preferences are loaded and saved, which
		// puts a pkb.config there; the finally block restores the own base and reloads its
		// preferences even if saving fails.
		System.setProperty("pkb.base", dir.getPath());
		try {
			PreferenceDialog.loadProperties();
			PreferenceDialog.saveProperties();
		} finally {
			System.setProperty("pkb.base", own);
			PreferenceDialog.loadProperties();
		}
		database(new File(dir, "data/db"), "BLOB", existing, "theirs", name + " target", "img pkb://img/pics/a.png",
				name + " linker", "see pkb://knowledge/get?id=2");
		return dir;
	}

	static File backup(String name) {
		File zip = base(name);
		// Callers read the zip right after open returns, so the backup thread is expected to have
		// finished by then.
		ProgressBarDialog pb = new ProgressBarDialog(shell);
		pb.registerProcessThread(new BackupThread(100, pb, zip.getPath()));
		pb.open();
		return zip;
	}

	static WizardImport wizard(Shell dialog) {
		// The shell's data holds the WizardDialog, and the wizard is reached through its current
		// page.
		return (WizardImport) ((WizardDialog) dialog.getData()).getCurrentPage().getWizard();
	}

	static List<String> next(Shell dialog, String... answers) {
		// Presses Next and answers, in order, the message boxes that open, returning their texts.
		return answering(() -> click(findText(dialog, IDialogConstants.NEXT_LABEL)), answers);
	}

	/** Chooses the source on the first page; a backup file's path is asked for in a dialog. */
	static void source(Shell dialog, int type, String location) {
		Combo combo = find(P.BOT.WIZARDimport_PAGEselectSource_selectSource);
		combo.select(type);
		// Combo index 1 is a backup file, whose selection listener opens an input dialog for the
		// path; other indexes, such as 2 for a folder, take the path in the page's first text
		// field.
		if (type == 1) {
			answering(() -> combo.notifyListeners(SWT.Selection, new Event()), input -> {
				all(input, Text.class).get(0).setText(location);
				click(findText(input, "OK"));
			});
		} else {
			all(dialog, Text.class).get(0).setText(location);
		}
	}

	static Table table(Shell dialog) {
		return all(dialog, Table.class).get(0);
	}

	static void menu(Shell dialog, String item) {
		// Clicks every context menu item whose text matches exactly; a text that matches nothing
		// clicks nothing.
		for (MenuItem each : table(dialog).getMenu().getItems()) {
			if (each.getText().equals(item)) {
				click(each);
			}
		}
	}

	/** The rows as "subject:checked". */
	static List<String> rows(Shell dialog) {
		List<String> rows = new ArrayList<String>();
		for (TableItem item : table(dialog).getItems()) {
			rows.add(item.getText() + ":" + item.getChecked());
		}
		return rows;
	}

	@Test
	public void importFromFolder() throws Exception {
		DBHelper.addKnowledge("Folder existing", "k", "mine");
		File src = source("Folder", "Folder existing");
		List<String> seen = new ArrayList<String>();
		// Next with no source chosen, then with a folder that has no database, gives the first two
		// messages. The right folder lists its three rows with the already existing subject
		// unchecked. Select none then gives "Please choose items to import.", and after Select
		// none existing items only, Next asks to confirm the 2 new items.
		answering(() -> click(find(P.BOT.MENU_File_import)), dialog -> {
			seen.addAll(next(dialog, "OK"));
			source(dialog, 2, base("nowhere").getPath());
			seen.addAll(next(dialog, "OK"));
			source(dialog, 2, src.getPath());
			next(dialog);
			seen.addAll(rows(dialog));
			menu(dialog, "Select none");
			seen.addAll(next(dialog, "OK"));
			menu(dialog, "Select none existing items only");
			seen.addAll(next(dialog, "Yes"));
			seen.add(all(dialog, Label.class).stream().map(l -> l.getText())
					.filter(t -> t.contains("added")).findFirst().get());
			click(findText(dialog, IDialogConstants.FINISH_LABEL));
		});
		assertEquals(List.of("Please select an import source.", "Directory does not contain any PKB database.",
				"Folder existing:false", "Folder linker:true", "Folder target:true", "Please choose items to import.",
				"You have chosen 2 items, continue?", "2 item(s) added, 0 item(s) overwritten."), seen);
		KnowledgeInfo linker = DBHelper.searchField("subject", "Folder linker", 1).get(0);
		// substring(4) drops "see " and keeps the link, which must now lead to the imported target
		// under its new id.
		String link = DBHelper.getKnowledgeContent(linker.getId()).substring(4);
		assertEquals("Folder target", PKBLinkHelper.click(new PKBLink(link)).get(0).getSubject());
		// The existing subject was left unchecked, so the local item keeps its own content "mine".
		assertEquals("mine", DBHelper.getKnowledgeContent(DBHelper.searchField("subject", "Folder existing", 1).get(0).getId()));
		assertTrue(new File(P.DIR.getPKBResourcePath(), "pics/a.png").isFile());

		// A source whose content column is text, with an item that holds none.
		File textSource = base("Foldertext/data/db");
		database(textSource, "VARCHAR(32672)", "Folder empty", null, "Folder after", "after");
		WizardData data = new WizardData();
		data.setDBLocation(textSource.getPath());
		// An empty current map makes no item count as existing, and the selection names source
		// rows 1 and 2 directly, without the wizard; the item with null content must not stop the
		// next one from being imported.
		data.setCurrentPKB(new HashMap<String, KnowledgeInfo>());
		data.setSelectedList(new ArrayList<KnowledgeInfo>(List.of(new KnowledgeInfo(1, "Folder empty", "imp", null),
				new KnowledgeInfo(2, "Folder after", "imp", null))));
		ProgressBarDialog pb = new ProgressBarDialog(shell);
		pb.registerProcessThread(new ImportFromPKBThread(100, pb, data));
		pb.open();
		assertEquals("after", DBHelper.getKnowledgeContent(DBHelper.searchField("subject", "Folder after", 1).get(0).getId()));
	}

	@Test
	public void importFromBackup() throws Exception {
		int id = DBHelper.addKnowledge("Backup kept", "k", "kept content");
		// The backup is taken while "Backup kept" exists and that item is deleted afterwards, so
		// it is the only row that the wizard checks.
		File zip = backup("backup.zip");
		DBHelper.deleteKnowledge(id);
		File notZip = base("backup.txt");
		Files.writeString(notZip.toPath(), "not a zip");
		List<String> seen = new ArrayList<String>();
		File[] temp = new File[1];
		answering(() -> click(find(P.BOT.MENU_File_import)), dialog -> {
			source(dialog, 1, notZip.getPath());
			seen.addAll(next(dialog, "OK"));
			source(dialog, 1, zip.getPath());
			next(dialog);
			// The zip is unpacked into a temporary folder two levels above the database location,
			// kept here to check that Finish removes it.
			temp[0] = new File(wizard(dialog).data.getDBLocation()).getParentFile().getParentFile();
			seen.addAll(rows(dialog).stream().filter(row -> row.endsWith("true")).toList());
			seen.addAll(next(dialog, "Yes"));
			click(findText(dialog, IDialogConstants.FINISH_LABEL));
		});
		assertEquals(List.of("Error process file " + notZip.getPath(), "Backup kept:true", "You have chosen 1 item, continue?"), seen);
		assertEquals("kept content", DBHelper.getKnowledgeContent(DBHelper.searchField("subject", "Backup kept", 1).get(0).getId()));
		assertTrue(temp[0].getName().startsWith("pkb_temp"));
		assertFalse(temp[0].exists());
	}

	@Test
	public void itemPage() throws Exception {
		DBHelper.addKnowledge("Page existing", "k", "mine");
		File src = source("Page", "Page existing");
		List<List<String>> seen = new ArrayList<List<String>>();
		answering(() -> click(find(P.BOT.MENU_File_import)), dialog -> {
			source(dialog, 2, src.getPath());
			next(dialog);
			// Each menu action is applied to the rows as the previous one left them; Reverse
			// selection after Select none existing items only gives the same rows as Select
			// existing items only.
			for (String item : new String[] { "Select all", "Select none", "Select existing items only",
					"Select none existing items only", "Reverse selection" }) {
				menu(dialog, item);
				seen.add(rows(dialog));
			}
			// Row 2 is the target, whose content is the image link shown in the view dialog.
			table(dialog).setSelection(2);
			answering(() -> menu(dialog, "View content"), view -> {
				seen.add(List.of(all(view, Text.class).get(0).getText()));
				click(findText(view, "OK"));
			});
			Text filter = all(table(dialog).getParent(), Text.class).get(0);
			// The filter runs on key up and ignores case, so "LINK" leaves only the linker row,
			// which keeps the unchecked state from Reverse selection.
			filter.setText("LINK");
			key(filter, SWT.KeyUp, 'k', 0);
			seen.add(rows(dialog));
			answering(() -> click(findText(dialog, IDialogConstants.CANCEL_LABEL)), "Yes");
		});
		assertEquals(List.of("Page existing:true", "Page linker:true", "Page target:true"), seen.get(0));
		assertEquals(List.of("Page existing:false", "Page linker:false", "Page target:false"), seen.get(1));
		assertEquals(List.of("Page existing:true", "Page linker:false", "Page target:false"), seen.get(2));
		assertEquals(List.of("Page existing:false", "Page linker:true", "Page target:true"), seen.get(3));
		assertEquals(List.of("Page existing:true", "Page linker:false", "Page target:false"), seen.get(4));
		assertEquals(List.of("img pkb://img/pics/a.png"), seen.get(5));
		assertEquals(List.of("Page linker:false"), seen.get(6));
	}

	@Test
	public void backupWritesDatabaseZip() throws Exception {
		DBHelper.addKnowledge("Zipped saved", "k", "c");
		try (ZipFile zip = new ZipFile(backup("zipped.zip"))) {
			// Every entry lies under db/, including Derby's service.properties; adding an item
			// afterwards shows that the database still works after the backup.
			assertNotNull(zip.getEntry("db/service.properties"));
			assertTrue(zip.stream().allMatch(entry -> entry.getName().startsWith("db/")));
		}
		assertNotNull(DBHelper.getKnowledgeByID(DBHelper.addKnowledge("Zipped after", "k", "c")));
	}

	@Test
	public void restore() throws Exception {
		int kept = DBHelper.addKnowledge("Restore kept", "k", "kept");
		int parent = DBHelper.addKnowledge("Restore parent", "k", "p");
		DBHelper.addKnowledge("Restore other", "k", "o");
		// The tree is refreshed so that the new items appear before being dragged; the kept item
		// under its parent is saved before the backup, and the moves and additions made afterwards
		// must be undone by the restore.
		PKBEvent.fireEvent(PKBEvent.KN_TreeView, PKBEvent.EV_REFRESH, false);
		MainWindowTest.dragInTree("Restore kept", "Restore parent");
		KnowledgeTreeComponent component = MainScreen.Widget.getKnowledgeNavPanel().getKnowledgeTreeComponent();
		component.save();
		File zip = backup("restore.zip");
		MainWindowTest.dragInTree("Restore parent", "Restore other");
		int later = DBHelper.addKnowledge("Restore later", "k", "later");
		List<String> seen = answering(() -> click(find(P.BOT.MENU_File_restore)), input -> {
			all(input, Text.class).get(0).setText(zip.getPath());
			click(findText(input, "OK"));
		}, press("Yes"), press("OK"));
		// The path dialog, the Yes confirmation and the OK on the result each collect text; the
		// third text is the result message.
		assertEquals("Restored!", seen.get(2));
		// The kept id must come back exactly once among up to five subject hits.
		assertEquals(1, DBHelper.searchField("subject", "Restore kept", 5).stream().filter(info -> info.getId() == kept).count());
		assertNull(DBHelper.getKnowledgeByID(later));
		assertTrue(DBHelper.search("later").stream().noneMatch(info -> info.getSubject().equals("Restore later")));
		Tree tree = find(P.BOT.WIDGET_TreeView_tree);
		assertEquals("Restore kept", MainWindowTest.treeItem(tree, "Restore parent").getItem(0).getText());
		assertEquals(0, MainWindowTest.treeItem(tree, "Restore other").getItemCount());
		component.save();
		PreparedStatement stat = DBHelper.getConnection().prepareStatement("SELECT parent_id FROM pkb_tree WHERE id = ?");
		// Each pair is an item id and its expected parent id in the saved tree, with 0 for a
		// top-level item.
		for (int[] idAndParent : new int[][] { { kept, parent }, { parent, 0 } }) {
			stat.setInt(1, idAndParent[0]);
			ResultSet rs = stat.executeQuery();
			assertTrue(rs.next());
			assertEquals(idAndParent[1], rs.getInt(1));
		}
	}

	/** Replaces the program's database with one whose content column is text, as older ones have. */
	static void oldDatabase(String subject, String content) throws Exception {
		File db = new File(P.DIR.getPKBDataPath(), "db");
		// The program's connection is closed before Derby shuts down and the directory is deleted,
		// so that neither step finds the files still open.
		DBHelper.closeConnection();
		new ImportFromDBHelper(db.getPath()).shutdownDB();
		RestoreThread.deleteDirectory(db);
		database(db, "VARCHAR(32672)", subject, content);
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs the action while a user keeps pressing Return, which answers a native message box. */
	static void pressingReturn(Action action) throws Exception {
		boolean[] done = new boolean[1];
		// Presses Return about once a second until the action ends; the list gets focus first so
		// the keys go to the program's window.
		Thread user = new Thread(() -> {
			try {
				Robot robot = new Robot();
				while (!done[0]) {
					robot.delay(1000);
					robot.keyPress(KeyEvent.VK_ENTER);
					robot.keyRelease(KeyEvent.VK_ENTER);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		((Control) find(P.BOT.WIDGET_ListView_list)).setFocus();
		user.start();
		try {
			action.run();
		} finally {
			// Setting the flag and joining stops the presser before the test goes on, so no stray
			// Return reaches a later dialog.
			done[0] = true;
			user.join();
		}
	}

	@Test
	public void upgrade() throws Exception {
		oldDatabase("Upg6 old", "old text");
		// Upgrading turns the content column into a BLOB, keeps the row, and leaves nothing to
		// upgrade.
		pressingReturn(Upgrade1ChangeContentToBlob::upgrade);
		assertFalse(Upgrade1ChangeContentToBlob.needToUpgrade());
		KnowledgeInfo info = DBHelper.search("old").get(0);
		assertEquals("Upg6 old", info.getSubject());
		assertEquals("old text", DBHelper.getKnowledgeContent(info.getId()));

		oldDatabase("Upg6 old", "old text");
		// A pending save that the new table cannot hold leaves the old table and its rows.
		ProgressBarDialog pb = new ProgressBarDialog(shell);
		pb.registerProcessThread(new Upgrade1ChangeContentToBlob(100, pb, "save", new KnowledgeInfo(1, "s".repeat(129), "imp", "new")));
		pb.open();
		assertTrue(Upgrade1ChangeContentToBlob.needToUpgrade());
		assertEquals("old text", DBHelper.getKnowledgeContent(1));
		// 40000 characters is more than the old VARCHAR(32672) column holds, so this save needs
		// the upgrade.
		String longContent = "y".repeat(40000);
		int[] result = new int[1];
		// Return answers No to the upgrade that the save offers.
		pressingReturn(() -> result[0] = DBHelper.saveKnowledge(1, "Upg6 old", "imp", longContent));
		// With the upgrade declined, the save gives -10 and leaves the old content in place.
		assertEquals(-10, result[0]);
		assertEquals("old text", DBHelper.getKnowledgeContent(1));
		pb = new ProgressBarDialog(shell);
		// This time the pending save fits the new table, so the upgrade goes through and the long
		// content is stored.
		pb.registerProcessThread(new Upgrade1ChangeContentToBlob(100, pb, "save", new KnowledgeInfo(1, "Upg6 old", "imp", longContent)));
		pb.open();
		assertEquals(longContent, DBHelper.getKnowledgeContent(DBHelper.search("old").get(0).getId()));
	}
}
