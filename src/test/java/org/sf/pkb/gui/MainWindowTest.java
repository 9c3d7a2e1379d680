/*
 * Exercises the main window as a user would, working through the lookup, click, type and
 * dialog-answering helpers of WindowTestBase. It covers adding, searching, viewing, editing and
 * deleting items, following links and history, reordering tabs, keyword completion, preferences,
 * find and tree dragging. Widgets are found by their P.BOT ids. What the content browser shows is
 * read back from P.BOT.DATA_browser_setText and DATA_browser_setUrl rather than from the page.
 * Each test uses subjects with its own first word, and ImportTest reuses the static tree helpers.
 */
package org.sf.pkb.gui;

import static org.junit.Assert.*;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.gui.mainscreen.treenav.KnowledgeTreeComponent;
import org.sf.pkb.link.PKBFileLink;
import org.sf.pkb.util.P;

public class MainWindowTest extends WindowTestBase {

	/** Adds an item as a user does, keywords left blank when null; gives the dialogs' messages. */
	static List<String> add(String subject, String keywords, String content) {
		return answering(() -> {
			click(P.BOT.WIDGET_ContentViewComposite_toolbar_btn_add);
			type(P.BOT.WIDGET_ContentEditComposite_txt_subject, subject);
			type(P.BOT.WIDGET_ContentEditComposite_txt_keywords, keywords == null ? "" : keywords);
			// A FocusOut event runs the keywords field's focus handling, which the add test shows
			// fills blank keywords from the subject.
			find(P.BOT.WIDGET_ContentEditComposite_txt_keywords).notifyListeners(SWT.FocusOut, new Event());
			type(P.BOT.WIDGET_ContentEditComposite_stxt_content, content);
			click(P.BOT.WIDGET_ContentEditComposite_toolbar_btn_add);
		}, "OK");
	}

	static int addItem(String subject, String content) {
		add(subject, "k", content);
		// The id is read from GlobalData.currentInfo, which after an add holds the new item.
		return GlobalData.currentInfo.getId();
	}

	static void search(String words) {
		type(P.BOT.WIDGET_NavPanel_txt_search, words);
		// The search runs on a key-up event for Return in the search box.
		key(find(P.BOT.WIDGET_NavPanel_txt_search), SWT.KeyUp, SWT.CR, 0);
	}

	static org.eclipse.swt.widgets.List list() {
		return find(P.BOT.WIDGET_ListView_list);
	}

	/** Searches for the subject and chooses it in the list, in view mode. */
	static void show(String subject) {
		// Leaves edit mode first, answering No to the save prompt if it appears; the quoted
		// subject is searched as a phrase, and the item is then picked by its index in the result
		// list.
		answering(() -> click(P.BOT.WIDGET_ContentEditComposite_toolbar_btn_view), "No");
		search("\"" + subject + "\"");
		list().setSelection(list().indexOf(subject));
		list().notifyListeners(SWT.Selection, new Event());
		dispatch();
	}

	static String shown() {
		return P.BOT.DATA_browser_setText;
	}

	static boolean inTree(String subject) {
		return inTree(((Tree) find(P.BOT.WIDGET_TreeView_tree)).getItems(), subject);
	}

	/**
	 * Searches depth first through every level of the tree, not just the top.
	 */
	static boolean inTree(TreeItem[] items, String subject) {
		for (TreeItem item : items) {
			if (item.getText().equals(subject) || inTree(item.getItems(), subject)) {
				return true;
			}
		}
		return false;
	}

	/** A tool item by its text or tool tip. */
	static ToolItem toolItem(String text) {
		// get throws when no tool item matches, which is how start checks that each button is
		// present.
		return all(shell, ToolItem.class).stream()
				.filter(item -> text.equals(item.getText()) || text.equals(item.getToolTipText())).findFirst().get();
	}

	@Test
	public void start() {
		assertTrue(shell.isVisible());
		assertTrue(find(P.BOT.WIDGET_NavPanel_txt_search) instanceof Text);
		assertEquals(List.of("Search", "Content"), tabTexts());
		for (String text : new String[] { "Search", "Edit", "Add", "Delete", "Backward", "Forward" }) {
			toolItem(text);
		}
		assertTrue(find(P.BOT.WIDGET_Content_browser) instanceof Browser);
	}

	@Test
	public void add() {
		assertEquals(List.of("Added!"), add("Added new item", null, "added body"));
		// Blank keywords become the subject in lower case with a trailing space.
		assertEquals("added new item ", ((Text) find(P.BOT.WIDGET_ContentEditComposite_txt_keywords)).getText());
		assertEquals("Added new item", list().getItem(0));
		assertEquals("Added new item", GlobalData.currentInfo.getSubject());
		assertEquals(List.of("Subject cannot be empty!"), add("", "k", "c"));
		assertTrue(add("Added new item", "k", "c").get(0).startsWith("Duplicate subject"));
	}

