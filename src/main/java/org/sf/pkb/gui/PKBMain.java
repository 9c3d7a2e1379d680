package org.sf.pkb.gui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.importpkb.WizardImport;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.upgrade.Upgrade1ChangeContentToBlob;
import org.sf.pkb.util.P;

/**
 * The start: builds the window once and runs its event loop.
 */
public class PKBMain {
	public static Shell shell = null;

	public static void main(String[] args) {
		Display display = new Display();
		createWindow(display);
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Reads the settings, opens the database, builds the main screen and the menu bar into a new
	 * shell and opens it, then upgrades an older database and rebuilds the index when its format
	 * is not the one this Lucene writes.
	 */
	public static Shell createWindow(Display display) {
		useBitmapDialogImages();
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
		shell.open();

		try {
			// A database whose content column is still text is upgraded to a BLOB column; its
			// dialogs need the shell open.
			Upgrade1ChangeContentToBlob.upgrade();
		} catch (Exception ex) {
			ex.printStackTrace();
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

		return shell;
	}

	/**
	 * JFace declares its dialog and wizard images as SVG, which SWT draws only with a rasterizer
	 * that needs a newer Java; the PNG copies JFace ships beside them are used instead.
	 */
	private static void useBitmapDialogImages() {
		ImageRegistry registry = JFaceResources.getImageRegistry();
		Object[][] images = { { Wizard.DEFAULT_IMAGE, Wizard.class, "images/page.png" },
				{ TitleAreaDialog.DLG_IMG_TITLE_BANNER, TitleAreaDialog.class, "images/title_banner.png" },
				{ Dialog.DLG_IMG_MESSAGE_INFO, Dialog.class, "images/message_info.png" },
				{ Dialog.DLG_IMG_MESSAGE_WARNING, Dialog.class, "images/message_warning.png" },
				{ Dialog.DLG_IMG_MESSAGE_ERROR, Dialog.class, "images/message_error.png" },
				{ Dialog.DLG_IMG_HELP, Dialog.class, "images/help.png" } };
		for (Object[] image : images) {
			registry.remove((String) image[0]);
			registry.put((String) image[0], ImageDescriptor.createFromFile((Class<?>) image[1], (String) image[2]));
		}
	}

	private static void setupMenu() {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);

		Menu fileMenu = addMenu(bar, "&File");
		MenuItem importItem = addMenuItem(fileMenu, "&Import...", new Listener() {
			public void handleEvent(Event event) {
				new WizardDialog(shell, new WizardImport()) {
					// The pages show their own progress; JFace's stop button has only an SVG image.
					protected ProgressMonitorPart createProgressMonitorPart(Composite composite, GridLayout layout) {
						return new ProgressMonitorPart(composite, layout, false);
					}
				}.open();
			}
		});
		P.BOT.register(importItem, P.BOT.MENU_File_import);
		MenuItem restoreItem = addMenuItem(fileMenu, "&Restore...", new Listener() {
			public void handleEvent(Event event) {
				RestoreThread.restore();
			}
		});
		P.BOT.register(restoreItem, P.BOT.MENU_File_restore);
		new MenuItem(fileMenu, SWT.SEPARATOR);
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
