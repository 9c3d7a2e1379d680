/*
 * A wizard page that shows the entries read from the import source as a checkable table and turns
 * the checked ones into the selection the import runs on. fillTable shows every entry, pre-checks
 * those whose subject is not in the current knowledge base and marks the others with a warning
 * image. The filter box rebuilds the table from the full list. Check state is kept in
 * m_selected_items by position in the full list, so it survives filtering. getNextPage collects
 * the checked rows, asks for confirmation, runs the import thread under a progress dialog and then
 * moves to the next page.
 */
package org.sf.pkb.gui.importpkb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.ProgressBarDialog;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.P;

public class PageSelectItem extends WizardPage {
	public final static String PAGE_NAME = "Select items";
	/**
	 * Holds indices into the WizardData full list, not table row numbers. Each row stores its
	 * index under the "index" data key, so a row's position can change with the filter while its
	 * index stays fixed.
	 */
	private HashSet<Integer> m_selected_items = new HashSet<Integer>();
	private Table m_table;

	public PageSelectItem() {
		super(PAGE_NAME);
		
		setTitle(PAGE_NAME);
		setImageDescriptor(ImageDescriptor
				.createFromImage(Resources.IMAGE_IMPORT_WIZ));
		setDescription("Select items to import");
	}

	/**
	 * The page reports itself as never complete but still allows Next. The import itself happens
	 * in getNextPage.
	 */
	public boolean isPageComplete() {
		return false;
	}

	public boolean canFlipToNextPage() {
		return true;
	}

	public void createControl(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);

		FormData d = null;
		composite.setLayout(new FormLayout());

		int rowDistance = 5;
		int colDistance = 10;
		
		// label
		d = new FormData();
		d.top = new FormAttachment(0, rowDistance);
		d.left = new FormAttachment(0, colDistance);
		final Label label = new Label(composite, SWT.LEFT);
		label.setText("Select items to import:");
		label.setLayoutData(d);

