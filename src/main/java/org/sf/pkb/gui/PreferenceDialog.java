/*
 * Keeps the program's settings in one static table and offers a dialog to edit them.
 * loadProperties replaces the whole table from the config file, and getProperty answers every key,
 * falling back to a default. saveProperties writes the table back. The dialog fills its widgets
 * through getProperty when it builds its area. okPressed reloads the file, overwrites the keys it
 * edits, saves, and then asks the main screen to refresh. Font settings move between FontData and
 * their string form through getFont and toFontSetting.
 */
package org.sf.pkb.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.link.PKBFileLink;
import org.sf.pkb.util.P;
import org.sf.pkb.util.PKBDirUtil;

/**
 * The settings, kept in <base>/pkb.config, and the dialog where a user changes them. A font
 * setting reads name|height|style, for example "Monospace|10|0" (height in points, style the
 * SWT.NORMAL, SWT.BOLD, SWT.ITALIC bits).
 */
public class PreferenceDialog extends Dialog {
	private static final String CONFIG_FILE = "pkb.config";
	/**
	 * Shared by the static accessors and every dialog. It starts empty, so until loadProperties
	 * runs every key reads its default.
	 */
	private static Properties m_props = new Properties();

	private Button m_check_auto_complete = null;
	private Button m_check_highlight = null;
	private Button m_check_no_wrap_view = null;
	private Button m_check_no_wrap_edit = null;
	private Label m_label_font = null;
	private Text m_text_resources_dir = null;
	/**
	 * The chosen font as a name|height|style string. OK saves this string, not the label text, so
	 * a setting that cannot be parsed is still kept as it is.
	 */
	private String m_font_setting = null;

	private static File getConfigFile() {
		return new File(P.DIR.getPKBBasePath(), CONFIG_FILE);
	}

	/**
	 * A missing or unreadable file leaves no settings, so every key reads its default.
	 */
	public static void loadProperties() {
		// A fresh table is filled and then swapped in, so values set earlier but not saved are
		// dropped. A read that fails part way still swaps in whatever was read before the failure.
		Properties props = new Properties();
		File file = getConfigFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		m_props = props;
	}

	/**
	 * The resources folder is always written, so an import from this base finds its files.
	 */
	public static void saveProperties() {
		// Writing back the value getProperty returns turns a missing key into an explicit entry
		// holding DEFAULT_RESOURCES_BASE_DIR.
		setProperty(PKBDirUtil.RESOURCES_BASE_DIR_KEY, getProperty(PKBDirUtil.RESOURCES_BASE_DIR_KEY));
		// FileOutputStream truncates the file before store writes it. A failure only prints the
		// trace, and the caller is not told.
		try (OutputStream out = new FileOutputStream(getConfigFile())) {
			m_props.store(out, "PKB settings");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Never null: a missing key reads its default, or "" when it has none.
	 */
	public static String getProperty(String key) {
		String value = m_props.getProperty(key);
		if (value != null) {
			return value;
		}
		// Only the keys checked here have defaults. The boolean ones are the strings "true" and
		// "false", which addCheckBox compares exactly.
		if (key.equals("auto-complete-keywords") || key.equals("highlight-keywords")) {
			return "true";
		} else if (key.equals("no-wrap-view-knowledge") || key.equals("no-wrap-edit-knowledge")) {
			return "false";
		} else if (key.equals("nav-panel-tabs-at-startup")) {
			return "Search,Content";
		} else if (key.equals("view-knowledge-font")) {
			return getDefaultViewFontSettingForCurrentOS();
		} else if (key.equals(PKBDirUtil.RESOURCES_BASE_DIR_KEY)) {
			return PKBDirUtil.DEFAULT_RESOURCES_BASE_DIR;
		}
		return "";
	}

	public static void setProperty(String key, String value) {
		m_props.setProperty(key, value);
	}

	public static String getFontName() {
		return getViewFont().getName();
	}

	/**
	 * The font height in points, e.g. "10".
	 */
	public static String getFontSize() {
		return Integer.toString(getViewFont().getHeight());
	}

	private static FontData getViewFont() {
		try {
			// A malformed stored value such as "Arial|big|0" makes parseInt throw. The platform
			// default is then used instead of failing the caller.
			return getFont(null, getProperty("view-knowledge-font"));
		} catch (Exception ex) {
			return getFont(null, getDefaultViewFontSettingForCurrentOS());
		}
	}

	/**
	 * Reads a name|height|style setting; throws IllegalArgumentException when it is not one.
	 */
	public static FontData getFont(Shell shell, String setting) {
		// The pipe is escaped because split takes a regex. "Courier New|10|0" gives three parts.
		// "Arial|10|" gives only two, because split drops trailing empty strings, so it is
		// rejected.
		String[] parts = setting.split("\\|");
		if (parts.length != 3 || parts[0].trim().length() == 0) {
			throw new IllegalArgumentException("Bad font setting: " + setting);
		}
		// NumberFormatException is a subclass of IllegalArgumentException, so a non-numeric height
		// or style still throws the documented type.
		int height = Integer.parseInt(parts[1].trim());
		int style = Integer.parseInt(parts[2].trim());
		// A height of zero or below is refused. The style number is passed through unchecked.
		if (height <= 0) {
			throw new IllegalArgumentException("Bad font setting: " + setting);
		}
		return new FontData(parts[0].trim(), height, style);
	}

	private static String toFontSetting(FontData font) {
		// Inverse of getFont: Menlo at 12 points in SWT.BOLD (1) gives "Menlo|12|1".
		return font.getName() + "|" + font.getHeight() + "|" + font.getStyle();
	}

	public static String getDefaultViewFontSettingForCurrentOS() {
		// SWT.getPlatform names the windowing toolkit. Any toolkit other than win32 and cocoa, gtk
		// for example, gets Monospace.
		String platform = SWT.getPlatform();
		if (platform.equals("win32")) {
			return "Courier New|10|0";
		} else if (platform.equals("cocoa")) {
			return "Menlo|12|0";
		}
		return "Monospace|10|0";
	}

	public PreferenceDialog(Shell shell) {
		super(shell);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Preferences");
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// Three columns hold a caption, a field and a button. The check boxes span all three.
		composite.setLayout(new GridLayout(3, false));

		m_check_auto_complete = addCheckBox(composite, "Auto-complete keywords in the search box",
				"auto-complete-keywords");
		m_check_highlight = addCheckBox(composite, "Highlight search keywords", "highlight-keywords");
		m_check_no_wrap_view = addCheckBox(composite, "Do not wrap lines when viewing", "no-wrap-view-knowledge");
		m_check_no_wrap_edit = addCheckBox(composite, "Do not wrap lines when editing", "no-wrap-edit-knowledge");

		new Label(composite, SWT.NONE).setText("Font:");
		m_label_font = new Label(composite, SWT.NONE);
		m_label_font.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// This must follow the creation of m_label_font, because setFontSetting writes into that
		// label.
		setFontSetting(getProperty("view-knowledge-font"));
		Button fontButton = new Button(composite, SWT.PUSH);
		fontButton.setText("Choose Font...");
		fontButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				FontDialog dialog = new FontDialog(getShell());
				try {
					// The current setting becomes the chooser's starting font. A setting that
					// cannot be parsed throws here and is ignored.
					dialog.setFontList(new FontData[] { getFont(getShell(), m_font_setting) });
				} catch (Exception ex) {
					// the dialog starts from its own default
				}
				// open returns null when the user cancels, which leaves the setting unchanged.
				FontData font = dialog.open();
				if (font != null) {
					setFontSetting(toFontSetting(font));
				}
			}
		});