	@Test
	public void search() {
		add("Searched zebu", "zebu", "a zebu grazes");
		click(P.BOT.WIDGET_ContentEditComposite_toolbar_btn_view);
		// Another tab is shown first to check that a search switches the panel back to Search.
		folder().setSelection(1);
		search("zebu");
		assertEquals("Search", folder().getSelection().getText());
		assertEquals(List.of("Searched zebu"), Arrays.asList(list().getItems()));
		assertTrue(shown().contains("<span style=\"background-color:yellow\">zebu</span> grazes"));
		search("qqzzxx");
		assertTrue(shown().contains("Your search did not match any documents"));
		// A query that looks like a host name is opened as an http URL instead of being searched.
		search("example.com");
		assertEquals("http://example.com", P.BOT.DATA_browser_setUrl);
	}

	@Test
	public void view() {
		int html = addItem("Viewed html", "<html><body><b>bold</b></body></html>");
		addItem("Viewed plain", "x < y\nsee pkb://knowledge/get?id=" + html);
		addItem("Viewed url", "http://www.example.com/a?b=1");
		show("Viewed plain");
		// Plain content is HTML-escaped with line breaks turned into <br>, and a knowledge link
		// becomes an anchor labelled with the target's subject; HTML content is shown as it is,
		// and a URL is loaded.
		assertTrue(shown(), shown().contains("x &lt; y<br>"));
		assertTrue(shown().contains("<a href=\"pkb://knowledge/get?id=" + html + "\">Viewed html</a>"));
		show("Viewed html");
		assertEquals("<html><body><b>bold</b></body></html>", shown());
		show("Viewed url");
		assertEquals("http://www.example.com/a?b=1", P.BOT.DATA_browser_setUrl);
	}

	@Test
	public void editAndSave() throws Exception {
		int id = addItem("Edited before", "edited body");
		show("Edited before");
		click(toolItem("Edit"));
		ToolItem save = find(P.BOT.WIDGET_ContentEditComposite_toolbar_btn_save);
		// Save stays disabled until the content changes.
		assertFalse(save.getEnabled());
		type(P.BOT.WIDGET_ContentEditComposite_stxt_content, "changed body");
		assertTrue(save.getEnabled());
		type(P.BOT.WIDGET_ContentEditComposite_txt_subject, "Edited after");
		assertEquals(List.of("Saved!"), answering(() -> click(save), "OK"));
		assertTrue(Arrays.asList(list().getItems()).contains("Edited after"));
		assertTrue(inTree("Edited after"));
		assertEquals("changed body", DBHelper.getKnowledgeContent(id));
		type(P.BOT.WIDGET_ContentEditComposite_txt_subject, "Edited again");
		// Leaving edit mode with an unsaved subject asks to save, and No keeps the subject that
		// was stored before.
		assertEquals(List.of("Do you want to save the knowledge?"),
				answering(() -> click(P.BOT.WIDGET_ContentEditComposite_toolbar_btn_view), "No"));
		assertEquals("Edited after", DBHelper.getKnowledgeByID(id).getSubject());
	}

	@Test
	public void delete() throws Exception {
		int id = addItem("Deleted doomed", "deleted body");
		show("Deleted doomed");
		List<String> messages = answering(() -> click(P.BOT.WIDGET_ContentViewComposite_toolbar_btn_delete), "Yes");
		assertTrue(messages.get(0).contains("Deleted doomed"));
		assertNull(DBHelper.getKnowledgeByID(id));
		assertFalse(Arrays.asList(list().getItems()).contains("Deleted doomed"));
		assertFalse(inTree("Deleted doomed"));
		// With nothing selected after the deletion, delete only reports that a knowledge item must
		// be chosen.
		assertEquals(List.of("Please select a knowledge to delete!"),
				answering(() -> click(P.BOT.WIDGET_ContentViewComposite_toolbar_btn_delete), "OK"));
	}

	@Test
	public void links() {
		int target = addItem("Linked target", "the target");
		addItem("Linked source", "go pkb://knowledge/get?id=" + target);
		show("Linked source");
		Browser browser = find(P.BOT.WIDGET_Content_browser);
		// waitFor retries the script until execute reports success, which needs the page to be
		// loaded; the click then has to make the target current.
		waitFor(() -> browser.execute("document.querySelector('a').click()"));
		waitFor(() -> GlobalData.currentInfo.getId() == target);
		assertEquals(target, GlobalData.currentInfo.getId());
		assertTrue(shown().contains("the target"));
	}

