package org.sf.pkb.gui.ContentEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.util.P;

/**
 * The content field of the edit form. A change enables the panel's Add or Save button, as the
 * subject and keywords fields do; Ctrl+F finds a text, Ctrl+S adds or saves the item.
 */
public class ContentEditor {
	private StyledText m_text = null;

	public ContentEditor(Composite parent, int style) {
		m_text = new StyledText(parent, style);
		m_text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				MainScreen.Widget.getKnowledgeContentPanel().onKnowledgeChange();
			}
		});
		m_text.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				if ((event.stateMask & SWT.CONTROL) == 0) {
					return;
				}
				if (event.keyCode == 'f' || event.keyCode == 'F') {
					triggerSearchAction();
				} else if (event.keyCode == 's' || event.keyCode == 'S') {
					MainScreen.Widget.getKnowledgeContentPanel().triggerSaveAction();
				}
			}
		});
	}

	public StyledText getStyledText() {
		return m_text;
	}

	public String getContent() {
		return m_text.getText();
	}

	public void setContent(String content) {
		m_text.setText(content);
	}

	/**
	 * Asks for a text and selects its next match after the caret, ignoring case.
	 */
	public void triggerSearchAction() {
		String find = P.BOT.showInputDialog(m_text.getShell(), "Find what:", "Find");
		if (find == null || find.length() == 0) {
			return;
		}
		String content = m_text.getText();
		for (int i = m_text.getCaretOffset(); i + find.length() <= content.length(); i++) {
			if (content.regionMatches(true, i, find, 0, find.length())) {
				m_text.setSelection(i, i + find.length());
				m_text.showSelection();
				return;
			}
		}
		PKBMain.showErrorMessage("\"" + find + "\" not found!");
	}
}
