package org.sf.pkb.gui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.util.P;

/**
 * The start: builds the window once and runs its event loop.
 */
public class PKBMain {
	public static Shell shell = null;

	public static void main(String[] args) {
		Display display = new Display();
		createWindow(display);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Reads the settings, opens the database, rebuilds the index when its format is not the one
	 * this Lucene writes, and builds the main screen and the menu bar into a new shell.
	 */
	public static Shell createWindow(Display display) {
		shell = new Shell(display);
		shell.setText("PKB");
		shell.setLayout(new FillLayout());
		shell.setSize(900, 600);
		PreferenceDialog.loadProperties();
		try {
			DBHelper.getConnection();
		} catch (Exception ex) {
			ex.printStackTrace();
			showErrorMessage("Cannot open the database!");
		}
		boolean rebuildIndex = true;
		try {
			rebuildIndex = P.Lucene.isLuceneIndexFormatChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (rebuildIndex) {
			try {
				DBHelper.rebuildIndex();
			} catch (Exception ex) {
				ex.printStackTrace();
				showErrorMessage("Cannot rebuild the search index!");
			}
		}

		Composite parent = new Composite(shell, SWT.NONE);
		parent.setLayout(new StackLayout());
		MainScreen.setup(parent);
		MainScreen.show();
		setupMenu();

		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				MainScreen.Widget.getKnowledgeContentPanel().promptAddSaveIfModified();
				PreferenceDialog.loadProperties();
				PreferenceDialog.setProperty("retain_left_panel_width", Integer.toString(MainScreen.getLeftPanelWidth()));
				PreferenceDialog.setProperty("retain_right_panel_width", Integer.toString(MainScreen.getRightPanelWidth()));
				PreferenceDialog.saveProperties();
				MainScreen.Widget.getKnowledgeNavPanel().getKnowledgeTreeComponent().save();
				DBHelper.closeConnection();
			}
		});
		return shell;
	}

	private static void setupMenu() {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);

		Menu fileMenu = addMenu(bar, "&File");
		addMenuItem(fileMenu, "E&xit", new Listener() {
			public void handleEvent(Event event) {
				shell.close();
			}
		});

		Menu toolsMenu = addMenu(bar, "&Tools");
		addMenuItem(toolsMenu, "&Preferences...", new Listener() {
			public void handleEvent(Event event) {
				new PreferenceDialog(shell).open();
			}
		});
	}

	private static Menu addMenu(Menu bar, String text) {
		MenuItem item = new MenuItem(bar, SWT.CASCADE);
		item.setText(text);
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		item.setMenu(menu);
		return menu;
	}

	private static MenuItem addMenuItem(Menu menu, String text, Listener listener) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, listener);
		return item;
	}

	public static void showErrorMessage(String message) {
		P.BOT.showMessageBox(shell, message, "Error", MessageDialog.ERROR);
	}

	public static void showSuccessMessage(String message) {
		P.BOT.showMessageBox(shell, message, "Success", MessageDialog.INFORMATION);
	}

	/**
	 * Gives SWT.YES or SWT.NO.
	 */
	public static int showWarningDialog(String message) {
		return P.BOT.showDialog(shell, message, "Warning", MessageDialog.WARNING);
	}

	public static int showQuestionDialog(String message) {
		return P.BOT.showDialog(shell, message, "Question", MessageDialog.QUESTION);
	}
}