		new Label(composite, SWT.NONE).setText("Resources folder:");
		m_text_resources_dir = new Text(composite, SWT.SINGLE | SWT.BORDER);
		GridData d = new GridData(SWT.FILL, SWT.CENTER, true, false);
		d.widthHint = 300;
		m_text_resources_dir.setLayoutData(d);
		m_text_resources_dir.setText(getProperty(PKBDirUtil.RESOURCES_BASE_DIR_KEY));
		Button browseButton = new Button(composite, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				dialog.setText("Resources folder");
				// Browsing starts at the program's resource path, not at the folder typed in the
				// box.
				dialog.setFilterPath(P.DIR.getPKBResourcePath());
				String dir = dialog.open();
				if (dir != null) {
					m_text_resources_dir.setText(dir);
				}
			}
		});
		return composite;
	}

	private Button addCheckBox(Composite parent, String text, String key) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		// The comparison is exact and case-sensitive, so a stored "TRUE" shows as unchecked.
		button.setSelection(getProperty(key).compareTo("true") == 0);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		return button;
	}

	private void setFontSetting(String setting) {
		m_font_setting = setting;
		try {
			FontData font = getFont(getShell(), setting);
			// For example, "Menlo|12|0" shows as "Menlo, 12 pt". A setting that cannot be parsed
			// is shown raw.
			m_label_font.setText(font.getName() + ", " + font.getHeight() + " pt");
		} catch (Exception ex) {
			m_label_font.setText(setting);
		}
	}

	protected void okPressed() {
		// Kept in a local because it is still needed after super.okPressed has closed the dialog
		// and disposed the check box.
		boolean autoComplete = m_check_auto_complete.getSelection();
		// Reloading first keeps keys this dialog does not edit, such as nav-panel-tabs-at-startup,
		// at their saved values.
		loadProperties();
		setProperty("auto-complete-keywords", Boolean.toString(autoComplete));
		setProperty("highlight-keywords", Boolean.toString(m_check_highlight.getSelection()));
		setProperty("no-wrap-view-knowledge", Boolean.toString(m_check_no_wrap_view.getSelection()));
		setProperty("no-wrap-edit-knowledge", Boolean.toString(m_check_no_wrap_edit.getSelection()));
		setProperty("view-knowledge-font", m_font_setting);
		String dir = m_text_resources_dir.getText().trim();
		// A blank or whitespace-only folder is stored as the default folder.
		setProperty(PKBDirUtil.RESOURCES_BASE_DIR_KEY, dir.length() == 0 ? PKBDirUtil.DEFAULT_RESOURCES_BASE_DIR : dir);
		saveProperties();
		// This closes the dialog, so every widget value is read above, before it.
		super.okPressed();

		// The link base is reset first, so the re-rendered item points into the new resources folder.
		PKBFileLink.resetCacheBaseDir();
		MainScreen.Widget.getKnowledgeContentPanel().refreshOnPreferenceChanged();
		// Uses the value captured before the dialog closed.
		MainScreen.Widget.getKnowledgeNavPanel().enableAutoCompleteKeywords(autoComplete);
	}
}