	@Test
	public void history() {
		addItem("History first", "one");
		addItem("History second", "two");
		show("History first");
		show("History second");
		ToolItem back = toolItem("Backward");
		ToolItem forward = toolItem("Forward");
		assertTrue(back.getEnabled());
		// The Backward button's menu lists earlier items, and choosing one jumps straight there
		// and enables Forward.
		click(Arrays.stream(back.getParent().getMenu().getItems()).filter(item -> item.getText().equals("History first")).findFirst().get());
		assertEquals("History first", GlobalData.currentInfo.getSubject());
		assertTrue(shown().contains("one"));
		assertTrue(forward.getEnabled());
		click(forward);
		assertEquals("History second", GlobalData.currentInfo.getSubject());
		assertTrue(shown().contains("two"));
		click(back);
		assertEquals("History first", GlobalData.currentInfo.getSubject());
	}

	static CTabFolder folder() {
		return (CTabFolder) list().getParent();
	}

	static List<String> tabTexts() {
		return Arrays.stream(folder().getItems()).map(item -> item.getText()).toList();
	}

	/**
	 * Drags with the real mouse from the middle of one area of the control to the middle of
	 * another. The pointer moves in another thread, as a user's would, while this one runs the loop.
	 */
	static void drag(Control control, Rectangle from, Rectangle to) {
		// Start and end are the centres of the two areas in screen coordinates; for from.x 10 and
		// width 40 the start is x 30.
		Point start = control.toDisplay(from.x + from.width / 2, from.y + from.height / 2);
		Point end = control.toDisplay(to.x + to.width / 2, to.y + to.height / 2);
		shell.forceActive();
		dispatch();
		Thread user = new Thread(() -> {
			try {
				Robot robot = new Robot();
				robot.setAutoDelay(50);
				robot.mouseMove(start.x, start.y);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				for (int step = 1; step <= 10; step++) {
					// The pointer moves in ten equal steps, and at step 10 the integer arithmetic
					// lands exactly on the end point.
					robot.mouseMove(start.x + (end.x - start.x) * step / 10, start.y + (end.y - start.y) * step / 10);
				}
				robot.delay(500);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		user.start();
		// Waiting keeps the event loop running until the robot thread finishes, so the native drag
		// events reach the control.
		waitFor(() -> !user.isAlive());
		dispatch();
	}

	static void mouseEvent(Control control, int type, int x, int y) {
		// A synthetic left-button event delivered straight to the control's listeners, without the
		// operating system.
		Event event = new Event();
		event.x = x;
		event.y = y;
		event.button = 1;
		control.notifyListeners(type, event);
	}

	@Test
	public void tabsReorderCloseShowAll() {
		// Content dragged onto Search: the drag starts where the pointer is.
		Rectangle from = folder().getItem(1).getBounds();
		Rectangle to = folder().getItem(0).getBounds();
		display.setCursorLocation(folder().toDisplay(from.x + from.width / 2, from.y + from.height / 2));
		// The drag handler reads the pointer position, so the cursor is placed on the Content tab
		// before DragDetect is sent.
		mouseEvent(folder(), SWT.DragDetect, 0, 0);
		mouseEvent(folder(), SWT.MouseMove, to.x + to.width / 2, to.y + to.height / 2);
		mouseEvent(folder(), SWT.MouseUp, to.x + to.width / 2, to.y + to.height / 2);
		assertEquals(List.of("Content", "Search"), tabTexts());
		// The new tab order is saved as a preference at once.
		assertEquals("Content,Search", PreferenceDialog.getProperty("nav-panel-tabs-at-startup"));
		folder().setSelection(0);
		Rectangle close = folder().getItem(0).getBounds();
		for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
			// Eight pixels in from the tab's right edge is where the tab's close control is
			// clicked.
			mouseEvent(folder(), type, close.x + close.width - 8, close.y + close.height / 2);
		}
		waitFor(() -> folder().getItemCount() == 1);
		assertEquals(List.of("Search"), tabTexts());
		// The folder's first menu item brings back every closed tab in the default order and saves
		// that order.
		click(folder().getMenu().getItem(0));
		assertEquals(List.of("Search", "Content"), tabTexts());
		assertEquals("Search,Content", PreferenceDialog.getProperty("nav-panel-tabs-at-startup"));
	}

	@Test
	public void keywordCompletion() {
		add("Completion item", "quokkaword", "completion body");
		Text box = find(P.BOT.WIDGET_NavPanel_txt_search);
		box.setText("quok");
		box.setSelection(4);
		// With "quok" typed and the caret at 4, a key press opens the proposal popup in a separate
		// shell, so every shell is scanned until a visible table appears.
		key(box, SWT.KeyDown, 'k', 0);
		Table[] proposals = new Table[1];
		waitFor(() -> {
			for (Shell popup : display.getShells()) {
				all(popup, Table.class).forEach(table -> proposals[0] = table);
			}
			return proposals[0] != null && proposals[0].isVisible();
		});
		assertEquals("quokkaword", proposals[0].getItem(0).getText());
		proposals[0].getShell().close();
	}

	@Test
	public void preferences() throws Exception {
		addItem("Prefs prefs", "pelican pkb://img/pics/p.png");
		show("Prefs prefs");
		assertTrue(shown().contains("background-color:yellow"));
		try {
			answering(() -> click(findText(shell, "&Preferences...")), dialog -> {
				((Button) findText(dialog, "Highlight search keywords")).setSelection(false);
				((Button) findText(dialog, "Do not wrap lines when viewing")).setSelection(true);
				((Button) findText(dialog, "Do not wrap lines when editing")).setSelection(true);
				// The first text field holds the resource directory, where ${pkb.base} must expand
				// to the base directory, as the image path checked below shows.
				all(dialog, Text.class).get(0).setText("${pkb.base}/res2");
				click(findText(dialog, "OK"));
			});
			assertFalse(shown().contains("background-color:yellow"));
			assertTrue(shown().contains("white-space:nowrap"));
			assertTrue(shown().contains(new File(System.getProperty("pkb.base"), "res2").getCanonicalPath() + "/pics/p.png"));
			assertFalse(((StyledText) find(P.BOT.WIDGET_ContentEditComposite_stxt_content)).getWordWrap());
		} finally {
			// Deleting the config and reloading, then resetting the link cache and refreshing the
			// panel, puts back the default preferences for later tests even when an assertion
			// fails.
			new File(System.getProperty("pkb.base"), "pkb.config").delete();
			PreferenceDialog.loadProperties();
			PKBFileLink.resetCacheBaseDir();
			MainScreen.Widget.getKnowledgeContentPanel().refreshOnPreferenceChanged();
		}
	}

	@Test
	public void find() {
		click(P.BOT.WIDGET_ContentViewComposite_toolbar_btn_add);
		type(P.BOT.WIDGET_ContentEditComposite_stxt_content, "alpha Needle beta");
		StyledText content = find(P.BOT.WIDGET_ContentEditComposite_stxt_content);
		// Ctrl+F opens the find dialog; the search ignores case and selects the match as it
		// appears in the text.
		answering(() -> key(content, SWT.KeyDown, 'f', SWT.CONTROL), dialog -> {
			all(dialog, Text.class).get(0).setText("needle");
			click(findText(dialog, "OK"));
		});
		assertEquals("Needle", content.getSelectionText());
		answering(() -> click(P.BOT.WIDGET_ContentEditComposite_toolbar_btn_view), "No");
	}

	static TreeItem treeItem(Tree tree, String subject) {
		// Looks only at top-level items and gives null when none matches, which dragInTree uses to
		// tell that an item has moved under another.
		return Arrays.stream(tree.getItems()).filter(item -> item.getText().equals(subject)).findFirst().orElse(null);
	}

	/** Drags a top-level item of the Content tree onto another, with the real mouse. */
	static Tree dragInTree(String subject, String onto) {
		Tree tree = find(P.BOT.WIDGET_TreeView_tree);
		((CTabFolder) tree.getParent()).setSelection(1);
		tree.showItem(treeItem(tree, onto));
		tree.showItem(treeItem(tree, subject));
		dispatch();
		drag(tree, treeItem(tree, subject).getBounds(), treeItem(tree, onto).getBounds());
		// The drag has finished once the dragged item is no longer top-level.
		waitFor(() -> treeItem(tree, subject) == null);
		return tree;
	}

	@Test
	public void tree() {
		int parent = addItem("Tree parent", "parent body");
		addItem("Tree child", "child body");
		Tree tree = dragInTree("Tree child", "Tree parent");
		assertEquals("Tree child", treeItem(tree, "Tree parent").getItem(0).getText());
		MainScreen.Widget.getKnowledgeNavPanel().getKnowledgeTreeComponent().save();
		Shell restarted = new Shell(display);
		try {
			// A new tree component on a fresh shell reads the saved layout, proving that the save
			// stored the child under its parent.
			Tree reread = (Tree) new KnowledgeTreeComponent().setup(restarted);
			assertNull(treeItem(reread, "Tree child"));
			assertEquals("Tree child", treeItem(reread, "Tree parent").getItem(0).getText());
		} finally {
			restarted.dispose();
		}
		answering(() -> click(P.BOT.WIDGET_ContentEditComposite_toolbar_btn_view), "No");
		Event event = new Event();
		// The Selection event carries the item, as a real click would, and it must make the parent
		// current and show its content.
		event.item = treeItem(tree, "Tree parent");
		tree.setSelection((TreeItem) event.item);
		tree.notifyListeners(SWT.Selection, event);
		assertEquals(parent, GlobalData.currentInfo.getId());
		assertTrue(shown().contains("parent body"));
	}
}
