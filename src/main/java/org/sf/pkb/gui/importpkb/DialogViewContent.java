/*
 * Read-only dialog that shows one item's text with a single OK button. open(parent, subject,
 * content) stores the subject and content and then calls Dialog.open. That call builds the shell
 * title and the text area from these fields, so they must be set first.
 */
package org.sf.pkb.gui.importpkb;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows one item of an import source, read only.
 */
public class DialogViewContent extends Dialog {
	private String m_subject;
	private String m_content;

	public DialogViewContent(Shell shell) {
		super(shell);
		// Made resizable so the text area can grow beyond its starting size.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public int open(Composite parent, String subject, String content) {
		m_subject = subject;
		m_content = content;
		// Returns Dialog.open's result, OK_ID when the user presses OK.
		return open();
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(m_subject);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Text text = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		// A null content shows as an empty text.
		text.setText(m_content == null ? "" : m_content);
		// The text fills and grows with the dialog. The hints set a starting size of 600 by 400.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 600;
		data.heightHint = 400;
		text.setLayoutData(data);
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