		final Text findText = new Text(composite, SWT.BORDER | SWT.SINGLE);
		d = new FormData();
		d.right = new FormAttachment(100, -colDistance * 2);
		d.top = new FormAttachment(0, rowDistance - 1);
		d.width = 100;
		findText.setLayoutData(d);
		findText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			// Rebuilds the table from the full list on every key release and keeps only subjects
			// that contain the filter text, ignoring case; for example "Jav" keeps "java tips".
			// Shown rows get their check back from m_selected_items.
			public void keyReleased(KeyEvent e) {
				m_table.removeAll();
				WizardImport wizard = (WizardImport) getWizard();
				ArrayList<KnowledgeInfo> list = wizard.data.getList();
				HashMap<String, KnowledgeInfo> map = wizard.data.getCurrentPKB();
				KnowledgeInfo info = null;
				for (int i = 0; i < list.size(); i++) {
					info = list.get(i);
					if (info.getSubject().toLowerCase().indexOf(findText.getText().toLowerCase()) >= 0) {
						TableItem item = new TableItem(m_table, SWT.NONE);
						if (map != null && map.keySet().contains(info.getSubject())) {
							item.setImage(0, Resources.IMAGE_WARNING);
							item.setData("warning-existing", "true");
						}
						if (m_selected_items.contains(i)) {
							item.setChecked(true);
						}
						item.setText(0, info.getSubject());
						item.setData("index", i);
					}
				}
			}
		});

		// label
		Label labelFilter = new Label(composite, SWT.LEFT);
		labelFilter.setText("filter");
		d = new FormData();
		d.top = new FormAttachment(0, rowDistance);
		d.right = new FormAttachment(findText, -colDistance / 2);
		labelFilter.setLayoutData(d);

		// tips
		final Label label1 = new Label(composite, SWT.LEFT);
		label1.setImage(Resources.IMAGE_WARNING);
		d = new FormData();
		d.left = new FormAttachment(0, colDistance);
		d.bottom = new FormAttachment(100, 0);
		label1.setLayoutData(d);

		final Label label2 = new Label(composite, SWT.LEFT);
		label2.setText(" Import those items will overwrite exsisting ones.");
		d = new FormData();
		d.left = new FormAttachment(label1, 0);
		d.bottom = new FormAttachment(100, 0);
		label2.setLayoutData(d);

		// table
		m_table = new Table(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);
		m_table.setHeaderVisible(false);
		m_table.setLinesVisible(true);
		new TableColumn(m_table, SWT.NONE);
		d = new FormData();
		d.top = new FormAttachment(label, rowDistance);
		d.left = new FormAttachment(0, colDistance);
		d.right = new FormAttachment(100, -colDistance);
		d.bottom = new FormAttachment(label1, -rowDistance);
		m_table.setLayoutData(d);
		// A Selection event whose detail is SWT.CHECK is a check-box toggle rather than a row
		// selection. It keeps m_selected_items in step with single clicks.
		m_table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.CHECK) {
					TableItem item = (TableItem) event.item;
					if (item.getChecked()) {
						m_selected_items.add((Integer)item.getData("index"));
					} else {
						m_selected_items.remove((Integer)item.getData("index"));
					}
				}
			}
		});
		
		// popup menu
		Menu menu = new Menu(parent.getShell(), SWT.POP_UP);
		m_table.setMenu(menu);
			
		// select all
		MenuItem menuItemAll = new MenuItem(menu, SWT.PUSH);
		menuItemAll.setText("Select all");
		menuItemAll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				for (int i = 0; i < m_table.getItemCount(); i++) {
					TableItem item = m_table.getItem(i);
					item.setChecked(true);
				}
				
				updateSelectedItemsSet();
			}
		});
		
		// select none
		MenuItem menuItemNone = new MenuItem(menu, SWT.PUSH);
		menuItemNone.setText("Select none");
		menuItemNone.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				for (int i = 0; i < m_table.getItemCount(); i++) {
					TableItem item = m_table.getItem(i);
					item.setChecked(false);
				}
				
				updateSelectedItemsSet();
			}
		});
		
		// select all existing
		MenuItem menuItemAllExisting = new MenuItem(menu, SWT.PUSH);
		menuItemAllExisting.setText("Select existing items only");
		menuItemAllExisting.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				for (int i = 0; i < m_table.getItemCount(); i++) {
					TableItem item = m_table.getItem(i);
					// Rows with the warning-existing key are the ones whose subject is already in
					// the current knowledge base.
					item.setChecked(item.getData("warning-existing") != null);
				}
				
				updateSelectedItemsSet();
			}
		});
		
		// select all none existing
		MenuItem menuItemAllNoneExisting = new MenuItem(menu, SWT.PUSH);
		menuItemAllNoneExisting.setText("Select none existing items only");
		menuItemAllNoneExisting.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				for (int i = 0; i < m_table.getItemCount(); i++) {
					TableItem item = m_table.getItem(i);
					item.setChecked(item.getData("warning-existing") == null);
				}
				
				updateSelectedItemsSet();
			}
		});
		
		// reverse selection
		MenuItem menuItemReverse = new MenuItem(menu, SWT.PUSH);
		menuItemReverse.setText("Reverse selection");
		menuItemReverse.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				for (int i = 0; i < m_table.getItemCount(); i++) {
					TableItem item = m_table.getItem(i);
					item.setChecked(!item.getChecked());
				}
				
				updateSelectedItemsSet();
			}
		});

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem menuViewContent = new MenuItem(menu, SWT.PUSH);
		menuViewContent.setText("View content");
		menuViewContent.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					// The source database is opened only for this read. The content is fetched by
					// the row's stored list index, and the database is shut down before the dialog
					// opens.
					int i = m_table.getSelectionIndex();
					if (i >= 0) {
						TableItem item = m_table.getItem(i);
						int index = ((Integer)item.getData("index")).intValue();
						WizardImport wizard = (WizardImport) getWizard();
						ArrayList<KnowledgeInfo> allList = wizard.data.getList();
						KnowledgeInfo info = allList.get(index);
						
						DialogViewContent viewContentDlg = new DialogViewContent(composite.getShell());
						
						ImportFromDBHelper dbHelper = new ImportFromDBHelper(wizard.data.getDBLocation());
						dbHelper.startDB();
						String content = dbHelper.getKnowledgeContent(info.getId());
						dbHelper.shutdownDB();
						viewContentDlg.open(composite, info.getSubject(), content);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		setControl(composite);
	}
	/**
	 * Adds or removes the list index of each shown row to match its check box, and leaves the
	 * indices of hidden entries untouched.
	 */
	private void updateSelectedItemsSet() {
		if (m_selected_items == null) {
			m_selected_items = new HashSet<Integer>();
		}
		
		for (int i = 0; i < m_table.getItemCount(); i++) {
			TableItem item = m_table.getItem(i);
			if (item.getChecked()) {
				m_selected_items.add((Integer)item.getData("index"));
			} else {
				m_selected_items.remove((Integer)item.getData("index"));
			}
		}
	}
	/**
	 * Needs the WizardData list to be set already. Only entries whose subject is not in the
	 * current knowledge base start checked, and updateSelectedItemsSet then records them.
	 */
	public void fillTable() {
		m_table.removeAll();
		
		WizardImport wizard = (WizardImport) getWizard();
		ArrayList<KnowledgeInfo> list = wizard.data.getList();
		HashMap<String, KnowledgeInfo> map = wizard.data.getCurrentPKB();
		KnowledgeInfo info = null;
		for (int i = 0; i < list.size(); i++) {
			info = list.get(i);
			TableItem item = new TableItem(m_table, SWT.NONE);
			if (map != null && map.keySet().contains(info.getSubject())) {
				item.setImage(0, Resources.IMAGE_WARNING);
				item.setData("warning-existing", "true");
			} else {
				item.setChecked(true);
			}
			item.setText(0, info.getSubject());
			item.setData("index", i);
		}
		
		updateSelectedItemsSet();
		
		// Each column is packed and then widened to the table's width minus both borders, so the
		// single subject column fills the table.
		for (int i = 0; i < m_table.getColumnCount(); i++) {
			m_table.getColumn(i).pack();
			m_table.getColumn(i).setWidth(
					m_table.getBounds().width - m_table.getBorderWidth() * 2);
		}
	}
	
	/**
	 * The selection is read from the checked rows currently shown, not from m_selected_items. An
	 * entry hidden by the filter is therefore not imported, even if it was checked earlier.
	 */
	public IWizardPage getNextPage() {
		WizardImport wizard = (WizardImport)getWizard();
		
		ArrayList<KnowledgeInfo> selectedList = new ArrayList<KnowledgeInfo>();
		ArrayList<KnowledgeInfo> allList = wizard.data.getList();
		
		// get selected item
		for (int i = 0; i < m_table.getItemCount(); i++) {
			TableItem item = m_table.getItem(i);
			if (item.getChecked()) {
				int index = ((Integer)item.getData("index")).intValue();
				selectedList.add(allList.get(index));
			}
		}
		wizard.data.setSelectedList(selectedList);
		
		// Returning null keeps the wizard on this page. This happens both when nothing is checked
		// and when the user declines.
		if (selectedList.size() == 0) {
			PKBMain.showErrorMessage("Please choose items to import.");
			return null;
		} else {
			int response = -1;
			// In test mode the question goes through P.BOT.showDialog on the wizard shell, and
			// only SWT.YES continues. For 3 items the text reads "You have chosen 3 items,
			// continue?"; for 1 item no "s" is added.
			if (P.BOT.underTestMode()) {
				response = P.BOT.showDialog(wizard.getShell(), "You have chosen "+selectedList.size()+" item"+(selectedList.size()>1?'s':"")+", continue?", "Question", SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			} else {
				response = PKBMain.showQuestionDialog("You have chosen "+selectedList.size()+" item"+(selectedList.size()>1?'s':"")+", continue?");
			}
			
			if (response != SWT.YES) {
				return null;
			} else {
				// The counts are reset here because the import thread writes its running totals
				// into them.
				wizard.data.setFinalCountAdded(0);
				wizard.data.setFinalCountOverwrite(0);
				
				try {
					ProgressBarDialog pb = new ProgressBarDialog(getShell());
					pb.setCoverControl(m_table);
					ImportFromPKBThread thread = new ImportFromPKBThread(100, pb, wizard.data);
					pb.registerProcessThread(thread);
					pb.open();
					// The import thread sets its done flag only after its loop over the selected
					// items completes, so isDone is false when that loop was cut short.
					if (!thread.isDone()) {
						PKBMain.showErrorMessage("Error occurs while importing!");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Finished is set even when an error was reported. The next page, if it is the
				// finish page, then refreshes its success message.
				wizard.data.setFinished(true);
				
				IWizardPage nextPage = super.getNextPage();
				if (nextPage instanceof PageFinishImport) {
					((PageFinishImport)nextPage).updateSuccessMessage();
				}
				return nextPage;
			}
		}
	}
}
